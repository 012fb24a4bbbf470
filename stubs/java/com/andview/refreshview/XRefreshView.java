// Stand-in for XRefreshView (com.andview.refreshview), written from the app's callers: a frame
// around one RecyclerView that calls onLoadMore when the list is scrolled (or laid out) to its end,
// and drives the adapter's footer (IFooterCallBack) through loading, finished and complete. There
// are no pull gestures: the pull settings are only kept.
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
    private SimpleXRefreshListener listener;
    private boolean loading;
    private boolean complete;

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

    /** Load-more is always automatic here; kept for the caller. */
    public void setAutoLoadMore(boolean autoLoadMore) {
    }

    public void setMoveHeadWhenDisablePullRefresh(boolean move) {
    }

    public void setMoveFootWhenDisablePullLoadMore(boolean move) {
    }

    public void setXRefreshViewListener(SimpleXRefreshListener listener) {
        this.listener = listener;
    }

    /** The page request is done; the next end of list loads again. */
    public void stopLoadMore() {
        loading = false;
        IFooterCallBack footer = footer();
        if (footer != null) footer.onStateFinish(false);
    }

    /** With true nothing more is loaded and the footer says so. */
    public void setLoadComplete(boolean complete) {
        this.complete = complete;
        loading = false;
        IFooterCallBack footer = footer();
        if (complete && footer != null) footer.onStateComplete();
    }

    private void checkLoadMore() {
        if (loading || complete || listener == null) return;
        RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
        if (adapter instanceof BaseRecyclerAdapter && ((BaseRecyclerAdapter<?>) adapter).getAdapterItemCount() > 0
                && !recyclerView.canScrollVertically(1)) {
            post(this::loadMore); // not during the RecyclerView's layout pass
        }
    }

    /** Starts loading the next page: the footer shows loading and onLoadMore is called. */
    private void loadMore() {
        if (loading || complete) return;
        loading = true;
        IFooterCallBack footer = footer();
        if (footer != null) footer.onStateRefreshing();
        listener.onLoadMore(false);
    }

    private IFooterCallBack footer() {
        if (recyclerView != null && recyclerView.getAdapter() instanceof BaseRecyclerAdapter) {
            View view = ((BaseRecyclerAdapter<?>) recyclerView.getAdapter()).getCustomLoadMoreView();
            if (view instanceof IFooterCallBack) return (IFooterCallBack) view;
        }
        return null;
    }

    public static class SimpleXRefreshListener {
        public void onRefresh(boolean isPullDown) {
        }

        public void onLoadMore(boolean isSilence) {
        }
    }
}
