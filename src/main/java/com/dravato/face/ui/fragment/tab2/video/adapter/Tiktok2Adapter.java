package com.dravato.face.ui.fragment.tab2.video.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import com.bumptech.glide.Glide;
import com.dravato.face.R;
import com.dravato.face.base.widgets.ANView1;
import com.dravato.face.ui.model.ItemCoverModel;

import java.util.List;

/**
 * Pages of the vertical video pager: each page shows the template's cover inside its overlay
 * (ANView1) and holds the container the shared player is moved into. The page layout is
 * item_video3, the same page the ViewPager2 version uses.
 */
public class Tiktok2Adapter extends PagerAdapter {
    private final List<ItemCoverModel> mVideoBeans;

    public Tiktok2Adapter(List<ItemCoverModel> videoBeans) {
        this.mVideoBeans = videoBeans;
    }

    @Override
    public int getCount() {
        return mVideoBeans == null ? 0 : mVideoBeans.size();
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view == object;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        View itemView = LayoutInflater.from(container.getContext())
                .inflate(R.layout.item_video3, container, false);
        ViewHolder viewHolder = new ViewHolder(itemView);
        viewHolder.mPosition = position;
        Glide.with(container.getContext())
                .asBitmap()
                .load(mVideoBeans.get(position).getCoverUrl())
                .into(viewHolder.mThumb);
        container.addView(itemView);
        return itemView;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView((View) object);
    }

    /**
     * The views of one page. It is kept as the page view's tag, so the screen can find the page
     * that is playing; it also works on any view holding the same ids (a screen's own container).
     */
    public static class ViewHolder {
        public int mPosition;
        public ANView1 mTikTokView;
        public ImageView mThumb;
        public FrameLayout mPlayerContainer;

        public ViewHolder(View itemView) {
            mTikTokView = itemView.findViewById(R.id.an_View);
            // The thumbnail lives inside the overlay.
            mThumb = mTikTokView.findViewById(R.id.iv_thumb);
            // findViewById also matches the view itself, so a "container" view can be passed.
            mPlayerContainer = itemView.findViewById(R.id.container);
            itemView.setTag(this);
        }
    }
}
