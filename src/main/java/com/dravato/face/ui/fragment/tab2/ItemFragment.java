/*
 * Shows one category of cover items as a two-column staggered grid and loads them from the
 * "matter" endpoint in pages of 30. initView builds the views once, then fetches the first page
 * through getMatter; matterBack appends each parsed page to coverList and tells the adapter which
 * rows are new. curPage and hasMore are the paging state shared by getMatter, the callback and the
 * load-more listener. The category id comes from the constructor or from the fragment arguments.
 */
package com.dravato.face.ui.fragment.tab2;

import android.graphics.Rect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.andview.refreshview.XRefreshView;
import com.dravato.face.R;
import com.dravato.face.ui.fragment.tab2.adapter.CoverAdapter;
import com.dravato.face.ui.model.ItemCoverModel;
import com.dravato.face.util.BackgroundTasks;
import com.dravato.face.util.DensityUtil;
import com.dravato.face.util.http.MHttp;
import com.dravato.face.util.http.MParam;
import com.dravato.face.util.http.RequestCallBack;
import com.dravato.face.widgets.FooterLoadView;
import com.dravato.face.widgets.Loading;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ItemFragment extends Fragment {

    /**
     * Handed to CoverAdapter at creation and only appended to or trimmed in matterBack, which then
     * sends the matching notify call.
     */
    private List<ItemCoverModel> coverList = new ArrayList<>();

    private CoverAdapter coverAdapter;
    private XRefreshView xRefreshView;
    private RecyclerView coverRecycler;
    private Loading loading;
    private TextView tvEmpty;
    private FrameLayout refreshLayout;
    protected View mRootView;
    /**
     * Sent as classify_id with every page request; it is read again from the arguments in
     * initView.
     */
    private String classifyId = "";
    /**
     * Set from the server's is_more flag after each parsed page and checked before the load-more
     * listener asks for another page.
     */
    private boolean hasMore = true;
    /**
     * The page the next request asks for; it moves on only after a reply that leaves the list
     * non-empty.
     */
    private int curPage = 1;

    public ItemFragment() { }

    public ItemFragment(String classifyId) {
        this.classifyId = classifyId;
        // Kept in the arguments too, which a fragment restored through the no-arg constructor gets back.
        Bundle args = new Bundle();
        args.putString("classify_id", classifyId);
        setArguments(args);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The root view is kept across view recreation, so inflation, initView and the first
        // request run once per fragment instance.
        if (mRootView == null) {
            mRootView = inflater.inflate(R.layout.fragment_effect, container, false);
            initView();
        }
        return mRootView;
    }

    private void initView() {
        // Falls back to an empty id when the arguments lack the key.
        if (getArguments() != null) classifyId = getArguments().getString("classify_id", "");
        loading = new Loading(getContext());
        loading.setCancelable(false);
        loading.setTitle("正在加载");
        tvEmpty = mRootView.findViewById(R.id.tv_empty);

        xRefreshView = mRootView.findViewById(R.id.xr_fresh_view);
        xRefreshView.setPinnedTime(1000);
        //下拉刷新
        xRefreshView.setPullRefreshEnable(false);
        //上拉加载
        xRefreshView.setPullLoadEnable(false);
        //自动加载更多
        xRefreshView.setAutoLoadMore(true);
        //设置当下拉刷新被禁用时,头布局是否可以滚动
        xRefreshView.setMoveHeadWhenDisablePullRefresh(false);
        //设置当上拉加载被禁用时,尾布局是否可以滚动
        xRefreshView.setMoveFootWhenDisablePullLoadMore(false);
        xRefreshView.setXRefreshViewListener(new XRefreshView.SimpleXRefreshListener() {
            @Override
            public void onRefresh(boolean isPullDown) {}

            @Override
            public void onLoadMore(final boolean isSilence) {
                // The request is posted 500 ms later; stopLoadMore runs right after the request is
                // sent, not after its reply.
                BackgroundTasks.getInstance().postDelayed(() -> {
                    if (hasMore) {
                        getMatter(classifyId);
                        xRefreshView.stopLoadMore();
                    } else {
                        hasMore = false;
                        xRefreshView.setLoadComplete(true);
                    }
                }, 500);
            }
        });

        coverRecycler = mRootView.findViewById(R.id.recycler_cover);
        // 设置固定大小
        coverRecycler.setHasFixedSize(true);
        // 加载失败
        refreshLayout = mRootView.findViewById(R.id.fl_refresh);
        // Retries the current curPage, which is still 1 if nothing has loaded yet.
        refreshLayout.setOnClickListener(v -> {
            // 重新加载
            getMatter(classifyId);
            tvEmpty.setVisibility(View.GONE);
        });

        StaggeredGridLayoutManager manager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
        manager.setGapStrategy(StaggeredGridLayoutManager.GAP_HANDLING_NONE);

        coverRecycler.setLayoutManager(manager);
        coverAdapter = new CoverAdapter(coverList, classifyId);
        coverRecycler.setAdapter(coverAdapter);
        coverAdapter.setCustomLoadMoreView(new FooterLoadView(getContext()));
        // Used for the bottom gap and the outer edges; the middle gap is split between both
        // columns, so if divider is 33 px, column 0 gets left 33 and right 16, column 1 gets left
        // 16 and right 33, and the middle gap is 32 px.
        int divider = DensityUtil.dip2px(getContext(), 11);
        RecyclerView.ItemDecoration itemDecoration = new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
                StaggeredGridLayoutManager.LayoutParams params = (StaggeredGridLayoutManager.LayoutParams) view.getLayoutParams();
                int col = params.getSpanIndex();
                outRect.bottom = divider;
                // getSpanIndex gives the item's column, 0 or 1 with two spans.
                if (col % 2 == 0) {
                    outRect.left = divider;
                    outRect.right = divider / 2;
                } else {
                    outRect.left = divider / 2;
                    outRect.right = divider;
                }
            }
        };
        coverRecycler.addItemDecoration(itemDecoration);
        // 加载素材
        getMatter(classifyId);
    }

    /**
     * Asks for page curPage of category id; the reply goes to matterBack.
     */
    public void getMatter(String id) {
        MParam param1 = new MParam("classify_id", id);
        MParam param2 = new MParam("page", "" + curPage);
        MParam param3 = new MParam("page_size", "30");
        MHttp http = new MHttp("matter", matterBack, param1, param2, param3);
        http.request();
    }

    private RequestCallBack matterBack = new RequestCallBack() {
        @Override
        public void requestSuccess(String url, JSONObject jsonObject) {
            // Size before this page, so a page that fails to parse can be removed whole.
            int before = coverList.size();
            try {
                JSONObject data = jsonObject.getJSONObject("data");
                // Only the value 1 means more pages; any other number ends paging.
                hasMore = data.getInt("is_more") == 1;
                JSONArray list = data.getJSONArray("list");
                for (int i = 0; i < list.length(); i++) {
                    JSONObject item = list.getJSONObject(i);
                    ItemCoverModel coverModel = new ItemCoverModel(item.getString("id_"),
                            item.getString("img_url"),
                            item.getString("video_url"),
                            item.getInt("img_width"),
                            item.getInt("img_height"));
                    coverList.add(coverModel);
                }
                // 下次请求页面加1 (while nothing has come, page 1 is asked for again)
                if (coverList.size() > 0) curPage += 1;
                BackgroundTasks.getInstance().runOnUiThread(() -> {
                    loading.dismiss();
                    // 没有数据
                    if (coverList.size() == 0) {
                        tvEmpty.setVisibility(View.VISIBLE);
                    } else {
                        // 更新数据
                        if (curPage == 2) {
                            coverAdapter.notifyDataSetChanged();
                        } else {
                            // Start of the new rows, assuming earlier pages were full: after the
                            // third page curPage is 4, so the range starts at 60 and runs to the
                            // list's end.
                            int itemCount = (curPage - 2) * 30;
                            if (coverList.size() > itemCount) {
                                coverAdapter.notifyItemRangeInserted(itemCount, coverList.size() - itemCount);
                            }
                        }
                    }
                });
            } catch (JSONException e) {
                e.printStackTrace();
                // The page is dropped whole, so the adapter never holds items it was not told of and
                // a retry asks for it again.
                coverList.subList(before, coverList.size()).clear();
                // Shows the empty text when nothing is left after the rollback.
                if (coverList.size() == 0) tvEmpty.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void requestFailed(String url, String msg, int code) {

            // Only hides the loader; the list and curPage stay as they were, so the next request
            // asks for the same page.
            BackgroundTasks.getInstance().runOnUiThread(() -> {
                loading.dismiss();
            });

        }
    };
}
