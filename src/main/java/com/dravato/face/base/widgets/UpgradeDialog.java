package com.dravato.face.base.widgets;

import android.content.Context;
import android.view.Gravity;
import android.view.View;

import com.dravato.face.R;
import com.dravato.face.widgets.BaseDialog;

/**
 * A new version is available: its change notes, "update now" (click) and "later", which a forced
 * update hides.
 */
public class UpgradeDialog extends BaseDialog {

    public UpgradeDialog(Context context) {
        super(context, R.layout.dialog_confirm, R.string.dlg_upgrade_title, 0, R.string.dlg_upgrade_ok,
                R.string.dlg_upgrade_later);
        text(R.id.dlg_content).setGravity(Gravity.START);
    }

    public void setContent(String content) {
        text(R.id.dlg_content).setText(content);
    }

    /** Forced update: no way to close the dialog but updating. */
    public void hideClose() {
        root.findViewById(R.id.dlg_cancel).setVisibility(View.GONE);
        root.findViewById(R.id.dlg_button_line).setVisibility(View.GONE);
    }

    public void setClick(View.OnClickListener listener) {
        bind(R.id.dlg_ok, listener);
    }
}
