/*
 * Lets the user pick one image from a three-column grid of device photos, or take a new one, and
 * returns its file path to the caller. onCreate builds the grid and asks for read access:
 * READ_MEDIA_IMAGES on Android 13 and later, external storage before that. loadPhotos then fills
 * the list on a worker thread and hands it to the UI thread. A tapped photo goes straight to
 * finishWith. The camera tile goes through a permission check and openCamera, and returns through
 * onActivityResult. The photos list is shared with the adapter and is only replaced on the UI
 * thread, and cameraFile carries the capture target from openCamera to onActivityResult.
 */
package com.dravato.face.widgets.photo;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.dravato.face.R;
import com.dravato.face.base.adapter.RecentPhotoAdapter;
import com.dravato.face.base.adapter.model.ItemRecentPhotoModel;
import com.dravato.face.base.util.FileUtil;
import com.dravato.face.util.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Picker screen started by {@link PhotoSelector}: the device's images, newest first, in a grid.
 * A pick returns RESULT_OK with its path under {@link PhotoSelector#SELECT_RESULT}; back returns
 * RESULT_CANCELED.
 */
public class PhotoSelectActivity extends AppCompatActivity {

    /**
     * Intent extra read in onCreate; when it is missing, the camera tile is shown.
     */
    static final String EXTRA_SHOW_CAMERA = "show_camera";

    /**
     * Request codes that route results; the two permission codes are told apart in
     * onRequestPermissionsResult, and the camera code in onActivityResult.
     */
    private static final int REQ_READ = 1;
    private static final int REQ_CAMERA_PERMISSION = 2;
    private static final int REQ_CAMERA = 3;

    /**
     * The same list instance is handed to the adapter, so it must be cleared and refilled in
     * place, never reassigned.
     */
    private final List<ItemRecentPhotoModel> photos = new ArrayList<>();
    private boolean showCamera;
    private TextView emptyTv;
    /**
     * Set only by openCamera; onActivityResult ignores the camera result while this is null or
     * still empty.
     */
    private File cameraFile;
    private final RecentPhotoAdapter adapter = new RecentPhotoAdapter(null);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_select);
        // Any finish without a pick, including the back button, reports cancelled; finishWith
        // replaces this with RESULT_OK.
        setResult(RESULT_CANCELED);
        showCamera = getIntent().getBooleanExtra(EXTRA_SHOW_CAMERA, true);

        findViewById(R.id.ps_back).setOnClickListener(v -> finish());
        emptyTv = findViewById(R.id.ps_empty);
        RecyclerView list = findViewById(R.id.ps_list);
        list.setLayoutManager(new StaggeredGridLayoutManager(3, StaggeredGridLayoutManager.VERTICAL));
        adapter.setClickListener(new RecentPhotoAdapter.RecentPhotoClick() {
            @Override
            public void clickItem(ItemRecentPhotoModel model) {
                finishWith(model.getPhotoPath());
            }

            @Override
            public void clickCamera() {
                onCameraClick();
            }
        }, photos);
        list.setAdapter(adapter);

        // The permission depends on the SDK level because Android 13 split media reads out of the
        // storage permission.
        String read = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? Manifest.permission.READ_MEDIA_IMAGES
                : Manifest.permission.READ_EXTERNAL_STORAGE;
        if (granted(read)) {
            loadPhotos();
        } else {
            ActivityCompat.requestPermissions(this, new String[]{read}, REQ_READ);
        }
    }

    private boolean granted(String permission) {
        return ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /** Reads the photos off the main thread: the camera tile, then the images newest first. */
    private void loadPhotos() {
        // FileUtil.getSystemPhotos runs off the main thread; only the UI-thread block below
        // touches photos and the adapter.
        new Thread(() -> {
            List<ItemRecentPhotoModel> found = FileUtil.getSystemPhotos(this);
            if (!showCamera) {
                found.remove(0); // the camera tile
            }
            runOnUiThread(() -> {
                photos.clear();
                photos.addAll(found);
                adapter.notifyDataSetChanged();
                // The camera tile does not count as content, so with showCamera true a list of
                // size 1 still shows the empty text.
                emptyTv.setVisibility(photos.size() > (showCamera ? 1 : 0) ? View.GONE : View.VISIBLE);
            });
        }).start();
    }

    /**
     * Result contract: a one-item ArrayList of paths under PhotoSelector.SELECT_RESULT, as the
     * picker's callers read it.
     */
    private void finishWith(String path) {
        ArrayList<String> paths = new ArrayList<>();
        paths.add(path);
        Intent data = new Intent();
        data.putStringArrayListExtra(PhotoSelector.SELECT_RESULT, paths);
        setResult(RESULT_OK, data);
        finish();
    }

    private void onCameraClick() {
        if (granted(Manifest.permission.CAMERA)) {
            openCamera();
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, REQ_CAMERA_PERMISSION);
        }
    }

    /** The system camera writes the photo to a new file of ours through the FileProvider. */
    private void openCamera() {
        // The app-specific Pictures folder needs no storage permission; getExternalFilesDir
        // returns null when external storage is unavailable.
        File dir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (dir == null) {
            toast(R.string.ps_no_camera);
            return;
        }
        dir.mkdirs();
        // The millisecond timestamp keeps each capture in a file of its own.
        cameraFile = new File(dir, "IMG_" + System.currentTimeMillis() + ".jpg");
        try {
            // The authority must match the FileProvider declared for this package; getUriForFile
            // throws IllegalArgumentException for a file outside the provider's paths, which the
            // catch turns into a toast.
            Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".fileProvider", cameraFile);
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
            // Lets the camera app write through the content URI; ActivityNotFoundException from
            // the start means there is no camera app to handle the intent.
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            startActivityForResult(intent, REQ_CAMERA);
        } catch (IllegalArgumentException | ActivityNotFoundException e) {
            toast(R.string.ps_no_camera);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Returns on another request, a cancelled shot, no recorded file, or a zero-length file,
        // which is what remains when the camera reports OK without writing anything.
        if (requestCode != REQ_CAMERA || resultCode != RESULT_OK || cameraFile == null || cameraFile.length() == 0) {
            return;
        }
        String path = cameraFile.getPath();
        // The new file is passed to Util.refreshMedia before its path is returned.
        Util.refreshMedia(path);
        finishWith(path);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] results) {
        super.onRequestPermissionsResult(requestCode, permissions, results);
        // An empty results array, which happens when the request is interrupted, counts as denied.
        boolean ok = results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED;
        if (requestCode == REQ_READ) {
            if (!ok) {
                // the camera tile still works without the gallery
                emptyTv.setText(R.string.ps_no_permission);
            }
            // Loads even when read access was refused, so the grid still gets its camera tile.
            loadPhotos();
        } else if (requestCode == REQ_CAMERA_PERMISSION) {
            if (ok) {
                openCamera();
            } else {
                toast(R.string.ps_no_camera);
            }
        }
    }

    private void toast(int resId) {
        Toast.makeText(this, resId, Toast.LENGTH_SHORT).show();
    }
}
