package com.dravato.face.base.widgets;

import android.content.Context;
import android.view.View;

import com.dravato.face.R;
import com.dravato.face.widgets.BaseDialog;

/**
 * Tells that the video was saved to the album; its button closes the dialog and runs the click.
 */
public class CreateSuccessDialog extends BaseDialog {

    public CreateSuccessDialog(Context context) {
        super(context, R.layout.dialog_message, R.string.dlg_create_success_title,
                R.string.dlg_create_success_content, R.string.dlg_ok);
    }

    public void setClick(View.OnClickListener listener) {
        bind(R.id.dlg_ok, listener);
    }
}
