/*
 * Shows a live preview from the android.hardware.Camera API and turns one shot into a saved JPEG
 * that is passed on to the next screen. onResume opens the default camera, and the SurfaceHolder
 * callback starts, restarts and releases the preview as the surface changes; onPause also releases
 * it. The camera and cameraPosition fields are shared by the preview, the front/back switch and
 * the picture callback. The shutter runs autofocus first, then takes the picture. pictureCallback
 * rotates the image, shows the framed part in headIv, saves the full image to a temp file, and
 * then either starts the activity named by the "to_intent" extra or sends the image in a local
 * "camera_image" broadcast.
 */
package com.dravato.face.base;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dravato.face.R;
import com.dravato.face.util.BackgroundTasks;
import com.dravato.face.base.util.BitmapUtil;
import com.dravato.face.base.util.CameraUtils;
import com.dravato.face.util.ScreenUtils;
import com.dravato.face.widgets.CircleImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class AICameraActivity extends Activity {
    private SurfaceHolder holder;
    private Camera camera = null;
    private final static int FRONT = 1;
    private final static int BACK = 2;
    /**
     * Holds FRONT (1) or BACK (2); it stays -1 only until initViews sets BACK.
     */
    private int cameraPosition = -1;
    private ImageView cutIv, flashIv;
    private boolean previewRunning = false;
    private ImageView shootIv;
    private ImageView closeIv;
    private CircleImageView headIv;
    /**
     * Read from the "to_intent" extra. Null or empty means the photo goes out as a local broadcast
     * instead of starting an activity.
     */
    private String toIntent = "";
    ImageView borderIv;
    SurfaceView surfaceView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ai_camera);
        initViews();
    }

    private void initViews() {
        toIntent = getIntent().getStringExtra("to_intent");
        surfaceView = findViewById(R.id.surfaceView);
        closeIv=findViewById(R.id.iv_close);
        shootIv=findViewById(R.id.iv_shoot);
        headIv=findViewById(R.id.iv_head);
        borderIv=findViewById(R.id.iv_border);
        closeIv.setOnClickListener(v -> {
            finish();
        });
        shootIv.setOnClickListener(v -> {
            takePhoto();
        });
        surfaceView.setOnClickListener(v -> {
            camera.autoFocus(null);
        });
        holder = surfaceView.getHolder();
        holder.setKeepScreenOn(true);
        holder.addCallback(callback);
        cutIv = findViewById(R.id.iv_cut);
        cutIv.setOnClickListener(v -> {
            // switch between front and back camera
            try {
                changeCamera();
            } catch (IOException e) {
                e.printStackTrace();
            }
        });

        flashIv = findViewById(R.id.iv_flash);
        flashIv.setOnClickListener(v -> {
            // toggle the torch
            boolean flashOn = false;
            if (CameraUtils.hasFlash(AICameraActivity.this)) {
                if (camera != null) {
                    Camera.Parameters parameters = camera.getParameters();
                    if (parameters.getFlashMode().equals(Camera.Parameters.FLASH_MODE_OFF)) {
                        parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                        camera.setParameters(parameters);
                        flashOn = true;
                    } else {
                        parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                        camera.setParameters(parameters);
                        flashOn = false;
                    }

                }
                // When the device has a flash but no camera is open, flashOn stays false and the
                // icon shows off.
                flashIv.setBackgroundResource(flashOn ? R.mipmap.camera_icon_flash_s : R.mipmap.camera_icon_flash_n);
            }
        });
        cameraPosition = BACK;
    }


    /**
     * Swaps front and back. The open camera is stopped and released first, because the next one is
     * opened only after that. With no camera of the other facing, the released one opens again.
     */
    private void changeCamera() throws IOException {
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.lock();
            camera.release();
            camera = null;
        }
        if (cameraPosition == FRONT) {
            camera = openCamera(BACK);
        } else if (cameraPosition == BACK) {
            camera = openCamera(FRONT);
        }
        // Example: the back camera is open and there is no front camera. openCamera(FRONT) sets
        // cameraPosition to FRONT and returns null, so this line calls openCamera(BACK), which
        // reopens the back camera and sets cameraPosition to BACK again.
        if (camera == null) {
            camera = openCamera(cameraPosition == FRONT ? BACK : FRONT);
        }
        camera.setPreviewDisplay(holder);
        camera.startPreview();
    }

    private Camera.PictureCallback pictureCallback = (data, camera) -> {
        // data is the JPEG from takePicture. It is rotated 270 degrees for the front camera and 90
        // degrees for the back camera, so a 1920x1080 capture becomes 1080x1920.
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
        Matrix mtx = new Matrix();
        if (cameraPosition == FRONT) {
            Log.e("AIC","前置摄像头 旋转270");
            mtx.setRotate(270);
        }
        if (cameraPosition == BACK) {
            Log.e("AIC","前置摄像头 旋转90");
            mtx.setRotate(90);
        }
        //创建新的图片
        bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), mtx, true);
        // Only headIv gets the cropped part. The bytes saved below come from the whole rotated
        // bitmap. cropImage also schedules finish() 500 ms later, so this screen closes shortly
        // after the next one is started.
        cropImage(bitmap);
        byte[] bitmapByte = getBitmapByte(bitmap);
        String savePath=saveFile(bitmapByte);
        if (TextUtils.isEmpty(savePath)) {
            return; // the photo could not be saved: nothing to pass on
        }
        Intent intent=new Intent();
        if(!TextUtils.isEmpty(toIntent)){
            if(toIntent.equals("PhotoCutPreviewActivity")){
                intent.setClass(AICameraActivity.this, PhotoCutPreviewActivity.class);
                intent.putExtra("photo_path",savePath);
                startActivity(intent);
            }else if(toIntent.equals("PhotoCartonActivity")){
                intent.setClass(AICameraActivity.this, PhotoCartonActivity.class);
                intent.putExtra("photo_path",savePath);
                startActivity(intent);
            }
        }else{
            intent.setAction("camera_image");
            // The broadcast carries what BitmapUtil.compressBitmap returns for the saved file,
            // sized against the screen width.
            intent.putExtra("image",BitmapUtil.compressBitmap(savePath,(float) ScreenUtils.getScreenWidth(AICameraActivity.this)));
            LocalBroadcastManager.getInstance(AICameraActivity.this).sendBroadcast(intent);
        }
    };

    /**
     * The scan keeps the last camera index of each facing. cameraPosition is set to type even when
     * no such camera exists and null is returned; changeCamera depends on that to fall back.
     */
    private Camera openCamera(int type) {
        int frontIndex = -1;
        int backIndex = -1;
        int cameraCount = Camera.getNumberOfCameras();
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int cameraIndex = 0; cameraIndex < cameraCount; cameraIndex++) {
            Camera.getCameraInfo(cameraIndex, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                frontIndex = cameraIndex;
            } else if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                backIndex = cameraIndex;
            }
        }
        cameraPosition = type;
        Camera camera;
        if (type == FRONT && frontIndex != -1) {
            camera = Camera.open(frontIndex);
            // The same 90 degree display orientation is used for both facings; the picture
            // callback applies the matching rotation to the captured image.
            camera.setDisplayOrientation(90);
        } else if (type == BACK && backIndex != -1) {
            camera = Camera.open(backIndex);
            camera.setDisplayOrientation(90);
        } else {
            camera = null;
        }
        return camera;
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (null == camera) {
            camera = Camera.open();
            // Camera.open() is the back camera, also after a pause on the front one.
            cameraPosition = BACK;
            if (null != holder) {
                startPreview();
            }
        }
    }

    private void setCropLayout() {
        surfaceView.setVisibility(View.GONE);
    }

    /**
     * borderIv's edges are turned into fractions of surfaceView's size and then applied to the
     * bitmap, so the two views must share one coordinate space. Example: surface 1000x2000 and
     * border 100,400 to 900,1200 give fractions 0.1, 0.2, 0.9 and 0.6; on a 1500x3000 bitmap that
     * crops from x 150, y 600, 1200 wide and 1200 high.
     */
    private void cropImage(Bitmap bitmap) {
        float x = borderIv.getLeft();
        float y = borderIv.getTop();
        float right = borderIv.getRight();
        float bottom = borderIv.getBottom();
        float scaleX = x / surfaceView.getWidth();
        float scaleY = y / surfaceView.getHeight();
        float scaleRight = right / surfaceView.getWidth();
        float scaleBottom = bottom / surfaceView.getHeight();
        Bitmap croppedBitmap = Bitmap.createBitmap(bitmap,
                (int) (bitmap.getWidth() * scaleX), (int) (bitmap.getHeight() * scaleY),
                (int) (bitmap.getWidth() * (scaleRight - scaleX)), (int) (bitmap.getHeight() * (scaleBottom - scaleY)));

        // runOnUiThread runs the update at once on the main thread, or posts it there from any
        // other thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                headIv.setImageBitmap(croppedBitmap);
            }
        });
        BackgroundTasks.getInstance().postDelayed(() -> {
            finish();
        },500);
    }

    @Override
    protected void onPause() {
        super.onPause();
        releaseCamera();
    }

    /**
     * This is called from both onPause and surfaceDestroyed. Setting camera to null makes the
     * second call do nothing, and lets onResume open a camera again.
     */
    private void releaseCamera() {
        if (null != camera) {
            camera.stopPreview();
            camera.setPreviewCallback(null);
            camera.release();
            camera = null;
        }
    }

    private void startPreview() {
        // The camera held (from onResume or a switch) keeps previewing; one is opened only when
        // none is held.
        if (camera == null) {
            camera = Camera.open();
        }
        try {
            camera.setPreviewDisplay(surfaceView.getHolder());
            camera. setDisplayOrientation(90);

            camera.startPreview();
            previewRunning = true;
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private SurfaceHolder.Callback callback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            startPreview();
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            // The running preview is stopped, and startPreview binds the resized surface again and
            // restarts the preview on the camera already held.
            camera.stopPreview();
            startPreview();
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            releaseCamera();
        }
    };

    /**
     * File.createTempFile puts the file in the default temporary directory, not in the logged
     * cache path. On an IOException the empty path is returned, and pictureCallback treats that as
     * a failed save.
     */
    private String saveFile(byte[] data) {
        String path ="" ;
        try {
            Log.e("照相","my_path:"+getCacheDir().getAbsolutePath());
            File file =  File.createTempFile("img", ".jpg");
            FileOutputStream fos = new FileOutputStream(file);
            try {
                fos.write(data);
                fos.flush();
            } finally {
                fos.close();
            }
            Log.e("照相","path:"+file.getAbsolutePath());
            return file.getAbsolutePath();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return path;
    }
    private void takePhoto() {
        // The picture is taken only if autofocus reports success. When focus fails, nothing
        // happens and the user has to press the shutter again.
        camera.autoFocus((success, camera) -> {
            if (success) {
                camera.takePicture(null, null, pictureCallback);
            }
        });
    }

    private byte[] getBitmapByte(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Compresses as JPEG at quality 100. Closing a ByteArrayOutputStream does not clear its
        // buffer, so toByteArray still returns the data.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        try {
            out.flush();
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return out.toByteArray();
    }
}
