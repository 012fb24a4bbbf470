// Stand-in for XRefreshView (com.andview.refreshview), written from the app's callers: what the
// load-more footer view is told.
package com.andview.refreshview.callback;

public interface IFooterCallBack {

    /** A page is loading. */
    void onStateRefreshing();

    /** The page finished loading. */
    void onStateFinish(boolean hideFooter);

    /** There is nothing more to load. */
    void onStateComplete();

    /** Shown only while the list has items. */
    void show(boolean show);
}
