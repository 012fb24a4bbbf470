package com.dravato.face;

import android.app.Application;
import android.content.Context;

import com.bytedance.sdk.openadsdk.TTAdConfig;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.dravato.face.util.SharePreferenceUtils;
import com.dravato.face.util.swipe.SwipeHelper;

import cn.jiguang.verifysdk.api.JVerificationInterface;

/**
 * The Application: holds the application context, tracks the resumed screen for SwipeHelper,
 * and starts the third-party SDKs once the user has accepted the privacy policy.
 */
public class AppLoader extends Application {
    /** Application context, set in onCreate before any screen starts. */
    public static Context applicationContext;

    /** Pangle app id (placeholder, like the ad slot ids in the screens). */
    private static final String PANGLE_APP_ID = "YOUR_PANGLE_APP_ID";
    private static boolean sdkStarted;

    @Override
    public void onCreate() {
        super.onCreate();
        applicationContext = getApplicationContext();
        registerActivityLifecycleCallbacks(SwipeHelper.instance());
        // Consent was given on an earlier launch: the splash screen will not ask again, so the
        // SDKs start here.
        if (!SharePreferenceUtils.getBoolean("key.firstUse", true)) {
            sdkInit(this);
        }
    }

    /**
     * Starts the SDKs that may run only after privacy consent: Pangle ads and JVerification
     * one-tap login. Later calls do nothing.
     */
    public static synchronized void sdkInit(Application app) {
        if (sdkStarted) {
            return;
        }
        sdkStarted = true;
        TTAdSdk.init(app, new TTAdConfig.Builder()
                .appId(PANGLE_APP_ID)
                .appName(app.getString(R.string.app_name))
                .build());
        JVerificationInterface.init(app);
    }
}
