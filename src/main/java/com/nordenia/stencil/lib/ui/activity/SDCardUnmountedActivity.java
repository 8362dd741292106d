/*
 * Shows the screen used while external storage is unavailable, offering to close the app or open
 * the system storage settings. Each time it starts with the mobile library initialised, a StopTask
 * shuts the library down through the director. StopTask blocks its worker thread until the
 * director callback reports a result, then shows an error dialog on failure. A remount
 * notification sends the user back to SplashActivity.
 */
package com.nordenia.stencil.lib.ui.activity;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.google.inject.Inject;
import com.nordenia.leaplibrary.api.MobileLibraryManager;
import com.nordenia.leaplibrary.commons.error.LeapError;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.director.DirectorService;
import com.nordenia.stencil.lib.core.director.callback.StopCallback;
import com.nordenia.stencil.lib.ui.fragment.BaseFragmentActivity;
import com.nordenia.stencil.lib.ui.util.DialogUtil;

import roboguice.inject.InjectView;

/**
 *
 * Activity that is opened when the SD card is not mounted.
 */
public class SDCardUnmountedActivity extends BaseFragmentActivity implements View.OnClickListener {

    @Inject private MobileLibraryManager mobileLibraryManager;
    @Inject private DirectorService director;

    /**
     * RoboGuice binds these views once the content view is set, so listeners are attached after
     * setContentView.
     */
    @InjectView(android.R.id.button1) private Button closeBtn;
    @InjectView(android.R.id.button2) private Button mountBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.stencil__activity_sdcardunmounted);

        closeBtn.setOnClickListener(this);
        mountBtn.setOnClickListener(this);

    }

    @Override
    public void onStart() {
        super.onStart();

        // The stop runs only when the library is initialised, while the activity start is tracked
        // either way.
        if (mobileLibraryManager.isInitialized()) {
            new StopTask().execute();
        }

        mobileLibraryManager.trackActivityStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        mobileLibraryManager.trackActivityStop(this);
    }

    @Override
    protected void notifyExternalStorageChange(boolean ejected) {
        if (!ejected) {
            Intent intent = new Intent(this, SplashActivity.class);
            startActivity(intent);
            finish();
        }
    }

    @Override
    public void onClick(View view) {
        // Buttons are matched by view equality; clicks on any other view are ignored.
        if (view.equals(closeBtn)) {
            finish();
        } else if (view.equals(mountBtn)) {

            try {
                // Memory card settings come first, then internal storage settings, and if neither
                // screen exists a toast is shown.
                Intent intent = new Intent(android.provider.Settings.ACTION_MEMORY_CARD_SETTINGS);
                startActivity(intent);
            }catch (ActivityNotFoundException e){
                try {
                    Intent intent = new Intent(android.provider.Settings.ACTION_INTERNAL_STORAGE_SETTINGS);
                    startActivity(intent);
                } catch (ActivityNotFoundException ex) {
                    // No settings screen for storage was found.
                    Toast.makeText(this, R.string.stencil__activity_not_found,
                            Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    @Override
    public DrawerLayout getDrawerLayout() {
        // No drawer exists on this screen.
        return null;
    }

    private class StopTask extends AsyncTask<Void, Void, Void> {

        private Dialog dialog;

        /**
         * Set from the director callback and read in onPostExecute; downError is set only on
         * failure.
         */
        private boolean shuttingDownSuccessful;
        private LeapError downError;
        private Boolean down = false;

        @Override
        protected void onPreExecute() {
            dialog = ProgressDialog.show(SDCardUnmountedActivity.this, "Shutdown", "Shutdown mobile library", true, false);
        }

        @Override
        protected Void doInBackground(Void... params) {

            // Each callback branch sets down, so the wait loop below ends on either success or
            // failure.
            director.stop(new StopCallback() {
                @Override
                public void stopSuccessful() {
                    shuttingDownSuccessful = true;
                    synchronized (down) {
                        down = true;
                    }
                }

                @Override
                public void stopFailed(LeapError error) {
                    downError = error;
                    synchronized (down) {
                        down = true;
                    }
                }
            });

            // Poll until the director reports the shutdown result
            while (true) {
                // The flag is checked about every 100 ms, and interruptions are ignored, so the
                // task returns only after the callback has run.
                synchronized (down) {
                    if (down) {
                        break;
                    }
                    try {
                        down.wait(100);
                    } catch (InterruptedException e) {
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // A remount can finish this screen while the stop still runs. Once it is destroyed its
            // windows are gone, so its progress dialog can't be dismissed nor another shown.
            if (isDestroyed()) {
                return;
            }
            dialog.dismiss();
            if (!shuttingDownSuccessful) {
                // The title joins the error's code and domain with " - ", and the description
                // becomes the dialog message.
                final String title = downError.code + " - " + downError.domain;
                DialogUtil.closeDialog(SDCardUnmountedActivity.this, title, downError.description).show();
            }
        }
    }
}
