/*
 * Shows a chosen photo in a crop view, lets the user pick a free or fixed aspect ratio, and
 * uploads the cropped area for processing. initViews reads photo_path from the intent, copies the
 * crop view's starting settings into mCropImageViewOptions, and loads the photo into the view
 * through Luban. Each ratio button edits that options object and pushes the whole object back with
 * setCropImageViewOptions. The go button checks login and the VIP flag, then compresses the crop,
 * Base64-encodes it and calls uploadImage. uploadImage posts the crop on a worker thread and opens
 * ImageCompleteActivity with the returned URL.
 */
package com.dravato.face.ui.fragment.tab1.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;
import android.util.Log;
import android.util.Pair;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.dravato.face.R;
import com.dravato.face.ui.activities.BaseActivity;
import com.dravato.face.ui.fragment.tab1.CropImageViewOptions;
import com.dravato.face.base.MemberActivity;
import com.dravato.face.util.SharePreferenceUtils;
import com.dravato.face.util.ToastUtil;
import com.dravato.face.util.Util;
import com.dravato.face.util.compress.ImageUtils;
import com.dravato.face.util.http.MHttp;
import com.dravato.face.util.http.MParam;
import com.dravato.face.util.http.RequestCallBack;
import com.dravato.face.widgets.ConvertDialog;
import com.dravato.face.widgets.NoVipDialog;
import com.dravato.face.widgets.cropper.CropImageView;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

import top.zibin.luban.Luban;
import top.zibin.luban.OnCompressListener;

public class PhotoCutPreviewActivity extends BaseActivity implements CropImageView.OnSetImageUriCompleteListener, CropImageView.OnCropImageCompleteListener {
    private final String TAG = "PhotoCutPreviewActivity";
    private TextView backTv;
    private CropImageView cropImageView;
    private ImageView iv1, iv2, iv3, iv4, iv5, iv6;
    private Button goBt;
    /**
     * Path of the photo to crop, taken from the "photo_path" extra.
     */
    private String photo_path = "";
    /**
     * Model of the crop view's settings; ratio buttons change it, and setCropImageViewOptions
     * applies all of it at once.
     */
    private CropImageViewOptions mCropImageViewOptions = new CropImageViewOptions();
    private ConvertDialog convertDialog;
    /**
     * Guide text shown in the non-VIP dialog; it is null until loadTips succeeds.
     */
    private String tips;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, so this call has to come first.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        getWindow().setStatusBarColor(Color.TRANSPARENT);
        setContentView(R.layout.activity_cut_preview);
        initViews();
        loadTips();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes this activity as the crop view's listener so the view no longer refers to it.
        if(cropImageView!=null){
            cropImageView.setOnSetImageUriCompleteListener(null);
            cropImageView.setOnCropImageCompleteListener(null);
        }
    }

    private void initViews() {
        // This is null if the extra is missing, and it is passed to Luban as it is.
        photo_path = getIntent().getStringExtra("photo_path");

        backTv = findViewById(R.id.tv_back);

        cropImageView = findViewById(R.id.crop_image_view);
        cropImageView.setOnSetImageUriCompleteListener(PhotoCutPreviewActivity.this);
        cropImageView.setOnCropImageCompleteListener(PhotoCutPreviewActivity.this);
        // Copies the view's starting values into the model so later ratio changes keep every other
        // setting the view began with.
        updateCurrentCropViewOptions();
        backTv.setOnClickListener(view -> {
            finish();
        });
        iv1 = findViewById(R.id.iv1);
        iv2 = findViewById(R.id.iv2);
        iv3 = findViewById(R.id.iv3);
        iv4 = findViewById(R.id.iv4);
        iv5 = findViewById(R.id.iv5);
        iv6 = findViewById(R.id.iv6);
        goBt = findViewById(R.id.bt_go);

        addListener();
        // The image reaches the crop view only after Luban returns a file. Until then the view is
        // empty; a photo that cannot be read or compressed shows a toast.
        Luban.with(PhotoCutPreviewActivity.this)
                .load(photo_path)
                .setCompressListener(new OnCompressListener() {
                    @Override
                    public void onStart() {

                    }

                    @Override
                    public void onSuccess(File file) {
                        // Decoding happens on the UI thread here; a file that decodes to null
                        // leaves the crop view empty and shows a toast.
                        runOnUiThread(()->{
                            Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
                            if(bitmap!=null){
                                cropImageView.setImageBitmap(bitmap);
                            }else{
                                ToastUtil.toastShortMessage("图片加载失败");
                            }
                        });
                    }

                    @Override
                    public void onError(Throwable e) {
                        // A compression failure also leaves the crop view empty.
                        ToastUtil.toastShortMessage("图片加载失败");
                    }
                }).launch();

    }

    private void addListener() {
        // Each ratio button resets all six icons, marks its own, updates the model and reapplies
        // it; free mode only clears fixAspectRatio, so the last ratio pair stays in the model.
        iv1.setOnClickListener(view -> {
            selectArea();
            iv1.setBackgroundResource(R.mipmap.free_s);
            mCropImageViewOptions.fixAspectRatio = false;
            setCropImageViewOptions(mCropImageViewOptions);
        });
        iv2.setOnClickListener(view -> {
            selectArea();
            iv2.setBackgroundResource(R.mipmap.cut_1bi1_s);
            mCropImageViewOptions.fixAspectRatio = true;
            // Fixed ratios go through the same model, so the other settings copied in initViews
            // stay as they were.
            mCropImageViewOptions.aspectRatio = new Pair<>(1, 1);
            setCropImageViewOptions(mCropImageViewOptions);
        });
        iv3.setOnClickListener(view -> {
            selectArea();
            iv3.setBackgroundResource(R.mipmap.cut_3bi4_s);
            mCropImageViewOptions.fixAspectRatio = true;
            mCropImageViewOptions.aspectRatio = new Pair<>(3, 4);
            setCropImageViewOptions(mCropImageViewOptions);
        });
        iv4.setOnClickListener(view -> {
            selectArea();
            iv4.setBackgroundResource(R.mipmap.cut_4bi3_s);
            mCropImageViewOptions.fixAspectRatio = true;
            mCropImageViewOptions.aspectRatio = new Pair<>(4, 3);
            setCropImageViewOptions(mCropImageViewOptions);
        });

        iv5.setOnClickListener(view -> {
            selectArea();
            iv5.setBackgroundResource(R.mipmap.cut_9bi16_s);
            mCropImageViewOptions.fixAspectRatio = true;
            mCropImageViewOptions.aspectRatio = new Pair<>(9, 16);
            setCropImageViewOptions(mCropImageViewOptions);
        });


        iv6.setOnClickListener(view -> {
            selectArea();
            iv6.setBackgroundResource(R.mipmap.cut_16bi9_s);
            mCropImageViewOptions.fixAspectRatio = true;
            mCropImageViewOptions.aspectRatio = new Pair<>(16, 9);
            setCropImageViewOptions(mCropImageViewOptions);
        });

        // Without login, the login screen opens. Logged in without the VIP flag, a non-cancelable
        // dialog appears leading to MemberActivity. Only a VIP reaches the crop and upload.
        goBt.setOnClickListener(view -> {
           if(Util.isLogin()){
               boolean vip = SharePreferenceUtils.getBoolean("key.isVip");
               if(!vip){
                   NoVipDialog dialog = new NoVipDialog(this);
                   dialog.setCancelable(false);
                   dialog.setTips(tips);
                   dialog.setClick(view12 -> {
                       Intent intent1 = new Intent();
                       intent1.setClass(PhotoCutPreviewActivity.this, MemberActivity.class);
                       startActivity(intent1);
                   });
                   dialog.show();

               }else{
                   // A null crop, or compressBmpToFile returning no bytes, stops here with a toast
                   // and no dialog.
                   Bitmap cropped = cropImageView.getCroppedImage();
                   if(cropped!=null){
                       byte[] bytes = ImageUtils.compressBmpToFile(cropped);
                       if(bytes.length>0){
                           // The dialog is created once and reused; because it is non-cancelable,
                           // it blocks input until uploadImage dismisses it.
                           if(convertDialog==null){
                               convertDialog = new ConvertDialog(PhotoCutPreviewActivity.this);
                               convertDialog.setCancelable(false);
                           }
                           // Shown on every go, also after a failed upload dismissed it.
                           convertDialog.show();
                           String base64 = Base64.encodeToString(bytes,Base64.DEFAULT);
                           uploadImage(base64);
                       }else{
                           ToastUtil.toastShortMessage("图片裁剪不合规,抠图失败");
                       }
                   }else{
                       ToastUtil.toastShortMessage("图片裁剪不合规,抠图失败");
                   }

               }
           }else{
               Util.openLogin(PhotoCutPreviewActivity.this,true);
           }
        });
    }

    /**
     * Puts all six buttons back to their unselected icons before the caller marks one.
     */
    private void selectArea() {
        iv1.setBackgroundResource(R.mipmap.free_n);
        iv2.setBackgroundResource(R.mipmap.cut_1bi1_n);
        iv3.setBackgroundResource(R.mipmap.cut_3bi4_n);
        iv4.setBackgroundResource(R.mipmap.cut_4bi3_n);
        iv5.setBackgroundResource(R.mipmap.cut_9bi16_n);
        iv6.setBackgroundResource(R.mipmap.cut_16bi9_n);
    }

    private void uploadImage(String base64Str){
        // Runs off the UI thread after a fixed 2 s pause, then posts the crop with type "1".
        new Thread(()->{
            try {
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
           String result = MHttp.uploadPhoto("pic_cut",base64Str,"1");
            Log.e(TAG,"result:"+result);
            try {
                // Success depends only on whether data.img_url can be read; a missing field or a
                // reply that is not JSON goes to the catch branch.
                JSONObject js = new JSONObject(result);
                JSONObject dataJs = js.getJSONObject("data");
                String imageUrl = dataJs.getString("img_url");
                runOnUiThread(() -> {
                    // The Handler is created on the UI thread, so it posts to the main looper;
                    // both outcomes wait a further 3 s, so a result appears at least 5 s after go.
                    new Handler().postDelayed(()->{
                        if(convertDialog!=null)convertDialog.dismissDialog();
                        Intent intent = new Intent();
                        intent.setClass(PhotoCutPreviewActivity.this, ImageCompleteActivity.class);
                        intent.putExtra("image_url", imageUrl);
                        startActivity(intent);
                        // The activity closes after opening the result screen, so it is no longer
                        // in the back stack.
                        finish();
                    },3000);
                });
            } catch (JSONException e) {
                // On failure, the dialog closes after the same 3 s delay and the user can tap go
                // again.
                runOnUiThread(()->{
                    new Handler().postDelayed(()->{
                        ToastUtil.toastShortMessage("图片上传失败");
                        if(convertDialog!=null)convertDialog.dismissDialog();
                    },3000);
                });
            }
        }).start();

    }

    private void loadTips(){
        // Requests the "guide" entry text with classify_id 5; the token is sent empty if none is
        // stored.
        MParam[] params = new MParam[]{new MParam("token", SharePreferenceUtils.getString("key.token","")),
                new MParam("classify_id","5"), new MParam("type","enter")};
        MHttp mHttp = new MHttp("guide", new RequestCallBack() {
            @Override
            public void requestSuccess(String method, JSONObject response) {
                try {
                    JSONObject dataJs = response.getJSONObject("data");
                    // A reply without data.content leaves tips as it was.
                    tips = dataJs.getString("content");
                } catch (JSONException e) {
                }
            }

            @Override
            public void requestFailed(String method, String error,int errorCode) {
                // Error code 10004 opens the login screen; other failures are ignored.
                if(errorCode==10004){
                    Util.openLogin(PhotoCutPreviewActivity.this,true);
                }
            }
        },params);
        mHttp.request();
    }

    @Override
    public void onCropImageComplete(CropImageView view, CropImageView.CropResult result) {

    }

    @Override
    public void onSetImageUriComplete(CropImageView view, Uri uri, Exception error) {

    }

    /**
     * Applies the given options to the crop view.
     */
    public void setCropImageViewOptions(CropImageViewOptions cropImageViewOptions) {
        // Applies every field of the model to the view; aspectRatio must be non-null, since both
        // its first and second are read.
        cropImageView.setScaleType(cropImageViewOptions.scaleType);
        cropImageView.setCropShape(cropImageViewOptions.cropShape);

        cropImageView.setGuidelines(cropImageViewOptions.guidelines);

        cropImageView.setAspectRatio(
                cropImageViewOptions.aspectRatio.first,
                cropImageViewOptions.aspectRatio.second);
        // Called after setAspectRatio, so the model's fixed flag is the last setting applied to
        // the view.
        cropImageView.setFixedAspectRatio(cropImageViewOptions.fixAspectRatio);

        cropImageView.setMultiTouchEnabled(cropImageViewOptions.multitouch);

        cropImageView.setShowCropOverlay(cropImageViewOptions.showCropOverlay);
        cropImageView.setShowProgressBar(cropImageViewOptions.showProgressBar);
        cropImageView.setAutoZoomEnabled(cropImageViewOptions.autoZoomEnabled);
        cropImageView.setMaxZoom(cropImageViewOptions.maxZoomLevel);

        cropImageView.setFlippedHorizontally(cropImageViewOptions.flipHorizontally);
        cropImageView.setFlippedVertically(cropImageViewOptions.flipVertically);
    }

    /**
     * Reads the crop view's current values into the options model.
     */
    public void updateCurrentCropViewOptions() {
        // The inverse of setCropImageViewOptions; it is called once in initViews, before any ratio
        // button can be tapped.
        mCropImageViewOptions.scaleType = cropImageView.getScaleType();
        mCropImageViewOptions.cropShape = cropImageView.getCropShape();
        mCropImageViewOptions.guidelines = cropImageView.getGuidelines();
        mCropImageViewOptions.aspectRatio = cropImageView.getAspectRatio();

        mCropImageViewOptions.fixAspectRatio = cropImageView.isFixAspectRatio();
        mCropImageViewOptions.showCropOverlay = cropImageView.isShowCropOverlay();
        mCropImageViewOptions.showProgressBar = cropImageView.isShowProgressBar();
        mCropImageViewOptions.autoZoomEnabled = cropImageView.isAutoZoomEnabled();
        mCropImageViewOptions.maxZoomLevel = cropImageView.getMaxZoom();
        mCropImageViewOptions.flipHorizontally = cropImageView.isFlippedHorizontally();
        mCropImageViewOptions.flipVertically = cropImageView.isFlippedVertically();
    }
}
