/*
 * Callback for a tap or long press on the item at a position.
 */
package com.dravato.face.ui.fragment.tab2.adapter;

import android.view.View;

public interface HeadItemClick
{
    void onItemClick(View view, int position);

    void onItemLongClick(View view, int position);
}
