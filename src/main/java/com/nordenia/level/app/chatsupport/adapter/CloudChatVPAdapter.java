/*
 * Pager adapter over a caller-supplied list of BaseFragment: page count, page items and tab titles
 * are all read straight from that list.
 */
package com.nordenia.level.app.chatsupport.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.nordenia.stencil.lib.ui.fragment.BaseFragment;

import java.util.List;

/**
 * Pages of the cloud chat screen; each tab is titled by its fragment's getTitleFragment().
 */
public class CloudChatVPAdapter extends FragmentPagerAdapter {

    private final List<BaseFragment> fragmentList;

    public CloudChatVPAdapter(FragmentManager fragmentManager, List<BaseFragment> fragmentList) {
        super(fragmentManager);
        // The list is kept by reference, so later changes by the caller show in the pager only
        // after it is told its data changed.
        this.fragmentList = fragmentList;
    }

    @Override
    public Fragment getItem(int position) {
        // position must lie within the list, else get throws IndexOutOfBoundsException.
        return fragmentList.get(position);
    }

    @Override
    public int getCount() {
        return fragmentList.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return fragmentList.get(position).getTitleFragment();
    }
}
