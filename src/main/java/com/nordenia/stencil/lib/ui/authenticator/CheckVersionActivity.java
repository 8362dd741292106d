/*
 * Gates startup on a version check. It shows a progress dialog and asks the injected
 * DirectorService whether this app version is current. The callback either moves straight on to
 * MessageToUserActivity (no update needed, or the check failed) or builds one of four alert
 * dialogs. Which dialog depends on whether the update is forced and whether a URL came back, and
 * its id records the chosen case. The click handlers then open the URL and exit the process, exit
 * without a URL, or continue. checkUrl is written in the callback before the dialog shows and read
 * only by the click handlers.
 */
package com.nordenia.stencil.lib.ui.authenticator;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.widget.DrawerLayout;

import com.google.inject.Inject;
import com.nordenia.leaplibrary.api.MobileLibraryManager;
import com.nordenia.leaplibrary.commons.error.LeapError;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.director.DirectorService;
import com.nordenia.stencil.lib.core.director.callback.CheckVersionCallback;
import com.nordenia.stencil.lib.ui.fragment.BaseFragmentActivity;
import com.nordenia.stencil.lib.ui.fragment.MyAlertDialogFragment;
import com.nordenia.stencil.lib.ui.fragment.MyProgressDialogFragment;

public class CheckVersionActivity extends BaseFragmentActivity implements MyAlertDialogFragment.MyAlertDialogFragmentListener{

	/**
	 * The four ids encode forced or optional update, each with or without a download URL. Only the
	 * optional-with-URL case gets a second (cancel) button.
	 */
	private static final int ALERT_UPDATE_WITH_URL = 1;
	private static final int ALERT_UPDATE_WITHOUT_URL = 2;
	private static final int ALERT_NO_UPDATE_WITH_URL = 3;
	private static final int ALERT_NO_UPDATE_WITHOUT_URL = 4;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.stencil__activity_main);
		// Kept in a field so that every callback branch can dismiss it.
		progress = MyProgressDialogFragment.newInstance(getString(R.string.stencil__processing));
		showDialogOnTop(progress);
		executeCheckVersion();
	}

	@Override
	protected void onStart() {
		super.onStart();

		mobileLibraryManager.trackActivityStart(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		mobileLibraryManager.trackActivityStop(this);
	}
	
	// ************************************************ ///
	// ****************** Operations ********************///
	// ************************************************ ///

	private void executeCheckVersion() {
		// A failed check is handled like an up-to-date version, so a check error never blocks the
		// user from continuing.
		director
				.checkVersion(new CheckVersionCallback() {
					@Override
					public void sendCheckVersionSuccessfulWithoutUpdate() {
						dismissDialogOnTop(progress);
						startNextActivity();
					}

					@Override
					public void sendCheckVersionSuccessfulWithUpdate(
							boolean forceUpdate, String msg, String url) {
						// For example, forceUpdate true with url "" picks
						// ALERT_UPDATE_WITHOUT_URL, whose accept button just exits the app.
						if (forceUpdate) {
							if (url.length() > 0) {
								// update es true
								checkUrl = url;
								dialog = MyAlertDialogFragment
										.newInstance(
												ALERT_UPDATE_WITH_URL,
												2,
												getString(R.string.stencil__version_error),
												msg,
												getString(R.string.stencil__version_dialog_update),
												null, null);
							} else {
								dialog = MyAlertDialogFragment
										.newInstance(
												ALERT_UPDATE_WITHOUT_URL,
												2,
												getString(R.string.stencil__version_error),
												msg,
												getString(R.string.stencil__version_dialog_accept),
												null, null);
							}
						} else {// either update is false or update is not
							// present
							if (url.length() > 0) {
								checkUrl = url;
								dialog = MyAlertDialogFragment
										.newInstance(
												ALERT_NO_UPDATE_WITH_URL,
												5,
												getString(R.string.stencil__version_error),
												msg,
												getString(R.string.stencil__version_dialog_update),
												getString(R.string.stencil__version_dialog_cancel),
												null);
							} else {
								dialog = MyAlertDialogFragment
										.newInstance(
												ALERT_NO_UPDATE_WITHOUT_URL,
												2,
												getString(R.string.stencil__version_error),
												msg,
												getString(R.string.stencil__version_dialog_accept),
												null, null);
							}
						}
						// The progress dialog is dismissed before the result dialog is shown, so
						// only one dialog sits on top.
						dismissDialogOnTop(progress);
						showDialogOnTop(dialog);
					}

					@Override
					public void sendCheckVersionFailed(
							LeapError error) {
						dismissDialogOnTop(progress);
						startNextActivity();
					}
				});
	}

	@Override
	public void onPositiveClick(int id) {
		// Both URL cases open the URL in a viewer and then end the process with System.exit(0),
		// even when the update was optional. A forced update without a URL exits without opening
		// anything, and an optional update without a URL continues to the next screen.
		Intent i = null;
		switch (id) {

		case ALERT_UPDATE_WITH_URL:
			Uri uri = Uri.parse(checkUrl);
			i = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(i);
			finish();
			System.exit(0);
			break;
		case ALERT_UPDATE_WITHOUT_URL:
			finish();
			System.exit(0);
			break;
		case ALERT_NO_UPDATE_WITH_URL:
			Uri uri2 = Uri.parse(checkUrl);
			i = new Intent(Intent.ACTION_VIEW, uri2);
			startActivity(i);
			finish();
			System.exit(0);
			break;
		case ALERT_NO_UPDATE_WITHOUT_URL:
			startNextActivity();
			break;
		}

	}

	@Override
	public void onNegativeClick(int id) {
		switch (id) {
		// Only the optional-with-URL dialog has a negative button; pressing it skips the update
		// and continues.
		case ALERT_NO_UPDATE_WITH_URL:
			startNextActivity();
			break;
		}

	}

	@Override
	public void onHelpClick(int id) {
	}

	/**
	 * finish removes the check screen so back does not return to it.
	 */
	private void startNextActivity() {
		startActivity(new Intent(this,MessageToUserActivity.class));
		finish();
	}

	@Override
	public DrawerLayout getDrawerLayout() {
		return null;
	}

	
	// *****************************************************/
	// ************** Variables y constantes ***************/
	// *****************************************************/

	@Inject
	private MobileLibraryManager mobileLibraryManager;
	
	@Inject
	private DirectorService director;

	private DialogFragment progress;
	private DialogFragment dialog;
	/**
	 * Set only in the two URL branches, so it is non-null exactly when a URL dialog id is in play.
	 */
	private String checkUrl;
}
