/*
 * Base for fragments that keep their view across onCreateView calls. The first call inflates
 * setLayoutId() and then runs initView and setListener, in that order. Later calls return the same
 * mRootView, so those two run only once for each fragment instance. onAttach casts the host
 * context to AppCompatActivity, so a host of any other type throws ClassCastException.
 */
package com.dravato.face.base;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

public abstract class BaseFragment extends Fragment  {
    protected View mRootView;
    protected AppCompatActivity mActivity;
    protected abstract int setLayoutId();
    abstract protected void initView();

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        this.mActivity = (AppCompatActivity) context;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        if (mRootView == null) {
            Log.e("Base","mRootView is null");
            // 初始化各种组件
            mRootView = inflater.inflate(setLayoutId(), container, false);
            this.initView();
            setListener();
        }
        return mRootView;
    }


    /**
     * Looks inside the fragment's own root view rather than the activity, so it works only after
     * onCreateView has set mRootView.
     */
    protected <T extends View> T findActivityViewById(int id) {
        return mRootView.findViewById(id);
    }

    protected boolean isImmersionBarEnabled() {
        return true;
    }

    protected void setListener() {}

    protected void initData() {
        Log.e("BaseFragment","initData");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
    }
}
