package com.dravato.face.base.widgets;

import android.content.Context;
import android.view.View;

import com.dravato.face.R;
import com.dravato.face.widgets.BaseDialog;

/**
 * Confirms leaving the account (log out or delete): a message, cancel, and a confirm button
 * whose text the caller gives.
 */
public class QuitDialog extends BaseDialog {

    public QuitDialog(Context context) {
        super(context, R.layout.dialog_confirm, R.string.dlg_tip_title, R.string.dlg_quit_content, R.string.dlg_ok,
                R.string.dlg_cancel);
    }

    public void setContent(String content) {
        text(R.id.dlg_content).setText(content);
    }

    public void setClick(View.OnClickListener listener, String confirmText) {
        text(R.id.dlg_ok).setText(confirmText);
        bind(R.id.dlg_ok, listener);
    }
}
