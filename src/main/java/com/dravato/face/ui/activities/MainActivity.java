/*
 * Hosts the main tabs, switching fragments inside one container, and opens PhotoCutPreviewActivity
 * for pictures picked or taken elsewhere. The "key.showAi" preference chooses between three tabs
 * and two. fragmentArray and tabArray are filled in the same order, so a position means the same
 * tab in both, and the click handlers, goToTab and onActivityResult all address tabs by that
 * position. At start it also registers a local "camera_image" receiver, which onDestroy
 * unregisters, and loads an info-flow ad that appears in a popup once it renders. refreshInfo
 * reloads the user's data on behalf of callers.
 */
package com.dravato.face.ui.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.view.WindowInsets;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dravato.face.R;
import com.dravato.face.ui.fragment.tab1.FirstFragment;
import com.dravato.face.ui.fragment.tab1.activities.PhotoCutPreviewActivity;
import com.dravato.face.ui.fragment.tab2.SecondFragment;
import com.dravato.face.tab3.ThirdFragment;
import com.dravato.face.util.ActivityStack;
import com.dravato.face.util.BackgroundTasks;
import com.dravato.face.util.Constant;
import com.dravato.face.util.SharePreferenceUtils;
import com.dravato.face.util.Util;
import com.dravato.face.util.ad.ADInfoFlowUtil;
import com.dravato.face.util.http.MHttp;
import com.dravato.face.util.http.MParam;
import com.dravato.face.util.http.RequestCallBack;
import com.dravato.face.widgets.Loading;
import com.dravato.face.widgets.MainADXPopup;
import com.blankj.utilcode.util.LogUtils;
import com.bytedance.sdk.openadsdk.TTNativeExpressAd;
import com.lxj.xpopup.XPopup;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends BaseActivity{



    private RelativeLayout btFirst;

    private RelativeLayout btSecond;

    private RelativeLayout btThird;

    /**
     * Tab buttons by position; with two tabs, only entries 0 and 1 are set.
     */
    private RelativeLayout[] tabArray = new RelativeLayout[3];

    private FirstFragment firstFragment;

    private SecondFragment secondFragment;

    private ThirdFragment thirdFragment;

    private Loading loading;

    /**
     * Position of the visible fragment in fragmentArray and of the highlighted button in tabArray.
     * It starts at 0 because initViews shows firstFragment.
     */
    private int currentIndex = 0;

    /**
     * Last requested position, written by the click handlers and by goToTab.
     */
    private int index = 0;

    /**
     * A value of 1 means three tabs including secondFragment; any other value leaves that tab out.
     */
    private int showAi = 1;

    private Fragment[] fragmentArray;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActivityStack.addActivity(this);

        setContentView(R.layout.activity_main);
        initViews();

        View rootLayout = getWindow().getDecorView();
        // Consumes the default insets but reports a top inset of 0, keeping left, right and
        // bottom. Content is therefore not pushed below the status bar and lies under the
        // transparent status bar set below.
        rootLayout.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
            @Override
            public WindowInsets onApplyWindowInsets(View view, WindowInsets insets) {
                WindowInsets defaultInsets = view.onApplyWindowInsets(insets);
                return defaultInsets.replaceSystemWindowInsets(
                        defaultInsets.getSystemWindowInsetLeft(),
                        0,
                        defaultInsets.getSystemWindowInsetRight(),
                        defaultInsets.getSystemWindowInsetBottom());
            }
        });
        // Asks for a fresh inset pass so the listener takes effect.
        ViewCompat.requestApplyInsets(rootLayout);

        getWindow().setStatusBarColor(ContextCompat.getColor(this,android.R.color.transparent));

        // Only the "camera_image" action reaches receiver.
        IntentFilter intentFilter = new IntentFilter();
        //添加action
        intentFilter.addAction("camera_image");
        //注册本地广播
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, intentFilter);

        showSmallInfoAD();
    }

    @Override
    protected void onDestroy() {
        //取消注册
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        super.onDestroy();
    }

    private void initViews() {
        findWidgets();

        loading = new Loading(this);
        loading.setCancelable(false);
        loading.setTitle("正在检测");

        firstFragment = new FirstFragment();
        secondFragment = new SecondFragment();
        thirdFragment = new ThirdFragment();
        //添加主页面fragment
        showAi = SharePreferenceUtils.getInt("key.showAi", 1);
        // A recreated screen (rotation, restore) gets its old tab fragments back: they are removed,
        // so it starts on the first tab as a new screen does, without a second first fragment.
        FragmentTransaction restored = getSupportFragmentManager().beginTransaction();
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            if (fragment.getId() == R.id.fragment_container) restored.remove(fragment);
        }
        restored.commitNow();
        // With the AI tab, positions 0, 1 and 2 are first, second and third. Without it, 0 is
        // first and 1 is third, and btSecond is gone so it cannot be clicked. Both branches add
        // firstFragment under the tag "0", because goToTab looks fragments up by their position
        // tag.
        if (showAi == 1) {
            btSecond.setVisibility(View.VISIBLE);
            fragmentArray = new Fragment[]{firstFragment, secondFragment, thirdFragment};
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.fragment_container, firstFragment,"0")
                    .show(firstFragment)
                    .commit();
            tabArray[0] = btFirst;
            tabArray[1] = btSecond;
            tabArray[2] = btThird;
        } else {
            btSecond.setVisibility(View.GONE);
            fragmentArray = new Fragment[]{firstFragment, thirdFragment};
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.fragment_container, firstFragment,"0")
                    .show(firstFragment)
                    .commit();
            tabArray[0] = btFirst;
            tabArray[1] = btThird;
        }
        tabArray[0].setSelected(true);
    }

    private void findWidgets() {
        btFirst = findViewById(R.id.rl_first);
        btSecond = findViewById(R.id.rl_second);
        btThird = findViewById(R.id.rl_third);
        addClickEvent();
    }


    private void addClickEvent() {
        btFirst.setOnClickListener((v) -> {
            index = 0;
            goToTab(0);
        });

        btSecond.setOnClickListener((v) -> {
            index = 1;
            goToTab(1);
        });
        btThird.setOnClickListener((v) -> {
            // The third tab's position depends on the layout: 2 with the second tab, 1 without it.
            if (showAi == 1) {
                index = 2;
            } else {
                index = 1;
            }
            goToTab(index);
        });
    }

    /**
     * Takes a position, not a fixed tab; with showAi other than 1, goToTab(1) shows thirdFragment.
     * On a real change it hides the current fragment, then shows the target if it is added under
     * its position tag, or else adds it under that tag. The button highlight is reset even when
     * the position is unchanged.
     */
    public void goToTab(int index) {
        this.index = index;
            if (currentIndex != index) {
                FragmentTransaction trx = getSupportFragmentManager()
                        .beginTransaction();
                trx.hide(fragmentArray[currentIndex]);
                FragmentManager fragmentManager = getSupportFragmentManager();
                Fragment fragment = fragmentArray[index];
                if (fragment.isAdded() && fragmentManager.findFragmentByTag(index+"") != null) {
                    trx.show(fragment);
                } else {
                    fragmentManager.executePendingTransactions();
                    trx.add(R.id.fragment_container, fragment, index + "");
                }
                // commitAllowingStateLoss lets the switch go through after the activity's state
                // has been saved, where commit() would throw an IllegalStateException.
                trx.commitAllowingStateLoss();
            }
            tabArray[currentIndex].setSelected(false);
            tabArray[index].setSelected(true);
            currentIndex = index;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.e("Main","request code:"+requestCode);
        // Result code 100, from any request, moves to position 1: the second tab, or the third
        // when there is no AI tab.
        if (resultCode == 100) {
            goToTab(1);
        }

        // Request 102 expects a "select_result" list. The first path is used, or "" when the list
        // is missing or empty, and the cut preview opens either way.
        if (requestCode == 102 && data != null) {
            Log.e("Main","抠图:");
            ArrayList<String> selectList = data.getStringArrayListExtra("select_result");
            String imagePath = "";
            if (selectList != null && selectList.size() > 0) {
                imagePath = selectList.get(0);
            }
            toCutActivity(imagePath);
        }

    }

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Acts only while Constant.isMainCamera is set, and clears it first, so a capture
            // flagged from this screen opens the cut preview once. The image is read from
            // output_image.jpg at the root of external storage.
            if(intent.getAction().equals("camera_image")) {
                if (Constant.isMainCamera) {
                    Constant.isMainCamera = false;
                    String imagePath = Environment.getExternalStorageDirectory() + File.separator + "output_image.jpg";
                    toCutActivity(imagePath);
                }
            }
        }
    };

    private void toCutActivity(String imagePath) {
        Intent intent = new Intent();
        intent.setClass(MainActivity.this, PhotoCutPreviewActivity.class);
        intent.putExtra("photo_path", imagePath);
        startActivity(intent);
    }

    /**
     * Runs runnable on the UI thread at once when no user is logged in. Otherwise it first fetches
     * "user_info" with the stored token and runs runnable only after the returned "data" has been
     * saved. If "data" is missing or the request fails, runnable never runs; failure code 10004
     * also opens the login screen through Util.openLogin.
     */
    public void refreshInfo(Runnable runnable) {
        if (!Util.isLogin()) {
            BackgroundTasks.getInstance().runOnUiThread(runnable);
            return;
        }
        MParam param = new MParam("token", SharePreferenceUtils.getString("key.token"));
        MHttp mHttp = new MHttp(
                "user_info",
                new RequestCallBack() {
                    @Override
                    public void requestSuccess(String tag, JSONObject jsonObject) {
                        JSONObject data;
                        try {
                            data = jsonObject.getJSONObject("data");
                            Util.saveInfo(data);
                            BackgroundTasks.getInstance().runOnUiThread(runnable);
                        } catch (JSONException e) {
                        }
                    }

                    @Override
                    public void requestFailed(String tag, String message, int code) {
                        if (code == 10004) {
                            //重新登录
                            Util.openLogin(MainActivity.this, true);
                        }
                    }
                },
                param);
        mHttp.request();
    }

    /**
     * Loads an info-flow ad with the set code id and the width from R.dimen.dp_304. Each ad handed
     * to the load listener gets the listeners from bindADListener.
     */
    private void showSmallInfoAD() {
        ADInfoFlowUtil adInfoFlowUtil = new ADInfoFlowUtil(this);
        adInfoFlowUtil.setADCodeId("YOUR_AD_CODE_ID");
        adInfoFlowUtil.setADWidth(R.dimen.dp_304);
        adInfoFlowUtil.setOnInfoFlowADLoadListener(ad -> {
            bindADListener(ad);
        });
        adInfoFlowUtil.loadInfoFlowAD();
    }

    private void bindADListener(TTNativeExpressAd expressAd) {
        // The listeners are set before render() is called at the end, so the render result reaches
        // them. Only a successful render shows the ad, in a MainADXPopup without a shadow
        // background that is destroyed when dismissed; the other callbacks only log.
        expressAd.setExpressInteractionListener(new TTNativeExpressAd.ExpressAdInteractionListener() {
            @Override
            public void onAdClicked(View view, int type) {
                LogUtils.e("广告点击回调");
            }

            @Override
            public void onAdShow(View view, int type) {
                LogUtils.e("广告展示回调");
            }

            @Override
            public void onRenderFail(View view, String msg, int code) {
                LogUtils.e(msg);
            }

            @Override
            public void onRenderSuccess(View view, float width, float height) {
                MainADXPopup popup = new MainADXPopup(MainActivity.this);
                popup.setADData(expressAd);
                new XPopup.Builder(MainActivity.this)
                        .hasShadowBg(false)
                        .isDestroyOnDismiss(true)
                        .asCustom(popup).show();
            }
        });

        //调用render方法开始渲染广告

        expressAd.render();
    }
}
