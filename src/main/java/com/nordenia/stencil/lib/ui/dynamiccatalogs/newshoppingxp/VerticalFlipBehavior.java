/*
 * A CoordinatorLayout behavior for RecyclerViewPager that returns false from both touch callbacks,
 * so the coordinator neither intercepts nor consumes the pager's touches. The (Context,
 * AttributeSet) constructor is the form used when a behavior is declared in layout XML.
 */
package com.nordenia.stencil.lib.ui.dynamiccatalogs.newshoppingxp;

import android.content.Context;
import android.support.design.widget.CoordinatorLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.lsjwzh.widget.recyclerviewpager.RecyclerViewPager;

public class VerticalFlipBehavior extends CoordinatorLayout.Behavior<RecyclerViewPager> {

    public VerticalFlipBehavior(Context context, AttributeSet attr) {
        super();
    }

    @Override
    public boolean onInterceptTouchEvent(CoordinatorLayout parent, RecyclerViewPager child, MotionEvent ev) {
        return false;
    }

    @Override
    public boolean onTouchEvent(CoordinatorLayout parent, RecyclerViewPager child, MotionEvent ev) {
        return false;
    }
}
