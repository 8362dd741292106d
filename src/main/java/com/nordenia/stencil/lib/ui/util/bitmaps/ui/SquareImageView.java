/*
 * A drawee image view whose measured height is its width stretched by a ratio read from XML, or a
 * square sized from the height when the width is wrap_content.
 */
package com.nordenia.stencil.lib.ui.util.bitmaps.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.ViewGroup;

import com.facebook.drawee.view.SimpleDraweeView;
import com.nordenia.stencil.lib.R;

public class SquareImageView extends SimpleDraweeView {

    private final float STANDARD_SIZE = 0.25f;

    private double ratio;

    /**
     * initView is not called here, so ratio stays 0 and the height equals the width.
     */
    public SquareImageView(Context context) {
        super(context);
    }

    public SquareImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(attrs);
    }

    public SquareImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(attrs);
    }

    private void initView(AttributeSet attrs) {
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.SquareImageView);
        // With base 1 and pbase 1, a value of "50%" reads as 0.5; an absent attribute falls back
        // to 0.25.
        ratio = a.getFraction(R.styleable.SquareImageView_deformRatio, 1, 1, STANDARD_SIZE);
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        ViewGroup.LayoutParams layoutParams = getLayoutParams();
        // Height grows by the ratio of the width, so a width of 400 with ratio 0.25 gives 400 +
        // 100 = 500.
        int height = (int) (getMeasuredWidth() * ratio) + getMeasuredWidth();
        int width = getMeasuredWidth();
        // A wrap_content width takes the measured height for both sides and ignores the ratio.
        if (layoutParams.width == ViewGroup.LayoutParams.WRAP_CONTENT) {
            height = getMeasuredHeight();
            width = getMeasuredHeight();
        }
        setMeasuredDimension(width, height);
    }

}
