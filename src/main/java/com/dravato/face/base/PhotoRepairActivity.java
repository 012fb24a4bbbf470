/*
 * Demonstrates photo repair with before/after samples and starts a repair upload. Each of three
 * sample tiles highlights itself and swaps the SplitView's left and right drawables. The repair
 * button opens PhotoSelector with request code 103. A chosen image arrives either through
 * onActivityResult or through a local "camera_image" broadcast; the receiver is registered in
 * initViews and removed in onDestroy. Both routes end in handleImage, which shows a non-cancelable
 * ConvertDialog, Base64-encodes the compressed image and hands it to uploadImage. uploadImage
 * posts the image on a worker thread and opens ImageCompleteActivity with the returned URL.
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
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dravato.face.R;
import com.dravato.face.ui.fragment.tab1.activities.ImageCompleteActivity;
import com.dravato.face.widgets.photo.PhotoSelector;
import com.dravato.face.util.http.MHttp;
import com.dravato.face.util.DensityUtil;
import com.dravato.face.util.ToastUtil;
import com.dravato.face.util.compress.ImageUtils;
import com.dravato.face.widgets.SplitView;
import com.dravato.face.widgets.ConvertDialog;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class PhotoRepairActivity extends BaseActivity {
    private final String TAG = "PhotoRepairActivity";
    private TextView backTv;
    private TextView repairTv;
    private SplitView effectView;
    private FrameLayout fl1,fl2,fl3;
    private ImageView iv1,iv2,iv3;
    /**
     * Pixel width of the repair_before1 bitmap. It sets the width of the effect view and is the
     * basis for the tile size.
     */
    private int totalWidth;
    /**
     * Created lazily on the first handleImage. The upload callbacks dismiss it later on the UI
     * thread.
     */
    private ConvertDialog convertDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_repair);
        initViews();
    }

    private void initViews() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("camera_image");
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, intentFilter);
        backTv = findViewById(R.id.tv_back);
        backTv.setOnClickListener(v->{
            finish();
        });
        effectView = findViewById(R.id.effect_view);
        repairTv = findViewById(R.id.tv_repair);
        fl1 = findViewById(R.id.fl_1);
        fl2 = findViewById(R.id.fl_2);
        fl3 = findViewById(R.id.fl_3);
        iv1 = findViewById(R.id.iv1);
        iv2 = findViewById(R.id.iv2);
        iv3 = findViewById(R.id.iv3);
        // The bitmap is decoded only to read its size, so the effect view matches the sample
        // images pixel for pixel.
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(),R.mipmap.repair_before1);
        totalWidth = bitmap.getWidth();
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) effectView.getLayoutParams();
        params.height = bitmap.getHeight();
        params.width = bitmap.getWidth();
        effectView.setLayoutParams(params);

        int margin = DensityUtil.dip2px(this,12f);
        // The three tiles share the width left after two margins. Example: totalWidth 1080 and
        // margin 36 (12dp at density 3) give (1080-72)/3 = 336; integer division drops any
        // remainder.
        int itemWidth = (totalWidth-margin*2)/3;
        FrameLayout.LayoutParams itemParams = (FrameLayout.LayoutParams) iv1.getLayoutParams();
        itemParams.width = itemWidth;
        itemParams.height = itemWidth;
        // The same params object is set on all three views, so they share one square size.
        iv1.setLayoutParams(itemParams);
        iv2.setLayoutParams(itemParams);
        iv3.setLayoutParams(itemParams);
        addClickListener();

    }

    private void addClickListener() {
        fl1.setOnClickListener(v->{
            selectFrameLayout(fl1);
            effectView.setDrawableLeft(getDrawable(R.mipmap.repair_before1));
            effectView.setDrawableRight(getDrawable(R.mipmap.repair_after1));
        });
        fl2.setOnClickListener(v->{
            selectFrameLayout(fl2);
            effectView.setDrawableLeft(getDrawable(R.mipmap.repair_before2));
            effectView.setDrawableRight(getDrawable(R.mipmap.repair_after2));
        });
        fl3.setOnClickListener(v->{
            selectFrameLayout(fl3);
            effectView.setDrawableLeft(getDrawable(R.mipmap.repair_before3));
            effectView.setDrawableRight(getDrawable(R.mipmap.repair_after3));
        });
        repairTv.setOnClickListener(v->{
            // Request code 103 is the one onActivityResult matches.
            PhotoSelector.builder()
                    .setSingle(true)
                    .setCrop(false)
                    .start(this,103);
        });
    }

    private void selectFrameLayout(FrameLayout selectFl){
        // All three borders are cleared before one is set, so only the tapped tile is highlighted.
        fl1.setBackground(null);
        fl2.setBackground(null);
        fl3.setBackground(null);
        selectFl.setBackgroundResource(R.drawable.repair_select_border);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the first path in "select_result" is used, even though the selector may return a
        // list.
        if (requestCode == 103&&data!=null) {
            ArrayList<String> images = data.getStringArrayListExtra("select_result");
            if (images != null&&images.size()>0) {
                Log.e("Repair","images:"+images.get(0));
                handleImage(images.get(0));
            }
        }
    }

    private void handleImage(String path){
        // A null or empty path does nothing: no dialog and no upload.
        if (!TextUtils.isEmpty(path)) {
            // The dialog is created only on the first call. Later calls show the existing
            // instance again.
            if (convertDialog == null) {
                convertDialog = new ConvertDialog(PhotoRepairActivity.this);
                convertDialog.setCancelable(false);
            }
            convertDialog.show();
            // Decoding and compression run on the calling thread. Only the network call moves to a
            // worker.
            Bitmap bitmap = BitmapFactory.decodeFile(path);
            String base64Image = Base64.encodeToString(ImageUtils.compressBmpToFile(bitmap),Base64.DEFAULT);
            uploadImage(base64Image);
        }
    }

    private void uploadImage(String base64Img){
        // The network call must stay off the main thread. Any UI work returns to it through
        // runOnUiThread.
        new Thread(()->{
            String result = MHttp.uploadPhoto("photo_repair",base64Img,"1");
            Log.e(TAG,"result:"+result);
            try {
                // A JSONException is thrown if the reply does not parse or lacks data.img_url.
                // That is the only failure this catch handles.
                JSONObject jsonObject = new JSONObject(result);
                JSONObject dataObj = jsonObject.getJSONObject("data");
                String image_url = dataObj.getString("img_url");
                // The dialog is dismissed before ImageCompleteActivity opens with the URL and
                // need_show_dialog set to true. This screen then finishes.
                runOnUiThread(()->{
                    if (convertDialog != null) {
                        convertDialog.dismissDialog();
                    }
                    Intent intent = new Intent();
                    intent.setClass(PhotoRepairActivity.this,ImageCompleteActivity.class);
                    intent.putExtra("image_url", image_url);
                    intent.putExtra("need_show_dialog", true);
                    startActivity(intent);
                    finish();
                });
            } catch (JSONException e) {
                runOnUiThread(()->{
                    ToastUtil.toastShortMessage("图片上传失败");
                    if (convertDialog != null) {
                        convertDialog.dismissDialog();
                    }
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

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The action is compared again, although the filter already limits delivery to
            // "camera_image".
            if (intent.getAction().equals("camera_image")) {
                String image_path = intent.getStringExtra("image");
                handleImage(image_path);
                // Deleting the file is safe at this point because handleImage has already decoded
                // it synchronously, before the upload thread starts.
                new File(image_path).delete();
            }
        }
    };
}
