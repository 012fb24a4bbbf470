/*
 * Builds the effects tab, with one page for each category that the "classify" request returns for
 * parent_id 1. initView shows the loading dialog and calls getClassify. classifyBack then fills
 * typeList and fragments in the same order, so tab i, page i and typeList entry i describe one
 * category. On the UI thread it connects the ViewPager and TabLayout through
 * EffectFragmentAdapter. It then gives each tab a custom title view and restyles tabs as the
 * selection changes.
 */
package com.dravato.face.tab2;

import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.dravato.face.R;
import com.dravato.face.base.BaseFragment;
import com.dravato.face.ui.fragment.tab2.adapter.EffectFragmentAdapter;
import com.dravato.face.ui.model.ItemTypeModel;
import com.dravato.face.util.http.MHttp;
import com.dravato.face.util.http.MParam;
import com.dravato.face.util.http.RequestCallBack;
import com.dravato.face.util.BackgroundTasks;
import com.dravato.face.util.ToastUtil;
import com.dravato.face.widgets.Loading;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewSecondFragment extends BaseFragment {

    Loading loading;

    TabLayout tabLayout;

    ViewPager viewPager;

    EffectFragmentAdapter fragmentAdapter;

    /**
     * Both lists are only appended to, so they stay matched index for index.
     */
    List<ItemTypeModel> typeList = new ArrayList<>();
    List<Fragment> fragments = new ArrayList<>();

    @Override
    protected void initView() {
        loading = new Loading(getContext());
        loading.setCancelable(false);
        loading.setTitle("正在加载");
        tabLayout = findActivityViewById(R.id.tab_type);
        viewPager = findActivityViewById(R.id.view_pager);
        // ViewPager raises any limit below 1 to 1, so the pages on each side of the current one
        // are still kept.
        viewPager.setOffscreenPageLimit(0);

        getClassify();
    }

    private void getClassify() {
        loading.show();
        MParam param1 = new MParam("parent_id", "1");
        MParam[] params = {param1};
        new MHttp("classify", classifyBack, params).request();
    }

    private RequestCallBack classifyBack = new RequestCallBack() {
        @Override
        public void requestSuccess(String bizCode, JSONObject data) {
            try {
                // The reply must have a "data" array whose entries hold id_ and classify_name. On
                // a JSONException the dialog is not dismissed, and because it is not cancelable it
                // stays on screen.
                JSONArray jsonArray = data.getJSONArray("data");
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject classifyJson = jsonArray.getJSONObject(i);
                    ItemTypeModel typeModel = new ItemTypeModel();
                    typeModel.setId(classifyJson.getString("id_"));
                    // Only the first category starts as selected, matching the tab that is
                    // selected below.
                    typeModel.setSelected(i == 0);
                    typeModel.setName(classifyJson.getString("classify_name"));
                    typeList.add(typeModel);
                    // The id goes in through the constructor, which also stores it in the
                    // fragment's arguments.
                    ItemFragment fragment = new ItemFragment(typeModel.getId());
                    fragments.add(fragment);
                }
                BackgroundTasks.getInstance().runOnUiThread(() -> {
                    loading.dismiss();
                    // The tab may be gone (its activity closed) before the reply arrives.
                    if (getActivity() == null) return;
                    fragmentAdapter = new EffectFragmentAdapter(getActivity().getSupportFragmentManager(), fragments);
                    viewPager.setAdapter(fragmentAdapter);
                    // setupWithViewPager builds the tabs from the adapter's pages, which is why
                    // getTabAt(i) is read for each index of typeList.
                    tabLayout.setupWithViewPager(viewPager);

                    for (int i = 0; i < typeList.size(); i++) {
                        TabLayout.Tab tab = tabLayout.getTabAt(i);
                        tab.setCustomView(R.layout.item_fenlei);
                        TextView textView = tab.getCustomView().findViewById(R.id.tv_title);
                        textView.setText(typeList.get(i).getName());
                        // The selection listener is only attached after this loop, so selecting
                        // the first tab here triggers no styling, and its underline is shown by
                        // hand.
                        if (i == 0) {
                            tab.select();
                            tab.getCustomView().findViewById(R.id.v_line).setVisibility(View.VISIBLE);
                        }
                    }
                    // A selected tab gets the selected state, 15sp text and its underline, and
                    // moves the pager to its position. An unselected tab returns to 13sp and hides
                    // the underline.
                    tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                        @Override
                        public void onTabSelected(TabLayout.Tab tab) {
                            TextView tvTitle = tab.getCustomView().findViewById(R.id.tv_title);
                            tvTitle.setSelected(true);
                            tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                            tab.getCustomView().findViewById(R.id.v_line).setVisibility(View.VISIBLE);
                            viewPager.setCurrentItem(tab.getPosition());
                        }

                        @Override
                        public void onTabUnselected(TabLayout.Tab tab) {
                            TextView tvTitle = tab.getCustomView().findViewById(R.id.tv_title);
                            tvTitle.setSelected(false);
                            tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
                            tab.getCustomView().findViewById(R.id.v_line).setVisibility(View.GONE);
                        }

                        @Override
                        public void onTabReselected(TabLayout.Tab tab) {

                        }

                    });
                });


            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void requestFailed(String bizCode, String message, int code) {
            // Unlike ItemFragment, a failure here offers no retry view; the tab stays empty after
            // the toast.
            BackgroundTasks.getInstance().runOnUiThread(() -> {
                loading.dismiss();
                ToastUtil.toastShortMessage("加载失败,请稍后重试");
            });
        }
    };

    @Override
    protected int setLayoutId() {
        return R.layout.fragment_second_new;
    }

}
