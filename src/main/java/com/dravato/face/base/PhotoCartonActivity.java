/*
 * Turns a user photo into a cartoon in one of four preset styles. onCreate sizes the before/after
 * SplitView to the first sample bitmap and derives a square size for the four style thumbnails
 * from its width. Each thumbnail click highlights its frame, swaps the SplitView images and sets
 * curType. The make button sends non-members to NoVipDialog and members to PhotoSelector. A picked
 * image arrives through onActivityResult or a local "camera_image" broadcast, and handleImage
 * compresses and Base64-encodes it. uploadImage then posts it with curType on a worker thread and
 * opens ImageCompleteActivity with the returned image URL.
 */
package com.dravato.face.base;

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
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dravato.face.R;
import com.dravato.face.ui.fragment.tab1.activities.ImageCompleteActivity;
import com.dravato.face.widgets.photo.PhotoSelector;
import com.dravato.face.util.http.MHttp;
import com.dravato.face.util.DensityUtil;
import com.dravato.face.util.SharePreferenceUtils;
import com.dravato.face.util.ToastUtil;
import com.dravato.face.util.compress.ImageUtils;
import com.dravato.face.widgets.SplitView;
import com.dravato.face.widgets.ConvertDialog;
import com.dravato.face.widgets.NoVipDialog;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 照片转漫画
 */
public class PhotoCartonActivity extends BaseActivity {

    private final String TAG = "PhotoCartonActivity";
    private SplitView effectView;
    private FrameLayout fl1, fl2, fl3, fl4;
    private ImageView iv1, iv2, iv3, iv4;
    private TextView uploadTv;
    private int totalWidth;
    private ConvertDialog dialog;
    private TextView backTv;
    /**
     * Sent as the third argument of uploadPhoto. The default matches the fl1 preset, so an upload
     * made without picking a style uses the first one.
     */
    private String curType = "5"; //上传时的风格类型

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_carton);
        initViews();
        // decodeResource scales the mipmap for the screen density, so the SplitView is sized to
        // the image's on-screen pixel size.
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.carton_before1);
        totalWidth = bitmap.getWidth();
        Log.e(TAG, "totalWidth:" + totalWidth);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) effectView.getLayoutParams();
        params.height = bitmap.getHeight();
        params.width = bitmap.getWidth();
        effectView.setLayoutParams(params);
        int offsetsWidth = DensityUtil.dip2px(this, 12);
        int selectWidth = DensityUtil.dip2px(this, 2);

        // Subtracts three gaps between the four items plus the selected item's border, then splits
        // the rest four ways with integer division. For example, with totalWidth 1080, offsets 36
        // and select 6 px: (1080 - 108 - 6) / 4 = 966 / 4 = 241.
        int itemWidth = (totalWidth - offsetsWidth * 3 - selectWidth) / 4;
        // One LayoutParams object is shared by all four image views, so later changes to it affect
        // all of them.
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) iv1.getLayoutParams();
        layoutParams.width = itemWidth;
        layoutParams.height = itemWidth;
        iv1.setLayoutParams(layoutParams);
        iv2.setLayoutParams(layoutParams);
        iv3.setLayoutParams(layoutParams);
        iv4.setLayoutParams(layoutParams);
    }

    private void initViews() {
        // Registered here and unregistered in onDestroy.
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("camera_image");
        localBroadcastManager.registerReceiver(receiver, intentFilter);

        effectView = findViewById(R.id.effect_view);
        backTv = findViewById(R.id.tv_back);
        backTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        fl1 = findViewById(R.id.fl_1);
        fl2 = findViewById(R.id.fl_2);
        fl3 = findViewById(R.id.fl_3);
        fl4 = findViewById(R.id.fl_4);
        iv1 = findViewById(R.id.iv1);
        iv2 = findViewById(R.id.iv2);
        iv3 = findViewById(R.id.iv3);
        iv4 = findViewById(R.id.iv4);
        uploadTv = findViewById(R.id.tv_make);

        addClickListener();
    }

    private void addClickListener() {
        fl1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectFrameLayout(fl1);
                // The SplitView pair is only a preview; the upload itself depends solely on
                // curType.
                effectView.setDrawableLeft(getDrawable(R.mipmap.carton_before1));
                effectView.setDrawableRight(getDrawable(R.mipmap.carton_after1));
                curType = "5";
            }
        });
        fl2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectFrameLayout(fl2);
                effectView.setDrawableLeft(getDrawable(R.mipmap.carton_before2));
                effectView.setDrawableRight(getDrawable(R.mipmap.carton_after2));
                curType = "4";
            }
        });
        fl3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectFrameLayout(fl3);
                effectView.setDrawableLeft(getDrawable(R.mipmap.carton_before3));
                effectView.setDrawableRight(getDrawable(R.mipmap.carton_after3));
                curType = "0";
            }
        });
        fl4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectFrameLayout(fl4);
                effectView.setDrawableLeft(getDrawable(R.mipmap.carton_before4));
                effectView.setDrawableRight(getDrawable(R.mipmap.carton_after4));
                curType = "2";
            }
        });
        uploadTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The membership flag is read on each tap, so no picker opens for non-members.
                if (!SharePreferenceUtils.getBoolean("key.isVip")) {
                    NoVipDialog noVipDialog = new NoVipDialog(PhotoCartonActivity.this);
                    noVipDialog.setCancelable(false);
                    noVipDialog.setClick(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent intent = new Intent();
                            intent.setClass(PhotoCartonActivity.this, MemberActivity.class);
                            startActivity(intent);
                        }
                    });
                    noVipDialog.show();
                } else {
                    //打开相册
                    PhotoSelector.builder().setCrop(false).setSingle(true).start(PhotoCartonActivity.this, 104);

                }
            }
        });
    }

    /**
     * Clears all four backgrounds before setting one, so exactly one frame carries the selection
     * border.
     */
    private void selectFrameLayout(FrameLayout frameLayout) {
        fl1.setBackground(null);
        fl2.setBackground(null);
        fl3.setBackground(null);
        fl4.setBackground(null);
        frameLayout.setBackgroundResource(R.drawable.repair_select_border);
    }

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("camera_image")) {
                String path = intent.getStringExtra("image");
                // handleImage decodes and compresses synchronously, so the file is read before it
                // is deleted.
                handleImage(path);
                new File(path).delete();
            }
        }
    };

    private void handleImage(String path) {
        // A null or empty path returns before the dialog is shown.
        if (TextUtils.isEmpty(path)) {
            return;
        }
        //压缩
        if (dialog == null) {
            // The dialog is created on the first image and reused for later ones.
            dialog = new ConvertDialog(this);
            dialog.setCancelable(false);
        }
        dialog.show();
        // Decoding and compression run on the calling thread; only the network call in uploadImage
        // runs on a worker thread.
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        byte[] imageBt = ImageUtils.compressBmpToFile(bitmap);
        // Base64.DEFAULT wraps the output with line breaks, and the upload carries that text as
        // is.
        String base64 = Base64.encodeToString(imageBt, Base64.DEFAULT);
        uploadImage(base64);
    }

    private void uploadImage(String base64) {
        // uploadPhoto returns the response body directly as a String, so it runs on a new thread.
        // All UI work is posted back with runOnUiThread.
        new Thread(() -> {
            String result = MHttp.uploadPhoto("face_comics", base64, curType);
            Log.e(TAG, "result:" + result);
            try {
                // Expects {"data":{"img_url":...}}; any other shape throws JSONException and shows
                // the failure toast.
                String img_url = new JSONObject(result).getJSONObject("data").getString("img_url");
                runOnUiThread(() -> {
                    dialog.dismissDialog();
                    Intent intent = new Intent();
                    intent.setClass(PhotoCartonActivity.this, ImageCompleteActivity.class);
                    intent.putExtra("image_url", img_url);
                    // need_show_dialog is false here, while PhotoCutPreviewActivity passes true.
                    intent.putExtra("need_show_dialog", false);
                    startActivity(intent);
                    // Finishes, so going back from the result screen skips this one.
                    finish();
                });
            } catch (JSONException e) {
                runOnUiThread(() -> {
                    ToastUtil.toastShortMessage("头像上传失败");
                    dialog.dismissDialog();
                });
            }

        }).start();
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in initViews, so the receiver does not outlive the activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 104 && data != null) {
            ArrayList<String> images = data.getStringArrayListExtra("select_result");
            // The picker is in single mode, so only the first path is used.
            if (images != null && images.size() > 0) {
                Log.e("Carton", "images:" + images.get(0));
                handleImage(images.get(0));
            }
        }
    }
}
