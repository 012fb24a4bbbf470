package com.dravato.face.widgets;

import android.content.Context;
import android.view.Gravity;
import android.view.View;

import com.dravato.face.R;

/**
 * Second chance after the privacy policy was refused: agree and go on, or quit the app.
 */
public class UserPrivacyDialog2 extends BaseDialog {

    public UserPrivacyDialog2(Context context) {
        super(context, R.layout.dialog_confirm, R.string.dlg_privacy2_title, R.string.dlg_privacy2_content,
                R.string.dlg_privacy2_agree, R.string.dlg_privacy2_quit);
        text(R.id.dlg_content).setGravity(Gravity.START);
    }

    public void setAgreeClick(View.OnClickListener listener) {
        bind(R.id.dlg_ok, listener);
    }

    public void setQuitClick(View.OnClickListener listener) {
        bind(R.id.dlg_cancel, listener);
    }
}
