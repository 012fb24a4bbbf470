package com.dravato.face.ui.activities;

import android.graphics.Color;

/**
 * The program's screens: the window setup of {@link com.dravato.face.base.BaseActivity} (no
 * title, the app's status bar colour, a black navigation bar, content laid out under the status
 * bar). It adds no content, so subclasses may still request window features after super.onCreate.
 */
public class BaseActivity extends com.dravato.face.base.BaseActivity {

    /** Makes the status bar transparent over the content. */
    protected void setStatusBarTransparent() {
        getWindow().setStatusBarColor(Color.TRANSPARENT);
    }
}
