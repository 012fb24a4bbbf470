/*
 * Shows category names as tabs with one highlighted, and keeps the highlighted index in
 * oldPosition so that a tap redraws only the old tab and the new one. oldPosition starts at 0,
 * which assumes the first item begins selected.
 */
package com.dravato.face.base.adapter;

import android.graphics.Color;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.dravato.face.R;
import com.dravato.face.base.AIPhotoActivity;
import com.dravato.face.ui.model.ItemTypeModel;

import java.util.List;

public class TypeAdapter extends RecyclerView.Adapter<TypeAdapter.ViewHolder> {
    private final String TAG = "TypeAdapter";
    private List<ItemTypeModel> list;
    private AIPhotoActivity activity;
    private int oldPosition = 0;
    public TypeAdapter(List<ItemTypeModel> list, AIPhotoActivity activity) {
        this.list = list;
        this.activity = activity;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_fenlei,parent,false);
        ViewHolder holder = new ViewHolder(view);
        holder.title.setOnClickListener(v->{
            int curPos = holder.getAbsoluteAdapterPosition();
            // A holder not yet laid out or already removed has no position, so the tap is dropped.
            if (curPos == RecyclerView.NO_POSITION) {
                return;
            }
            ItemTypeModel model = list.get(curPos);
            // Tapping the tab that is already selected does nothing.
            if (model.isSelected()){
                return;
            }
            model.setSelected(true);
            notifyItemChanged(curPos);
            // Example: with tab 0 selected, tapping tab 2 selects 2, unselects 0, redraws both and
            // stores 2 in oldPosition.
            ItemTypeModel oldModel = list.get(oldPosition);
            oldModel.setSelected(false);
            notifyItemChanged(oldPosition);
            oldPosition = curPos;
        });

        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.setData(list.get(position));
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    protected static class ViewHolder extends RecyclerView.ViewHolder{

        TextView title;
        View bottomLine;
        public ViewHolder(View v) {
            super(v);
            title = v.findViewById(R.id.tv_title);
            bottomLine = v.findViewById(R.id.v_line);
        }

        /**
         * Both branches set every visual property, so a recycled holder keeps none of its previous
         * tab's style.
         */
        public void setData(ItemTypeModel model){
            if (model.isSelected()){
                bottomLine.setVisibility(View.VISIBLE);
                title.setTextColor(Color.parseColor("#ffffff"));
                title.setTextSize(TypedValue.COMPLEX_UNIT_SP,14);
            }else {
                // INVISIBLE keeps the line's space in the layout, which GONE would not.
                bottomLine.setVisibility(View.INVISIBLE);
                title.setTextColor(Color.parseColor("#999999"));
                title.setTextSize(TypedValue.COMPLEX_UNIT_SP,13);
            }
            title.setText(model.getName());
        }
    }
}
