/*
 * Shows the privacy-consent text in the shared confirm layout with an agree and a refuse button.
 * The caller supplies what each button does through its own setter, which binds the listener to
 * the OK or cancel view.
 */
package com.dravato.face.widgets;

import android.content.Context;
import android.view.Gravity;
import android.view.View;

import com.dravato.face.R;

/**
 * First-launch consent to the terms and the privacy policy.
 */
public class UserPrivacyDialog extends BaseDialog {

    public UserPrivacyDialog(Context context) {
        super(context, R.layout.dialog_confirm, R.string.dlg_privacy_title, R.string.dlg_privacy_content,
                R.string.dlg_privacy_agree, R.string.dlg_privacy_not_agree);
        // Aligns the body text to the start edge, overriding whatever gravity the shared confirm
        // layout gives it.
        text(R.id.dlg_content).setGravity(Gravity.START);
    }

    public void setAgreeClick(View.OnClickListener listener) {
        bind(R.id.dlg_ok, listener);
    }

    public void setNotAgreeClick(View.OnClickListener listener) {
        bind(R.id.dlg_cancel, listener);
    }
}
