/*
 * Plays a finished generated video in a looping full-screen player over its cover image and offers
 * to save it. Non-VIP users get a membership dialog after pop_time ms, or at once when they tap
 * download. Cancelling that dialog shrinks the video into a centred frame, and the membership
 * button restores full size. Returning from the membership screen shows the dialog again if the
 * user is still not VIP. VIP users download the video into the app's first external media
 * directory, with progress shown and a tip on completion. On start it finishes the screen held in
 * Constant.makeActivity.
 */
package com.dravato.face.ui.fragment.tab2.activities;

import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.dravato.face.AppLoader;
import com.dravato.face.R;
import com.dravato.face.ui.fragment.tab2.video.adapter.Tiktok2Adapter;
import com.dravato.face.ui.fragment.tab2.video.render.TikTokRenderViewFactory;
import com.dravato.face.ui.fragment.tab2.video.widgets.TikTokController;
import com.dravato.face.base.MemberActivity;
import com.dravato.face.util.Constant;
import com.dravato.face.util.DensityUtil;
import com.dravato.face.util.SharePreferenceUtils;
import com.dravato.face.util.ToastUtil;
import com.dravato.face.util.Util;
import com.dravato.face.util.http.CallServer;
import com.dravato.face.util.swipe.SwipeHelper;
import com.dravato.face.widgets.DownloadDialog2;
import com.dravato.face.widgets.NoVipDialog;
import com.dravato.face.widgets.TipsDialog;
import com.bumptech.glide.Glide;
import com.yanzhenjie.nohttp.Headers;
import com.yanzhenjie.nohttp.NoHttp;
import com.yanzhenjie.nohttp.download.DownloadListener;
import com.yanzhenjie.nohttp.download.DownloadRequest;

import java.io.File;

import xyz.doikki.videoplayer.player.VideoView;

/**
 * The player is kept in the inherited mVideoView, which this class creates in initVideoView; the
 * pause and resume overrides rely on it existing.
 */
public class MakeCompleteActivity extends BaseActivity<VideoView> {
    private FrameLayout containerLayout;
    private Tiktok2Adapter.ViewHolder viewHolder;
    private FrameLayout bottomLayout, downloadLayout;
    private FrameLayout leaveLayout;
    private NoVipDialog noVipDialog;
    private DownloadDialog2 downloadDialog;
    private String video_url = "";
    /**
     * Delay in milliseconds before the automatic non-VIP dialog; it is replaced by the intent
     * extra, which itself falls back to 4000.
     */
    private int pop_time = 4000;
    /**
     * Holds the pending automatic dialog. Reject and onDestroy clear it and set it to null, so
     * every later use checks for null first.
     */
    private Handler handler = new Handler();
    /**
     * Set when the membership screen is opened; onResume reads it once to decide whether to show
     * the dialog again, then resets it.
     */
    private boolean buyBack_needShow = false;

    @Override
    protected int getLayoutResId() {
        return R.layout.tab2_make_complete_activity;
    }

    @Override
    protected int getTitleResId() {
        return R.string.app_name;
    }

    @Override
    protected void initView() {
        super.initView();
        setStatusBarTransparent();

        // Closes the screen stored in the shared static field and drops that reference, so the
        // static field does not keep a finished activity alive.
        if (Constant.makeActivity != null) {
            Constant.makeActivity.finish();
            Constant.makeActivity = null;
        }
        // A missing extra gives null here; the download click tests it with TextUtils.isEmpty,
        // which treats null and "" alike.
        video_url = getIntent().getStringExtra("video_url");
        pop_time = getIntent().getIntExtra("pop_time", 4000);

        findViewById(R.id.iv_back).setOnClickListener(view -> finish());
        // Reject also cancels the pending timed dialog and nulls the handler, so no dialog is
        // posted on a closing screen.
        findViewById(R.id.iv_reject).setOnClickListener(view -> {
            if (Constant.makeActivity != null) {
                Constant.makeActivity.finish();
                Constant.makeActivity = null;
            }
            if (handler != null) {
                handler.removeCallbacksAndMessages(null);
                handler = null;
            }
            finish();
        });
        // Opens membership and also undoes the shrunken retain layout, so the video is full size
        // when the user comes back.
        findViewById(R.id.iv_open).setOnClickListener(view -> {
            openMember();
            resetVideoSize();
        });
        containerLayout = findViewById(R.id.container);
        initVideoView();

        bottomLayout = findViewById(R.id.fl_bottom);
        leaveLayout = findViewById(R.id.fl_leave);
        downloadLayout = findViewById(R.id.fl_download);
        // Taps while the URL is empty do nothing. Non-VIP users lose the pending timed popup
        // because the dialog is shown right away instead.
        downloadLayout.setOnClickListener(view -> {
            if (!TextUtils.isEmpty(video_url)) {
                if (!SharePreferenceUtils.getBoolean("key.isVip")) {
                    if (handler != null) {
                        handler.removeCallbacksAndMessages(null);

                    }
                    showNoVipDialog();
                } else {
                    saveVideo();
                }
            }
        });
        //default pop dialog
        if (!SharePreferenceUtils.getBoolean("key.isVip")) {
            // The isDestroyed check covers a delayed run after the activity is gone; onDestroy
            // also removes this callback.
            Runnable singleRunnable = () -> {
                if (!isDestroyed()) {
                    showNoVipDialog();
                }
            };
            handler.postDelayed(singleRunnable, pop_time);
        }
    }

    @Override
    public boolean dispatchTouchEvent( MotionEvent ev ) {
        // SwipeHelper sees every touch first; when it consumes one, the view hierarchy never
        // receives it.
        if (SwipeHelper.instance().processTouchEvent(ev)) {
            return true;
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Builds the player inside the adapter's ViewHolder views, reusing the list item layout for a
     * single video.
     */
    private void initVideoView() {
        viewHolder = new Tiktok2Adapter.ViewHolder(containerLayout);
        mVideoView = new VideoView(this);
        mVideoView.setLooping(true);
        mVideoView.setRenderViewFactory(TikTokRenderViewFactory.create());
        TikTokController controller = new TikTokController(this);
        mVideoView.setVideoController(controller);
        mVideoView.setUrl(video_url);
        controller.addControlComponent(viewHolder.mTikTokView, true);
        // Adding at index 0 places the player under the container's existing children, so the
        // thumb and controls are drawn over it.
        viewHolder.mPlayerContainer.addView(mVideoView, 0);
        mVideoView.start();

        // Loads the shared current cover into the thumb; showRetainLayout hides the thumb later.
        Glide.with(this)
                .asBitmap()
                .load(Constant.cur_cover)
                .into(viewHolder.mThumb);
    }

    /**
     * Creates the dialog once and reuses it. Confirm opens membership and cancel shows the retain
     * layout. The isShown check stops a second show when the timer, download and onResume overlap.
     */
    private void showNoVipDialog() {
        if (noVipDialog == null) {
            noVipDialog = new NoVipDialog(this);
            noVipDialog.setCancelable(false);
            noVipDialog.setClick(view -> openMember());
            noVipDialog.setCancelClick(view -> showRetainLayout());
        }
        if (!noVipDialog.isShown()) noVipDialog.show();
    }

    private void openMember() {
        buyBack_needShow = true;
        Intent intent = new Intent();
        intent.setClass(this, MemberActivity.class);
        // The intent is started with FLAG_ACTIVITY_NEW_TASK.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * Reverses showRetainLayout: hides the retain frame, shows the bottom bar and returns the
     * video to match-parent with no top margin.
     */
    private void resetVideoSize() {
        leaveLayout.setVisibility(View.GONE);
        bottomLayout.setVisibility(View.VISIBLE);
        FrameLayout.LayoutParams video_layoutParams = (FrameLayout.LayoutParams) mVideoView.getLayoutParams();
        video_layoutParams.width = LinearLayout.LayoutParams.MATCH_PARENT;
        video_layoutParams.height = LinearLayout.LayoutParams.MATCH_PARENT;
        video_layoutParams.topMargin = 0;
        video_layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        mVideoView.setLayoutParams(video_layoutParams);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Muting before pausing, and unmuting before resuming in onResume, keeps sound off while
        // the screen is in the background.
        mVideoView.setMute(true);
        mVideoView.pause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Only fires after openMember set the flag and only if the VIP flag is still false;
        // clearing it stops later resumes from showing the dialog again.
        if (!SharePreferenceUtils.getBoolean("key.isVip")) {
            if (buyBack_needShow) {
                showNoVipDialog();
                buyBack_needShow = false;
            }
        }
        mVideoView.setMute(false);
        mVideoView.resume();
    }

    /**
     * Shrinks the video into a centred retain frame of 300×524 dp. The video is 286×510 dp, 14 dp
     * smaller each way, with a 40 dp top margin, and the bottom bar is hidden.
     */
    private void showRetainLayout() {
        viewHolder.mThumb.setVisibility(View.GONE);
        leaveLayout.setVisibility(View.VISIBLE);
        bottomLayout.setVisibility(View.GONE);
        FrameLayout.LayoutParams leave_layoutParams = (FrameLayout.LayoutParams) leaveLayout.getLayoutParams();
        leave_layoutParams.width = DensityUtil.dip2px(this, 300);
        leave_layoutParams.height = DensityUtil.dip2px(this, 524);
        leave_layoutParams.gravity = Gravity.CENTER;
        leaveLayout.setLayoutParams(leave_layoutParams);

        FrameLayout.LayoutParams video_layoutParams = (FrameLayout.LayoutParams) mVideoView.getLayoutParams();
        video_layoutParams.width = DensityUtil.dip2px(this, 286);
        video_layoutParams.height = DensityUtil.dip2px(this, 510);
        video_layoutParams.topMargin = DensityUtil.dip2px(this, 40);
        video_layoutParams.gravity = Gravity.CENTER;
        mVideoView.setLayoutParams(video_layoutParams);
    }

    private void saveVideo() {
        // The target file is the first external media directory plus Util.getFileName(video_url);
        // an existing file skips the download and only shows the tip.
        File rootPath = AppLoader.applicationContext.getExternalMediaDirs()[0];
        // The progress dialog is created before either branch because the download listener calls
        // it on every callback.
        if (downloadDialog == null) {
            downloadDialog = new DownloadDialog2(this);
            downloadDialog.setCancelable(false);
        }

        if (new File(rootPath, Util.getFileName(video_url)).exists()) {
            TipsDialog tipsDialog = new TipsDialog(this);
            tipsDialog.setCancelable(false);
            tipsDialog.setContent("保存成功,请到手机相册查看");
            tipsDialog.show(1500);
        } else {
            downloadDialog.show();
            DownloadRequest downloadRequest = NoHttp.createDownloadRequest(video_url, rootPath.getPath(), true);
            // Request id 1 is passed to CallServer's queue; this screen's listener ignores the id.
            CallServer.getInstance().downloadRequest(1, downloadRequest, downloadListener);
        }
    }

    @Override
    protected void onDestroy() {
        // Pending timed dialogs are removed before the activity is torn down, so none runs against
        // a destroyed screen.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
        super.onDestroy();
    }

    /**
     * NoHttp may call these callbacks off the main thread, so each one that touches dialogs goes
     * through runOnUiThread.
     */
    private DownloadListener downloadListener = new DownloadListener() {
        @Override
        public void onDownloadError( int what, Exception exception ) {
            runOnUiThread(() -> {
                downloadDialog.dismissDialog();
                ToastUtil.toastShortMessage("下载失败,请稍后重试");
            });
        }

        @Override
        public void onProgress( int what, int progress, long fileCount, long speed ) {
            runOnUiThread(() -> downloadDialog.setProgress(progress));
        }

        @Override
        public void onFinish( int what, String filePath ) {
            runOnUiThread(() -> {
                // A new Handler is used instead of the field, which reject and onDestroy may have
                // nulled. The 100 ms delay comes before dismissing progress, showing the tip and
                // refreshing media.
                new Handler().postDelayed(() -> {
                    downloadDialog.dismissDialog();
                    TipsDialog tipsDialog = new TipsDialog(MakeCompleteActivity.this);
                    tipsDialog.setCancelable(false);
                    tipsDialog.setContent("保存成功,请到手机相册查看");
                    tipsDialog.show(1500);
                    Util.refreshMedia(video_url);
                }, 100);
            });
        }

        // Start and cancel take no action.
        @Override
        public void onStart( int what, boolean isResume, long rangeSize, Headers responseHeaders, long allCount ) {
        }

        @Override
        public void onCancel( int what ) {
        }
    };
}
