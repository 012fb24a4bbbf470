// Stand-in for XPopup (com.lxj.xpopup), written from the app's callers: the centred popup a custom
// popup may extend; it behaves as BasePopupView.
package com.lxj.xpopup.core;

import android.content.Context;

public class CenterPopupView extends BasePopupView {

    public CenterPopupView(Context context) {
        super(context);
    }
}
