package com.dravato.face.widgets.photo;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.MediaScannerConnection;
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

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.exifinterface.media.ExifInterface;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.dravato.face.R;
import com.dravato.face.widgets.cropper.CropImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Picker screen started by {@link PhotoSelector}: the device's images, newest first, in a grid.
 * A pick (or the confirm button when several may be picked) returns RESULT_OK with the paths under
 * {@link PhotoSelector#SELECT_RESULT}; back returns RESULT_CANCELED.
 */
public class PhotoSelectActivity extends AppCompatActivity {

    static final String EXTRA_CROP = "crop";
    static final String EXTRA_SINGLE = "single";
    static final String EXTRA_SHOW_CAMERA = "show_camera";

    private static final int SPAN = 4;
    private static final int REQ_READ = 1;
    private static final int REQ_CAMERA_PERMISSION = 2;
    private static final int REQ_CAMERA = 3;
    private static final int MAX_CROP_SIDE = 2048;

    private final List<String> photos = new ArrayList<>();
    private final ArrayList<String> selected = new ArrayList<>();
    private boolean crop, single, showCamera;
    private TextView emptyTv, confirmTv;
    private View cropPanel;
    private CropImageView cropView;
    private OnBackPressedCallback cropBack;
    private File cameraFile;
    private final PhotoAdapter adapter = new PhotoAdapter();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_select);
        setResult(RESULT_CANCELED);
        crop = getIntent().getBooleanExtra(EXTRA_CROP, false);
        single = getIntent().getBooleanExtra(EXTRA_SINGLE, true);
        showCamera = getIntent().getBooleanExtra(EXTRA_SHOW_CAMERA, true);
        if (savedInstanceState != null && savedInstanceState.getString("camera_file") != null) {
            cameraFile = new File(savedInstanceState.getString("camera_file"));
        }

        findViewById(R.id.ps_back).setOnClickListener(v -> finish());
        confirmTv = findViewById(R.id.ps_confirm);
        confirmTv.setVisibility(single ? View.GONE : View.VISIBLE);
        confirmTv.setOnClickListener(v -> {
            if (!selected.isEmpty()) {
                finishWith(new ArrayList<>(selected));
            }
        });
        emptyTv = findViewById(R.id.ps_empty);
        RecyclerView list = findViewById(R.id.ps_list);
        list.setLayoutManager(new GridLayoutManager(this, SPAN));
        list.setAdapter(adapter);

        cropPanel = findViewById(R.id.ps_crop_panel);
        cropView = findViewById(R.id.ps_crop_view);
        findViewById(R.id.ps_crop_cancel).setOnClickListener(v -> hideCrop());
        findViewById(R.id.ps_crop_done).setOnClickListener(v -> saveCrop());
        cropBack = new OnBackPressedCallback(false) {
            @Override
            public void handleOnBackPressed() {
                hideCrop();
            }
        };
        getOnBackPressedDispatcher().addCallback(this, cropBack);

        String read = Build.VERSION.SDK_INT >= 33 ? Manifest.permission.READ_MEDIA_IMAGES
                : Manifest.permission.READ_EXTERNAL_STORAGE;
        if (granted(read)) {
            loadPhotos();
        } else {
            ActivityCompat.requestPermissions(this, new String[]{read}, REQ_READ);
        }
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        if (cameraFile != null) {
            outState.putString("camera_file", cameraFile.getPath());
        }
    }

    private boolean granted(String permission) {
        return ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /** Reads the image paths off the main thread; newest first. */
    private void loadPhotos() {
        new Thread(() -> {
            List<String> found = queryPhotos();
            runOnUiThread(() -> {
                if (isFinishing() || isDestroyed()) {
                    return;
                }
                photos.clear();
                photos.addAll(found);
                adapter.notifyDataSetChanged();
                emptyTv.setText(R.string.ps_empty);
                emptyTv.setVisibility(photos.isEmpty() ? View.VISIBLE : View.GONE);
            });
        }).start();
    }

    private List<String> queryPhotos() {
        List<String> paths = new ArrayList<>();
        List<Long> dates = new ArrayList<>();
        String[] columns = {MediaStore.Images.Media.DATA, MediaStore.Images.Media.DATE_ADDED};
        try (Cursor c = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, columns,
                MediaStore.Images.Media.SIZE + ">0", null, MediaStore.Images.Media.DATE_ADDED + " DESC")) {
            if (c == null) {
                return paths;
            }
            int pathCol = c.getColumnIndex(MediaStore.Images.Media.DATA);
            int dateCol = c.getColumnIndex(MediaStore.Images.Media.DATE_ADDED);
            while (pathCol >= 0 && c.moveToNext()) {
                String path = c.getString(pathCol);
                if (path == null || !new File(path).isFile()) {
                    continue;
                }
                long date = dateCol >= 0 ? c.getLong(dateCol) : 0;
                // insert in date order too, in case a provider ignored the sort order
                int i = dates.size();
                while (i > 0 && dates.get(i - 1) < date) {
                    i--;
                }
                dates.add(i, date);
                paths.add(i, path);
            }
        } catch (RuntimeException e) {
            // no media provider or no permission: an empty grid
        }
        return paths;
    }

    private void onPhotoClick(String path, int position) {
        if (!single) {
            if (!selected.remove(path)) {
                selected.add(path);
            }
            confirmTv.setText(selected.isEmpty() ? getString(R.string.ps_confirm)
                    : getString(R.string.ps_confirm_count, selected.size()));
            adapter.notifyItemChanged(position);
        } else if (crop) {
            showCrop(path);
        } else {
            ArrayList<String> result = new ArrayList<>();
            result.add(path);
            finishWith(result);
        }
    }

    private void finishWith(ArrayList<String> paths) {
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
        MediaScannerConnection.scanFile(this, new String[]{path}, null, null);
        if (single && crop) {
            showCrop(path);
        } else {
            ArrayList<String> result = new ArrayList<>();
            result.add(path);
            finishWith(result);
        }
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

    private void showCrop(String path) {
        Bitmap bitmap = decodeUpright(path);
        if (bitmap == null) {
            toast(R.string.ps_crop_failed);
            return;
        }
        cropView.setImageBitmap(bitmap);
        cropPanel.setVisibility(View.VISIBLE);
        cropBack.setEnabled(true);
    }

    private void hideCrop() {
        cropPanel.setVisibility(View.GONE);
        cropBack.setEnabled(false);
    }

    /** Writes the crop to a JPEG in the cache and returns its path. */
    private void saveCrop() {
        Bitmap out = cropView.getCroppedImage();
        File file = new File(getCacheDir(), "crop_" + System.currentTimeMillis() + ".jpg");
        try (FileOutputStream os = new FileOutputStream(file)) {
            if (out == null || !out.compress(Bitmap.CompressFormat.JPEG, 90, os)) {
                throw new IOException("crop failed");
            }
        } catch (IOException e) {
            toast(R.string.ps_crop_failed);
            return;
        }
        ArrayList<String> result = new ArrayList<>();
        result.add(file.getPath());
        finishWith(result);
    }

    /** Decodes at most MAX_CROP_SIDE pixels a side, turned as its EXIF orientation says. */
    private static Bitmap decodeUpright(String path) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, opts);
        int sample = 1;
        while (Math.max(opts.outWidth, opts.outHeight) / sample > MAX_CROP_SIDE) {
            sample *= 2;
        }
        opts = new BitmapFactory.Options();
        opts.inSampleSize = sample;
        Bitmap bitmap = BitmapFactory.decodeFile(path, opts);
        if (bitmap == null) {
            return null;
        }
        int degrees = 0;
        try {
            degrees = new ExifInterface(path).getRotationDegrees();
        } catch (IOException e) {
            // no EXIF: as is
        }
        if (degrees == 0) {
            return bitmap;
        }
        Matrix m = new Matrix();
        m.postRotate(degrees);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
    }

    private void toast(int resId) {
        Toast.makeText(this, resId, Toast.LENGTH_SHORT).show();
    }

    /** The grid: an optional camera tile, then one square tile per image. */
    private class PhotoAdapter extends RecyclerView.Adapter<PhotoAdapter.Holder> {

        class Holder extends RecyclerView.ViewHolder {
            final ImageView image;
            final ImageView check;
            final TextView camera;

            Holder(View item) {
                super(item);
                image = item.findViewById(R.id.ps_image);
                check = item.findViewById(R.id.ps_check);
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
            holder.check.setVisibility(View.GONE);
            if (cameraTile) {
                Glide.with(holder.image).clear(holder.image);
                holder.itemView.setOnClickListener(v -> onCameraClick());
                return;
            }
            String path = photos.get(position - offset());
            Glide.with(holder.image).load(new File(path)).centerCrop().into(holder.image);
            if (!single) {
                holder.check.setVisibility(View.VISIBLE);
                holder.check.setImageResource(selected.contains(path)
                        ? android.R.drawable.checkbox_on_background : android.R.drawable.checkbox_off_background);
            }
            holder.itemView.setOnClickListener(v -> onPhotoClick(path, holder.getBindingAdapterPosition()));
        }
    }
}
