/*
 * Shows the sampler-order product screen for one party, locked to landscape on tablets and
 * portrait on phones. onCreate shows the products through
 * SamplerOrderProductsFragment.viewProducts, passing the party id from the launching intent. Back
 * pops fragments and finishes once the back stack is empty. Start and stop are reported to the
 * inherited mobileLibraryManager. A positive click on dialog code 100 starts the logout task with
 * a progress dialog.
 */
package com.nordenia.partyplanning.ui.activities;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.widget.DrawerLayout;

import com.google.inject.Inject;
import com.nordenia.networkbuilder.util.LogoutGenericTask;
import com.nordenia.partyplanning.ui.SamplerOrderProductsFragment;
import com.nordenia.shopfactor.settings.SettingsManager;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.ui.fragment.BaseFragmentActivity;
import com.nordenia.stencil.lib.ui.fragment.MyAlertDialogFragment;
import com.nordenia.stencil.lib.ui.fragment.MyProgressDialogFragment;

public class PartySamplerOrderActivity extends BaseFragmentActivity implements MyAlertDialogFragment.MyAlertDialogFragmentListener  {

	protected DrawerLayout mDrawerLayout;
	@Inject
	private SettingsManager sm;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (isTablet()) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		setContentView(R.layout.stencil__activity_fragment_container);

		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

		// A missing "partyId" extra falls back to 0.
		long partyId = getIntent().getLongExtra("partyId", 0);

		// Reads the orientation in effect now, which can differ from the one just requested. For
		// example, a tablet held in portrait gets portrait here although landscape was requested.
		int orientation = getResources().getConfiguration().orientation;

		// Only show the products once the requested orientation is in effect
		if((isTablet() && orientation == Configuration.ORIENTATION_LANDSCAPE) || (!isTablet() && orientation == Configuration.ORIENTATION_PORTRAIT)) {
			// Called only when the current orientation matches the requested one. A pass with the
			// wrong orientation shows nothing, and the products appear on the pass that runs in
			// the requested orientation.
			SamplerOrderProductsFragment.viewProducts(this, partyId);
		}

	}


	@Override
	public void onBackPressed() {
		super.onBackPressed();

		// Finishes once Back has emptied the back stack, so the activity is not left showing an
		// empty container.
		if (0 == getSupportFragmentManager().getBackStackEntryCount())
			finish();
	}

	public DrawerLayout getDrawerLayout() {
		return mDrawerLayout;
	}


	@Override
	protected void onStart() {
		super.onStart();

		// Register activity start with MobileLibrary
		mobileLibraryManager.trackActivityStart(this);
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Register activity stop with MobileLibrary
		mobileLibraryManager.trackActivityStop(this);
	}

	@Override
	public void onPositiveClick(int fragmentCode) {
		// 100 identifies the logout warning dialog
		if (fragmentCode == 100) {
			DialogFragment dialog = MyProgressDialogFragment.newInstance("");
			// The empty-message progress dialog and the injected SettingsManager are handed to
			// LogoutGenericTask, which runs the logout.
			new LogoutGenericTask(this, dialog,mobileLibraryManager,sm).execute();
		}
	}

	@Override
	public void onNegativeClick(int btnId) {}
	@Override
	public void onHelpClick(int btnId) {}
}// end PartySamplerOrderActivity
