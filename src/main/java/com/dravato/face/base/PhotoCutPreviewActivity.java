/*
 * Lets the user crop a photo and uploads the cropped result. initViews reads the photo_path extra,
 * decodes that file into the CropImageView, and wires the six ratio buttons and the go button. In
 * the code here, the ratio buttons only swap their own icons between normal and selected through
 * selectArea. The go button takes the cropped bitmap, compresses it, shows ConvertDialog and calls
 * uploadImage. uploadImage posts the image to "pic_cut" on a worker thread and opens
 * ImageCompleteActivity with the returned URL.
 */
package com.dravato.face.base;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.dravato.face.R;
import com.dravato.face.ui.fragment.tab1.activities.ImageCompleteActivity;
import com.dravato.face.widgets.cropper.CropImageView;
import com.dravato.face.util.http.MHttp;
import com.dravato.face.util.ToastUtil;
import com.dravato.face.util.compress.ImageUtils;
import com.dravato.face.widgets.ConvertDialog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements both CropImageView listeners so it can register itself in initViews; both callback
 * bodies are empty.
 */
public class PhotoCutPreviewActivity extends BaseActivity implements
        CropImageView.OnSetImageUriCompleteListener,
        CropImageView.OnCropImageCompleteListener {

    private final String TAG = "PhotoCutPreviewActivity";
    private String photo_path = "";
    private CropImageView cropImageView;
    private TextView backTv;
    private ImageView iv1, iv2, iv3, iv4, iv5, iv6;
    private Button goBt;
    private ConvertDialog convertDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestFeature must be called before setContentView, or the framework throws.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // The translucent-status flag has to be cleared, otherwise setStatusBarColor has no
        // effect.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        getWindow().setStatusBarColor(Color.TRANSPARENT);
        setContentView(R.layout.activity_cut_preview);
        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the crop view's references back to this activity. The null check covers the case
        // where initViews never assigned the view.
        if (cropImageView != null) {
            cropImageView.setOnSetImageUriCompleteListener(null);
            cropImageView.setOnCropImageCompleteListener(null);
        }
    }

    private void initViews() {
        photo_path = getIntent().getStringExtra("photo_path");
        backTv = findViewById(R.id.tv_back);
        cropImageView = findViewById(R.id.crop_image_view);
        cropImageView.setOnSetImageUriCompleteListener(PhotoCutPreviewActivity.this);
        cropImageView.setOnCropImageCompleteListener(PhotoCutPreviewActivity.this);
        backTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        iv1 = findViewById(R.id.iv1);
        iv2 = findViewById(R.id.iv2);
        iv3 = findViewById(R.id.iv3);
        iv4 = findViewById(R.id.iv4);
        iv5 = findViewById(R.id.iv5);
        iv6 = findViewById(R.id.iv6);
        goBt = findViewById(R.id.bt_go);
        addListener();
        // The file is decoded at full resolution. BitmapFactory returns null when the path is
        // missing or cannot be decoded.
        Bitmap bitmap = BitmapFactory.decodeFile(photo_path);
        cropImageView.setImageBitmap(bitmap);

    }

    private void addListener() {
        iv1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectArea();
                iv1.setBackgroundResource(R.mipmap.free_s);
            }
        });
        iv2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectArea();
                iv2.setBackgroundResource(R.mipmap.cut_1bi1_s);
            }
        });
        iv3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectArea();
                iv3.setBackgroundResource(R.mipmap.cut_3bi4_s);
            }
        });
        iv4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectArea();
                iv4.setBackgroundResource(R.mipmap.cut_4bi3_s);
            }
        });
        iv5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectArea();
                iv5.setBackgroundResource(R.mipmap.cut_9bi16_s);
            }
        });
        iv6.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectArea();
                iv6.setBackgroundResource(R.mipmap.cut_16bi9_s);
            }
        });
        goBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The cropped image is taken from the crop view's current crop window.
                Bitmap cutBitmap = cropImageView.getCroppedImage();
                byte[] imageBt = ImageUtils.compressBmpToFile(cutBitmap);
                // An empty byte array means no dialog is shown and nothing is uploaded.
                if (imageBt.length > 0) {
                    // The dialog is created only on the first upload. Later uploads show it
                    // again.
                    if (convertDialog == null) {
                        convertDialog = new ConvertDialog(PhotoCutPreviewActivity.this);
                        convertDialog.setCancelable(false);
                    }
                    convertDialog.show();
                    String base64 = Base64.encodeToString(imageBt, Base64.DEFAULT);
                    uploadImage(base64);
                }
            }
        });
    }

    /**
     * Resets all six icons to their normal state. Each click handler then sets its own selected
     * icon, so exactly one shows as selected.
     */
    private void selectArea() {
        iv1.setBackgroundResource(R.mipmap.free_n);
        iv2.setBackgroundResource(R.mipmap.cut_1bi1_n);
        iv3.setBackgroundResource(R.mipmap.cut_3bi4_n);
        iv4.setBackgroundResource(R.mipmap.cut_4bi3_n);
        iv5.setBackgroundResource(R.mipmap.cut_9bi16_n);
        iv6.setBackgroundResource(R.mipmap.cut_16bi9_n);
    }

    private void uploadImage(String base64) {
        new Thread(() -> {
            // Posts to "pic_cut" with the fixed third argument "1", where PhotoCartonActivity
            // sends its chosen curType.
            String result = MHttp.uploadPhoto("pic_cut", base64, "1");
            Log.e(TAG, "result:" + result);
            try {
                String img_url = new JSONObject(result).getJSONObject("data").getString("img_url");
                runOnUiThread(() -> {
                    // The null check guards the dismiss. It runs on the UI thread after the worker
                    // thread finishes.
                    if (convertDialog != null) {
                        convertDialog.dismissDialog();
                    }
                    Intent intent = new Intent();
                    intent.setClass(PhotoCutPreviewActivity.this, ImageCompleteActivity.class);
                    intent.putExtra("image_url", img_url);
                    // need_show_dialog is true here, while PhotoCartonActivity passes false.
                    intent.putExtra("need_show_dialog", true);
                    startActivity(intent);
                    // Finishes, so going back from the result screen skips this one.
                    finish();
                });
            } catch (JSONException e) {
                runOnUiThread(() -> {
                    ToastUtil.toastShortMessage("图片上传失败");
                    if (convertDialog != null) {
                        convertDialog.dismissDialog();
                    }
                });
            }

        }).start();
    }


    @Override
    public void onSetImageUriComplete(CropImageView view, Uri uri, Exception error) {

    }

    @Override
    public void onCropImageComplete(CropImageView view, CropImageView.CropResult result) {

    }
}
