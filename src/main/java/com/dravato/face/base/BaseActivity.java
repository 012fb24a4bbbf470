/*
 * Sets up the window for each activity that extends this class: no title bar, no translucent
 * status bar, the app's status bar color and a black navigation bar. The layout flags let content
 * draw under the status bar while insets stay stable. All of this runs before super.onCreate, so
 * it comes before any subclass calls setContentView.
 */
package com.dravato.face.base;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import com.dravato.face.R;

public class BaseActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        //去除标题栏
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        //去除半透明状态栏
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        //设置状态栏颜色
        getWindow().setStatusBarColor(getResources().getColor(R.color.status_bar_color));
        //设置导航栏颜色
        getWindow().setNavigationBarColor(getResources().getColor(R.color.black));
        //设置系统UI元素可见性
        int vis = getWindow().getDecorView().getSystemUiVisibility();
        //设置稳定布局，并在全屏中显示
        vis = vis | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        getWindow().getDecorView().setSystemUiVisibility(vis);
        super.onCreate(savedInstanceState);
    }

}
