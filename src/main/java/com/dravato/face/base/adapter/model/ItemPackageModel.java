package com.dravato.face.base.adapter.model;

import com.dravato.face.base.adapter.PhotoPosition;

/**
 * One VIP purchase package from the "package" interface. pos tells the adapter which margins the
 * card gets; activity marks the discounted offer shown by the retain dialog. Identity equality
 * (the default equals) is what MemberActivity relies on.
 */
public class ItemPackageModel {
    private String id;
    private String title;
    private String cost;
    private String originalCost;
    private String summary;
    private String discount;
    private String coupon;
    private boolean select;
    private boolean activity;
    private PhotoPosition pos;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getCost() {
        return cost;
    }

    public void setCost(String cost) {
        this.cost = cost;
    }

    public String getOriginalCost() {
        return originalCost;
    }

    public void setOriginalCost(String originalCost) {
        this.originalCost = originalCost;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    /** Discount text of the activity package (shown by VipRetainDialog). */
    public String getDiscount() {
        return discount;
    }

    public void setDiscount(String discount) {
        this.discount = discount;
    }

    /** Coupon text of the activity package (shown by VipRetainDialog). */
    public String getCoupon() {
        return coupon;
    }

    public void setCoupon(String coupon) {
        this.coupon = coupon;
    }

    public boolean isSelect() {
        return select;
    }

    public void setSelect(boolean select) {
        this.select = select;
    }

    public boolean isActivity() {
        return activity;
    }

    public void setActivity(boolean activity) {
        this.activity = activity;
    }

    public PhotoPosition getPos() {
        return pos;
    }

    public void setPos(PhotoPosition pos) {
        this.pos = pos;
    }
}
