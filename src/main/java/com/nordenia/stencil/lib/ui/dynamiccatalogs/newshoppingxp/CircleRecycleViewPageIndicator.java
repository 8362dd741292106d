/*
 * Tracks a RecyclerViewPager's current page through its page-change listener. It draws one dot per
 * adapter item, centred horizontally and vertically, filling the current one. Nothing is drawn
 * until a pager is set, or while there are fewer than two items.
 */
package com.nordenia.stencil.lib.ui.dynamiccatalogs.newshoppingxp;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.lsjwzh.widget.recyclerviewpager.RecyclerViewPager;

/**
 * A row of dots, one per page of a RecyclerViewPager, the current page's filled.
 */
public class CircleRecycleViewPageIndicator extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private RecyclerViewPager pager;
    private int current;

    public CircleRecycleViewPageIndicator(Context context) {
        super(context);
    }

    public CircleRecycleViewPageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setRecyclerViewPager(RecyclerViewPager pager) {
        this.pager = pager;
        // The starting position is read now, because the listener only reports later changes.
        current = pager.getCurrentPosition();
        pager.addOnPageChangedListener(new RecyclerViewPager.OnPageChangedListener() {
            @Override
            public void OnPageChanged(int oldPosition, int newPosition) {
                current = newPosition;
                invalidate();
            }
        });
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = pager == null || pager.getAdapter() == null ? 0 : pager.getAdapter().getItemCount();
        // A single page, or no adapter, shows no dots.
        if (count < 2)
            return;
        // The dot radius is a quarter of the height and centres are three radii apart. For height
        // 20, width 100 and 4 pages: radius 5, step 15, start = (100 - 45) / 2 = 27.5, so centres
        // sit at 27.5, 42.5, 57.5 and 72.5.
        float radius = getHeight() / 4f;
        float step = radius * 3;
        float start = (getWidth() - step * (count - 1)) / 2f;
        for (int i = 0; i < count; i++) {
            paint.setStyle(i == current ? Paint.Style.FILL : Paint.Style.STROKE);
            paint.setColor(i == current ? Color.DKGRAY : Color.GRAY);
            canvas.drawCircle(start + i * step, getHeight() / 2f, radius, paint);
        }
    }
}
