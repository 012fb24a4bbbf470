/*
 * Plays one saved video in a loop over its cover image and lets members download it. initViews
 * reads the video_url and cover_url extras, loads the cover with Glide, and sets up the video
 * view. The cover is hidden on the first info event after the player is prepared. The download
 * button checks the key.isVip preference. Non-members get NoVipDialog, which leads to
 * MemberActivity. Members go through saveVideo, which downloads into the app's private video
 * folder while downloadListener drives DownloadDialog2. Playback is paused in onPause and started
 * in onResume.
 */
package com.dravato.face.base;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.MediaController;

import com.dravato.face.AppLoader;
import com.dravato.face.R;
import com.dravato.face.util.http.CallServer;
import com.dravato.face.util.SharePreferenceUtils;
import com.dravato.face.util.ToastUtil;
import com.dravato.face.base.widgets.AIVideoView;
import com.dravato.face.base.widgets.CreateSuccessDialog;
import com.dravato.face.widgets.DownloadDialog2;
import com.dravato.face.widgets.NoVipDialog;
import com.bumptech.glide.Glide;
import com.yanzhenjie.nohttp.Headers;
import com.yanzhenjie.nohttp.NoHttp;
import com.yanzhenjie.nohttp.download.DownloadListener;
import com.yanzhenjie.nohttp.download.DownloadRequest;

import java.io.File;

/**
 * 我的录制视频 详情
 */
public class MyVideoDetailActivity extends Activity {

    private ImageView backIv;
    private AIVideoView videoView;
    private FrameLayout downloadLayout;
    /**
     * Both strings are replaced in initViews by the launching intent's extras.
     */
    private String videoUrl = "";
    private String cover_path = "";
    private ImageView coverIv;
    private DownloadDialog2 downloadDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_detail);
        initViews();
    }

    private void initViews() {
        videoUrl = getIntent().getStringExtra("video_url");
        cover_path = getIntent().getStringExtra("cover_url");
        coverIv = findViewById(R.id.iv_cover);
        // Glide is given the application context, so the load follows the application's lifecycle
        // rather than this activity's.
        Glide.with(AppLoader.applicationContext).load(cover_path).into(coverIv);
        downloadLayout = findViewById(R.id.fl_download);
        downloadLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The preference is read on every click, so a membership gained in MemberActivity
                // takes effect on the next tap.
                if (!SharePreferenceUtils.getBoolean("key.isVip")) {
                    NoVipDialog noVipDialog = new NoVipDialog(MyVideoDetailActivity.this);
                    noVipDialog.setCancelable(false);
                    noVipDialog.setClick(view1 -> openMember());
                    noVipDialog.show();
                } else {
                    saveVideo();
                }
            }
        });
        backIv = findViewById(R.id.iv_back);
        backIv.setOnClickListener(view -> finish());
        videoView = findViewById(R.id.video);
        MediaController mediaController = new MediaController(this);
        // The controller is attached but invisible, so no playback controls appear.
        mediaController.setVisibility(View.INVISIBLE);
        videoView.setMediaController(mediaController);
        videoView.setVideoURI(Uri.parse(videoUrl));
        videoView.requestFocus();
        // Restarting on completion makes the video loop for as long as the screen is open.
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                videoView.start();
            }
        });
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                // This listener is registered only once the player is prepared. Any info event it
                // receives clears the view's background and hides the cover. Returning false
                // reports the event as unhandled.
                videoView.setOnInfoListener(new MediaPlayer.OnInfoListener() {
                    @Override
                    public boolean onInfo(MediaPlayer mp, int what, int extra) {
                        videoView.setBackgroundColor(Color.TRANSPARENT);
                        coverIv.setVisibility(View.GONE);
                        return false;
                    }
                });
            }
        });
    }

    private void openMember() {
        Intent intent = new Intent();
        intent.setClass(this, MemberActivity.class);
        startActivity(intent);
    }

    @Override
    protected void onPause() {
        super.onPause();
        videoView.pause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onResume also runs right after onCreate, so this call is what first starts playback.
        videoView.start();
    }

    private void saveVideo() {
        File appDir = getFilesDir();
        File videoDir = new File(appDir, "video");
        // Creates a video folder under the app's private files directory if it is missing; the
        // download is written there.
        if (!videoDir.exists()) {
            videoDir.mkdirs();
        }
        // The dialog is created on the first download and reused on later ones.
        if (downloadDialog == null) {
            downloadDialog = new DownloadDialog2(MyVideoDetailActivity.this);
            downloadDialog.setCancelable(false);
        }
        downloadDialog.show();

        DownloadRequest downloadRequest = NoHttp.createDownloadRequest(videoUrl, videoDir.getPath(), true);
        // The value 1 comes back as `what` in every listener callback, but the listener does not
        // read it.
        CallServer.getInstance().downloadRequest(1, downloadRequest, downloadListener);
    }

    /**
     * Each callback that touches a dialog posts to the UI thread, so UI work runs on the main
     * thread whichever thread delivers it.
     */
    private DownloadListener downloadListener = new DownloadListener() {
        @Override
        public void onDownloadError(int what, Exception e) {
            MyVideoDetailActivity.this.runOnUiThread(() -> {
                downloadDialog.dismissDialog();
                ToastUtil.toastShortMessage("下载失败,请稍后重试");
            });
        }

        @Override
        public void onStart(int what, boolean isResume, long beforeLength, Headers headers, long allCount) {

        }

        @Override
        public void onProgress(int what, int progress, long fileCount, long speed) {
            MyVideoDetailActivity.this.runOnUiThread(() -> {
                downloadDialog.setProgress(progress);
            });
        }

        @Override
        public void onFinish(int what, String filePath) {
            // Closes the progress dialog and shows a success dialog whose button finishes this
            // screen.
            MyVideoDetailActivity.this.runOnUiThread(() -> {
                downloadDialog.dismissDialog();
                CreateSuccessDialog successDialog = new CreateSuccessDialog(MyVideoDetailActivity.this);
                successDialog.setCancelable(false);
                successDialog.setClick(view -> finish());
                successDialog.show();
            });
        }

        @Override
        public void onCancel(int what) {

        }
    };
}
