/*
 * Base dialog fragment that records, through its lifecycle callbacks, whether it is resumed and
 * whether it is attached. It uses those two flags to choose between normal and state-loss-tolerant
 * operations when it shows or dismisses another dialog on top of itself.
 */
package com.nordenia.stencil.lib.ui.fragment;

import android.content.Context;
import android.content.res.Configuration;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentTransaction;

import roboguice.fragment.RoboDialogFragment;

public class BaseDialogFragment extends RoboDialogFragment {

    /**
     * True from onResume until onPause; only then are a plain commit and dismiss used.
     */
    private boolean fragmentIsVisible;
    /**
     * True from onAttach until onDetach; while it is false and the dialog is paused,
     * showDialogOnTop commits nothing.
     */
    private boolean fragmentIsAttached;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        fragmentIsAttached = true;
    }

    @Override
    public void onPause() {
        super.onPause();
        fragmentIsVisible = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        fragmentIsVisible = true;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        fragmentIsAttached = false;
    }

    public boolean isTablet(){
        // The size bucket is masked out of screenLayout, so a large or xlarge screen counts as a
        // tablet and a small or normal one does not.
        return  (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }


    /**
     * Shows the dialog, allowing state loss when the fragment is attached but not resumed.
     */
    protected final void showDialogOnTop(@NonNull final DialogFragment dialog) {
        if(getFragmentManager() != null) {
            final FragmentTransaction ft = getFragmentManager().beginTransaction()
            .add(dialog, null);

            // Once paused, the state may already be saved and a plain commit could throw, so a
            // paused but attached fragment uses commitAllowingStateLoss instead.
            if (fragmentIsVisible) {
                ft.commit();

            } else if(fragmentIsAttached) {
                ft.commitAllowingStateLoss();
            }
        }
    }

    /**
     * Dismisses the dialog, allowing state loss when the fragment is not resumed.
     */
    protected final void dismissDialogOnTop(@NonNull final DialogFragment dialog) {
        if(fragmentIsVisible) {
            dialog.dismiss();

        } else {
            dialog.dismissAllowingStateLoss();
        }
    }
}
