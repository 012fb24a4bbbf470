/*
 * Fetches the categories under parent_id 2 from the "classify" request and shows one ItemFragment
 * per category in a ViewPager, with a TabLayout of custom tab views above it. A loading dialog
 * appears before the request, and either callback closes it on the UI thread. On success, tabs are
 * built once the data is parsed, and a listener restyles them as the selection changes. A selected
 * tab gets a gradient title at 18sp and a visible underline; an unselected one goes back to grey
 * at 15sp with the underline hidden.
 */
package com.dravato.face.ui.fragment.tab1.activities;

import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.dravato.face.R;
import com.dravato.face.ui.activities.BaseActivity;
import com.dravato.face.ui.fragment.tab2.ItemFragment;
import com.dravato.face.ui.fragment.tab2.adapter.EffectFragmentAdapter;
import com.dravato.face.ui.model.ItemTypeModel;
import com.dravato.face.util.BackgroundTasks;
import com.dravato.face.util.ToastUtil;
import com.dravato.face.util.http.MHttp;
import com.dravato.face.util.http.MParam;
import com.dravato.face.util.http.RequestCallBack;
import com.dravato.face.widgets.Loading;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PhotoSingActivity extends BaseActivity {
    TabLayout tabLayout;
    ViewPager viewPager;
    /**
     * Filled in parallel, so typeList index i describes fragments index i and tab i.
     */
    List<ItemTypeModel> typeList = new ArrayList<>();
    List<Fragment> fragments = new ArrayList<>();
    EffectFragmentAdapter fragmentAdapter;
    Loading loading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sing_photo);
        initViews();
    }

    private void initViews() {
        findViewById(R.id.tv_back).setOnClickListener(v -> finish());
        loading = new Loading(this);
        loading.setCancelable(false);
        loading.setTitle("正在加载");
        tabLayout = findViewById(R.id.tab_type);
        viewPager = findViewById(R.id.view_pager);
        viewPager.setOffscreenPageLimit(0);
        getClassify();
    }

    private void getClassify() {
        loading.show();
        MParam param = new MParam("parent_id", "2");
        MHttp request = new MHttp("classify", classifyBack, param);
        request.request();
    }

    private RequestCallBack classifyBack = new RequestCallBack() {
        @Override
        public void requestSuccess(String tag, JSONObject data) {
            try {
                JSONArray jsonArray = data.getJSONArray("data");
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    ItemTypeModel typeModel = new ItemTypeModel();
                    typeModel.setId(jsonObject.getString("id_"));
                    // Only the first category is marked selected.
                    typeModel.setSelected(i == 0);
                    typeModel.setName(jsonObject.getString("classify_name"));
                    typeList.add(typeModel);
                    ItemFragment fragment = new ItemFragment(typeModel.getId());
                    fragments.add(fragment);
                }
                BackgroundTasks.getInstance().runOnUiThread(() -> {
                    loading.dismiss();
                    fragmentAdapter = new EffectFragmentAdapter(getSupportFragmentManager(), fragments);
                    viewPager.setAdapter(fragmentAdapter);
                    tabLayout.setupWithViewPager(viewPager);
                    // After setupWithViewPager there is one tab per adapter page, so tab i matches
                    // typeList entry i.
                    for (int i = 0; i < typeList.size(); i++) {
                        TabLayout.Tab tab = tabLayout.getTabAt(i);
                        tab.setCustomView(R.layout.item_fenlei);
                        TextView tvTitle = tab.getCustomView().findViewById(R.id.tv_title);
                        tvTitle.setText(typeList.get(i).getName());
                        // The first tab is styled by hand because the listener is attached only
                        // after this loop, so no selection callback runs for it.
                        if (i == 0) {
                            tab.select();
                            setGradientTextColor(tvTitle, true);
                            tab.getCustomView().findViewById(R.id.v_line)
                                    .setVisibility(View.VISIBLE);
                            tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                        }
                    }
                    tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                        @Override
                        public void onTabSelected(TabLayout.Tab tab) {
                            TextView textView = tab.getCustomView().findViewById(R.id.tv_title);
                            // The gradient width is measured before the size changes to 18sp, so
                            // it uses the previous text size.
                            setGradientTextColor(textView, true);
                            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                            tab.getCustomView().findViewById(R.id.v_line).setVisibility(View.VISIBLE);
                            // Keeps the pager on the page of the tapped tab.
                            viewPager.setCurrentItem(tab.getPosition());
                        }

                        @Override
                        public void onTabUnselected(TabLayout.Tab tab) {
                            TextView textView = tab.getCustomView().findViewById(R.id.tv_title);
                            // The grey colour takes effect only once the shader is cleared on the
                            // next line, because a paint shader overrides its colour.
                            textView.setTextColor(Color.parseColor("#999999"));
                            setGradientTextColor(textView, false);
                            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                            tab.getCustomView().findViewById(R.id.v_line).setVisibility(View.INVISIBLE);
                        }

                        @Override
                        public void onTabReselected(TabLayout.Tab tab) {

                        }
                    });
                });
            } catch (JSONException e1) {
                e1.printStackTrace();
                // A reply of another shape fails like a failed request.
                requestFailed(tag, e1.getMessage(), -1);
            }
        }

        @Override
        public void requestFailed(String tag, String error, int code) {
            // The tabs and pager stay empty after a failure; only the toast tells the user.
            BackgroundTasks.getInstance().runOnUiThread(() -> {
                loading.dismiss();
                ToastUtil.toastShortMessage("加载失败,请稍后重试");
            });
        }
    };

    /**
     * 设置渐变色文本
     */
    final void setGradientTextColor(TextView textView, boolean selected) {
        // The gradient span is estimated as text size times character count; for example, 54px
        // text with 4 characters gives a 216px span, and CLAMP keeps the end colour beyond it.
        float width = textView.getPaint().getTextSize() * textView.getText().length();
        if (selected) {
            LinearGradient linearGradient = new LinearGradient(0, 0, width, 0,
                    Color.parseColor("#FF8A8A"),
                    Color.parseColor("#3F5EFF"), Shader.TileMode.CLAMP);
            textView.getPaint().setShader(linearGradient);
        } else {
            textView.getPaint().setShader(null);
        }
        // Forces a redraw so the new shader, or its removal, is visible at once.
        textView.invalidate();
    }
}
