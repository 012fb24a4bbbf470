// Stand-in for XBanner (com.stx.xhb.androidx), written from the app's callers: a ViewPager banner
// whose pages are inflated from one item layout and filled by the loadImage callback; a tap on a
// page reports its model, and with autoplay (default on, more than one item) it turns every 5 s.
package com.stx.xhb.androidx;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.stx.xhb.androidx.entity.BaseBannerInfo;

import java.util.ArrayList;
import java.util.List;

public class XBanner extends FrameLayout {

    private static final long INTERVAL_MS = 5000;

    private final ViewPager pager;
    private final List<BaseBannerInfo> data = new ArrayList<>();
    private int itemLayout;
    private XBannerAdapter loader;
    private OnItemClickListener clickListener;
    private boolean autoPlay = true;
    private final Runnable turn = this::turnPage;

    public XBanner(Context context, AttributeSet attrs) {
        super(context, attrs);
        pager = new ViewPager(context);
        pager.setId(View.generateViewId());
        addView(pager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setAutoPlayAble(boolean autoPlay) {
        this.autoPlay = autoPlay;
        schedule();
    }

    /** Shows one page per model, each inflated from {@code layoutResId}. */
    public void setBannerData(int layoutResId, List<? extends BaseBannerInfo> models) {
        itemLayout = layoutResId;
        data.clear();
        data.addAll(models);
        pager.setAdapter(new PageAdapter());
        schedule();
    }

    /** Fills each page as it is made. */
    public void loadImage(XBannerAdapter adapter) {
        loader = adapter;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        clickListener = listener;
    }

    private void bind(View page, int position) {
        if (loader != null) loader.loadBanner(this, data.get(position), page, position);
    }

    private void turnPage() {
        if (data.size() > 1) pager.setCurrentItem((pager.getCurrentItem() + 1) % data.size(), true);
        schedule();
    }

    private void schedule() {
        removeCallbacks(turn);
        if (autoPlay && data.size() > 1 && isAttachedToWindow()) postDelayed(turn, INTERVAL_MS);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        schedule();
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(turn);
        super.onDetachedFromWindow();
    }

    private class PageAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return data.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View page = LayoutInflater.from(getContext()).inflate(itemLayout, container, false);
            page.setOnClickListener(v -> {
                if (clickListener != null) clickListener.onItemClick(XBanner.this, data.get(position), v, position);
            });
            bind(page, position);
            container.addView(page);
            return page;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }

    public interface XBannerAdapter {
        void loadBanner(XBanner banner, Object model, View view, int position);
    }

    public interface OnItemClickListener {
        void onItemClick(XBanner banner, Object model, View view, int position);
    }
}
