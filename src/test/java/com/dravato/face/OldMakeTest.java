package com.dravato.face;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.graphics.*;
import android.graphics.drawable.*;
import android.net.*;
import android.os.*;
import android.view.*;
import android.widget.*;
import androidx.camera.core.*;
import androidx.camera.core.imagecapture.*;
import androidx.camera.lifecycle.LifecycleCamera;
import androidx.localbroadcastmanager.content.*;
import androidx.recyclerview.widget.*;
import com.dravato.face.base.*;
import com.dravato.face.base.adapter.*;
import com.dravato.face.base.adapter.model.*;
import com.dravato.face.base.player.ui.MakeActivity;
import com.dravato.face.base.widgets.*;
import com.dravato.face.tab3.video.VerifyAvatarActivity;
import com.dravato.face.ui.activities.TestActivity;
import com.dravato.face.ui.model.*;
import com.dravato.face.util.SharePreferenceUtils;
import com.dravato.face.widgets.*;
import java.io.*;
import java.lang.reflect.*;
import java.time.Duration;
import java.util.*;
import org.junit.*;
import org.robolectric.*;
import org.robolectric.android.controller.*;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;
import org.robolectric.util.*;
import xyz.doikki.videoplayer.player.VideoView;

/** The other versions' photo, make and test screens, each started by its intent. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OldMakeTest extends Harness {

    // the preview shows the photo; "upload" broadcasts a copy's path and closes; "change" opens the grid.
    @Test
    public void photoPreview() throws Exception {
        String path = photo(cache("preview.jpg"), 0);
        List<String> got = cameraImages();
        Intent intent = new Intent().putExtra("photo_path", path);
        Activity a = start(PhotoPreviewActivity.class, intent);
        waitFor(() -> a.findViewById(R.id.root).getBackground() instanceof BitmapDrawable);
        click(a, R.id.fl_upload);
        assertNotEquals(path, got.get(0));
        assertEquals(400, BitmapFactory.decodeFile(got.get(0)).getWidth());
        assertTrue(a.isFinishing());
        Activity b = start(PhotoPreviewActivity.class, intent);
        click(b, R.id.fl_change);
        started(b, RecentPhotoActivity.class);
        assertTrue(b.isFinishing());
    }

    // the camera tile, then the gallery's photos (missing files left out); taps go to the opener's listener.
    @Test
    public void recentPhotos() throws Exception {
        String path = photo(cache("gallery.jpg"), 0);
        addToGallery(path, "orientation", 90);
        addToGallery("/sdcard/gone.jpg", "orientation", 0);
        PhotoPreviewActivity caller = start(PhotoPreviewActivity.class, new Intent());
        List<ItemRecentPhotoModel> taps = new ArrayList<>();
        RecentPhotoActivity.open(caller, new RecentPhotoAdapter.RecentPhotoClick() {
            @Override public void clickItem(ItemRecentPhotoModel m) { taps.add(m); }
            @Override public void clickCamera() { taps.add(null); }
        });
        RecyclerView grid = start(RecentPhotoActivity.class, started(caller)).findViewById(R.id.recycler_photo);
        idle();
        assertEquals(2, grid.getAdapter().getItemCount());
        click(grid.getChildAt(0).findViewById(R.id.tv_camera), 0);
        click(grid.getChildAt(1).findViewById(R.id.iv_photo), 0);
        assertNull(taps.get(0));
        assertEquals(path + " 90", taps.get(1).getPhotoPath() + " " + taps.get(1).getDegree());
    }

    // saved heads, a camera closed without a shot starts nothing, a camera shot uploaded in the page, a second
    // photo while it polls, one 10 s poll to the video, pay dialog, retain, VIP save (a failed one closes its dialog).
    @Test
    public void oldMakeScreen() throws Exception {
        String token = login("13800000031"), saved = photo(cache("saved.jpg"), 1);
        heads(saved + ",/sdcard/gone.jpg");
        externalStorage();
        ActivityController<MakeActivity> c = Robolectric.buildActivity(MakeActivity.class, make(MakeActivity.class, 0)).setup();
        MakeActivity a = c.get();
        VideoView player = field(a, "mVideoView");
        waitFor(player::isPlaying);
        assertFalse(shown(a, R.id.tv_holder));

        click(a, R.id.iv_add);
        click(null, R.id.dlg_ok); // the first-time hint
        click(null, R.id.dlg_camera);
        shadowOf(a).receiveResult(started(a), Activity.RESULT_CANCELED, null);
        assertFalse(shown(a, R.id.fl_loading));
        click(a, R.id.iv_add);
        click(null, R.id.dlg_camera);
        Intent camera = started(a);
        String shot = photo(new File(Environment.getExternalStorageDirectory(), "output_image.jpg"), 0); // the camera app
        shadowOf(a).receiveResult(camera, Activity.RESULT_OK, null);
        assertTrue(shown(a, R.id.fl_loading));
        assertEquals(saved + ",/sdcard/gone.jpg," + shot, heads(null));
        waitFor(() -> !"".equals(field(a, "jobId")));
        List<Throwable> crashes = new ArrayList<>();
        Thread.UncaughtExceptionHandler was = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> crashes.add(e)); // as a device, a thread's crash counts
        String first = field(a, "jobId");
        LocalBroadcastManager.getInstance(a).sendBroadcast(new Intent("camera_image").putExtra("image", shot));
        waitFor(() -> !first.equals(field(a, "jobId")));
        for (int i = 0; i < 2; i++) { // the test makes the job's two "处理中" queries
            post("ai_query", "token", token, "JobId", field(a, "jobId"));
        }
        waitFor(() -> shown(a, R.id.fl_complete));
        Thread.setDefaultUncaughtExceptionHandler(was);
        assertEquals(List.of(), crashes);
        idle();
        assertTrue(field(player, "mUrl").toString().contains("/files/ai_"));
        assertFalse(dialog() instanceof NoVipDialog);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        Dialog pay = dialog();
        assertTrue(pay instanceof NoVipDialog && pay.isShowing());
        click(null, R.id.dlg_cancel);
        assertTrue(shown(a, R.id.fl_if_back) && !shown(a, R.id.iv_back));

        click(a, R.id.iv_open);
        started(a, MemberActivity.class);
        makeVip(); // as if bought there
        c.pause().resume();
        assertFalse(pay.isShowing());
        File video = new File(a.getExternalMediaDirs()[0], "ai_" + field(a, "jobId") + ".mp4");
        assertTrue(video.mkdirs()); // a folder in the way: the video cannot be written
        click(a, R.id.fl_download);
        waitFor(() -> "下载失败,请稍后重试".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(dialog().isShowing());
        video.delete();
        click(a, R.id.fl_download);
        waitFor(() -> dialog() instanceof CreateSuccessDialog);
        assertTrue(video.isFile());
        click(null, R.id.dlg_ok);
        assertTrue(a.isFinishing());
    }

    // branches: a tapped head is the one sent; create with it while logged out gets the fail dialog, then the
    // create panel; with its file emptied, then gone, create returns to the panel with a toast; deleting the last
    // head shows the placeholder.
    @Test
    public void oldMakeBranches() throws Exception {
        heads(photo(cache("head.jpg"), 0));
        MakeActivity a = start(MakeActivity.class, make(MakeActivity.class, 0));
        View headView = ((RecyclerView) a.findViewById(R.id.recycler_head)).getChildAt(0).findViewById(R.id.iv_head);
        a.image_data = "";
        click(headView, 0);
        assertFalse(a.image_data.isEmpty());
        waitFor(((VideoView) field(a, "mVideoView"))::isPlaying);
        click(a, R.id.tv_create);
        assertTrue(shown(a, R.id.fl_loading));
        waitFor(() -> dialog() instanceof CreateFailDialog);
        click(null, R.id.dlg_ok);
        assertTrue(shown(a, R.id.fl_bottom) && !shown(a, R.id.fl_loading));
        for (int i = 0; i < 2; i++) {
            if (i == 0) new FileOutputStream(heads(null)).close(); else new File(heads(null)).delete();
            click(a, R.id.tv_create);
            waitFor(() -> shown(a, R.id.fl_bottom));
            assertEquals("图片无法读取,请换一张照片", ShadowToast.getTextOfLatestToast());
        }
        headView.performLongClick();
        click(null, R.id.dlg_ok);
        assertTrue(shown(a, R.id.tv_holder) && heads(null).isEmpty());
    }

    // destroyed other than by its buttons (say, turned) while it polls: the poll stops, camera_image is not taken.
    @Test
    public void oldMakeDestroyed() throws Exception {
        login("13800000032");
        String head = heads(photo(cache("head.jpg"), 0));
        ActivityController<MakeActivity> c = Robolectric.buildActivity(MakeActivity.class, make(MakeActivity.class, 0)).setup();
        MakeActivity a = c.get();
        waitFor(((VideoView) field(a, "mVideoView"))::isPlaying);
        click(a, R.id.tv_create);
        waitFor(() -> !"".equals(field(a, "jobId")));
        Timer poll = field(a, "videoTimer");
        c.pause().stop().destroy();
        assertThrows(IllegalStateException.class, () -> poll.schedule(new TimerTask() { // a cancelled timer
            @Override public void run() {}
        }, 60000));
        LocalBroadcastManager.getInstance(app()).sendBroadcast(new Intent("camera_image").putExtra("image", photo(cache("new.jpg"), 1)));
        idle();
        assertEquals(head, heads(null));
    }

    // the tab3 make screen plays its page, picks and deletes heads, hints once, then camera or album pick.
    @Test
    public void tab3Make() throws Exception {
        String one = photo(cache("one.jpg"), 0), two = photo(cache("two.jpg"), 1);
        heads(one + "," + two);
        Class<? extends Activity> screen = com.dravato.face.tab3.video.MakeActivity.class;
        Intent intent = make(screen, 1);
        Activity a = start(screen, intent);
        VideoView player = field(a, "mVideoView");
        waitFor(player::isPlaying);
        assertEquals(intent.<ItemCoverModel>getParcelableArrayListExtra("video_list").get(1).getVideoUrl(), field(player, "mUrl"));

        RecyclerView heads = a.findViewById(R.id.recycler_head);
        click(heads.getChildAt(1).findViewById(R.id.iv_head), 0);
        List<ItemHeadModel> list = field(a, "headList");
        assertTrue(list.get(1).isSelect() && !list.get(0).isSelect());
        heads.getChildAt(1).findViewById(R.id.iv_head).performLongClick();
        click(null, R.id.dlg_ok);
        assertEquals(one, heads(null));

        click(a, R.id.iv_add);
        click(null, R.id.dlg_ok);
        click(null, R.id.dlg_camera);
        started(a, AICameraActivity.class);
        click(a, R.id.tv_create); // no hint the second time
        click(null, R.id.dlg_photo);
        pick(a, two);
        assertEquals(two, started(a).getStringExtra("upload_avatar"));
    }

    // closes if the camera is refused; else shoots and compares: mismatch, retry (a photo changed then waits for
    // a new shot), change photo, a match hands the photo's path to the make screen (camera_image) and closes.
    @Test
    public void tab3Verify() throws Exception {
        Intent open = new Intent().putExtra("upload_avatar", photo(cache("avatar.jpg"), 0));
        Activity refused = start(VerifyAvatarActivity.class, open);
        ShadowActivity.PermissionsRequest ask = shadowOf(refused).getLastRequestedPermission();
        refused.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, new int[]{-1, -1, -1});
        assertTrue(refused.isFinishing());

        addCameras();
        shadowOf(app()).grantPermissions(ask.requestedPermissions);
        Activity a = start(VerifyAvatarActivity.class, open);
        waitFor(() -> field(a, "cameraProvider") != null);
        click(a, R.id.tv_verify);
        String shot = shoot(1);
        waitFor(() -> shown(a, R.id.ll_state_fail));
        assertEquals("人脸验证不通过", text(a, R.id.tv_state));
        click(a, R.id.tv_retry);
        assertFalse(new File(shot).exists());
        assertTrue(shown(a, R.id.ll_state_verify));
        click(a, R.id.fl_change); // no shot to compare now: only the photo changes
        pick(a, photo(cache("again.jpg"), 0));
        assertTrue(shown(a, R.id.fl_bottom) && shown(a, R.id.ll_state_verify));

        click(a, R.id.tv_verify);
        shoot(1);
        waitFor(() -> shown(a, R.id.ll_state_fail));
        List<String> got = cameraImages();
        click(a, R.id.fl_change);
        String other = photo(cache("other.jpg"), 1);
        pick(a, other);
        waitFor(a::isFinishing);
        assertEquals(List.of(other), got);
    }

    // only the top inset is zeroed, the button shows the blocking dialog.
    @Test
    public void testScreen() throws Exception {
        TestActivity a = start(TestActivity.class, new Intent());
        WindowInsets out = a.getWindow().getDecorView().dispatchApplyWindowInsets(
                new WindowInsets.Builder().setSystemWindowInsets(Insets.of(3, 24, 5, 48)).build());
        assertEquals(0, out.getSystemWindowInsetTop());
        assertEquals(48, out.getSystemWindowInsetBottom());
        click(a, R.id.tv_login);
        assertTrue(dialog() instanceof ConvertDialog && dialog().isShowing() && !shadowOf(dialog()).isCancelable());
    }

    /** Robolectric's camera gives no frames: as the pipeline would, write the pending request's file, report it saved. */
    private static String shoot(int pattern) throws Exception {
        idle();
        Object repository = ReflectionHelpers.callStaticMethod(Class.forName(LifecycleCamera.class.getName() + "Repository"), "getInstance");
        for (LifecycleCamera camera : ReflectionHelpers.<Collection<LifecycleCamera>>callInstanceMethod(repository, "getLifecycleCameras")) {
            for (UseCase useCase : camera.getUseCases()) {
                if (useCase instanceof ImageCapture) {
                    RequestWithCallback request = ReflectionHelpers.<TakePictureManagerImpl>getField(useCase, "mTakePictureManager").getCapturingRequest();
                    File file = request.getTakePictureRequest().getOutputFileOptions().getFile();
                    photo(file, pattern);
                    request.onImageCaptured();
                    request.onFinalResult(new ImageCapture.OutputFileResults(Uri.fromFile(file)));
                    return file.getPath();
                }
            }
        }
        throw new AssertionError("no capture");
    }

    /** A JPEG face stand-in: dark left half (pattern 0) or top half (1). */
    private static String photo(File f, int pattern) throws Exception {
        return jpeg(f, 400, 400, pattern);
    }

    /** A make screen's intent with the server's 搞笑 templates (which the device's player plays). */
    private static Intent make(Class<?> screen, int index) throws Exception {
        playAnyVideo();
        return new Intent(app(), screen).putExtra("index", index).putParcelableArrayListExtra("video_list", templates("12"));
    }

    private static void pick(Activity a, String path) {
        shadowOf(a).receiveResult(started(a), Activity.RESULT_OK, picked(path));
    }

    /** Clicks view id of the screen, of the latest dialog (null), or the view itself (id 0). */
    private static void click(Object in, int id) {
        View v = in == null ? dialog().findViewById(id) : in instanceof Activity ? ((Activity) in).findViewById(id) : (View) in;
        v.performClick();
        idle();
    }

    private static <T extends Activity> T start(Class<T> screen, Intent intent) {
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    private static <T> T field(Object o, String name) {
        return ReflectionHelpers.getField(o, name);
    }

    /** Sets (unless null) and reads key.use_head. */
    private static String heads(String paths) {
        if (paths != null) {
            SharePreferenceUtils.putString("key.use_head", paths);
        }
        return SharePreferenceUtils.getString("key.use_head");
    }

    private static File cache(String name) {
        return new File(app().getCacheDir(), name);
    }

    private static Intent started(Activity a) {
        return shadowOf(a).getNextStartedActivity();
    }

    private static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    private static boolean shown(Activity a, int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
