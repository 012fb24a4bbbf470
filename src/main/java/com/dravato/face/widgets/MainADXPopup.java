package com.dravato.face.widgets;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.FrameLayout;

import com.bytedance.sdk.openadsdk.TTNativeExpressAd;
import com.dravato.face.R;
import com.lxj.xpopup.core.BasePopupView;

/**
 * Popup that shows a rendered express (info-flow) ad in the middle of the screen, with a close
 * button under it.
 */
public class MainADXPopup extends BasePopupView {
    private TTNativeExpressAd ad;

    public MainADXPopup(Context context) {
        super(context);
    }

    /** The ad to show; its view is put in when the popup is first shown. */
    public void setADData(TTNativeExpressAd ad) {
        this.ad = ad;
    }

    @Override
    protected int getImplLayoutId() {
        return R.layout.dialog_main_adx;
    }

    @Override
    protected void onCreate() {
        FrameLayout container = findViewById(R.id.dlg_ad_container);
        container.addView(ad.getExpressAdView());
        View close = findViewById(R.id.dlg_close);
        GradientDrawable circle = new GradientDrawable();
        circle.setShape(GradientDrawable.OVAL);
        circle.setColor(0x66000000);
        close.setBackground(circle);
        close.setOnClickListener(v -> dismiss());
    }
}
