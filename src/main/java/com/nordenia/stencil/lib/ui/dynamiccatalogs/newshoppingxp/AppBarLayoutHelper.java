/*
 * Keeps an AppBarLayout's collapsing toolbar fixed until the expand button is clicked. The click
 * sets scroll and exit-until-collapsed flags and collapses the bar. When the bar later comes back
 * to offset 0, the flags are cleared and layout is requested. Both listeners share the layout
 * params and the click and requestLayout flags. onResume and onPause must be called in pairs so
 * the offset listener is added and removed in step.
 */
package com.nordenia.stencil.lib.ui.dynamiccatalogs.newshoppingxp;

import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.view.View;

public class AppBarLayoutHelper implements AppBarLayout.OnOffsetChangedListener {

    private final AppBarLayout appBarLayout;
    private AppBarLayout.LayoutParams params = null;
    private boolean requestLayout;
    private boolean click;

    private final View.OnClickListener touchListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            params.setScrollFlags(AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL | AppBarLayout.LayoutParams.SCROLL_FLAG_EXIT_UNTIL_COLLAPSED);
            appBarLayout.setExpanded(false);
            click = true;
            requestLayout = true;
        }
    };

    public AppBarLayoutHelper(AppBarLayout appBarLayout, View expandButton) {

        this.appBarLayout = appBarLayout;

        expandButton.setOnClickListener(touchListener);

        int secondChild = appBarLayout.getChildCount();

        for (int i = 0; i < secondChild; i++) {
            View view = appBarLayout.getChildAt(i);

            if (view instanceof CollapsingToolbarLayout) {
                params = (AppBarLayout.LayoutParams) view.getLayoutParams();
                break;
            }
        }

        // Without a CollapsingToolbarLayout child there are no params to toggle, so construction
        // fails here.
        if (params == null) {
            throw new RuntimeException("CollapsingToolbarLayout need as a child of AppBarLayout");
        }

        params.setScrollFlags(0);
    }

    public void onResume() {
        appBarLayout.addOnOffsetChangedListener(this);
    }

    public void onPause() {
        appBarLayout.removeOnOffsetChangedListener(this);
    }

    @Override
    public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {

        // While click is set, a report of offset 0 right after the click does not undo it; click
        // clears at the first negative offset.
        if (verticalOffset == 0 && !click && requestLayout) {
            params.setScrollFlags(0);
            appBarLayout.requestLayout();
            requestLayout = false;
        } else if (verticalOffset < 0) {
            click = false;
        }
    }
}
