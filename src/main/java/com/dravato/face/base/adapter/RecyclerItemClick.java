/*
 * Callback for an item tap, given the RecyclerView, the view and the position.
 */
package com.dravato.face.base.adapter;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public interface RecyclerItemClick {
    void onClick(RecyclerView parent,View view,int position);
}
