/*
 * Hosts the party-closing wizard in a single fragment container and lets
 * PartyClosingNavigationManager pick the first screen. viewClosingWizard launches it for a result
 * with the party id. onCreate starts the manager with that id, a "closed" flag and the inherited
 * mobileLibraryManager, then asks it for the first fragment. addFragment and replaceFragment swap
 * fragments in content_frame. Back navigation pops fragments until the back stack is empty, then
 * finishes. Start and stop are reported to mobileLibraryManager, and a positive click on dialog
 * code 100 runs the logout task.
 */
package com.nordenia.partyplanning.ui.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;

import com.google.inject.Inject;
import com.nordenia.networkbuilder.util.LogoutGenericTask;
import com.nordenia.partyplanning.core.PartyClosingNavigationManager;
import com.nordenia.shopfactor.settings.SettingsManager;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.ui.fragment.BaseFragmentActivity;
import com.nordenia.stencil.lib.ui.fragment.MyAlertDialogFragment;
import com.nordenia.stencil.lib.ui.fragment.MyProgressDialogFragment;
import com.nordenia.stencil.lib.ui.util.ActionBarCustomizationUtil;

public class PartyClosingActivity extends BaseFragmentActivity implements MyAlertDialogFragment.MyAlertDialogFragmentListener {

	/**
	 * Request code the caller receives in onActivityResult for a wizard started through
	 * viewClosingWizard.
	 */
	public static final int REQUEST_PARTY_CLOSING_CODE = 1;
	/**
	 * Intent extra key read in onCreate; viewClosingWizard does not set it, so that launch path
	 * always reads false.
	 */
	public final static String PARTY_CLOSING_IDENTIFIER = "partyClosed";
	private PartyClosingNavigationManager partyClosingNavManager;
	protected DrawerLayout mDrawerLayout;
	private Toolbar mToolbar;
	@Inject
	private SettingsManager sm;

	/**
	 * Starts the wizard for a result from parent. A null partyId puts a null Long extra, which
	 * getLongExtra then reads as the default 0.
	 */
	public static void viewClosingWizard(Activity parent, Long partyId) {
		Intent intent = new Intent(parent, PartyClosingActivity.class);
		intent.putExtra("partyId", partyId);
		parent.startActivityForResult(intent, REQUEST_PARTY_CLOSING_CODE);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Tablets are locked to either landscape direction and phones to portrait before the
		// layout is inflated.
		if (isTablet()) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		setContentView(R.layout.stencil__activity_fragment_container);

		mToolbar = (Toolbar) findViewById(R.id.toolbar);

		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

		// A missing "partyId" extra falls back to 0.
		long partyId = getIntent().getLongExtra("partyId", 0);
		boolean isClosingFinalized = getIntent().getBooleanExtra(PARTY_CLOSING_IDENTIFIER, false);

		// The manager must be started before next() is called, because next(null) relies on the
		// party id and flag given to start.
		partyClosingNavManager = new PartyClosingNavigationManager(this);
		partyClosingNavManager.start(partyId, isClosingFinalized, mobileLibraryManager);

		// The first fragment's arguments use different keys ("PartyId", "PartyClosed") from the
		// activity's intent extras.
		Bundle extra = new Bundle();
		extra.putLong("PartyId", partyId);
		extra.putBoolean("PartyClosed", isClosingFinalized);

		// next(null) runs on every creation. The fragment is added only on a fresh start, because
		// after recreation the fragment manager restores the fragment that was showing.
		Fragment fragment = partyClosingNavManager.next(null);
		if (savedInstanceState == null) {
			fragment.setArguments(extra);
			addFragment(fragment);
		}
	}

	@Override
	public void onDestroy() {
		if (ActionBarCustomizationUtil.isActionBarShowing(this))
			ActionBarCustomizationUtil.hideActionBar(this);
		super.onDestroy();
	}

	/**
	 * Masks the screen-size bits of screenLayout, so both LARGE and XLARGE count as tablets and
	 * SMALL or NORMAL do not.
	 */
	public boolean isTablet() {
		return (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	@Override
	public void replaceFragment(Fragment fragment) {
		FragmentManager fm = getSupportFragmentManager();
		fm.beginTransaction().replace(R.id.content_frame, fragment).commit();
	}

	@Override
	public void addFragment(Fragment fragment) {
		FragmentManager fm = getSupportFragmentManager();
		fm.beginTransaction().replace(R.id.content_frame, fragment).addToBackStack(null).commit();
	}

	@Override
	public void onBackPressed() {

		// The super call pops one back-stack entry. If none remain, the activity finishes instead
		// of leaving an empty container; this includes pressing Back on the first fragment.
		super.onBackPressed();

		if (0 == getSupportFragmentManager().getBackStackEntryCount())
			finish();
	}

	public DrawerLayout getDrawerLayout() {
		return mDrawerLayout;
	}

	@Override
	public Toolbar getToolBar() {
		return mToolbar;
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
		if(fragmentCode == 100)
			{
				// The progress dialog with an empty message is handed to LogoutGenericTask, which
				// runs the logout with the injected SettingsManager.
				DialogFragment dialog = MyProgressDialogFragment.newInstance("");
				new LogoutGenericTask(this, dialog,mobileLibraryManager,sm).execute();
			}
	}

	@Override
	public void onNegativeClick(int fragmentCode) {
		//TODO If and when needed, this is where to insert code which will be executed when the 
		//"Negative Button" is clicked in any MyAlertDialog fragment on this Fragment  	

	}

	@Override
	public void onHelpClick(int btnId) {}
}
