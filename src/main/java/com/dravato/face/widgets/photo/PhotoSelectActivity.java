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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.dravato.face.R;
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

    static final String EXTRA_SHOW_CAMERA = "show_camera";

    private static final int SPAN = 4;
    private static final int REQ_READ = 1;
    private static final int REQ_CAMERA_PERMISSION = 2;
    private static final int REQ_CAMERA = 3;

    private final List<String> photos = new ArrayList<>();
    private boolean showCamera;
    private TextView emptyTv;
    private File cameraFile;
    private final PhotoAdapter adapter = new PhotoAdapter();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_select);
        setResult(RESULT_CANCELED);
        showCamera = getIntent().getBooleanExtra(EXTRA_SHOW_CAMERA, true);

        findViewById(R.id.ps_back).setOnClickListener(v -> finish());
        emptyTv = findViewById(R.id.ps_empty);
        RecyclerView list = findViewById(R.id.ps_list);
        list.setLayoutManager(new GridLayoutManager(this, SPAN));
        list.setAdapter(adapter);

        String read = Build.VERSION.SDK_INT >= 33 ? Manifest.permission.READ_MEDIA_IMAGES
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

    /** Reads the image paths off the main thread; newest first. */
    private void loadPhotos() {
        new Thread(() -> {
            List<ItemRecentPhotoModel> models = FileUtil.getSystemPhotos(this);
            List<String> found = new ArrayList<>();
            for (ItemRecentPhotoModel model : models.subList(1, models.size())) { // after the camera tile
                found.add(model.getPhotoPath());
            }
            runOnUiThread(() -> {
                photos.clear();
                photos.addAll(found);
                adapter.notifyDataSetChanged();
                emptyTv.setVisibility(photos.isEmpty() ? View.VISIBLE : View.GONE);
            });
        }).start();
    }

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
        File dir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (dir == null) {
            toast(R.string.ps_no_camera);
            return;
        }
        dir.mkdirs();
        cameraFile = new File(dir, "IMG_" + System.currentTimeMillis() + ".jpg");
        try {
            Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".fileProvider", cameraFile);
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            startActivityForResult(intent, REQ_CAMERA);
        } catch (IllegalArgumentException | ActivityNotFoundException e) {
            toast(R.string.ps_no_camera);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQ_CAMERA || resultCode != RESULT_OK || cameraFile == null || cameraFile.length() == 0) {
            return;
        }
        String path = cameraFile.getPath();
        Util.refreshMedia(path);
        finishWith(path);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] results) {
        super.onRequestPermissionsResult(requestCode, permissions, results);
        boolean ok = results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED;
        if (requestCode == REQ_READ) {
            if (ok) {
                loadPhotos();
            } else {
                // the camera tile still works without the gallery
                emptyTv.setText(R.string.ps_no_permission);
                emptyTv.setVisibility(View.VISIBLE);
            }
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

    /** The grid: an optional camera tile, then one square tile per image. */
    private class PhotoAdapter extends RecyclerView.Adapter<PhotoAdapter.Holder> {

        class Holder extends RecyclerView.ViewHolder {
            final ImageView image;
            final TextView camera;

            Holder(View item) {
                super(item);
                image = item.findViewById(R.id.ps_image);
                camera = item.findViewById(R.id.ps_camera);
            }
        }

        private int offset() {
            return showCamera ? 1 : 0;
        }

        @Override
        public int getItemCount() {
            return photos.size() + offset();
        }

        @NonNull
        @Override
        public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View item = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_photo_select, parent, false);
            int size = parent.getResources().getDisplayMetrics().widthPixels / SPAN;
            item.getLayoutParams().height = size;
            return new Holder(item);
        }

        @Override
        public void onBindViewHolder(@NonNull Holder holder, int position) {
            boolean cameraTile = position < offset();
            holder.camera.setVisibility(cameraTile ? View.VISIBLE : View.GONE);
            holder.image.setVisibility(cameraTile ? View.GONE : View.VISIBLE);
            if (cameraTile) {
                Glide.with(holder.image).clear(holder.image);
                holder.itemView.setOnClickListener(v -> onCameraClick());
                return;
            }
            String path = photos.get(position - offset());
            Glide.with(holder.image).load(new File(path)).centerCrop().into(holder.image);
            holder.itemView.setOnClickListener(v -> finishWith(path));
        }
    }
}
