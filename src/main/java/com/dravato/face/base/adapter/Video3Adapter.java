/*
 * Binds a list of cover models to video items, loading each cover as a bitmap into the thumbnail
 * and storing the bound position on the holder. The holder also stores itself as the item view's
 * tag, so code that has only the item view can get back its thumbnail, container and position.
 */
package com.dravato.face.base.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.dravato.face.R;
import com.dravato.face.ui.model.ItemCoverModel;
import com.dravato.face.base.widgets.ANView1;
import com.bumptech.glide.Glide;

import java.util.List;

public class Video3Adapter extends RecyclerView.Adapter<Video3Adapter.ViewHolder> {

    private List<ItemCoverModel> videoList;

    public Video3Adapter(List<ItemCoverModel> list) {
        this.videoList = list;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_video3, parent, false);
        return new ViewHolder(itemView);
    }


    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int mPosition) {
        Context context = holder.itemView.getContext();
        ItemCoverModel videoBean = videoList.get(mPosition);
        Glide.with(context).asBitmap().load(videoBean.getCoverUrl()).into(holder.mThumb);
        // mPosition is the position at bind time and is not updated if items move without a
        // rebind.
        holder.mPosition = mPosition;
    }

    @Override
    public void onViewDetachedFromWindow(@NonNull ViewHolder holder) {
        super.onViewDetachedFromWindow(holder);
    }

    @Override
    public int getItemCount() {
        return videoList.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public ANView1 anView;
        public int mPosition;
        public ImageView mThumb;
        public FrameLayout mPlayerContainer;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            anView = itemView.findViewById(R.id.an_View);
            mPlayerContainer = itemView.findViewById(R.id.container);
            // The thumbnail is looked up inside the ANView1 and not the item view, so it must be a
            // descendant of an_View.
            mThumb = anView.findViewById(R.id.iv_thumb);
            itemView.setTag(this);
        }
    }
}
