/*
 * Wraps one view and forwards findViewById to it, searching only that view's subtree.
 */
package com.nordenia.level.app.utils;

import android.view.View;

public class ViewHolderRecycler {
    private View mView;

    public ViewHolderRecycler(View mView) {
        this.mView = mView;
    }

    public View findViewById(int idResId) {
        return mView.findViewById(idResId);
    }
}
