package com.dravato.face.ui.fragment.tab2.adapter;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.List;

/**
 * One page per category fragment. Tabs are built from it by TabLayout; callers replace each tab
 * with their own view, so no page titles are given.
 */
public class EffectFragmentAdapter extends FragmentPagerAdapter {
    private final List<Fragment> fragments;

    public EffectFragmentAdapter(FragmentManager fm, List<Fragment> fragments) {
        super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        this.fragments = fragments;
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }
}
