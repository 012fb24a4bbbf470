package com.dravato.face.widgets;

import android.content.Context;

import com.dravato.face.R;

/**
 * Spinner with a line of text. setTitle changes the text, also while it is showing (progress).
 */
public class Loading extends BaseDialog {

    public Loading(Context context) {
        super(context, R.layout.dialog_loading, true);
    }

    @Override
    public void setTitle(CharSequence title) {
        text(R.id.dlg_title).setText(title);
    }
}
