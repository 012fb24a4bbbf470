/*
 * Shows a result image from the "image_url" intent extra and lets the user save it. Glide loads
 * the URL as a bitmap behind a non-cancelable loading dialog, and once it arrives the ImageView is
 * resized so the image fits the screen with its aspect ratio kept. Tapping the download area calls
 * saveImage. That either reports success at once when a file of the same name is already in the
 * app's external media directory, or starts a NoHttp download through CallServer whose
 * downloadListener dismisses the dialog and reports the outcome.
 */
package com.dravato.face.ui.fragment.tab1.activities;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.dravato.face.AppLoader;
import com.dravato.face.R;
import com.dravato.face.ui.activities.BaseActivity;
import com.dravato.face.util.ScreenUtils;
import com.dravato.face.util.ToastUtil;
import com.dravato.face.util.Util;
import com.dravato.face.util.http.CallServer;
import com.dravato.face.widgets.Loading;
import com.dravato.face.widgets.TipsDialog;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.yanzhenjie.nohttp.Headers;
import com.yanzhenjie.nohttp.NoHttp;
import com.yanzhenjie.nohttp.download.DownloadListener;
import com.yanzhenjie.nohttp.download.DownloadRequest;

import java.io.File;

public class ImageCompleteActivity extends BaseActivity {

    /**
     * Overwritten in initViews by the "image_url" extra, which is null when the extra is missing.
     */
    private String image_url = "";
    private ImageView photoIv;
    private TextView backTv;
    private FrameLayout downloadLayout;
    private Loading loading;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestFeature must come before setContentView, which is why the window is set up here
        // first.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        getWindow().setStatusBarColor(Color.TRANSPARENT);
        setContentView(R.layout.activity_model_create_complete);
        initViews();
    }

    private void initViews() {
        // Non-cancelable, so it stays until a Glide or download callback dismisses it.
        loading = new Loading(this);
        loading.setCancelable(false);
        loading.setTitle("图片加载中");
        loading.show();
        image_url = getIntent().getStringExtra("image_url");
        backTv = findViewById(R.id.tv_back);
        backTv.setOnClickListener((view) -> {
            finish();
        });
        photoIv = findViewById(R.id.iv_photo);
        downloadLayout = findViewById(R.id.fl_download);
        downloadLayout.setOnClickListener((view) -> {
            // Disabled at once so a second tap cannot start another save while one runs; only the
            // download error path enables it again.
            downloadLayout.setEnabled(false);
            saveImage();
        });
        Glide.with(this)
                .asBitmap()
                .load(image_url)
                .listener(new RequestListener<Bitmap>() {
                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                        loading.dismiss();
                        ToastUtil.toastShortMessage("图片加载失败");
                        // Returning false lets Glide go on to handle the failure on photoIv as
                        // usual.
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target,
                                                   DataSource dataSource, boolean isFirstResource) {
                        loading.dismiss();
                        int imgWidth = resource.getWidth();
                        int imgHeight = resource.getHeight();

                        int screenWidth = ScreenUtils.getScreenWidth(ImageCompleteActivity.this);
                        int screenHeight = ScreenUtils.getScreenHeight(ImageCompleteActivity.this);

                        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) photoIv.getLayoutParams();

                        // Height is checked first. For example, a 1000x4000 image on a 1080x2340
                        // screen gets 2340 high and 2340*1000/4000 = 585 wide; when that width is
                        // still wider than the screen, the width branch below fits it instead.
                        if (imgHeight > screenHeight && screenHeight * imgWidth / imgHeight <= screenWidth) {
                            int realWidth = screenHeight * imgWidth / imgHeight;
                            params.height = screenHeight;
                            params.width = realWidth;
                        } else if (imgWidth > screenWidth) {
                            int realHeight = screenWidth * imgHeight / imgWidth;
                            params.width = screenWidth;
                            params.height = realHeight;
                        } else {
                            // Images that fit the screen both ways are shown at their own pixel
                            // size, without scaling up.
                            params.height = imgHeight;
                            params.width = imgWidth;
                        }
                        photoIv.setLayoutParams(params);
                        // false lets Glide still set the bitmap into photoIv after the size
                        // change.
                        return false;
                    }
                })
                .into(photoIv);
    }

    private void saveImage() {
        // The app's first external media directory, obtained from the application context; the
        // existence check looks there for the name Util.getFileName derives from the URL.
        File mPicFile = AppLoader.applicationContext.getExternalMediaDirs()[0];
        File outFile = new File(mPicFile, Util.getFileName(image_url));
        if (outFile.exists()) {
            // An existing file is reported as saved without downloading again.
            TipsDialog dialog = new TipsDialog(this);
            dialog.setCancelable(false);
            dialog.setContent("保存成功");
            dialog.show(1500);
        } else {
            loading.setTitle("正在保存图片");
            loading.show();
            // The loading dialog stays up until downloadListener's onFinish or onDownloadError
            // dismisses it; what 1 is the id those callbacks receive.
            DownloadRequest downloadRequest = NoHttp.createDownloadRequest(image_url, mPicFile.getPath(), true);
            CallServer
                    .getInstance()
                    .downloadRequest(1, downloadRequest, downloadListener);
        }
    }

    /**
     * Callbacks that touch views post their work with runOnUiThread, and each checks isDestroyed
     * first because the download can outlive the screen.
     */
    private DownloadListener downloadListener = new DownloadListener() {
        @Override
        public void onStart(int what, boolean isResume, long beforeLength, Headers headers, long allCount) {

        }

        @Override
        public void onProgress(int what, int progress, long fileCount, long speed) {

        }

        @Override
        public void onFinish(int what, String filePath) {
            runOnUiThread(() -> {
                // The screen may be gone by now: the file is saved, but no dialog can show.
                if (!isDestroyed()) {
                    loading.dismiss();
                    TipsDialog dialog = new TipsDialog(ImageCompleteActivity.this);
                    dialog.setCancelable(false);
                    dialog.setContent("保存成功");
                    dialog.show(1500);
                }
                // The path is logged and passed to Util.refreshMedia even when the screen is
                // already destroyed.
                Log.e("AA", "保存照片路径:" + filePath);
                Util.refreshMedia(filePath);
            });
        }

        @Override
        public void onDownloadError(int what, Exception exception) {
            runOnUiThread(() -> {
                if (isDestroyed()) {
                    return;
                }
                loading.dismiss();
                // let the user retry the save
                downloadLayout.setEnabled(true);
                ToastUtil.toastShortMessage("下载失败,请稍后重试");
            });
        }

        @Override
        public void onCancel(int what) {

        }
    };
}
