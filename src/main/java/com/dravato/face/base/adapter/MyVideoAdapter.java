/*
 * Shows the user's videos as a two-column grid of cover images sized the same way as in
 * CoverAdapter, and opens MyVideoDetailActivity for the tapped one. Each holder keeps the model
 * from its last setData, and its click listener reads that model to fill the video_url and
 * cover_url extras.
 */
package com.dravato.face.base.adapter;

import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.dravato.face.AppLoader;
import com.dravato.face.R;
import com.dravato.face.base.MyVideoDetailActivity;
import com.dravato.face.ui.model.ItemCoverModel;
import com.dravato.face.util.DensityUtil;
import com.dravato.face.util.ScreenUtils;
import com.dravato.face.widgets.RoundImageView;
import com.bumptech.glide.Glide;

import java.util.List;

public class MyVideoAdapter extends RecyclerView.Adapter<MyVideoAdapter.ViewHolder> {
    private List<ItemCoverModel> list;


    public MyVideoAdapter(List<ItemCoverModel> list) {
        this.list = list;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_my_video,parent,false);
        return new ViewHolder(view);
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
        RoundImageView coverIv;

        private ItemCoverModel model;
        public ViewHolder(View v) {
            super(v);
            rootLayout = v.findViewById(R.id.fl_root);
            coverIv = v.findViewById(R.id.iv_cover);
            // Set once per holder; it reads model at click time, so the extras match the item
            // bound last.
            coverIv.setOnClickListener(view -> {
                Log.e("CoverAdapter","model.id:"+model.getCoverId());
                Intent intent = new Intent();
                intent.setClass(AppLoader.applicationContext, MyVideoDetailActivity.class);
                // The activity is started from the application context instead of an Activity, and
                // Android requires FLAG_ACTIVITY_NEW_TASK for that.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("video_url",model.getVideoUrl());
                intent.putExtra("cover_url",model.getCoverUrl());
                AppLoader.applicationContext.startActivity(intent);
            });
        }

        public void setData(ItemCoverModel model){
            this.model = model;
            resetLayoutParams(false);
            // Glide is tied to the application context, so loads follow the app's lifetime and not
            // the hosting screen's.
            Glide.with(AppLoader.applicationContext).load(this.model.getCoverUrl()).into(coverIv);
        }


        private void resetLayoutParams(boolean remain){
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) coverIv.getLayoutParams();
            int padding = DensityUtil.dip2px(AppLoader.applicationContext, 10);
            int allWidth = ScreenUtils.getScreenWidth(AppLoader.applicationContext) - padding * 3 ; //屏幕宽度 -3个边框宽度
            int width = allWidth / 2 ;
            // Example: with a 1080 px screen and a 30 px padding, width is (1080 - 90) / 2 = 495.
            // A 1080 by 1920 model then gives height 495 * 1920 / 1080 = 880, which keeps its
            // aspect ratio in whole pixels.
            int height = width * model.getHeight() / model.getWidth();
            params.width = width;
            params.height = height;
            coverIv.setLayoutParams(params);
        }

    }
}
