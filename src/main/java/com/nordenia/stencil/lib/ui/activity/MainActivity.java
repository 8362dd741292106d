/*
 * Runs the app's main screen: a drawer layout whose left menu is built from factoryMenu items and
 * whose right drawer shows whatever adapter a caller sets, together with back navigation, logout
 * and app locking. onCreate checks storage and library state and reads the required EXTRA_OPTION
 * index. On a fresh launch it then opens and checks that menu item, shows any polls and wires the
 * drawer toggle. onStart and onStop subscribe and unsubscribe the menu items around visibility,
 * and onResume rebuilds the header and items on every resume. The ARG_NEED_BY_RECREATED flag saved
 * in onSaveInstanceState lets onCreate tell a restore from a fresh launch and skip the one-time
 * setup.
 */
package com.nordenia.stencil.lib.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.google.inject.Inject;
import com.nordenia.leaplibrary.api.ProfileService;
import com.nordenia.leaplibrary.api.vo.ExtensionVO;
import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.leaplibrary.impl.MobileLibraryFactory;
import com.nordenia.leaplibrary.impl.entities.Profile;
import com.nordenia.notification.NotificationMessageManager;
import com.nordenia.notification.action.base.NotificationAction;
import com.nordenia.partyplanning.core.checkout.CheckOutCartFragment;
import com.nordenia.shopfactor.settings.SettingsManager;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.commons.CommonsService;
import com.nordenia.stencil.lib.core.polls.PollsService;
import com.nordenia.stencil.lib.ui.adapter.MenuAdapter;
import com.nordenia.stencil.lib.ui.authenticator.LoginActivity;
import com.nordenia.stencil.lib.ui.authenticator.UnlockActivity;
import com.nordenia.stencil.lib.ui.authenticator.UserDataUtil;
import com.nordenia.stencil.lib.ui.fragment.BaseFragmentActivity;
import com.nordenia.stencil.lib.ui.fragment.MerchantAlertDialogFragment;
import com.nordenia.stencil.lib.ui.fragment.MyAlertDialogFragment;
import com.nordenia.stencil.lib.ui.fragment.MyProgressDialogFragment;
import com.nordenia.stencil.lib.ui.menu.DrawerItemClickListener;
import com.nordenia.stencil.lib.ui.menu.FactoryMenu;
import com.nordenia.stencil.lib.ui.menu.MenuItem;
import com.nordenia.stencil.lib.ui.poll.PollDialogFragment;
import com.nordenia.stencil.lib.ui.resource.ListAdapter;
import com.nordenia.stencil.lib.ui.resource.ListAdapterMenuRight;
import com.nordenia.stencil.lib.ui.util.ValidatorUtils;

import java.io.File;
import java.security.InvalidParameterException;
import java.util.Iterator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.egslava.blurredview.BlurredImageView;

/**
 * 
 * Main Activity class, it creates the menu and navigates through the fragments.
 */
public class MainActivity extends BaseFragmentActivity implements MyAlertDialogFragment.MyAlertDialogFragmentListener {

    private static final Logger LOG = LoggerFactory.getLogger(MainActivity.class);

	/**
	 * Intent extra key holding the zero-based index of the menu item to open first; onCreate
	 * throws when it is absent or -1.
	 */
	public static final String EXTRA_OPTION = "option";
	/**
	 * Profile extension names; verifyMerchantAccount only tests whether each one is present, not
	 * its value.
	 */
	private static final String EXTENSION_USER_MERCHANT_ACCOUNT = "UserMerchantAccount";
	private static final String EXTENSION_REQUEST_MERCHANT_ACCOUNT = "HasBeenRequestedMerchantAccount";
	
	/**
	 * Dialog ids passed to MyAlertDialogFragment and handed back in onPositiveClick, where only
	 * ALERT_LOGOUT and ALERT_CLOSE_APP trigger an action.
	 */
	public static final int ALERT_LOGIN = 1;
    public static final int ALERT_LOGOUT = 2;
    public static final int ALERT_DELETE = 3;
    public static final int ALERT_DEFAULT = 4;
    public static final int ALERT_CLOSE_APP = 10;
    
	private LinearLayout leftDrawerLinearLayout;
	/**
	 * While non-null, onBackPressed hands back presses to this listener instead of popping the
	 * fragment stack or asking to exit.
	 */
	private CheckOutCartFragment.OnBackPressedListener onBackPressedListener;

    @Inject protected FactoryMenu factoryMenu;
    @Inject protected PollsService pollsModule;
    @Inject protected CommonsService commonModuleManager;
    @Inject protected DrawerItemClickListener mDrawerItemClickListener;
    @Inject protected SettingsManager settingsManager;

	@Override
	public CheckOutCartFragment.OnBackPressedListener getOnBackPressedListener() {
		return onBackPressedListener;
	}

	@Override
	public void setOnBackPressedListener(
			CheckOutCartFragment.OnBackPressedListener onBackPressedListener) {
		this.onBackPressedListener = onBackPressedListener;
	}

	/**
	 * The poll dialog is shown over the current screen with the tag "dialog".
	 */
	private void addPollsInTop() {
        PollDialogFragment poll = new PollDialogFragment();
        poll.show(getSupportFragmentManager(), "dialog");
    }

    // Clear all items from stack
    public void clearBackStack() {
        FragmentManager fm = getSupportFragmentManager();
        // The entry count is re-read after each pop, so the loop stops once the stack is empty.
        for(int i=0; i < fm.getBackStackEntryCount(); i++){
            fm.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    /*************************/
    /*       ADAPTERS        */
    /*************************/

    public void setCategoriesAdapter(ListAdapter adapter) {
        // Both adapter setters share the right drawer list, so whichever call comes last decides
        // what it shows.
        mRightDrawerList.setAdapter(adapter);
    }

    /**
     * Unlike setCategoriesAdapter, this makes the list single-choice with a highlighted selector,
     * and the adapter itself receives item clicks.
     */
    public void setMenuListRightAdapter(ListAdapterMenuRight adapter) {
        mRightDrawerList.setAdapter(adapter);
        mRightDrawerList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        mRightDrawerList.setSelector(getResources().getDrawable(R.drawable.bg_menu_right));
        mRightDrawerList.setOnItemClickListener(adapter);

    }

    public void goHome(){
        // Position 0 is the first menu item; selection goes through the same listener as a tap in
        // the drawer.
        mDrawerItemClickListener.selectItem(0);
    }

    public void goPos(int pos) {
        mDrawerItemClickListener.selectItem(pos);
    }

	@Override
    protected void notifyExternalStorageChange(boolean ejected) {
        // Only ejection leaves this screen; a remount notification is ignored here.
        if (ejected) {
            Intent intent = new Intent(this, SDCardUnmountedActivity.class);
            startActivity(intent);
            finish();
        }
    }

	@Override
	public void onBackPressed() {
		// Order of handling: an open drawer on either side is closed first, then a registered
		// listener gets the press, then the fragment stack. With one entry left, the last screen
		// is kept and an exit confirmation is shown; its OK arrives in onPositiveClick as
		// ALERT_CLOSE_APP.
		if(mDrawerLayout.isDrawerOpen(Gravity.START) || mDrawerLayout.isDrawerOpen(Gravity.END)){
			mDrawerLayout.closeDrawers();
		}else{
			if(onBackPressedListener != null){
				onBackPressedListener.doBack();
			}else{
				if (getSupportFragmentManager().getBackStackEntryCount() == 1) {
					DialogFragment newFragment = MyAlertDialogFragment.newInstance( ALERT_CLOSE_APP , MyAlertDialogFragment.ARG_DIALOG_GENERAL, getString(R.string.stencil__dialog_exit), getString(R.string.stencil__dialog_sure_exit),  getString(android.R.string.ok), getString(android.R.string.no), null);
					showDialogOnTop(newFragment);
				} else {
					// popBackStackImmediate returns false when nothing was popped, for example
					// with an empty back stack, and that case also asks to exit.
					boolean something = getSupportFragmentManager().popBackStackImmediate();
					if(!something){
						DialogFragment newFragment = MyAlertDialogFragment.newInstance( ALERT_CLOSE_APP , MyAlertDialogFragment.ARG_DIALOG_GENERAL, getString(R.string.stencil__dialog_exit), getString(R.string.stencil__dialog_sure_exit),  getString(android.R.string.ok), getString(android.R.string.no), null);
						showDialogOnTop(newFragment);
					}
				}
			}
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// The toggle can be null, for example when a restored onCreate skipped the block that
		// builds it.
		if(mDrawerToggle != null){
			// Pass any configuration change to the drawer toggles
			mDrawerToggle.onConfigurationChanged(newConfig);
		}
	}

	@Override
    public void onCreate(Bundle savedInstanceState) {
    	
		super.onCreate(savedInstanceState);
		
        setContentView(R.layout.stencil__activity_main);
        View rootView = getWindow().getDecorView();

        // Works on the window's decor view, so it reaches every view of the layout just inflated.
        ValidatorUtils.getAllPopupEditTextFromView(rootView);

        leftDrawerLinearLayout = (LinearLayout) findViewById(R.id.left_drawer_layout);
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mLeftDrawerList = (ListView) findViewById(R.id.left_drawer);
        mRightDrawerList = (ListView) findViewById(R.id.right_drawer);
        headerLayout = (FrameLayout) findViewById(R.id.menu_header);

        // Three outcomes: unmounted storage switches to SDCardUnmountedActivity, an uninitialised
        // mobile library just finishes, and otherwise the menu is set up.
        if (!isMountedExternalStorage()) {
            // Close the activity if the storage is unmounted
            Intent intent = new Intent(this, SDCardUnmountedActivity.class);
            startActivity(intent);
            finish();
        } else if (!mobileLibraryManager.isInitialized()) {
            finish();
        } else {
            // -1 means no option; a null intent and a missing extra both leave it there, and both
            // cause the exception below.
            int initialItem = -1;
            Intent intent = getIntent();
            if(intent != null){
                initialItem = intent.getIntExtra(EXTRA_OPTION, -1);
            }
            if (initialItem == -1){
                throw new InvalidParameterException("Absent or invalid option value");
            }
            // A restored activity still needs its menu items before onStart runs.
            if (savedInstanceState != null && savedInstanceState.getBoolean(ARG_NEED_BY_RECREATED)) {
                // A restore only reloads the items, so that onStart has something to subscribe.
                items = factoryMenu.getItems(this);
            }
            // Fresh-launch path. The initial click, the poll dialog, the header, the drawer toggle
            // and the adapters are set up only here.
            if (savedInstanceState == null || !savedInstanceState.getBoolean(ARG_NEED_BY_RECREATED)) {

            	items = factoryMenu.getItems(this);
                // The option is used directly as a list index, so it must be below the number of
                // items; an option of 2 clicks and checks the third item.
                items.get(initialItem).click(this);
                items.get(initialItem).setChecked(true);
            	
                // Any non-null result from findPolls shows the poll dialog.
                boolean existPoll = pollsModule.findPolls() != null;
                if (existPoll) {
                    addPollsInTop();
                }

                // Custom menu header
                headerLayout.removeAllViews();
                headerLayout.addView(factoryMenu.getHeader(this));

                // Set the drawer toggle as the DrawerListener
                if(mDrawerLayout != null){
                    mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);
                    // Both description strings are app_name. Opening and closing either drawer
                    // rebuilds the options menu, and opening also hides the soft keyboard using
                    // the left list's window token.
                    mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.drawable.ic_menu_menu, R.string.app_name, R.string.app_name){
						@Override
						public void onDrawerClosed(View view) {
							invalidateOptionsMenu();
						}

						@Override
						public void onDrawerOpened(View drawerView) {
							InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
							if (imm != null) {
								imm.hideSoftInputFromWindow(mLeftDrawerList.getWindowToken(), 0);
							}
							invalidateOptionsMenu();
						}
                    };
                    mDrawerLayout.setDrawerListener(mDrawerToggle);
                }


                // A single adapter instance backs the left list and is handed to every item.
                MenuAdapter menuAdapter = new MenuAdapter(this, items);
                Iterator<MenuItem> it = items.iterator();
                MenuItem menuItem;
                while (it.hasNext()) {
                    menuItem = it.next();
                    menuItem.setAdapter(menuAdapter);
                }

                // Set the adapter left for the list view
                mDrawerItemClickListener.init(this, mDrawerLayout, items, mLeftDrawerList, initialItem);
                // The click listener was given the items and starting position before it is
                // attached to the list.
                mLeftDrawerList.setAdapter(menuAdapter);
                mLeftDrawerList.setOnItemClickListener(mDrawerItemClickListener);

                // The right drawer starts with no adapter until setCategoriesAdapter or
                // setMenuListRightAdapter fills it.
                mRightDrawerList.setDividerHeight(1);
                mRightDrawerList.setAdapter(null);

                // Locked closed, the drawers can't be opened by the user's swipe, but code can
                // still open and close them.
                mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            
                // The merchant check runs only for signed-in users and only when both the
                // cashCarry and verify_merchant_account flags are true.
                if(!isUserAnonymous() && getResources().getBoolean(R.bool.cashCarry)){
                	if(getResources().getBoolean(R.bool.verify_merchant_account)){
                		verifyMerchantAccount();
                	}
                }
				Button loginLogoutButton = (Button) findViewById(R.id.stencil__menu_login_button);
				// The button is optional in the layout. Its label is chosen once here, but the
				// click re-reads the anonymous state. Both messages use ALERT_LOGOUT, so OK always
				// leads to performLogOut.
				if(loginLogoutButton != null) {
					if (authenticatorService.isAnonymousUser()) {
						loginLogoutButton.setText(R.string.stencil__menu_login);
					} else {
						loginLogoutButton.setText(R.string.stencil__menu_logout);
					}
					loginLogoutButton.setOnClickListener(v -> {
						String message;
						if (authenticatorService.isAnonymousUser()) {
							message = getString(R.string.stencil_members_area_message);
						} else {
							message = getString(R.string.stencil_members_area_logout);
						}
						DialogFragment newFragment = MyAlertDialogFragment.newInstance( ALERT_LOGOUT , MyAlertDialogFragment.ARG_DIALOG_GENERAL, null, message, getString(android.R.string.ok), getString(android.R.string.cancel), null);
						showDialogOnTop(newFragment);
					});
				}

                try{
                    // If the lookup throws, menuBackground keeps its earlier value, and
                    // updateMenuBackground does nothing while it is null.
                    menuBackground = (BlurredImageView) findViewById(R.id.left_drawer_background);
                }catch(Exception e){
                    e.printStackTrace();
                }


            }
        }
    }

    /**
     * A pending notification action selects its menu position and then adds its screens in list
     * order. Pending notifications are cleared whether or not an action was found.
     */
    public void setUpNotificationAction() {

        NotificationAction notificationAction = NotificationMessageManager.getNotificationAction();

        if (notificationAction != null) {

            mDrawerItemClickListener.selectItem(notificationAction.getPositionMenu());

            for (Fragment fragment : notificationAction.getSequencesScreen()) {
                addFragment(fragment);
            }
        }

        NotificationMessageManager.clearAll();
    }

    /**
     * The call is skipped when there is no background view or no file at the path; each new image
     * gets a radius of 1.
     */
    public void updateMenuBackground(String path){

        if(menuBackground != null){
            File f = new File(path);

            if (f.exists()) {
                menuBackground.setImageURI(Uri.fromFile(f));
                menuBackground.setRadius(1f);
            }
        }

    }

   
    /**
     * Any other id, such as ALERT_DELETE or ALERT_LOGIN, does nothing here.
     */
    @Override
	public void onPositiveClick( int id) {

		if (id == ALERT_LOGOUT) {
			performLogOut();
		}else if (id == ALERT_CLOSE_APP) {

			// Metadata may name another splash class, with SplashActivity as the fallback.
			// NEW_TASK with CLEAR_TASK empties the task before the splash starts, and the
			// "CLEAR_STACK" action is there for the receiving activity to read.
			Intent intent = loadActivityFromMetadata(this, "com.nordenia.stencil.SplashActivityClass");
			if (intent == null) {
				intent = new Intent(this, SplashActivity.class);
			}

			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			intent.setAction("CLEAR_STACK");
			startActivity(intent);
			finish();
		}

	}

	public void performLogOut(){
		// The logout work runs on a background thread while a progress dialog is shown.
		new LogoutTask().execute();
	}

	@Override
	public void onNegativeClick(int id) {
	}

	@Override
	public void onHelpClick(int id) {
	}

	/**
	 * Only the left drawer is closed; an open right drawer stays open.
	 */
	public void closeDrawer() {
		if(mDrawerLayout != null){
			mDrawerLayout.closeDrawer(leftDrawerLinearLayout);
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Sync the toggle state after onRestoreInstanceState has occurred.
		if(mDrawerToggle != null){
			// Runs after onRestoreInstanceState, so the indicator matches whether the drawer was
			// restored open.
			mDrawerToggle.syncState();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// Orientation is set on every resume: sensor landscape on tablets and portrait otherwise.
		if(isTablet()){
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		}else{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		
		// Header and items are rebuilt on every resume, so changes such as login state show up
		// after returning to this screen.
		reloadMenuHeader();
		reloadMenuItems();
		reloadMenuButtons();
	}
	
	/**
	 * Stored as true by every onSaveInstanceState; onCreate reads it to skip first-launch setup
	 * after a restore.
	 */
	private static final String ARG_NEED_BY_RECREATED = "recreated";
	
	@Override
    protected void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);
    	outState.putBoolean(ARG_NEED_BY_RECREATED, true);
    }
	
	@Override
	protected void onStart() {
		super.onStart();
		// An uninitialised library finishes this screen. With no menu built, the session is ended
		// and the login screen opened; otherwise every item is subscribed before the start is
		// tracked.
		if (!mobileLibraryManager.isInitialized()) {
            LOG.info("relaunch");
            finish();
        }else{
            if (items != null) {
                Iterator<MenuItem> it = items.iterator();
                MenuItem item;
                while (it.hasNext()) {
                    item = it.next();
                    item.subscribe();
                }
            }else{
                logout();
            }
            mobileLibraryManager.trackActivityStart(this);
        }
	}


    /**
     * Unlike LogoutTask, this runs on the calling thread, uses the factory singleton and keeps the
     * anonymous info and saved GUID; on LeapException it only logs the error and stays on this
     * screen.
     */
    private void logout(){
        try {
            ProfileService profileService = MobileLibraryFactory.getInstance().getProfileService();
            profileService.logout();

            Intent intent = loadActivityFromMetadata(this, "com.nordenia.stencil.LoginClass");
            if (intent == null) {
                intent = new Intent(this, LoginActivity.class);
            }

            startActivity(intent);
            finish();

        } catch (LeapException e) {
            LOG.error("logout()", e);
        }
    }


	@Override
	protected void onStop() {
		super.onStop();
		if (!mobileLibraryManager.isInitialized()) {
            LOG.info("relaunch");
            finish();
        }else {
            // Mirrors onStart, so items stay subscribed only while the activity is started.
            if (items != null) {
                Iterator<MenuItem> it = items.iterator();
                MenuItem item;
                while (it.hasNext()) {
                    item = it.next();
                    item.unsubscribe();
                }
            }
            mobileLibraryManager.trackActivityStop(this);
        }
	}

	@Override
	public void lockApp() {
		super.lockApp();
		Log.i("@@@MainActivity", "lockApp...");
		// The unlock screen opens only for signed-in users who have not set rememberMePin, with
		// SessionExpired set to true. This activity is not finished, so it stays beneath the
		// unlock screen.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(application);
		boolean mRemeberMyPin = prefs.getBoolean("rememberMePin", false);

		if ((!mRemeberMyPin) && (!isUserAnonymous())) {
			Intent intent = loadActivityFromMetadata(this, "com.nordenia.stencil.UnlockActivity");
			if (intent == null) {
				intent = new Intent(this, UnlockActivity.class);
			}
			intent.putExtra("SessionExpired", true);
			startActivity(intent);
		}
	}
	
	/**
	 * onPreExecute shows progress on the UI thread. doInBackground logs out, clears anonymous
	 * settings and the saved GUID, and returns the login intent. onPostExecute then either starts
	 * login and finishes, or shows the error while staying here.
	 */
	public class LogoutTask extends AsyncTask<Void, Void, Intent> {

		/**
		 * progress is set and dismissed only on the UI thread. errors and leapException are
		 * written in the background and read in onPostExecute.
		 */
		private DialogFragment progress;
		private LeapException leapException;
		private boolean errors;
		@Override
		protected void onPreExecute() {
			progress = MyProgressDialogFragment.newInstance("");
			showDialogOnTop(progress);
		}
		
		@Override
		protected Intent doInBackground(Void... params) {
			Intent intent = null;
			try {
		    	
		    	ProfileService profileService = mobileLibraryManager.getProfileService();
	    		profileService.logout();

                settingsManager.setAnonymousInfo(null);
                // An empty string replaces the stored GUID.
                new UserDataUtil(getApplicationContext()).saveGuid("");
                intent = loadActivityFromMetadata(MainActivity.this, "com.nordenia.stencil.LoginClass");
	    		if (intent == null) {
	    			intent = new Intent(MainActivity.this, LoginActivity.class);
	    		}
	    		
			} catch (LeapException e) {
				errors = true;
				leapException = e;
				intent = null;
			}
			return intent;
		}
		
		@Override
		protected void onPostExecute(Intent result) {
			dismissDialogOnTop(progress);
			// Without errors, this activity finishes even if no intent came back.
			if (!errors) {
				if (result != null) {
					startActivity(result);
				}
				finish();
			} else {
				String errorTitle = getString(R.string.stencil__dialog_alert_title); 
				// The alert is built from the caught exception, with a fixed title and OK button.
				DialogFragment newFragment = MyAlertDialogFragment.newInstance(leapException, errorTitle, getString(android.R.string.ok));
				showDialogOnTop(newFragment);
			}
		}
	}
	
	/**
	 * The merchant dialog is shown only when the profile has neither extension. A LeapException is
	 * printed and no dialog is shown.
	 */
	private void verifyMerchantAccount() {
		try {			
			Profile currentProfile = mobileLibraryManager.getProfileService().getCurrentProfile();
			ExtensionVO isUserMerchant = authenticatorService.getExtension(currentProfile, EXTENSION_USER_MERCHANT_ACCOUNT);
			if(isUserMerchant == null){
				ExtensionVO hasRequestMerchant = authenticatorService.getExtension(currentProfile, EXTENSION_REQUEST_MERCHANT_ACCOUNT);
				if(hasRequestMerchant == null){
					DialogFragment fragment =  MerchantAlertDialogFragment.newInstance();
					showDialogOnTop(fragment);
				}
			}
		} catch (LeapException leapException) {
			leapException.printStackTrace();
		}
    }

	public void reloadMenuHeader() {

		// Custom menu header
		headerLayout.removeAllViews();
		// Each call replaces the header with a freshly built view.
		headerLayout.addView(factoryMenu.getHeader(this));
	}

	public void reloadMenuItems() {

		// Old items are unsubscribed before being replaced, so their listeners do not pile up.
		if (items != null) {
			for (MenuItem item : items) {
				item.unsubscribe();
			}
		}
		items = factoryMenu.getItems(this);

		// The last clicked position must be a valid index in the rebuilt list, or get throws.
		items.get(mDrawerItemClickListener.getLastClickedPosition()).setChecked(true);

		MenuAdapter menuAdapter = new MenuAdapter(this, items);
		Iterator<MenuItem> it = items.iterator();
		MenuItem menuItem;
		while (it.hasNext()) {
			menuItem = it.next();
			menuItem.setAdapter(menuAdapter);
		}

		// Set the adapter left for the list view
		mDrawerItemClickListener.init(this, mDrawerLayout, items, mLeftDrawerList, mDrawerItemClickListener.getLastClickedPosition());
		// The listener is reset to the new items but keeps the last clicked position, so the
		// selection survives the rebuild.
		mLeftDrawerList.setAdapter(menuAdapter);
		mLeftDrawerList.setOnItemClickListener(mDrawerItemClickListener);

		// An empty list has nothing to subscribe.
		if(!items.isEmpty()){
			Iterator<MenuItem> itemIt = items.iterator();
			MenuItem item;
			while (itemIt.hasNext()) {
				item = itemIt.next();
				item.subscribe();
			}
		}

	}

	/**
	 * Does nothing here; onResume calls it after reloading the header and items.
	 */
	public void reloadMenuButtons() {
	}

}
