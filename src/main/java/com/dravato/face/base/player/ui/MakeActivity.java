/*
 * Runs the screen where a user pages through template videos, attaches a face image and has a
 * server build a new video from it and the current template's cover id. A face reaches beginCreate
 * from the camera, from the gallery by way of a camera_image broadcast, or from a saved head, and
 * beginCreate compresses it into image_data. uploadImage then sends it on a worker thread and
 * stores the returned JobId, and a Timer calls fetchVideo every 10 seconds until a result URL
 * arrives. showCompleteLayout then replays that URL in the same page, and members may download it.
 * State moves between the UI, worker and timer threads through image_data, matterId, jobId,
 * my_video_path and videoTimer, and the bottom area swaps between create, loading, complete and
 * retain panels.
 */
package com.dravato.face.base.player.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.dravato.face.AppLoader;
import com.dravato.face.R;
import com.dravato.face.ui.fragment.tab2.activities.BaseActivity;
import com.dravato.face.base.MemberActivity;
import com.dravato.face.tab3.video.VerifyAvatarActivity;
import com.dravato.face.base.adapter.HeadAdapter;
import com.dravato.face.base.adapter.Video3Adapter;
import com.dravato.face.ui.model.ItemCoverModel;
import com.dravato.face.ui.model.ItemHeadModel;
import com.dravato.face.widgets.photo.PhotoSelector;
import com.dravato.face.util.http.CallServer;
import com.dravato.face.util.http.MHttp;
import com.dravato.face.util.http.MParam;
import com.dravato.face.util.http.RequestCallBack;
import xyz.doikki.videoplayer.player.VideoView;
import com.dravato.face.ui.fragment.tab2.video.widgets.TikTokController;
import com.dravato.face.ui.fragment.tab2.video.render.TikTokRenderViewFactory;
import com.dravato.face.util.DensityUtil;
import com.dravato.face.base.util.FileUtil;
import com.dravato.face.util.SharePreferenceUtils;
import com.dravato.face.util.ToastUtil;
import com.dravato.face.util.compress.ImageUtils;
import com.dravato.face.widgets.CreateFailDialog;
import com.dravato.face.base.widgets.CreateSuccessDialog;
import com.dravato.face.widgets.DownloadDialog2;
import com.dravato.face.widgets.FaceHintDialog;
import com.dravato.face.widgets.HintDialog;
import com.dravato.face.widgets.NoVipDialog;
import com.yanzhenjie.nohttp.Headers;
import com.yanzhenjie.nohttp.NoHttp;
import com.yanzhenjie.nohttp.download.DownloadListener;
import com.yanzhenjie.nohttp.download.DownloadRequest;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

import top.zibin.luban.Luban;
import top.zibin.luban.OnCompressListener;

/**
 * One VideoView, mVideoView from BaseActivity, is created here and moved into whichever page is
 * playing.
 */
public class MakeActivity extends BaseActivity<VideoView> {

    private final String TAG = "MakeActivity";

    private static final String KEY_INDEX = "index";

    /**
     * Used as a delay in milliseconds for the membership dialog after a result. fetchVideo
     * replaces it with the server value times 1000 before showCompleteLayout reads it, so 5
     * becomes 5000.
     */
    private int equityPopTime = 3;//权益投放弹窗时间

    private ViewPager2 viewPager;

    /**
     * Replaced in initView by the list from the launching intent. Video3Adapter is built on that
     * same list, and startPlay indexes it by page position.
     */
    private List<ItemCoverModel> videoList = new ArrayList<>();

    private TikTokController controller;

    private RecyclerView viewPagerImpl;

    /**
     * Page whose container currently holds mVideoView. It starts at 0, so onPageSelected ignores
     * page 0 until another page has played.
     */
    private int curPos;

    private FrameLayout bottomLayout;

    /** AI炫舞 */
    private FrameLayout aiLoadingLayout;
    private FrameLayout aiCompleteLayout;

    private ImageView addIv;
    private ImageView backIv;

    private TextView createTv;

    /**
     * Server job id from the latest upload, sent with every poll in fetchVideo.
     */
    private String jobId = "";

    /**
     * Cover id of the template last played from the list. startPlay sets it and uploadImage sends
     * it with the face.
     */
    private String matterId = "";

    /**
     * Result video URL. While it is empty fetchVideo keeps querying. Once it is set, polling stops
     * and the download button accepts it.
     */
    private String my_video_path = "";

    /**
     * Polls fetchVideo on the timer's own background thread. Leaving the screen or the first
     * successful query cancels it. uploadImage builds a new Timer only when this field is null,
     * and it swaps in a fresh task before each schedule.
     */
    private Timer videoTimer = new Timer();
    // 定时查询生成结果
    private TimerTask videoTask = new TimerTask() {
        @Override
        public void run() {
            fetchVideo();
        }
    };

    /**
     * Base64 of the face bytes to upload. Saved heads fill it, and beginCreate overwrites it with
     * the compressed image just before uploadImage reads it.
     */
    public String image_data = "";

    //下载layout
    private FrameLayout downloadLayout;

    private DownloadDialog2 downloadDialog;
    private NoVipDialog noVipDialog;

    public TextView holderTv;

    private RecyclerView headRecycler;
    private List<ItemHeadModel> headList = new ArrayList<>();

    private HeadAdapter headAdapter;

    // 再次进入创建页需要显示权益及购买弹框
    private boolean buyBack_needShow = false;

    private Video3Adapter video3Adapter;

    private FrameLayout retainLayout;
    private ImageView rejectIv;
    private ImageView openIv;

    /**
     * Output target handed to the camera: a FileProvider content Uri or a plain file Uri,
     * depending on the API level.
     */
    private Uri imageUri;

    /**
     * Takes a file path from the image extra of a local camera_image broadcast and starts a
     * creation with it. Registered in initView and unregistered in onDestroy.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("camera_image")) {
                String path = intent.getStringExtra("image");
                handleImage(path);
            }
        }
    };

    /**
     * The new-task flag lets a context that is not an activity start this screen. index picks the
     * first page shown.
     */
    public static void start(Context context, int index, ArrayList<ItemCoverModel> videoList) {
        Intent intent = new Intent(context, MakeActivity.class);
        intent.putExtra(KEY_INDEX, index);
        intent.putParcelableArrayListExtra("video_list", videoList);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_make;
    }

    @Override
    protected int getTitleResId() {
        return R.string.crop_image_activity_title;
    }

    /**
     * Binds the pager, the single VideoView, the panel buttons and the saved heads. The pager and
     * VideoView must exist before the posted startPlay runs.
     */
    @Override
    protected void initView() {
        super.initView();
        setStatusBarTransparent();
        Intent intent = getIntent();
        videoList = intent.getParcelableArrayListExtra("video_list");
        //初始化ViewPager
        initViewPager();
        //初始化VideoView
        initVideoView();
        int index = intent.getIntExtra(KEY_INDEX, 0);
        // Posting waits until the pager has laid out its item views, which startPlay searches.
        // Page 0 needs a direct startPlay, because selecting it fires no change and curPos is
        // already 0. Any other index goes through setCurrentItem, whose onPageSelected posts the
        // play.
        viewPager.post(() -> {
            if (index == 0) {
                startPlay(0);
            } else {
                viewPager.setCurrentItem(index, false);
            }
        });

        backIv = findViewById(R.id.iv_back);
        // Cancels polling before leaving, so no query outlives the screen.
        backIv.setOnClickListener(v -> {
            if (videoTimer != null) {
                videoTimer.cancel();
            }
            finish();
        });
        IntentFilter filter = new IntentFilter();
        filter.addAction("camera_image");
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);
        // 挽留layout
        retainLayout = findViewById(R.id.fl_if_back);
        rejectIv = findViewById(R.id.iv_reject);
        openIv = findViewById(R.id.iv_open);
        // Declining the retention offer leaves the same way as the back button.
        rejectIv.setOnClickListener(v -> {
            if (videoTimer != null) {
                videoTimer.cancel();
            }
            finish();
        });
        // Accepting opens the membership screen and restores the completed view: back button
        // shown, retain frame hidden, result panel visible, video at full size.
        openIv.setOnClickListener(v -> {
            openMember();
            backIv.setVisibility(View.VISIBLE);
            retainLayout.setVisibility(View.GONE);
            aiCompleteLayout.setVisibility(View.VISIBLE);
            resetVideoSize(true);
        });

        aiCompleteLayout = findViewById(R.id.fl_complete);
        aiLoadingLayout = findViewById(R.id.fl_loading);
        bottomLayout = findViewById(R.id.fl_bottom);

        downloadLayout = findViewById(R.id.fl_download);
        // Downloading needs a finished result, and then the stored VIP flag. Non-members get the
        // membership dialog instead.
        downloadLayout.setOnClickListener(v -> {
            if (!TextUtils.isEmpty(my_video_path)) {
                if (!SharePreferenceUtils.getBoolean("key.isVip")) {
                    showNoVipDialog();
                } else {
                    saveVideo();
                }
            } else {
                ToastUtil.toastShortMessage("视频地址为空");
            }
        });

        addIv = findViewById(R.id.iv_add);
        addIv.setOnClickListener(v -> showTips());

        holderTv = findViewById(R.id.tv_holder);
        holderTv.setOnClickListener(v -> {
            showTips();
        });

        createTv = findViewById(R.id.tv_create);
        createTv.setOnClickListener(v -> {
            // If no head is flagged selected, the loop leaves model as the last head. beginCreate
            // later replaces image_data with a compressed copy of the same file.
            if (headList.size() != 0) { // 有头像就直接生成视频
                ItemHeadModel model = new ItemHeadModel();
                for (int i = 0; i < headList.size(); i++) {
                    model = headList.get(i);
                    if (model.isSelect()) {
                        image_data = Base64.encodeToString(model.getBytes(), Base64.DEFAULT);
                        break;
                    }
                }
                // Creation waits until a template is playing, so startPlay has bound the video.
                if (mVideoView.isPlaying()) {
                    beginCreate(model.getHeadPath());
                } else {
                    ToastUtil.toastShortMessage("正在加载资源,请稍后");
                }
            } else { // 没有头像则显示上传弹窗
                showTips();
            }
        });

        headRecycler = findViewById(R.id.recycler_head);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        linearLayoutManager.setOrientation(RecyclerView.HORIZONTAL);
        // Saved heads scroll horizontally under the video.
        headRecycler.setLayoutManager(linearLayoutManager);

        headAdapter = new HeadAdapter(headList, this);
        headRecycler.setAdapter(headAdapter);
        // Runs after the adapter is attached, because it adds to headList and notifies
        // headAdapter.
        putUsedHead();
    }

    /**
     * 是否有使用过的头像
     */
    private void putUsedHead() {
        // key.use_head holds comma-separated file paths in the order they were first used.
        String path = SharePreferenceUtils.getString("key.use_head", "");
        if (!TextUtils.isEmpty(path)) {
            // For "a.jpg,,b.jpg" split gives three entries. The empty one is skipped, a.jpg
            // becomes selected and b.jpg is added unselected.
            String[] mPaths = path.split(",");
            int index = 0;
            for (int i = 0; i < mPaths.length; i++) {
                String headPath = mPaths[i];
                if (headPath.length() > 0) {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // A sample size of 2 halves width and height, so a 1000x800 photo decodes as
                    // 500x400, a quarter of the pixels.
                    options.inSampleSize = 2;
                    Bitmap bitmap = BitmapFactory.decodeFile(headPath, options);
                    if (bitmap != null) {
                        byte[] bytes = FileUtil.getBitmapByte(bitmap);
                        ItemHeadModel model = new ItemHeadModel();
                        model.setBitmap(bitmap);
                        model.setBytes(bytes);
                        model.setHeadPath(headPath);
                        // index counts only decoded files, so if the first path fails to decode,
                        // the next readable one is selected and seeds image_data.
                        if (index == 0) {
                            model.setSelect(true);
                            image_data = Base64.encodeToString(bytes, Base64.DEFAULT);
                        }
                        index++;
                        headList.add(model);
                    }
                }
            }
            // Notifies once after the loop. The placeholder hides only if at least one file
            // decoded.
            headAdapter.notifyDataSetChanged();
            if (headList.size() > 0) {
                holderTv.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // openMember set buyBack_needShow, so coming back still without membership shows the
        // dialog once and clears the flag.
        if (!SharePreferenceUtils.getBoolean("key.isVip")) {
            if (buyBack_needShow) {
                showNoVipDialog();
                buyBack_needShow = false;
            }
        }
    }

    private void initVideoView() {
        // The video loops, so a template or result keeps playing until another URL replaces it.
        mVideoView = new VideoView(this);
        mVideoView.setLooping(true);
        mVideoView.setRenderViewFactory(TikTokRenderViewFactory.create());
        controller = new TikTokController(this);
        mVideoView.setVideoController(controller);
    }

    private void initViewPager() {
        viewPager = findViewById(R.id.vp2);
        // Keeps up to three pages on each side attached, so neighbouring item views stay in the
        // RecyclerView that startPlay searches.
        viewPager.setOffscreenPageLimit(3);
        video3Adapter = new Video3Adapter(videoList);
        viewPager.setAdapter(video3Adapter);
        viewPager.setOverScrollMode(RecyclerView.OVER_SCROLL_NEVER);
        viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            private int mCurItem;
            private boolean mIsReverseScroll;

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                super.onPageScrolled(position, positionOffset, positionOffsetPixels);
                // Records whether the drag is moving to a lower page than the one held when
                // dragging began.
                if (position == mCurItem) return;
                mIsReverseScroll = position < mCurItem;
            }

            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);

                // Ignores the page that already holds the video. Posting defers the play until the
                // pager has settled its item views.
                if (position == curPos) return;
                viewPager.post(() -> {
                    startPlay(position);
                });
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                super.onPageScrollStateChanged(state);
                if (state == ViewPager2.SCROLL_STATE_DRAGGING) {
                    // Captures the starting page when a drag begins, for the direction check in
                    // onPageScrolled.
                    mCurItem = viewPager.getCurrentItem();
                }
            }
        });
        // A ViewPager2's first child is its internal RecyclerView, whose attached children are the
        // page item views.
        viewPagerImpl = (RecyclerView) viewPager.getChildAt(0);
    }

    /**
     * Moves the shared player into the page at position. An optional URL overrides the list item's
     * video, and only the list path updates matterId. If no attached item view matches, nothing
     * changes, curPos included.
     */
    private void startPlay(int position, String... urls) {
        int count = viewPagerImpl.getChildCount();
        for (int i = 0; i < count; i++) {
            View itemView = viewPagerImpl.getChildAt(i);
            // Each item view's tag must hold its Video3Adapter.ViewHolder, or this cast fails.
            Video3Adapter.ViewHolder viewHolder = (Video3Adapter.ViewHolder) itemView.getTag();
            if (viewHolder.mPosition == position) {
                // Releases the previous stream and detaches the view from its old page before it
                // can be added again, since a View may have only one parent.
                mVideoView.release();
                removeViewFromParent(mVideoView);
                if (urls != null && urls.length > 0) {
                    mVideoView.setUrl(urls[0]);
                } else {
                    ItemCoverModel model = videoList.get(position);
                    matterId = model.getCoverId();
                    mVideoView.setUrl(model.getVideoUrl());
                }
                // Templates start silent. The panel methods switch sound with setMute.
                mVideoView.setVolume(0f, 0f);
                controller.addControlComponent(viewHolder.anView, true);
                // Index 0 places the video beneath the page's other children, such as its cover.
                viewHolder.mPlayerContainer.addView(mVideoView, 0);
                mVideoView.start();
                curPos = position;
                break;
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops a pending delayed membership dialog so it cannot show after destruction.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
        // However the screen ends, polling stops and camera_image no longer reaches it.
        if (videoTimer != null) {
            videoTimer.cancel();
        }
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
    }

    /**
     * Main-thread handler used only for the delayed membership dialog.
     */
    private Handler handler = new Handler();

    /** 创作面板 */
    private void showCreateLayout() {
        // Returns to browsing: sound on, swiping on, and the other panels hidden.
        mVideoView.setMute(false);
        bottomLayout.setVisibility(View.VISIBLE);
        aiLoadingLayout.setVisibility(View.GONE);
        aiCompleteLayout.setVisibility(View.GONE);
        retainLayout.setVisibility(View.GONE);
        viewPager.setUserInputEnabled(true);

        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) viewPager.getLayoutParams();
        // 140 dp leaves room for the bottom creation panel.
        params.bottomMargin = DensityUtil.dip2px(this, 140);
        params.width = FrameLayout.LayoutParams.MATCH_PARENT;
        params.height = FrameLayout.LayoutParams.MATCH_PARENT;
        params.topMargin = 0;
        viewPager.setLayoutParams(params);

        resetVideoSize(true);
    }

    /** Ai炫舞生成中 */
    private void showLoadingLayout() {
        // While a job runs, swiping is disabled so the shown template cannot change. The video
        // shrinks to a centred thumbnail.
        mVideoView.setMute(true);
        viewPager.setUserInputEnabled(false);
        holderTv.setVisibility(View.GONE);
        bottomLayout.setVisibility(View.GONE);
        aiLoadingLayout.setVisibility(View.VISIBLE);
        resetVideoSize(false);
    }

    /** Ai炫舞完成 */
    private void showCompleteLayout() {
        // Swiping stays off so the result stays in the current page.
        mVideoView.setMute(false);
        viewPager.setUserInputEnabled(false);
        bottomLayout.setVisibility(View.GONE);
        aiLoadingLayout.setVisibility(View.GONE);
        aiCompleteLayout.setVisibility(View.VISIBLE);

        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) viewPager.getLayoutParams();
        // Reserves 80 dp at the bottom for the completion panel.
        params.bottomMargin = DensityUtil.dip2px(this, 80);
        viewPager.setLayoutParams(params);

        resetVideoSize(true);
        // Replays the result URL in the same page. matterId keeps the template's value.
        viewPager.post(() -> {
            startPlay(curPos, my_video_path);
        });
        if (!SharePreferenceUtils.getBoolean("key.isVip")) {
            // Non-members see the membership dialog after equityPopTime milliseconds.
            handler.postDelayed(() -> showNoVipDialog(), equityPopTime);
        }
    }

    /** 重新调整播放容器的大小 */
    private void resetVideoSize(boolean canZoom) {
        // 调整播放区域尺寸
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mVideoView.getLayoutParams();
        // 支持画面尺寸缩放效果
        if (canZoom) {
            // Full size fills the page container.
            params.width = FrameLayout.LayoutParams.MATCH_PARENT;
            params.height = FrameLayout.LayoutParams.MATCH_PARENT;
            params.topMargin = 0;
        } else {
            // The loading thumbnail is 194x260 dp, 136 dp below the top.
            params.width = DensityUtil.dip2px(this, 194);
            params.height = DensityUtil.dip2px(this, 260);
            params.topMargin = DensityUtil.dip2px(this, 136);
        }
        params.gravity = Gravity.CENTER_HORIZONTAL;
        mVideoView.setLayoutParams(params);
    }

    /** 权益购买展示Dialog */
    private void showNoVipDialog() {
        // Built once and reused, so its click handlers are attached only once.
        if (noVipDialog == null) {
            noVipDialog = new NoVipDialog(this);
            noVipDialog.setCancelable(false);
            noVipDialog.setClick(v -> {
                openMember();
            });
            // Closing the dialog on a finished result swaps in the retention offer and hides the
            // back button, so only reject or open remain.
            noVipDialog.setCancelClick(v -> {
                if (aiCompleteLayout.getVisibility() == View.VISIBLE) {
                    showRetainLayout();
                    backIv.setVisibility(View.GONE);
                }
            });
        }
        // Prevents showing the same dialog twice when onResume and the delayed post both fire.
        if (!noVipDialog.isShown()) {
            noVipDialog.show();
        }
    }

    private void removeViewFromParent(View v) {
        // Only a FrameLayout parent is detached. A null view or any other parent is left as is.
        if (v == null) return;
        ViewParent parent = v.getParent();
        if (parent instanceof FrameLayout) {
            ((FrameLayout) parent).removeView(v);
        }
    }


    /**
     * 首次显示提示弹窗，之后直接选择头像来源
     */
    private void showTips() {
        // The flag is stored before the hint opens, so the hint appears at most once even if its
        // button is never pressed.
        boolean isShow = SharePreferenceUtils.getBoolean("key.tip_shown", false);
        if (!isShow) {
            SharePreferenceUtils.putBoolean("key.tip_shown", true);
            HintDialog hintDialog = new HintDialog(this);
            hintDialog.setCancelable(false);
            hintDialog.setClick(v -> {
                showFaceDialog();
            });
            hintDialog.show();
        } else {
            showFaceDialog();
        }
    }

    private void openMember() {
        // Lets onResume show the membership dialog again if the user returns without joining.
        buyBack_needShow = true;
        Intent intent = new Intent();
        intent.setClass(this, MemberActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    private void showFaceDialog() {
        // Camera goes to requestCamera. Gallery picks one photo without cropping and returns under
        // request code 105.
        FaceHintDialog faceHintDialog = new FaceHintDialog(this);
        faceHintDialog.setCancelable(false);
        faceHintDialog.setCameraClick(v -> {
            faceHintDialog.dismissDialog();
            requestCamera();
        });
        faceHintDialog.setPhotoClick(v -> {
            faceHintDialog.dismissDialog();
            PhotoSelector.builder()
                    .setSingle(true)
                    .setCrop(false)
                    .start(this, 105);
        });
        faceHintDialog.show();
    }

    /**
     * 打开相机
     */
    private void requestCamera() {
        // Always the same file in the external storage root. onActivityResult rebuilds this path
        // to read the shot.
        String path = Environment.getExternalStorageDirectory() + File.separator + "output_image.jpg";
        File file = new File(path);
        try {
            if (!file.getParentFile().exists()) {
                file.getParentFile().mkdirs();
            }
            // Any earlier shot is deleted and an empty file created before the camera writes to
            // it.
            if (file.exists()) {
                file.delete();
            }
            file.createNewFile();
            // From API 24 a file Uri passed to another app throws FileUriExposedException, so a
            // FileProvider content Uri is used. If creating the file fails, the exception is
            // printed and no camera opens.
            if (Build.VERSION.SDK_INT >= 24) {
                imageUri = FileProvider.getUriForFile(this, "com.dravato.face.fileProvider", file);
            } else {
                imageUri = Uri.fromFile(file);
            }
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
            startActivityForResult(intent, 1002);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 用户离开展示
     */
    private void showRetainLayout() {
        // The retention frame is 300x524 dp around a 286x510 dp video, which leaves 7 dp on each
        // side, both centred.
        retainLayout.setVisibility(View.VISIBLE);
        aiCompleteLayout.setVisibility(View.GONE);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) retainLayout.getLayoutParams();
        FrameLayout.LayoutParams videoParams = (FrameLayout.LayoutParams) mVideoView.getLayoutParams();
        videoParams.width = DensityUtil.dip2px(this, 286);
        videoParams.height = DensityUtil.dip2px(this, 510);
        videoParams.topMargin = DensityUtil.dip2px(this, 40);
        videoParams.gravity = Gravity.CENTER;
        params.width = DensityUtil.dip2px(this, 300);
        params.height = DensityUtil.dip2px(this, 524);
        params.gravity = Gravity.CENTER;
        retainLayout.setLayoutParams(params);
        mVideoView.setLayoutParams(videoParams);
    }

    /**
     * Starts creation from path at once, then remembers the path as a saved head if it is new.
     */
    public void handleImage(String path) {
        Log.e(TAG, "上传图片:" + path);
        if (!TextUtils.isEmpty(path)) {
            Bitmap bitmap = BitmapFactory.decodeFile(path);
            byte[] bytes = ImageUtils.compressBmpToFile(bitmap);
            // Runs for paths already saved as well. Only the list and preference update below are
            // skipped for them.
            beginCreate(path);
            //写入SP
            String pathString = SharePreferenceUtils.getString("key.use_head", "");
            // contains is a substring test on the joined string. New paths are appended to the
            // preference but inserted first in the list, so the next putUsedHead selects the
            // oldest path instead.
            if (!pathString.contains(path)) {
                if (TextUtils.isEmpty(pathString)) {
                    SharePreferenceUtils.putString("key.use_head", path);
                } else {
                    pathString = pathString + "," + path;
                    SharePreferenceUtils.putString("key.use_head", pathString);
                }
                ItemHeadModel headModel = new ItemHeadModel();
                headModel.setBitmap(bitmap);
                headModel.setBytes(bytes);
                headModel.setSelect(true);
                headModel.setHeadPath(path);
                // refreshSelect is called before the new head, already selected, is inserted.
                headAdapter.refreshSelect();
                headList.add(0, headModel);
                headAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Switches to the loading panel first. The server call starts only once compression succeeds.
     */
    private void beginCreate(String imagePath) {
        showLoadingLayout();
        // Luban leaves images under 100 KB uncompressed. An image that cannot be compressed or
        // decoded returns to the create panel.
        Luban.with(this).load(imagePath)
                .ignoreBy(100)
                .setCompressListener(new OnCompressListener() {
                    @Override
                    public void onStart() {
                    }
                    @Override
                    public void onSuccess(File file) {
                        // A null bitmap goes through the same recovery as a compression error.
                        Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
                        if (bitmap == null) {
                            onError(new IOException("Cannot decode " + file));
                            return;
                        }
                        byte[] bytes = FileUtil.getBitmapByte(bitmap);
                        image_data = Base64.encodeToString(bytes, Base64.DEFAULT);
                        // uploadImage starts its own thread, so running it on the UI thread only
                        // launches that thread.
                        runOnUiThread(() -> uploadImage());
                    }

                    @Override
                    public void onError(Throwable e) {
                        ToastUtil.toastShortMessage("图片无法读取,请换一张照片");
                        showCreateLayout();
                    }
                }).launch();
    }

    private void uploadImage() {
        new Thread(() -> {
            // Blocking upload on this worker thread. Its response must contain a data object with
            // a JobId string.
            String result = MHttp.uploadAi(image_data, matterId);
            Log.e(TAG, "result:" + result);
            try {
                JSONObject object = new JSONObject(result);
                JSONObject dataObj = object.getJSONObject("data");
                // jobId is set before the finishing check, even if no polling follows.
                jobId = dataObj.getString("JobId");
                // Left while uploading: the timer is cancelled and nothing polls.
                if (isFinishing() || isDestroyed()) {
                    return;
                }
                if (videoTimer == null) {
                    videoTimer = new Timer();
                }
                // A TimerTask runs on one schedule only, so each job polls with a new one and an
                // earlier job's task stops.
                videoTask.cancel();
                // The first poll runs 10 seconds after scheduling, then every 10 seconds until
                // cancelled.
                videoTask = new TimerTask() {
                    @Override
                    public void run() {
                        fetchVideo();
                    }
                };
                videoTimer.schedule(videoTask, 10000, 10000);
            } catch (JSONException e) {
                // A response without data.JobId shows a failure dialog. Confirming it returns to
                // the create panel.
                runOnUiThread(() -> {
                    CreateFailDialog failDialog = new CreateFailDialog(this);
                    failDialog.setCancelable(false);
                    failDialog.setClick(v ->
                            showCreateLayout()
                    );
                    failDialog.show();
                });
            }
        }).start();
    }

    /**
     * Runs on the timer thread and issues one ai_query request per tick.
     */
    private void fetchVideo() {
        Log.e(TAG, "开始获取视频");
        // After a result is stored, any later tick just stops the timer.
        if (TextUtils.isEmpty(my_video_path)) {
            MParam[] mParams = new MParam[]{
                    new MParam("token", SharePreferenceUtils.getString("key.token")),
                    new MParam("JobId", jobId)
            };
            MHttp mHttp = new MHttp("ai_query", new RequestCallBack() {
                @Override
                public void requestSuccess(String result, JSONObject response) {
                    // Any successful response stops polling before the body is parsed. If data or
                    // url is missing, a toast says so and the create panel returns.
                    if (videoTimer != null) {
                        videoTimer.cancel();
                        videoTimer = null;
                    }
                    try {
                        // The response needs data.url and data.equityPopTime. The latter is
                        // converted to milliseconds for the membership dialog.
                        JSONObject object = response.getJSONObject("data");
                        my_video_path = object.getString("url");
                        equityPopTime = object.getInt("equityPopTime") * 1000;
                        runOnUiThread(() -> {
                            showCompleteLayout();
                        });
                    } catch (JSONException e) {
                        ToastUtil.toastShortMessage("生成失败,请稍后重试");
                        showCreateLayout();
                    }
                }

                // A failed request leaves the timer running, so the next tick queries again.
                @Override
                public void requestFailed(String code, String message, int resultCode) {
                }
            }, mParams);
            mHttp.request();
        } else {
            if (videoTimer != null) {
                videoTimer.cancel();
                videoTimer = null;
            }
        }
    }

    /**
     * 保存视频
     */
    private void saveVideo() {
        // Saves into the first external media directory.
        File file = AppLoader.applicationContext.getExternalMediaDirs()[0];
        //创建下载dialog
        if (downloadDialog == null) {
            downloadDialog = new DownloadDialog2(this);
            downloadDialog.setCancelable(false);
        }
        downloadDialog.show();
        // The finished result URL is downloaded into that directory. Progress and completion come
        // back through downloadListener under what 1.
        DownloadRequest request = NoHttp.createDownloadRequest(my_video_path, file.getPath(), true);
        CallServer.getInstance().downloadRequest(1, request, downloadListener);
    }

    /**
     * Download callbacks post their UI work with runOnUiThread, and a completed download closes
     * the screen once its success dialog is confirmed.
     */
    private DownloadListener downloadListener = new DownloadListener() {
        @Override
        public void onStart(int what, boolean isResume, long rangeSize, Headers responseHeaders, long allCount) {

        }

        @Override
        public void onDownloadError(int what, Exception exception) {
            // Closes the progress dialog and asks the user to retry later.
            Log.e(TAG, "onDownloadError:" );
            runOnUiThread(() -> {
                downloadDialog.dismissDialog();
                ToastUtil.toastShortMessage("下载失败,请稍后重试");
            });
        }

        @Override
        public void onProgress(int what, int progress, long fileCount, long speed) {
            Log.e(TAG, "progress:" + progress);
            // Passes each progress value to the open download dialog.
            runOnUiThread(() -> downloadDialog.setProgress(progress));
        }

        @Override
        public void onFinish(int what, String filePath) {
            // Confirming the success dialog finishes the screen.
            runOnUiThread(() -> {
                downloadDialog.dismissDialog();
                CreateSuccessDialog successDialog = new CreateSuccessDialog(MakeActivity.this);
                successDialog.setCancelable(false);
                successDialog.setClick(v -> finish());
                successDialog.show();
            });
        }

        @Override
        public void onCancel(int what) {

        }
    };


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.e(TAG, "requestCode:" + requestCode + "|" + resultCode);
        // Code 105 comes from the gallery picker. Only the first chosen path is passed to
        // VerifyAvatarActivity, and this screen does not start creation itself.
        if (requestCode == 105) {
            if (null != data) {
                ArrayList<String> pathList = data.getStringArrayListExtra("select_result");
                if (pathList != null && pathList.size() > 0) {
                    VerifyAvatarActivity.open(this, pathList.get(0));
                }
            }
        } else if (requestCode == 1002 && resultCode == RESULT_OK) {
            // Same fixed path as requestCamera. A camera closed without a shot left it empty.
            String path = Environment.getExternalStorageDirectory() + File.separator + "output_image.jpg";
            // handleImage decodes the file and starts a creation with it.
            handleImage(path);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The first back press is not passed to the superclass, so the system back key does not
        // leave. The back and reject buttons leave instead, and each cancels polling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            return false;
        } // 禁用返回键
        return super.onKeyDown(keyCode, event);
    }
}
