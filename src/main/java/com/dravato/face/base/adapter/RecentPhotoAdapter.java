/*
 * Shows recent photos in a three-column grid of square cells, where a cell whose model position is
 * First becomes a camera button instead of a photo. Clicks are wired once in onCreateViewHolder
 * and passed to a RecentPhotoClick listener: a photo tap passes that cell's model, and a camera
 * tap passes nothing. The list and the listener arrive together through setClickListener. It has
 * to run before the adapter is asked for items, because list is assigned only there.
 */
package com.dravato.face.base.adapter;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.dravato.face.AppLoader;
import com.dravato.face.R;
import com.dravato.face.base.RecentPhotoActivity;
import com.dravato.face.base.adapter.model.ItemRecentPhotoModel;
import com.dravato.face.util.DensityUtil;
import com.dravato.face.util.ScreenUtils;
import com.dravato.face.widgets.RotateTransformation;
import com.bumptech.glide.Glide;

import java.util.List;

public class RecentPhotoAdapter extends RecyclerView.Adapter<RecentPhotoAdapter.ViewHolder> {
    private RecentPhotoActivity activity;
    private RecentPhotoClick clickListener;
    private List<ItemRecentPhotoModel> list;

    public interface RecentPhotoClick {
        void clickItem(ItemRecentPhotoModel model);
        void clickCamera();
    }

    public RecentPhotoAdapter(RecentPhotoActivity activity) {
        this.activity = activity;
    }

    public void setClickListener(RecentPhotoClick listener,List<ItemRecentPhotoModel> list){
        this.clickListener = listener;
        this.list = list;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_recent_photo,parent,false);
        ViewHolder holder = new ViewHolder(view);
        holder.photoIv.setOnClickListener(v->{
            int adapterPos = holder.getBindingAdapterPosition();
            // The binding position is read at click time, so a recycled holder reports the item it
            // currently shows.
            ItemRecentPhotoModel model = list.get(adapterPos);
            // Without a listener, taps are ignored.
            if (clickListener!=null){
                clickListener.clickItem(model);
            }
        });
        holder.cameraTv.setOnClickListener(v->{
            if (clickListener!=null){
                clickListener.clickCamera();
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        ItemRecentPhotoModel model = list.get(position);
        holder.setData(model);
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    protected static class ViewHolder extends RecyclerView.ViewHolder {

        FrameLayout rootLayout;
        ImageView photoIv;
        TextView cameraTv;

        public ViewHolder(View v) {
            super(v);
            photoIv = v.findViewById(R.id.iv_photo);
            cameraTv = v.findViewById(R.id.tv_camera);
            rootLayout = v.findViewById(R.id.fl_root);
        }

        public void setData(ItemRecentPhotoModel model){
            int padding = DensityUtil.dip2px(AppLoader.applicationContext, 5);
            StaggeredGridLayoutManager.LayoutParams params = (StaggeredGridLayoutManager.LayoutParams)rootLayout.getLayoutParams();
            int column_number = 3;
            // Three columns share the screen width minus the two gaps between them. For example, a
            // 1080 px screen with a 15 px padding gives (1080 - 30) / 3 = 350, and height equals
            // width, so each cell is square.
            int width = (ScreenUtils.getScreenWidth(AppLoader.applicationContext)-padding*(column_number-1)) / column_number;
            int height = width;
            params.topMargin = padding;
            params.width = width;
            params.height = height;
            rootLayout.setLayoutParams(params);

            // The camera cell hides the image and shows the camera text on a darker background,
            // and every other cell does the reverse.
            if (model.getPos() == PhotoPosition.First){
                photoIv.setVisibility(View.GONE);
                cameraTv.setVisibility(View.VISIBLE);
                rootLayout.setBackgroundColor(Color.parseColor("#111111"));
            }else {
                photoIv.setVisibility(View.VISIBLE);
                cameraTv.setVisibility(View.GONE);
                rootLayout.setBackgroundColor(Color.parseColor("#343434"));
            }
            // The photo is loaded for the camera cell too, where the image view stays hidden.
            // RotateTransformation is built from the model's degree.
            Glide.with(AppLoader.applicationContext)
                    .load(model.getPhotoPath())
                    .transform(new RotateTransformation(model.getDegree()))
                    .into(photoIv);
        }
    }
}
