/*
 * Home tab that builds an image banner and a row of entry images. Each entry opens a feature
 * screen, switches the host's tab, or starts a single-image picker without crop. A stored
 * "key.showAi" flag, read first in initView, decides whether the dress and sing entries show, and
 * whether the banner holds two auto-playing slides or one still slide. Each resume also asks the
 * host MainActivity to refresh and loads an info-flow ad into adContainer.
 */
package com.dravato.face.ui.fragment.tab1;

import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.appcompat.widget.LinearLayoutCompat;

import com.dravato.face.R;
import com.dravato.face.ui.activities.MainActivity;
import com.dravato.face.ui.fragment.BaseFragment;
import com.dravato.face.ui.fragment.tab1.activities.PhotoCartonActivity;
import com.dravato.face.ui.fragment.tab1.activities.PhotoRepairActivity;
import com.dravato.face.ui.fragment.tab1.activities.PhotoSingActivity;
import com.dravato.face.util.Constant;
import com.dravato.face.util.SharePreferenceUtils;
import com.dravato.face.util.ad.ADInfoFlowUtil;
import com.dravato.face.widgets.XNestedScrollView;
import com.dravato.face.widgets.photo.PhotoSelector;
import com.stx.xhb.androidx.XBanner;

import java.util.ArrayList;
import java.util.List;

public class FirstFragment extends BaseFragment {
    private XBanner topBanner;
    private LinearLayoutCompat adContainer;
    private ImageView dressIv;
    private ImageView cartoonIv;
    private ImageView repairIv;
    private ImageView cutIv;
    private ImageView singIv;

    private FrameLayout rootLayout;
    private FrameLayout centerContainer;
    private XNestedScrollView adScroll;
    /**
     * Read from preferences in initView. 1 shows everything. 0 hides two entries and the first
     * slide. Any other value keeps the entries but still drops that slide and its autoplay.
     */
    private int showAi = 1;

    private ADInfoFlowUtil mADInfoFlowUtil;
    /**
     * onResume loads the ad only while this is true.
     */
    private boolean adIsClose = true;

    private final String TAG = "FirstFragment";

    @Override
    protected void initView() {

        showAi = SharePreferenceUtils.getInt("key.showAi", 1);
        initBanner();

        rootLayout = findActivityViewById(R.id.root);
        // A tap on the root clears whatever was added to centerContainer; the field is assigned a
        // few lines below, before any tap can be delivered.
        rootLayout.setOnClickListener(view -> {
            centerContainer.removeAllViews();
        });

        adScroll = findActivityViewById(R.id.ad_scroll);
        adContainer = findActivityViewById(R.id.ad_container_view);

        centerContainer = findActivityViewById(R.id.center_container);
        dressIv = findActivityViewById(R.id.iv_dress);
        cartoonIv = findActivityViewById(R.id.iv_cartoon);
        repairIv = findActivityViewById(R.id.iv_repair);
        cutIv = findActivityViewById(R.id.iv_cut);
        singIv = findActivityViewById(R.id.iv_sing);

        if (showAi == 0) {
            // INVISIBLE rather than GONE, so the hidden entries keep their space in the layout.
            dressIv.setVisibility(View.INVISIBLE);
            singIv.setVisibility(View.INVISIBLE);
        }

        // Casts the host to MainActivity; hosting this fragment elsewhere throws
        // ClassCastException here.
        dressIv.setOnClickListener(view -> {
            ((MainActivity) getActivity()).goToTab(1);
        });

        cartoonIv.setOnClickListener(view -> {
            Intent intent = new Intent();
            intent.setClass(getContext(), PhotoCartonActivity.class);
            startActivity(intent);
        });

        repairIv.setOnClickListener(view -> {
            Intent intent = new Intent();
            intent.setClass(getContext(), PhotoRepairActivity.class);
            startActivity(intent);
        });

        cutIv.setOnClickListener(view -> {
            // The flag is set before the picker starts; request code 102 matches the banner1
            // slide, so both start the same pick.
            Constant.isMainCamera = true;
            PhotoSelector.builder()
                    .setCrop(false)
                    .setSingle(true)
                    .start(getActivity(), 102);
        });

        singIv.setOnClickListener((view) -> {
            Intent intent = new Intent();
            intent.setClass(getContext(), PhotoSingActivity.class);
            startActivity(intent);
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        new Thread(() -> {

        }).start();
        ((MainActivity) getActivity()).refreshInfo(() -> {

        });
        if (adIsClose) {
            loadAd();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private void initBanner() {
        topBanner = findActivityViewById(R.id.top_banner);
        if (showAi == 1) {
            topBanner.setAutoPlayAble(true);
        } else {
            topBanner.setAutoPlayAble(false);
        }
        List<BannerBean> vList = new ArrayList<>();
        // With showAi 1 the list is [banner2, banner1]; otherwise it is [banner1] alone.
        if (showAi == 1) {
            vList.add(new BannerBean(R.mipmap.banner2));
        }
        vList.add(new BannerBean(R.mipmap.banner1));
        topBanner.setBannerData(R.layout.item_banner_layout, vList);
        topBanner.loadImage((banner, model, view, position) -> {
            BannerBean bannerBean = (BannerBean) model;
            FrameLayout root = view.findViewById(R.id.root);
            // getXBannerUrl returns the boxed resource id, so the cast turns it back into the
            // drawable used as the slide background.
            root.setBackgroundResource((int) bannerBean.getXBannerUrl());
        });

        topBanner.setOnItemClickListener((banner, model, view, position) -> {
            BannerBean bannerBean = (BannerBean) model;
            int resId = bannerBean.getResId();
            // The action is chosen by resource id rather than position, because banner1 sits at
            // position 1 with two slides but at position 0 when banner2 is dropped.
            if (resId == R.mipmap.banner2) {
                ((MainActivity) getActivity()).goToTab(1);
            } else if (resId == R.mipmap.banner1) {
                Constant.isMainCamera = true;
                PhotoSelector.builder()
                        .setCrop(false)
                        .setSingle(true)
                        .start(getActivity(), 102);
            }
        });
    }

    /**
     * 加载广告
     */
    private void loadAd() {
        // Built and configured once; later resumes reuse it and only call loadInfoFlowAD again.
        if (mADInfoFlowUtil == null) {
            mADInfoFlowUtil = new ADInfoFlowUtil(requireContext());
            mADInfoFlowUtil.setADWidth(R.dimen.dp_339);
            mADInfoFlowUtil.setADCodeId("YOUR_AD_CODE_ID");
            mADInfoFlowUtil.setADContainer(adContainer);
        }
        mADInfoFlowUtil.loadInfoFlowAD();
    }

    @Override
    protected int setLayoutId() {
        return R.layout.fragment_home;
    }
}
