/*
 * Builds a test screen whose login label opens a ConvertDialog, and holds helpers for a minute,
 * second and millisecond countdown, a one-key phone-number login page and a two-image banner. On
 * Lollipop and later the window draws under a transparent status bar because the top system inset
 * is rewritten to zero. The countdown writes into three TextViews that onCreate looks up, so it
 * has to start after onCreate. oneKeyLogin applies the page built by setCustomView before starting
 * authentication, and that page's extra label opens LoginActivity.
 */
package com.dravato.face.ui.activities;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;

import cn.jiguang.verifysdk.api.AuthPageEventListener;
import cn.jiguang.verifysdk.api.JVerificationInterface;
import cn.jiguang.verifysdk.api.JVerifyUIConfig;
import cn.jiguang.verifysdk.api.LoginSettings;

import com.dravato.face.R;
import com.dravato.face.ui.fragment.tab1.BannerBean;
import com.dravato.face.util.DensityUtil;
import com.dravato.face.widgets.ConvertDialog;
import com.stx.xhb.androidx.XBanner;

import java.util.ArrayList;
import java.util.List;

public class TestActivity extends BaseActivity {

    private TimeCount timeCount;
    private XBanner topBanner;
    private TextView tvTime1;
    private TextView tvTime2;
    private TextView tvTime3;

    private String TAG = "Test";


    /**
     * Splits the remaining time into minutes, seconds and a millisecond part on each tick and
     * writes them to the three time views; when it finishes, all three read 00.
     */
    private class TimeCount extends CountDownTimer {

        public TimeCount(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            tvTime1.setText("00");
            tvTime2.setText("00");
            tvTime3.setText("00");
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Ticks that come before the views are bound are skipped; only tvTime2 is checked.
            if (null != tvTime2) {
                if (millisUntilFinished > 0) {
                    //转换成秒
                    long second = millisUntilFinished / 1000;
                    //转换成分
                    long minute = millisUntilFinished / 1000 / 60;
                    // For 125430 ms left: second is 125 then 5, minute is 2, and the millisecond
                    // part is 430, shown as 02, 05 and 430; minutes wrap to 0 to 59 and always get
                    // a leading 0.
                    minute = minute % 60;
                    second = second % 60;
                    //毫秒
                    millisUntilFinished = millisUntilFinished % 1000;
                    tvTime1.setText("0" + minute);
                    // Seconds below 10 are padded, and the millisecond part is padded only below
                    // 10, so 7 ms shows 07 and 70 ms shows 70.
                    tvTime2.setText(second < 10 ? "0" + second : second + "");
                    tvTime3.setText(millisUntilFinished < 10 ? "0" + millisUntilFinished : millisUntilFinished + "");
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On Lollipop and later this black is replaced by transparent further down.
        getWindow().setStatusBarColor(getResources().getColor(R.color.black));

        setContentView(R.layout.activity_test);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            View decorView = getWindow().getDecorView();
            // Keeps the left, right and bottom insets but sets the top one to 0, so content is
            // laid out under the status bar instead of below it.
            decorView.setOnApplyWindowInsetsListener((v, insets) -> {
                WindowInsets defaultInsets = v.onApplyWindowInsets(insets);
                return defaultInsets.replaceSystemWindowInsets(
                        defaultInsets.getSystemWindowInsetLeft(),
                        0,
                        defaultInsets.getSystemWindowInsetRight(),
                        defaultInsets.getSystemWindowInsetBottom());
            });
            // Asks for insets to be dispatched again so the new listener applies to the current
            // window.
            ViewCompat.requestApplyInsets(decorView);
            getWindow().setStatusBarColor(ContextCompat.getColor(this, android.R.color.transparent));
        }

        // The dialog is not cancelable, so back and outside touches do not dismiss it.
        findViewById(R.id.tv_login).setOnClickListener(v -> {
            ConvertDialog convertDialog = new ConvertDialog(TestActivity.this);
            convertDialog.setCancelable(false);
            convertDialog.show();
        });

        tvTime1 = findViewById(R.id.tv_time1);
        tvTime2 = findViewById(R.id.tv_time2);
        tvTime3 = findViewById(R.id.tv_time3);

    }

    /**
     * Returns early, only logging, when the current network cannot do this verification.
     */
    private void oneKeyLogin() {
        //判断当前网络环境是否支持认证
        if (!JVerificationInterface.checkVerifyEnable(this)) {
            Log.e(TAG, "当前网络环境不支持认证");
            return;
        }
        LoginSettings settings = new LoginSettings();
        settings.setAutoFinish(true);
        // The timeout is 15 * 1000 = 15000 ms; auth page events are only logged.
        settings.setTimeout(15 * 1000);
        settings.setAuthPageEventListener(new AuthPageEventListener() {
            @Override
            public void onEvent(int cmd, String msg) {
                Log.e(TAG, "cmd:" + cmd + "|" + msg);
            }
        });

        // Has to run before loginAuth so the auth page is built with this configuration.
        setCustomView();

        JVerificationInterface.loginAuth(this, settings, (code, result, operator) -> {
            // Code 6000 logs the operator and any other code logs the result message; neither
            // branch stores any login state.
            if (code == 6000) {
                Log.e(TAG, "code=" + code + " ,operator=" + operator);
            } else {
                Log.e(TAG, "code=" + code + ", message=" + result);
            }
        });
    }
    /**
     * Builds the auth page: a grey bold switch-account label centred 274 dp from the top, with
     * logo, number field, login button and privacy text stacked top to bottom at y offsets 115,
     * 233, 335 and 413.
     */
    private void setCustomView() {
        //自定义一个按钮
        TextView xView = new TextView(this);
        xView.setText("切换账号");
        xView.setTextColor(0xff99999a);
        xView.setTextSize(16);
        xView.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        params.topMargin = DensityUtil.dip2px(this, 274);
        xView.setLayoutParams(params);

        JVerifyUIConfig.Builder normalConfigBuilder = new JVerifyUIConfig.Builder()
                .setAuthBGImgPath("fragment_normal_bg")//设置背景
                .setNavHidden(true)
                .setStatusBarColorWithNav(true)
                .setLogoWidth(79)//设置logo宽度
                .setLogoHeight(79)//设置logo高度
                .setLogoHidden(false)//显示logo
                .setLogoOffsetY(115)//设置logo的y偏移
                .setLogoImgPath("login_logo_key")
                .setNumberColor(0xffffffff)//设置号码栏字体颜色
                .setNumFieldOffsetY(233)//设置号码栏的y偏移
                .setNumberTextBold(true)
                .setNumberSize(20)




                .setLogBtnText("一键登录")
                .setLogBtnTextColor(0xffffffff)//设置登录按钮字体颜色
                .setLogBtnImgPath("button_zhizuo")
                .setLogBtnTextSize(14)//设置登录按钮字体字号
                .setLogBtnHeight(44)//设置登录按钮高度
                .setLogBtnTextBold(true)
                .setLogBtnOffsetY(335)//设置登录按钮的y偏移




                .setAppPrivacyOne("《用户协议》", "http://www.app.example/protocol.html")
                .setAppPrivacyTwo("《隐私条款》", "http://www.app.example/privacy.html")
                .setAppPrivacyColor(0xff666666, 0xff666666)
                .setPrivacyText("登录即代表同意", "", "", "") //设置隐私条款文字
                .setPrivacyTopOffsetY(413)//设置隐私条款的y偏移
                .setPrivacyCheckboxSize(16) //设置勾选框的大小
                .setPrivacyTextSize(14)//设置隐私条款文字字号
                .setUncheckedImgPath("one_key_login_rb_n")
                .setCheckedImgPath("one_key_login_rb_s")
                .setSloganHidden(true)
                .setPrivacyNavColor(0xff000000)
                .addCustomView(xView, true, (context, view) -> {
                    // Tapping the custom label opens LoginActivity from this activity.
                    Intent intent = new Intent();
                    intent.setClass(this, LoginActivity.class);
                    startActivity(intent);
                });

        JVerifyUIConfig uiConfig = normalConfigBuilder.build();
        JVerificationInterface.setCustomUIWithConfig(uiConfig);

    }

    /**
     * Fills the banner with two local drawables and turns on autoplay; each item's root gets its
     * drawable as background, so getXBannerUrl must hold an Integer resource id or the cast
     * throws.
     */
    private void initBanner() {

        topBanner = findViewById(R.id.top_banner);
        topBanner.setAutoPlayAble(true);
        List<BannerBean> topBeans = new ArrayList<>();

        topBeans.add(new BannerBean(R.drawable.jianbian_bg));
        topBeans.add(new BannerBean(R.drawable.fragment_mine_bg));

        topBanner.setBannerData(R.layout.item_banner_layout, topBeans);
        topBanner.loadImage((banner, model, view, position) -> {
            BannerBean bannerBean = (BannerBean) model;
            FrameLayout root = view.findViewById(R.id.root);
            root.setBackgroundResource((Integer) bannerBean.getXBannerUrl());
        });

        topBanner.setOnItemClickListener((banner, model, view, position) -> {
        });
    }


    /**
     * Inner, non-static class, so each instance needs an enclosing TestActivity; it holds just an
     * id string.
     */
    public class TestModel {
        public String id;

        public TestModel(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }
    }

}
