/*
 * Signs a user in, either through the carrier one-key authorization page or with a phone number
 * and SMS code typed into this screen. onCreate wires the manual form and then calls oneKeyLogin,
 * which hides the form, styles the auth page through setCustomView and starts loginAuth. Every
 * fallback from that page makes the form and the logo visible again. Both paths post to the
 * "login" endpoint and share loginBack, which saves the returned user data and then either opens
 * MainActivity or, when the screen was opened with the "back" extra, only finishes. A TextWatcher
 * keeps the phone field grouped 3-4-4, and TimeCount keeps the code button disabled for 60 seconds
 * after a request.
 */
package com.dravato.face.ui.activities;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.jiguang.verifysdk.api.AuthPageEventListener;
import cn.jiguang.verifysdk.api.JVerificationInterface;
import cn.jiguang.verifysdk.api.JVerifyUIConfig;
import cn.jiguang.verifysdk.api.LoginSettings;

import com.dravato.face.R;
import com.dravato.face.util.DensityUtil;
import com.dravato.face.util.ToastUtil;
import com.dravato.face.util.Util;
import com.dravato.face.util.http.MHttp;
import com.dravato.face.util.http.MParam;
import com.dravato.face.util.http.RequestCallBack;
import com.dravato.face.widgets.Loading;
import com.dravato.face.widgets.LoadingView;
import com.dravato.face.widgets.TipsDialog;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends BaseActivity {

    private final String TAG = LoginActivity.class.getSimpleName();

    private Loading keyLoading;

    /**
     * Separator inserted into the phone field; checkInput and both requests strip it again before
     * the number is validated or sent.
     */
    private static final char SEPARATOR = ' ';

    /**
     * Index of the first space in the formatted number. The second space sits at index 8, written
     * as a literal in the watcher and the parser, which gives "138 1234 5678" (13 characters) for
     * an 11-digit number.
     */
    private static final int FIRST_SEPARATOR_POSITION = 3;
    private static final int SECOND_SEPARATOR_POSITION = 7;

    private ImageView backIv;

    private Button btLogin;

    private CheckBox cbLogin;

    private ImageView logoIv;

    private TextView tvCode;

    private TextView tvTerms;

    private TextView tvPrivacy;

    /**
     * True when the starting intent carries "back"=true. The back arrow is then shown, and a
     * successful login only finishes this screen, returning to whatever opened it, instead of also
     * starting MainActivity.
     */
    private boolean backShow = false;

    /**
     * The manual phone and code form. oneKeyLogin hides it together with logoIv, and every path
     * that leaves the one-key page shows both again.
     */
    private RelativeLayout loginLayout;

    private EditText etPhone;

    private EditText etCode;

    private Loading loading;

    private TipsDialog tipsDialog;

    /**
     * Countdown for the code button, replaced each time getCode passes validation; codeBack
     * cancels it when the request fails.
     */
    private TimeCount timeCount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setStatusBarColor(Color.TRANSPARENT);

        getWindow().setNavigationBarColor(Color.BLACK);

        setContentView(R.layout.activity_login);

        tipsDialog = new TipsDialog(this);
        tipsDialog.setCancelable(false);

        loading = new Loading(this);
        loading.setCancelable(false);
        loading.setTitle("正在登录");

        backIv = findViewById(R.id.iv_back);

        logoIv = findViewById(R.id.iv_logo);

        loginLayout = findViewById(R.id.ll_login);

        backIv.setOnClickListener(v -> {
            finish();
        });

        backShow = getIntent().getBooleanExtra("back", false);
        if (backShow) {
            backIv.setVisibility(View.VISIBLE);
        }

        btLogin = findViewById(R.id.bt_login);
        btLogin.setOnClickListener(v -> {
            hideKeyboard();

            login();
        });

        cbLogin = findViewById(R.id.cb_login);

        tvCode = findViewById(R.id.tv_code);
        tvCode.setOnClickListener(v -> {
            hideKeyboard();

            getCode();
        });

        tvTerms = findViewById(R.id.tv_terms);
        tvTerms.setOnClickListener(v -> {
            Intent intent = new Intent();
            intent.setClass(LoginActivity.this, WebActivity.class);
            intent.putExtra("web_title", "用户协议");
            intent.putExtra("web_url", "http://www.app.example/protocol.html");
            startActivity(intent);
        });

        tvPrivacy = findViewById(R.id.tv_privacy);
        tvPrivacy.setOnClickListener(v -> {
            Intent intent = new Intent();
            intent.setClass(LoginActivity.this, WebActivity.class);
            intent.putExtra("web_title", "隐私政策");
            intent.putExtra("web_url", "http://www.app.example/privacy.html");
            startActivity(intent);
        });

        etCode = findViewById(R.id.et_code);

        etPhone = findViewById(R.id.et_phone);
        // Attached only to the phone field; it rewrites the text while the user types.
        etPhone.addTextChangedListener(watcher);

        //模仿app上一键登录的界面
        oneKeyLogin();
    }

    @Override
    protected void onDestroy() {
        // A running countdown would keep updating this finished screen.
        if (timeCount != null) {
            timeCount.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs the full check (number and code), then requires the agreement checkbox. Only after both
     * does it show the loading dialog and post mobile and code to "login". The mobile is sent
     * without spaces, so "138 1234 5678" becomes "13812345678". A failed check shows a tips dialog
     * and sends nothing.
     */
    private void login() {
        if(checkInput(true)){
            if(!cbLogin.isChecked()){//勾选框
                // A tips dialog already on screen keeps its text, so a second tap while it is
                // showing changes nothing.
                if(!tipsDialog.isShown()){
                    tipsDialog.setContent("请先勾选用户协议和隐私条款");
                    tipsDialog.show(1000);
                }
                return;
            }

            loading.show();

            String mobile = etPhone.getText().toString().trim();
            String code = etCode.getText().toString().trim();

            MParam[] params = new MParam[]{
                    new MParam("mobile", mobile.replace(" ", "")),
                    new MParam("code", code),
            };
            MHttp mHttp = new MHttp("login", loginBack, params);
            mHttp.request();
        }
    }

    /**
     * Shared by the SMS login and the one-key login. Both callbacks post to the UI thread before
     * touching views, whichever thread calls them.
     */
    private RequestCallBack loginBack = new RequestCallBack() {
        @Override
        public void requestSuccess(String tag, JSONObject jsonObject) {
            runOnUiThread(() -> {
                // If the response has no "data" object, the exception is only printed. The loading
                // dialog is still dismissed and the screen moves on as on success.
                try {
                    //登录成功保存用户信息
                    Util.saveInfo(jsonObject.getJSONObject("data"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                loading.dismiss();

                // With backShow set, no new MainActivity is started; finish() alone returns to the
                // caller.
                if (!backShow) {
                    //跳转到主页面
                    Intent intent = new Intent();
                    intent.setClass(LoginActivity.this, MainActivity.class);
                    startActivity(intent);
                }
                // The auth page must be closed explicitly, because oneKeyLogin sets auto-finish
                // off.
                JVerificationInterface.dismissLoginAuthActivity(true, (i, s) -> {

                });
                finish();
            });
        }

        @Override
        public void requestFailed(String tag, String message, int code) {
            // On failure the manual form is shown and the one-key auth page is closed, so the user
            // can retry with an SMS code.
            runOnUiThread(() -> {
                loading.dismiss();

                ToastUtil.toastShortMessage(message);
                //显示本界面
                loginLayout.setVisibility(View.VISIBLE);
                logoIv.setVisibility(View.VISIBLE);
                //关闭授权页
                JVerificationInterface.dismissLoginAuthActivity(true, (i, s) -> {

                });
            });
        }
    };


    /**
     * Validates only the phone number, since no code exists yet. It then starts the countdown and
     * posts the space-free number to "send_sms"; codeBack handles the reply.
     */
    private void getCode() {
        if(checkInput(false)){
            // The countdown starts before the request and disables tvCode for 60 s. Only
            // TimeCount.onFinish enables it again: at the end of the 60 s, or at once when the
            // request fails.
            timeCount = new TimeCount(60000, 1000);
            timeCount.start();

            tvCode.setEnabled(false);

            String mobile = etPhone.getText().toString().trim();

            MHttp mHttp = new MHttp("send_sms", codeBack, new MParam("mobile", mobile.replace(" ", "")));
            mHttp.request();
        }
    }


    /**
     * A successful send does nothing here, so the countdown keeps running and the button stays
     * disabled for the full 60 s.
     */
    private RequestCallBack codeBack = new RequestCallBack() {
        @Override
        public void requestSuccess(String tag, JSONObject jsonObject) {
        }

        @Override
        public void requestFailed(String tag, String message, int code) {
            ToastUtil.toastShortMessage(message);
            // CountDownTimer.cancel does not call onFinish, so onFinish is called directly to
            // restore the button's text, colour and enabled state at once.
            timeCount.cancel();
            timeCount.onFinish();
        }
    };

    /**
     * Checks in this order: a non-empty number, Util.checkMobile on the number with spaces
     * removed, and, when checkCode is true, a non-empty code. It stops at the first failure, shows
     * that message in the tips dialog and returns false. True means every requested check passed.
     */
    private boolean checkInput(boolean checkCode){
        String phone = etPhone.getText().toString().trim().replace(" ", "");
        if (TextUtils.isEmpty(phone)) {
            if(!tipsDialog.isShown()){
                tipsDialog.setContent("请输入手机号码");
                tipsDialog.show(1000);
            }
            return false;
        }
        if (!Util.checkMobile(phone)) {
            if(!tipsDialog.isShown()){
                tipsDialog.setContent("请输入合法的手机号码");
                tipsDialog.show(1000);
            }
            return false;
        }

        if(checkCode){
            if (TextUtils.isEmpty(etCode.getText().toString().trim())) {
                if(!tipsDialog.isShown()){
                    tipsDialog.setContent("请输入验证码");
                    tipsDialog.show(1000);
                }
                return false;
            }
        }

        return true;
    }

    /**
     * Uses the phone field's window token. The code field shares that window, so the keyboard
     * closes whichever field has focus.
     */
    private void hideKeyboard() {
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(etPhone.getWindowToken(),
                0);
    }

    /**
     * Edits made here fire the watcher again, so one keystroke can cascade. Typing the fourth
     * digit into "1381" inserts a space (case 2), and the nested call then finds "138 1" already
     * in shape (case 0).
     */
    private TextWatcher watcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            Editable editable = etPhone.getEditableText();

            // Skips reformatting when one character was removed at index 3 or 8, as happens on a
            // backspace over a separator. Otherwise the space would be inserted again at once and
            // the user could never delete past it.
            if ((before == 1) && (start == FIRST_SEPARATOR_POSITION || start == 8)) {
                return;
            }
            // Worked cases: "13 " has a space at index 2, so case 1 deletes it. "1381" becomes
            // "138 1" (case 2). "138 12345" becomes "138 1234 5" (case 3). "138 1234 56789" has 14
            // characters, so case 4 drops the last digit, capping input at 11 digits. The -1
            // returned for null matches no case and changes nothing.
            switch (parsePhoneNumber(editable.toString())){
                case 1:
                    int index = getOneInvalidSeparatorIndex(editable.toString());
                    editable.delete(index, index + 1);
                    break;
                case 2:
                    editable.insert(FIRST_SEPARATOR_POSITION, String.valueOf(SEPARATOR));
                    break;
                case 3:
                    editable.insert(8, String.valueOf(SEPARATOR));
                    break;
                case 4:
                    editable.delete(editable.length() - 1, editable.length());
                    break;
                case 0:

                    break;
            }

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {
        }

    };

    /**
     * Reports only the first fix the text needs, checked in this order: a stray space (1), a
     * missing first separator (2), a missing second separator (3), too long (4), or nothing (0).
     * The watcher relies on the nested call to find the next fix.
     */
    private int parsePhoneNumber(String phoneNumber){
        if (phoneNumber == null ) {
            return -1;
        }

        if(getOneInvalidSeparatorIndex(phoneNumber) != -1){
            return 1;
        }

        if (phoneNumber.length() > FIRST_SEPARATOR_POSITION) {
            char separatorOne = phoneNumber.charAt(FIRST_SEPARATOR_POSITION);
            if (separatorOne != SEPARATOR) {
                return 2;
            }
        }

        if (phoneNumber.length() > 8) {
            char separatorTwo = phoneNumber.charAt(8);
            if (separatorTwo != SEPARATOR) {
                return 3;
            }
        }

        if (phoneNumber.length() > 13) {
            return 4;
        } else {
            return 0;
        }
    }

    /**
     * Returns the index of the first space outside positions 3 and 8, or -1 when every space sits
     * at one of those two positions.
     */
    private int getOneInvalidSeparatorIndex(String str){
        if (str == null) {
            return -1;
        }
        for (int i = 0; i < str.length(); i++) {
            if( i == FIRST_SEPARATOR_POSITION || i == 8){
                continue;
            }
            char ch = str.charAt(i);
            if (ch == SEPARATOR) {
                return i;
            }
        }
        return -1;
    }

    /**
     * 计时器
     */
    private class TimeCount extends CountDownTimer {
        public TimeCount(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);//参数依次为总时长,和计时的时间间隔
        }

        @Override
        public void onFinish() {//计时完毕时触发
            if (tvCode != null) {
                tvCode.setText("获取验证码");
                tvCode.setTextColor(getResources().getColor(R.color.codeColor));
                tvCode.setClickable(true);
                tvCode.setEnabled(true);
            }
        }

        @Override
        public void onTick(long millisUntilFinished) {//计时过程显示
            if (tvCode != null) {
                // Shows whole seconds by integer division; for example, 42500 ms left shows
                // "42秒后获取".
                tvCode.setText(millisUntilFinished / 1000 + "秒后获取");
                tvCode.setTextColor(getResources().getColor(R.color.tab_text_normal_color));
            }
        }
    }

    /**
     * Registers the one-key page's look with the SDK through setCustomUIWithConfig. oneKeyLogin
     * calls this before loginAuth, so the page opens with this config. Offsets and sizes in the
     * builder are plain numbers, except the label's 274 top margin, which goes through
     * DensityUtil.dip2px.
     */
    private void setCustomView() {
        //自定义view
        TextView textView = new TextView(LoginActivity.this);
        textView.setText("切换账号");
        textView.setTextColor(0xff99999a);
        textView.setTextSize(16);
        textView.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
        RelativeLayout.LayoutParams titleLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        titleLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        titleLayoutParams.topMargin = DensityUtil.dip2px(this,274);
        textView.setLayoutParams(titleLayoutParams);

        String toastText = "请勾选用户协议和隐私条款";
        Toast toast = Toast.makeText(this, toastText, Toast.LENGTH_SHORT);

        LoadingView loadingView = new LoadingView(this);
        loadingView.setTitle("正在登录");
        RelativeLayout.LayoutParams loadingParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        loadingParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        loadingView.setLayoutParams(loadingParams);

        JVerifyUIConfig uiConfig = new JVerifyUIConfig.Builder()
                .setAuthBGImgPath("fragment_normal_bg")
                .setNavHidden(true)
                .setStatusBarTransparent(true)
                .setStatusBarColorWithNav(true)
                //logo及号码相关样式
                .setLogoWidth(79)
                .setLogoHeight(79)
                .setLogoHidden(false)
                .setLogoOffsetY(115)
                .setLogoImgPath("login_logo_key")
                .setNumberColor(0xffffffff)
                .setNumFieldOffsetY(233)
                .setNumberTextBold(true)
                .setNumberSize(20)

                .setLogBtnText("一键登录")
                .setLogBtnTextColor(0xffffffff)
                .setLogBtnImgPath("button_zhizuo")
                .setLogBtnTextSize(14)
                .setLogBtnHeight(44)
                .setLogBtnTextBold(true)
                .setLogBtnOffsetY(335)

                //隐私条款1(或者协议)
                .setAppPrivacyOne("《用户协议》","http://www.app.example/protocol.html")
                //隐私条款2
                .setAppPrivacyTwo("《隐私条款》", "http://www.app.example/privacy.html")
                //隐私条款 1,2 文字颜色
                .setAppPrivacyColor(0xff666666, 0xff666666)
                //隐私条款  文字描述
                .setPrivacyText("登录即代表同意", "", "", "")
                //隐私条款 y轴上偏移
                .setPrivacyTopOffsetY(413)
                //隐私条款  勾选框大小
                .setPrivacyCheckboxSize(16)
                //隐私条款 字体大小
                .setPrivacyTextSize( 14)
                //提示吐司
                .enableHintToast(true, toast)

                //选中框样式
                .setUncheckedImgPath("one_key_login_rb_n")
                .setCheckedImgPath("one_key_login_rb_s")

                .setSloganHidden(true)

                //标题栏颜色
                .setPrivacyNavColor(0xFF000000)
                //等待loadingview
                .setLoadingView(loadingView, null)
                .addCustomView(textView, true, (context, view) -> {
                    loginLayout.setVisibility(View.VISIBLE);
                    logoIv.setVisibility(View.VISIBLE);
                    JVerificationInterface.dismissLoginAuthActivity(true, (i, s1) -> {

                    });
                })

                .build();
        JVerificationInterface.setCustomUIWithConfig(uiConfig);
    }

    /**
     * Hides the manual form first so only the auth page is seen. If the SDK reports one-key login
     * as unavailable, the form comes back with a toast and nothing else runs.
     */
    private void oneKeyLogin(){
        loginLayout.setVisibility(View.GONE);
        logoIv.setVisibility(View.GONE);
        if (!JVerificationInterface.checkVerifyEnable(this)) {
            loginLayout.setVisibility(View.VISIBLE);
            logoIv.setVisibility(View.VISIBLE);
            ToastUtil.toastShortMessage("当前网络环境不支持一键登录");
            return;
        }


        final LoginSettings settings = new LoginSettings();
        // Auto-finish is off, so this activity closes the auth page itself: loginBack, the "切换账号"
        // label and the event listener each call dismissLoginAuthActivity.
        settings.setAutoFinish(false);
        //设置超时时间，单位毫秒
        settings.setTimeout(15 * 1000);

        settings.setAuthPageEventListener(new AuthPageEventListener() {
            @Override
            public void onEvent(int cmd, String msg) {
                // Only event code 1 is handled, the same way as the "切换账号" label: show the form,
                // then close the auth page.
                if (cmd == 1) {
                    loginLayout.setVisibility(View.VISIBLE);
                    logoIv.setVisibility(View.VISIBLE);
                    JVerificationInterface.dismissLoginAuthActivity(true, (i, s) -> {

                    });
                }
            }
        });

        setCustomView();

        JVerificationInterface.loginAuth(this, settings, (code, token, operator) -> {
            // Only result code 6000 sends a token to the server: it is posted to "login" as
            // "jg_token" with an empty "token", and loginBack handles the reply on the UI thread.
            // Any other code shows the manual form instead.
            if (code == 6000) {
                MParam[] params = new MParam[]{
                        new MParam("jg_token", token),
                        new MParam("token", ""),
                };
                MHttp mHttp = new MHttp("login", loginBack, params);
                mHttp.request();
            } else {
                // View changes from the SDK callback are posted to the UI thread before the
                // loading dialog is dismissed and the form is shown.
                runOnUiThread(() -> {
                    loading.dismiss();
                    //显示本界面
                    loginLayout.setVisibility(View.VISIBLE);
                    logoIv.setVisibility(View.VISIBLE);
                });
            }
        });
    }
}
