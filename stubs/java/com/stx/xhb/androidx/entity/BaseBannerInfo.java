// Stand-in for XBanner (com.stx.xhb.androidx), written from the app's callers: one banner item's
// model.
package com.stx.xhb.androidx.entity;

public interface BaseBannerInfo {

    /** What the item shows (a URL, or anything the loadImage callback understands). */
    Object getXBannerUrl();

    String getXBannerTitle();
}
