/*
 * Hosts a catalog screen inside a drawer layout with a right-hand filter drawer, and at creation
 * picks either a DynamicCatalogFragment or a Gallery fragment from intent extras, orientation and
 * device size. Callers hand in a reset listener and a category view; the drawer's reset button
 * forwards to that listener and the view fills the drawer. Back presses go first to a fragment
 * tagged "CheckOut", then to a registered back listener, then to the back stack. Rotating to
 * landscape swaps in a Gallery, which closes and locks the drawer. Alert dialog id 100 starts a
 * logout task and id 103 acts as back.
 */
package com.nordenia.stencil.lib.ui.dynamiccatalogs;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.google.inject.Inject;
import com.nordenia.networkbuilder.util.LogoutGenericTask;
import com.nordenia.partyplanning.core.checkout.CheckOutCartFragment;
import com.nordenia.shopfactor.settings.SettingsManager;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.ui.authenticator.UnlockActivity;
import com.nordenia.stencil.lib.ui.fragment.BaseFragmentActivity;
import com.nordenia.stencil.lib.ui.fragment.MyAlertDialogFragment;
import com.nordenia.stencil.lib.ui.fragment.MyProgressDialogFragment;
import com.nordenia.stencil.lib.ui.gallery3d.Gallery;

public class DynamicCatalogActivity extends BaseFragmentActivity implements MyAlertDialogFragment.MyAlertDialogFragmentListener{
	private RelativeLayout mRightDrawerLayout;
	private LinearLayout mRightDrawerLinearLayout;
	private DynamicCatalogFragment mDynamicCatalogFragment;
	private DynamicCatalogFragment.ResetFilterListener resetFilterListener;
	/**
	 * Read from the extras keys "bookproduct", "bookdynamic" and "bookresources"; all stay false
	 * when the intent has no extras.
	 */
	private boolean bookproducts,bookdynamic,bookresources;
	private boolean dynamic;
	public boolean isShopping=false;
	private boolean switchCatalog;
	@Inject
	private SettingsManager sm;
	private CheckOutCartFragment.OnBackPressedListener onBackPressedListener;
	@Override
	public CheckOutCartFragment.OnBackPressedListener getOnBackPressedListener() {
		return onBackPressedListener;
	}

	@Override
	public void setOnBackPressedListener(CheckOutCartFragment.OnBackPressedListener onBackPressedListener) {
		this.onBackPressedListener = onBackPressedListener;
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.stencil__activity_fragment_container_right);
		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		mRightDrawerLayout = (RelativeLayout) findViewById(R.id.right_drawer);
		mRightDrawerLinearLayout = (LinearLayout) findViewById(R.id.right_drawer_linear_container) ;
		Button mRightDrawerResetButton = (Button) findViewById(R.id.right_drawer_reset_button);
		mRightDrawerResetButton.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// The button does nothing until setResetFilterListener has been called with a
				// non-null listener.
				if(resetFilterListener!=null)
					resetFilterListener.resetFilter();
			}
		});
		
		// With no extras every flag stays false, so the else branch runs and opens a Gallery with
		// null arguments.
		Bundle args = null;
		args = getIntent().getExtras();
		if (args != null) {
			bookdynamic = args.getBoolean("bookdynamic");
			bookproducts = args.getBoolean("bookproduct");
			bookresources = args.getBoolean("bookresources");
			dynamic = args.getBoolean("dynamic",false);
			switchCatalog = args.getBoolean("switch");
		
		}
		// Dynamic-only catalog: tablets are held in sensor landscape and phones in sensor portrait
		// before the catalog fragment is shown.
		if (!bookdynamic && !bookproducts && dynamic) {
			if (isTablet()) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
			} else {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
			}
			mDynamicCatalogFragment = new DynamicCatalogFragment();
			mDynamicCatalogFragment.setArguments(args);
			if(!isShopping)
				replaceFragment(mDynamicCatalogFragment);
			
				else
					isShopping=false;
		} else {
			if(bookdynamic)
			{
				// For bookdynamic in landscape, a Gallery is shown unless "switch" was set, in
				// which case the catalog is shown with the same orientation lock as above; in
				// portrait only tablets are forced to landscape.
				if(getResources().getConfiguration().orientation==Configuration.ORIENTATION_LANDSCAPE)
				{
					if(!switchCatalog)
					   openGalleyFragment(args,false);
					else{
						if (isTablet()) {
							setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
						} else {
							setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
						}
						mDynamicCatalogFragment = new DynamicCatalogFragment();
						mDynamicCatalogFragment.setArguments(args);
						replaceFragment(mDynamicCatalogFragment);
					}
				}
				else
				{
					if (isTablet()) {
						setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
					}
					mDynamicCatalogFragment = new DynamicCatalogFragment();
					mDynamicCatalogFragment.setArguments(args);
					replaceFragment(mDynamicCatalogFragment);
				}
			}
			else
			{
		       openGalleyFragment(args,false);
			}
		}
	}

	public void setResetFilterListener(DynamicCatalogFragment.ResetFilterListener resetFilterListener){
		this.resetFilterListener = resetFilterListener;
	}
	
	/**
	 * Clears the container first, so the drawer holds a single category view at a time.
	 */
	public void setCategoriesView(View treeView){
		mRightDrawerLinearLayout.removeAllViews();
		mRightDrawerLinearLayout.addView(treeView);
	}
	
	public void disableCategoriesView(){
		// Locks only the right drawer closed, so it cannot be swiped open.
		mDrawerLayout.setDrawerLockMode(
				DrawerLayout.LOCK_MODE_LOCKED_CLOSED, Gravity.RIGHT);
	}
	
	@Override
	public void onBackPressed(){
		FragmentManager fragmentManager = getSupportFragmentManager();
		// The checkout fragment found by tag takes the back press before any listener or back
		// stack handling.
		CheckOutCartFragment ft=(CheckOutCartFragment)fragmentManager.findFragmentByTag("CheckOut");
		if(ft!=null){
			ft.OnBackStack();
		}
		else if(onBackPressedListener!=null)
			onBackPressedListener.doBack();
		else if (getSupportFragmentManager().getBackStackEntryCount() == 1) {
			finish();
		} else if (!fragmentManager.popBackStackImmediate()) {
			super.onBackPressed();
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Only a change to landscape acts here; the Gallery is opened with extraSwitch true, which
		// sets "switch" to false in the bundle it receives.
		if(newConfig.orientation==Configuration.ORIENTATION_LANDSCAPE)
		{
		 Bundle args = null;
		 args = getIntent().getExtras();
		 openGalleyFragment(args,true);
		}
		super.onConfigurationChanged(newConfig);
	}
	/**
	 * Closes the right drawer without animation and locks every drawer of the layout closed while
	 * the Gallery is shown.
	 */
	private void openGalleyFragment(Bundle args, boolean extraSwitch)
	{
		if(mDrawerLayout!=null)
		{
			mDrawerLayout.closeDrawer(mRightDrawerLayout, false);
			mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
		}
		Gallery gallery= new Gallery();
		if(extraSwitch && args != null){
			args.putBoolean("switch", false);
		}
		gallery.setArguments(args);
		replaceFragment(gallery);
	}
	@Override
	public void initialFragment() {
		// Pops the whole back stack, down to and including its first entry; does nothing when the
		// stack is empty.
		FragmentManager fm = getSupportFragmentManager();
		if (fm.getBackStackEntryCount() > 0) {
			fm.popBackStack(fm.getBackStackEntryAt(0).getId(),
					FragmentManager.POP_BACK_STACK_INCLUSIVE);
		}
	}
	
	@Override
	public void lockApp() {
		super.lockApp();
		Log.i("@@@DynaCatalogActivity", "lockApp...");
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(application);
		// The unlock screen opens only for a non-anonymous user who has not chosen to remember the
		// PIN.
		boolean remeberMePin = prefs.getBoolean("rememberMePin", false);
		
		if (!remeberMePin  && !isUserAnonymous()) {
			// An activity named in metadata is preferred; UnlockActivity is the fallback when none
			// resolves.
			Intent intent = loadActivityFromMetadata(this,
					"com.nordenia.stencil.UnlockActivity");
			if(intent == null)
				intent = new Intent(this, UnlockActivity.class);
			intent.putExtra("SessionExpired", true);
			startActivity(intent);
		}
	}
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Clearing after super discards the saved state, so a recreated activity rebuilds its
		// content from the intent extras in onCreate.
		outState.clear();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// Paired with trackActivityStop in onStop so each visible period is reported as a start
		// and a stop.
		mobileLibraryManager.trackActivityStart(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		mobileLibraryManager.trackActivityStop(this);
	}
	@Override
	public void onPositiveClick(int id) {
			if(id==100)
			{
				// The progress dialog has an empty message and is handed to the logout task with
				// the library manager and settings.
				DialogFragment progress = MyProgressDialogFragment.newInstance("");
				new LogoutGenericTask(this, progress,mobileLibraryManager,sm).execute();
			}
			else if ( id == 103) 
				onBackPressed();
	}

	@Override
	public void onNegativeClick(int id) {
		
	}

	@Override
	public void onHelpClick(int id) {
	}
}
