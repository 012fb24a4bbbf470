/*
 * Runs a login screen with two paths: a one-tap login through the JVerification SDK, and a form
 * that takes a phone number and an SMS code. Both paths need the agreement checkbox, show the
 * shared Loading dialog and end in loginBack, which saves the returned data with Util.saveInfo and
 * opens MainActivity. The SMS path checks input with checkInput, sends send_sms and locks the code
 * button for 60 seconds through TimeCount. A TextWatcher formats the phone field as 3, 4 and 4
 * digits split by spaces, and each request strips those spaces before sending.
 */
package com.dravato.face.base;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.jiguang.verifysdk.api.AuthPageEventListener;
import cn.jiguang.verifysdk.api.JVerificationInterface;
import cn.jiguang.verifysdk.api.JVerifyUIConfig;
import cn.jiguang.verifysdk.api.LoginSettings;

import com.dravato.face.MainActivity;
import com.dravato.face.R;
import com.dravato.face.ui.activities.WebActivity;
import com.dravato.face.util.http.MHttp;
import com.dravato.face.util.http.MParam;
import com.dravato.face.util.http.RequestCallBack;
import com.dravato.face.util.BackgroundTasks;
import com.dravato.face.util.SharePreferenceUtils;
import com.dravato.face.util.ToastUtil;
import com.dravato.face.util.Util;
import com.dravato.face.widgets.Loading;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends BaseActivity {
    private final String TAG = "LoginActivity";
    private Loading loading;
    private Button btLogin;
    private TextView tvMobileTerms;
    private TextView tvOneLogin;
    private TextView tvCode;
    private TextView tvTerms;
    private TextView tvPrivacy;
    private CheckBox cbLogin;
    private EditText etCode;
    private EditText etPhone;
    private TextView tvPhone;
    private TextView tvQieHuan;
    private RelativeLayout login1Layout;
    private RelativeLayout login2Layout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setStatusBarColor(Color.TRANSPARENT);
        setContentView(R.layout.activity_login);
        // Not cancelable, so the user cannot close it while a request runs; only the failure
        // branches or loginBack dismiss it.
        loading = new Loading(this);
        loading.setCancelable(false);
        loading.setTitle("正在登录");
        btLogin = findViewById(R.id.bt_login);
        tvMobileTerms = findViewById(R.id.tv_mobile_terms);
        tvOneLogin = findViewById(R.id.tv_one_login);
        btLogin.setOnClickListener(v -> {
            login(false);
        });
        tvOneLogin.setOnClickListener(v -> {
            login(true);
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
            intent.putExtra("web_url", "http://www.service-site.example/protocol.html");
            startActivity(intent);
        });
        tvMobileTerms.setOnClickListener(v -> {
            Intent intent = new Intent();
            intent.setClass(LoginActivity.this, WebActivity.class);
            intent.putExtra("web_title", "中国移动认证服务条款");
            intent.putExtra("web_url", "");
            startActivity(intent);
        });
        tvPrivacy = findViewById(R.id.tv_privacy);
        tvPrivacy.setOnClickListener(v -> {
            Intent intent = new Intent();
            intent.setClass(LoginActivity.this, WebActivity.class);
            intent.putExtra("web_title", "隐私政策");
            intent.putExtra("web_url", "http://www.service-site.example/privacy.html");
            startActivity(intent);
        });
        etCode = findViewById(R.id.et_code);
        etPhone = findViewById(R.id.et_phone);
        etPhone.addTextChangedListener(watcher);
        tvPhone = findViewById(R.id.tv_phone);
        tvPhone.setText(SharePreferenceUtils.getString("key.phone", ""));
        tvQieHuan = findViewById(R.id.tv_qihuan);
        // The listener reads login1Layout and login2Layout, which are only assigned below; this
        // works because it runs on a later click, after onCreate has set both fields.
        tvQieHuan.setOnClickListener(v -> {
            login1Layout.setVisibility(View.GONE);
            login2Layout.setVisibility(View.VISIBLE);
        });
        login1Layout = findViewById(R.id.ll_login1);
        login2Layout = findViewById(R.id.ll_login2);
    }

    private void login(boolean oneKey) {
        // The agreement check comes before both paths, so neither loading nor any request starts
        // without it.
        if (!cbLogin.isChecked()) {
            ToastUtil.toastShortMessage("请先勾选用户协议和隐私条款");
            return;
        }
        if (oneKey) {
            // Shown before the SDK call; the non-success branch of loginAuth or the loginBack
            // callbacks dismiss it.
            loading.show();
            oneKeyLogin();
        } else {
            if (checkInput(true)) {
                loading.show();
                String phone = etPhone.getText().toString().trim();
                String code = etCode.getText().toString().trim();
                // The number is sent with its grouping spaces removed, e.g. "138 1234 5678"
                // becomes "13812345678".
                MParam param = new MParam("mobile", phone.replace(" ", ""));
                MParam param1 = new MParam("code", code);
                new MHttp("login", loginBack, param, param1).request();
            }
        }
    }

    private void oneKeyLogin() {
        LoginSettings loginSettings = new LoginSettings();
        loginSettings.setAutoFinish(true);//设置登录完成后是否自动关闭授权页
        // The timeout is given in milliseconds, so this is 15 seconds.
        loginSettings.setTimeout(15 * 1000);
        loginSettings.setAuthPageEventListener(new AuthPageEventListener() {//添加点击事件监听器
            @Override
            public void onEvent(int cmd, String msg) {
                // Auth page events are only logged and do not change the flow.
                Log.e(TAG, "cmd:" + cmd + "|" + msg);
            }
        });

        JVerifyUIConfig portraitConfig = new JVerifyUIConfig.Builder()
                .build();
        // Applies a default UI config, then closes any auth page still open before loginAuth opens
        // a new one.
        JVerificationInterface.setCustomUIWithConfig(portraitConfig);
        JVerificationInterface.dismissLoginAuthActivity();
        JVerificationInterface.loginAuth(this, (code, content, operator) -> {
            // Only code 6000 continues; content is sent as jg_token with an empty token, and the
            // result goes to the same loginBack as the SMS path.
            if (code == 6000) {
                Log.e(TAG, "code=" + code + " ,operator=" + operator);
                new MHttp("login", loginBack, new MParam("jg_token", content), new MParam("token", "")).request();
            } else {
                // Posted with runOnUiThread so the dialog and toast are touched on the main thread
                // whichever thread runs this callback.
                runOnUiThread(() -> {
                    loading.dismiss();
                    ToastUtil.toastShortMessage("登录已取消");
                });
                Log.e(TAG, "code=" + code + ", message=" + content);
            }
        });
    }

    /**
     * Shared by both login paths, so any change to success handling affects the one-tap and SMS
     * logins alike.
     */
    private RequestCallBack loginBack = new RequestCallBack() {
        @Override
        public void requestSuccess(String name, JSONObject result) {
            runOnUiThread(() -> {
                // If "data" is missing, the error is only printed and the app still moves on to
                // MainActivity with nothing saved.
                try {
                    JSONObject data = result.getJSONObject("data");
                    Util.saveInfo(data);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Waits one second before dismissing the dialog, opening MainActivity and
                // finishing this screen, so the user cannot come back to it.
                BackgroundTasks.getInstance().postDelayed(() -> {
                    runOnUiThread(() -> loading.dismiss());
                    Intent intent = new Intent();
                    intent.setClass(LoginActivity.this, MainActivity.class);
                    startActivity(intent);
                    LoginActivity.this.finish();
                }, 1000);
            });
        }

        @Override
        public void requestFailed(String name, String message, int code) {
            runOnUiThread(() -> {
                loading.dismiss();
                // Shows the message from the failed request as is.
                ToastUtil.toastShortMessage(message);
            });
        }
    };

    //获取验证码逻辑
    private void getCode() {
        if (checkInput(false)) {
            // 60000 ms in total with a tick every 1000 ms; the button stays disabled until
            // onFinish, even if send_sms fails.
            TimeCount timeCount = new TimeCount(60000, 1000);
            timeCount.start();// 开始计时
            tvCode.setEnabled(false);
            String phone = etPhone.getText().toString().trim();
            new MHttp("send_sms", codeBack, new MParam("mobile", phone.replace(" ", ""))).request();

        }
    }

    private RequestCallBack codeBack = new RequestCallBack() {
        @Override
        public void requestSuccess(String name, JSONObject result) {
        }

        @Override
        public void requestFailed(String name, String message, int code) {
            // Only a toast; the countdown already started keeps running.
            runOnUiThread(() -> ToastUtil.toastShortMessage(message));
        }
    };

    //检测输入，验证手机号和验证码是否输入正确
    private boolean checkInput(boolean checkCode) {
        // Shows a toast and returns false at the first failing check, in this order: empty number,
        // then the Util.checkMobile test, then (only when checkCode) an empty code. The number
        // keeps its separator spaces here; they are stripped before Util.checkMobile.
        String phone = etPhone.getText().toString().trim();
        if (TextUtils.isEmpty(phone)) {
            ToastUtil.toastShortMessage("请输入手机号码");
            return false;
        }
        if (!Util.checkMobile(phone.replace(" ", ""))) {
            ToastUtil.toastShortMessage("请输入合法的手机号码");
            return false;
        }
        if (checkCode && TextUtils.isEmpty(etCode.getText().toString().trim())) {
            ToastUtil.toastShortMessage("请输入验证码");
            return false;
        }
        return true;
    }

    //倒计时逻辑
    private class TimeCount extends CountDownTimer {

        public TimeCount(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        /**
         * Restores the button's text and colour and makes it both clickable and enabled again; the
         * null check guards a timer that finishes after the view field is gone.
         */
        @Override
        public void onFinish() {
            if (tvCode != null) {
                tvCode.setText("获取验证码");
                tvCode.setTextColor(getResources().getColor(R.color.codeColor));
                tvCode.setClickable(true);
                tvCode.setEnabled(true);
            }

        }

        /**
         * Integer division turns the time left into whole seconds, e.g. 59400 ms shows "59秒后获取".
         */
        @Override
        public void onTick(long millis) {
            if (tvCode != null) {
                tvCode.setText(millis / 1000 + "秒后获取");
                tvCode.setTextColor(getResources().getColor(R.color.tab_text_normal_color));
            }
        }
    }

    //隐藏键盘
    private void hideKeyboard() {
        // Uses the phone field's window token; both input fields share the window, so one call
        // closes the keyboard for either.
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(etPhone.getWindowToken(), 0);
    }

    /**
     * Separator character used to group the digits of the phone number.
     */
    private static final char SEPARATOR = ' ';

    /**
     * The first separator position.
     */
    private static final int FIRST_SEPARATOR_POSITION = 3;

    /**
     * Number of digits before the second separator; the separator itself sits at this index plus one.
     */
    private static final int SECOND_SEPARATOR_POSITION = 7;

    /**
     *  to parse the phone number has valid separator.
     * @param phoneString the phone number in string format.
     * @return the result value.
     * 1: have invalid separator character.
     * 2: the first separator position invalid.
     * 3: the second separator position invalid.
     * 4: the max length invalid.
     * 0: the phone number is valid.
     */
    private int parsePhoneNumber(String phoneString) {
        // A null input returns -1, which the watcher ignores. Checks run in order and the first
        // hit wins, e.g. "1381" has no space at index 3 and gives 2.
        if (phoneString != null) {
            if (getOneInvalidSeparatorIndex(phoneString) != -1) {
                return 1;
            } else if (phoneString.length() > FIRST_SEPARATOR_POSITION
                    && phoneString.charAt(FIRST_SEPARATOR_POSITION) != SEPARATOR) {
                return 2;
            } else if (phoneString.length() > SECOND_SEPARATOR_POSITION + 1
                    && phoneString.charAt(SECOND_SEPARATOR_POSITION + 1) != SEPARATOR) {
                return 3;
            } else if (phoneString.length() > FIRST_SEPARATOR_POSITION
                    + SECOND_SEPARATOR_POSITION + 3) {
                // The limit is 3 + 7 + 3 = 13 characters, the length of "138 1234 5678".
                return 4;
            } else {
                return 0;
            }
        }
        return -1;
    }

    /**
     * Get the index of the first separator at an invalid position.
     *
     * @param phoneString the phone number in string format.
     * @return the invalid separator index. -1 means no invalid separator character.
     */
    private int getOneInvalidSeparatorIndex(String phoneString) {
        if (phoneString != null) {
            final int count = phoneString.length();
            for (int i = 0; i < count; i++) {
                // Spaces are allowed only at index 3 and index 8; a space anywhere else, e.g.
                // index 2 in "13 8", is returned.
                if (i != FIRST_SEPARATOR_POSITION && i != SECOND_SEPARATOR_POSITION + 1) {
                    char itemChar = phoneString.charAt(i);
                    if (itemChar == SEPARATOR) {
                        return i;
                    }
                }
            }
        }
        return -1;
    }

    private TextWatcher watcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            Editable editable = etPhone.getEditableText();
            // When a single character was deleted at index 3 or 8, where the separators sit, no
            // fixing is done, so deleting a space is not undone on that same change.
            if (before == 1 && (start == 3 || start == 8)) {
                return;
            }
            // Each insert or delete on the Editable below fires onTextChanged again, so the fixes
            // go one step at a time until the parse gives 0.
            int parseResult = parsePhoneNumber(editable.toString());
            switch (parseResult) {
                case -1 :
                    break;
                case 0:
                    break;
                case 1:
                    final int oneInvalidIndex = getOneInvalidSeparatorIndex(editable.toString());
                    // Removes the space that is out of place; any space still wrong is handled
                    // when the watcher runs again.
                    editable.delete(oneInvalidIndex, oneInvalidIndex + 1);
                    break;
                case 2:
                    // Inserts the first separator, e.g. "1381" becomes "138 1".
                    editable.insert(FIRST_SEPARATOR_POSITION, String.valueOf(SEPARATOR));
                    break;
                case 3:
                    // Inserts the second separator at index 8, e.g. "138 12345" becomes "138 1234
                    // 5".
                    editable.insert(SECOND_SEPARATOR_POSITION + 1, String.valueOf(SEPARATOR));
                    break;
                case 4:
                    final int length = editable.length();
                    // Drops the last character, so the field never goes past 13 characters.
                    editable.delete(length - 1, length);
                    break;
                default:
                    break;
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };
}
