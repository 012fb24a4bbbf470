/*
 * Builds a settings screen whose rows open document pages, log out or discard the local account,
 * show the installed version name, and check for an app update. The update path runs from
 * checkUpgrade to upgradeBack, then downloadApk, downloadListener and installApk. The shared
 * loading dialog is shown and retitled at each stage, and the apkFile field carries the target
 * file from downloadApk into installApk. Both reusing an existing file and installing after a
 * download go through isOwnUpdate, so only an archive with this app's package name and its
 * installed signatures reaches the installer. Network and download callbacks are posted back to
 * the UI thread with runOnUiThread.
 */
package com.dravato.face.tab3;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.dravato.face.AppLoader;
import com.dravato.face.R;
import com.dravato.face.base.BaseActivity;
import com.dravato.face.ui.activities.LoginActivity;
import com.dravato.face.ui.activities.WebActivity;
import com.dravato.face.util.http.CallServer;
import com.dravato.face.util.http.MHttp;
import com.dravato.face.util.http.RequestCallBack;
import com.dravato.face.util.ActivityStack;
import com.dravato.face.util.SharePreferenceUtils;
import com.dravato.face.util.ToastUtil;
import com.dravato.face.widgets.Loading;
import com.dravato.face.base.widgets.QuitDialog;
import com.dravato.face.base.widgets.UpgradeDialog;
import com.yanzhenjie.nohttp.Headers;
import com.yanzhenjie.nohttp.NoHttp;
import com.yanzhenjie.nohttp.download.DownloadListener;
import com.yanzhenjie.nohttp.download.DownloadRequest;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SetActivity extends BaseActivity {
    private FrameLayout serviceFl, termsFl, privacyFl, upgradeFl, quitFl, destroyFl;
    private TextView tvVersion;
    /**
     * One non-cancelable progress dialog is reused for both the version check and the download,
     * and each stage overwrites its title.
     */
    private Loading loading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setStatusBarColor(Color.TRANSPARENT);
        setContentView(R.layout.activity_set);
        initViews();
    }

    private void initViews() {
        loading = new Loading(this);
        // Back presses cannot close the dialog, so it closes only through the dismiss calls in the
        // request and download callbacks.
        loading.setCancelable(false);
        TextView tvBack = findViewById(R.id.tv_back);
        tvBack.setOnClickListener(v -> finish());
        tvVersion = findViewById(R.id.tv_version);
        serviceFl = findViewById(R.id.fl_service);
        termsFl = findViewById(R.id.fl_terms);
        privacyFl = findViewById(R.id.fl_privacy);
        upgradeFl = findViewById(R.id.fl_upgrade);
        quitFl = findViewById(R.id.fl_quit);
        // The logout row is hidden when no token is stored; the account-removal row stays visible
        // either way.
        if (TextUtils.isEmpty(SharePreferenceUtils.getString("key.token"))) {
            quitFl.setVisibility(View.GONE);
        }
        destroyFl = findViewById(R.id.fl_destroy);
        // Each of the three document rows opens WebActivity with a page title and page address
        // passed as extras.
        serviceFl.setOnClickListener(v -> {
            Intent intent = new Intent();
            intent.setClass(this, WebActivity.class);
            intent.putExtra("web_title", "服务条款");
            intent.putExtra("web_url", "http://www.site.example/service.html");
            startActivity(intent);
        });
        termsFl.setOnClickListener(v -> {
            Intent intent = new Intent();
            intent.setClass(this, WebActivity.class);
            intent.putExtra("web_title", "用户协议");
            intent.putExtra("web_url", "http://www.site.example/protocol.html");
            startActivity(intent);
        });
        privacyFl.setOnClickListener(v -> {
            Intent intent = new Intent();
            intent.setClass(this, WebActivity.class);
            intent.putExtra("web_title", "隐私声明");
            intent.putExtra("web_url", "http://www.site.example/privacy.html");
            startActivity(intent);
        });
        upgradeFl.setOnClickListener(v -> checkUpgrade());
        quitFl.setOnClickListener(v -> {
            QuitDialog dialog = new QuitDialog(this);
            dialog.setCancelable(false);
            // On confirm, every stored preference, including the token, is wiped. The login screen
            // is started before the tracked activity stack is cleared and this screen finishes, so
            // the user ends on login with nothing behind it.
            dialog.setClick(v1 -> {
                SharePreferenceUtils.clear();
                Intent intent = new Intent();
                intent.setClass(this, LoginActivity.class);
                startActivity(intent);
                ActivityStack.removeAll();
                finish();
            }, "退出登录");
            dialog.show();
        });
        destroyFl.setOnClickListener(v -> {
            QuitDialog dialog = new QuitDialog(this);
            dialog.setCancelable(false);
            dialog.setContent("是否注销此账户?");
            // Confirming removal runs the same local steps as logout: clear preferences, open
            // login, clear the stack. No server request is made here.
            dialog.setClick(v1 -> {
                SharePreferenceUtils.clear();
                Intent intent = new Intent();
                intent.setClass(this, LoginActivity.class);
                startActivity(intent);
                ActivityStack.removeAll();
                finish();
            }, "确认注销");
            dialog.show();
        });

        // Reads the installed package's version name through the application context; if the
        // lookup fails, the label keeps its layout text.
        try {
            PackageManager packageManager = AppLoader.applicationContext.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(AppLoader.applicationContext.getPackageName(), 0);
            tvVersion.setText("当前版本 " + packageInfo.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }


    /**
     * Starts the "upgrade" request; upgradeBack receives the result and dismisses the dialog shown
     * here.
     */
    private void checkUpgrade() {
        loading.setTitle("检测新版本");
        loading.show();
        new MHttp("upgrade", upgradeBack).request();
    }

    private void downloadApk(String url) {
        // The local file name is the text after the last slash, so a URL ending in "/app-2.apk"
        // gives "app-2.apk". A URL with no slash keeps the whole string, since lastIndexOf returns
        // -1 and substring starts at 0.
        String fileName = url.substring(url.lastIndexOf("/") + 1);
        // The file lives in app-specific external storage and is kept in apkFile for installApk.
        apkFile = new File(getExternalFilesDir(null), fileName);
        // A file left by an earlier download is installed directly only if it passes the package
        // and signature check; otherwise it is downloaded again.
        if (apkFile.isFile() && isOwnUpdate(apkFile)) {
            installApk();
        } else {
            loading.setTitle("开始下载");
            loading.show();
            DownloadRequest downloadRequest = NoHttp.createDownloadRequest(url, apkFile.getPath(), true);
            // The request id 1 comes back as `what` in every listener callback, where it is not
            // read.
            CallServer.getInstance().downloadRequest(1, downloadRequest, downloadListener);
        }
    }

    /**
     * The response is expected to hold a "data" object whose "up" equals 1 when a newer build
     * exists. In that case "content" becomes the dialog text, "down_url" the download source, and
     * an "is_force" of 1 hides the close control so the dialog can only lead to the download.
     */
    private RequestCallBack upgradeBack = new RequestCallBack() {
        @Override
        public void requestSuccess(String request, JSONObject obj) {
            runOnUiThread(() -> {
                loading.dismiss();
                try {
                    UpgradeDialog dialog = new UpgradeDialog(SetActivity.this);
                    dialog.setCancelable(false);
                    // All fields are read before show is called, so a missing or mistyped field
                    // ends handling with no dialog, after loading has already been dismissed.
                    JSONObject json = obj.getJSONObject("data");
                    int upVersion = json.getInt("up");
                    if (upVersion == 1) {
                        dialog.setContent(json.getString("content"));
                        String downloadUrl = json.getString("down_url");
                        int isForce = json.getInt("is_force");
                        if (isForce == 1) {
                            dialog.hideClose();
                        }
                        dialog.setClick(v -> downloadApk(downloadUrl));
                        dialog.show();
                    } else {
                        ToastUtil.toastShortMessage("已是最新版本");
                    }
                } catch (JSONException e) {

                }
            });
        }

        @Override
        public void requestFailed(String request, String msg, int code) {
            runOnUiThread(() -> {
                // On failure the dialog closes and the message is shown exactly as the callback
                // passed it.
                loading.dismiss();
                ToastUtil.toastShortMessage(msg);
            });
        }
    };

    private File apkFile;
    private DownloadListener downloadListener = new DownloadListener() {
        @Override
        public void onDownloadError(int what, Exception exception) {
            runOnUiThread(() -> {
                loading.dismiss();
                ToastUtil.toastShortMessage("下载失败,请稍后重试");
            });
        }

        @Override
        public void onStart(int what, boolean isResume, long rangeSize, Headers responseHeaders, long allCount) {
        }

        @Override
        public void onProgress(int what, int progress, long fileCount, long speed) {
            // The percentage is appended to the title, so a progress of 42 shows 42%.
            runOnUiThread(() -> loading.setTitle("已下载 " + progress + "%"));
        }

        @Override
        public void onFinish(int what, String filePath) {
            runOnUiThread(() -> {
                loading.dismiss();
                ToastUtil.toastShortMessage("下载完成,即将安装");
                // installApk checks the saved file again; a false result means the file is missing
                // or failed the package and signature check, and a second toast follows the
                // completion one.
                if (!installApk()) {
                    ToastUtil.toastShortMessage("下载失败,请稍后重试");
                }
            });

        }

        @Override
        public void onCancel(int what) {

        }
    };


    /**
     * 安装APK.
     */
    public boolean installApk() {
        // Nothing is launched, and false is returned, unless apkFile exists as a regular file and
        // passes isOwnUpdate.
        if (apkFile != null && apkFile.isFile() && isOwnUpdate(apkFile)) {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) { //判读版本是否在7.0以上
                //参数1 上下文, 参数2 Provider主机地址 和配置文件中保持一致   参数3  共享的文件
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                Uri apkUri = FileProvider.getUriForFile(this, getPackageName() + ".fileProvider", apkFile);
                //由于apkUri  是content://  所以必须要加上Intent.FLAG_GRANT_READ_URI_PERMISSION
                intent.setDataAndType(apkUri, getContentResolver().getType(apkUri));
                // Read and write permission on the URI is granted to every activity that can
                // handle the intent, on top of the read flag the intent already carries.
                List<ResolveInfo> resInfoList = getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
                for (ResolveInfo resolveInfo : resInfoList) {
                    String packageName = resolveInfo.activityInfo.packageName;
                    grantUriPermission(packageName, apkUri, (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
                }
            } else {
                // Below 7.0, a plain file URI with the APK MIME type is used.
                intent.setDataAndType(Uri.parse("file://" + apkFile.toString()), "application/vnd.android.package-archive");
            }
            // After the installer starts, this process kills itself. If killProcess succeeds, the
            // caller never sees a result, so the onFinish toast runs only when false comes back.
            startActivity(intent);
            try {
                int myPid = android.os.Process.myPid();
                android.os.Process.killProcess(myPid);
                return true;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Reads the archive's package name and signatures without installing it. Returns false if the
     * archive cannot be parsed, has no signatures, or names another package; otherwise the
     * signature arrays of the archive and the installed app must match element by element, in
     * order.
     */
    private boolean isOwnUpdate(File file) {
        PackageManager pm = getPackageManager();
        PackageInfo archive = pm.getPackageArchiveInfo(file.getPath(), PackageManager.GET_SIGNATURES);
        if (archive == null || archive.signatures == null || !getPackageName().equals(archive.packageName)) {
            return false;
        }
        try {
            PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            return installed.signatures != null && Arrays.equals(installed.signatures, archive.signatures);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }


}
