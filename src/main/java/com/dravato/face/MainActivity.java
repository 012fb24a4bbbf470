/*
 * Hosts the app's three bottom tabs and switches among them in one container. initViews adds only
 * the first tab's fragment; goToTab hides the current tab and adds the chosen one on its first
 * visit, then shows it. fragmentArray, tabArray and currentIndex share one index space, 0 to 2, so
 * the fragment shown and the highlighted tab button stay in step. onActivityResult sends results
 * back into that flow: it either jumps to tab 1 or passes a picked image on to
 * PhotoCutPreviewActivity.
 */
package com.dravato.face;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.dravato.face.base.BaseActivity;
import com.dravato.face.base.PhotoCutPreviewActivity;
import com.dravato.face.util.ActivityStack;
import com.dravato.face.util.BackgroundTasks;
import com.dravato.face.util.Util;
import com.dravato.face.widgets.Loading;
import com.dravato.face.tab1.FirstFragment;
import com.dravato.face.tab2.NewSecondFragment;
import com.dravato.face.tab3.ThirdFragment;

import java.util.ArrayList;
import java.util.Arrays;

public class MainActivity extends BaseActivity {

    private TextView btFirst,btSecond,btThird;
    private FirstFragment firstFragment;
    private NewSecondFragment secondFragment;
    private ThirdFragment thirdFragment;
    /**
     * Filled in initViews in the same order as fragmentArray, so tabArray[i] is the button for
     * fragmentArray[i]; only the button of the shown tab is left selected.
     */
    private TextView[] tabArray=new TextView[3];
    /**
     * Position of the fragment now shown; it starts at 0 because initViews adds and shows
     * firstFragment.
     */
    private int currentIndex=0;
    private int index=0;
    private Fragment[] fragmentArray;
    private Loading loading;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityStack.addActivity(this);
        setContentView(R.layout.activity_main);
        initViews();
    }

    private void initViews(){
        findWidgets();
        loading=new Loading(MainActivity.this);
        loading.setCancelable(false);
        loading.setTitle("正在检测");
        firstFragment=new FirstFragment();
        secondFragment=new NewSecondFragment();
        thirdFragment=new ThirdFragment();
        fragmentArray=new Fragment[]{firstFragment,secondFragment,thirdFragment};
        // Only the first tab is attached here; the other two are added by goToTab the first time
        // they are chosen.
        getSupportFragmentManager().beginTransaction().add(R.id.fragment_container,firstFragment).show(firstFragment).commit();
        tabArray[0]=btFirst;
        tabArray[1]=btSecond;
        tabArray[2]=btThird;
        tabArray[0].setSelected(true);
        getWindow().setStatusBarColor(Color.parseColor("#1C1E23"));
    }

    private void findWidgets(){
        btFirst = findViewById(R.id.bt_first);
        btSecond = findViewById(R.id.bt_second);
        btThird = findViewById(R.id.bt_third);
        addClickEvent();
    }
    /**
     * Sets the status bar to the fragment_mine_bg drawable through Util.
     */
    public void changeStatus2Transparent(boolean flag){
        Util.setStatusBarDrawable(MainActivity.this,R.drawable.fragment_mine_bg);
    }

    private void addClickEvent(){
        btFirst.setOnClickListener(v -> {
            index = 0;
            goToTab(index);
            getWindow().setStatusBarColor(Color.parseColor("#1C1E23"));
        });
        btSecond.setOnClickListener(v -> {
            index = 1;
            goToTab(index);
            getWindow().setStatusBarColor(getResources().getColor(R.color.status_bar_color));
        });

        btThird.setOnClickListener(v -> {
            index = 2;
            goToTab(index);
            // The third tab's status bar drawable is applied 100 ms after the switch through
            // BackgroundTasks, not in the same click.
            BackgroundTasks.getInstance().postDelayed(() -> {
                changeStatus2Transparent(true);
            },100);
        });
    }

    /**
     * Example, going from tab 0 to tab 2 for the first time: firstFragment is hidden,
     * thirdFragment is added and shown in one commit, then btFirst is deselected and btThird is
     * selected, and currentIndex becomes 2. When index equals currentIndex, no transaction is made
     * and only the selection is refreshed. An index outside 0 to 2 throws when fragmentArray is
     * read.
     */
    public void goToTab(int index){
        this.index=index;
        if(currentIndex!=index){
            FragmentTransaction trx=getSupportFragmentManager().beginTransaction();
            trx.hide(fragmentArray[currentIndex]);
            FragmentManager fragmentManager = getSupportFragmentManager();
            Fragment fragment = fragmentManager.findFragmentById(R.id.fragment_container);
            // Only a fragment that is none of the three tabs is removed; the tabs are hidden and shown.
            if (fragment != null && !Arrays.asList(fragmentArray).contains(fragment)) {
                FragmentTransaction ft = fragmentManager.beginTransaction();
                ft.remove(fragment);
                ft.commitAllowingStateLoss();
            }
            if(!fragmentArray[index].isAdded()){
                trx.add(R.id.fragment_container,fragmentArray[index]);
            }
            trx.show(fragmentArray[index]).commit();
        }
        // This runs even when no switch happened. currentIndex is updated last, so the old button
        // can still be deselected first.
        tabArray[currentIndex].setSelected(false);
        tabArray[index].setSelected(true);
        currentIndex=index;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.e("Home","requestCode:"+requestCode+"|"+resultCode);
        // A result code of 100 moves to tab 1, whatever the request code was, and sets the
        // fragment_normal_bg status bar drawable 100 ms later.
        if(resultCode==100){
            goToTab(1);
            BackgroundTasks.getInstance().postDelayed(() -> Util.setStatusBarDrawable(MainActivity.this,R.drawable.fragment_normal_bg),100);
        }
        // For request 102, only the first path in "select_result" is used. A null intent, a
        // missing list or an empty list starts nothing.
        if(requestCode==102){
            if(data!=null){
                ArrayList<String> images = data.getStringArrayListExtra("select_result");
                if(images!=null&&images.size()>0){
                    Log.e("Home","images:"+images.get(0));
                    Intent intent=new Intent();
                    intent.setClass(this, PhotoCutPreviewActivity.class);
                    intent.putExtra("photo_path",images.get(0));
                    startActivity(intent);
                }
            }
        }
    }
}
