// Stand-in for XPopup (com.lxj.xpopup), written from the app's callers: the builder that sets a
// custom popup's shadow and dismiss options and hands the popup back for show().
package com.lxj.xpopup;

import android.content.Context;

import com.lxj.xpopup.core.BasePopupView;

public final class XPopup {

    private XPopup() {
    }

    public static class Builder {
        private boolean hasShadowBg = true;
        private boolean destroyOnDismiss = false;

        public Builder(Context context) {
        }

        /** Whether the screen behind the popup is dimmed (default true). */
        public Builder hasShadowBg(boolean hasShadowBg) {
            this.hasShadowBg = hasShadowBg;
            return this;
        }

        /** Whether the popup releases its content after it is dismissed (default false). */
        public Builder isDestroyOnDismiss(boolean destroyOnDismiss) {
            this.destroyOnDismiss = destroyOnDismiss;
            return this;
        }

        public BasePopupView asCustom(BasePopupView popupView) {
            popupView.setOptions(hasShadowBg, destroyOnDismiss);
            return popupView;
        }
    }
}
