package com.dravato.face.pay.wxpay;

import android.content.Context;

import com.dravato.face.util.Constant;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * WeChat Pay through the WeChat OpenSDK: turns the server's prepay parameters into a PayReq and
 * hands it to WeChat.
 */
public class WXPay {

    /** Outcome of a payment; may be called on any thread. */
    public interface PayCallback {
        void onSuccess(String orderNo);

        void onError(String error);
    }

    private static WXPay instance;
    private final IWXAPI api;

    private WXPay(Context context) {
        api = WXAPIFactory.createWXAPI(context.getApplicationContext(), Constant.WX_APP_ID, true);
        api.registerApp(Constant.WX_APP_ID);
    }

    public static synchronized WXPay getInstance(Context context) {
        if (instance == null) {
            instance = new WXPay(context);
        }
        return instance;
    }

    /**
     * Starts a payment. payParam is the JSON of order_create's data.param (appid, partnerid,
     * prepayid, package, noncestr, timestamp, sign). Reports onError when the parameters are
     * unusable or WeChat refuses the request (as it does when it is missing).
     */
    public void pay(String payParam, String orderNo, PayCallback callback) {
        PayReq req = new PayReq();
        try {
            JSONObject json = new JSONObject(payParam);
            req.appId = json.getString("appid");
            req.partnerId = json.getString("partnerid");
            req.prepayId = json.getString("prepayid");
            req.packageValue = json.getString("package");
            req.nonceStr = json.getString("noncestr");
            req.timeStamp = json.getString("timestamp");
            req.sign = json.getString("sign");
        } catch (JSONException e) {
            callback.onError("支付参数错误");
            return;
        }
        if (!api.sendReq(req)) {
            callback.onError("微信支付调起失败");
        }
    }
}
