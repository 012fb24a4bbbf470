/*
 * Robolectric tests drive the main screen, its home tab, the photo picker and the AI photo
 * category screen. Each test builds activities, clicks views by id and idles the main looper so
 * that posted work and fragment commits finish before it asserts. Shared helpers build the main
 * screen after storing the key.showAi preference, click and then idle, and check visibility among
 * the fragments attached to fragment_container. Those fragments are found by the tags "0", "1" and
 * "2", which are page indexes and not button positions. Constant.isMainCamera is a static that
 * some tests set, so it is reset before each test, and server-backed steps are polled with
 * waitFor.
 */
package com.dravato.face;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.LinearGradient;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.dravato.face.tab3.ThirdFragment;
import com.dravato.face.ui.activities.LoginActivity;
import com.dravato.face.ui.activities.MainActivity;
import com.dravato.face.ui.fragment.tab1.FirstFragment;
import com.dravato.face.ui.fragment.tab1.activities.PhotoCartonActivity;
import com.dravato.face.ui.fragment.tab1.activities.PhotoCutPreviewActivity;
import com.dravato.face.ui.fragment.tab1.activities.PhotoRepairActivity;
import com.dravato.face.ui.fragment.tab1.activities.PhotoSingActivity;
import com.dravato.face.ui.fragment.tab2.SecondFragment;
import com.dravato.face.util.Constant;
import com.dravato.face.util.SharePreferenceUtils;
import com.dravato.face.widgets.photo.PhotoSelectActivity;
import com.google.android.material.tabs.TabLayout;
import com.stx.xhb.androidx.XBanner;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.net.ProxySelector;
import java.time.Duration;
import java.util.List;

/** Main screen, home tab, photo picker, AI photo categories. */
public class MainHomeTest extends Harness {

    @Before
    public void clearCameraFlag() {
        // JUnit keeps static fields for the whole run, so without this reset a flag set by the cut
        // icon test would let a later camera broadcast open the cut screen.
        Constant.isMainCamera = false;
    }

    private static MainActivity main(int showAi) {
        // The value is stored before the activity is built because it changes how the screen is
        // built: 1 gives three tabs and 0 hides the middle one.
        SharePreferenceUtils.putInt("key.showAi", showAi);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Idling runs the initial fragment transaction, so tag "0" can be found as soon as this
        // returns.
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // Idling after the click lets fragment commits and any posted navigation finish before the
        // caller reads tags or started intents.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Asserts which fragment shows and that each tab's fragment was added once. */
    private static void assertShown(MainActivity main, Fragment shown, int added) {
        int count = 0;
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            // Only fragments in the tab container are counted, so helper fragments added elsewhere
            // do not change the count.
            if (f.getId() == R.id.fragment_container) { // not Glide's helper fragments
                count++;
                // For each container fragment, being visible must match being the expected one, so
                // exactly the given fragment shows and every other one is hidden.
                assertEquals(f == shown, !f.isHidden());
            }
        }
        // The count equals the number of distinct tabs opened; e.g. opening first, second, third,
        // then first and second again must still give 3, so a revisit that added a duplicate fails
        // here.
        assertEquals(added, count);
    }

    private static Fragment tag(MainActivity main, String tag) {
        return main.getSupportFragmentManager().findFragmentByTag(tag);
    }

    // a user opens the main screen with three tabs; each tab's fragment is added once, then shown/hidden.
    @Test
    public void mainScreenSwitchesThreeTabs() throws Exception {
        login("13800000041");
        MainActivity main = main(1);
        assertTrue(tag(main, "0") instanceof FirstFragment);
        assertShown(main, tag(main, "0"), 1);
        // The second button adds tag "1", and the selected state moves from the first button to
        // the second.
        click(main, R.id.rl_second);
        assertTrue(tag(main, "1") instanceof SecondFragment);
        assertTrue(main.findViewById(R.id.rl_second).isSelected());
        assertFalse(main.findViewById(R.id.rl_first).isSelected());
        click(main, R.id.rl_third);
        assertTrue(tag(main, "2") instanceof ThirdFragment);
        // After three distinct tabs there are three container fragments, and only the third one is
        // visible.
        assertShown(main, tag(main, "2"), 3);
        click(main, R.id.rl_first);
        // Revisiting tabs 0 and 1 must reuse the existing fragments: the count stays 3 and only
        // tag "1" shows.
        click(main, R.id.rl_second);
        assertShown(main, tag(main, "1"), 3);
    }

    // back on a tab opened for the first time leaves the screen, that tab still shown and selected;
    // a screen recreated on another tab (rotation) holds one first fragment again, shown with its tab.
    @Test
    public void backAndRecreateKeepTabsAndFragmentsTogether() {
        MainActivity main = main(1);
        click(main, R.id.rl_third);
        // Back is pressed right after the third tab is first opened, which is the case where the
        // shown fragment and the selected button could fall out of step.
        main.getOnBackPressedDispatcher().onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        // Tags "0" and "2" exist, and "2" is still the one visible.
        assertShown(main, tag(main, "2"), 2);
        assertTrue(main.findViewById(R.id.rl_third).isSelected());

        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        click(screen.get(), R.id.rl_third);
        // recreate() destroys and rebuilds the activity the way a configuration change does.
        MainActivity again = screen.recreate().get();
        shadowOf(Looper.getMainLooper()).idle();
        // After the rebuild there is only one container fragment, tag "0", and its button is
        // selected, so restored fragments are not kept alongside a fresh one.
        assertShown(again, tag(again, "0"), 1);
        assertTrue(again.findViewById(R.id.rl_first).isSelected());
    }

    // with key.showAi 0 the middle tab is gone and the third button opens index 1 (the mine tab).
    @Test
    public void twoTabsMapThirdButtonToIndexOne() {
        MainActivity main = main(0);
        assertEquals(View.GONE, main.findViewById(R.id.rl_second).getVisibility());
        click(main, R.id.rl_third);
        assertTrue(tag(main, "1") instanceof ThirdFragment);
        assertTrue(main.findViewById(R.id.rl_third).isSelected());
        // Only tags "0" and "1" exist, and "1" is visible, matching the two-tab mapping.
        assertShown(main, tag(main, "1"), 2);
    }

    // refreshInfo stores the server's user record (VIP comes from there); a stale token (10004) opens login.
    @Test
    public void refreshInfoSavesUserOrOpensLogin() throws Exception {
        login("13800000042");
        // These preset values must be overwritten by the refresh: VIP true and an empty phone, so
        // the wait below ends only once the server record is stored.
        SharePreferenceUtils.putBoolean("key.isVip", true);
        SharePreferenceUtils.putString("key.phone", "");
        main(1);
        waitFor(() -> "13800000042".equals(SharePreferenceUtils.getString("key.phone")));
        // The server record for this user is not VIP, so the stored flag changes from true to
        // false.
        assertFalse(SharePreferenceUtils.getBoolean("key.isVip"));

        // An unknown token makes the refresh fail with the stale-token code, which sends the user
        // to login.
        SharePreferenceUtils.putString("key.token", "stale");
        MainActivity main = main(1);
        // The refresh is asynchronous, so the test polls until a start is recorded before checking
        // which screen it was.
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent login = started(main, LoginActivity.class);
        // The login intent carries back set to true.
        assertTrue(login.getBooleanExtra("back", false));
    }

    // a camera_image broadcast opens the cut screen only while Constant.isMainCamera is set.
    @Test
    public void cameraBroadcastRoute() {
        MainActivity main = main(1);
        LocalBroadcastManager.getInstance(main).sendBroadcast(new Intent("camera_image"));
        shadowOf(Looper.getMainLooper()).idle();
        // While the flag is cleared, the broadcast starts nothing.
        assertNull(shadowOf(main).getNextStartedActivity());
        Constant.isMainCamera = true;
        LocalBroadcastManager.getInstance(main).sendBroadcast(new Intent("camera_image"));
        shadowOf(Looper.getMainLooper()).idle();
        Intent cut = started(main, PhotoCutPreviewActivity.class);
        // The cut screen receives a path ending in output_image.jpg.
        assertTrue(cut.getStringExtra("photo_path").endsWith(File.separator + "output_image.jpg"));
        // The receiver clears the flag after routing, so a repeated broadcast would be ignored
        // again.
        assertFalse(Constant.isMainCamera);
    }

    private static ViewPager pager(XBanner banner) {
        // The XBanner keeps its ViewPager as child 0, and the tests read pages, the adapter and
        // the current item through it.
        return (ViewPager) banner.getChildAt(0);
    }

    private static String started(MainActivity main) {
        ShadowActivity.IntentForResult next = shadowOf(main).getNextStartedActivityForResult();
        // Formats the next start-for-result as class name, "#", request code, e.g.
        // PhotoSelectActivity's name followed by "#102"; returns null when no start is pending.
        return next == null ? null : next.intent.getComponent().getClassName() + "#" + next.requestCode;
    }

    // the home tab shows banner2 then banner1, turning by itself; the five icons open dress tab, cartoon, repair, picker 102, sing.
    @Test
    public void homeIconsOpenTheirScreens() {
        MainActivity main = main(1);
        XBanner banner = main.findViewById(R.id.top_banner);
        assertEquals(2, pager(banner).getAdapter().getCount());
        // Each page is identified by the drawable resource its background was created from:
        // banner2 on page 0, banner1 on page 1.
        assertEquals(R.mipmap.banner2, shadowOf(pager(banner).getChildAt(0).getBackground()).getCreatedFromResId());
        assertEquals(R.mipmap.banner1, shadowOf(pager(banner).getChildAt(1).getBackground()).getCreatedFromResId());
        // Advancing the clock six seconds lets auto-play move from page 0 to page 1.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals(1, pager(banner).getCurrentItem());

        click(main, R.id.iv_cartoon);
        started(main, PhotoCartonActivity.class);
        click(main, R.id.iv_repair);
        started(main, PhotoRepairActivity.class);
        click(main, R.id.iv_sing);
        started(main, PhotoSingActivity.class);
        click(main, R.id.iv_cut);
        // The cut icon opens the picker for a result with request code 102 and sets the camera
        // flag that the camera broadcast route depends on.
        assertEquals(PhotoSelectActivity.class.getName() + "#102", started(main));
        assertTrue(Constant.isMainCamera);
        click(main, R.id.iv_dress);
        // The dress icon switches to tab 1 instead of starting an activity, so two container
        // fragments exist with tag "1" visible.
        assertShown(main, tag(main, "1"), 2);
    }

    // banner2 routes like the dress icon, banner1 like the cut icon; with showAi 0 only banner1 stays still and dress/sing hide.
    @Test
    public void bannerRoutesAndShowAiOff() {
        MainActivity main = main(1);
        ViewPager pager = pager(main.findViewById(R.id.top_banner));
        // Page 1 holds banner1, which starts the picker the way the cut icon does.
        pager.getChildAt(1).performClick();
        assertEquals(PhotoSelectActivity.class.getName() + "#102", started(main));
        // Page 0 holds banner2, which switches to tab 1 the way the dress icon does.
        pager.getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertShown(main, tag(main, "1"), 2);

        MainActivity off = main(0);
        pager = pager(off.findViewById(R.id.top_banner));
        // With showAi 0 there is a single page, so after six seconds the banner is still on page
        // 0.
        assertEquals(1, pager.getAdapter().getCount());
        assertEquals(R.mipmap.banner1, shadowOf(pager.getChildAt(0).getBackground()).getCreatedFromResId());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals(0, pager.getCurrentItem());
        assertEquals(View.INVISIBLE, off.findViewById(R.id.iv_dress).getVisibility());
        assertEquals(View.INVISIBLE, off.findViewById(R.id.iv_sing).getVisibility());
        java.util.ArrayList<View> shown = new java.util.ArrayList<>(); // the search sees visible views only
        for (String word : new String[]{"视频换脸", "AI写真"}) { // nothing of the two features shows, not even a word
            // Both words are searched in text and content descriptions, and the matches go into
            // one list, so a hit for either word fails the assertion.
            off.getWindow().getDecorView().findViewsWithText(shown, word, View.FIND_VIEWS_WITH_TEXT | View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        }
        assertTrue(shown.isEmpty());
    }

    /** Saves a real JPEG in the public Pictures folder and adds it to the media store. */
    private String addPhoto(String name, long dateAdded) throws IOException {
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        // The public Pictures folder may not exist yet in the test file system, so it is created
        // before the JPEG is written.
        dir.mkdirs();
        String path = jpeg(new File(dir, name), 64, 48, 0);
        // DATE_ADDED decides the order; the picker test stores 1000 and 2000, so the second file
        // is the newest.
        addToGallery(path, MediaStore.Images.Media.DATE_ADDED, dateAdded, MediaStore.Images.Media.SIZE, new File(path).length());
        return path;
    }

    private static PhotoSelectActivity picker(Intent intent) {
        // The permission is granted before setup, so the picker can read the media store while it
        // is being created.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        return Robolectric.buildActivity(PhotoSelectActivity.class, intent).setup().get();
    }

    // from the home cut icon the picker lists the device's images (newest first); one pick returns select_result to the cut screen.
    @Test
    public void pickerReturnsOnePickedImage() throws Exception {
        MainActivity main = main(1);
        click(main, R.id.iv_cut);
        // The picker is built from the exact intent the main screen started, so its result can be
        // delivered back under the same request.
        Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
        addPhoto("older.jpg", 1000);
        String newer = addPhoto("newer.jpg", 2000);
        PhotoSelectActivity picker = picker(request);
        RecyclerView grid = picker.findViewById(R.id.ps_list);
        waitFor(() -> grid.getAdapter().getItemCount() == 3); // camera tile + 2 images
        // A RecyclerView creates view holders only after measure and layout, so the grid is given
        // a 1080x1920 frame before position 1 is requested.
        grid.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 1080, 1920);
        // Position 0 is the camera tile, and position 1 is the newest image because the list is
        // ordered newest first.
        grid.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.iv_photo).performClick();

        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        Intent result = shadowOf(picker).getResultIntent();
        // The result holds exactly the one picked path.
        assertEquals(List.of(newer), result.getStringArrayListExtra("select_result"));
        // Sending the result back to the main screen with the original request lets it open the
        // cut screen with the picked path.
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, result);
        shadowOf(Looper.getMainLooper()).idle();
        Intent cut = started(main, PhotoCutPreviewActivity.class);
        assertEquals(newer, cut.getStringExtra("photo_path"));

        PhotoSelectActivity left = picker(request); // its back button leaves
        click(left, R.id.ps_back);
        assertTrue(left.isFinishing());
    }

    private static TextView tabTitle(TabLayout tabs, int i) {
        // The tabs use custom views, and the title TextView inside is where the selected-state
        // shader is applied.
        return tabs.getTabAt(i).getCustomView().findViewById(R.id.tv_title);
    }

    // classify parent 2 gives one tab and one page per category; the first is selected with the gradient title, selection moves it.
    @Test
    public void aiPhotoCategoriesBuildTabs() {
        PhotoSingActivity sing = Robolectric.buildActivity(PhotoSingActivity.class).setup().get();
        TabLayout tabs = sing.findViewById(R.id.tab_type);
        ViewPager pages = sing.findViewById(R.id.view_pager);
        // Categories come from the server, so the test polls until both tabs exist.
        waitFor(() -> tabs.getTabCount() == 2);
        assertEquals(2, pages.getAdapter().getCount());
        assertEquals("AI写真", tabTitle(tabs, 0).getText().toString());
        assertEquals("照片唱歌", tabTitle(tabs, 1).getText().toString());
        assertTrue(tabs.getTabAt(0).isSelected());
        // The selected title paints with a LinearGradient shader, and the unselected title has no
        // shader.
        assertTrue(tabTitle(tabs, 0).getPaint().getShader() instanceof LinearGradient);
        assertNull(tabTitle(tabs, 1).getPaint().getShader());

        // Selecting tab 1 moves the pager to page 1, moves the gradient, and hides tab 0's v_line
        // underline.
        tabs.getTabAt(1).select();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, pages.getCurrentItem());
        assertTrue(tabTitle(tabs, 1).getPaint().getShader() instanceof LinearGradient);
        assertNull(tabTitle(tabs, 0).getPaint().getShader());
        assertEquals(View.INVISIBLE, tabs.getTabAt(0).getCustomView().findViewById(R.id.v_line).getVisibility());
    }

    // when the server cannot be reached the screen shows its failure toast and no tabs.
    @Test
    public void aiPhotoCategoriesFailureToast() throws Exception {
        // networkDown returns the previous default ProxySelector, and the finally block puts it
        // back so later tests can reach the server again.
        ProxySelector saved = networkDown();
        try {
            PhotoSingActivity sing = Robolectric.buildActivity(PhotoSingActivity.class).setup().get();
            waitFor(() -> "加载失败,请稍后重试".equals(ShadowToast.getTextOfLatestToast()));
            // No tabs are built when loading fails.
            assertEquals(0, ((TabLayout) sing.findViewById(R.id.tab_type)).getTabCount());
        } finally {
            ProxySelector.setDefault(saved);
        }
    }
}
