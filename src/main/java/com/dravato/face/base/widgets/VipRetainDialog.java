package com.dravato.face.base.widgets;

import android.app.Activity;
import android.content.Context;
import android.graphics.Paint;
import android.text.TextUtils;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.dravato.face.R;
import com.dravato.face.base.adapter.model.ItemPackageModel;
import com.dravato.face.widgets.BaseDialog;

/**
 * Offered when a non-member leaves the membership screen: the discounted package with a choice of
 * payment. "Buy" runs the click; "leave" closes the membership screen.
 */
public class VipRetainDialog extends BaseDialog {
    private final RadioGroup payGroup;

    public VipRetainDialog(Context context, ItemPackageModel model) {
        super(context, R.layout.dialog_vip_retain);
        payGroup = root.findViewById(R.id.dlg_pay_group);
        text(R.id.dlg_pkg_title).setText(model.getTitle());
        text(R.id.dlg_cost).setText("¥" + model.getCost());
        TextView original = text(R.id.dlg_original_cost);
        if (!TextUtils.isEmpty(model.getOriginalCost())) {
            original.setText("原价" + model.getOriginalCost());
            original.setPaintFlags(original.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        }
        String offer = join(model.getDiscount(), model.getCoupon());
        if (!offer.isEmpty()) {
            TextView discount = text(R.id.dlg_discount);
            discount.setText(offer);
            discount.setVisibility(View.VISIBLE);
        }
        // the dialog is the way out of the membership screen, whose back key does nothing
        bind(R.id.dlg_cancel, v -> ((Activity) context).finish());
    }

    public void setClick(View.OnClickListener listener) {
        bind(R.id.dlg_ok, listener);
    }

    /** "1" = WeChat Pay, "2" = Alipay. */
    public String getPayType() {
        return payGroup.getCheckedRadioButtonId() == R.id.dlg_pay_ali ? "2" : "1";
    }

    private static String join(String a, String b) {
        boolean hasA = !TextUtils.isEmpty(a);
        boolean hasB = !TextUtils.isEmpty(b);
        return hasA && hasB ? a + " · " + b : hasA ? a : hasB ? b : "";
    }
}
