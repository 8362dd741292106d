/*
 * Builds a non-cancelable alert whose only button runs logout. logout ends the profile session and
 * opens the login screen named in the activity's metadata, falling back to LoginActivity. It then
 * finishes the current activity.
 */
package com.nordenia.partyplanning.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;

import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.leaplibrary.impl.MobileLibraryFactory;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.ui.authenticator.LoginActivity;
import com.nordenia.stencil.lib.ui.fragment.BaseFragment;

/**
 * Shown when an enrollment that ends the session succeeds: OK logs the user out and opens the
 * login screen.
 */
public class SuccessfulEnrollmentFragment extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Back presses and outside taps cannot close the dialog, so OK is the only way out.
        setCancelable(false);
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.stencil__enroll_success_title)
                .setMessage(R.string.partyplanning__enroll_success_logout)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        logout();
                    }
                })
                .create();
    }

    private void logout() {
        // Read before logging out, so the same activity both starts the login screen and is
        // finished.
        FragmentActivity activity = getActivity();
        try {
            MobileLibraryFactory.getInstance().getProfileService().logout();
        } catch (LeapException e) {
            e.printStackTrace();
        }
        // A login class named in the app's metadata takes the place of the built-in LoginActivity.
        Intent intent = BaseFragment.loadActivityFromMetadata(activity, "com.nordenia.stencil.LoginClass");
        if (intent == null) {
            intent = new Intent(activity, LoginActivity.class);
        }
        activity.startActivity(intent);
        // Finishing removes the current screen, so Back from the login screen does not return to
        // it.
        activity.finish();
    }
}
