/*
 * Shows a vertically paged list of looping cover videos and a horizontal strip of head images the
 * user picked before. One VideoView is shared and moved into whichever page is selected. initView
 * reads the video list and start index from the intent, builds the pager, then creates the player.
 * The first startPlay call waits until the pager has laid out its pages. Scrolling pauses and
 * resumes PreloadManager work around mCurPos. Adding a face goes through a hint dialog shown once,
 * then camera or photo picker; a picked photo returns under request code 105 and goes to
 * VerifyAvatarActivity.
 */
package com.dravato.face.tab3.video;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.dravato.face.R;
import com.dravato.face.ui.fragment.tab2.activities.BaseActivity;
import com.dravato.face.base.AICameraActivity;
import com.dravato.face.base.adapter.HeadAdapter;
import com.dravato.face.ui.model.ItemCoverModel;
import com.dravato.face.ui.model.ItemHeadModel;
import com.dravato.face.widgets.photo.PhotoSelector;
import com.dravato.face.base.util.FileUtil;
import com.dravato.face.util.SharePreferenceUtils;
import com.dravato.face.util.ToastUtil;
import com.dravato.face.widgets.FaceHintDialog;
import com.dravato.face.widgets.HintDialog;
import com.dravato.face.ui.fragment.tab2.cache.PreloadManager;
import com.dravato.face.ui.fragment.tab2.video.adapter.Tiktok2Adapter;
import com.dravato.face.ui.fragment.tab2.video.render.TikTokRenderViewFactory;
import com.dravato.face.ui.fragment.tab2.video.widgets.TikTokController;
import com.dravato.face.ui.fragment.tab2.video.widgets.VerticalViewPager;

import java.util.ArrayList;
import java.util.List;

import xyz.doikki.videoplayer.player.VideoView;

public class MakeActivity extends BaseActivity<VideoView> {

    /**
     * Intent extra shared by start() and initView for the page to open first.
     */
    private static final String KEY_INDEX = "index";
    private VerticalViewPager mViewPager;
    private Tiktok2Adapter mTiktok2Adapter;
    private PreloadManager mPreloadManager;
    private TikTokController mController;
    /**
     * Page that currently holds the player; set only after playback starts, then used to skip
     * reselecting that page and as the anchor for preloading.
     */
    private int mCurPos;
    private ImageView addIv;
    public TextView  holderTv;
    private TextView createTv;
    private RecyclerView headRecycler;
    private HeadAdapter headAdapter;
    private List<ItemCoverModel> mVideoList = new ArrayList<>();
    private List<ItemHeadModel> headList = new ArrayList<>();

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("camera_image")){
                intent.getStringExtra("image");
            }
        }
    };

    /**
     * FLAG_ACTIVITY_NEW_TASK lets callers start this screen from a Context that is not an
     * Activity.
     */
    public static void start(Context context, int index, ArrayList<ItemCoverModel> videoList) {
        Intent i = new Intent(context, MakeActivity.class);
        i.putExtra(KEY_INDEX, index);
        i.putParcelableArrayListExtra("video_list", videoList);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(i);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.tab2_make_activity;
    }

    @Override
    protected void initView() {
        super.initView();
        setStatusBarTransparent();
        Intent intent = getIntent();
        // Must be read before initViewPager, which hands this list to the adapter.
        mVideoList = intent.getParcelableArrayListExtra("video_list");
        initViewPager();
        initVideoView();
        mPreloadManager = PreloadManager.getInstance(this);

        findViewById(R.id.iv_back).setOnClickListener(v -> finish());
        int index = intent.getIntExtra(KEY_INDEX, 0);
        mViewPager.setCurrentItem(index);
        // startPlay searches the pager's attached child views, which exist only after layout, so
        // the call is posted rather than made at once.
        mViewPager.post(() -> startPlay(index));

        addIv = findViewById(R.id.iv_add);
        addIv.setOnClickListener(v->{
            showTips();

        });

        holderTv = findViewById(R.id.tv_holder);
        holderTv.setOnClickListener(v-> {
            showTips();

        });


        createTv = findViewById(R.id.tv_create);
        createTv.setOnClickListener(v -> {
            // With no stored heads, creating falls back to the face-adding flow.
            if (headList.size()==0){
                showTips();
                return;
            }

            // The first head marked as selected wins; if none is marked, a fresh empty model stays
            // in place.
            ItemHeadModel selectModel = new ItemHeadModel();
            for (int i=0;i<headList.size();i++){
                if (headList.get(i).isSelect()){
                    selectModel = headList.get(i);
                    break;
                }
            }

            if (!mVideoView.isPlaying()){
                ToastUtil.toastShortMessage("正在加载资源,请稍后");
            }


        });
        headRecycler = findViewById(R.id.recycler_head);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        headRecycler.setLayoutManager(layoutManager);
        headAdapter = new HeadAdapter(headList,this);
        headRecycler.setAdapter(headAdapter);

        putUsedHead();

    }

    /**
     * Rebuilds the head strip from a comma-separated path list. For "a.jpg,,b.jpg" the split gives
     * three entries and the empty one is skipped. If a.jpg fails to decode, b.jpg becomes the
     * selected head, because headIndex counts only decoded images.
     */
    private void putUsedHead(){
        String useHead = SharePreferenceUtils.getString("key.use_head","");
        if (!TextUtils.isEmpty(useHead)){
            String[] paths = useHead.split(",");
            int headIndex = 0;
            for (int i=0;i<paths.length;i++){
                if (paths[i].length()>0){
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // A sample size of 2 halves width and height, so each bitmap holds a quarter
                    // of the source pixels.
                    options.inSampleSize = 2;
                    Bitmap bitmap = BitmapFactory.decodeFile(paths[i],options);
                    if (bitmap!=null){
                        byte[]bytes = FileUtil.getBitmapByte(bitmap);
                        ItemHeadModel model =new ItemHeadModel();
                        model.setBitmap(bitmap);
                        model.setBytes(bytes);
                        model.setHeadPath(paths[i]);
                        if (headIndex==0){
                            model.setSelect(true);
                        }
                        headIndex++;
                        headList.add(model);
                    }
                }
            }
            // One refresh after the whole list is built, rather than one per added item.
            headAdapter.notifyDataSetChanged();


            // The placeholder is hidden only when at least one image decoded.
            if (headList.size()>0){
                holderTv.setVisibility(View.GONE);
            }

        }


    }

    /**
     * The first time this ever runs it shows HintDialog, whose click leads on to the face dialog.
     * Every later call opens the face dialog directly.
     */
    private void showTips() {
        boolean isShown = SharePreferenceUtils.getBoolean("key.tip_shown",false);
        if (!isShown){
            // The flag is written before the dialog appears, so the hint shows at most once per
            // saved preferences.
            SharePreferenceUtils.putBoolean("key.tip_shown",true);
            HintDialog dialog = new HintDialog(this);
            dialog.setCancelable(false);
            dialog.setClick(view -> {
                showFaceDialog();

            });
            dialog.show();
        }else {
            showFaceDialog();
        }
    }

    /**
     * Each option dismisses the dialog before starting its own flow.
     */
    private void showFaceDialog() {
        FaceHintDialog dialog = new FaceHintDialog(this);
        dialog.setCancelable(false);
        dialog.setCameraClick(view -> {
            dialog.dismissDialog();
            Intent intent = new Intent();
            intent.setClass(MakeActivity.this, AICameraActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);

        });
        dialog.setPhotoClick(view -> {
            dialog.dismissDialog();
            // Single, uncropped selection; the result comes back through onActivityResult with
            // request code 105.
            PhotoSelector.builder()
                    .setSingle(true)
                    .setCrop(false)
                    .start(MakeActivity.this, 105);

        });
        dialog.show();

    }

    @Override
    protected int getTitleResId() {
        return R.string.crop_image_activity_title;
    }

    /**
     * A single player instance serves every page; startPlay detaches it and reattaches it to the
     * selected page.
     */
    private void initVideoView() {
        mVideoView = new VideoView(this);
        mVideoView.setLooping(true);

        mVideoView.setRenderViewFactory(TikTokRenderViewFactory.create());

        mController = new TikTokController(this);
        mVideoView.setVideoController(mController);
    }

    private void initViewPager() {
        mViewPager = findViewById(R.id.vvp);
        // Keeps up to four pages on each side attached, so startPlay has more children to search.
        mViewPager.setOffscreenPageLimit(4);
        mTiktok2Adapter = new Tiktok2Adapter(mVideoList);
        mViewPager.setAdapter(mTiktok2Adapter);
        mViewPager.setOverScrollMode(RecyclerView.OVER_SCROLL_NEVER);
        mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            // mCurItem holds the page at drag start, and mIsReverseScroll records a move toward
            // lower indexes. Dragging back from page 3 reports position 2, which sets the flag to
            // true.
            private int mCurItem;
            private boolean mIsReverseScroll;

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                super.onPageScrolled(position, positionOffset, positionOffsetPixels);
                // The reported position differs from mCurItem only once the top visible page
                // changes.
                if (position == mCurItem) return;
                mIsReverseScroll = position < mCurItem;
            }

            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                // Reselecting the page that already plays does not restart it.
                if (position == mCurPos) return;
                startPlay(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                super.onPageScrollStateChanged(state);
                // Records the starting page so onPageScrolled can tell the direction.
                if (state == ViewPager.SCROLL_STATE_DRAGGING) {
                    mCurItem = mViewPager.getCurrentItem();
                }
                if (state == ViewPager.SCROLL_STATE_IDLE) {
                    //滚动停止后恢复预加载，优先加载当前播放的
                    mPreloadManager.resumePreload(mCurPos, mIsReverseScroll);
                } else {
                    // Any state other than idle, such as dragging or settling, holds preloading
                    // back.
                    mPreloadManager.pausePreload(mCurPos, mIsReverseScroll);
                }
            }
        });
    }

    /**
     * Finds the attached page whose holder position matches and moves the player there. If no
     * attached page matches, nothing changes, including mCurPos.
     */
    private void startPlay(int position) {
        //找到ViewPager展示在界面上的ItemView的ViewHolder
        int count = mViewPager.getChildCount();
        for (int i = 0; i < count; i++) {
            View itemView = mViewPager.getChildAt(i);
            Tiktok2Adapter.ViewHolder viewHolder = (Tiktok2Adapter.ViewHolder) itemView.getTag();
            int index = viewHolder.mPosition;
            if (index == position) {
                // The player is released and detached first, because a view cannot be added to a
                // new parent while it still has one.
                mVideoView.release();
                removeViewFromParent(mVideoView);

                ItemCoverModel tiktokBean = mVideoList.get(position);
                // The source URL is turned into a play URL through the preload manager.
                String playUrl = mPreloadManager.getPlayUrl(tiktokBean.getVideoUrl());
                mVideoView.setUrl(playUrl);
                mController.addControlComponent(viewHolder.mTikTokView, true);
                //将播放器添加到容器的第一个位置
                viewHolder.mPlayerContainer.addView(mVideoView, 0);
                mVideoView.start();
                mCurPos = position;
                break;
            }
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops pending preload work once the screen is gone.
        mPreloadManager.removeAllPreloadTask();
    }

    private void removeViewFromParent(View v) {
        if (v == null) return;
        ViewParent parent = v.getParent();
        // The view is detached only from a FrameLayout parent; with any other parent, or none, it
        // is left as is.
        if (parent instanceof FrameLayout) {
            ((FrameLayout) parent).removeView(v);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 105 matches the request code given to the photo picker in showFaceDialog.
        if (requestCode == 105) {
            if (data == null) {
                return;
            }

            List<String> list;
            list = data.getStringArrayListExtra("select_result");
            // Only the first path is used, matching the single-selection picker.
            if (list != null && list.size() > 0) {
                //拿到结果地址
                VerifyAvatarActivity.open(this,list.get(0));
            }
        }
    }

}
