/*
 * Shows a before/after preview of four cartoon styles, lets a logged-in VIP user pick a photo, and
 * uploads it for conversion. onCreate sizes the four style tiles from the preview image width and
 * the screen. initViews registers a local receiver, wires the clicks and starts loading the guide
 * text kept in tips. A photo path arrives either from the picker result under request 104 or from
 * a "camera_image" broadcast, and both go through handleImage, which compresses the photo,
 * Base64-encodes it and hands it to uploadImage. uploadImage posts it on a worker thread with the
 * style held in curType, and on success opens ImageCompleteActivity and finishes.
 */
package com.dravato.face.ui.fragment.tab1.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dravato.face.R;
import com.dravato.face.ui.activities.BaseActivity;
import com.dravato.face.base.MemberActivity;
import com.dravato.face.util.DensityUtil;
import com.dravato.face.util.ScreenUtils;
import com.dravato.face.util.SharePreferenceUtils;
import com.dravato.face.util.ToastUtil;
import com.dravato.face.util.Util;
import com.dravato.face.util.http.MHttp;
import com.dravato.face.util.http.MParam;
import com.dravato.face.util.http.RequestCallBack;
import com.dravato.face.util.swipe.SwipeHelper;
import com.dravato.face.widgets.ConvertDialog;
import com.dravato.face.widgets.NoVipDialog;
import com.dravato.face.widgets.SplitView;
import com.dravato.face.widgets.photo.PhotoSelector;
import com.blankj.utilcode.util.SizeUtils;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import top.zibin.luban.Luban;
import top.zibin.luban.OnCompressListener;

public class PhotoCartonActivity extends BaseActivity {
    private final String TAG = "PhotoCartonActivity";
    private SplitView effectView;
    private View borderView;
    private TextView backTv, uploadTv;
    private FrameLayout fl1, fl2, fl3, fl4;
    private ImageView iv1, iv2, iv3, iv4;
    private View vBorder1, vBorder2, vBorder3, vBorder4;
    private ConvertDialog convertDialog;
    /**
     * Style code sent as the third argument of the upload; it starts equal to the value the first
     * tile sets and is replaced by whichever tile is tapped last.
     */
    private String curType = "5";
    /**
     * Width in pixels that the four tiles share; it starts as the width of the first preview image
     * and is capped in onCreate so it fits the screen with a 32 dp margin.
     */
    private int totalWidth;
    /**
     * Guide text fetched by loadTips and shown in the non-VIP dialog; it stays empty until the
     * request answers with data.content.
     */
    private String tips = "";
    /**
     * Decoded only so onCreate can read its width.
     */
    private Bitmap beforeBitmap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_carton);

        // initViews must run first, because the layout-param code below reads the view fields it
        // assigns.
        initViews();
        beforeBitmap = BitmapFactory.decodeResource(getResources(),R.mipmap.carton_before1);
        totalWidth = beforeBitmap.getWidth();
        //真实宽度 屏幕宽度 跟图片宽度比较 取最小值
        int p32 = SizeUtils.dp2px(32);
        int screenWidth = ScreenUtils.getScreenWidth(this);
        // Example at density 3: a 1200 px image plus a 96 px margin exceeds a 1080 px screen, so
        // totalWidth becomes 1080 - 96 = 984.
        if(totalWidth+p32>screenWidth){
            totalWidth = screenWidth - p32;
        }
        int p8 = DensityUtil.dip2px(PhotoCartonActivity.this, 8);
        // Four tiles share the width with three 8 dp gaps between them; with totalWidth 984 and p8
        // 24 at density 3, itemWidth = (984 - 72) / 4 = 228 px.
        int itemWidth = (totalWidth - p8 * 3) / 4;

        // One params object is shared by all four images, each 2 dp smaller than its tile; at
        // density 3 that is 228 - 6 = 222 px.
        FrameLayout.LayoutParams flp = (FrameLayout.LayoutParams) iv1.getLayoutParams();
        flp.width = itemWidth - SizeUtils.dp2px(2);
        flp.height = itemWidth - SizeUtils.dp2px(2);
        iv1.setLayoutParams(flp);
        iv2.setLayoutParams(flp);
        iv3.setLayoutParams(flp);
        iv4.setLayoutParams(flp);

        // The first three tiles share params with an 8 dp right margin, while the last tile gets
        // its own params with no margin, so the row ends exactly at totalWidth.
        LinearLayout.LayoutParams llp = (LinearLayout.LayoutParams) fl1.getLayoutParams();
        llp.width = itemWidth;
        llp.height = itemWidth;
        llp.rightMargin = p8;
        fl1.setLayoutParams(llp);
        fl2.setLayoutParams(llp);
        fl3.setLayoutParams(llp);

        LinearLayout.LayoutParams llp1 = (LinearLayout.LayoutParams) fl4.getLayoutParams();
        llp1.width = itemWidth;
        llp1.height = itemWidth;
        llp1.rightMargin = 0;
        fl4.setLayoutParams(llp1);

        // The selection borders cover the whole tile, unlike the slightly inset images.
        FrameLayout.LayoutParams borderlp = (FrameLayout.LayoutParams) vBorder1.getLayoutParams();
        borderlp.width = itemWidth;
        borderlp.height = itemWidth;
        vBorder1.setLayoutParams(borderlp);
        vBorder2.setLayoutParams(borderlp);
        vBorder3.setLayoutParams(borderlp);
        vBorder4.setLayoutParams(borderlp);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Sizes the overlay border to the preview's measured size; during onCreate the view has
        // not been laid out yet and would report 0. This runs on every focus change, whether focus
        // is gained or lost.
        FrameLayout.LayoutParams borderParams = (FrameLayout.LayoutParams) borderView.getLayoutParams();
        int w = effectView.getWidth();
        int h = effectView.getHeight();
        borderParams.width = w;
        borderParams.height = h;
        borderView.setLayoutParams(borderParams);
    }

    /**
     * Receives photo paths broadcast locally under "camera_image" and feeds them into the same
     * path as picker results.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("camera_image")) {
                String image = intent.getStringExtra("image");
                handleImage(image);
            }
        }
    };

    @Override
    protected void onDestroy() {
        // Undoes the registration made in initViews so the receiver does not outlive the activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        super.onDestroy();
    }

    private void initViews() {
        // Only intents with the "camera_image" action reach the receiver; it stays registered
        // until onDestroy.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("camera_image");
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, intentFilter);

        effectView = findViewById(R.id.effect_view);
        borderView = findViewById(R.id.v_border);
        backTv = findViewById(R.id.tv_back);
        backTv.setOnClickListener(view -> {
            finish();
        });
        fl1 = findViewById(R.id.fl1);
        fl2 = findViewById(R.id.fl2);
        fl3 = findViewById(R.id.fl3);
        fl4 = findViewById(R.id.fl4);
        iv1 = findViewById(R.id.iv1);
        iv2 = findViewById(R.id.iv2);
        iv3 = findViewById(R.id.iv3);
        iv4 = findViewById(R.id.iv4);
        vBorder1 = findViewById(R.id.v_border1);
        vBorder2 = findViewById(R.id.v_border2);
        vBorder3 = findViewById(R.id.v_border3);
        vBorder4 = findViewById(R.id.v_border4);
        uploadTv = findViewById(R.id.tv_make);
        addClickListener();
        // Starts the asynchronous guide request; the non-VIP dialog shows whatever tips holds at
        // the moment upload is tapped.
        loadTips();
    }

    private void addClickListener() {
        // Each tile highlights its border, swaps both halves of the preview and sets the style
        // code used by the next upload.
        fl1.setOnClickListener(view -> {
            selectFrameLayout(vBorder1);
            effectView.setDrawableLeft(getDrawable(R.mipmap.carton_before1));
            effectView.setDrawableRight(getDrawable(R.mipmap.carton_after1));
            curType = "5";
        });
        fl2.setOnClickListener(view -> {
            selectFrameLayout(vBorder2);
            effectView.setDrawableLeft(getDrawable(R.mipmap.carton_before2));
            effectView.setDrawableRight(getDrawable(R.mipmap.carton_after2));
            curType = "4";
        });
        fl3.setOnClickListener(view -> {
            selectFrameLayout(vBorder3);
            effectView.setDrawableLeft(getDrawable(R.mipmap.carton_before3));
            effectView.setDrawableRight(getDrawable(R.mipmap.carton_after3));
            curType = "0";
        });
        fl4.setOnClickListener(view -> {
            selectFrameLayout(vBorder4);
            effectView.setDrawableLeft(getDrawable(R.mipmap.carton_before4));
            effectView.setDrawableRight(getDrawable(R.mipmap.carton_after4));
            curType = "2";
        });

        // There are three outcomes. Without login, the login screen opens. Logged in without the
        // VIP flag, a non-cancelable dialog appears whose button opens MemberActivity. As a VIP,
        // the single-photo picker opens without cropping, and its answer comes back to
        // onActivityResult under 104.
        uploadTv.setOnClickListener(view -> {
            if (Util.isLogin()) {
                boolean vip = SharePreferenceUtils.getBoolean("key.isVip");
                if (!vip) {
                    NoVipDialog dialog = new NoVipDialog(this);
                    dialog.setCancelable(false);
                    dialog.setTips(tips);
                    dialog.setClick(view12 -> {
                        Intent intent = new Intent();
                        intent.setClass(PhotoCartonActivity.this, MemberActivity.class);
                        startActivity(intent);
                    });
                    dialog.show();
                } else {
                    PhotoSelector.builder()
                            .setCrop(false)
                            .setSingle(true)
                            .start(PhotoCartonActivity.this, 104);
                }
            } else {
                Util.openLogin(PhotoCartonActivity.this, true);
            }
        });
    }

    /**
     * Clears all four borders before highlighting the given one, so exactly one tile is marked
     * after each tap.
     */
    private void selectFrameLayout(View view) {
        vBorder1.setBackground(null);
        vBorder2.setBackground(null);
        vBorder3.setBackground(null);
        vBorder4.setBackground(null);
        view.setBackgroundResource(R.drawable.repair_select_border);
    }

    private void handleImage(String path) {
        // An empty or null path does nothing, and no dialog is shown.
        if(!TextUtils.isEmpty(path)){
            // The dialog is created once and reused. It is not cancelable, so it blocks input
            // until an upload result or a photo that cannot be compressed or read dismisses it.
            if(convertDialog==null){
                convertDialog = new ConvertDialog(PhotoCartonActivity.this);
                convertDialog.setCancelable(false);
            }
            convertDialog.show();
            // ignoreBy(100) sets the size, in KB, below which Luban leaves the file uncompressed.
            Luban.with(PhotoCartonActivity.this)
                    .load(path)
                    .ignoreBy(100)
                    .setCompressListener(new OnCompressListener(){

                        @Override
                        public void onStart() {

                        }

                        @Override
                        public void onSuccess(File file) {
                            // The compressed file is decoded, turned into bytes by
                            // Util.getBitmapByte and Base64-encoded; if decoding fails, a toast
                            // appears and the dialog closes, because no upload will follow to
                            // close it.
                            Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
                            if(bitmap!=null){
                                byte[] bytes = Util.getBitmapByte(bitmap);
                                String base64 = Base64.encodeToString(bytes,Base64.DEFAULT);
                                uploadImage(base64);
                            }else{
                                ToastUtil.toastShortMessage("头像上传失败");
                                convertDialog.dismissDialog();
                            }
                        }

                        @Override
                        public void onError(Throwable e) {
                            // A compression failure ends the flow the same way as a decode
                            // failure.
                            ToastUtil.toastShortMessage("头像上传失败");
                            convertDialog.dismissDialog();
                        }
                    }).launch();
        }

    }

    private void uploadImage(String base64) {
        // Network work runs off the UI thread after a 2 s pause; every UI change from here on is
        // posted back through runOnUiThread.
        new Thread(() -> {
            try {
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // curType is read when this line runs, so the upload uses the style selected at that
            // moment.
            String result = MHttp.uploadPhoto("face_comics",base64,curType);
            try {
                JSONObject js = new JSONObject(result);
                int code = js.getInt("code");
                // Only code 0 counts as success; the image URL is then read from data.img_url and
                // passed on, and this activity finishes.
                if(code==0){
                    JSONObject dataJs = js.getJSONObject("data");
                    String imageUrl = dataJs.getString("img_url");
                    runOnUiThread(()->{
                        convertDialog.dismissDialog();
                        Intent intent = new Intent();
                        intent.setClass(PhotoCartonActivity.this, ImageCompleteActivity.class);
                        intent.putExtra("image_url", imageUrl);
                        startActivity(intent);
                        finish();
                    });
                }else{
                    // Any other code shows the server's message and closes the dialog, so the user
                    // can try again.
                    String message = js.getString("message");
                    runOnUiThread(()->{
                        ToastUtil.toastShortMessage(message);
                        if (convertDialog!=null){
                            convertDialog.dismissDialog();
                        }
                    });
                }
            } catch (JSONException e) {
                // Reached when the reply is not JSON or lacks a field read above; the dialog
                // closes so the screen is usable again.
                e.printStackTrace();
                runOnUiThread(()->{
                    ToastUtil.toastShortMessage("头像上传失败");
                    convertDialog.dismissDialog();
                });
            }
        }).start();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 104 is the request code passed to PhotoSelector in addClickListener. Only the first
        // entry of "select_result" is used, and missing data or an empty list does nothing.
        if (requestCode == 104) {
            if (data != null) {
                ArrayList<String> result = data.getStringArrayListExtra("select_result");
                if (result != null && result.size() > 0) {
                    handleImage(result.get(0));
                }
            }
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // SwipeHelper sees every touch first; when it consumes one, the activity's views never
        // receive it.
        if (SwipeHelper.instance().processTouchEvent(event)) {
            return true;
        } else {
            return super.dispatchTouchEvent(event);
        }
    }

    private void loadTips(){
        // Asks the "guide" endpoint for the entry text with classify_id 3; the token is sent empty
        // if none is stored.
        MParam[] params = new MParam[]{new MParam("token", SharePreferenceUtils.getString("key.token","")),
                new MParam("classify_id","3"), new MParam("type","enter")};
        MHttp mHttp = new MHttp("guide", new RequestCallBack() {
            @Override
            public void requestSuccess(String method, JSONObject response) {
                try {
                    JSONObject dataJs = response.getJSONObject("data");
                    // A reply without data.content leaves tips unchanged.
                    tips = dataJs.getString("content");
                } catch (JSONException e) {
                }
            }

            @Override
            public void requestFailed(String method, String error,int errorCode) {
                // Error code 10004 opens the login screen; other failures leave tips unchanged.
                if(errorCode==10004){
                    Util.openLogin(PhotoCartonActivity.this,true);
                }
            }
        },params);
        mHttp.request();
    }
}
