// Stand-in for XRefreshView (com.andview.refreshview), written from the app's callers: a
// RecyclerView adapter over the subclass's items plus one load-more footer view at the end
// (full width in a staggered grid).
package com.andview.refreshview.recyclerview;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.andview.refreshview.callback.IFooterCallBack;

/**
 * Only the subclass's items and one load-more footer are laid out here. XRefreshView's own adapter
 * can also place a header view before the items, and this stub has no way to add one.
 */
public abstract class BaseRecyclerAdapter<VH extends RecyclerView.ViewHolder>
        extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int TYPE_FOOTER = -404;

    private View customLoadMoreView;

    /** Holder for the footer view. */
    public abstract VH getViewHolder(View view);

    public abstract VH onCreateViewHolder(ViewGroup parent, int viewType, boolean isItem);

    public abstract void onBindViewHolder(VH holder, int position, boolean isItem);

    /** Number of items, footer not counted. */
    public abstract int getAdapterItemCount();

    public void setCustomLoadMoreView(View footerView) {
        customLoadMoreView = footerView;
        notifyDataSetChanged();
    }

    public View getCustomLoadMoreView() {
        return customLoadMoreView;
    }

    private boolean isFooter(int position) {
        return customLoadMoreView != null && position == getAdapterItemCount();
    }

    @Override
    public int getItemCount() {
        return getAdapterItemCount() + (customLoadMoreView != null ? 1 : 0);
    }

    @Override
    public int getItemViewType(int position) {
        return isFooter(position) ? TYPE_FOOTER : 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType != TYPE_FOOTER) {
            return onCreateViewHolder(parent, viewType, true);
        }
        if (customLoadMoreView.getParent() instanceof ViewGroup) {
            ((ViewGroup) customLoadMoreView.getParent()).removeView(customLoadMoreView);
        }
        StaggeredGridLayoutManager.LayoutParams params = new StaggeredGridLayoutManager.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setFullSpan(true);
        customLoadMoreView.setLayoutParams(params);
        return getViewHolder(customLoadMoreView);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (isFooter(position)) {
            if (customLoadMoreView instanceof IFooterCallBack) {
                ((IFooterCallBack) customLoadMoreView).show(getAdapterItemCount() > 0);
            }
        } else {
            onBindViewHolder((VH) holder, position, true);
        }
    }
}
