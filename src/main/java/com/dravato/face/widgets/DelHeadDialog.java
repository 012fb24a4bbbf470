package com.dravato.face.widgets;

import android.content.Context;
import android.view.View;

import com.dravato.face.R;

/**
 * Asks before a saved head photo is deleted; the click runs only on "delete".
 */
public class DelHeadDialog extends BaseDialog {

    public DelHeadDialog(Context context) {
        super(context, R.layout.dialog_confirm, R.string.dlg_del_head_title, R.string.dlg_del_head_content,
                R.string.dlg_del, R.string.dlg_cancel);
    }

    public void setClick(View.OnClickListener listener) {
        bind(R.id.dlg_ok, listener);
    }
}
