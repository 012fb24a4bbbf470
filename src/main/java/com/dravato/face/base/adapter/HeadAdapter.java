/*
 * Lists saved head images as circular thumbnails, keeps one of them selected, and copies the
 * selected head's bytes as Base64 into the host's image_data when the host is the base
 * MakeActivity. A tap clears every selection and selects the tapped head. A long press opens a
 * confirm dialog that deletes the head from the list and from the comma-separated "key.use_head"
 * preference. The list is shared with the caller and changed in place, and view refreshes are
 * posted onto the UI thread through BackgroundTasks.
 */
package com.dravato.face.base.adapter;

import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.dravato.face.R;
import com.dravato.face.ui.model.ItemHeadModel;
import com.dravato.face.base.player.ui.MakeActivity;
import com.dravato.face.util.BackgroundTasks;
import com.dravato.face.util.SharePreferenceUtils;
import com.dravato.face.widgets.CircleImageView;
import com.dravato.face.widgets.DelHeadDialog;

import java.util.List;

public class HeadAdapter extends RecyclerView.Adapter<HeadAdapter.ViewHolder> {
    private static final String TAG = "HeadAdapter";
    private List<ItemHeadModel> list;
    private MakeActivity makeActivity;
    /** The screen's placeholder, shown again when the last head is deleted. */
    private View holderTv;

    public HeadAdapter(List<ItemHeadModel> list, MakeActivity activity) {
        this.list = list;
        this.makeActivity = activity;
        this.holderTv = activity.holderTv;
    }

    /**
     * With this constructor makeActivity stays null: that screen keeps no image_data.
     */
    public HeadAdapter(List<ItemHeadModel> list, com.dravato.face.tab3.video.MakeActivity makeVideoActivity) {
        this.list = list;
        this.holderTv = makeVideoActivity.holderTv;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_head,parent,false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        ItemHeadModel model = list.get(position);
        holder.headIv.setOnLongClickListener(view1 -> {
            DelHeadDialog delHeadDialog = new DelHeadDialog(view1.getContext());
            delHeadDialog.setCancelable(false);
            delHeadDialog.setClick(view -> {
                if (model.isSelect()){
                    if (makeActivity!=null){
                        // Clears the deleted head's data first; it is filled again below if any
                        // head remains.
                        makeActivity.image_data = "";
                    }
                }
                // Both patterns are stripped so the path goes wherever it sits. With "a,b,c",
                // deleting b removes "b," to give "a,c", and deleting c removes ",c" to give
                // "a,b". A lone entry matches neither pattern, which the empty-list branch below
                // handles by clearing the key.
                SharePreferenceUtils.putString("key.use_head",SharePreferenceUtils.getString("key.use_head").replace(model.getHeadPath()+",","").replace(","+model.getHeadPath(),""));
                list.remove(position);
                BackgroundTasks.getInstance().runOnUiThread(()->{
                    notifyDataSetChanged();
                    // After a deletion the first remaining head becomes selected, whether or not
                    // the deleted one was, and image_data follows it.
                    if (list.size()>0){
                        ItemHeadModel itemHeadModel = list.get(0);
                        itemHeadModel.setSelect(true);
                        if (makeActivity!=null){
                            makeActivity.image_data = Base64.encodeToString(itemHeadModel.getBytes(),Base64.DEFAULT);
                        }
                        notifyItemChanged(0);
                    }else {
                        holderTv.setVisibility(View.VISIBLE);
                        SharePreferenceUtils.putString("key.use_head","");
                    }
                });
            });
            delHeadDialog.show();
            return false;
        });
        holder.headIv.setOnClickListener(view -> {
            // Clearing every model before selecting this one keeps a single selection, and
            // notifyDataSetChanged then redraws every border at once.
            refreshSelect();
            model.setSelect(true);
            BackgroundTasks.getInstance().runOnUiThread(()->{
                notifyDataSetChanged();
                if (makeActivity!=null){
                    makeActivity.image_data = Base64.encodeToString(model.getBytes(), Base64.DEFAULT);
                }
            });
        });
        holder.setData(model);
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    public void refreshSelect(){
        for (int i = 0; i < list.size(); i++) {
            ItemHeadModel model = list.get(i);
            model.setSelect(false);
        }
    }

    protected static class ViewHolder extends RecyclerView.ViewHolder{

        FrameLayout rootLayout;
        CircleImageView headIv;
        public ViewHolder(View v) {
            super(v);
            headIv = v.findViewById(R.id.iv_head);
            rootLayout = v.findViewById(R.id.fl_root);
        }

        /**
         * The border drawable marks the selected head, and every other item gets no background.
         */
        public void setData(ItemHeadModel model){
            headIv.setImageBitmap(model.getBitmap());
            if (model.isSelect()){
                rootLayout.setBackgroundResource(R.drawable.head_select_border);
            }else {
                rootLayout.setBackground(null);
            }
        }
    }
}
