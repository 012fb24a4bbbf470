/*
 * Shows sample before/after repair pairs in a split view and lets a logged-in VIP user submit
 * their own photo for repair. Three equal thumbnail tiles, sized from the first sample bitmap and
 * the screen width, pick which sample pair the split view shows. The repair button leads to login,
 * to the single-photo picker (request code 0x67) or, for non-VIP users, to a dialog showing tips
 * fetched from the "guide" request at start-up. A picked path, or one sent in a local
 * "camera_image" broadcast, is compressed with Luban, Base64-encoded and uploaded on a worker
 * thread. A successful upload opens ImageCompleteActivity with the returned image URL and closes
 * this screen.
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
import android.util.Log;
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

public class PhotoRepairActivity extends BaseActivity {

    private final String TAG = PhotoRepairActivity.class.getSimpleName();
    private TextView backTv;
    private SplitView effectView;
    private View borderView;
    private FrameLayout fl1, fl2, fl3;
    private ImageView iv1, iv2, iv3;
    private View vBorder1, vBorder2, vBorder3;
    private TextView repairTv;
    /**
     * Starts as the pixel width of the first sample bitmap and is capped so the tile row plus 32dp
     * fits the screen; the three tiles are derived from it.
     */
    private int totalWidth;
    private Bitmap beforeBitmap;
    private ConvertDialog convertDialog;
    /**
     * Filled asynchronously by mRequestCallBack; until the guide reply arrives, a non-VIP dialog
     * shows an empty tip.
     */
    private String tips = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_repair);
        initViews();
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in initViews, so broadcasts reach this screen only while it
        // exists.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        super.onDestroy();
    }

    private void initViews() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("camera_image");
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, intentFilter);
        backTv = findViewById(R.id.tv_back);
        backTv.setOnClickListener(v -> finish());
        effectView = findViewById(R.id.effect_view);
        borderView = findViewById(R.id.v_border);
        repairTv = findViewById(R.id.tv_repair);
        fl1 = findViewById(R.id.fl_1);
        fl2 = findViewById(R.id.fl_2);
        fl3 = findViewById(R.id.fl_3);
        iv1 = findViewById(R.id.iv1);
        iv2 = findViewById(R.id.iv2);
        iv3 = findViewById(R.id.iv3);
        vBorder1 = findViewById(R.id.v_border1);
        vBorder2 = findViewById(R.id.v_border2);
        vBorder3 = findViewById(R.id.v_border3);
        // Decoded only to read its width for the layout maths below.
        beforeBitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.repair_before1);
        totalWidth = beforeBitmap.getWidth();
        int dp32 = SizeUtils.dp2px(32f);
        int screenWidth = ScreenUtils.getScreenWidth(this);
        // Example at 3x density: bitmap 1080px wide, screen 1080px, dp32 = 96, so 1176 > 1080 and
        // totalWidth becomes 984.
        if ((totalWidth + dp32) > screenWidth) {
            totalWidth = screenWidth - dp32;
        }
        int margin = DensityUtil.dip2px(this, 8);
        // Three tiles share the width with two 8dp gaps; with totalWidth 984 and margin 24, each
        // tile is (984 - 48) / 3 = 312px.
        int singleWidth = (totalWidth - margin * 2) / 3;
        FrameLayout.LayoutParams params = ( FrameLayout.LayoutParams )iv1.getLayoutParams();
        // The image is 2dp smaller than its tile, while the border view below is sized to the full
        // tile.
        params.width = singleWidth - SizeUtils.dp2px(2f);
        params.height = singleWidth - SizeUtils.dp2px(2f);
        iv1.setLayoutParams(params);
        // One params object serves all three images, so they always get the same size.
        iv2.setLayoutParams(params);
        iv3.setLayoutParams(params);
        LinearLayout.LayoutParams flParams = ( LinearLayout.LayoutParams )fl1.getLayoutParams();
        flParams.width = singleWidth;
        flParams.height = singleWidth;
        flParams.rightMargin = margin;
        fl1.setLayoutParams(flParams);
        fl2.setLayoutParams(flParams);
        // The last tile's own params are fetched so its right margin can be zero without changing
        // the 8dp gap set on the first two tiles.
        flParams = ( LinearLayout.LayoutParams )fl3.getLayoutParams();
        flParams.width = singleWidth;
        flParams.height = singleWidth;
        flParams.rightMargin = 0;
        fl3.setLayoutParams(flParams);
        FrameLayout.LayoutParams frameLayoutParams = ( FrameLayout.LayoutParams )vBorder1.getLayoutParams();
        frameLayoutParams.width = singleWidth;
        frameLayoutParams.height = singleWidth;
        vBorder1.setLayoutParams(frameLayoutParams);
        vBorder2.setLayoutParams(frameLayoutParams);
        vBorder3.setLayoutParams(frameLayoutParams);
        // Listeners and the tips request are set up only after every tile has been sized.
        addClickListener();
        loadTips();
    }


    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // The border overlay is matched to the split view's measured size here, because view sizes
        // are only known after layout; this runs on every focus change, not just the first.
        FrameLayout.LayoutParams params = ( FrameLayout.LayoutParams )borderView.getLayoutParams();
        int width = effectView.getWidth();
        int height = effectView.getHeight();
        params.height = height;
        params.width = width;
        borderView.setLayoutParams(params);
    }

    private void addClickListener() {
        // Each tile moves the highlight to its own border and loads its matching before and after
        // sample into the two sides of the split view.
        fl1.setOnClickListener(v -> {
            selectFrameLayout(vBorder1);
            effectView.setDrawableLeft(getDrawable(R.mipmap.repair_before1));
            effectView.setDrawableRight(getDrawable(R.mipmap.repair_after1));
        });
        fl2.setOnClickListener(v -> {
            selectFrameLayout(vBorder2);
            effectView.setDrawableLeft(getDrawable(R.mipmap.repair_before2));
            effectView.setDrawableRight(getDrawable(R.mipmap.repair_after2));
        });
        fl3.setOnClickListener(v -> {
            selectFrameLayout(vBorder3);
            effectView.setDrawableLeft(getDrawable(R.mipmap.repair_before3));
            effectView.setDrawableRight(getDrawable(R.mipmap.repair_after3));
        });
        // Not logged in opens login; a stored VIP flag opens the picker; otherwise the membership
        // dialog appears with the fetched tips.
        repairTv.setOnClickListener(v -> {
            if (Util.isLogin()) {
                boolean isVip = SharePreferenceUtils.getBoolean("key.isVip");
                if (isVip) {
                    // Request code 0x67 is the one onActivityResult checks for the picked image.
                    PhotoSelector.builder()
                            .setSingle(true)
                            .setCrop(false)
                            .start(this, 0x67);
                } else {
                    NoVipDialog dialog = new NoVipDialog(PhotoRepairActivity.this);
                    dialog.setCancelable(false);
                    dialog.setTips(tips);
                    // The dialog's button opens the membership screen.
                    dialog.setClick(v12 -> {
                        Intent intent = new Intent();
                        intent.setClass(PhotoRepairActivity.this, MemberActivity.class);
                        startActivity(intent);
                    });
                    dialog.show();
                }
            } else {
                Util.openLogin(this, true);
            }
        });
    }

    private void selectFrameLayout(View selectView) {
        // All three borders are cleared first so exactly one tile shows the selection frame.
        vBorder1.setBackground(null);
        vBorder2.setBackground(null);
        vBorder3.setBackground(null);
        selectView.setBackgroundResource(R.drawable.repair_select_border);
    }

    private void handleImage(String path) {
        // A null or empty path does nothing and shows no dialog.
        if (!TextUtils.isEmpty(path)) {
            // The dialog is created only when none exists yet, and shown on every photo. The upload
            // result, or a photo that cannot be compressed or read, dismisses it.
            if (convertDialog == null) {
                convertDialog = new ConvertDialog(PhotoRepairActivity.this);
                convertDialog.setCancelable(false);
            }
            convertDialog.show();
            Luban.with(this)
                    .load(path)
                    .ignoreBy(100)
                    .setCompressListener(new OnCompressListener() {
                        @Override
                        public void onStart() {
                        }

                        @Override
                        public void onSuccess(File file) {
                            // The compressed file is decoded and re-encoded to bytes, and
                            // Base64.DEFAULT inserts line breaks into the string sent to the
                            // server.
                            Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
                            if (bitmap != null) {
                                String base64 = Base64.encodeToString(Util.getBitmapByte(bitmap), Base64.DEFAULT);
                                uploadImage(base64);
                                // uploadImage only starts a thread and returns, but the Base64
                                // string is already built, so removing the compressed file here
                                // does not affect the upload.
                                Util.deleteFile(file);
                            } else {
                                convertDialog.dismissDialog();
                                ToastUtil.toastShortMessage("图片上传失败");
                            }
                        }

                        @Override
                        public void onError(Throwable e) {
                            convertDialog.dismissDialog();
                            ToastUtil.toastShortMessage("图片上传失败");
                        }
                    })
                    .launch();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 0x67 && data != null) {
            ArrayList<String> images = data.getStringArrayListExtra("select_result");
            if (images != null && images.size() > 0) {
                // Only the first selected path is used.
                Log.e("Repair", "images:" + images.get(0));
                handleImage(images.get(0));
            }
        }
    }

    private void uploadImage(String imageStr) {
        // The blocking network call runs on a worker thread; every dialog and navigation step is
        // posted back with runOnUiThread.
        new Thread(() -> {
            try {
                // Waits two seconds before uploading; an interruption is printed and the upload
                // still proceeds.
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            String result = MHttp.uploadPhoto("photo_repair", imageStr, "1");
            Log.e(TAG, "result:" + result);
            try {
                JSONObject json = new JSONObject(result);
                int code = json.getInt("code");
                // Code 0 means success and carries data.img_url; any other code shows the server's
                // message field.
                if (code == 0) {
                    JSONObject data = json.getJSONObject("data");
                    String imgUrl = data.getString("img_url");
                    runOnUiThread(() -> {
                        if (null != convertDialog) {
                            convertDialog.dismissDialog();
                        }
                        Intent intent = new Intent();
                        intent.setClass(PhotoRepairActivity.this, ImageCompleteActivity.class);
                        intent.putExtra("image_url", imgUrl);
                        startActivity(intent);
                        // Finishing means back from the result screen skips this one.
                        finish();
                    });
                } else {
                    String msg = json.getString("message");
                    runOnUiThread(() -> {
                        if (null != convertDialog) {
                            convertDialog.dismissDialog();
                        }
                        ToastUtil.toastShortMessage(msg);
                    });
                }
            } catch (JSONException e) {
                runOnUiThread(() -> {
                    if (null != convertDialog) {
                        convertDialog.dismissDialog();
                    }
                    ToastUtil.toastShortMessage("图片上传失败");
                });
            }

        }).start();
    }

    private void loadTips() {
        // Uses an empty token when none is stored.
        String token = SharePreferenceUtils.getString("key.token", "");
        MParam param1 = new MParam("token", token);
        MParam param2 = new MParam("classify_id", "4");
        MParam param3 = new MParam("type", "enter");
        // The reply arrives in mRequestCallBack, which stores the tip text.
        new MHttp("guide", mRequestCallBack, param1, param2, param3).request();
    }

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The path from the "image" extra goes through the same compress-and-upload flow as a
            // picked photo.
            if (intent.getAction().equals("camera_image")) {
                String img = intent.getStringExtra("image");
                Bitmap bitmap = BitmapFactory.decodeFile(img);
                byte[] bytes = Util.getBitmapByte(bitmap);
                handleImage(img);
            }
        }
    };

    private RequestCallBack mRequestCallBack = new RequestCallBack() {
        @Override
        public void requestSuccess(String requestUrl, JSONObject data) {
            try {
                // Reads data.content into tips; on a parse error tips keeps its previous value.
                JSONObject jsonObject = data.getJSONObject("data");
                tips = jsonObject.getString("content");
            } catch (JSONException e) {

            }
        }

        @Override
        public void requestFailed(String requestUrl, String errorMsg, int errorCode) {
            switch (errorCode) {
                // Only error code 10004 gets a response, opening the login screen; other failures
                // are ignored.
                case 10004:
                    Util.openLogin(PhotoRepairActivity.this, true);
                    break;
            }
        }
    };
}
