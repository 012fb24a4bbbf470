package com.dravato.face;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.dravato.face.ui.activities.LoginActivity;
import com.dravato.face.ui.activities.MainActivity;
import com.dravato.face.ui.activities.SplashActivity;
import com.dravato.face.ui.activities.WebActivity;
import com.dravato.face.util.SharePreferenceUtils;
import com.dravato.face.widgets.UserPrivacyDialog;
import com.dravato.face.widgets.UserPrivacyDialog2;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** Launch and privacy, SMS login, web page. */
public class LaunchLoginWebTest extends Harness {

    private static Activity splash() {
        return Robolectric.buildActivity(SplashActivity.class).setup().get();
    }

    private static Activity login(boolean back) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class).putExtra("back", back);
        return Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
    }

    /** Waits for a dialog of the given type to be on screen and returns it. */
    private static Dialog dialog(Class<? extends Dialog> type) {
        waitFor(() -> type.isInstance(ShadowDialog.getLatestDialog()) && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    private static void click(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
    }

    /** The one screen the activity started, checked to be the only one. */
    private static Intent onlyStarted(Activity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertNull(shadowOf(activity).getNextStartedActivity());
        return next;
    }

    // a first launch stores switch_config's ai, asks for consent; agree clears key.firstUse,
    // the splash ad answers no fill and, with no token, the login form opens exactly once.
    @Test
    public void firstLaunchAgreeOpensLogin() {
        server().setSwitch(0, 0);
        Activity splash = splash();
        click(dialog(UserPrivacyDialog.class), R.id.dlg_ok);
        waitFor(splash::isFinishing);
        assertEquals(0, SharePreferenceUtils.getInt("key.showAi", 1));
        assertFalse(SharePreferenceUtils.getBoolean("key.firstUse", true));
        Intent next = onlyStarted(splash);
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertFalse(next.getBooleanExtra("back", true));
    }

    // disagree shows the second dialog; its agree gives consent (stored token -> main screen),
    // its quit closes the app without opening anything.
    @Test
    public void disagreeShowsSecondDialog() throws Exception {
        login("13900000001");
        Activity splash = splash();
        click(dialog(UserPrivacyDialog.class), R.id.dlg_cancel);
        click(dialog(UserPrivacyDialog2.class), R.id.dlg_ok);
        waitFor(splash::isFinishing);
        assertFalse(SharePreferenceUtils.getBoolean("key.firstUse", true));
        assertEquals(MainActivity.class.getName(), onlyStarted(splash).getComponent().getClassName());

        SharePreferenceUtils.putBoolean("key.firstUse", true);
        Activity again = splash();
        click(dialog(UserPrivacyDialog.class), R.id.dlg_cancel);
        click(dialog(UserPrivacyDialog2.class), R.id.dlg_cancel);
        assertTrue(again.isFinishing());
        assertTrue(SharePreferenceUtils.getBoolean("key.firstUse", true));
        assertNull(shadowOf(again).getNextStartedActivity());
    }

    // a second launch with a stored token shows no dialog and goes straight to the main screen.
    @Test
    public void relaunchWithTokenOpensMain() throws Exception {
        login("13900000002");
        SharePreferenceUtils.putBoolean("key.firstUse", false);
        Activity splash = splash();
        waitFor(splash::isFinishing);
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());
        assertEquals(MainActivity.class.getName(), onlyStarted(splash).getComponent().getClassName());
    }

    // one-key login is not supported (form + toast); the phone is formatted; the code request
    // locks the button for 60 s; the server's code logs in, stores the user and opens the main screen.
    @Test
    public void smsLoginOpensMain() {
        Activity login = login(false);
        assertEquals("当前网络环境不支持一键登录", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, login.findViewById(R.id.ll_login).getVisibility());
        EditText phone = login.findViewById(R.id.et_phone);
        phone.setText("13912345678");
        assertEquals("139 1234 5678", phone.getText().toString());

        TextView code = login.findViewById(R.id.tv_code);
        code.performClick();
        assertFalse(code.isEnabled());
        waitFor(() -> server().lastSmsCode("13912345678") != null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertFalse(code.isEnabled());
        assertTrue(code.getText().toString().endsWith("秒后获取"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertTrue(code.isEnabled());
        assertEquals("获取验证码", code.getText().toString());

        ((EditText) login.findViewById(R.id.et_code)).setText(server().lastSmsCode("13912345678"));
        ((CheckBox) login.findViewById(R.id.cb_login)).setChecked(true);
        login.findViewById(R.id.bt_login).performClick();
        waitFor(login::isFinishing);
        assertEquals(MainActivity.class.getName(), onlyStarted(login).getComponent().getClassName());
        assertFalse(SharePreferenceUtils.getString("key.token", "").isEmpty());
        assertEquals("13912345678", SharePreferenceUtils.getString("key.phone", ""));
        assertEquals("用户5678", SharePreferenceUtils.getString("key.nick", ""));
        assertFalse(SharePreferenceUtils.getBoolean("key.isVip", true));
        assertEquals("", SharePreferenceUtils.getString("key.expire", "x"));
    }

    /** Taps login and returns the tip shown, after letting the tip close itself. */
    private static String tip(Activity login) {
        login.findViewById(R.id.bt_login).performClick();
        Dialog tips = ShadowDialog.getLatestDialog();
        assertTrue(tips.isShowing());
        String text = ((TextView) tips.findViewById(R.id.dlg_content)).getText().toString();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertFalse(tips.isShowing());
        return text;
    }

    // the login checks run in order, each with its tip, and none sends a request.
    @Test
    public void loginChecksInOrder() {
        Activity login = login(false);
        EditText phone = login.findViewById(R.id.et_phone);
        assertEquals("请输入手机号码", tip(login));
        phone.setText("12345678901");
        assertEquals("请输入合法的手机号码", tip(login));
        phone.setText("13912340000");
        assertEquals("请输入验证码", tip(login));
        ((EditText) login.findViewById(R.id.et_code)).setText("1234");
        assertEquals("请先勾选用户协议和隐私条款", tip(login));
        assertFalse(login.isFinishing());
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    // opened with back, a wrong code shows the server's message and stays; the right code
    // stores the user and only closes the screen.
    @Test
    public void loginWithBackOnlyCloses() {
        Activity login = login(true);
        assertEquals(View.VISIBLE, login.findViewById(R.id.iv_back).getVisibility());
        ((EditText) login.findViewById(R.id.et_phone)).setText("13912341111");
        login.findViewById(R.id.tv_code).performClick();
        waitFor(() -> server().lastSmsCode("13912341111") != null);
        EditText code = login.findViewById(R.id.et_code);
        code.setText("0");
        ((CheckBox) login.findViewById(R.id.cb_login)).setChecked(true);
        login.findViewById(R.id.bt_login).performClick();
        waitFor(() -> "验证码错误".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(login.isFinishing());

        code.setText(server().lastSmsCode("13912341111"));
        login.findViewById(R.id.bt_login).performClick();
        waitFor(login::isFinishing);
        assertNull(shadowOf(login).getNextStartedActivity());
        assertEquals("13912341111", SharePreferenceUtils.getString("key.phone", ""));
    }

    // the terms and privacy links of the login screen open the web page with their title and URL.
    @Test
    public void termsAndPrivacyOpenWebPage() {
        Activity login = login(false);
        login.findViewById(R.id.tv_terms).performClick();
        Intent terms = started(login, WebActivity.class);
        assertEquals("用户协议", terms.getStringExtra("web_title"));
        assertEquals("http://www.app.example/protocol.html", terms.getStringExtra("web_url"));
        login.findViewById(R.id.tv_privacy).performClick();
        Intent privacy = shadowOf(login).getNextStartedActivity();
        assertEquals("隐私政策", privacy.getStringExtra("web_title"));
        assertEquals("http://www.app.example/privacy.html", privacy.getStringExtra("web_url"));
    }

    // the page shows its title and loads its URL; a load error shows the error panel, reload
    // loads again and clears it, back closes.
    @Test
    public void webPageErrorReloadBack() {
        String url = "http://www.app.example/privacy.html";
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebActivity.class)
                .putExtra("web_title", "隐私政策").putExtra("web_url", url);
        Activity web = Robolectric.buildActivity(WebActivity.class, intent).setup().get();
        assertEquals("隐私政策", ((TextView) web.findViewById(R.id.tvTitle)).getText().toString());
        WebView page = web.findViewById(R.id.webView);
        assertEquals(url, shadowOf(page).getLastLoadedUrl());
        View error = web.findViewById(R.id.llError);

        WebViewClient client = shadowOf(page).getWebViewClient();
        assertNotNull(client);
        client.onReceivedError(page, WebViewClient.ERROR_HOST_LOOKUP, "net::ERR_NAME_NOT_RESOLVED", url);
        client.onPageFinished(page, url);
        assertEquals(View.VISIBLE, error.getVisibility());
        assertEquals(View.GONE, page.getVisibility());

        page.loadUrl("about:blank");
        web.findViewById(R.id.tvReload).performClick();
        assertEquals(url, shadowOf(page).getLastLoadedUrl());
        client.onPageFinished(page, url);
        assertEquals(View.GONE, error.getVisibility());
        assertEquals(View.VISIBLE, page.getVisibility());

        web.findViewById(R.id.tvBack).performClick();
        assertTrue(web.isFinishing());
    }
}
