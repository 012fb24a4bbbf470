/*
 * Robolectric tests cover the making flow from upload to result video, the result screen's pay and
 * save paths, the mine tab, and the membership screen with its packages and pay choices. A job is
 * staged through static Constant fields that the loading screen uploads when it starts. Dialogs
 * are found by scanning every dialog Robolectric recorded as shown and matching a text view id
 * and, optionally, its text. Several steps poll server-backed state with waitFor or waitTimed, and
 * private fields such as jobId, payHandler and packageList are read by reflection. Login and VIP
 * state are held in shared preferences, so the order of steps inside a test matters.
 */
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
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dravato.face.base.MemberActivity;
import com.dravato.face.base.MyVideoActivity;
import com.dravato.face.base.SignActivity;
import com.dravato.face.base.adapter.model.ItemPackageModel;
import com.dravato.face.tab3.SetActivity;
import com.dravato.face.ui.activities.LoginActivity;
import com.dravato.face.ui.activities.MainActivity;
import com.dravato.face.ui.fragment.tab2.activities.MakeCompleteActivity;
import com.dravato.face.ui.fragment.tab2.activities.MakeLoadingActivity;
import com.dravato.face.util.Constant;
import com.dravato.face.util.DensityUtil;
import com.dravato.face.util.SharePreferenceUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/** Making, result video, mine tab, membership. */
public class MakingMemberTest extends Harness {

    /**
     * Returns the first recorded dialog that is still showing and holds a TextView with textId
     * and, when text is non-null, exactly that text; otherwise returns null, so callers use it
     * both to find a dialog and to assert that none shows.
     */
    private static Dialog shownDialog(int textId, String text) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            // Dismissed dialogs stay in the recorded list, so the isShowing check filters them out
            // before the lookup.
            TextView v = d.isShowing() ? d.findViewById(textId) : null;
            if (v != null && (text == null || text.contentEquals(v.getText()))) {
                return d;
            }
        }
        return null;
    }

    private static void makeJob(String matterId) {
        // These statics are the loading screen's inputs: a 64x64 JPEG, the template id, and a
        // cover URL under the test server's files path.
        Constant.cur_bytes = jpeg(64, 64, 0);
        Constant.cur_matterId = matterId;
        Constant.cur_cover = serverUrl() + "files/cover_" + matterId + ".png";
    }

    /** Waits until the screen's upload has answered with a job. */
    private static void uploaded(MakeLoadingActivity a) {
        // The wait ends once jobId is no longer empty, which means the upload has answered; this
        // separates the upload step from the polling that follows.
        waitFor(() -> !"".equals(ReflectionHelpers.getField(a, "jobId")));
    }

    // upload, "处理中" twice, then the result screen with url and pop time x1000; the finished work is listed.
    @Test
    public void making() throws Exception {
        String token = login("13800000015");
        makeJob("1101");
        MakeLoadingActivity loading = Robolectric.buildActivity(MakeLoadingActivity.class).setup().get();
        // The screen finishes itself once the job completes, after two "处理中" answers.
        waitFor(loading::isFinishing);
        Intent result = started(loading, MakeCompleteActivity.class);
        assertTrue(result.getStringExtra("video_url").startsWith(serverUrl() + "files/ai_"));
        // The server's pop time is multiplied by 1000, so a value of 5 arrives as 5000.
        assertEquals(5000, result.getIntExtra("pop_time", 0));
        // The works list for this token then holds exactly one entry.
        assertEquals(1, post("works", "token", token).getJSONObject("data").getJSONArray("list").length());
    }

    // branches: a bad upload and another ai_query failure show the fail dialog (its button closes);
    // 10004 while polling opens the login.
    @Test
    public void makingFailures() throws Exception {
        login("13800000025");
        makeJob("9999");
        MakeLoadingActivity bad = Robolectric.buildActivity(MakeLoadingActivity.class).setup().get();
        waitFor(() -> shownDialog(R.id.dlg_ok, null) != null);
        // The fail dialog's button finishes the loading screen.
        shownDialog(R.id.dlg_ok, null).findViewById(R.id.dlg_ok).performClick();
        assertTrue(bad.isFinishing());

        makeJob("1101");
        MakeLoadingActivity stale = Robolectric.buildActivity(MakeLoadingActivity.class).setup().get();
        uploaded(stale);
        // The token is swapped after the upload, so the next poll gets the stale-token answer,
        // which finishes the screen and opens login.
        SharePreferenceUtils.putString("key.token", "stale");
        waitFor(stale::isFinishing);
        started(stale, LoginActivity.class);

        login("13800000025");
        MakeLoadingActivity other = Robolectric.buildActivity(MakeLoadingActivity.class).setup().get();
        uploaded(other);
        login("13800000026"); // the job is not this user's: "任务不存在"
        waitFor(() -> shownDialog(R.id.dlg_ok, null) != null);
        // Unlike the stale token, this failure keeps the screen open behind its dialog.
        assertFalse(other.isFinishing());
    }

    private static ActivityController<MakeCompleteActivity> result(int popTime, List<MediaPlayer> players) {
        playAnyVideo();
        // Every MediaPlayer created from here on is recorded, so the test can count the players
        // and inspect their data source.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MakeCompleteActivity.class)
                .putExtra("video_url", serverUrl() + "files/tpl_1101.mp4").putExtra("pop_time", popTime);
        return Robolectric.buildActivity(MakeCompleteActivity.class, intent).setup();
    }

    // not VIP: the pay dialog after pop_time; cancel shows the retain layout with the smaller video;
    // open member opens the membership screen, and the dialog shows once more on return.
    @Test
    public void resultNotVip() {
        List<MediaPlayer> players = new ArrayList<>();
        ActivityController<MakeCompleteActivity> c = result(1000, players);
        MakeCompleteActivity a = c.get();
        shadowOf(Looper.getMainLooper()).idle();
        // Exactly one player is created, and it plays and loops the given URL.
        assertEquals(1, players.size());
        assertTrue(players.get(0).isPlaying() && players.get(0).isLooping());
        assertEquals(DataSource.toDataSource(serverUrl() + "files/tpl_1101.mp4"), shadowOf(players.get(0)).getDataSource());
        // At 900 ms no pay dialog shows yet; by 1100 ms it does, which matches a pop_time of 1000.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900));
        assertNull(shownDialog(R.id.dlg_cancel, null));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        Dialog pay = shownDialog(R.id.dlg_cancel, null);
        assertNotNull(pay);
        // Cancel swaps the bottom bar for the retain layout and shrinks the video to 286 dp,
        // converted to pixels.
        pay.findViewById(R.id.dlg_cancel).performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.fl_leave).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.fl_bottom).getVisibility());
        View video = ((ViewGroup) a.findViewById(R.id.container)).getChildAt(0);
        assertEquals(DensityUtil.dip2px(a, 286), video.getLayoutParams().width);
        a.findViewById(R.id.iv_open).performClick();
        started(a, MemberActivity.class);
        // Opening membership from the retain layout restores the video to match_parent width.
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, video.getLayoutParams().width);
        // After a return the pay dialog is still showing; once it is dismissed, another return
        // does not bring it back.
        c.pause().resume();
        assertTrue(pay.isShowing());
        pay.dismiss();
        c.pause().resume();
        assertFalse(pay.isShowing());
    }

    // VIP: no pay dialog; save downloads the video once with the progress dialog, then the tip.
    @Test
    public void resultVipSave() {
        makeVip();
        externalStorage();
        MakeCompleteActivity a = result(100, new ArrayList<>()).get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        // A VIP user sees no pay dialog even after the 100 ms pop time has passed.
        assertNull(shownDialog(R.id.dlg_cancel, null));
        a.findViewById(R.id.fl_download).performClick();
        // Saving first shows the progress dialog, and waitTimed then polls until the success tip
        // appears.
        assertNotNull(shownDialog(R.id.dlg_percent, null));
        waitTimed(() -> shownDialog(R.id.dlg_content, "保存成功,请到手机相册查看") != null);
        // The file is saved in the first external media dir under the URL's file name.
        File saved = new File(a.getExternalMediaDirs()[0], "tpl_1101.mp4");
        assertTrue(saved.length() > 0);
        // The tip closes by itself, so this wait ends once no content dialog shows.
        waitTimed(() -> shownDialog(R.id.dlg_content, null) == null);
        a.findViewById(R.id.fl_download).performClick();
        // A second save of the same video skips the download: no progress dialog, and the success
        // tip shows at once.
        assertNull(shownDialog(R.id.dlg_percent, null));
        assertNotNull(shownDialog(R.id.dlg_content, "保存成功,请到手机相册查看"));

        // a failed download closes the progress dialog and says so
        Intent missing = new Intent(a, MakeCompleteActivity.class).putExtra("video_url", serverUrl() + "files/tpl_0.mp4");
        MakeCompleteActivity b = Robolectric.buildActivity(MakeCompleteActivity.class, missing).setup().get();
        b.findViewById(R.id.fl_download).performClick();
        assertNotNull(shownDialog(R.id.dlg_percent, null));
        waitTimed(() -> "下载失败,请稍后重试".equals(ShadowToast.getTextOfLatestToast()));
        // On failure the progress dialog is closed as well as the toast being shown.
        assertNull(shownDialog(R.id.dlg_percent, null));
    }

    private static ActivityController<MainActivity> mineTab() {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        // The third button opens the mine tab, and idling lets it bind from the stored
        // preferences.
        c.get().findViewById(R.id.rl_third).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return c;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    // the VIP state and nick as stored; the entries open membership, sign-in (whose spinner is gone
    // on return), settings and my videos (result 100 goes to the effects tab); customer service goes
    // to the WeChat SDK, which finds no WeChat.
    @Test
    public void mine() {
        MainActivity main = mineTab().get();
        // Without VIP the expiry line reads "未开通会员", the button reads "立即开通", and both the VIP tag
        // and the nick are gone.
        assertEquals("未开通会员", text(main, R.id.tv_expire));
        assertEquals("立即开通", text(main, R.id.tv_open));
        assertEquals(View.GONE, main.findViewById(R.id.iv_vip_tag).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.tv_phone).getVisibility());

        makeVip();
        SharePreferenceUtils.putString("key.nick", "小明");
        // A new screen is built after the preferences change, because the mine tab reads them when
        // it binds.
        ActivityController<MainActivity> c = mineTab();
        main = c.get();
        assertEquals("有效期至2027-12-31", text(main, R.id.tv_expire));
        assertEquals("续费会员", text(main, R.id.tv_open));
        assertEquals(View.VISIBLE, main.findViewById(R.id.iv_vip_tag).getVisibility());
        assertEquals("小明", text(main, R.id.tv_phone));
        // These are parallel arrays: each entry view id must start the screen at the same index.
        int[] entries = {R.id.fl_open, R.id.tv_login, R.id.fl_set, R.id.fl_video};
        Class<?>[] screens = {MemberActivity.class, SignActivity.class, SetActivity.class, MyVideoActivity.class};
        Intent started = null;
        for (int i = 0; i < entries.length; i++) {
            main.findViewById(entries[i]).performClick();
            started = started(main, screens[i]);
            // Pausing and resuming after each start checks that no dialog is left showing on
            // return, such as the sign-in spinner.
            c.pause().resume();
            assertFalse(ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        }
        // The last start was my videos, and answering it with result code 100 selects the second
        // tab.
        shadowOf(main).receiveResult(started, 100, null);
        assertTrue(main.findViewById(R.id.rl_second).isSelected());
        ShadowLog.clear();
        main.findViewById(R.id.fl_customer).performClick();
        // Customer service hands off to the WeChat SDK, whose log tag records a sendReq attempt.
        assertTrue(ShadowLog.getLogsForTag("MicroMsg.SDK.WXApiImplV10").stream().anyMatch(l -> l.msg.startsWith("sendReq")));
    }

    private static MemberActivity member() {
        MemberActivity m = Robolectric.buildActivity(MemberActivity.class).setup().get();
        RecyclerView list = m.findViewById(R.id.recycler_package);
        // The packages come from the server, so callers can rely on curModel and clickable rows
        // once this returns.
        waitFor(() -> list.getAdapter().getItemCount() > 0);
        return m;
    }

    // the packages fill the list (the activity package aside), the first selected, a tap selects
    // another; the pay boxes exclude each other; each way orders and, not paid, shows "支付失败";
    // a paid answer goes to order_check, which the server answers unpaid; a WeChat order has every pay field.
    @Test
    public void membership() throws Exception {
        String token = login("13800000018");
        MemberActivity m = member();
        RecyclerView list = m.findViewById(R.id.recycler_package);
        assertEquals(2, list.getAdapter().getItemCount());
        // The first package, id "1", is preselected into curModel.
        assertEquals("1", m.curModel.getId());
        list.measure(0, 0);
        // measure(0, 0) uses unspecified specs, and layout then gives the list a frame so that
        // view holders exist to click.
        list.layout(0, 0, 1080, 600);
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        assertEquals("2", m.curModel.getId());
        CheckBox wx = m.findViewById(R.id.cb_wx), zfb = m.findViewById(R.id.cb_zfb);
        m.findViewById(R.id.fl_zfb).performClick();
        // Tapping fl_zfb checks cb_zfb and clears cb_wx.
        assertTrue(zfb.isChecked() && !wx.isChecked());
        m.findViewById(R.id.tv_pay).performClick();
        // Ordering without a completed payment ends with the "支付失败" toast.
        waitFor(() -> "支付失败".equals(ShadowToast.getTextOfLatestToast()));
        // A message on payHandler with resultStatus 9000 counts as paid, so the screen asks
        // order_check; the server answers unpaid, giving "订单验证失败".
        ReflectionHelpers.<Handler>getField(m, "payHandler").obtainMessage(0, Map.of("resultStatus", "9000")).sendToTarget();
        waitFor(() -> "订单验证失败".equals(ShadowToast.getTextOfLatestToast()));

        wx.setChecked(true);
        // Checking cb_wx clears cb_zfb, so only one pay box is ever checked.
        assertFalse(zfb.isChecked());
        // Resetting toasts makes the wait below see a new "支付失败" and not the earlier one.
        ShadowToast.reset();
        m.findViewById(R.id.tv_pay).performClick();
        waitFor(() -> "支付失败".equals(ShadowToast.getTextOfLatestToast()));
        // no WeChat here, so the pay call never reads them: the order's fields it would read
        JSONObject wxParam = new JSONObject(post("order_create", "token", token, "package_id", "2", "pay_type_id", "1")
                .getJSONObject("data").getString("param"));
        for (String field : List.of("appid", "partnerid", "prepayid", "package", "noncestr", "timestamp", "sign")) {
            // Every field the WeChat pay call would read must be present and non-empty in the
            // order's param JSON.
            assertFalse(wxParam.getString(field).isEmpty());
        }
    }

    // branches: no package -> "请选择套餐"; back offers the retain dialog to non-VIP users, whose
    // accept puts the activity package in the list and orders it; VIP users leave directly.
    @Test
    public void membershipBack() throws Exception {
        login("13800000028");
        MemberActivity m = member();
        m.curModel = null;
        m.findViewById(R.id.tv_pay).performClick();
        // With curModel cleared, pay stops at the "请选择套餐" toast and places no order.
        assertEquals("请选择套餐", ShadowToast.getTextOfLatestToast());
        m.findViewById(R.id.iv_back).performClick();
        // For a non-VIP user, back opens the retain dialog, which is found by its title "年度会员".
        Dialog retain = shownDialog(R.id.dlg_pkg_title, "年度会员");
        assertNotNull(retain);
        retain.findViewById(R.id.dlg_ok).performClick();
        // Accepting adds package "3", selects it and orders it at once, so the list grows from 2
        // to 3.
        assertEquals("3", m.curModel.getId());
        RecyclerView list = m.findViewById(R.id.recycler_package);
        assertEquals(3, list.getAdapter().getItemCount());
        waitFor(() -> "支付失败".equals(ShadowToast.getTextOfLatestToast()));
        // The unpaid order leaves the screen open.
        assertFalse(m.isFinishing());
        list.measure(0, 0);
        list.layout(0, 0, 1080, 600);
        list.findViewHolderForAdapterPosition(0).itemView.performClick(); // the monthly card
        assertEquals("1", m.curModel.getId());
        // After row 0 is tapped, only package "1" is flagged selected in packageList, so selection
        // stays single after the added row.
        assertEquals(List.of("1"), ReflectionHelpers.<List<ItemPackageModel>>getField(m, "packageList").stream()
                .filter(ItemPackageModel::isSelect).map(ItemPackageModel::getId).collect(Collectors.toList()));

        makeVip();
        MemberActivity vip = member();
        vip.findViewById(R.id.iv_back).performClick();
        // A VIP user's back finishes the screen without showing the retain dialog.
        assertTrue(vip.isFinishing());
    }
}
