/*
 * Shows the covers of one category in a two-column staggered grid, loaded from the "matter"
 * request. The category id reaches the fragment through its arguments, so initView can read it
 * back even after the fragment is recreated. initView configures the grid and starts the first
 * request. matterBack then parses the reply and posts the view updates, either a new CoverAdapter
 * or, on failure, the retry layout. A tap on the refresh area calls getMatter again with the same
 * id.
 */
package com.dravato.face.tab2;

import android.graphics.Rect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.dravato.face.R;
import com.dravato.face.base.adapter.CoverAdapter;
import com.dravato.face.ui.model.ItemCoverModel;
import com.dravato.face.util.http.MHttp;
import com.dravato.face.util.http.MParam;
import com.dravato.face.util.http.RequestCallBack;
import com.dravato.face.util.BackgroundTasks;
import com.dravato.face.util.DensityUtil;
import com.dravato.face.util.ToastUtil;
import com.dravato.face.widgets.Loading;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ItemFragment extends Fragment {
    /**
     * Kept after the first inflate so that later onCreateView calls return the same view tree
     * instead of building and loading it again.
     */
    protected View mRootView;
    /**
     * Cleared and refilled on each successful reply, then handed to a new CoverAdapter.
     */
    private List<ItemCoverModel> coverList = new ArrayList<>();

    private RecyclerView coverRecycler;
    private CoverAdapter coverAdapter;
    private Loading loading;
    private String classifyId = "";

    private LinearLayout emptyLayout;
    private FrameLayout refreshLayout;


    public ItemFragment() {
    }

    /**
     * A recreated fragment is built with the no-argument constructor, so the id is also kept in
     * the arguments, which initView reads back.
     */
    public ItemFragment(String id) {
        this.classifyId = id;
        Bundle bundle = new Bundle();
        bundle.putString("classify_id", id);
        setArguments(bundle);
    }


    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only the first call inflates and runs initView, so a view rebuilt by the pager does not
        // send a second request.
        if (mRootView == null) {
            mRootView = inflater.inflate(R.layout.fragment_effect, container, false);
            initView();
        }
        return mRootView;
    }


    private void initView() {
        // The argument value overrides the field, and an id that is missing from the bundle
        // becomes "".
        if (getArguments() != null) classifyId = getArguments().getString("classify_id", "");
        loading = new Loading(getContext());
        loading.setCancelable(false);
        loading.setTitle("正在加载");
        emptyLayout = mRootView.findViewById(R.id.ll_empty);
        refreshLayout = mRootView.findViewById(R.id.fl_refresh);
        // The empty layout is hidden at the moment of the tap, before the reply arrives; a failed
        // reply shows it again.
        refreshLayout.setOnClickListener(view -> {
            getMatter(classifyId);
            emptyLayout.setVisibility(View.GONE);
        });

        coverRecycler = mRootView.findViewById(R.id.recycler_cover);
        StaggeredGridLayoutManager layoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
        // GAP_HANDLING_NONE stops the layout manager from moving items between the columns to
        // close gaps, so each item stays in the column it was first placed in.
        layoutManager.setGapStrategy(StaggeredGridLayoutManager.GAP_HANDLING_NONE);
        coverRecycler.setLayoutManager(layoutManager);
        // If dip2px yields 30 px, a left-column item gets 30 on the left and 15 on the right, and
        // a right-column item gets 15 on the left and 30 on the right. The gap between columns is
        // then 15 + 15 = 30, the same as each outer edge.
        int divider = DensityUtil.dip2px(getContext(), 10f);

        // full spacing on the outer edges, half spacing between the two columns
        RecyclerView.ItemDecoration itemDecoration = new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
                StaggeredGridLayoutManager.LayoutParams layoutParams = (StaggeredGridLayoutManager.LayoutParams) view.getLayoutParams();
                int spanIndex = layoutParams.getSpanIndex();
                outRect.bottom = divider;
                // With two spans the span index is 0 or 1, so even means the left column.
                if (spanIndex % 2 == 0) {
                    outRect.left = divider;
                    outRect.right = divider / 2;
                } else {
                    // Integer division drops the remainder; an odd divider of 31 gives 15 here.
                    outRect.left = divider / 2;
                    outRect.right = divider;
                }
            }
        };
        coverRecycler.addItemDecoration(itemDecoration);

        getMatter(classifyId);
    }

    private RequestCallBack matterBack = new RequestCallBack() {
        @Override
        public void requestSuccess(String bizCode, JSONObject data) {
            try {
                // The reply is expected as data.data.list, with each entry holding id_, img_url,
                // video_url, img_width and img_height. A missing key or a wrong type throws
                // JSONException, which is only printed; no adapter is set and the retry layout
                // stays hidden.
                JSONObject result = data.getJSONObject("data");
                result.getInt("is_more");
                JSONArray list = result.getJSONArray("list");
                coverList.clear();
                for (int i = 0; i < list.length(); i++) {
                    JSONObject item = list.getJSONObject(i);
                    ItemCoverModel model = new ItemCoverModel(item.getString("id_"), item.getString("img_url"), item.getString("video_url"), item.getInt("img_width"), item.getInt("img_height"));
                    coverList.add(model);
                }

                // The view work is handed to BackgroundTasks.runOnUiThread rather than done in the
                // callback itself.
                BackgroundTasks.getInstance().runOnUiThread(() -> {
                    loading.dismiss();
                    // A fresh adapter replaces any earlier one instead of notifying it of changes.
                    coverAdapter = new CoverAdapter(coverList);
                    coverRecycler.setAdapter(coverAdapter);
                });
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        @Override
        public void requestFailed(String bizCode, String message, int code) {
            BackgroundTasks.getInstance().runOnUiThread(() -> {
                loading.dismiss();
                ToastUtil.toastShortMessage("特效加载失败了");
                // The retry text shows, so a tap on it loads the page again.
                emptyLayout.setVisibility(View.VISIBLE);
                // Besides the container, the tv_empty text inside it is made visible too.
                mRootView.findViewById(R.id.tv_empty).setVisibility(View.VISIBLE);
            });

        }
    };

    public void getMatter(String classifyId) {
        // Only the first page is ever asked for, with up to 100 items; the values are sent as
        // strings.
        MParam param1 = new MParam("classify_id", classifyId);
        MParam param2 = new MParam("page", "1");
        MParam param3 = new MParam("page_size", "100");
        MParam[] params = {param1, param2, param3};
        MHttp matterHttp = new MHttp("matter", matterBack, params);
        matterHttp.request();
    }


}
