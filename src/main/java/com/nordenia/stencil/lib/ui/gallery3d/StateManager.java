/*
 * Keeps a stack of PhotoPage states for the gallery fragment. Starting a state creates it by
 * reflection, puts its view alone into gallery_root and pushes it. saveState writes each state's
 * class name and data bundle by position. restoreFromState starts the states again from bottom to
 * top, so the last one started is visible and on top.
 */
package com.nordenia.stencil.lib.ui.gallery3d;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.nordenia.stencil.lib.R;

import java.util.Stack;

/**
 * The page states of a gallery fragment. The top state's view fills the gallery's root.
 */
public class StateManager {
    private static final String KEY_CLASS = "class";
    private static final String KEY_DATA = "data";
    private static final String KEY_COUNT = "count";

    private final AbstractGalleryActivity mActivity;
    private final Stack<PhotoPage> mStack = new Stack<PhotoPage>();

    public StateManager(AbstractGalleryActivity activity) {
        mActivity = activity;
    }

    public Stack<PhotoPage> getStacks() {
        return mStack;
    }

    public PhotoPage getTopState() {
        // Throws EmptyStackException when no state has been started.
        return mStack.peek();
    }

    public void startState(Class<? extends PhotoPage> klass, Bundle data) {
        PhotoPage state;
        try {
            // The class needs a public no-argument constructor; any failure here becomes an
            // AssertionError.
            state = klass.newInstance();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        // The fragment's view must already exist here.
        ViewGroup root = (ViewGroup) mActivity.getView().findViewById(R.id.gallery_root);
        root.removeAllViews();
        View view = state.onCreate(mActivity, data);
        root.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        mStack.push(state);
    }

    void saveState(Bundle outState) {
        outState.putInt(KEY_COUNT, mStack.size());
        for (int i = 0; i < mStack.size(); i++) {
            PhotoPage state = mStack.get(i);
            outState.putString(KEY_CLASS + i, state.getClass().getName());
            outState.putBundle(KEY_DATA + i, state.getData());
        }
    }

    @SuppressWarnings("unchecked")
    public void restoreFromState(Bundle savedInstanceState) {
        Bundle states = AbstractGalleryActivity.statesOf(savedInstanceState);
        // Clearing first stops restored states from piling onto leftover ones. The saved bundle
        // must be non-null; when it holds no states, the count is 0 and the stack stays empty.
        mStack.clear();
        int count = states.getInt(KEY_COUNT, 0);
        for (int i = 0; i < count; i++) {
            try {
                Class<? extends PhotoPage> klass =
                        (Class<? extends PhotoPage>) Class.forName(states.getString(KEY_CLASS + i));
                startState(klass, states.getBundle(KEY_DATA + i));
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        }
    }
}
