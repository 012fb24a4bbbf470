/*
 * Robolectric tests drive the cartoon, repair and cut-out screens and the result screen through
 * their views, with the server reached through the harness's post and serverUrl. Each test logs in
 * and is made VIP where needed, builds an activity and clicks it. It then checks the drawable
 * resource ids, the intents started, the toasts and the dialogs. Picking a photo is simulated in
 * three steps: click the button, take the picker intent Robolectric recorded, and feed a file path
 * back with receiveResult. started then polls the recorded intents until the wanted screen
 * appears. The helpers read Robolectric's latest-dialog and latest-toast records, so tests capture
 * a dialog before waiting on it, and failsWithToast resets the toast record first.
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
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.dravato.face.base.MemberActivity;
import com.dravato.face.ui.activities.LoginActivity;
import com.dravato.face.ui.fragment.tab1.activities.ImageCompleteActivity;
import com.dravato.face.ui.fragment.tab1.activities.PhotoCartonActivity;
import com.dravato.face.ui.fragment.tab1.activities.PhotoCutPreviewActivity;
import com.dravato.face.ui.fragment.tab1.activities.PhotoRepairActivity;
import com.dravato.face.util.ScreenUtils;
import com.dravato.face.util.SharePreferenceUtils;
import com.dravato.face.util.Util;
import com.dravato.face.widgets.NoVipDialog;
import com.dravato.face.widgets.TipsDialog;
import com.dravato.face.widgets.cropper.CropImageView;
import com.dravato.face.widgets.photo.PhotoSelectActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Base64;
import java.util.HashSet;
import java.util.Set;

import javax.imageio.ImageIO;

/** Cartoon, repair, cut-out and the result image, against the stand-in server. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoFeaturesTest extends Harness {

    /**
     * Before images of the four cartoon tiles in tile order; index i goes with CARTON_AFTER[i] and
     * with the tile, border and style at the same index in cartoonVipMakesCartoon.
     */
    private static final int[] CARTON_BEFORE = {R.mipmap.carton_before1, R.mipmap.carton_before2,
            R.mipmap.carton_before3, R.mipmap.carton_before4};
    private static final int[] CARTON_AFTER = {R.mipmap.carton_after1, R.mipmap.carton_after2,
            R.mipmap.carton_after3, R.mipmap.carton_after4};

    // tile 1's pair shows first; each tile shows its before/after pair, marks itself and sets its style;
    // a VIP's picked photo comes back as a cartoon on the result screen; each style the tiles send gives its own picture.
    @Test
    public void cartoonVipMakesCartoon() throws Exception {
        // The user is logged in and VIP before the screen is built, so the make button goes
        // straight to the picker, not to login or the pay dialog that cartoonGateAndServerError
        // checks.
        login("13800000007");
        makeVip();
        PhotoCartonActivity a = Robolectric.buildActivity(PhotoCartonActivity.class).setup().get();
        int[] tiles = {R.id.fl1, R.id.fl2, R.id.fl3, R.id.fl4};
        int[] borders = {R.id.v_border1, R.id.v_border2, R.id.v_border3, R.id.v_border4};
        // The style each tile must store in the screen's curType field, which is read by
        // reflection; the same four values are sent to face_comics directly further down.
        String[] styles = {"5", "4", "0", "2"};
        assertSplit(a, CARTON_BEFORE[0], CARTON_AFTER[0]);
        // The loop walks from tile 4 down to tile 1, so the first click moves the split view away
        // from the tile-1 pair it starts on; an upward loop would begin on the pair already shown.
        for (int i = 3; i >= 0; i--) {
            a.findViewById(tiles[i]).performClick();
            assertEquals(styles[i], ReflectionHelpers.getField(a, "curType"));
            assertSplit(a, CARTON_BEFORE[i], CARTON_AFTER[i]);
            // Only the clicked tile's border has a background; for example at i = 2 only v_border3
            // is non-null.
            for (int b = 0; b < 4; b++) {
                assertEquals(b == i, a.findViewById(borders[b]).getBackground() != null);
            }
        }
        // 104 is the request code the cartoon screen must pass when it opens the picker;
        // clickForResult asserts it.
        Intent result = pickAndWait(a, R.id.tv_make, 104);
        assertTrue(result.getStringExtra("image_url").startsWith(serverUrl() + "files/face_comics_"));
        // Once the result screen has started, the cartoon screen has finished itself.
        assertTrue(a.isFinishing());

        // A 256x1 grey ramp: x * 0x010101 puts x into red, green and blue alike, so x = 128 gives
        // 0x808080. This gives the input many distinct pixel values.
        BufferedImage greys = new BufferedImage(256, 1, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 256; x++) greys.setRGB(x, 0, x * 0x010101);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(greys, "png", png);
        // Holds the Base64 text of each returned image; identical bytes collapse into one entry,
        // so a final size of 4 means every style gave a different picture.
        Set<String> pictures = new HashSet<>();
        for (String style : styles) {
            String url = post("face_comics", "image", Base64.getEncoder().encodeToString(png.toByteArray()), "style", style)
                    .getJSONObject("data").getString("img_url");
            try (InputStream in = new URL(url).openStream()) {
                pictures.add(Base64.getEncoder().encodeToString(in.readAllBytes()));
            }
        }
        assertEquals(4, pictures.size());
    }

    // gate: logged out opens login; not VIP shows the pay dialog with the guide tips leading to membership;
    // a server error code (a stale token) shows the server's message.
    @Test
    public void cartoonGateAndServerError() throws Exception {
        // The screen is built before any login, so the first click finds no token and opens login.
        PhotoCartonActivity a = Robolectric.buildActivity(PhotoCartonActivity.class).setup().get();
        a.findViewById(R.id.tv_make).performClick();
        started(a, LoginActivity.class);

        login("13800000017");
        // Waits until the screen's tips field is filled in after login, so the pay dialog below
        // has text; that text is then compared with a fresh guide request for classify_id 3.
        waitFor(() -> !"".equals(ReflectionHelpers.getField(a, "tips")));
        a.findViewById(R.id.tv_make).performClick();
        NoVipDialog dialog = (NoVipDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        TextView tips = dialog.findViewById(R.id.dlg_tips);
        assertEquals(post("guide", "classify_id", "3").getJSONObject("data").getString("content"), tips.getText().toString());
        dialog.findViewById(R.id.dlg_ok).performClick();
        started(a, MemberActivity.class);

        makeVip();
        // Overwrites the saved token so the make request gets an error code back; the screen must
        // show the server's message and stay open.
        SharePreferenceUtils.putString("key.token", "stale");
        ShadowActivity.IntentForResult picker = clickForResult(a, R.id.tv_make, 104);
        // picked wraps the JPEG path as the picker's result data, as the picker would return it.
        shadowOf(a).receiveResult(picker.intent, Activity.RESULT_OK, picked(jpeg(320, 240)));
        waitFor(() -> "登录已失效".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(a.isFinishing());
    }

    // tile 1's pair shows first, three tiles switch the repair pair; a VIP's picked photo comes back repaired.
    @Test
    public void repairVipRepairsPhoto() throws Exception {
        login("13800000008");
        makeVip();
        PhotoRepairActivity a = Robolectric.buildActivity(PhotoRepairActivity.class).setup().get();
        // Three repair tiles, each with its before/after pair at the same index in pairs.
        int[] tiles = {R.id.fl_1, R.id.fl_2, R.id.fl_3};
        int[][] pairs = {{R.mipmap.repair_before1, R.mipmap.repair_after1},
                {R.mipmap.repair_before2, R.mipmap.repair_after2}, {R.mipmap.repair_before3, R.mipmap.repair_after3}};
        assertSplit(a, pairs[0][0], pairs[0][1]);
        // Again the loop runs downward, so the first click leaves the tile-1 pair shown at start.
        for (int i = 2; i >= 0; i--) {
            a.findViewById(tiles[i]).performClick();
            assertSplit(a, pairs[i][0], pairs[i][1]);
        }
        // 0x67 (decimal 103) is the request code the repair screen must use for the picker.
        Intent result = pickAndWait(a, R.id.tv_repair, 0x67);
        assertTrue(result.getStringExtra("image_url").startsWith(serverUrl() + "files/photo_repair_"));
    }

    // the photo shows in the crop view, each ratio button reshapes the window and marks itself; a VIP's crop
    // is cut out by the server and shown on the result screen.
    @Test
    public void cutOutCropsAndUploads() throws Exception {
        login("13800000009");
        makeVip();
        // photo_path carries the path of a 400x300 JPEG written to the cache dir.
        Intent start = new Intent(RuntimeEnvironment.getApplication(), PhotoCutPreviewActivity.class)
                .putExtra("photo_path", jpeg(400, 300));
        PhotoCutPreviewActivity a = Robolectric.buildActivity(PhotoCutPreviewActivity.class, start).setup().get();
        CropImageView crop = a.findViewById(R.id.crop_image_view);
        // The crop view loads the photo in the background, so getCroppedImage stays null until it
        // has an image.
        waitFor(() -> crop.getCroppedImage() != null);
        // Buttons iv2 to iv6 each fix a ratio, given in ratios at the same index; iv1 is the free
        // ratio, checked after the loop.
        int[] buttons = {R.id.iv2, R.id.iv3, R.id.iv4, R.id.iv5, R.id.iv6};
        int[] selected = {R.mipmap.cut_1bi1_s, R.mipmap.cut_3bi4_s, R.mipmap.cut_4bi3_s, R.mipmap.cut_9bi16_s,
                R.mipmap.cut_16bi9_s};
        // Width over height of each crop: 3 / 4f is 0.75 and 16 / 9f is about 1.778. The 0.02
        // tolerance covers pixel rounding; for example 300 high at 16:9 gives 533 wide, 1.777.
        float[] ratios = {1f, 3 / 4f, 4 / 3f, 9 / 16f, 16 / 9f};
        for (int i = 0; i < buttons.length; i++) {
            a.findViewById(buttons[i]).performClick();
            Bitmap out = crop.getCroppedImage();
            assertEquals(ratios[i], out.getWidth() / (float) out.getHeight(), 0.02f);
            // getCreatedFromResId tells which mipmap a background came from, so the clicked button
            // shows its selected image while iv1 keeps its unselected one.
            assertEquals(selected[i], shadowOf(a.findViewById(buttons[i]).getBackground()).getCreatedFromResId());
            assertEquals(R.mipmap.free_n, shadowOf(a.findViewById(R.id.iv1).getBackground()).getCreatedFromResId());
        }
        // iv6 (16:9) was clicked last; switching to free stops fixing the ratio but leaves the
        // window at 16:9, which the check on the uploaded image relies on.
        a.findViewById(R.id.iv1).performClick();
        assertFalse(crop.isFixAspectRatio());
        assertEquals(R.mipmap.free_s, shadowOf(a.findViewById(R.id.iv1).getBackground()).getCreatedFromResId());
        assertEquals(R.mipmap.cut_16bi9_n, shadowOf(a.findViewById(R.id.iv6).getBackground()).getCreatedFromResId());

        a.findViewById(R.id.bt_go).performClick();
        // advanceClock is true because this screen starts the result screen from delayed work;
        // started idles the main looper 200 ms on each poll.
        Intent result = started(a, ImageCompleteActivity.class, true);
        String url = result.getStringExtra("image_url");
        assertTrue(url.startsWith(serverUrl() + "files/pic_cut_"));
        try (InputStream in = new URL(url).openStream()) { // the 16:9 crop was uploaded, not the whole photo
            Bitmap cut = BitmapFactory.decodeStream(in);
            assertEquals(16 / 9f, cut.getWidth() / (float) cut.getHeight(), 0.02f);
        }
        assertTrue(a.isFinishing());
    }

    // with no image in the crop view (the photo could not be read) nothing is uploaded, a toast says why.
    @Test
    public void cutOutEmptyCropShowsToast() throws Exception {
        login("13800000019");
        makeVip();
        Intent start = new Intent(RuntimeEnvironment.getApplication(), PhotoCutPreviewActivity.class)
                .putExtra("photo_path", "/no/such/photo.jpg");
        PhotoCutPreviewActivity a = Robolectric.buildActivity(PhotoCutPreviewActivity.class, start).setup().get();
        // Runs the main looper's pending tasks, so the failed load has finished before the click.
        shadowOf(Looper.getMainLooper()).idle();
        a.findViewById(R.id.bt_go).performClick();
        assertEquals("图片裁剪不合规,抠图失败", ShadowToast.getTextOfLatestToast());
        // The progress dialog never opened, because the upload never started.
        assertNull(ShadowDialog.getLatestDialog());
    }

    // a failed upload (an expired login) closes the progress dialog with a toast; going again shows it again.
    @Test
    public void cutOutFailedUploadShowsDialogAgain() throws Exception {
        login("13800000029");
        makeVip();
        // The stale token makes the upload fail on the server.
        SharePreferenceUtils.putString("key.token", "stale");
        Intent start = new Intent(RuntimeEnvironment.getApplication(), PhotoCutPreviewActivity.class)
                .putExtra("photo_path", jpeg(400, 300));
        PhotoCutPreviewActivity a = Robolectric.buildActivity(PhotoCutPreviewActivity.class, start).setup().get();
        CropImageView crop = a.findViewById(R.id.crop_image_view);
        waitFor(() -> crop.getCroppedImage() != null);
        a.findViewById(R.id.bt_go).performClick();
        // The progress dialog is captured now, since a later dialog would replace the
        // latest-dialog record.
        Dialog dialog = ShadowDialog.getLatestDialog();
        waitTimed(() -> "图片上传失败".equals(ShadowToast.getTextOfLatestToast()) && !dialog.isShowing());
        a.findViewById(R.id.bt_go).performClick();
        // The second click opens a fresh progress dialog, showing the failure left the screen
        // usable; the dialog then closes after its own failure.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        waitTimed(() -> !ShadowDialog.getLatestDialog().isShowing());
    }

    // a picked photo that is gone (compression fails) or is no image (it cannot be read) closes the
    // progress dialog with the screen's failure toast.
    @Test
    public void cartoonAndRepairUnreadablePhoto() throws Exception {
        login("13800000028");
        makeVip();
        // A file that exists but holds text, so it is found but cannot be read as an image.
        File broken = new File(RuntimeEnvironment.getApplication().getCacheDir(), "broken.jpg");
        Files.write(broken.toPath(), "no image".getBytes());
        // Each path runs on both screens with newly built activities: first a missing file, then
        // an unreadable one.
        for (String path : new String[]{"/no/such/photo.jpg", broken.getPath()}) {
            failsWithToast(Robolectric.buildActivity(PhotoCartonActivity.class).setup().get(), R.id.tv_make, 104, path, "头像上传失败");
            failsWithToast(Robolectric.buildActivity(PhotoRepairActivity.class).setup().get(), R.id.tv_repair, 0x67, path, "图片上传失败");
        }
    }

    /**
     * The toast record is reset first; otherwise the wait could match the same toast left over
     * from the previous path.
     */
    private static void failsWithToast(Activity a, int button, int requestCode, String path, String toast) {
        ShadowToast.reset();
        shadowOf(a).receiveResult(clickForResult(a, button, requestCode).intent, Activity.RESULT_OK, picked(path));
        // The progress dialog must be showing straight after the result, proving the work began
        // before it failed.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        waitFor(() -> toast.equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(dialog.isShowing());
        assertFalse(a.isFinishing());
    }

    // the image is sized to the screen keeping its shape; save downloads it once into the media dir, and a
    // file already there is not downloaded again.
    @Test
    public void resultShowsAndSavesOnce() throws Exception {
        // Posting a 900x300 JPEG to pic_cut directly gives an image URL on the server to open in
        // the result screen.
        String url = post("pic_cut", "image", Base64.getEncoder().encodeToString(jpeg(900, 300, 0)), "style", "1")
                .getJSONObject("data").getString("img_url");
        ImageCompleteActivity a = openResult(url);
        View photo = a.findViewById(R.id.iv_photo);
        // The photo's layout width is set only after the image has loaded.
        waitFor(() -> photo.getLayoutParams().width > 0);
        FrameLayout.LayoutParams p = (FrameLayout.LayoutParams) photo.getLayoutParams();
        assertTrue(p.width <= ScreenUtils.getScreenWidth(a) && p.height <= ScreenUtils.getScreenHeight(a));
        // 900 / 300 = 3, so the sized view must keep a 3:1 shape within 0.05.
        assertEquals(3f, p.width / (float) p.height, 0.05f);

        // Where the save must land: the first external media dir, under the name Util.getFileName
        // derives from the URL.
        File saved = new File(RuntimeEnvironment.getApplication().getExternalMediaDirs()[0], Util.getFileName(url));
        View save = a.findViewById(R.id.fl_download);
        save.performClick();
        // Save is disabled while its download runs, so a second click cannot start another.
        assertFalse(save.isEnabled());
        waitFor(() -> saved.isFile() && ShadowDialog.getLatestDialog() instanceof TipsDialog);
        assertTipsSaved();

        // Replaces the file's content with a marker. The second screen's save shows the tips at
        // once, with no wait, and a second of clock later the marker is unchanged, so nothing was
        // downloaded over it.
        Files.write(saved.toPath(), "kept".getBytes());
        ImageCompleteActivity again = openResult(url);
        again.findViewById(R.id.fl_download).performClick();
        assertTipsSaved();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("kept", new String(Files.readAllBytes(saved.toPath())));
    }

    // leaving the screen while a save downloads: the file is still saved, no dialog opens on the closed screen.
    @Test
    public void resultLeftDuringSave() throws Exception {
        String url = post("pic_cut", "image", Base64.getEncoder().encodeToString(jpeg(90, 30, 0)), "style", "1")
                .getJSONObject("data").getString("img_url");
        // Shared storage is set up before the screen is built, as openResult does.
        externalStorage();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ImageCompleteActivity.class).putExtra("image_url", url);
        ActivityController<ImageCompleteActivity> screen = Robolectric.buildActivity(ImageCompleteActivity.class, intent).setup();
        File saved = new File(RuntimeEnvironment.getApplication().getExternalMediaDirs()[0], Util.getFileName(url));
        screen.get().findViewById(R.id.fl_download).performClick();
        // The screen is destroyed straight after the click, while the download is still running.
        screen.pause().stop().destroy();
        waitFor(saved::isFile);
        // A second of clock runs any dialog the finished download would post; none may appear,
        // since the screen is closed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(ShadowDialog.getLatestDialog() instanceof TipsDialog);
    }

    // an image that cannot be loaded and a download that fails each show their toast; save can be retried.
    @Test
    public void resultLoadAndDownloadFailures() {
        // No file of this name exists on the server, so loading the image fails.
        ImageCompleteActivity a = openResult(serverUrl() + "files/missing.png");
        waitFor(() -> "图片加载失败".equals(ShadowToast.getTextOfLatestToast()));
        View save = a.findViewById(R.id.fl_download);
        save.performClick();
        waitFor(() -> "下载失败,请稍后重试".equals(ShadowToast.getTextOfLatestToast()));
        // Save is enabled again after the failed download, so it can be retried.
        assertTrue(save.isEnabled());
    }

    /** The device's shared storage, then the result screen. */
    private static ImageCompleteActivity openResult(String url) {
        externalStorage();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ImageCompleteActivity.class)
                .putExtra("image_url", url);
        return Robolectric.buildActivity(ImageCompleteActivity.class, intent).setup().get();
    }

    /**
     * Reads the latest dialog, so callers must make sure a TipsDialog was the last one shown.
     */
    private static void assertTipsSaved() {
        TipsDialog tips = (TipsDialog) ShadowDialog.getLatestDialog();
        assertTrue(tips.isShowing());
        assertEquals("保存成功", ((TextView) tips.findViewById(R.id.dlg_content)).getText().toString());
    }

    /**
     * Reads the split view's left and right drawables by reflection and compares the resource ids
     * they were created from.
     */
    private static void assertSplit(Activity a, int before, int after) {
        View split = a.findViewById(R.id.effect_view);
        assertEquals(before, shadowOf((Drawable) ReflectionHelpers.getField(split, "left")).getCreatedFromResId());
        assertEquals(after, shadowOf((Drawable) ReflectionHelpers.getField(split, "right")).getCreatedFromResId());
    }

    /** Clicks the make button, answers the picker with a real JPEG and waits for the result screen. */
    private static Intent pickAndWait(Activity a, int button, int requestCode) throws Exception {
        ShadowActivity.IntentForResult picker = clickForResult(a, button, requestCode);
        shadowOf(a).receiveResult(picker.intent, Activity.RESULT_OK, picked(jpeg(640, 480)));
        // advanceClock is false here; started just polls until the result screen's intent is
        // recorded.
        return started(a, ImageCompleteActivity.class, false);
    }

    /**
     * getNextStartedActivityForResult takes the intent off Robolectric's record; the click must
     * have opened PhotoSelectActivity with the given request code.
     */
    private static ShadowActivity.IntentForResult clickForResult(Activity a, int button, int requestCode) {
        a.findViewById(button).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(a).getNextStartedActivityForResult();
        assertNotNull(picker);
        assertEquals(PhotoSelectActivity.class.getName(), picker.intent.getComponent().getClassName());
        assertEquals(requestCode, picker.requestCode);
        return picker;
    }

    /** Waits (advancing the clock when the screen posts delayed work) for an activity of that class to start. */
    private static Intent started(Activity a, Class<?> cls, boolean advanceClock) {
        // A one-element array, because the lambda below cannot assign a local variable.
        Intent[] hit = new Intent[1];
        waitFor(() -> {
            if (advanceClock) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            }
            // Drains every recorded intent and keeps the last one of the wanted class; any other
            // intent is dropped from the record.
            for (Intent i; (i = shadowOf(a).getNextStartedActivity()) != null; ) {
                if (cls.getName().equals(i.getComponent().getClassName())) {
                    hit[0] = i;
                }
            }
            return hit[0] != null;
        });
        return hit[0];
    }

    /** A real JPEG file, as the picker would return it. */
    private static String jpeg(int w, int h) throws Exception {
        // The file name carries the size, so calls with the same size reuse one path, for example
        // photo_640x480.jpg.
        return jpeg(new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo_" + w + "x" + h + ".jpg"), w, h, 0);
    }
}
