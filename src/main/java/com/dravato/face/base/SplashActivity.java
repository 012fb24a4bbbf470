/*
 * Gates app startup: it sets up an edge-to-edge transparent window, settles permissions, gets
 * privacy consent on first use, then routes to login or home. If all the permissions are already
 * held, onCreate goes straight to showPrivacy. Otherwise it requests them through AndPermission,
 * and both the listener and the return from the settings page end in showPrivacy. Consent is
 * stored in "key.firstUse", then checkLogin uses "key.token". An empty token leads to the login
 * screen; otherwise a "user_info" request either saves the user info and opens home, or opens
 * login. Each navigation waits 1000 ms and finishes this activity.
 */
package com.dravato.face.base;

import android.Manifest;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import com.dravato.face.MainActivity;
import com.dravato.face.R;
import com.dravato.face.util.http.MHttp;
import com.dravato.face.util.http.MParam;
import com.dravato.face.util.http.RequestCallBack;
import com.dravato.face.util.BackgroundTasks;
import com.dravato.face.util.SharePreferenceUtils;
import com.dravato.face.util.Util;
import com.dravato.face.widgets.UserPrivacyDialog;
import com.dravato.face.widgets.UserPrivacyDialog2;
import com.yanzhenjie.permission.AndPermission;
import com.yanzhenjie.permission.PermissionListener;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SplashActivity extends AppCompatActivity {
    /**
     * The two request codes tell a permission request apart from a return from the settings page.
     */
    private final int REQUEST_CODE_PERMISSIONS = 100;
    private static final int REQUEST_CODE_SETTING = 300;

    /**
     * The four permissions are checked and requested as one group.
     */
    private final String[] PERMISSIONS = {
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.CAMERA,
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window setup runs before super.onCreate and setContentView, because requestFeature must
        // precede any content.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        getWindow().setStatusBarColor(Color.TRANSPARENT);
        getWindow().setNavigationBarColor(getResources().getColor(R.color.black));
        // The new flags are OR'ed onto the current ones, so existing flags are kept and the layout
        // extends under the status bar.
        int flag = getWindow().getDecorView().getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
        getWindow().getDecorView().setSystemUiVisibility(flag);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        if (AndPermission.hasPermission(this, PERMISSIONS)) {
            showPrivacy();
        }else{
            checkPermission();
        }
    }

    private void checkPermission() {
        AndPermission.with(this)
                .requestCode(REQUEST_CODE_PERMISSIONS)
                .permission(PERMISSIONS)
                .callback(permissionListener)
                .rationale((requestCode, rationale) -> {
                    // 此处可以选择显示提示弹窗
                    rationale.resume(); // 用户同意继续申请。
                })
                .start();
    }

    private PermissionListener permissionListener = new PermissionListener() {
        @Override
        public void onSucceed(int requestCode, List<String> grantPermissions) {
            // Results for any other request code are ignored here.
            if (requestCode == REQUEST_CODE_PERMISSIONS) {
                showPrivacy();
            }
        }

        @Override
        public void onFailed(int requestCode, List<String> deniedPermissions) {
            if (requestCode == REQUEST_CODE_PERMISSIONS) {
                // 使用AndPermission.hasPermission()再次判断是否有权限
                if (AndPermission.hasPermission(SplashActivity.this, PERMISSIONS)) {
                    // 第一次申请失败，但是rationale中重新申请，成功后会走到此回调
                    showPrivacy();
                }
            }
            // This runs for any request code. It offers the settings page only when a denial is
            // permanent; declining it, or returning from the page (onActivityResult), goes on
            // without the permission, as does a denial that is not permanent.
            if (AndPermission.hasAlwaysDeniedPermission(SplashActivity.this, deniedPermissions)) {
                // 第一次申请失败，用户选择了“始终拒绝”，此时可以弹窗显示跳转到设置页面
                AndPermission.defaultSettingDialog(SplashActivity.this, REQUEST_CODE_SETTING)
                        .setNegativeButton(R.string.permission_cancel, (dialog, which) -> showPrivacy())
                        .show();
            } else if (!AndPermission.hasPermission(SplashActivity.this, PERMISSIONS)) {
                showPrivacy();
            }
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The result code is not checked. Returning from settings goes on to showPrivacy whatever
        // was granted.
        if (requestCode == REQUEST_CODE_SETTING) {
            showPrivacy();
        }
    }

    private void checkLogin(){
        // The empty default means a missing token is treated the same as no login.
        String token = SharePreferenceUtils.getString("key.token","");
        if (TextUtils.isEmpty(token)){
            toLoginIntent();
        }else {
            autoLogin(token);
        }
    }

    private void showPrivacy() {
        // The flag defaults to true, so the consent dialog shows until the user agrees once.
        boolean isFirstUse = SharePreferenceUtils.getBoolean("key.firstUse", true);
        if (isFirstUse) {
            UserPrivacyDialog dialog = new UserPrivacyDialog(this);
            dialog.setCancelable(false);
            dialog.setAgreeClick(view -> {
                // The flag is only stored on agreement. Refusing and then quitting leaves it true,
                // so the dialog appears again on the next launch.
                SharePreferenceUtils.putBoolean("key.firstUse", false);
                checkLogin();
            });
            dialog.setNotAgreeClick(view -> {
                showPrivacy2();
            });
            dialog.show();
        } else {
            checkLogin();
        }
    }

    private void showPrivacy2(){
        UserPrivacyDialog2 dialog = new UserPrivacyDialog2(this);
        dialog.setCancelable(false);
        dialog.setAgreeClick(view -> {
            SharePreferenceUtils.putBoolean("key.firstUse", false);
            checkLogin();
        });
        dialog.setQuitClick(view -> {
            finish();
        });
        dialog.show();
    }

    private void toLoginIntent() {
        // After a 1000 ms delay the login screen opens and the splash finishes, so back does not
        // return to it.
        BackgroundTasks.getInstance().postDelayed(() -> {
            Intent intent = new Intent();
            intent.setClass(SplashActivity.this, LoginActivity.class);
            startActivity(intent);
            finish();
        }, 1000);
    }

    private void toHomeIntent() {
        BackgroundTasks.getInstance().postDelayed(() -> {
            Intent intent = new Intent();
            intent.setClass(SplashActivity.this, MainActivity.class);
            startActivity(intent);
            finish();
        }, 1000);
    }

    private void autoLogin(String token){
        MParam param = new MParam("token",token);
        MHttp mHttp = new MHttp("user_info", new RequestCallBack() {
            @Override
            public void requestSuccess(String interfaceName, JSONObject data) {
                try {
                    // If "data" is missing, the JSONException is swallowed and home still opens
                    // without saving the user info.
                    JSONObject json = data.getJSONObject("data");
                    Util.saveInfo(json);
                }catch (JSONException e){

                }
                toHomeIntent();
            }

            @Override
            public void requestFailed(String interfaceName, String error, int code) {
                // Any failure goes to the login screen, whatever the error or code. The stored
                // token is left in place.
                toLoginIntent();
            }
        },param);
        mHttp.request();
    }
}
