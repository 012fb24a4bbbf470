/*
 * Shows the page named by the web_url extra in a ProgressWebView, under the title from web_title,
 * and switches to an error panel when loading fails. beginLoad clears the isError flag before each
 * load, onReceivedError sets it, and onPageFinished reads it to pick which view is visible. The
 * back button finishes the screen and the reload button starts a new load. Every touch is offered
 * to SwipeHelper before normal dispatch.
 */
package com.dravato.face.ui.activities;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.dravato.face.R;
import com.dravato.face.util.swipe.SwipeHelper;
import com.dravato.face.widgets.ProgressWebView;

public class WebActivity extends BaseActivity implements View.OnClickListener {
    protected TextView tvError;
    protected String webUrl;
    protected TextView tvReload;
    protected TextView tvBack;
    private TextView tvTitle;
    private ProgressWebView webView;
    private View llError;
    /**
     * Error flag for the current load: beginLoad resets it, onReceivedError sets it and
     * onPageFinished reads it.
     */
    private boolean isError =false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);
        initView();
    }
    protected void initView() {
        // A missing extra leaves webUrl null, and beginLoad hands that value to loadUrl as it is.
        webUrl = getIntent().getStringExtra("web_url");
        String webTitle = getIntent().getStringExtra("web_title");

        tvTitle = findViewById(R.id.tvTitle);
        tvTitle.setText(webTitle);

        webView = findViewById(R.id.webView);
        llError = findViewById(R.id.llError);
        tvReload = findViewById(R.id.tvReload);
        tvReload.setOnClickListener(this);
        tvBack = findViewById(R.id.tvBack);
        tvBack.setOnClickListener(this);

        tvError = findViewById(R.id.tvError);


        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                TextUtils.isEmpty(view.getTitle());
            }
        });

        initWebSetting();
        beginLoad();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        if(viewId==R.id.tvBack){
            finish();
        }else if(viewId==R.id.tvReload){
            // Reload goes through beginLoad, so the old error flag is cleared first.
            beginLoad();
        }
    }


    /**
     * 初始化webSetting
     */
    private void initWebSetting() {

        WebSettings webSettings = this.webView.getSettings();
        // Pages are always fetched from the network with JavaScript on, and wide viewport with
        // overview mode fits a page to the screen width.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setBuiltInZoomControls(false);
        // Returning true consumes every long press on the WebView.
        webView.setOnLongClickListener(v -> true);
        //设置webView的客户端
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Each non-null link is loaded in this same WebView, and returning true tells
                // WebView the app has handled the navigation.
                if (url != null) {

                    view.loadUrl(url);
                }
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                isError =true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Exactly one of webView and llError is visible after each finished page, chosen
                // by the flag.
                if (isError) {
                    webView.setVisibility(View.GONE);
                    llError.setVisibility(View.VISIBLE);
                } else {
                    llError.setVisibility(View.GONE);
                    webView.setVisibility(View.VISIBLE);
                }
            }



        });

        beginLoad();
    }

    protected void beginLoad(){
        isError =false;
        webView.loadUrl(webUrl);
    }
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // When SwipeHelper consumes the event, it never reaches the activity's views.
        if(SwipeHelper.instance().processTouchEvent(ev)){
            return true;
        }
        return super.dispatchTouchEvent(ev);
    }
}
