/*
 * Robolectric tests, with native graphics, for the effects tab, the template make screen and the
 * avatar verification screen. They check which screens start, which dialogs and toasts appear, and
 * what is stored in Constant, SharePreferenceUtils and UsedHeadDao. The private helpers at the end
 * tap views and dialog buttons, consume started intents from the shadow queue, answer pickers and
 * permission requests, and complete CameraX captures by hand. Because next and pick remove intents
 * from the queue, each test must take the expected starts in the order the screens issue them.
 */
package com.dravato.face;

import static android.view.View.*;
import static org.junit.Assert.*;
import static org.robolectric.RuntimeEnvironment.getApplication;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.*;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.*;
import android.widget.*;

import androidx.camera.core.ImageCapture;
import androidx.camera.core.imagecapture.RequestWithCallback;
import androidx.fragment.app.*;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.dravato.face.ui.activities.LoginActivity;
import com.dravato.face.ui.activities.MainActivity;
import com.dravato.face.ui.fragment.tab2.ItemFragment;
import com.dravato.face.ui.fragment.tab2.activities.*;
import com.dravato.face.ui.fragment.tab2.adapter.CoverAdapter;
import com.dravato.face.ui.model.ItemCoverModel;
import com.dravato.face.util.*;
import com.dravato.face.util.dao.UsedHeadDao;
import com.dravato.face.util.http.RequestCallBack;
import com.dravato.face.widgets.*;
import com.google.android.material.tabs.TabLayout;

import org.json.JSONObject;
import org.junit.*;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

import java.io.*;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.*;

import xyz.doikki.videoplayer.player.VideoView;

/** Effects tab, make, verification. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EffectsMakeTest extends Harness {

    // tabs (gradient selected), grids of 30 a page loading more until is_more 0, cover tap (once) opens make
    @Test
    public void effectsTab() throws Exception {
        // setup drives the activity through create, start and resume, so its views are laid out.
        var main = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(main, R.id.rl_second);
        // The tab bar is filled asynchronously, so the test waits until all three tabs exist
        // before reading them.
        waitFor(() -> main.findViewById(R.id.tab_type) != null && ((TabLayout) main.findViewById(R.id.tab_type)).getTabCount() == 3);
        Fragment second = main.getSupportFragmentManager().findFragmentByTag("1"); // a reply without the list: loading closes, a toast
        Loading loading = ReflectionHelpers.getField(second, "loading");
        loading.show();
        // The classify callback is called directly with a reply whose data object has no list, so
        // the failure path runs without a request being made.
        ReflectionHelpers.<RequestCallBack>getField(second, "classifyBack").requestSuccess("classify", new JSONObject("{\"data\":{}}"));
        assertFalse(loading.isShowing());
        assertEquals("加载失败,请稍后重试", ShadowToast.getTextOfLatestToast());
        TabLayout tabs = main.findViewById(R.id.tab_type);
        // Tab titles are joined and compared in one string, which also checks their order.
        assertEquals("热门搞笑古风", "" + title(tabs, 0).getText() + title(tabs, 1).getText() + title(tabs, 2).getText());
        // assertTab tells selection apart by the gradient shader and the 18 versus 15 text size,
        // not by TabLayout's own selected state.
        assertTab(tabs, 0, true);
        tabs.getTabAt(1).select();
        assertTab(tabs, 1, true);
        assertTab(tabs, 0, false);
        ViewPager pager = main.findViewById(R.id.view_pager);
        tabs.getTabAt(0).select();

        // The first page's grid comes from the pager adapter's item 0, whose view must already
        // exist for requireView to succeed.
        RecyclerView grid = ((FragmentPagerAdapter) pager.getAdapter()).getItem(0).requireView().findViewById(R.id.recycler_cover);
        CoverAdapter covers = (CoverAdapter) grid.getAdapter();
        // The first page holds 30 covers; scrolling to position 30 reaches the load-more footer,
        // which asks for page 2, and the total of 40 means page 2 brought 10.
        waitFor(() -> covers.getAdapterItemCount() == 30);
        grid.scrollToPosition(30); // the end
        later();
        waitFor(() -> covers.getAdapterItemCount() == 40);
        grid.scrollToPosition(40); // is_more 0: footer says the end
        later();
        // The footer's second child holds its text; after a page with is_more 0 it must read
        // dlg_load_end.
        assertEquals(main.getString(R.string.dlg_load_end), ((TextView) ((ViewGroup) covers.getCustomLoadMoreView()).getChildAt(1)).getText());

        ImageView cover = grid.findViewHolderForAdapterPosition(38).itemView.findViewById(R.id.iv_cover);
        // Waits for the cover image to load, since the tap is only expected to act on a loaded
        // cover.
        waitFor(() -> cover.getDrawable() != null);
        cover.performClick();
        // A second tap right after the first must not start another screen, which the null check
        // at the end confirms.
        cover.performClick();
        Intent make = shadowOf(getApplication()).getNextStartedActivity();
        opened(MakeActivity.class, make);
        // The make screen receives the tapped adapter position as its index.
        assertEquals(38, make.getIntExtra("index", -1));
        assertNull(shadowOf(getApplication()).getNextStartedActivity());
    }

    // a category with no templates shows the empty text; tapping it asks for page 1 again
    @Test
    public void effectsEmptyAndRetry() {
        var host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // Category 99 has no templates, so the fragment ends up in its empty state.
        ItemFragment empty = new ItemFragment("99");
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, empty).commitNow();
        waitFor(() -> vis(host, R.id.tv_empty) == VISIBLE);
        click(host, R.id.fl_refresh);
        // Right after the tap the empty text is hidden while the retry runs, then shown again once
        // the empty page returns.
        assertEquals(GONE, vis(host, R.id.tv_empty));
        waitFor(() -> vis(host, R.id.tv_empty) == VISIBLE);
        assertEquals(1, (int) ReflectionHelpers.getField(empty, "curPage"));
    }

    // a tab the system restores (after a rotation) shows its own category
    @Test
    public void effectsRestored() {
        var host = Robolectric.buildActivity(FragmentActivity.class).setup();
        host.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, new ItemFragment("11"), "tab").commitNow();
        // recreate rebuilds the activity; the tab is found again by its tag and must still hold
        // its category and load a full 30-item page.
        Fragment tab = host.recreate().get().getSupportFragmentManager().findFragmentByTag("tab");
        assertEquals("11", ReflectionHelpers.getField(tab, "classifyId"));
        CoverAdapter covers = (CoverAdapter) ((RecyclerView) tab.requireView().findViewById(R.id.recycler_cover)).getAdapter();
        waitFor(() -> covers.getAdapterItemCount() == 30);
    }

    // a more-page it cannot read closes the loading dialog and adds nothing; a capture file it cannot make, a toast
    @Test
    public void makeBadPageNoFile() throws Exception {
        var make = open(templates("12"), "12", 0, 0);
        ViewPager pager = make.findViewById(R.id.vvp);
        int count = pager.getAdapter().getCount();
        Loading loading = ReflectionHelpers.getField(make, "loading");
        loading.show();
        // One complete template and one with only an id make up a page the screen cannot fully
        // read.
        String item = "{\"id_\":\"1299\",\"img_url\":\"u\",\"video_url\":\"v\",\"img_width\":1,\"img_height\":1}";
        ReflectionHelpers.<RequestCallBack>getField(make, "matterBack").requestSuccess("matter",
                new JSONObject("{\"data\":{\"is_more\":1,\"list\":[" + item + ",{\"id_\":\"1298\"}]}}"));
        assertFalse(loading.isShowing());
        // Moving to the second item must not grow the pager, so the count stays as it was before
        // the reply.
        pager.setCurrentItem(1); // finds the count it was told of
        assertEquals(count, pager.getAdapter().getCount());

        File root = Environment.getExternalStorageDirectory(); // a file, not a folder
        // With a plain file where the storage directory should be, no capture file can be created
        // beneath it.
        assertTrue(root.delete() && root.createNewFile());
        // With the tip marked as shown, the latest dialog after the add tap is the one holding
        // dlg_camera.
        SharePreferenceUtils.putBoolean("key.tip_shown", true);
        // Camera access is granted in advance, so no permission request comes between the tap and
        // the failure toast.
        shadowOf(getApplication()).grantPermissions(android.Manifest.permission.CAMERA);
        click(make, R.id.iv_add);
        dialog(R.id.dlg_camera);
        // Runs main-looper work due within 600 ms so the posted toast is shown before it is read.
        later();
        assertEquals("无法创建照片文件,请稍后重试", ShadowToast.getTextOfLatestToast());
    }

    // template plays with the shared player, next page loads; a picked photo -> head, making; select; create
    @Test
    public void make() throws Exception {
        login("13800000013");
        // Photo a is stored as a used head before the screen opens, so after photo b is added the
        // head list holds 2.
        Util.saveUsedHead(Files.readAllBytes(photo("a.jpg", true, 480).toPath()));
        // Index 29 is the last item of a 30-item first page, which makes the screen fetch page 2
        // and bring the pager to 40.
        var make = open(templates("11"), "11", 29, 0);
        waitFor(() -> ((ViewPager) make.findViewById(R.id.vvp)).getAdapter().getCount() == 40); // next page
        VideoView player = ReflectionHelpers.getField(make, "mVideoView");
        waitFor(player::isPlaying);
        assertEquals("1130", Constant.cur_matterId); // position 29

        click(make, R.id.iv_add);
        dialog(R.id.dlg_ok);
        dialog(R.id.dlg_photo);
        // Request code 105 is the make screen's photo pick; a valid face goes straight to making.
        opened(MakeLoadingActivity.class, pick(make, 105, photo("b.jpg", false, 800).getPath()));
        assertFalse(isA(Constant.cur_bytes));
        RecyclerView heads = make.findViewById(R.id.recycler_head);
        waitFor(() -> heads.getAdapter().getItemCount() == 2);
        assertEquals(ImageView.ScaleType.CENTER_CROP, ((ImageView) heads.getChildAt(0).findViewById(R.id.iv_head)).getScaleType()); // fills its circle
        create(make);
        // The newest head, b, is used by default; getChildAt(1) is the older a, which the next
        // create must pass on.
        assertFalse(isA(Constant.cur_bytes)); // the newest, b
        heads.getChildAt(1).findViewById(R.id.iv_head).performClick();
        create(make);
        assertTrue(isA(Constant.cur_bytes));
        // handed the whole category (not a whole number of pages), a make screen asks for no more
        var whole = open(new ArrayList<>(ReflectionHelpers.getField(make, "mVideoList")), "11", 39, 0);
        assertFalse(ReflectionHelpers.getField(whole, "hasMore"));
        assertEquals(2, (int) ReflectionHelpers.getField(whole, "curPage"));
    }

    // login gate; hint once; camera asks permission, shoots the fixed file -> head, making; face on -> verify; delete
    @Test
    public void makeAddHeads() throws Exception {
        // The server switches are set so that the screen reads isVerify as 1, which open waits
        // for.
        server().setSwitch(1, 1);
        var make = open(templates("12"), "12", 0, 1);
        click(make, R.id.tv_create);
        // Without a login, create opens the login screen instead of making.
        opened(LoginActivity.class, next(make));
        login("13800000113");
        click(make, R.id.tv_create);
        assertTrue(dialog(R.id.dlg_ok) instanceof HintDialog);
        assertTrue(dialog(R.id.dlg_camera) instanceof FaceHintDialog);
        // Allowing the camera permission leads straight to the capture intent, with the permission
        // screen's own start skipped.
        Intent shoot = allow(make);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shoot.getAction());
        assertTrue(shoot.getParcelableExtra(MediaStore.EXTRA_OUTPUT).toString().endsWith("/output_image.jpg"));
        File fixed = new File(Environment.getExternalStorageDirectory(), "output_image.jpg");
        // The test writes photo b to the fixed output path before returning RESULT_OK, as the
        // camera app would.
        Files.write(fixed.toPath(), Files.readAllBytes(photo("b.jpg", false, 800).toPath()));
        shadowOf(make).receiveResult(shoot, Activity.RESULT_OK, null);
        waitFor(() -> heads() == 1);
        opened(MakeLoadingActivity.class, next(make));
        assertFalse(isA(Constant.cur_bytes));

        click(make, R.id.iv_add);
        assertTrue(dialog(R.id.dlg_photo) instanceof FaceHintDialog); // no hint now
        String path = photo("a.jpg", true, 800).getPath();
        // With face verification on, a picked photo goes to verification first, with its path
        // under upload_avatar.
        Intent verify = pick(make, 105, path);
        opened(VerifyAvatarActivity.class, verify);
        assertEquals(path, verify.getStringExtra("upload_avatar"));

        ((RecyclerView) make.findViewById(R.id.recycler_head)).getChildAt(0).findViewById(R.id.iv_head).performLongClick();
        // Long-pressing a head opens DelHeadDialog; confirming it removes the only head and brings
        // back the placeholder.
        assertTrue(dialog(R.id.dlg_ok) instanceof DelHeadDialog);
        assertEquals(0, heads());
        assertEquals(VISIBLE, vis(make, R.id.tv_holder));
    }

    // permissions, front camera; the same face matches: head saved (once only), bytes go to making
    @Test
    public void verifyFace() throws Exception {
        String face = photo("a.jpg", true, 480).getPath();
        // Two rounds with the same face check that the head is stored only once.
        for (int round = 0; round < 2; round++) {
            var verify = verifyScreen(face);
            assertEquals("1", imageCapture(verify).getCamera().getCameraInfoInternal().getCameraId());
            capture(verify, photo("frame.jpg", true, 640));
            waitFor(verify::isFinishing);
            opened(MakeLoadingActivity.class, next(verify));
            // The making bytes are the avatar compressed to 960, not the captured frame.
            assertArrayEquals(Util.compressBitmap(face, 960f), Constant.cur_bytes);
        }
        // key.headCache gains one comma-prefixed file name per saved head; a second save of the
        // same face adds nothing.
        assertEquals(",a.jpg", SharePreferenceUtils.getString("key.headCache", ""));
        assertEquals(1, heads());
    }

    // another face fails (fail layout, red); retry restores verify; change photo compares with the new one
    @Test
    public void verifyFailRetryChange() throws Exception {
        var verify = verifyScreen(photo("a.jpg", true, 480).getPath());
        TextView state = verify.findViewById(R.id.tv_state);
        // A frame of photo b against avatar a must fail verification.
        capture(verify, photo("frame.jpg", false, 640));
        waitFor(() -> vis(verify, R.id.ll_state_fail) == VISIBLE);
        assertEquals(GONE, vis(verify, R.id.ll_state_verify));
        assertEquals("人脸验证不通过", state.getText().toString());
        assertEquals(Color.parseColor("#E34646"), state.getCurrentTextColor());
        // temp_path is the captured frame on disk; retry must delete it.
        File shot = new File((String) ReflectionHelpers.getField(verify, "temp_path"));
        assertTrue(shot.exists());
        click(verify, R.id.tv_retry);
        assertEquals(VISIBLE, vis(verify, R.id.ll_state_verify));
        assertEquals(Color.WHITE, state.getCurrentTextColor());
        assertFalse(shot.exists());

        capture(verify, photo("frame.jpg", false, 640));
        waitFor(() -> vis(verify, R.id.ll_state_fail) == VISIBLE);
        click(verify, R.id.fl_change);
        assertEquals("请将人脸放入识别框内", state.getText().toString());
        // Request code 106 is the verify screen's photo change; the new photo b is then verified
        // and saved instead of a.
        pick(verify, 106, photo("b.jpg", false, 480).getPath());
        waitFor(verify::isFinishing);
        assertFalse(isA(Constant.cur_bytes));
        assertEquals(",b.jpg", SharePreferenceUtils.getString("key.headCache", ""));
    }

    private static void later() {
        // Advances the paused main looper's clock by 600 ms and runs everything due by then.
        ShadowLooper.idleMainLooper(600, java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
    }

    /** Taps a button of the top dialog. */
    private static Dialog dialog(int button) {
        // Only the most recently shown dialog is searched, so the callers' order of taps has to
        // follow the order in which the dialogs appear.
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(button).performClick();
        return dialog;
    }

    private static int vis(Activity a, int id) {
        return a.findViewById(id).getVisibility();
    }

    private static int heads() {
        // Counts stored heads straight from the DAO instead of through any screen.
        return new UsedHeadDao(getApplication()).getAll().size();
    }

    private static Intent next(Activity a) {
        // getNextStartedActivity removes the intent it returns from the queue, so each call sees
        // the next start or null.
        return shadowOf(a).getNextStartedActivity();
    }

    private static void opened(Class<?> screen, Intent intent) {
        assertEquals(screen.getName(), intent.getComponent().getClassName());
    }

    private static TextView title(TabLayout tabs, int i) {
        return tabs.getTabAt(i).getCustomView().findViewById(R.id.tv_title);
    }

    private static void assertTab(TabLayout tabs, int i, boolean selected) {
        TextView t = title(tabs, i);
        assertEquals(selected, t.getPaint().getShader() instanceof LinearGradient);
        // Size 18 is checked for the selected tab and 15 for the others, with a 0.01 tolerance for
        // float sizes.
        assertEquals(selected ? 18 : 15, t.getTextSize(), 0.01);
        if (!selected) assertEquals(Color.parseColor("#999999"), t.getCurrentTextColor());
    }

    /** A face stand-in: dark on the left (a) or top (b) half. */
    private static File photo(String name, boolean a, int w) throws Exception {
        // Height is four thirds of the width in integer maths: 480 gives 640, and 800 gives 1066.
        return new File(jpeg(new File(getApplication().getCacheDir(), name), w, w * 4 / 3, a ? 0 : 1));
    }

    /** True for photo a. */
    private static boolean isA(byte[] jpeg) {
        Bitmap b = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        // Samples the point three quarters across and a quarter down, which is in the right half
        // and the top half: bright when only the left half is dark, dark when the top half is.
        return Color.red(b.getPixel(b.getWidth() * 3 / 4, b.getHeight() / 4)) > 128;
    }

    /** Make at a template of the category's list, face switch read. */
    private static MakeActivity open(ArrayList<ItemCoverModel> list, String classify, int index, int face) throws Exception {
        playAnyVideo();
        Intent intent = new Intent(getApplication(), MakeActivity.class).putExtra("index", index)
                .putParcelableArrayListExtra("video_list", list).putExtra("class_id", classify);
        var make = Robolectric.buildActivity(MakeActivity.class, intent).setup().get();
        // isVerify is compared as a boxed value, so open returns only once the screen has read the
        // face switch.
        waitFor(() -> ReflectionHelpers.getField(make, "isVerify").equals(face));
        return make;
    }

    private static void create(MakeActivity make) {
        click(make, R.id.tv_create);
        opened(MakeLoadingActivity.class, next(make));
    }

    /** The picker answers path; returns the next screen. */
    private static Intent pick(Activity a, int requestCode, String path) {
        // The picker's start is taken from the for-result list, so its request code can be checked
        // before the answer is delivered.
        var picker = shadowOf(a).getNextStartedActivityForResult();
        next(a); // the same start, in the started list
        assertEquals(requestCode, picker.requestCode);
        shadowOf(a).receiveResult(picker.intent, Activity.RESULT_OK, picked(path));
        Intent[] next = new Intent[1];
        // Waits for the screen started by the answer; the one-element array lets the lambda hand
        // back the intent it found.
        waitFor(() -> (next[0] = next(a)) != null);
        return next[0];
    }

    /** Allows what was asked; returns the next screen. */
    private static Intent allow(Activity a) {
        var asked = shadowOf(a).getLastRequestedPermission();
        assertTrue(List.of(asked.requestedPermissions).contains(android.Manifest.permission.CAMERA));
        shadowOf(getApplication()).grantPermissions(asked.requestedPermissions);
        // A new int array holds zeros, and 0 is PERMISSION_GRANTED, so every asked permission is
        // reported as granted.
        a.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[asked.requestedPermissions.length]);
        Intent next; // past the permission dialog
        while ((next = next(a)) != null && "android.content.pm.action.REQUEST_PERMISSIONS".equals(next.getAction())) ;
        return next;
    }

    /** Verification of a photo, permissions allowed. */
    private VerifyAvatarActivity verifyScreen(String avatar) {
        addCameras();
        Intent intent = new Intent(getApplication(), VerifyAvatarActivity.class).putExtra("upload_avatar", avatar);
        var verify = Robolectric.buildActivity(VerifyAvatarActivity.class, intent).setup().get();
        View button = verify.findViewById(R.id.tv_verify);
        // When permission is still being asked, the verify button must have no listener until it
        // is allowed.
        if (shadowOf(verify).getLastRequestedPermission() != null) {
            assertNull(shadowOf(button).getOnClickListener()); // no camera yet
            allow(verify);
        }
        waitFor(() -> shadowOf(button).getOnClickListener() != null); // camera bound
        return verify;
    }

    /** The screen's ImageCapture, from its verify button. */
    private static ImageCapture imageCapture(VerifyAvatarActivity verify) throws Exception {
        Object click = shadowOf((View) verify.findViewById(R.id.tv_verify)).getOnClickListener();
        // Searches the listener's fields reflectively for the ImageCapture it holds; returns null
        // when none holds one.
        for (Field f : click.getClass().getDeclaredFields()) {
            f.setAccessible(true);
            if (f.get(click) instanceof ImageCapture) return (ImageCapture) f.get(click);
        }
        return null;
    }

    /** Taps verify; the camera never answers CameraX under Robolectric, so this does: frame to file, reported saved. */
    private static void capture(VerifyAvatarActivity verify, File frame) throws Exception {
        click(verify, R.id.tv_verify);
        Object manager = ReflectionHelpers.callInstanceMethod(imageCapture(verify), "getTakePictureManager");
        // The capture request is created asynchronously after the tap, so the test waits until the
        // manager has one in flight.
        waitFor(() -> ReflectionHelpers.callInstanceMethod(manager, "getCapturingRequest") != null);
        RequestWithCallback request = ReflectionHelpers.callInstanceMethod(manager, "getCapturingRequest");
        File file = request.getTakePictureRequest().getOutputFileOptions().getFile();
        // Files.copy without REPLACE_EXISTING fails if the target already exists, so each capture
        // needs a fresh output file.
        Files.copy(frame.toPath(), file.toPath());
        // The callbacks run in capture order: started, captured, then the saved-file result that
        // the screen acts on.
        request.onCaptureStarted();
        request.onImageCaptured();
        request.onFinalResult(new ImageCapture.OutputFileResults(Uri.fromFile(file)));
    }
}
