/*
 * Runs one-key login through the JVerification SDK as soon as the activity is created, without any
 * layout of its own. On code 6000 the returned content is sent as "jg_token", with an empty
 * "token", to the "login" request through MHttp. The result callbacks only log. Any other code
 * shows a "login cancelled" toast and finishes the activity.
 */
package com.dravato.face.base;

import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import cn.jiguang.verifysdk.api.AuthPageEventListener;
import cn.jiguang.verifysdk.api.JVerificationInterface;
import cn.jiguang.verifysdk.api.JVerifyUIConfig;
import cn.jiguang.verifysdk.api.LoginSettings;

import com.dravato.face.util.http.MHttp;
import com.dravato.face.util.http.MParam;
import com.dravato.face.util.http.RequestCallBack;
import com.dravato.face.util.ToastUtil;

import org.json.JSONObject;

public class SignActivity extends AppCompatActivity {
    private final String TAG = "SignActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        oneKeyLogin();
    }

    private void oneKeyLogin() {
        LoginSettings settings = new LoginSettings();
        settings.setAutoFinish(true);//设置登录完成后是否自动关闭授权页
        settings.setTimeout(15 * 1000);//设置超时时间，单位毫秒
        // Auth page events are only logged and have no effect on the flow.
        settings.setAuthPageEventListener(new AuthPageEventListener() {
            @Override
            public void onEvent(int cmd, String msg) {
                Log.e(TAG, "cmd:" + cmd + "|" + msg);
            }
        });

        // The UI config is built with no customisation, so the SDK's default auth page is used.
        JVerifyUIConfig config = new JVerifyUIConfig.Builder().build();
        JVerificationInterface.setCustomUIWithConfig(config);
        JVerificationInterface.loginAuth(this, (code, content, operator) -> {
            //判断返回状态码
            if (code == 6000) {
                Log.e(TAG, "code=" + code + " ,operator=" + operator);
                new MHttp("login",loginBack,new MParam("jg_token",content),new MParam("token","")).request();
            } else {
                // Wrapped in runOnUiThread so the toast and finish run on the main thread,
                // whichever thread the SDK calls back on.
                runOnUiThread(()->{
                    ToastUtil.toastShortMessage("登录已取消");
                    finish();
                });
                Log.e(TAG, "code=" + code + ", message=" + content);
            }
        });
    }

    /**
     * Neither callback stores anything or finishes this activity. Both only log the outcome.
     */
    private RequestCallBack loginBack = new RequestCallBack() {
        @Override
        public void requestSuccess(String interfaceName, JSONObject data) {
            Log.e(TAG, "登录成功");

        }

        @Override
        public void requestFailed(String interfaceName, String error, int code) {
            Log.e(TAG, "登录失败:" + error);

        }
    };

}
