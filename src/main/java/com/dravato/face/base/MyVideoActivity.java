/*
 * Lists the signed-in user's saved works in a two-column staggered grid. initViews wires the back
 * and create buttons, sets up the grid with spacing and binds the adapter, then calls getVideos.
 * getVideos asks the "works" endpoint for page 1 of up to 30 items, using the stored token. The
 * videoBack callback either appends the parsed items and refreshes the adapter, or swaps the grid
 * for the empty layout when the list has no items. The loading dialog is shown before the request
 * and dismissed in both the success and the failure callback.
 */
package com.dravato.face.base;

import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.dravato.face.ui.activities.MainActivity;
import com.dravato.face.R;
import com.dravato.face.base.adapter.MyVideoAdapter;
import com.dravato.face.ui.model.ItemCoverModel;
import com.dravato.face.util.http.MHttp;
import com.dravato.face.util.http.MParam;
import com.dravato.face.util.http.RequestCallBack;
import com.dravato.face.util.DensityUtil;
import com.dravato.face.util.SharePreferenceUtils;
import com.dravato.face.util.ToastUtil;
import com.dravato.face.widgets.Loading;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 我的录制 动画
 */
public class MyVideoActivity extends BaseActivity {

    private TextView backTv;
    private TextView selectTv;
    private RecyclerView videoRecycler;
    /**
     * Passed to MyVideoAdapter in initViews. videoBack appends parsed items here and then calls
     * notifyDataSetChanged.
     */
    private List<ItemCoverModel> videoList = new ArrayList<>();
    private MyVideoAdapter videoAdapter;
    private LinearLayout emptyLayout;
    private FrameLayout createLayout;
    private Loading loading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_video);
        initViews();
    }

    private void initViews() {
        loading = new Loading(this);
        // Because it is not cancelable, the dialog stays up until a videoBack callback dismisses
        // it.
        loading.setCancelable(false);
        loading.setTitle("正在加载");

        backTv = findViewById(R.id.tv_back);
        backTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        selectTv = findViewById(R.id.tv_select);
        selectTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });
        videoRecycler = findViewById(R.id.recycler_video);
        StaggeredGridLayoutManager layoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
        // GAP_HANDLING_NONE leaves items in the span they were first laid out in instead of moving
        // them to fill gaps, so the span-based offsets below stay stable.
        layoutManager.setGapStrategy(StaggeredGridLayoutManager.GAP_HANDLING_NONE);
        videoRecycler.setLayoutManager(layoutManager);
        int divider = DensityUtil.dip2px(this, 10);
        videoRecycler.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                StaggeredGridLayoutManager.LayoutParams params = (StaggeredGridLayoutManager.LayoutParams) view.getLayoutParams();
                // Items in the even span get a full divider on the left and half on the right, and
                // the odd span gets the mirror of that. The two halves meet in the middle, so the
                // gap between the columns equals the outer margins. For example, with divider 30:
                // left column 30 and 15, right column 15 and 30, and the middle gap is 15 + 15 =
                // 30.
                int spanIndex = params.getSpanIndex();
                // Every item gets a full divider below it, whichever column it sits in.
                outRect.bottom = divider;

                if (spanIndex % 2 == 0) {
                    outRect.left = divider;
                    outRect.right = divider / 2;
                } else {
                    outRect.left = divider / 2;
                    outRect.right = divider;
                }

            }
        });

        videoAdapter = new MyVideoAdapter(videoList);
        videoRecycler.setAdapter(videoAdapter);
        emptyLayout = findViewById(R.id.ll_empty);
        createLayout = findViewById(R.id.fl_create);
        createLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Returns result code 100 with an intent naming MainActivity, then closes. The
                // caller sees this only if it started this screen for a result.
                Intent intent = new Intent();
                intent.setClass(MyVideoActivity.this, MainActivity.class);
                MyVideoActivity.this.setResult(100, intent);
                finish();
            }
        });
        // getVideos is called only from here, so the page-1 request runs once per onCreate.
        getVideos();
    }

    private void getVideos() {
        loading.show();
        // The token comes from the key.token preference and is sent as an empty string if none is
        // stored.
        MParam[] params = new MParam[]{
                new MParam("page", "1"),
                new MParam("page_size", "30"),
                new MParam("token", SharePreferenceUtils.getString("key.token", "")),
        };
        new MHttp("works", videoBack, params).request();
    }

    private RequestCallBack videoBack = new RequestCallBack() {
        @Override
        public void requestSuccess(String requestTag, JSONObject dataJson) {
            // Hops to the UI thread because the views and the adapter are touched below.
            MyVideoActivity.this.runOnUiThread(() -> {
                loading.dismiss();
                try {
                    // Expects {"data":{"list":[...]}}. Any missing key or wrong type, here or in
                    // the items, throws JSONException and lands in the catch.
                    JSONObject jsonObject = dataJson.getJSONObject("data");
                    JSONArray jsonArray = jsonObject.getJSONArray("list");
                    // An empty list hides the grid and the select button, shows the empty layout,
                    // and returns without touching the adapter.
                    if (jsonArray.length() == 0) {
                        videoRecycler.setVisibility(View.GONE);
                        emptyLayout.setVisibility(View.VISIBLE);
                        selectTv.setVisibility(View.GONE);
                        return;
                    }
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject object = jsonArray.getJSONObject(i);
                        // Each item needs the keys id_, img_url, video_url, img_width and
                        // img_height. The width and height are read as ints.
                        ItemCoverModel itemCoverModel = new ItemCoverModel(
                                object.getString("id_"),
                                object.getString("img_url"),
                                object.getString("video_url"),
                                object.getInt("img_width"),
                                object.getInt("img_height")
                        );
                        videoList.add(itemCoverModel);
                    }
                    videoAdapter.notifyDataSetChanged();
                } catch (JSONException e) {
                    loading.dismiss();
                }
            });
        }

        @Override
        public void requestFailed(String tag, String msg, int code) {
            MyVideoActivity.this.runOnUiThread(() -> {
                loading.dismiss();
                // On failure the grid is left as it was and a short toast is shown.
                ToastUtil.toastShortMessage("加载失败,请稍后重试");
            });
        }
    };
}
