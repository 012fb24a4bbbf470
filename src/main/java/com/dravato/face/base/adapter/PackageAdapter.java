/*
 * Shows purchasable packages as cards, with the selected one highlighted, and passes the chosen
 * one to MemberActivity through its curModel field. The click listener is attached once in
 * onCreateViewHolder and looks up the current position on each tap. It then updates the list's
 * select flags and redraws only the cards that changed. setData restyles each card from its
 * model's flags and its position in the row.
 */
package com.dravato.face.base.adapter;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.dravato.face.AppLoader;
import com.dravato.face.R;
import com.dravato.face.base.MemberActivity;
import com.dravato.face.base.adapter.model.ItemPackageModel;
import com.dravato.face.util.DensityUtil;

import java.util.List;

public class PackageAdapter extends RecyclerView.Adapter<PackageAdapter.ViewHolder> {
    private List<ItemPackageModel> list;
    private MemberActivity activity;
    public PackageAdapter(List<ItemPackageModel> list, MemberActivity activity) {
        this.list = list;
        this.activity = activity;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_package_layout,parent,false);
        ViewHolder holder = new ViewHolder(view);
        holder.rootLayout.setOnClickListener(v->{
            // The position is read at click time because the holder may have been rebound to
            // another item.
            int curPos = holder.getAbsoluteAdapterPosition();
            ItemPackageModel model = list.get(curPos);
            // Tapping the package that is already selected does nothing.
            if (model.isSelect()){
                return;
            }
            model.setSelect(true);
            notifyItemChanged(curPos);
            // The retain offer selects its package from outside, so every other selected card is
            // unselected.
            for (int i = 0; i < list.size(); i++) {
                if (i != curPos && list.get(i).isSelect()) {
                    list.get(i).setSelect(false);
                    notifyItemChanged(i);
                }
            }
            // Passes the chosen package to the member screen; with a null activity only the cards
            // change.
            if (activity!=null){
                activity.curModel = model;
            }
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

        FrameLayout rootLayout;
        FrameLayout tagLayout;
        private TextView titleTv;
        private TextView originalCostTv;
        private TextView costTv;

        private ItemPackageModel model;
        private int itemWidth;

        public ViewHolder(View v) {
            super(v);
            rootLayout = v.findViewById(R.id.root);
            tagLayout = v.findViewById(R.id.fl_tag);
            titleTv = v.findViewById(R.id.tv_title);
            originalCostTv = v.findViewById(R.id.tv_original_cost);
            costTv = v.findViewById(R.id.tv_cost);

//            中划线
            originalCostTv.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);

            // Each card's width is the pixel width of the vip_label_bg image. It is decoded once
            // per holder and recycled at once, since only its size is needed.
            Bitmap bitmap = BitmapFactory.decodeResource(v.getContext().getResources(),R.mipmap.vip_label_bg);
            itemWidth = bitmap.getWidth();
            bitmap.recycle();

            // The cast needs rootLayout to be the item view itself, because only a direct child of
            // a RecyclerView carries RecyclerView.LayoutParams.
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams)rootLayout.getLayoutParams();
            params.width = itemWidth;
            rootLayout.setLayoutParams(params);
        }

        public void setData(ItemPackageModel model){
            this.model = model;
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) rootLayout.getLayoutParams();
            float margin = 6f;
            int offset = DensityUtil.dip2px(AppLoader.applicationContext,margin);

            // First gets the full offset on its left, and the else branch (Left and Right) gets it
            // on its right. Inner sides get half, so the halves of two neighbours add up to one
            // offset. For example, if dip2px returns 18, First gets 18 and 9, Center gets 9 and 9,
            // and the others get 9 and 18.
            if (this.model.getPos()== PhotoPosition.First){
                params.leftMargin = offset;
                params.rightMargin = offset / 2;
            }else if (this.model.getPos() == PhotoPosition.Center){
                params.leftMargin = offset / 2;
                params.rightMargin = offset / 2;
            }else {
                params.leftMargin = offset / 2;
                params.rightMargin = offset;
            }
            titleTv.setText(this.model.getTitle());
            originalCostTv.setText("原价"+this.model.getOriginalCost());
            costTv.setText("¥" + this.model.getCost());

            // The span enlarges only character 0, the ¥ sign, to the size dip2px returns for 18.
            // The amount keeps the view's own text size.
            SpannableString spannableString = new SpannableString(costTv.getText());
            spannableString.setSpan(new AbsoluteSizeSpan(DensityUtil.dip2px(costTv.getContext(),18)),0,1,SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
            costTv.setText(spannableString);

            // Selected cards get the pay-button background with dark text, and unselected ones get
            // light text on the unselected background.
            if (this.model.isSelect()){
                titleTv.setTextColor(Color.parseColor("#573619"));
                originalCostTv.setTextColor(Color.parseColor("#573619"));
                costTv.setTextColor(Color.parseColor("#573619"));
                rootLayout.setBackgroundResource(R.drawable.button_pay);
            }else {
                titleTv.setTextColor(Color.parseColor("#cccccc"));
                originalCostTv.setTextColor(Color.parseColor("#999999"));
                costTv.setTextColor(Color.parseColor("#f9cdb4"));
                rootLayout.setBackgroundResource(R.drawable.buy_unselect_bg);
            }


            // The tag corner is shown only for packages flagged as an activity.
            if (this.model.isActivity()){
                tagLayout.setVisibility(View.VISIBLE);
            }else {
                tagLayout.setVisibility(View.GONE);
            }
        }
    }
}
