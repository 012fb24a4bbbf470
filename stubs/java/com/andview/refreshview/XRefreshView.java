// Stand-in for XRefreshView (com.andview.refreshview), written from the app's callers: a frame
// around one RecyclerView that, with auto load-more on, calls onLoadMore when the list is scrolled
// (or laid out) to its end, and drives the adapter's footer (IFooterCallBack) through loading,
// finished and complete. There are no pull gestures: the pull settings are only kept.
package com.andview.refreshview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.andview.refreshview.callback.IFooterCallBack;
import com.andview.refreshview.recyclerview.BaseRecyclerAdapter;

public class XRefreshView extends FrameLayout {

    private RecyclerView recyclerView;
    private XRefreshViewListener listener;
    private boolean autoLoadMore = true;
    private boolean loading;
    private boolean complete;

    public XRefreshView(Context context) {
        super(context);
    }

    public XRefreshView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);
        if (recyclerView == null && child instanceof RecyclerView) {
            recyclerView = (RecyclerView) child;
            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView rv, int dx, int dy) {
                    if (dy >= 0) checkLoadMore();
                }
            });
        }
    }

    /** Kept for the caller; the pinned time of a pull-refresh header. */
    public void setPinnedTime(int pinnedTime) {
    }

    /** No pull-down refresh here; kept for the caller. */
    public void setPullRefreshEnable(boolean enable) {
    }

    /** No pull-up gesture here (auto load-more still works); kept for the caller. */
    public void setPullLoadEnable(boolean enable) {
    }

    public void setAutoLoadMore(boolean autoLoadMore) {
        this.autoLoadMore = autoLoadMore;
    }

    public void setMoveHeadWhenDisablePullRefresh(boolean move) {
    }

    public void setMoveFootWhenDisablePullLoadMore(boolean move) {
    }

    public void setXRefreshViewListener(XRefreshViewListener listener) {
        this.listener = listener;
    }

    /** Starts loading the next page now: the footer shows loading and onLoadMore is called. */
    public void notifyLoadMore() {
        if (loading || complete || listener == null) return;
        loading = true;
        IFooterCallBack footer = footer();
        if (footer != null) footer.onStateRefreshing();
        listener.onLoadMore(false);
    }

    /** The page request is done; the next end of list loads again. */
    public void stopLoadMore() {
        loading = false;
        IFooterCallBack footer = footer();
        if (footer != null) footer.onStateFinish(false);
    }

    /** With true nothing more is loaded and the footer says so; false allows loading again. */
    public void setLoadComplete(boolean complete) {
        this.complete = complete;
        loading = false;
        IFooterCallBack footer = footer();
        if (footer != null) {
            if (complete) footer.onStateComplete();
            else footer.onStateReady();
        }
    }

    private void checkLoadMore() {
        if (!autoLoadMore || loading || complete || listener == null || recyclerView == null) return;
        RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
        int count = adapter instanceof BaseRecyclerAdapter ? ((BaseRecyclerAdapter<?>) adapter).getAdapterItemCount()
                : adapter != null ? adapter.getItemCount() : 0;
        if (count > 0 && !recyclerView.canScrollVertically(1)) {
            post(this::notifyLoadMore); // not during the RecyclerView's layout pass
        }
    }

    private IFooterCallBack footer() {
        if (recyclerView != null && recyclerView.getAdapter() instanceof BaseRecyclerAdapter) {
            View view = ((BaseRecyclerAdapter<?>) recyclerView.getAdapter()).getCustomLoadMoreView();
            if (view instanceof IFooterCallBack) return (IFooterCallBack) view;
        }
        return null;
    }

    public interface XRefreshViewListener {
        void onRefresh(boolean isPullDown);

        void onLoadMore(boolean isSilence);
    }

    public static class SimpleXRefreshListener implements XRefreshViewListener {
        @Override
        public void onRefresh(boolean isPullDown) {
        }

        @Override
        public void onLoadMore(boolean isSilence) {
        }
    }
}
