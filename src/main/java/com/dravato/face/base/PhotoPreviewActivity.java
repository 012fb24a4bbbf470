/*
 * Shows one photo full screen as the root layout's background, loaded by Glide from the path in
 * the "photo_path" extra. Back closes the screen. "Change" opens RecentPhotoActivity and closes
 * this one. "Upload" compresses the photo and sends the result in a local "camera_image"
 * broadcast, which PhotoRepairActivity listens for, then closes.
 */
package com.dravato.face.base;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dravato.face.R;
import com.dravato.face.base.util.BitmapUtil;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;

public class PhotoPreviewActivity extends BaseActivity {
    private TextView backTv;
    private FrameLayout rootLayout,changeLayout,uploadLayout;
    private String photo_path = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestFeature must come before setContentView, because Android rejects window features
        // once content has been added.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        getWindow().setStatusBarColor(Color.TRANSPARENT);
        setContentView(R.layout.activity_photo_preview);
        initViews();
    }

    private void initViews() {
        // getStringExtra returns null when the extra is absent, which replaces the empty default.
        photo_path = getIntent().getStringExtra("photo_path");
        backTv = findViewById(R.id.tv_back);
        backTv.setOnClickListener(v->{
            finish();
        });
        rootLayout = findViewById(R.id.root);
        changeLayout = findViewById(R.id.fl_change);
        uploadLayout = findViewById(R.id.fl_upload);
        changeLayout.setOnClickListener(v->{
            Intent intent = new Intent();
            intent.setClass(PhotoPreviewActivity.this,RecentPhotoActivity.class);
            startActivity(intent);
            finish();
        });
        uploadLayout.setOnClickListener(v->{
            Intent intent= new Intent();
            intent.setAction("camera_image");
            // The result of compressBitmap at 640f goes in the "image" extra. PhotoRepairActivity
            // reads that extra as a string path, uploads it, then deletes the file at that path.
            intent.putExtra("image",BitmapUtil.compressBitmap(photo_path,640f));
            LocalBroadcastManager.getInstance(PhotoPreviewActivity.this).sendBroadcast(intent);
            finish();
        });
        // The load is asynchronous; the background only changes once onResourceReady delivers the
        // drawable.
        Glide.with(this).load(photo_path).into(new SimpleTarget<Drawable>() {
            @Override
            public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
                rootLayout.setBackground(resource);
            }
        });
    }
}
