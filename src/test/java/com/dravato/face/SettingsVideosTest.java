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
import android.view.View;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.recyclerview.widget.RecyclerView;

import com.dravato.face.base.MemberActivity;
import com.dravato.face.base.MyVideoActivity;
import com.dravato.face.base.MyVideoDetailActivity;
import com.dravato.face.base.SignActivity;
import com.dravato.face.base.widgets.UpgradeDialog;
import com.dravato.face.tab3.SetActivity;
import com.dravato.face.ui.activities.LoginActivity;
import com.dravato.face.ui.activities.MainActivity;
import com.dravato.face.ui.activities.WebActivity;
import com.dravato.face.util.SharePreferenceUtils;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Base64;

/** Sign-in, settings, my videos, video detail, against the stand-in server. */
public class SettingsVideosTest extends Harness {

    @After
    public void noUpgrade() {
        server().setUpgrade(false, false);
    }

    // the one-key stand-in answers non-6000, so the screen says "登录已取消" and closes.
    @Test
    public void signInCancelled() {
        Activity sign = Robolectric.buildActivity(SignActivity.class).setup().get();
        waitFor(sign::isFinishing);
        assertEquals("登录已取消", ShadowToast.getTextOfLatestToast());
    }

    // version label, the three pages open the program's web screen, logout clears prefs,
    // opens the program's login and closes the main screen.
    @Test
    public void settingsPagesAndLogout() throws Exception {
        login("13800000061");
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        SetActivity set = Robolectric.buildActivity(SetActivity.class).setup().get();
        assertEquals("当前版本 1.0.0", ((TextView) set.findViewById(R.id.tv_version)).getText().toString());
        int[] rows = {R.id.fl_service, R.id.fl_terms, R.id.fl_privacy};
        String[] titles = {"服务条款", "用户协议", "隐私声明"};
        for (int i = 0; i < rows.length; i++) {
            set.findViewById(rows[i]).performClick();
            Intent web = started(set, WebActivity.class);
            assertEquals(titles[i], web.getStringExtra("web_title"));
        }
        View quit = set.findViewById(R.id.fl_quit);
        assertEquals(View.VISIBLE, quit.getVisibility());
        quit.performClick();
        clickOk(ShadowDialog.getLatestDialog());
        assertEquals("", SharePreferenceUtils.getString("key.token", ""));
        started(set, LoginActivity.class);
        assertTrue(set.isFinishing() && main.isFinishing());
    }

    // without a token there is no logout row; delete account (QuitDialog) clears the prefs and opens login.
    @Test
    public void deleteAccountWithoutToken() {
        SharePreferenceUtils.putString("key.nick", "someone");
        SetActivity set = Robolectric.buildActivity(SetActivity.class).setup().get();
        assertEquals(View.GONE, set.findViewById(R.id.fl_quit).getVisibility());
        set.findViewById(R.id.fl_destroy).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("是否注销此账户?", ((TextView) dialog.findViewById(R.id.dlg_content)).getText().toString());
        clickOk(dialog);
        assertEquals("", SharePreferenceUtils.getString("key.nick", ""));
        started(set, LoginActivity.class);
        assertTrue(set.isFinishing());
    }

    // up 0 says "已是最新版本"; up 1 shows the dialog (closable unless forced), whose button downloads the APK; the
    // placeholder is not this app's own package and signature, so it is not installed: the failure toast, as when
    // the download fails.
    @Test
    public void upgradeCheckAndDownload() throws Exception {
        SetActivity set = Robolectric.buildActivity(SetActivity.class).setup().get();
        set.findViewById(R.id.fl_upgrade).performClick();
        waitFor(() -> "已是最新版本".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(ShadowDialog.getLatestDialog().isShowing()); // no update dialog

        server().setUpgrade(true, false);
        set.findViewById(R.id.fl_upgrade).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof UpgradeDialog);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("发现新版本，修复了一些问题。", ((TextView) dialog.findViewById(R.id.dlg_content)).getText().toString());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.dlg_cancel).getVisibility());
        clickOk(dialog);
        waitFor(() -> ShadowToast.showedToast("下载完成,即将安装"));
        assertEquals("下载失败,请稍后重试", ShadowToast.getTextOfLatestToast());
        File apk = new File(set.getExternalFilesDir(null), "update.apk");
        assertEquals("stand-in update package", new String(Files.readAllBytes(apk.toPath()), "UTF-8"));
        assertNull(shadowOf(set).getNextStartedActivity());

        server().setUpgrade(true, true); // a forced update: the dialog has no close
        set.findViewById(R.id.fl_upgrade).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != dialog
                && ShadowDialog.getLatestDialog().findViewById(R.id.dlg_cancel) != null);
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.dlg_cancel).getVisibility());
        server().setUpgrade(false, false); // the file is gone when the download asks for it: the error toast, no spinner
        ShadowToast.reset();
        clickOk(ShadowDialog.getLatestDialog());
        waitFor(() -> ShadowToast.showedToast("下载失败,请稍后重试"));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    // a new user has no works: the empty state, whose create button returns result 100;
    // logged out, the list fails with the load error toast.
    @Test
    public void myVideosEmptyAndFailure() throws Exception {
        Robolectric.buildActivity(MyVideoActivity.class).setup();
        waitFor(() -> "加载失败,请稍后重试".equals(ShadowToast.getTextOfLatestToast()));

        login("13800000062");
        MyVideoActivity videos = Robolectric.buildActivity(MyVideoActivity.class).setup().get();
        View empty = videos.findViewById(R.id.ll_empty);
        waitFor(() -> empty.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, videos.findViewById(R.id.recycler_video).getVisibility());
        videos.findViewById(R.id.fl_create).performClick();
        assertEquals(100, shadowOf(videos).getResultCode());
        assertTrue(videos.isFinishing());
    }

    // a finished AI job is listed in the grid; the item opens the detail, which plays it; save
    // asks a non-VIP user to open membership; a VIP user downloads it, then sees the success dialog.
    @Test
    public void myVideoToDetailAndSave() throws Exception {
        String token = login("13800000063");
        String job = post("ai_upload", "token", token, "matter_id", "1101", "image", jpeg())
                .getJSONObject("data").getString("JobId");
        JSONObject done;
        do {
            done = post("ai_query", "token", token, "JobId", job);
        } while (done.getInt("code") != 0);
        String videoUrl = done.getJSONObject("data").getString("url");

        MyVideoActivity videos = Robolectric.buildActivity(MyVideoActivity.class).setup().get();
        RecyclerView grid = videos.findViewById(R.id.recycler_video);
        waitFor(() -> grid.getAdapter().getItemCount() == 1 && grid.getChildCount() == 1);
        grid.getChildAt(0).findViewById(R.id.iv_cover).performClick();
        Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MyVideoDetailActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(videoUrl, open.getStringExtra("video_url"));

        ActivityController<MyVideoDetailActivity> c = Robolectric.buildActivity(MyVideoDetailActivity.class, open).setup();
        MyVideoDetailActivity detail = c.get();
        VideoView player = detail.findViewById(R.id.video);
        assertTrue(shadowOf(player).getVideoURIString().equals(videoUrl) && player.isPlaying());
        detail.findViewById(R.id.fl_download).performClick();
        clickOk(ShadowDialog.getLatestDialog());
        started(detail, MemberActivity.class);

        makeVip();
        detail.findViewById(R.id.fl_download).performClick();
        Dialog progress = ShadowDialog.getLatestDialog();
        waitFor(() -> !progress.isShowing() && ShadowDialog.getLatestDialog() != progress);
        assertEquals("100%", ((TextView) progress.findViewById(R.id.dlg_percent)).getText().toString());
        File saved = new File(detail.getFilesDir(), "video/" + videoUrl.substring(videoUrl.lastIndexOf('/') + 1));
        assertTrue(saved.isFile() && saved.length() > 0);
        clickOk(ShadowDialog.getLatestDialog());
        assertTrue(detail.isFinishing());
    }

    // a VIP's download that fails closes the progress dialog with the failure toast
    @Test
    public void videoDetailSaveFails() {
        makeVip();
        Intent open = new Intent().putExtra("video_url", serverUrl() + "files/missing.mp4");
        MyVideoDetailActivity detail = Robolectric.buildActivity(MyVideoDetailActivity.class, open).setup().get();
        detail.findViewById(R.id.fl_download).performClick();
        Dialog progress = ShadowDialog.getLatestDialog();
        waitFor(() -> "下载失败,请稍后重试".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(progress.isShowing());
    }

    private static void clickOk(Dialog dialog) {
        assertNotNull(dialog);
        dialog.findViewById(R.id.dlg_ok).performClick();
        assertFalse(dialog.isShowing());
    }

    private static String jpeg() {
        return Base64.getMimeEncoder().encodeToString(jpeg(64, 64, 0));
    }
}
