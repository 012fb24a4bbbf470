/*
 * Runs the launch screen: it fetches a remote switch config, shows a privacy consent dialog on
 * first use, then requests a splash ad and finally moves on to login or the main screen. The
 * config callback starts this chain whether it succeeds or fails, and each consent dialog leads
 * into loadAd once accepted. Every ad outcome (load error, timeout, missing ad or view, skip,
 * countdown end) ends in checkLogin, whose isClick latch lets only the first of them navigate. A
 * separate open request and an OAID lookup run alongside without affecting the flow.
 */
package com.dravato.face.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;

import com.dravato.face.AppLoader;
import com.dravato.face.R;
import com.dravato.face.util.DensityUtil;
import com.dravato.face.util.ScreenUtils;
import com.dravato.face.util.SharePreferenceUtils;
import com.dravato.face.util.ToastUtil;
import com.dravato.face.util.Util;
import com.dravato.face.util.http.MHttp;
import com.dravato.face.util.http.MParam;
import com.dravato.face.util.http.RequestCallBack;
import com.dravato.face.widgets.UserPrivacyDialog;
import com.dravato.face.widgets.UserPrivacyDialog2;
import com.blankj.utilcode.util.SizeUtils;
import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdLoadType;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTSplashAd;
import com.github.gzuliyujiang.oaid.DeviceID;
import com.github.gzuliyujiang.oaid.IGetter;

import org.json.JSONException;
import org.json.JSONObject;

public class SplashActivity extends BaseActivity {
    private FrameLayout mSplashContainer;
    /**
     * Built once in onCreate and reused by showPrivacy, which checks isShown before showing it.
     */
    UserPrivacyDialog privacyDialog;

    /**
     * Defaults to 1 and keeps that value when the config request fails or its data lacks an ai
     * integer.
     */
    private int showAi=1;
    /**
     * Latch for checkLogin: the first call sets it, so later ad callbacks cannot start a second
     * navigation.
     */
    private boolean isClick=false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        setStatusBarTransparent();
        mSplashContainer = findViewById(R.id.ad_container);
        privacyDialog= new UserPrivacyDialog(this);
        // Not cancelable, so back and outside touches do not dismiss it; the user has to agree or
        // decline.
        privacyDialog.setCancelable(false);
        // The OAID is stored only as its MD5 hash under key.oaid; a lookup error is ignored and
        // leaves any stored value as it was.
        DeviceID.getOAID(this, new IGetter() {
            @Override
            public void onOAIDGetComplete(@androidx.annotation.NonNull String oaid) {
                SharePreferenceUtils.putString("key.oaid", Util.md5(oaid));
            }

            @Override
            public void onOAIDGetError(@androidx.annotation.NonNull Throwable error) {

            }
        });
        // getConfig drives the rest of the launch through its callbacks; openApp's result is not
        // used.
        getConfig();
        openApp();

    }

    /**
     * An empty or absent token goes to login, anything else to MainActivity; both paths finish
     * this activity.
     */
    private void checkLogin(){
        if(!isClick){
            isClick=true;
            String token = SharePreferenceUtils.getString("key.token", "");
            if (TextUtils.isEmpty(token)) {
                toLoginIntent();
            } else {
                toHomeIntent();
            }
        }

    }

    // 展示隐私政策弹窗
    private void showPrivacy() {
        // Defaults to true, so a fresh install with no stored flag counts as first use.
        boolean first =SharePreferenceUtils.getBoolean("key.firstUse",true);
        if(first){
            // sdkInit runs before loadAd on this path, and the flag is cleared only on agreement,
            // so declining brings the dialog back on the next launch.
            privacyDialog.setAgreeClick(v->{
                AppLoader.sdkInit(getApplication());
                SharePreferenceUtils.putBoolean("key.firstUse",false);
                loadAd();
            });
            privacyDialog.setNotAgreeClick(v->{
                showPrivacy2();
            });
            if(!privacyDialog.isShown()){
                privacyDialog.show();
            }
        }else {
            // Returning users skip the dialog and go straight to the ad.
            loadAd();
        }
    }

    /**
     * Shown after declining: agreeing repeats the first dialog's steps, while quitting closes the
     * activity without loading the ad or navigating.
     */
    private void showPrivacy2(){
        UserPrivacyDialog2 privacyDialog2=new UserPrivacyDialog2(this);
        privacyDialog2.setCancelable(false);
        privacyDialog2.setAgreeClick(v->{
            AppLoader.sdkInit(getApplication());
            SharePreferenceUtils.putBoolean("key.firstUse",false);
            loadAd();
        });
        privacyDialog2.setQuitClick(v->{
            finish();
        });
        privacyDialog2.show();
    }

    // 跳转到登录界面
    private void toLoginIntent() {
        // Finishing right after starting login takes the splash off the back stack.
        Util.openLogin(this, false);
        finish();
    }

    // 跳转到首页
    private void toHomeIntent() {
        Intent intent = new Intent();
        intent.setClass(SplashActivity.this, MainActivity.class);
        startActivity(intent);
        finish();
    }

    // 自动登录
    private void autoLogin(String token) {
        // Sends the token as a parameter; on success the response's data object goes to
        // Util.saveInfo, and a body without data is ignored.
        MParam param = new MParam("token", token);
        new MHttp("user_info", new RequestCallBack() {
            @Override
            public void requestSuccess(String url, JSONObject response) {
                try {
                    Util.saveInfo(response.getJSONObject("data"));
                } catch (JSONException e) {
                }
            }

            @Override
            public void requestFailed(String url, String msg, int code) {
                // Failure code 10004 sends the user to login; any other failure shows its message
                // in a toast on the UI thread.
                if (code == 10004) {
                    toLoginIntent();
                } else {
                    runOnUiThread(() -> ToastUtil.toastShortMessage(msg));
                }
            }
        }, param).request();
    }


    private void getConfig() {
        new MHttp("switch_config", new RequestCallBack() {
            @Override
            public void requestSuccess(String url, JSONObject response) {
                try {
                    JSONObject data = response.getJSONObject("data");
                    // If getJSONObject or getInt throws, showAi and the stored key.showAi stay
                    // unchanged.
                    showAi = data.getInt("ai");
                    SharePreferenceUtils.putInt("key.showAi", showAi);
                } catch (JSONException e) {
                }
                // showPrivacy runs after both success and failure, so a config outage does not
                // block the launch.
                showPrivacy();
            }

            @Override
            public void requestFailed(String url, String msg, int code) {
                showPrivacy();
            }
        }).request();
    }
    /**
     * Both callbacks are empty, so the outcome of this request changes nothing on screen.
     */
    private void openApp(){
        new MHttp("open", new RequestCallBack() {
            @Override
            public void requestSuccess(String url, JSONObject response) {

            }

            @Override
            public void requestFailed(String url, String msg, int code) {

            }
        }).request();
    }

    // 开屏广告位加载
    private void loadAd() {
        //创建TTAdNative对象,用于调用广告请求接口
        TTAdNative mTTAdNative = TTAdSdk.getAdManager().createAdNative(this);
        int width = ScreenUtils.getScreenWidth(SplashActivity.this);
        int height = ScreenUtils.getScreenHeight(SplashActivity.this);

        // Takes 110 dp off the screen height before sizing the ad; if dip2px returns 330 on a 1920
        // px screen, the ad is asked for 1590 px of height.
        int height2 = DensityUtil.dip2px(this, 110);
        height = height-height2;
        //创建开屏广告请求参数AdSlot
        AdSlot adSlot = new AdSlot.Builder()
                .setCodeId("YOUR_SPLASH_AD_CODE_ID") //广告位id
                .setSupportDeepLink(true)
                .setAdCount(1)
                // The sizes above are pixels; the ad takes dp.
                .setExpressViewAcceptedSize(SizeUtils.px2dp(width), SizeUtils.px2dp(height))
                .setAdLoadType(TTAdLoadType.LOAD)
                .build();
        //请求广告，调用开屏广告异步请求接口，对请求回调的广告作渲染处理
        mTTAdNative.loadSplashAd(adSlot, new TTAdNative.SplashAdListener() {
            //请求失败
            @Override
            public void onError(int code, String message) {
                // A load error and onTimeout, which fires when the 5000 ms limit passed to
                // loadSplashAd runs out, both continue to checkLogin.
                checkLogin();
            }

            @Override
            public void onTimeout() {
                checkLogin();
            }

            @Override
            public void onSplashAdLoad(TTSplashAd ad) {
                // A null ad goes straight on to checkLogin.
                if (ad == null) {
                    checkLogin();
                    return;
                }
                // Skip and countdown end are reported to adInteractionListener, which navigates.
                ad.setSplashInteractionListener(adInteractionListener);


                View view = ad.getSplashView();

                // With no view, or with the activity already finishing, navigation goes ahead;
                // otherwise removeAllViews keeps a single splash view in the container.
                if (view != null&&!isFinishing()) {
                    mSplashContainer.removeAllViews();
                    //把SplashView添加到ViewGroup中
                    mSplashContainer.addView(view);
                } else {
                    checkLogin();
                }
            }
        }, 5000);
    }

    /**
     * Clicks and impressions do nothing; navigation waits for a skip or the ad countdown to end,
     * and checkLogin's latch keeps both from navigating twice.
     */
    private TTSplashAd.AdInteractionListener adInteractionListener =new TTSplashAd.AdInteractionListener() {
        @Override
        public void onAdClicked(View view, int i) {
        }

        @Override
        public void onAdShow(View view, int i) {
        }

        @Override
        public void onAdSkip() {
            checkLogin();
        }

        @Override
        public void onAdTimeOver() {
            checkLogin();
        }

    };





}
