/*
 * Loads a list of categories from the "classify" request with parent_id "2", and turns each one
 * into a tab and a matching ItemFragment page in a ViewPager. The loading dialog is shown before
 * the request, and each outcome closes it: success, a JSON error or a failed request. The last two
 * also show the same load error toast. The callback parses the response, then moves all view work
 * onto the UI thread through BackgroundTasks. typeList and fragments are filled in parallel, so
 * tab i shows typeList[i] and page i is fragments[i].
 */
package com.dravato.face.base;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.dravato.face.R;
import com.dravato.face.ui.fragment.tab2.adapter.EffectFragmentAdapter;
import com.dravato.face.ui.model.ItemTypeModel;
import com.dravato.face.util.http.MHttp;
import com.dravato.face.util.http.MParam;
import com.dravato.face.util.http.RequestCallBack;
import com.dravato.face.util.BackgroundTasks;
import com.dravato.face.util.ToastUtil;
import com.dravato.face.widgets.Loading;
import com.dravato.face.tab2.ItemFragment;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AIPhotoActivity extends BaseActivity {
    ViewPager viewPager;
    TabLayout tabLayout;
    List<ItemTypeModel> typeList=new ArrayList<>();
    List<Fragment> fragments=new ArrayList<>();
    EffectFragmentAdapter fragmentAdapter;
    Loading loading;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ai_photo);
        initViews();
    }

    private void initViews() {
        findViewById(R.id.tv_back).setOnClickListener(v -> {
            finish();
        });
        loading=new Loading(AIPhotoActivity.this);
        loading.setCancelable(false);
        loading.setTitle("正在加载");
        tabLayout=findViewById(R.id.tab_type);
        viewPager=findViewById(R.id.view_pager);
        // ViewPager raises any limit below 1 to 1, so the pages next to the current one are still
        // kept alive.
        viewPager.setOffscreenPageLimit(0);
        getClassify();
    }


    private void getClassify(){
        loading.show();
        MParam mParam=new MParam("parent_id","2");
        new MHttp("classify",classifyBack,mParam).request();
    }

    /**
     * Both lists are only added to, so a second successful response would add more tabs and pages
     * after the first ones.
     */
    private RequestCallBack classifyBack=new RequestCallBack() {
        @Override
        public void requestSuccess(String tag, JSONObject response) {
            try {
                JSONArray jsonArray = response.getJSONArray("data");
                // typeList and fragments grow together, so tab i matches page i. If "id_" or
                // "classify_name" is missing, a JSONException stops the loop: no tabs are set up,
                // and the catch closes the loading dialog with the load error toast.
                for (int i=0;i<jsonArray.length();i++){
                    JSONObject object=jsonArray.getJSONObject(i);
                    ItemTypeModel typeModel=new ItemTypeModel();
                    typeModel.setId(object.getString("id_"));
                    typeModel.setSelected(i==0);
                    typeModel.setName(object.getString("classify_name"));
                    typeList.add(typeModel);
                    ItemFragment itemFragment=new ItemFragment(typeModel.getId());
                    fragments.add(itemFragment);
                }
                BackgroundTasks.getInstance().runOnUiThread(() -> {
                    loading.dismiss();
                    fragmentAdapter=new EffectFragmentAdapter(getSupportFragmentManager(),fragments);
                    viewPager.setAdapter(fragmentAdapter);
                    // setupWithViewPager makes the tabs from the adapter. The loop below expects
                    // one tab for each entry in typeList, which holds as long as the adapter gives
                    // one page per fragment.
                    tabLayout.setupWithViewPager(viewPager);
                    for (int i=0;i<typeList.size();i++){
                        TabLayout.Tab tabAt = tabLayout.getTabAt(i);
                        tabAt.setCustomView(R.layout.item_fenlei);
                        TextView textView = tabAt.getCustomView().findViewById(R.id.tv_title);
                        textView.setText(typeList.get(i).getName());
                        // The first tab is selected before the listener is attached, so its
                        // underline is turned on here by hand.
                        if(i==0){
                            tabAt.select();
                            View view=tabAt.getCustomView().findViewById(R.id.v_line);
                            view.setVisibility(View.VISIBLE);
                        }
                    }
                    // The title grows to 15sp and its underline shows when a tab is selected; both
                    // go back to 13sp and hidden when it is deselected. The listener also moves
                    // the ViewPager to the chosen page.
                    tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                        @Override
                        public void onTabSelected(TabLayout.Tab tab) {
                            TextView textView=tab.getCustomView().findViewById(R.id.tv_title);
                            textView.setSelected(true);
                            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP,15);
                            View view=tab.getCustomView().findViewById(R.id.v_line);
                            view.setVisibility(View.VISIBLE);
                            viewPager.setCurrentItem(tab.getPosition());
                        }

                        @Override
                        public void onTabUnselected(TabLayout.Tab tab) {
                            TextView textView=tab.getCustomView().findViewById(R.id.tv_title);
                            textView.setSelected(false);
                            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP,13);
                            View view=tab.getCustomView().findViewById(R.id.v_line);
                            view.setVisibility(View.GONE);
                        }

                        @Override
                        public void onTabReselected(TabLayout.Tab tab) {

                        }
                    });
                });
            } catch (JSONException e) {
                e.printStackTrace();
                BackgroundTasks.getInstance().runOnUiThread(() -> {
                    loading.dismiss();
                    ToastUtil.toastShortMessage("加载失败,请稍后重试");
                });
            }
        }

        @Override
        public void requestFailed(String tag, String msg, int code) {
            BackgroundTasks.getInstance().runOnUiThread(() -> {
                loading.dismiss();
                ToastUtil.toastShortMessage("加载失败,请稍后重试");
            });
        }
    };
}
