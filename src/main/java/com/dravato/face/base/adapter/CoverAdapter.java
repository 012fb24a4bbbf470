/*
 * Shows a grid of cover images, two per row, each sized to the screen width and scaled to keep the
 * model's aspect ratio. On bind the adapter hands each holder its model and itself. The holder
 * keeps both so that its click listener, set once at creation, can open MakeActivity with the
 * holder's position and a copy of the adapter's whole list.
 */
package com.dravato.face.base.adapter;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.dravato.face.AppLoader;
import com.dravato.face.R;
import com.dravato.face.ui.model.ItemCoverModel;
import com.dravato.face.base.player.ui.MakeActivity;
import com.dravato.face.util.DensityUtil;
import com.dravato.face.util.ScreenUtils;
import com.dravato.face.widgets.RoundImageView;
import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;

public class CoverAdapter extends RecyclerView.Adapter<CoverAdapter.ViewHolder> {
    private List<ItemCoverModel> list;
    private AppCompatActivity activity;

    public CoverAdapter(List<ItemCoverModel> list) {
        this.list = list;
        this.activity = activity;
    }

    /**
     * Holders read this when a cover is tapped, so MakeActivity receives every item and not just
     * the tapped one.
     */
    public List<ItemCoverModel> getList() {
        return list;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_cover,parent,false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.setData(list.get(position),this);
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    protected static class ViewHolder extends RecyclerView.ViewHolder{

        FrameLayout rootLayout;
        RoundImageView coverIv;

        private ItemCoverModel model;
        private CoverAdapter adapter;
        public ViewHolder(View v) {
            super(v);
            rootLayout = v.findViewById(R.id.fl_root);
            coverIv = v.findViewById(R.id.iv_cover);
            // The listener is set once per holder and reads model and adapter only at click time,
            // so it acts on whatever setData bound last.
            coverIv.setOnClickListener(view -> {
                Log.e("CoverAdapter","model.id:"+model.getCoverId());
                // The new ArrayList gives MakeActivity its own list of the same models, so later
                // changes to the adapter's list don't alter what was passed.
                MakeActivity.start(AppLoader.applicationContext,getAbsoluteAdapterPosition(),new ArrayList<>(adapter.getList()));
            });
        }

        public void setData(ItemCoverModel model,CoverAdapter adapter){
            this.model = model;
            this.adapter = adapter;
            resetLayoutParams(false);
            Glide.with(AppLoader.applicationContext).load(this.model.getCoverUrl()).into(coverIv);
        }


        private void resetLayoutParams(boolean remain){
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) coverIv.getLayoutParams();
            int padding = DensityUtil.dip2px(AppLoader.applicationContext, 10);
            int allWidth = ScreenUtils.getScreenWidth(AppLoader.applicationContext) - padding * 3 ; //屏幕宽度 -3个边框宽度
            // Example: with a 1080 px screen and a 30 px padding, allWidth is 990 and width is
            // 495. A 720 by 1280 model then gives height 495 * 1280 / 720 = 880.
            int width = allWidth / 2 ;
            int height = width * model.getHeight() / model.getWidth();
            params.width = width;
            params.height = height;
            coverIv.setLayoutParams(params);
        }

    }
}
