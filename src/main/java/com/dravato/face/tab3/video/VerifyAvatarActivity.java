/*
 * Shows a round front-camera preview next to a given avatar image and asks a server whether a
 * captured face matches that avatar. The avatar path arrives as an Intent extra. onCreate builds
 * the views, then starts the camera if camera and storage permissions are held, or requests them.
 * Tapping the verify view saves a JPEG, shows it, and passes it with the avatar to verifyFace,
 * which calls the server on a background thread. A match broadcasts the avatar path and closes the
 * screen; anything else shows the failure state. The capture path is kept in temp_path so retry
 * can delete it and a newly picked avatar can be compared against it.
 */
package com.dravato.face.tab3.video;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Size;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageCapture;
import androidx.camera.core.ImageCaptureException;
import androidx.camera.core.Preview;
import androidx.camera.extensions.HdrImageCaptureExtender;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dravato.face.R;
import com.dravato.face.base.BaseActivity;
import com.dravato.face.widgets.photo.PhotoSelector;
import com.dravato.face.util.http.MHttp;
import com.dravato.face.base.util.BitmapUtil;
import com.dravato.face.util.DensityUtil;
import com.dravato.face.util.ScreenUtils;
import com.dravato.face.widgets.Loading;
import com.dravato.face.widgets.RotateTransformation;
import com.dravato.face.widgets.RoundPreview;
import com.bumptech.glide.Glide;
import com.google.common.util.concurrent.ListenableFuture;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public class VerifyAvatarActivity extends BaseActivity {

    private final String TAG = VerifyAvatarActivity.class.getSimpleName();
    private RoundPreview textureView;
    /**
     * Kept so the HDR extender configures the same builder that later builds the ImageCapture use
     * case.
     */
    private ImageCapture.Builder captureBuilder;
    private ProcessCameraProvider cameraProvider;
    /**
     * Avatar path from the Intent extra, replaced when the user picks another image; it is the
     * image compared and the one sent in the success broadcast.
     */
    private String upload_avatar = "";
    private static Activity makeActivity;
    /**
     * Single thread on which takePicture delivers its saved and error callbacks, so view work
     * inside them must be posted with runOnUiThread.
     */
    private Executor executor = Executors.newSingleThreadExecutor();
    /**
     * Matched in onRequestPermissionsResult to recognise the answer to this screen's request.
     */
    private int REQUEST_CODE_PERMISSIONS = 1001;
    /**
     * allPermissionsGranted requires every one of these three to be granted before the camera
     * starts.
     */
    private final String[] REQUIRED_PERMISSIONS = new String[]{"android.permission.CAMERA",
            "android.permission.WRITE_EXTERNAL_STORAGE",
            "android.permission.READ_EXTERNAL_STORAGE"};
    /**
     * The front camera is used both for the HDR availability check and for binding.
     */
    private CameraSelector cameraSelector = CameraSelector.DEFAULT_FRONT_CAMERA;

    /**
     * Stores the caller in a static field so it can serve as the context for the Intent, and
     * clears it once the screen is started; the avatar path travels as the "upload_avatar" extra
     * that initViews reads back.
     */
    public static void open(Activity makeActivity, String upload_avatar) {
        VerifyAvatarActivity.makeActivity = makeActivity;
        Intent intent = new Intent();
        intent.setClass(VerifyAvatarActivity.makeActivity, VerifyAvatarActivity.class);
        intent.putExtra("upload_avatar", upload_avatar);
        makeActivity.startActivity(intent);
        VerifyAvatarActivity.makeActivity = null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window = getWindow();
        window.setStatusBarColor(getResources().getColor(R.color.black));
        setContentView(R.layout.activity_face_verify);
        initViews();
        // When permissions are missing, the camera is started later from
        // onRequestPermissionsResult instead.
        if (allPermissionsGranted()) {
            startCamera();
        } else {
            ActivityCompat.requestPermissions(this, REQUIRED_PERMISSIONS, REQUEST_CODE_PERMISSIONS);
        }
    }

    private Loading loading;
    private TextView stateTv;

    private TextView verifyTv;
    private FrameLayout borderLayout;

    private ImageView avatarIv;
    ImageView headIv;
    private LinearLayout bottomLayout;

    /**
     * Must run before startCamera, because bindPreview uses textureView and sets the click
     * listener on verifyTv.
     */
    private void initViews() {
        loading = new Loading(this);
        // The dialog cannot be cancelled by the user; verifyFace dismisses it on every outcome,
        // including a JSON parse failure.
        loading.setCancelable(false);
        loading.setTitle("图片比对中");
        upload_avatar = getIntent().getStringExtra("upload_avatar");
        bottomLayout = findViewById(R.id.fl_bottom);
        findViewById(R.id.tv_back).setOnClickListener(v -> finish());
        stateTv = findViewById(R.id.tv_state);
        verifyTv = findViewById(R.id.tv_verify);
        borderLayout = findViewById(R.id.fl_border);
        headIv = findViewById(R.id.iv_head);
        // Resets the label and border to the prompt look, then opens a single-image picker with
        // request code 106, whose result is handled in onActivityResult.
        findViewById(R.id.fl_change).setOnClickListener(v -> {
            stateTv.setText("请将人脸放入识别框内");
            stateTv.setTextColor(Color.parseColor("#ffffff"));
            borderLayout.setBackgroundResource(R.drawable.verify_head_border);

            PhotoSelector.builder()
                    .setCrop(false)
                    .setSingle(true)
                    .setShowCamera(false)
                    .start(this, 106);
        });
        // Retry deletes the previous capture, hides its thumbnail, and brings back the bottom
        // panel showing the verify state instead of the failure state.
        findViewById(R.id.tv_retry).setOnClickListener(v -> {
            deleteFile();
            headIv.setVisibility(View.GONE);
            bottomLayout.setVisibility(View.VISIBLE);
            verifyLayout.setVisibility(View.VISIBLE);
            failLayout.setVisibility(View.GONE);

            stateTv.setText("请将人脸放入识别框内");
            stateTv.setTextColor(Color.parseColor("#ffffff"));
            borderLayout.setBackgroundResource(R.drawable.verify_head_border);
        });
        verifyLayout = findViewById(R.id.ll_state_verify);
        failLayout = findViewById(R.id.ll_state_fail);

        avatarIv = findViewById(R.id.iv_avatar);
        // The avatar image is only loaded when a non-empty path was passed in.
        if (!TextUtils.isEmpty(upload_avatar)) {
            Glide.with(this).load(upload_avatar).into(avatarIv);
        }

        textureView = findViewById(R.id.texture_view);
        // The 124dp radius is converted to pixels for the rounded preview.
        textureView.setRadius(DensityUtil.dip2px(this, 124));
    }

    /**
     * Callers come from the capture executor thread and from the main thread. The view changes are
     * therefore posted with runOnUiThread, and the blocking network call runs on a new thread.
     * Both images are compressed against the screen width, Base64-encoded, and sent in one
     * MHttp.verifyFace call.
     */
    final void verifyFace(String path) {
        runOnUiThread(() -> {
            bottomLayout.setVisibility(View.GONE);
            loading.show();
        });
        new Thread(() -> {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 2;
            byte[] faceBytes = BitmapUtil.compressBitmap(path, ScreenUtils.getScreenWidth(this));
            byte[] avatarBytes = BitmapUtil.compressBitmap(upload_avatar, ScreenUtils.getScreenWidth(this));

            // Base64.DEFAULT wraps the output with line breaks, so the server receives multi-line
            // strings.
            String faceBase64String = Base64.encodeToString(faceBytes, Base64.DEFAULT);
            String avatarBase64String = Base64.encodeToString(avatarBytes, Base64.DEFAULT);

            String result = MHttp.verifyFace(faceBase64String, avatarBase64String);
            Log.e(TAG, "result:" + result);
            try {
                // A reply that is not a JSON object, or that has no integer "code", throws
                // JSONException and goes to the catch branch below.
                JSONObject object = new JSONObject(result);
                int code = object.getInt("code");
                // Only a response code of 0 counts as a match; that deletes the capture, hands the
                // avatar path to the make screen (the camera_image broadcast) and closes the screen.
                boolean verify = code == 0;
                runOnUiThread(() -> {
                    loading.dismiss();

                    if (verify) {
                        deleteFile();
                        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("camera_image").putExtra("image", upload_avatar));
                        finish();
                    } else {
                        bottomLayout.setVisibility(View.VISIBLE);
                        verifyLayout.setVisibility(View.GONE);
                        failLayout.setVisibility(View.VISIBLE);

                        stateTv.setText("人脸验证不通过");
                        stateTv.setTextColor(Color.parseColor("#E34646"));
                        borderLayout.setBackgroundResource(R.drawable.verify_head_fail);
                    }
                });
            } catch (JSONException e) {
                // A parse failure shows the failure panel but leaves the label and border
                // unchanged.
                e.printStackTrace();
                runOnUiThread(() -> {
                    loading.dismiss();
                    bottomLayout.setVisibility(View.VISIBLE);
                    verifyLayout.setVisibility(View.GONE);
                    failLayout.setVisibility(View.VISIBLE);
                });
            }
        }).start();
    }

    /**
     * The bottom panel shows one of these at a time: the verify controls, or the failure controls
     * with retry.
     */
    private LinearLayout verifyLayout, failLayout;

    /**
     * Path of the latest capture, set in onImageSaved; it stays empty until the first photo is
     * taken.
     */
    String temp_path = "";

    /**
     * temp_path keeps its value after the delete, so onActivityResult checks isFile to tell
     * whether a capture still exists.
     */
    private void deleteFile() {
        File file = new File(temp_path);
        if (file.exists()) {
            file.delete();
        }
    }

    /**
     * The provider listener runs on the main executor, so bindPreview and its view work run on the
     * UI thread.
     */
    private void startCamera() {
        ListenableFuture<ProcessCameraProvider> providerFuture = ProcessCameraProvider.getInstance(this);
        providerFuture.addListener(() -> {
            try {
                cameraProvider = providerFuture.get();
                bindPreview(cameraProvider);
            } catch (ExecutionException e) {
            } catch (InterruptedException e) {
            }
        }, ContextCompat.getMainExecutor(this));
    }

    /**
     * Binds preview, analysis and capture to this activity's lifecycle, so the camera opens and
     * closes with the screen. It then makes verifyTv take a photo that starts the comparison.
     */
    void bindPreview(@NonNull ProcessCameraProvider cameraProvider) {
        Preview preview = new Preview.Builder().build();
        ImageAnalysis analysis = new ImageAnalysis.Builder().build();
        this.captureBuilder = new ImageCapture.Builder();
        // The extension must be enabled on the builder before build(), or the built ImageCapture
        // will not use HDR.
        HdrImageCaptureExtender extender = HdrImageCaptureExtender.create(this.captureBuilder);
        if (extender.isExtensionAvailable(cameraSelector)) {
            extender.enableExtension(cameraSelector);
        }

        // The display rotation is read once at bind time, so captured images use the orientation
        // the screen had then.
        int rotation = this.getWindowManager().getDefaultDisplay().getRotation();
        ImageCapture capture = this.captureBuilder.setTargetRotation(rotation).build();
        preview.setSurfaceProvider(this.textureView.createSurfaceProvider());
        cameraProvider.bindToLifecycle(this, cameraSelector, preview, analysis, capture);
        verifyTv.setOnClickListener(v -> {
            // Each tap writes a new file in the first external media directory, named by the
            // current time in milliseconds.
            File file = new File(this.getExternalMediaDirs()[0], System.currentTimeMillis() + ".jpg");
            ImageCapture.OutputFileOptions outputFileOptions = new ImageCapture.OutputFileOptions.Builder(file).build();
            capture.takePicture(outputFileOptions, executor, new ImageCapture.OnImageSavedCallback() {
                @Override
                public void onImageSaved(@NonNull ImageCapture.OutputFileResults outputFileResults) {
                    // The thumbnail and temp_path are set on the UI thread, while verifyFace is
                    // called directly with the file path, so it does not wait for temp_path to be
                    // assigned.
                    runOnUiThread(() -> {
                        headIv.setVisibility(View.VISIBLE);
                        temp_path = file.getPath();
                        Glide.with(VerifyAvatarActivity.this).load(temp_path)
                                .transform(new RotateTransformation(0)).into(headIv);
                    });

                    verifyFace(file.getPath());
                }

                @Override
                public void onError(@NonNull ImageCaptureException exception) {
                    // A failed capture is only logged; the screen stays in its current state.
                    exception.printStackTrace();
                }
            });
        });
    }

    /**
     * Returns false at the first permission that is not granted.
     */
    private boolean allPermissionsGranted() {
        for (String permission : this.REQUIRED_PERMISSIONS) {
            int state = ContextCompat.checkSelfPermission(this, permission);
            if (state != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }

        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @Size(
                                                   min = 1L
                                           ) @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // If the user refuses, the screen shows a toast and closes, since the camera cannot start
        // without the permissions.
        if (requestCode == REQUEST_CODE_PERMISSIONS) {
            if (allPermissionsGranted()) {
                startCamera();
            } else {
                Toast.makeText(
                        this,
                        "Permissions not granted by the user.",
                        Toast.LENGTH_SHORT
                ).show();
                finish();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Code 106 matches the picker started from the change button; only the first selected path
        // is used.
        if (requestCode == 106 && data != null) {
            ArrayList<String> result = data.getStringArrayListExtra("select_result");
            if (result != null && result.size() > 0) {
                String avatarPath = result.get(0);
                runOnUiThread(() -> {
                    upload_avatar = avatarPath;
                    Glide.with(this).load(upload_avatar).into(avatarIv);
                });
                // Compares the most recent capture with the newly chosen avatar without taking a
                // new photo; with no capture (none taken yet, or deleted by retry) it waits for one.
                if (new File(temp_path).isFile()) {
                    verifyFace(temp_path);
                }
            }
        }
    }
}
