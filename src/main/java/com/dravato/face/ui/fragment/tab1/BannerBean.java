/*
 * Banner item holding a drawable resource id, which it hands to XBanner as the image source; it
 * has no title.
 */
package com.dravato.face.ui.fragment.tab1;

import com.stx.xhb.androidx.entity.BaseBannerInfo;

public class BannerBean implements BaseBannerInfo {

    private int resId;

    public BannerBean(int resId) {
        this.resId = resId;
    }

    @Override
    public Object getXBannerUrl() {
        return resId;
    }

    @Override
    public String getXBannerTitle() {
        return null;
    }

    public int getResId() {
        return resId;
    }
}
