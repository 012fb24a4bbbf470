// Stand-in for XRefreshView (com.andview.refreshview), written from the app's callers: what the
// load-more footer view is told. Every method has a default, so a footer overrides what it shows.
package com.andview.refreshview.callback;

import com.andview.refreshview.XRefreshView;

public interface IFooterCallBack {

    /** With auto load-more off, the footer may start loading itself (xRefreshView.notifyLoadMore()). */
    default void callWhenNotAutoLoadMore(XRefreshView xRefreshView) {
    }

    /** Idle, waiting for the next load. */
    default void onStateReady() {
    }

    /** A page is loading. */
    default void onStateRefreshing() {
    }

    default void onReleaseToLoadMore() {
    }

    /** The page finished loading. */
    default void onStateFinish(boolean hideFooter) {
    }

    /** There is nothing more to load. */
    default void onStateComplete() {
    }

    /** Shown only while the list has items. */
    default void show(boolean show) {
    }

    default boolean isShowing() {
        return true;
    }

    default int getFooterHeight() {
        return 0;
    }
}
