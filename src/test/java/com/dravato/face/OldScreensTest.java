/*
 * Robolectric tests for the older screens: the main tabs, splash permissions and privacy, SMS
 * login, the AI photo tabs, the custom camera, and the cartoon, repair and cut uploads. Each test
 * builds an activity from its intent and clicks its views. It moves the main looper clock with
 * later or waits on replies, then checks started intents, toasts, dialogs and stored preferences.
 * device() runs before every test and registers a back and a front camera, so a test that needs
 * another set clears them first. JpegCamera replaces picture taking only in the two tests whose
 * @Config names it.
 */
package com.dravato.face;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.dravato.face.base.*;
import com.dravato.face.tab2.ItemFragment;
import com.dravato.face.ui.activities.WebActivity;
import com.dravato.face.ui.fragment.tab1.activities.ImageCompleteActivity;
import com.dravato.face.util.SharePreferenceUtils;
import com.dravato.face.util.http.RequestCallBack;
import com.dravato.face.widgets.UserPrivacyDialog;
import com.dravato.face.widgets.photo.PhotoSelectActivity;
import com.google.android.material.tabs.TabLayout;
import com.yanzhenjie.permission.PermissionActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.ProxySelector;
import java.time.Duration;
import java.util.List;

/** The other versions' screens, each started by its intent, against the stand-in server. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OldScreensTest extends Harness {

    /** A camera whose shutter gives a real 640x480 JPEG (Robolectric's gives no bytes). */
    @Implements(Camera.class)
    public static class JpegCamera extends ShadowCamera {
        /**
         * Under this shadow, takePicture calls only the JPEG callback, and synchronously. The
         * shutter and raw callbacks are ignored, and the callback receives a null Camera.
         */
        @Implementation
        protected void takePicture(Camera.ShutterCallback s, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
            // The JPEG is 640 wide and 480 high. The camera test later expects a decoded width of
            // 480, which shows the screen turned the picture a quarter turn.
            jpeg.onPictureTaken(jpeg(640, 480, 0), null);
        }
    }

    /**
     * Runs before each test, so every activity that opens a camera finds ids 0 and 1.
     */
    @Before
    public void device() {
        // Only the front info has its facing set. The back info keeps the field's default of 0,
        // which is CAMERA_FACING_BACK.
        Camera.CameraInfo back = new Camera.CameraInfo(), front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, back);
        ShadowCamera.addCameraInfo(1, front);
    }

    /**
     * Advances the main looper's clock by ms and runs every task that falls due within that
     * window. Delayed navigation, such as the splash screen's 1 s wait, only happens through calls
     * like this.
     */
    private static void later(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * createTempFile gives a fresh name on each call. Repeated photos in one test, as in the loop
     * of oldPhotoScreensClosed, therefore never overwrite each other. Each photo is 400 wide and
     * 300 high.
     */
    private static String photo() throws Exception {
        return jpeg(File.createTempFile("photo", ".jpg", app().getCacheDir()), 400, 300, 0);
    }

    /**
     * Reads the text of the most recent toast. A later toast replaces it, so checks must follow
     * the action that shows the toast.
     */
    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /**
     * Sends the same local broadcast, action camera_image with the path in "image", that
     * cameraBroadcast expects the camera screen to send.
     */
    private static void send(String path) {
        LocalBroadcastManager.getInstance(app()).sendBroadcast(new Intent("camera_image").putExtra("image", path));
    }

    // tabs switch fragments (the home icon goes to tab 2), tab 3 shows member state, result 102 opens the cut screen
    @Test
    public void oldMain() {
        // setup() runs create, start and resume, so the first tab's fragment is already in place.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View first = main.findViewById(R.id.bt_first);
        // The home icon selects the second tab and deselects the first, which the next line
        // checks.
        main.findViewById(R.id.iv_dress).performClick();
        assertTrue(main.findViewById(R.id.bt_second).isSelected() && !first.isSelected());
        // The second tab's category tabs arrive from the server, so the test waits until all three
        // are present.
        waitFor(() -> main.findViewById(R.id.tab_type) != null
                && ((TabLayout) main.findViewById(R.id.tab_type)).getTabCount() == 3);
        main.findViewById(R.id.bt_third).performClick();
        // Gives the fragment switch and the member-state text time to settle before the label is
        // read.
        later(200);
        assertEquals("未开通会员", ((TextView) main.findViewById(R.id.tv_expire)).getText().toString());
        first.performClick();
        later(100);
        main.findViewById(R.id.iv_cut).performClick();
        // Answers the photo picker with a chosen path. This only works after iv_cut has started
        // PhotoSelectActivity.
        shadowOf(main).receiveResult(started(main, PhotoSelectActivity.class), Activity.RESULT_OK, picked("/sdcard/a.jpg"));
        assertEquals("/sdcard/a.jpg", started(main, PhotoCutPreviewActivity.class).getStringExtra("photo_path"));
        // Every tab fragment is still added after the switches, which shows hidden fragments are
        // kept rather than replaced.
        for (Fragment tab : ReflectionHelpers.<Fragment[]>getField(main, "fragmentArray")) {
            assertTrue(tab.isAdded()); // switched tabs are hidden, not removed
        }
    }

    // leaving the old main before the effects tab's categories arrive does not crash
    @Test
    public void oldMainLeftEarly() {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        c.get().findViewById(R.id.bt_second).performClick();
        // Runs the tab switch now, so the second fragment shows its loading dialog and sends its
        // category request before the screen is torn down.
        c.get().getSupportFragmentManager().executePendingTransactions(); // the tab asks for its categories
        Dialog loading = ReflectionHelpers.getField(ReflectionHelpers.getField(c.get(), "secondFragment"), "loading");
        assertTrue(loading.isShowing());
        // The screen is destroyed while the category request is still pending.
        c.pause().stop().destroy();
        // The reply that arrives after destruction must still close the dialog without throwing.
        waitFor(() -> !loading.isShowing());
    }

    // permissions asked through AndPermission, privacy agreed, no token: the login screen after 1 s
    @Test
    public void oldSplash() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The first PermissionActivity that AndPermission starts shows the rationale. It starts a
        // second PermissionActivity at once, and that one makes the actual system request.
        Activity rationale = Robolectric.buildActivity(PermissionActivity.class, started(splash, PermissionActivity.class))
                .setup().get(); // the rationale resumes at once
        Activity perm = Robolectric.buildActivity(PermissionActivity.class, started(rationale, PermissionActivity.class))
                .setup().get();
        ShadowActivity.PermissionsRequest asked = shadowOf(perm).getLastRequestedPermission();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked.requestedPermissions);
        // new int[4] is four zeros, and zero is PERMISSION_GRANTED, so all four permissions count
        // as granted.
        perm.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[4]);
        // This agrees to the privacy dialog, which stores key.firstUse as false.
        ShadowDialog.getLatestDialog().findViewById(R.id.dlg_ok).performClick();
        assertFalse(SharePreferenceUtils.getBoolean("key.firstUse", true));
        // The login screen is started only after a one-second delay.
        later(1000);
        started(splash, LoginActivity.class);
        assertTrue(splash.isFinishing());
    }

    // a permission refused for good offers the settings page; back from it, declining it, or a plain refusal:
    // the privacy dialog follows
    @Test
    public void oldSplashRefused() {
        // i = 0 and 1 set no rationale, which counts as refused for good and brings up the
        // settings AlertDialog. i = 0 presses its positive button and i = 1 its negative one. i =
        // 2 sets a rationale, which makes a plain refusal with no settings dialog.
        for (int i = 0; i < 3; i++) {
            SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
            Activity rationale = Robolectric.buildActivity(PermissionActivity.class, started(splash, PermissionActivity.class))
                    .setup().get();
            Activity perm = Robolectric.buildActivity(PermissionActivity.class, started(rationale, PermissionActivity.class))
                    .setup().get();
            ShadowActivity.PermissionsRequest asked = shadowOf(perm).getLastRequestedPermission();
            for (String p : asked.requestedPermissions) {
                shadowOf(app().getPackageManager()).setShouldShowRequestPermissionRationale(p, i == 2);
            }
            // -1 is PERMISSION_DENIED, one value for each of the four requested permissions.
            perm.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{-1, -1, -1, -1});
            if (i < 2) {
                ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(i == 0 ? AlertDialog.BUTTON_POSITIVE
                        : AlertDialog.BUTTON_NEGATIVE).performClick();
                later(100);
            }
            if (i == 0) {
                // This answers the settings page that the positive button started with a cancel,
                // as the back key would.
                shadowOf(splash).receiveResult(shadowOf(splash).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
            }
            // Every branch has to reach the privacy dialog.
            assertTrue(ShadowDialog.getLatestDialog() instanceof UserPrivacyDialog && ShadowDialog.getLatestDialog().isShowing());
        }
    }

    // a live token logs in by user_info, then main; a stale one: login; refusing both privacy dialogs quits
    @Test
    public void oldSplashBranches() throws Exception {
        // All four permissions are granted up front, so the splash screen skips the AndPermission
        // flow entirely.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        SharePreferenceUtils.putBoolean("key.firstUse", false);
        login("13800000024");
        // The nickname is cleared so the following wait only passes once the user_info reply
        // stores a new one.
        SharePreferenceUtils.putString("key.nick", "");
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        waitFor(() -> !SharePreferenceUtils.getString("key.nick").isEmpty());
        later(1000);
        started(splash, MainActivity.class);

        // With a token the server does not accept, the screen must fall back to the login screen.
        SharePreferenceUtils.putString("key.token", "stale");
        SplashActivity again = Robolectric.buildActivity(SplashActivity.class).setup().get();
        waitTimed(again::isFinishing);
        started(again, LoginActivity.class);

        // A first use again brings up the privacy dialog. The first cancel leads to a second
        // dialog, and cancelling that one finishes the screen.
        SharePreferenceUtils.putBoolean("key.firstUse", true);
        SplashActivity fresh = Robolectric.buildActivity(SplashActivity.class).setup().get();
        ShadowDialog.getLatestDialog().findViewById(R.id.dlg_cancel).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dlg_cancel).performClick();
        assertTrue(fresh.isFinishing());
        // Refusing never stores the flag, so the next launch asks again.
        assertTrue(SharePreferenceUtils.getBoolean("key.firstUse", true));
    }

    // the phone is grouped as typed, the code is sent with a countdown, SMS login stores the user and opens main
    @Test
    public void oldLogin() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        EditText phone = login.findViewById(R.id.et_phone);
        // Typing one character at a time lets the text watcher regroup the number after each
        // keystroke, giving 3-4-4 groups.
        for (char c : "13800000025".toCharArray()) {
            phone.append(String.valueOf(c));
        }
        assertEquals("138 0000 0025", phone.getText().toString());
        ((CheckBox) login.findViewById(R.id.cb_login)).setChecked(true);
        TextView code = login.findViewById(R.id.tv_code);
        code.performClick();
        later(1000);
        // One second after the tap, the button is disabled and shows a count in the fifties.
        assertTrue(!code.isEnabled() && code.getText().toString().matches("5\\d秒后获取"));
        // The code is read back from the server, so the login posts the code the server actually
        // issued.
        waitFor(() -> server().lastSmsCode("13800000025") != null);
        ((EditText) login.findViewById(R.id.et_code)).setText(server().lastSmsCode("13800000025"));
        login.findViewById(R.id.bt_login).performClick();
        waitFor(() -> !SharePreferenceUtils.getString("key.token").isEmpty());
        later(1000);
        started(login, MainActivity.class);
        assertEquals("13800000025", SharePreferenceUtils.getString("key.phone"));
        // Moving the clock on 60 s ends the countdown, and the button becomes enabled again.
        later(60000);
        assertTrue(code.isEnabled());
    }

    // checks in order: terms box, empty phone, invalid phone, empty code, then the server's wrong code
    @Test
    public void oldLoginChecks() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        View go = login.findViewById(R.id.bt_login);
        EditText phone = login.findViewById(R.id.et_phone), code = login.findViewById(R.id.et_code);
        // Each click below fixes only the previous problem, which proves the order of the checks.
        go.performClick();
        assertEquals("请先勾选用户协议和隐私条款", toast());
        ((CheckBox) login.findViewById(R.id.cb_login)).setChecked(true);
        go.performClick();
        assertEquals("请输入手机号码", toast());
        phone.setText("123 4567 8901");
        go.performClick();
        assertEquals("请输入合法的手机号码", toast());
        phone.setText("138 0000 0026");
        go.performClick();
        assertEquals("请输入验证码", toast());
        // A code the server did not issue gets the server's error toast, and the screen stays
        // open.
        code.setText("1");
        go.performClick();
        waitFor(() -> "验证码错误".equals(toast()));
        assertFalse(login.isFinishing());
    }

    // one-key login answers cancelled (stand-in), "切换" shows the form, the terms open as web pages
    @Test
    public void oldLoginOtherWays() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((CheckBox) login.findViewById(R.id.cb_login)).setChecked(true);
        login.findViewById(R.id.tv_one_login).performClick();
        waitFor(() -> "登录已取消".equals(toast()));
        // The switch link hides the one-key panel and shows the SMS form.
        login.findViewById(R.id.tv_qihuan).performClick();
        assertEquals(View.GONE, login.findViewById(R.id.ll_login1).getVisibility());
        assertEquals(View.VISIBLE, login.findViewById(R.id.ll_login2).getVisibility());
        int[] ids = {R.id.tv_terms, R.id.tv_privacy, R.id.tv_mobile_terms};
        // Each link's index picks the expected title from the array, and every link must start
        // WebActivity.
        for (int i = 0; i < 3; i++) {
            login.findViewById(ids[i]).performClick();
            assertEquals(new String[]{"用户协议", "隐私政策", "中国移动认证服务条款"}[i],
                    started(login, WebActivity.class).getStringExtra("web_title"));
        }
    }

    // classify parent 2 gives two tabs, each a page of its covers; selecting a tab turns the page; a bad reply
    // closes the loading dialog with the error toast
    @Test
    public void aiPhoto() throws Exception {
        ActivityController<AIPhotoActivity> c = Robolectric.buildActivity(AIPhotoActivity.class).setup();
        AIPhotoActivity ai = c.get();
        TabLayout tabs = ai.findViewById(R.id.tab_type);
        ViewPager pager = ai.findViewById(R.id.view_pager);
        waitFor(() -> tabs.getTabCount() == 2);
        TextView second = tabs.getTabAt(1).getCustomView().findViewById(R.id.tv_title);
        assertEquals("照片唱歌", second.getText().toString());
        // The first category page has 8 covers and the second has 4.
        int[] covers = {8, 4};
        for (int i = 0; i < 2; i++) {
            View page = ((FragmentPagerAdapter) pager.getAdapter()).getItem(i).getView();
            RecyclerView grid = page.findViewById(R.id.recycler_cover);
            waitFor(() -> grid.getAdapter() != null);
            assertEquals(covers[i], grid.getAdapter().getItemCount());
        }
        tabs.getTabAt(1).select();
        assertEquals(1, pager.getCurrentItem());
        assertTrue(second.isSelected());
        // recreate() destroys the activity and restores it from saved state, so the pager's
        // fragments come back restored rather than newly made.
        c.recreate(); // as on a rotation: the pages come back from the saved state with their category
        // FragmentPagerAdapter tags its fragments "android:switcher:<pager id>:<position>", which
        // finds page 0 after the recreate.
        View page = c.get().getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.view_pager + ":0").getView();
        RecyclerView grid = page.findViewById(R.id.recycler_cover);
        waitFor(() -> grid.getAdapter() != null);
        assertEquals(8, grid.getAdapter().getItemCount());

        Dialog loading = ReflectionHelpers.getField(c.get(), "loading");
        // The dialog is shown first so the test can observe whether the error path closes it.
        loading.show(); // as while loading: a reply with an item without its name
        // The classify callback is fed directly with a reply whose item lacks a name, and this
        // must end in the error toast rather than a crash.
        ReflectionHelpers.<RequestCallBack>getField(c.get(), "classifyBack")
                .requestSuccess("classify", new JSONObject("{\"code\":0,\"data\":[{\"id_\":\"9\"}]}"));
        assertFalse(loading.isShowing());
        assertEquals("加载失败,请稍后重试", toast());
    }

    // a page whose covers cannot load offers its retry text, which loads them
    @Test
    public void aiPhotoPageRetry() throws Exception {
        // A plain FragmentActivity hosts the fragment alone, with no screen around it.
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // The previous ProxySelector is restored in finally, so the retry and later tests can
        // reach the server again.
        ProxySelector saved = networkDown();
        try {
            // commitNow attaches the fragment synchronously, so its cover request starts while the
            // network is down.
            host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new ItemFragment("21")).commitNow();
            waitFor(() -> "特效加载失败了".equals(toast()));
        } finally {
            ProxySelector.setDefault(saved);
        }
        assertEquals(View.VISIBLE, host.findViewById(R.id.tv_empty).getVisibility());
        // The retry runs after the network is restored, and it fills the grid with 8 covers.
        host.findViewById(R.id.fl_refresh).performClick();
        RecyclerView grid = host.findViewById(R.id.recycler_cover);
        waitFor(() -> grid.getAdapter() != null);
        assertEquals(8, grid.getAdapter().getItemCount());
    }

    /**
     * The field is read again on every call because switching cameras stores a new Camera instance
     * in it.
     */
    private static Camera camera(AICameraActivity a) {
        return ReflectionHelpers.getField(a, "camera");
    }

    // preview (kept on the one camera as the surface comes up), switch to the front camera, flash, shoot: the
    // crop is shown, then the screen named by to_intent
    @Test
    @Config(shadows = JpegCamera.class)
    public void camera() {
        // The flash button changes the mode only when the device reports a flash.
        shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        Intent start = new Intent(app(), AICameraActivity.class).putExtra("to_intent", "PhotoCutPreviewActivity");
        AICameraActivity cam = Robolectric.buildActivity(AICameraActivity.class, start).setup().get();
        Camera back = camera(cam);
        ShadowSurfaceView.FakeSurfaceHolder surface = shadowOf((SurfaceView) cam.findViewById(R.id.surfaceView)).getFakeSurfaceHolder();
        // The fake holder does not fire surface callbacks by itself, so created and changed are
        // sent by hand, with a portrait 1080x1920 size.
        surface.getCallbacks().forEach(callback -> callback.surfaceCreated(surface));
        surface.emitSurfaceChanged(0, 1080, 1920);
        // The same instance shows the surface events reused the open camera instead of opening it
        // again.
        assertSame(back, camera(cam));
        assertTrue(shadowOf(back).isPreviewing());
        cam.findViewById(R.id.iv_cut).performClick();
        Camera front = camera(cam);
        // Switching to the front camera releases the back one before the front one starts
        // previewing.
        assertTrue(shadowOf(front).isPreviewing() && shadowOf(back).isReleased());
        cam.findViewById(R.id.iv_flash).performClick(); // auto: off
        cam.findViewById(R.id.iv_flash).performClick(); // off: torch
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, front.getParameters().getFlashMode());
        cam.findViewById(R.id.iv_shoot).performClick();
        // The shot waits for autofocus. A successful focus leads to takePicture, which JpegCamera
        // answers.
        shadowOf(front).invokeAutoFocusCallback(true, front);
        assertNotNull(((ImageView) cam.findViewById(R.id.iv_head)).getDrawable());
        Intent cut = started(cam, PhotoCutPreviewActivity.class);
        assertEquals(480, BitmapFactory.decodeFile(cut.getStringExtra("photo_path")).getWidth()); // turned upright
        // The screen finishes half a second after the shot.
        later(500);
        assertTrue(cam.isFinishing());
    }

    // without to_intent, on a device with a back camera only (switch keeps it): a failed focus takes no picture; a
    // shot sends camera_image with a readable photo's path
    @Test
    @Config(shadows = JpegCamera.class)
    public void cameraBroadcast() {
        // This drops the two cameras that device() registered, leaving only a back camera.
        ShadowCamera.clearCameraInfo();
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        // The collection starts before the screen opens, so the broadcast the shot sends is
        // captured.
        List<String> got = cameraImages();
        AICameraActivity cam = Robolectric.buildActivity(AICameraActivity.class).setup().get();
        // With one camera, the switch keeps the back camera previewing.
        cam.findViewById(R.id.iv_cut).performClick();
        assertTrue(shadowOf(camera(cam)).isPreviewing());
        // After a failed focus nothing is taken and the screen stays open. After a successful
        // focus the shot is taken and the screen finishes within 600 ms.
        for (boolean focused : new boolean[]{false, true}) {
            cam.findViewById(R.id.iv_shoot).performClick();
            shadowOf(camera(cam)).invokeAutoFocusCallback(focused, camera(cam));
            later(600);
            assertEquals(focused, cam.isFinishing());
        }
        assertNotNull(BitmapFactory.decodeFile(got.get(0)));
        // Without to_intent the photo goes out only by broadcast, and no screen is started.
        assertNull(shadowOf(cam).getNextStartedActivity());
    }

    // a VIP picks a photo on the cartoon screen with style 2; face_comics answers and the result screen opens
    @Test
    public void oldCartoon() throws Exception {
        login("13800000028");
        makeVip();
        PhotoCartonActivity carton = Robolectric.buildActivity(PhotoCartonActivity.class).setup().get();
        // fl_2 selects style 2 before making.
        carton.findViewById(R.id.fl_2).performClick();
        carton.findViewById(R.id.tv_make).performClick();
        shadowOf(carton).receiveResult(started(carton, PhotoSelectActivity.class), Activity.RESULT_OK, picked(photo()));
        waitFor(carton::isFinishing);
        Intent done = started(carton, ImageCompleteActivity.class);
        assertTrue(done.getStringExtra("image_url").startsWith(serverUrl() + "files/face_comics_"));
    }

    // gates: no VIP leads to membership; with a stale token a photo (by camera_image) fails to upload
    @Test
    public void oldCartoonGates() throws Exception {
        PhotoCartonActivity carton = Robolectric.buildActivity(PhotoCartonActivity.class).setup().get();
        // Without VIP, the make button brings up a dialog whose confirm button opens membership.
        carton.findViewById(R.id.tv_make).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dlg_ok).performClick();
        started(carton, MemberActivity.class);
        SharePreferenceUtils.putString("key.token", "stale");
        // The photo arrives by broadcast, and the upload with the stale token fails with a toast
        // while the screen stays open.
        send(photo());
        waitFor(() -> "头像上传失败".equals(toast()));
        assertFalse(carton.isFinishing());
    }

    // closed cartoon and repair screens no longer take the photo a camera_image sends
    @Test
    public void oldPhotoScreensClosed() throws Exception {
        for (Class<? extends Activity> screen : List.of(PhotoCartonActivity.class, PhotoRepairActivity.class)) {
            // Each screen is set up and then destroyed before the broadcast is sent.
            Robolectric.buildActivity(screen).setup().destroy();
            String path = photo();
            send(path);
            later(100);
            // The file still exists, which shows the closed screen did not take it. A live repair
            // screen deletes the photo once read.
            assertTrue(new File(path).exists());
        }
    }

    // repair uploads the photo sent by camera_image (deleted once read), cut crops its photo; both: result screen
    @Test
    public void oldRepairAndCut() throws Exception {
        PhotoRepairActivity repair = Robolectric.buildActivity(PhotoRepairActivity.class).setup().get();
        String path = photo();
        send(path);
        waitFor(repair::isFinishing);
        // Repair deletes the sent photo once it has read it.
        assertFalse(new File(path).exists());
        Intent done = started(repair, ImageCompleteActivity.class);
        assertTrue(done.getStringExtra("image_url").startsWith(serverUrl() + "files/photo_repair_"));

        Intent start = new Intent(app(), PhotoCutPreviewActivity.class).putExtra("photo_path", photo());
        PhotoCutPreviewActivity cut = Robolectric.buildActivity(PhotoCutPreviewActivity.class, start).setup().get();
        // The preview is given time to load its photo before the go button is pressed.
        later(100);
        cut.findViewById(R.id.bt_go).performClick();
        waitFor(cut::isFinishing);
        done = started(cut, ImageCompleteActivity.class);
        assertTrue(done.getStringExtra("image_url").startsWith(serverUrl() + "files/pic_cut_"));
    }
}
