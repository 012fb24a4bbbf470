// Stand-in for XPopup (com.lxj.xpopup), written from the app's callers: the builder that sets a
// custom popup's options (the app's are no dim and a new popup each time: what the popup view does)
// and hands the popup back for show().
package com.lxj.xpopup;

import android.content.Context;

import com.lxj.xpopup.core.BasePopupView;

public final class XPopup {

    private XPopup() {
    }

    public static class Builder {
        public Builder(Context context) {
        }

        public Builder hasShadowBg(boolean hasShadowBg) {
            return this;
        }

        public Builder isDestroyOnDismiss(boolean destroyOnDismiss) {
            return this;
        }

        public BasePopupView asCustom(BasePopupView popupView) {
            return popupView;
        }
    }
}
