package com.dravato.face.util.ad;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTNativeExpressAd;

import java.util.List;

/**
 * Loads one Pangle express feed ad. With a load listener set, the ad is handed over and the
 * caller renders it; otherwise, with a container set, it is rendered into the container. No fill
 * or a load error shows nothing.
 */
public class ADInfoFlowUtil {

    /** Receives the loaded ad; the receiver calls render() itself. */
    public interface OnInfoFlowADLoadListener {
        void onADLoad(TTNativeExpressAd ad);
    }

    private final Context context;
    private String codeId;
    /** Requested ad size in dp; a height of 0 lets the ad choose its height. */
    private float widthDp;
    private float heightDp;
    private ViewGroup container;
    private OnInfoFlowADLoadListener loadListener;

    public ADInfoFlowUtil(Context context) {
        this.context = context;
    }

    public void setADCodeId(String codeId) {
        this.codeId = codeId;
    }

    /** Width from a dimension resource. */
    public void setADWidth(int dimenRes) {
        widthDp = dimenToDp(dimenRes);
    }

    /** Width in dp. */
    public void setADWidth1(int widthDp) {
        this.widthDp = widthDp;
    }

    /** Height from a dimension resource (dp_0 = automatic). */
    public void setADHeight(int dimenRes) {
        heightDp = dimenToDp(dimenRes);
    }

    public void setADContainer(ViewGroup container) {
        this.container = container;
    }

    public void setOnInfoFlowADLoadListener(OnInfoFlowADLoadListener listener) {
        this.loadListener = listener;
    }

    /** Requests one ad of the code id and size set. */
    public void loadInfoFlowAD() {
        TTAdNative adNative = TTAdSdk.getAdManager().createAdNative(context);
        AdSlot adSlot = new AdSlot.Builder()
                .setCodeId(codeId)
                .setAdCount(1)
                .setExpressViewAcceptedSize(widthDp, heightDp)
                .build();
        adNative.loadNativeExpressAd(adSlot, new TTAdNative.NativeExpressAdListener() {
            @Override
            public void onError(int code, String message) {
                // No fill or a failed request: nothing is shown.
            }

            @Override
            public void onNativeExpressAdLoad(List<TTNativeExpressAd> ads) {
                if (ads == null || ads.isEmpty()) {
                    return;
                }
                TTNativeExpressAd ad = ads.get(0);
                if (loadListener != null) {
                    loadListener.onADLoad(ad);
                } else if (container != null) {
                    showInContainer(ad);
                }
            }
        });
    }

    private void showInContainer(TTNativeExpressAd ad) {
        ad.setExpressInteractionListener(new TTNativeExpressAd.ExpressAdInteractionListener() {
            @Override
            public void onAdClicked(View view, int type) {
            }

            @Override
            public void onAdShow(View view, int type) {
            }

            @Override
            public void onRenderFail(View view, String msg, int code) {
            }

            @Override
            public void onRenderSuccess(View view, float width, float height) {
                container.removeAllViews();
                container.addView(view);
            }
        });
        ad.render();
    }

    private float dimenToDp(int dimenRes) {
        float px = context.getResources().getDimension(dimenRes);
        return px / context.getResources().getDisplayMetrics().density;
    }
}
