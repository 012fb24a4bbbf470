package com.dravato.face.widgets;

import android.content.Context;
import android.view.Gravity;
import android.view.View;

import com.dravato.face.R;

/**
 * What a good face photo looks like; its button closes the dialog and runs the click.
 */
public class HintDialog extends BaseDialog {

    public HintDialog(Context context) {
        super(context, R.layout.dialog_message, R.string.dlg_hint_title, R.string.dlg_hint_content, R.string.dlg_known);
        text(R.id.dlg_content).setGravity(Gravity.START);
    }

    public void setClick(View.OnClickListener listener) {
        bind(R.id.dlg_ok, listener);
    }
}
