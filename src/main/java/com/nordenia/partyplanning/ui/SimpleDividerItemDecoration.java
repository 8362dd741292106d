/*
 * Paints one divider below each attached child, spanning the RecyclerView's width inside its left
 * and right padding. The drawable is read from the theme's listDivider attribute when the
 * decoration is built; if the theme has none, nothing is drawn.
 */
package com.nordenia.partyplanning.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Draws the theme's list divider under every row of a vertical RecyclerView.
 */
public class SimpleDividerItemDecoration extends RecyclerView.ItemDecoration {
    private final Drawable mDivider;

    public SimpleDividerItemDecoration(Context context) {
        TypedArray a = context.obtainStyledAttributes(new int[]{android.R.attr.listDivider});
        mDivider = a.getDrawable(0);
        // The attribute array is recycled right after reading, as TypedArray requires.
        a.recycle();
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        if (mDivider == null) {
            return;
        }
        int left = parent.getPaddingLeft();
        int right = parent.getWidth() - parent.getPaddingRight();
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            // Drawn starting at the child's bottom margin; no extra space is reserved for it.
            int top = child.getBottom() + params.bottomMargin;
            // A drawable with no intrinsic height, which reports -1, still gets a 1-pixel line.
            mDivider.setBounds(left, top, right, top + Math.max(mDivider.getIntrinsicHeight(), 1));
            mDivider.draw(c);
        }
    }
}
