/*
 * Fetches the effect categories whose parent_id is 1 and, for each one, makes a tab and an
 * ItemFragment page in a ViewPager. getClassify sends the request, and classifyBack parses the
 * reply into two lists kept in the same order, typeList for the tab titles and fragments for the
 * pages. It then builds the adapter and custom tab views. The selected tab is drawn larger with a
 * gradient title and an underline, and the others revert to grey text, through
 * setGradientTextColor.
 */
package com.dravato.face.ui.fragment.tab2;

import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.dravato.face.R;
import com.dravato.face.ui.activities.MainActivity;
import com.dravato.face.ui.fragment.BaseFragment;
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

public class SecondFragment extends BaseFragment {
    /**
     * typeList and fragments grow together in classifyBack, so index i in each belongs to the same
     * category and to tab i.
     */
    List<ItemTypeModel> typeList = new ArrayList<>();
    TabLayout tabLayout;
    Loading loading;
    ViewPager viewPager;
    EffectFragmentAdapter fragmentAdapter;
    List<Fragment> fragments = new ArrayList<>();

    @Override
    protected int setLayoutId() {
        return R.layout.fragment_second;
    }

    @Override
    protected void initView() {
        loading = new Loading(getContext());
        loading.setCancelable(false);
        loading.setTitle("正在加载");
        // Both views are looked up through findActivityViewById, not from this fragment's own
        // view.
        tabLayout = findActivityViewById(R.id.tab_type);
        viewPager = findActivityViewById(R.id.view_pager);
        viewPager.setOffscreenPageLimit(0);
        // 加载效果列表
        getClassify();
    }

    /**
     * The loader shown here is dismissed in both callback branches.
     */
    private void getClassify() {
        loading.show();
        MParam param = new MParam("parent_id", "1");
        MHttp http = new MHttp("classify", classifyBack, param);
        http.request();
    }

    private RequestCallBack classifyBack = new RequestCallBack() {
        @Override
        public void requestSuccess(String url, JSONObject jsonObject) {
            try {
                JSONArray array = jsonObject.getJSONArray("data");
                for (int i = 0; i < array.length(); i++) {
                    JSONObject item = array.getJSONObject(i);
                    ItemTypeModel typeModel = new ItemTypeModel();
                    typeModel.setId(item.getString("id_"));
                    // Only the first category starts as selected.
                    typeModel.setSelected(i == 0);
                    typeModel.setName(item.getString("classify_name"));
                    typeList.add(typeModel);

                    // Each page receives its category id, which it uses as classify_id in its own
                    // requests.
                    ItemFragment fragment = new ItemFragment(typeModel.getId());
                    fragments.add(fragment);
                }
                BackgroundTasks.getInstance().runOnUiThread(() -> {
                    loading.dismiss();
                    if (fragments == null){
                        Log.e("Second", "fragments is null.");
                    }
                    // Skips building the pager when the fragment is no longer attached, since
                    // getActivity() would then be null.
                    if (isAdded()) {
                        fragmentAdapter = new EffectFragmentAdapter(getActivity().getSupportFragmentManager(), fragments);
                        viewPager.setAdapter(fragmentAdapter);
                        tabLayout.setupWithViewPager(viewPager);
                        // The title and style of every tab are set here by hand; the listener
                        // below is attached afterwards, so it does not fire for this first
                        // select().
                        for (int i = 0; i < typeList.size(); i++) {
                            TabLayout.Tab item = tabLayout.getTabAt(i);
                            item.setCustomView(R.layout.item_fenlei);
                            TextView tvTitle = item.getCustomView().findViewById(R.id.tv_title);
                            tvTitle.setText(typeList.get(i).getName());
                            if (i == 0) {
                                item.select();
                                tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                                setGradientTextColor(tvTitle, true);
                                item.getCustomView().findViewById(R.id.v_line).setVisibility(View.VISIBLE);
                            }
                        }
                        // Tab clicks also drive the pager, so both the tab style and the page
                        // follow the tab.
                        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                            @Override
                            public void onTabSelected(TabLayout.Tab tab) {
                                TextView tvTitle = tab.getCustomView().findViewById(R.id.tv_title);
                                tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                                setGradientTextColor(tvTitle, true);
                                tab.getCustomView().findViewById(R.id.v_line).setVisibility(View.VISIBLE);
                                viewPager.setCurrentItem(tab.getPosition());
                            }

                            @Override
                            public void onTabUnselected(TabLayout.Tab tab) {
                                TextView tvTitle = tab.getCustomView().findViewById(R.id.tv_title);
                                // The grey colour only shows once the shader is removed on the
                                // next line.
                                tvTitle.setTextColor(Color.parseColor("#999999"));
                                setGradientTextColor(tvTitle, false);
                                tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                                tab.getCustomView().findViewById(R.id.v_line).setVisibility(View.INVISIBLE);
                            }

                            @Override
                            public void onTabReselected(TabLayout.Tab tab) {
                            }
                        });
                    }
                });
            } catch (JSONException e) {
                e.printStackTrace();
                // A reply without the expected data is reported like a failed request.
                requestFailed(url, e.getMessage(), -1);
            }
        }

        @Override
        public void requestFailed(String url, String msg, int code) {
            BackgroundTasks.getInstance().runOnUiThread(() -> {
                loading.dismiss();
                ToastUtil.toastShortMessage("加载失败,请稍后重试");
            });
        }
    };

    /**
     * Paints the title with a horizontal pink-to-blue gradient, or removes it. The width is
     * guessed as text size times character count, which fits square glyphs: a 54 px, two-character
     * title gives a gradient from 0 to 108 px, and CLAMP keeps the end colour past that.
     * invalidate makes the change visible at once.
     */
    final void setGradientTextColor(TextView textView, boolean isGradient) {
        float width = textView.getPaint().getTextSize() * textView.getText().length();
        if (isGradient) {
            //设置渐变颜色和文字宽度一样长
            LinearGradient linearGradient = new LinearGradient(0, 0, width, 0,
                    Color.parseColor("#FF8A8A"),
                    Color.parseColor("#3F5EFF"), Shader.TileMode.CLAMP);
            textView.getPaint().setShader(linearGradient);
        } else
            textView.getPaint().setShader(null);
        textView.invalidate();

    }

    /**
     * Requires the host activity to be MainActivity; each resume asks it to refresh its info with
     * an empty callback.
     */
    @Override
    public void onResume() {
        super.onResume();
        ((MainActivity) getActivity()).refreshInfo(() -> {

        });
    }
}
