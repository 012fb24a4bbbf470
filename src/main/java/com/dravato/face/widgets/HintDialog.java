package com.dravato.face.widgets;

import android.content.Context;
import android.view.View;

import com.dravato.face.R;

/**
 * What a good face photo looks like; its button closes the dialog and runs the click.
 */
public class HintDialog extends BaseDialog {

    public HintDialog(Context context) {
        super(context, R.layout.dialog_hint);
        bind(R.id.dlg_ok, null);
    }

    public void setClick(View.OnClickListener listener) {
        bind(R.id.dlg_ok, listener);
    }
}
