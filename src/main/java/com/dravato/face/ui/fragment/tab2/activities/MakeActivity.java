/*
 * Plays a vertical, paged list of short videos one at a time and lets the user pick a face image
 * to apply to the playing item. The intent supplies the first pages of items, the start index and
 * a classify id. startPlay moves one shared VideoView into the selected page. When the last item
 * plays and hasMore is set, getMatter fetches the next page of 30 and appends it to the same list
 * the pager adapter holds. Face images come from the camera or the gallery and are compressed,
 * saved and shown in a horizontal strip rebuilt from UsedHeadDao on every resume. The chosen
 * image's bytes and the playing item's id and cover go to MakeLoadingActivity through static
 * Constant fields.
 */
package com.dravato.face.ui.fragment.tab2.activities;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.FileProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.dravato.face.R;
import com.dravato.face.ui.fragment.tab2.adapter.HeadAdapter;
import com.dravato.face.ui.fragment.tab2.cache.PreloadManager;
import com.dravato.face.ui.fragment.tab2.video.adapter.Tiktok2Adapter;
import com.dravato.face.ui.fragment.tab2.video.render.TikTokRenderViewFactory;
import com.dravato.face.ui.fragment.tab2.video.widgets.TikTokController;
import com.dravato.face.ui.fragment.tab2.video.widgets.VerticalViewPager;
import com.dravato.face.ui.model.ItemCoverModel;
import com.dravato.face.ui.model.ItemHeadModel;
import com.dravato.face.util.BackgroundTasks;
import com.dravato.face.util.Constant;
import com.dravato.face.util.SharePreferenceUtils;
import com.dravato.face.util.ToastUtil;
import com.dravato.face.util.Util;
import com.dravato.face.util.dao.UsedHead;
import com.dravato.face.util.dao.UsedHeadDao;
import com.dravato.face.util.http.MHttp;
import com.dravato.face.util.http.MParam;
import com.dravato.face.util.http.RequestCallBack;
import com.dravato.face.widgets.FaceHintDialog;
import com.dravato.face.widgets.HintDialog;
import com.dravato.face.widgets.Loading;
import com.dravato.face.widgets.photo.PhotoSelector;
import com.hjq.permissions.OnPermissionCallback;
import com.hjq.permissions.XXPermissions;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import top.zibin.luban.Luban;
import top.zibin.luban.OnCompressListener;

import xyz.doikki.videoplayer.player.VideoView;

public class MakeActivity extends BaseActivity<VideoView> {
    /**
     * Intent extra holding the page to show first; it defaults to 0 when absent.
     */
    private static final String KEY_INDEX = "index";
    /**
     * This list object is handed to Tiktok2Adapter, and later pages are appended to it, so
     * notifyDataSetChanged is enough to show them.
     */
    private List<ItemCoverModel> mVideoList = new ArrayList<>();
    /**
     * Shared with HeadAdapter and rebuilt by putUsedHead. The first entry is marked selected after
     * each rebuild.
     */
    private List<ItemHeadModel> headList = new ArrayList<>();
    private PreloadManager mPreloadManager;
    private TikTokController mController;
    private VerticalViewPager mViewPager;
    /**
     * Position whose page currently holds the player; onPageSelected skips a restart when the
     * pager reports this same position.
     */
    private int mCurPos;
    private Tiktok2Adapter mTiktok2Adapter;
    private RecyclerView headRecycler;
    private HeadAdapter headAdapter;
    private ImageView addIv;
    private UsedHeadDao dao;
    public TextView holderTv;
    private TextView createTv;
    private Loading loading;

    /**
     * Next page to request. It starts after the pages of the given list, and it grows
     * only after a response parses.
     */
    private int curPage = 2;
    /**
     * Starts from the size of the given list and is then replaced by each parsed response's
     * is_more flag; startPlay fetches more only while it is true.
     */
    private boolean hasMore = true;
    /**
     * Sent as classify_id with every page request.
     */
    private String classifyId = "";
    /**
     * A gallery pick with value 1 goes to VerifyAvatarActivity; any other value compresses the
     * image directly. It stays 1 until getConfig's response arrives, and also when that request
     * fails.
     */
    private int isVerify = 1;

    //启动当前activity的方法
    public static void start(Context context, int index,ArrayList<ItemCoverModel> videoList,String classId) {
        Intent intent = new Intent(context, MakeActivity.class);
        intent.putExtra(KEY_INDEX, index);
        intent.putParcelableArrayListExtra("video_list", videoList);
        intent.putExtra("class_id",classId);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    protected int getTitleResId() {
        return R.string.crop_image_activity_title;
    }
    @Override
    protected int getLayoutResId() {
        return R.layout.tab2_make_activity;
    }

    @Override
    protected void initView() {
        super.initView();
        dao = new UsedHeadDao(this);
        Constant.isMainCamera = false;
        // The request is asynchronous, so isVerify may still hold its default when the first image
        // is picked.
        getConfig();

        loading = new Loading(this);
        loading.setCancelable(false);
        loading.setTitle("正在加载");


        classifyId = getIntent().getStringExtra("class_id");
        // onDestroy clears this static reference only while it still points at this instance, so a
        // newer MakeActivity that replaced it keeps its own.
        Constant.makeActivity = this;

        //通知栏透明
        setStatusBarTransparent();
        Intent intent = getIntent();
        mVideoList =  intent.getParcelableArrayListExtra("video_list");
        // The page size is 30, so the next page is the count of full pages plus one. With 60
        // items, curPage is 3 and hasMore is true. With 45 items, curPage is 2 and hasMore is
        // false because the last page came back short. An empty list gives page 1 and hasMore
        // true.
        curPage = mVideoList.size() / 30 + 1;
        hasMore = mVideoList.size() % 30 == 0;

        // mVideoList must already be replaced by the intent list here, or the adapter would get
        // the empty starting list.
        initViewPager();
        initVideoView();

        mPreloadManager = PreloadManager.getInstance(this);

        findViewById(R.id.iv_back).setOnClickListener(v -> finish());

        int index = intent.getIntExtra(KEY_INDEX, 0);
        mViewPager.setCurrentItem(index);
        // Posting defers playback until the pager has laid out its pages; startPlay finds the page
        // by scanning child views and plays nothing if none match.
        mViewPager.post(() -> startPlay(index));

        addIv = findViewById(R.id.iv_add);
        addIv.setOnClickListener(view -> showTips());

        holderTv = findViewById(R.id.tv_holder);
        holderTv.setOnClickListener(view-> showTips());

        createTv = findViewById(R.id.tv_create);
        // Creating needs a logged-in user, then at least one face image, then a selected one. If
        // no entry is selected, the click does nothing.
        createTv.setOnClickListener(view -> {
            if (!Util.isLogin()){
                Util.openLogin(this,true);
                return;
            }
            // 没有头像时，先去选择头像；否则使用选中的头像
            if (headList.size() == 0){
                showTips(); // 去选择头像
                return;
            }
            // Only the first selected entry is used; its bytes are passed through
            // Constant.cur_bytes.
            byte[] byteAll = null;
            for (int i = 0; i < headList.size(); i++){
                ItemHeadModel headModel = headList.get(i);
                if (headModel.isSelect()){
                    byteAll = headModel.getBytes();
                    break;
                }
            }
            if (byteAll != null){
                Constant.cur_bytes = byteAll;
                toLoadingIntent(byteAll);
            }
        });

        headRecycler = findViewById(R.id.recycler_head);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(RecyclerView.HORIZONTAL);
        headRecycler.setLayoutManager(layoutManager);
        headAdapter = new HeadAdapter(headList, this);
        headRecycler.setAdapter(headAdapter);

        setRecyclerScrollEvent();

        // A "camera_image" local broadcast runs the same capture handling as request 1002; the
        // receiver is unregistered in onDestroy.
        IntentFilter filter = new IntentFilter();
        filter.addAction("camera_image");
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);
    }

    @Override
    protected void onPause() {
        super.onPause();
        mVideoView.setMute(true);
        mVideoView.pause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, including the return from the camera, gallery or loading screen,
        // so images saved elsewhere show up.
        putUsedHead();
        mVideoView.setMute(false);
        mVideoView.resume();
    }

    /**
     * 添加头像列表数据
     */
    private void putUsedHead() {
        // When the DAO is empty, headList is left as it was instead of being cleared.
        List<UsedHead> list = dao.getAll();
        if (list.size() > 0) {
            headList.clear();
            for (int i = 0; i < list.size(); i++) {
                UsedHead oldHead = list.get(i);
                File checkFile = new File(oldHead.getPath());
                // Entries whose file is missing or does not decode are skipped, so the strip can
                // hold fewer items than the DAO.
                if (checkFile.exists()) {
                    Bitmap headBitmap = BitmapFactory.decodeFile(oldHead.getPath());
                    if (headBitmap != null) {
                        byte[] theByte = Util.getBitmapByte(headBitmap);
                        ItemHeadModel itemHeadModel = new ItemHeadModel();
                        itemHeadModel.setBitmap(headBitmap);
                        itemHeadModel.setBytes(theByte);
                        itemHeadModel.setSelect(false);
                        itemHeadModel.setHeadPath(oldHead.getPath());
                        itemHeadModel.setHeadId(oldHead.getId());
                        headAdapter.refreshSelect();
                        headList.add(itemHeadModel);
                    }
                }
            }
            // The strip shows the entries in the reverse of the order dao.getAll returns them.
            Collections.reverse(headList);
            headAdapter.notifyDataSetChanged();

            // The first entry is selected and the placeholder text is hidden; nothing here makes
            // the placeholder visible again.
            if (headList.size()>0){
                headList.get(0).setSelect(true);
                holderTv.setVisibility(View.GONE);
            }
        }
    }

    /**
     * 如果点击了添加头像，就去显示dialog
     */
    private void showTips() {
        // The flag is written before the HintDialog shows, so that dialog appears once for as long
        // as the preference is kept; every later tap goes straight to the face dialog.
        boolean tipShown = SharePreferenceUtils.getBoolean("key.tip_shown",false);
        if (!tipShown){
            SharePreferenceUtils.putBoolean("key.tip_shown",true);
            HintDialog hintDialog = new HintDialog(this);
            hintDialog.setCancelable(false);
            hintDialog.setClick(view -> showFaceDialog());
            hintDialog.show();
        }else{
            showFaceDialog();
        }
    }
    private void showFaceDialog() {
        FaceHintDialog faceHintDialog = new FaceHintDialog(this);
        faceHintDialog.setCancelable(false);
        faceHintDialog.setCameraClick(view -> {
            faceHintDialog.dismissDialog();
            permissionCameraTask();
        });
        // Single pick with no crop; the result comes back in onActivityResult under request code
        // 105 as "select_result".
        faceHintDialog.setPhotoClick(view -> {
            faceHintDialog.dismissDialog();
            PhotoSelector.builder().setSingle(true).setCrop(false).start(this,105);
        });
        faceHintDialog.show();
    }

    private Uri imageUri;

    /**
     * 点击拍摄之前，先判断摄像头和存储卡权限
     */
    private void permissionCameraTask() {
        // Only CAMERA is checked here; the storage permission is requested only when the camera is
        // not yet granted.
        if (XXPermissions.isGranted(this, Manifest.permission.CAMERA)) {               //判断是否有权限
            requestCamera();
        }else {
            XXPermissions.with(this).permission(Manifest.permission.CAMERA).permission(Manifest.permission.MANAGE_EXTERNAL_STORAGE).request(new OnPermissionCallback() {
                @Override
                public void onGranted(List<String> permissions, boolean all) {
                    // The capture starts on any grant, without checking the all flag.
                    requestCamera();
                }
                @Override
                public void onDenied(List<String> permissions, boolean never) {
                    // A permanent denial opens the system permission screen for the denied
                    // permissions.
                    if (never) {
                        ToastUtil.toastShortMessage("被永久拒绝授权，请手动授予权限");
                        //引导用户到设置中去进行设置
                        XXPermissions.startPermissionActivity(MakeActivity.this, permissions);
                    } else {
                        ToastUtil.toastShortMessage("相机权限获取失败");
                    }
                }
            });
        }
    }
    /**
     *  创建输出文件并打开相机拍摄
     */
    private void requestCamera() {
        // A single fixed file in the external storage root. onActivityResult and the broadcast
        // receiver rebuild the same path to read the photo.
        String savePath = Environment.getExternalStorageDirectory() + File.separator + "output_image" + ".jpg";
        File imageFile = new File(savePath);
        try {
            if (!imageFile.getParentFile().exists()) {
                imageFile.getParentFile().mkdirs();
            }
            // The old photo is deleted and an empty file is created, so the camera app writes into
            // a fresh file.
            if (imageFile.exists()) {
                imageFile.delete();
            }
            imageFile.createNewFile();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                imageUri = FileProvider.getUriForFile(MakeActivity.this, "com.dravato.face.fileProvider", imageFile);
            } else {
                imageUri = Uri.fromFile(imageFile);
            }

            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
            startActivityForResult(intent, 1002);
        } catch (IOException e) {
            e.printStackTrace();
            ToastUtil.toastShortMessage("无法创建照片文件,请稍后重试");
        }
    }


    /**
     * One player is made here and moved between pages by startPlay instead of one per page.
     */
    private void initVideoView() {
        mVideoView = new VideoView(this);
        mVideoView.setLooping(true);

        mVideoView.setRenderViewFactory(TikTokRenderViewFactory.create());

        mController = new TikTokController(this);
        mVideoView.setVideoController(mController);
    }
    /**
     * Decides on finger-up from the horizontal travel since the last down. Under 6 px the event is
     * left to the child as a tap. Over 60 px it is intercepted, so the child gets no click. For
     * example, down at x=100 and up at x=180 gives 80 px, which is intercepted. Travel from 6 to
     * 60 px is not intercepted.
     */
    private void setRecyclerScrollEvent(){
        headRecycler.addOnItemTouchListener(new RecyclerView.OnItemTouchListener() {
            float x1, y1, x2, y2;
            @Override
            public boolean onInterceptTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {
                if (e.getAction() == MotionEvent.ACTION_DOWN) {
                    x1 = e.getX();
                    y1 = e.getY();
                }
                if (e.getAction() == MotionEvent.ACTION_UP) {
                    x2 = e.getX();
                    y2 = e.getY();
                    if (Math.abs(x1 - x2) < 6) {
                        Log.e("AA","点击事件");
                        return false; // 点击事件
                    } else if (Math.abs(x1 - x2) > 60) {
                        Log.e("AA","滑动事件");
                        return true; // 滑动事件
                    }
                }
                return false; // 不拦截事件，捕获点击和滑动
            }

            @Override
            public void onTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {

            }

            @Override
            public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

            }
        });
    }
    private void initViewPager() {
        mViewPager = findViewById(R.id.vvp);
        // Keeps up to four pages on each side alive, so their views stay attached for startPlay's
        // child scan.
        mViewPager.setOffscreenPageLimit(4);
        mTiktok2Adapter = new Tiktok2Adapter(mVideoList);
        mViewPager.setAdapter(mTiktok2Adapter);
        mViewPager.setOverScrollMode(View.OVER_SCROLL_NEVER);
        mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                super.onPageScrolled(position, positionOffset, positionOffsetPixels);
                if (position == mCurItem) return;
                // Scroll direction is measured against the item captured when dragging began; the
                // preload manager uses it to decide which neighbours to work on.
                mIsReverseScroll = position < mCurItem;
            }

            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                if (position == mCurPos) return;
                startPlay(position);
            }

            private int mCurItem;
            private boolean mIsReverseScroll;

            @Override
            public void onPageScrollStateChanged(int state) {
                super.onPageScrollStateChanged(state);
                if (state == ViewPager.SCROLL_STATE_DRAGGING) {
                    mCurItem = mViewPager.getCurrentItem();
                }
                // Preloading pauses while the pager is dragging or settling and resumes once it is
                // idle, both around the playing position.
                if (state == ViewPager.SCROLL_STATE_IDLE) {
                    mPreloadManager.resumePreload(mCurPos, mIsReverseScroll);
                } else {
                    mPreloadManager.pausePreload(mCurPos, mIsReverseScroll);
                }
            }
        });
    }

    /**
     * Finds the attached page whose holder position matches, detaches the player from its old
     * page, points it at the new item and starts it. Reaching the last item while hasMore is set
     * triggers the next page request.
     */
    private void startPlay(int position) {
        int count = mViewPager.getChildCount();

        for (int i = 0; i < count; i++) {
            View itemView = mViewPager.getChildAt(i);
            Tiktok2Adapter.ViewHolder viewHolder = (Tiktok2Adapter.ViewHolder) itemView.getTag();
            if (viewHolder.mPosition != position) continue;

            // The player is released before being moved so the previous video stops first.
            mVideoView.release();
            removeViewFromParent(mVideoView);

            ItemCoverModel model = mVideoList.get(position);
            // The playing item's id and cover are published through Constant for later screens.
            Constant.cur_matterId = model.getCoverId();
            Constant.cur_cover = model.getCoverUrl();
            String playUrl = mPreloadManager.getPlayUrl(model.getVideoUrl());
            mVideoView.setUrl(playUrl);
            mController.addControlComponent(viewHolder.mTikTokView, true);
            // Inserted at index 0 so the page's own views stay drawn above the video.
            viewHolder.mPlayerContainer.addView(mVideoView, 0);
            mVideoView.start();
            mCurPos = position;
            if(position == mVideoList.size()-1 && hasMore){
                getMatter();
            }
            break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops queued preloads and the broadcast receiver along with the screen.
        mPreloadManager.removeAllPreloadTask();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        if (Constant.makeActivity == this) Constant.makeActivity = null;
    }

    /**
     * 将View从父控件中移除
     */
    private void removeViewFromParent(View v) {
        // Only a FrameLayout parent is detached; any other parent is left attached.
        if (v == null) return;
        ViewParent parent = v.getParent();
        if (parent instanceof FrameLayout) {
            ((FrameLayout) parent).removeView(v);
        }
    }

    /**
     * 在MakeActivity中处理打开相册、拍摄的结果
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the first selected path is used.
        if (requestCode == 105 && data != null) {
            ArrayList<String> result = data.getStringArrayListExtra("select_result");
            if (result != null && result.size() > 0) {
                String path = result.get(0);
                // The verification gate applies only to gallery picks; camera captures always go
                // straight to compression.
                if (isVerify == 1) {
                    VerifyAvatarActivity.open(this, path);
                } else {
                    handleCameraPhoto(path);
                }
            }
        }
        else if (requestCode == 1002) {
            // Reads the fixed file that requestCamera created and passed to the camera app.
            String path = Environment.getExternalStorageDirectory() + File.separator + "output_image.jpg";
            handleCameraPhoto(path);
        }
    }

    /**
     * 选择图片或拍摄头像后，都会去跳转Loading界面，都会执行这一步
     * @param savePath 路径
     */
    private void handleCameraPhoto(String savePath) {
        // Luban compresses asynchronously and reports through the listener below; a compression
        // error ends the flow with nothing shown.
        Luban.with(this)
                .load(savePath)
                .setCompressListener(new OnCompressListener() {
                    @Override
                    public void onStart() {}

                    @Override
                    public void onSuccess(File file) {
                        Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
                        if (bitmap != null) {
                            byte[] byteAll = Util.getBitmapByte(bitmap);
                            Log.e("AA", "size:" + byteAll.length);
                            toLoadingIntent(byteAll);
                            // The loading screen is started before the image is saved and the
                            // strip is rebuilt.
                            Util.saveUsedHead(byteAll);
                            // putUsedHead updates views and the adapter, so it is posted to the UI
                            // thread.
                            runOnUiThread(() -> putUsedHead());
                        }
                    }

                    @Override
                    public void onError(Throwable e) {}
                }).launch();
    }

    /**
     * 跳转loading界面
     * @param byteAll byte[]
     */
    private void toLoadingIntent(byte[] byteAll){
        Intent intent = new Intent();
        // The bytes travel through the static Constant.cur_bytes, not as an intent extra.
        Constant.cur_bytes = byteAll;
        intent.setClass(this,MakeLoadingActivity.class);
        startActivity(intent);
    }
    /**
     * 介质加载列表
     */
    public void getMatter(){
        // The dialog is shown only if it is not already up, and the response callbacks close it.
        if (!loading.isShowing()){
            loading.show();
        }
        // The page size 30 must match the divisor used in initView to derive curPage and hasMore.
        MParam[] params = new MParam[] {
                new MParam("classify_id",classifyId),
                new MParam("page",""+curPage),
                new MParam("page_size","30")
        };
        MHttp http = new MHttp("matter",matterBack,params);
        http.request();
    }
    private RequestCallBack matterBack = new RequestCallBack() {
        @Override
        public void requestSuccess(String name, JSONObject jsonObject) {
            // The size before parsing marks where the new page's items begin, for the rollback
            // below.
            int before = mVideoList.size();
            try {
                JSONObject object = jsonObject.getJSONObject("data");
                // is_more is read before the items, so it keeps the new value even if a later item
                // fails to parse.
                hasMore = object.getInt("is_more") == 1;

                JSONArray jsonArray = object.getJSONArray("list");
                for (int i = 0; i<jsonArray.length(); i++){
                    JSONObject pagerlistObj = jsonArray.getJSONObject(i);

                    // Each field is required; getString or getInt throws on a missing key, which
                    // sends the whole page to the rollback.
                    ItemCoverModel model = new ItemCoverModel(
                            pagerlistObj.getString("id_"),
                            pagerlistObj.getString("img_url"),
                            pagerlistObj.getString("video_url"),
                            pagerlistObj.getInt("img_width"),
                            pagerlistObj.getInt("img_height")
                    );

                    mVideoList.add(model);
                }


                // The page advances only after the whole list parsed. A JSONException leaves
                // curPage and the list unchanged and closes the loading dialog.
                curPage = curPage + 1;
                BackgroundTasks.getInstance().runOnUiThread(()->{
                    loading.dismiss();
                    mTiktok2Adapter.notifyDataSetChanged();
                });
            } catch (JSONException e) {
                e.printStackTrace();
                // The items parsed before the bad one are dropped: the pager was not told of them.
                mVideoList.subList(before, mVideoList.size()).clear();
                requestFailed(name, e.getMessage(), -1);
            }
        }

        @Override
        public void requestFailed(String name, String errorMsg, int errorCode) {
            // Only the dialog is closed; curPage is unchanged, so the next request asks for the
            // same page again.
            BackgroundTasks.getInstance().runOnUiThread(()-> loading.dismiss());
        }
    };

    //接收相机拍摄图片的广播
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The capture is read from the same fixed path that requestCamera writes.
            if (intent.getAction().equals("camera_image")) {
                String savePath = Environment.getExternalStorageDirectory() + File.separator + "output_image.jpg";
                handleCameraPhoto(savePath);
            }
        }
    };

    /**
     *  是否开启人脸验证
     */
    private void getConfig() {
        // Reads whether face verification is on; failures and parse errors are ignored, which
        // keeps isVerify at 1.
        MHttp mHttp = new MHttp("switch_config", new RequestCallBack() {
            @Override
            public void requestSuccess(String name, JSONObject jsonObject) {
                try {
                    JSONObject data = jsonObject.getJSONObject("data");
                    isVerify = data.getInt("face");
                } catch (JSONException e) {}
            }

            @Override
            public void requestFailed(String name, String errorMsg, int errorCode) {}
        });
        mHttp.request();
    }

}
