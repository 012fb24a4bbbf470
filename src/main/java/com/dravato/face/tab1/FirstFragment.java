/*
 * Home tab that turns five image views into entry points to other features. The dress view
 * switches the host MainActivity to another tab, and the cartoon, repair and sing views each open
 * their own activity. The cut view opens PhotoSelector for a single uncropped photo instead.
 * initView finds the views with findActivityViewById and attaches the listeners, and setLayoutId
 * names fragment_home as the layout.
 */
package com.dravato.face.tab1;

import android.content.Intent;
import android.widget.ImageView;

import com.dravato.face.MainActivity;
import com.dravato.face.R;
import com.dravato.face.base.AIPhotoActivity;
import com.dravato.face.base.BaseFragment;
import com.dravato.face.base.PhotoCartonActivity;
import com.dravato.face.base.PhotoRepairActivity;
import com.dravato.face.widgets.photo.PhotoSelector;

public class FirstFragment extends BaseFragment {

    private ImageView dressIv;

    private ImageView cartoonIv;

    private ImageView repairIv;

    private ImageView cutIv;

    private ImageView singIv;

    @Override
    protected void initView() {
        dressIv = findActivityViewById(R.id.iv_dress);
        cartoonIv = findActivityViewById(R.id.iv_cartoon);
        repairIv = findActivityViewById(R.id.iv_repair);
        cutIv = findActivityViewById(R.id.iv_cut);
        singIv = findActivityViewById(R.id.iv_sing);

        // The cast assumes the host activity is MainActivity; under any other host a tap on this
        // view throws ClassCastException.
        dressIv.setOnClickListener(view -> {
            //跳转到第二个Tab
            ((MainActivity) getActivity()).goToTab(1);

        });

        cartoonIv.setOnClickListener(view -> {
            // The cartoon, repair and sing listeners each build an explicit Intent with no extras,
            // so the opened activity gets no input from this tab.
            Intent intent = new Intent();
            intent.setClass(getContext(), PhotoCartonActivity.class);
            startActivity(intent);
        });
        repairIv.setOnClickListener(view -> {
            Intent intent = new Intent();
            intent.setClass(getContext(), PhotoRepairActivity.class);
            startActivity(intent);
        });
        // Unlike the other views, this one opens no screen of its own and passes getActivity() to
        // PhotoSelector, so this fragment gets no direct callback for the chosen photo.
        cutIv.setOnClickListener(view -> {
            // single uncropped photo; the result comes back to the activity with request code 102
            PhotoSelector.builder()
                    .setCrop(false)
                    .setSingle(true)
                    .start(getActivity(), 102);
        });

        singIv.setOnClickListener(view -> {
            Intent intent = new Intent();
            intent.setClass(getContext(), AIPhotoActivity.class);
            startActivity(intent);
        });

    }


    @Override
    public void onResume() {
        // Only delegates to the superclass; the tab does no refresh when it comes back into view.
        super.onResume();
    }

    @Override
    protected int setLayoutId() {
        return R.layout.fragment_home;
    }


}
