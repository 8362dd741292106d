package com.nordenia.stencil.lib.ui.gallery3d;

import android.content.Intent;
import android.os.Bundle;

import com.nordenia.stencil.lib.ui.gallery3d.utils.ThreadPool;

import roboguice.fragment.RoboFragment;

/**
 * Base of the page gallery fragment: its "intent" (the fragment arguments, else the host's
 * intent), its page states and its thread pool.
 */
public abstract class AbstractGalleryActivity extends RoboFragment {
    private static final String KEY_STATES = "gallery-states";

    private StateManager mStateManager;
    private ThreadPool mThreadPool;

    public Intent getIntent() {
        if (getArguments() != null) {
            Intent intent = new Intent();
            intent.putExtras(getArguments());
            return intent;
        }
        return getActivity().getIntent();
    }

    public synchronized StateManager getStateManager() {
        if (mStateManager == null)
            mStateManager = new StateManager(this);
        return mStateManager;
    }

    public synchronized ThreadPool getThreadPool() {
        if (mThreadPool == null)
            mThreadPool = new ThreadPool();
        return mThreadPool;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Bundle states = new Bundle();
        getStateManager().saveState(states);
        outState.putBundle(KEY_STATES, states);
    }

    /**
     * The bundle a restored fragment gets in onViewCreated holds the saved states under
     * KEY_STATES.
     */
    static Bundle statesOf(Bundle savedInstanceState) {
        Bundle states = savedInstanceState.getBundle(KEY_STATES);
        return states != null ? states : new Bundle();
    }
}
