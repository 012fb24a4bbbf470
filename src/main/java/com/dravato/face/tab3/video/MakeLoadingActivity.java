/*
 * Screen that only runs the base activity's creation and adds no behaviour of its own.
 */
package com.dravato.face.tab3.video;

import android.os.Bundle;

import com.dravato.face.ui.fragment.tab2.activities.BaseActivity;

public class MakeLoadingActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
    }
}
