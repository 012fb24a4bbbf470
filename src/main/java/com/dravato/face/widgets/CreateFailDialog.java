package com.dravato.face.widgets;

import android.content.Context;
import android.view.View;

import com.dravato.face.R;

/**
 * Tells that making the video failed; its button closes the dialog and runs the click.
 */
public class CreateFailDialog extends BaseDialog {

    public CreateFailDialog(Context context) {
        super(context, R.layout.dialog_message, R.string.dlg_create_fail_title, R.string.dlg_create_fail_content,
                R.string.dlg_known);
    }

    public void setClick(View.OnClickListener listener) {
        bind(R.id.dlg_ok, listener);
    }
}
