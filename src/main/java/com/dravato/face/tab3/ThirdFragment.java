/*
 * Builds the account tab: labels are filled from stored membership and nickname values, and rows
 * open the membership, sign-in, settings and video screens or launch a mini program through the
 * WeChat SDK. The labels are filled once, from preferences, when initView calls updateInfo. The
 * sign-in row shows the loading dialog before opening SignActivity, and onResume dismisses it when
 * the fragment returns.
 */
package com.dravato.face.tab3;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dravato.face.R;
import com.dravato.face.base.BaseFragment;
import com.dravato.face.base.MemberActivity;
import com.dravato.face.base.MyVideoActivity;
import com.dravato.face.base.SignActivity;
import com.dravato.face.util.SharePreferenceUtils;
import com.dravato.face.widgets.Loading;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class ThirdFragment extends BaseFragment {
    private FrameLayout openLayout, flVideo;
    private TextView phoneTv, loginTv, openTv, expireTv;
    private ImageView tagIv;
    private LinearLayout vipLayout;
    private FrameLayout flSet, flCustomer;
    /**
     * Only the sign-in row ever shows this dialog.
     */
    private Loading loading;

    @Override
    protected int setLayoutId() {
        return R.layout.fragment_mine;
    }

    @Override
    protected void initView() {
        loading = new Loading(getContext());
        loading.setCancelable(false);
        loading.setTitle("正在登录");
        // Views are found through BaseFragment's findActivityViewById.
        openLayout = findActivityViewById(R.id.fl_open);
        phoneTv = findActivityViewById(R.id.tv_phone);
        loginTv = findActivityViewById(R.id.tv_login);
        expireTv = findActivityViewById(R.id.tv_expire);
        tagIv = findActivityViewById(R.id.iv_vip_tag);
        flSet = findActivityViewById(R.id.fl_set);
        flCustomer = findActivityViewById(R.id.fl_customer);
        flVideo = findActivityViewById(R.id.fl_video);
        openTv = findActivityViewById(R.id.tv_open);
        vipLayout = findActivityViewById(R.id.ll_vip);
        openLayout.setOnClickListener(v -> {
            Intent intent = new Intent();
            intent.setClass(getContext(), MemberActivity.class);
            startActivity(intent);
        });
        loginTv.setOnClickListener(v -> {
            loading.show();
            Intent intent = new Intent();
            intent.setClass(getContext(), SignActivity.class);
            startActivity(intent);
        });
        flSet.setOnClickListener(v -> {
            Intent intent = new Intent();
            intent.setClass(getContext(), SetActivity.class);
            startActivity(intent);
        });
        flCustomer.setOnClickListener(v -> {
            // Each tap creates a new API object for the given app id and sends a launch request
            // for the mini program named in req.userName.
            IWXAPI mWxApi = WXAPIFactory.createWXAPI(getContext(), "YOUR_WECHAT_APP_ID");
            WXLaunchMiniProgram.Req req = new WXLaunchMiniProgram.Req();
            req.userName = "YOUR_MINI_PROGRAM_ID"; // 填小程序原始id
            req.miniprogramType = WXLaunchMiniProgram.Req.MINIPTOGRAM_TYPE_RELEASE;// 可选打开 开发版，体验版和正式版
            mWxApi.sendReq(req);
        });
        flVideo.setOnClickListener(v -> {
            Intent intent = new Intent();
            intent.setClass(getContext(), MyVideoActivity.class);
            // The video screen is started for a result with request code 100.
            startActivityForResult(intent, 100);
        });
        updateInfo();
    }

    /** Back from the sign-in screen: its spinner is done (it cannot be cancelled). */
    @Override
    public void onResume() {
        super.onResume();
        // loading is null until initView has run, hence the check.
        if (loading != null) loading.dismiss();
    }

    /**
     * When the stored VIP flag is true, the tag shows, the stored expiry follows a prefix, and the
     * button reads as a renewal. Otherwise the tag is hidden and the texts switch to the
     * not-a-member and open labels.
     */
    private void updateInfo() {
        if (SharePreferenceUtils.getBoolean("key.isVip")) {
            tagIv.setVisibility(View.VISIBLE);
            String expire = SharePreferenceUtils.getString("key.expire");
            expireTv.setText("有效期至" + expire);
            openTv.setText("续费会员");
        } else {
            expireTv.setText("未开通会员");
            tagIv.setVisibility(View.GONE);
            openTv.setText("立即开通");
        }
        String nick = SharePreferenceUtils.getString("key.nick");

        // An empty or absent nickname hides the label rather than showing blank text.
        if (TextUtils.isEmpty(nick)) {
            phoneTv.setVisibility(View.GONE);
        } else {
            phoneTv.setVisibility(View.VISIBLE);
            phoneTv.setText(nick);
        }
    }
}
