/*
 * Wraps a PopupWindow around a given layout, sized to its content, focusable, and closed by a
 * touch outside. Builder collects the anchor, layout, background colour and gravity. build()
 * detaches the layout from any current parent and passes the builder to the private constructor,
 * which copies the anchor and gravity. show() places the popup below the anchor by default, or
 * lifts it above when gravity is Gravity.TOP. remove() and isShown() pass through to dismiss and
 * isShowing.
 */
package com.nordenia.stencil.lib.ui.widget;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

/**
 * A popup holding a layout, shown next to an anchor view (below it for Gravity.BOTTOM, above it
 * for Gravity.TOP). It closes on a touch outside.
 */
public class FloatingView extends PopupWindow {

    private final View anchor;
    private final int gravity;

    private FloatingView(Builder builder) {
        // The last argument, true, makes the popup focusable, so it takes focus while it is open.
        super(builder.layout, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        this.anchor = builder.anchor;
        this.gravity = builder.gravity;
        // The colour is 0, which is fully transparent, unless withBackgroundColor was called.
        setBackgroundDrawable(new ColorDrawable(builder.backgroundColor));
        setOutsideTouchable(true);
    }

    public void show() {
        if (gravity == Gravity.TOP) {
            // The content has not been laid out yet, so it is measured without constraints to
            // learn its height before the popup is placed.
            getContentView().measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            // showAsDropDown puts the popup's top at the anchor's bottom. Shifting it up by the
            // anchor height plus the popup height puts its bottom at the anchor's top. For
            // example, an anchor of 48 px and content of 120 px give a y offset of -168.
            showAsDropDown(anchor, 0, -anchor.getHeight() - getContentView().getMeasuredHeight());
        } else {
            showAsDropDown(anchor);
        }
    }

    public void remove() {
        dismiss();
    }

    public boolean isShown() {
        return isShowing();
    }

    public static class Builder {
        private final Context context;
        private View anchor;
        private View layout;
        private int backgroundColor;
        /**
         * Any value other than Gravity.TOP, including this default, shows the popup below the
         * anchor.
         */
        private int gravity = Gravity.BOTTOM;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder withAnchor(View anchor) {
            this.anchor = anchor;
            return this;
        }

        public Builder withLayout(View layout) {
            this.layout = layout;
            return this;
        }

        public Builder withBackgroundColor(int color) {
            this.backgroundColor = color;
            return this;
        }

        public Builder withGravity(int gravity) {
            this.gravity = gravity;
            return this;
        }

        public FloatingView build() {
            // A view can have only one parent, so it is removed from its current one before the
            // popup takes it as content. withLayout must have been called first, because layout is
            // dereferenced here.
            if (layout.getParent() instanceof ViewGroup)
                ((ViewGroup) layout.getParent()).removeView(layout);
            return new FloatingView(this);
        }
    }
}
