package com.dravato.face.widgets;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.dravato.face.R;

/**
 * "Members only": open membership (click) or not now (cancelClick). Optional guide tips are shown
 * under the message.
 */
public class NoVipDialog extends BaseDialog {

    public NoVipDialog(Context context) {
        super(context, R.layout.dialog_confirm, R.string.dlg_no_vip_title, R.string.dlg_no_vip_content,
                R.string.dlg_no_vip_ok, R.string.dlg_no_vip_cancel);
        TextView content = text(R.id.dlg_content);
        content.setPadding(content.getPaddingLeft(), content.getPaddingTop(), content.getPaddingRight(),
                context.getResources().getDimensionPixelSize(R.dimen.dlg_tips_gap));
    }

    /** Guide text from the server; hidden when null or empty. */
    public void setTips(String tips) {
        TextView view = text(R.id.dlg_tips);
        view.setText(tips);
        view.setVisibility(TextUtils.isEmpty(tips) ? View.GONE : View.VISIBLE);
    }

    public void setClick(View.OnClickListener listener) {
        bind(R.id.dlg_ok, listener);
    }

    public void setCancelClick(View.OnClickListener listener) {
        bind(R.id.dlg_cancel, listener);
    }
}
