/*
 * Starts an AI job for the current picture and waits for its video. A background thread sends the
 * Base64 bytes of Constant.cur_bytes with Constant.cur_matterId and stores the returned JobId. A
 * Timer calls fetchVideo after 3 s and then every 2 s; each run queries the job until a URL
 * arrives. It then opens MakeCompleteActivity with that URL and the pop time, and finishes. Parse
 * errors and failure replies show a fail dialog that closes the screen, code 10004 opens login,
 * and an info-flow ad loads alongside.
 */
package com.dravato.face.ui.fragment.tab2.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.dravato.face.R;
import com.dravato.face.util.Constant;
import com.dravato.face.util.ScreenUtils;
import com.dravato.face.util.SharePreferenceUtils;
import com.dravato.face.util.Util;
import com.dravato.face.util.ad.ADInfoFlowUtil;
import com.dravato.face.util.http.MHttp;
import com.dravato.face.util.http.MParam;
import com.dravato.face.util.http.RequestCallBack;
import com.dravato.face.util.swipe.SwipeHelper;
import com.dravato.face.widgets.CreateFailDialog;
import com.dravato.face.widgets.RoundImageView;
import com.blankj.utilcode.util.SizeUtils;
import com.bumptech.glide.Glide;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class MakeLoadingActivity extends com.dravato.face.ui.activities.BaseActivity {
    private String TAG = "MakeLoading";
    private RoundImageView coverIv;
    private Thread thread;
    /**
     * The timer thread runs videoTask, so fetchVideo never runs on the UI thread.
     */
    private Timer videoTimer = new Timer();
    private TimerTask videoTask = new TimerTask() {
        @Override
        public void run() {
            fetchVideo();
        }
    };
    /**
     * Stays empty until the upload reply parses; the upload thread writes it and the timer thread
     * reads it.
     */
    private String jobId = "";
    /**
     * Becomes non-empty once a URL arrives; after that fetchVideo only stops the timer.
     */
    private String my_video_path = "";
    private ADInfoFlowUtil mADInfoFlowUtil;
    private FrameLayout adContainer;

    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tab2_make_loading_activity);
        initView();
    }

    private void initView() {
        findViewById(R.id.iv_back).setOnClickListener(view -> finish());
        coverIv = findViewById(R.id.iv_cover);
        adContainer=findViewById(R.id.ad_container);
        Glide.with(this).load(Constant.cur_cover).into(coverIv);
        beginMake();
        loadAd();
    }

    private void beginMake() {
        Runnable runnable = () -> {
            // uploadAi's reply string is read on this thread. A reply without data.JobId throws
            // JSONException and ends in makeFail.
            String jsonStr = MHttp.uploadAi(Base64.encodeToString(Constant.cur_bytes, Base64.DEFAULT), Constant.cur_matterId);
            try {
                JSONObject jsonObject = new JSONObject(jsonStr);
                JSONObject data = jsonObject.getJSONObject("data");
                jobId = data.getString("JobId");
            } catch (JSONException e) {
                makeFail();
            }
        };
        thread = new Thread(runnable);
        thread.start();
        // The timer is created again only if it was nulled.
        if (videoTimer == null) {
            videoTimer = new Timer();
        }
        // Polls 3000 ms after start and every 2000 ms after that; runs before the JobId arrives
        // return at once.
        videoTimer.schedule(videoTask, 3000, 2000);
    }

    /**
     * Called from the upload thread and from request callbacks, so the dialog is posted to the UI
     * thread and skipped once the activity is destroyed.
     */
    private void makeFail() {
        if (videoTimer != null) videoTimer.cancel();

        runOnUiThread(() -> {
            if (!isDestroyed()) {
                CreateFailDialog failDialog = new CreateFailDialog(MakeLoadingActivity.this);
                failDialog.setCancelable(false);
                failDialog.setClick(view -> finish());
                failDialog.show();
            }
        });
    }

    /**
     * A URL already present, or a missing JobId, means no request is sent on this tick.
     */
    private void fetchVideo() {
        if (TextUtils.isEmpty(my_video_path)) {
            if (TextUtils.isEmpty(jobId)) {
                return;
            }

            //处理中需要更新获取轮询
            final MParam[] params = new MParam[2];
            // Each poll sends the stored login token with the job id.
            params[0] = new MParam("token", SharePreferenceUtils.getString("key.token"));
            params[1] = new MParam("JobId", jobId);

            MHttp http = new MHttp("ai_query", new RequestCallBack() {
                @Override
                public void requestFailed( String url, String message, int code ) {
                    // Code 10004 stops polling for good, opens login and closes this screen.
                    if (code == 10004) {
                        if (videoTimer != null) {
                            videoTimer.cancel();
                            videoTimer.purge();
                            videoTimer = null;
                        }
                        Util.openLogin(MakeLoadingActivity.this, true);
                        finish();
                    } else if (!message.equals("处理中")) {
                        makeFail();
                    }
                }

                @Override
                public void requestSuccess( String url, JSONObject jsonObject ) {
                    // A reply that comes after the user left the screen opens nothing.
                    if (isFinishing()) return;
                    // Polling stops before leaving so no further query runs for a finished job.
                    if (videoTimer != null) {
                        videoTimer.cancel();
                        videoTimer.purge();
                        videoTimer = null;
                    }
                    try {
                        JSONObject data = jsonObject.getJSONObject("data");
                        my_video_path = data.getString("url");
                        // equityPopTime arrives in seconds and is sent as milliseconds; for
                        // example 5 becomes 5000, the delay MakeCompleteActivity waits before its
                        // dialog.
                        int pop_time = data.getInt("equityPopTime") * 1000;
                        Intent intent = new Intent();
                        intent.setClass(MakeLoadingActivity.this, MakeCompleteActivity.class);
                        intent.putExtra("video_url", my_video_path);
                        intent.putExtra("pop_time", pop_time);
                        startActivity(intent);
                        finish();
                    } catch (JSONException e) {
                        makeFail();
                    }
                }
            }, params);
            http.request();
        } else {
            if (videoTimer != null) {
                videoTimer.cancel();
                videoTimer.purge();
                videoTimer = null;
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.e(TAG, "loading onDestroy");
        // Interrupting the upload thread and cancelling the timer stop work for a screen that is
        // gone.
        if (thread != null) thread.interrupt();
        if (videoTimer != null) videoTimer.cancel();
    }

    @Override
    public boolean dispatchTouchEvent( MotionEvent ev ) {
        if (SwipeHelper.instance().processTouchEvent(ev)) {
            return true;
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void onWindowFocusChanged( boolean hasFocus ) {
        super.onWindowFocusChanged(hasFocus);

    }

    private void loadAd(){
        if (mADInfoFlowUtil==null){
            // The ad width is the screen width minus 22 dp on each side, converted back to dp. For
            // example, on a 1080 px screen at density 3, 44 dp is 132 px, leaving 948 px, which is
            // 316 dp.
            int adWidth = ScreenUtils.getScreenWidth(this)
                    - SizeUtils.dp2px(22*2);
            mADInfoFlowUtil = new ADInfoFlowUtil(this);
            mADInfoFlowUtil.setADWidth1(SizeUtils.px2dp(adWidth));
            mADInfoFlowUtil.setADHeight(R.dimen.dp_0);
            mADInfoFlowUtil.setADCodeId("948200661");
            mADInfoFlowUtil.setADContainer(adContainer);
        }
        mADInfoFlowUtil.loadInfoFlowAD();
    }
}
