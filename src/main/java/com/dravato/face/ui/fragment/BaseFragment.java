/*
 * Base for fragments that build their view once and keep it: onCreateView inflates the
 * setLayoutId() layout only while mRootView is null, then runs initView() and setListener() in
 * that order, and later calls return the same cached view. Subclasses look views up in that root
 * with findActivityViewById.
 */
package com.dravato.face.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

public abstract class BaseFragment extends Fragment {

    protected FragmentActivity mActivity;

    protected View mRootView;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throws ClassCastException when the host is not a FragmentActivity.
        mActivity = (FragmentActivity) context;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        if (mRootView == null) {
            // attachToRoot is false because the fragment manager adds the returned view to the
            // container itself.
            mRootView = inflater.inflate(setLayoutId(), container, false);
            initView();
            setListener();
        }
        return mRootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
    }

    protected abstract void initView();

    protected void setListener() {

    }

    protected void initData() {
        Log.e("BaseFragment", "initData");
    }

    protected <T extends View> T findActivityViewById(int viewId) {
        return mRootView.findViewById(viewId);
    }

    protected boolean isImmersionBarEnabled() {
        return true;
    }

    protected abstract int setLayoutId();
}
