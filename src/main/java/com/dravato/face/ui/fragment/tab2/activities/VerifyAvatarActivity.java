/*
 * Shows a front-camera preview in a rounded view beside an avatar image, takes a photo when the
 * verify button is tapped, and sends the photo and the avatar to a face-comparison request.
 * Control runs from the permission check to startCamera, then bindPreview, which binds the camera
 * and only then enables the verify button. The capture callback shows the photo and calls
 * verifyFace, which compares on a worker thread and posts the outcome to the UI. On a match, the
 * avatar is recorded, the capture deleted and MakeLoadingActivity opened. temp_path and
 * upload_avatar are shared between capture, retry, picking a new avatar (request 106) and
 * deletion.
 */
package com.dravato.face.ui.fragment.tab2.activities;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageCapture;
import androidx.camera.core.ImageCaptureException;
import androidx.camera.core.Preview;
import androidx.camera.extensions.HdrImageCaptureExtender;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.core.content.ContextCompat;

import com.dravato.face.R;
import com.dravato.face.util.Constant;
import com.dravato.face.util.DensityUtil;
import com.dravato.face.util.SharePreferenceUtils;
import com.dravato.face.util.ToastUtil;
import com.dravato.face.util.Util;
import com.dravato.face.util.http.MHttp;
import com.dravato.face.widgets.Loading;
import com.dravato.face.widgets.RotateTransformation;
import com.dravato.face.widgets.RoundPreview;
import com.dravato.face.widgets.photo.PhotoSelector;
import com.bumptech.glide.Glide;
import com.google.common.util.concurrent.ListenableFuture;
import com.hjq.permissions.OnPermissionCallback;
import com.hjq.permissions.XXPermissions;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public class VerifyAvatarActivity extends BaseActivity
{
	/**
	 * Shows the captured photo while it is compared; hidden again by the retry button.
	 */
	ImageView headIv;
	
	private final String TAG = VerifyAvatarActivity.class.getSimpleName();

	private LinearLayout bottomLayout ,verifyLayout, failLayout;
	
	private RoundPreview textureView;
	
	private TextView stateTv;
	
	private TextView verifyTv;
	
	private FrameLayout borderLayout;
	
	private ImageView avatarIv;
	
	private Loading loading;
	
	/**
	 * The image the capture is compared against: set from the intent extra, replaced by a picked
	 * photo in onActivityResult, read by Glide and by Util.compressBitmap.
	 */
	private String upload_avatar = "";
	
	/**
	 * takePicture delivers its callbacks on this single thread, so onImageSaved runs off the main
	 * thread and must post UI work with runOnUiThread.
	 */
	private ExecutorService executor = Executors.newSingleThreadExecutor();
	
	private CameraSelector cameraSelector = CameraSelector.DEFAULT_FRONT_CAMERA;
	
	private ProcessCameraProvider cameraProvider;
	
	/**
	 * Kept as a field because the HDR extender configures this builder before build() is called.
	 */
	private ImageCapture.Builder captureBuilder;
	
	/**
	 * The extra key must match the one initViews reads back with getStringExtra.
	 */
	public static void open(MakeActivity activity, String use_avatar){
		Intent intent = new Intent();
		intent.setClass(activity, VerifyAvatarActivity.class);
		intent.putExtra("upload_avatar", use_avatar);
		activity.startActivity(intent);
	}
	

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		getWindow().setStatusBarColor(getResources().getColor(R.color.black));
		setContentView(R.layout.activity_face_verify);
		initViews();
		
		// The camera is bound only once the camera permission is granted; without that, verifyTv never
		// gets its click listener and tapping it does nothing.
		if (!XXPermissions.isGranted(VerifyAvatarActivity.this, "android.permission.MANAGE_EXTERNAL_STORAGE", "android.permission.CAMERA")){
			XXPermissions.with(this)
					.permission("android.permission.MANAGE_EXTERNAL_STORAGE")
					.permission("android.permission.CAMERA")
					.request(new OnPermissionCallback() {
						@Override
						public void onGranted(@NonNull List<String> permissions, boolean allGranted) {
							// Checks the granted list rather than allGranted, so the camera still
							// starts when only the storage permission is refused.
							if (permissions.contains("android.permission.CAMERA")) startCamera();
						}

						@Override
						public void onDenied(@NonNull List<String> permissions, boolean doNotAskAgain) {
							if (doNotAskAgain){
								ToastUtil.toastShortMessage("被永久拒绝授权，请手动授予权限");
								// 如果是被永久拒绝就跳转到应用权限系统设置页面
								XXPermissions.startPermissionActivity(VerifyAvatarActivity.this, permissions);
							} else {
								ToastUtil.toastShortMessage("权限获取失败");
							}
						}
					});
		}else {
			startCamera();
		}
	}
	
	private void initViews(){
		loading = new Loading(this);
		loading.setCancelable(false);
		loading.setTitle("图片比对中");
		upload_avatar = getIntent().getStringExtra("upload_avatar");
		bottomLayout = findViewById(R.id.fl_bottom);
		findViewById(R.id.tv_back).setOnClickListener(view -> {
			finish();
		});
		stateTv = findViewById(R.id.tv_state);
		verifyTv = findViewById(R.id.tv_verify);
		borderLayout = findViewById(R.id.fl_border);
		headIv = findViewById(R.id.iv_head);
		// Resets the status text and border, then opens a single-choice picker without crop or
		// camera under request code 106, which onActivityResult handles.
		findViewById(R.id.fl_change).setOnClickListener(view -> {
			stateTv.setText("请将人脸放入识别框内");
			stateTv.setTextColor(Color.parseColor("#ffffff"));
			borderLayout.setBackgroundResource(R.drawable.verify_head_border);
			PhotoSelector.builder().setCrop(false).setSingle(true).setShowCamera(false).start(VerifyAvatarActivity.this,106);
		});
		// Deletes the last capture and restores the verify controls; the camera stays bound, so
		// verifyTv can take another photo at once.
		findViewById(R.id.tv_retry).setOnClickListener(view -> {
			deleteFile();
			headIv.setVisibility(View.GONE);
			bottomLayout.setVisibility(View.VISIBLE);
			verifyLayout.setVisibility(View.VISIBLE);
			failLayout.setVisibility(View.GONE);
			stateTv.setText("请将人脸放入识别框内");
			stateTv.setTextColor(Color.parseColor("#ffffff"));
			borderLayout.setBackgroundResource(R.drawable.verify_head_border);
		});
		// These are assigned after the retry listener above is set, which works because that
		// listener reads them only when tapped, after initViews has returned.
		verifyLayout = findViewById(R.id.ll_state_verify);
		failLayout = findViewById(R.id.ll_state_fail);
		avatarIv = findViewById(R.id.iv_avatar);
		Glide.with(this).load(upload_avatar).into(avatarIv);
		textureView = findViewById(R.id.texture_view);
		// The 124 dp radius is converted to pixels for the rounded preview.
		textureView.setRadius(DensityUtil.dip2px(this, 124));
	}
	
	
	/**
	 * 验证人像
	 */
	final void verifyFace(String temp_path){
		// Called both from the capture executor thread and from the main thread in
		// onActivityResult, so the UI changes are posted; hiding the bottom controls blocks a
		// second capture while the loading dialog shows.
		runOnUiThread(() -> {
			bottomLayout.setVisibility(View.GONE);
			loading.show();
		});
        // Compression, Base64 encoding and the network call all block, so they run on a separate
        // thread.
        new Thread(()->{

            BitmapFactory.Options options = new BitmapFactory.Options();
            // 表示 设置图片缩放的倍数
            options.inSampleSize = 2;

            byte[] pic_bytes = Util.compressBitmap(temp_path, 960f);
            
            // The avatar is compressed with the same setting as the capture; these bytes are
            // reused on success as the saved used head and as Constant.cur_bytes.
            byte[] avatar_bytes = Util.compressBitmap(upload_avatar, 960f);
            String source_base64 = Base64.encodeToString(pic_bytes, Base64.DEFAULT);
            String target_base64 = Base64.encodeToString(avatar_bytes, Base64.DEFAULT);
            String response = MHttp.verifyFace(source_base64, target_base64);
            try
            {
                JSONObject data = new JSONObject(response);
                // A match is decided by code 0 alone; any other code is a mismatch, and a missing
                // code makes getInt throw, which reaches the catch block.
                boolean verify = data.getInt("code")==0;
                runOnUiThread(()->{
                	loading.dismiss();
                	if(verify){
                        // The avatar is recorded before the capture file is deleted, and its bytes
                        // are put in the static Constant.cur_bytes before the next screen starts.
                        saveUseHead(avatar_bytes,Util.getFileName(upload_avatar));
		                deleteFile();
		                Intent intent = new Intent();
		                intent.setClass(this, MakeLoadingActivity.class);
		                Constant.cur_bytes = avatar_bytes;
		                startActivity(intent);
		                // Finishing means going back from the next screen does not return here.
		                finish();
	                }else {
	                	// A mismatch brings back the bottom controls with the fail layout, whose
	                	// retry button clears the capture.
	                	bottomLayout.setVisibility(View.VISIBLE);
	                	verifyLayout.setVisibility(View.GONE);
	                	failLayout.setVisibility(View.VISIBLE);
		                stateTv.setText("人脸验证不通过");
		                stateTv.setTextColor(Color.parseColor("#E34646"));
		                borderLayout.setBackgroundResource(R.drawable.verify_head_fail);
	                }
                });
            }
            catch (JSONException e)
            {
                e.printStackTrace();
                // An unparsable response (or none) shows the fail layout, as a mismatch does; the
                // avatar is not recorded as used.
                runOnUiThread(() -> {
	                loading.dismiss();
	                bottomLayout.setVisibility(View.VISIBLE);
	                verifyLayout.setVisibility(View.GONE);
	                failLayout.setVisibility(View.VISIBLE);
	                stateTv.setText("人脸验证不通过");
	                stateTv.setTextColor(Color.parseColor("#E34646"));
	                borderLayout.setBackgroundResource(R.drawable.verify_head_fail);
                });
            }
        }).start();
	}
	
	/**
	 * headCache is a comma-joined list of file names, each after a comma. Example: with ",a1.jpg"
	 * stored, "1.jpg" is not present and is saved.
	 */
	private void saveUseHead(byte[] avatar_bytes, String filename){
		// Appending a comma to the stored string lets the last entry match too: with
		// ",a.jpg,b.jpg" stored and "b.jpg" passed, ",a.jpg,b.jpg," contains ",b.jpg,", so nothing
		// is written and Util.saveUsedHead is not called again.
		String headCacheStr = SharePreferenceUtils.getString("key.headCache","");
		if(!(headCacheStr + ",").contains("," + filename + ",")){
			headCacheStr = headCacheStr + "," + filename;
			SharePreferenceUtils.putString("key.headCache",headCacheStr);
			Util.saveUsedHead(avatar_bytes);
		}
	}
	
	/**
	 * Path of the latest capture, set on the UI thread in onImageSaved and used by deleteFile and
	 * by onActivityResult.
	 */
	String temp_path = "";
	private void deleteFile(){
		File file = new File(temp_path);
		if(file.exists()){
			file.delete();
		}
	}
	
	/**
	 * 初始化相机
	 */
	private void startCamera()
	{
		// The provider arrives asynchronously; the listener runs on the main executor because
		// CameraX binding must happen on the main thread.
		ListenableFuture<ProcessCameraProvider> cameraProviderFuture =
				ProcessCameraProvider.getInstance(this);
		cameraProviderFuture.addListener(() -> {
			try {
				cameraProvider = cameraProviderFuture.get();
				bindPreview(cameraProvider);
			} catch (ExecutionException | InterruptedException e) {

			}
		},ContextCompat.getMainExecutor(this));
	}

	/**
	 * 相机逻辑 动态连接视图
	 */
	void bindPreview(ProcessCameraProvider cameraProvider) {
		// Preview, analysis and capture are bound to this activity's lifecycle, so the camera
		// follows the activity's start and stop.
		Preview preview = new Preview.Builder().build();
		ImageAnalysis imageAnalysis = new ImageAnalysis.Builder().build();
		captureBuilder = new ImageCapture.Builder();

		// The extension must be applied to the builder before build(), and it is enabled only when
		// the device supports it for the front camera.
		HdrImageCaptureExtender hdrImageCaptureExtender = HdrImageCaptureExtender.create(captureBuilder);

		// Query if extension is available (optional).
		if (hdrImageCaptureExtender.isExtensionAvailable(cameraSelector)) {
			// Enable the extension if available.
			hdrImageCaptureExtender.enableExtension(cameraSelector);
		}

		// Target rotation is taken from the current display rotation so the saved JPEG matches how
		// the screen is held.
		ImageCapture imageCapture = captureBuilder
				.setTargetRotation(getWindowManager().getDefaultDisplay().getRotation())
				.build();

		preview.setSurfaceProvider(textureView.createSurfaceProvider());

		cameraProvider.bindToLifecycle(this, cameraSelector, preview, imageAnalysis,imageCapture);
		
		// The button gets its listener only here, so no capture can be attempted before the camera
		// is bound.
		verifyTv.setOnClickListener(view -> {
			// Each capture gets a new file named by the current time in milliseconds, in the first
			// external media directory.
			File file = new File(getExternalMediaDirs()[0], System.currentTimeMillis() + ".jpg");
			ImageCapture.OutputFileOptions outputFileOptions = new ImageCapture.OutputFileOptions.Builder(file).build();

			imageCapture.takePicture(outputFileOptions, executor, new ImageCapture.OnImageSavedCallback() {
				@Override
				public void onImageSaved(@NonNull ImageCapture.OutputFileResults outputFileResults) {
					runOnUiThread(()->{
						headIv.setVisibility(View.VISIBLE);
						// temp_path is set in the posted block, but verifyFace is given
						// file.getPath() directly, so it does not wait for that post to run.
						temp_path = file.getPath();
						Glide.with(VerifyAvatarActivity.this).load(temp_path).transform(new RotateTransformation(0)).into(headIv);
					});
					
					verifyFace(file.getPath());
				}

				@Override
				public void onError(@NonNull ImageCaptureException error) {
					error.printStackTrace();
					ToastUtil.toastShortMessage("拍照失败,请重试");
				}
			});
		});
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Captures already handed to the executor still run; its thread ends after them.
		executor.shutdown();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// 106 is the request code used when the picker was opened.
		if (requestCode == 106) {
			if(data != null){
				ArrayList<String> results = data.getStringArrayListExtra("select_result");
				// Only the first selected path is used.
				if(results!=null && results.size() > 0){
					String upload_file = results.get(0);
					runOnUiThread(()->{
						upload_avatar = upload_file;
						Glide.with(VerifyAvatarActivity.this).load(upload_avatar).into(avatarIv);
					});
					// onActivityResult runs on the main thread, where runOnUiThread executes at
					// once, so upload_avatar already holds the new pick when verifyFace compares
					// the last capture with it.
					verifyFace(temp_path);
				}
			}
		}
	}
}
