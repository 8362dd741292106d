/*
 * Provides a shared base activity that records the most recently created, resumed or paused
 * instance in a static field, so static helpers and background callbacks can show dialogs and swap
 * fragments on whichever screen is current. The lifecycle callbacks keep that field and two flags,
 * created and visible, in step. showDialogOnTop and dismissDialogOnTop read those flags to choose
 * commits that tolerate state loss once the activity is no longer visible. onCreate sends the user
 * to SplashActivity until the library manager is initialized, and onResume attaches the manager to
 * this activity and logs a push-opened event once for each stored flag. verifyUser starts a
 * repeating timer that calls validateMembers, whose response can raise a logout alert, and further
 * helpers put fragments in the content frame, load branding images and resolve activities declared
 * in the manifest.
 */
package com.nordenia.stencil.lib.ui.fragment;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentBackStackStateManager;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;

import com.google.gson.Gson;
import com.google.inject.Inject;
import com.nordenia.invitation.InvitationFragment;
import com.nordenia.invitation.ValidateInvitationDialog;
import com.nordenia.leaplibrary.api.MobileLibraryManager;
import com.nordenia.leaplibrary.impl.MobileLibraryManagerImpl;
import com.nordenia.networkbuilder.ui.tasks.MessengerTask;
import com.nordenia.networkbuilder.ui.tasks.TaskListener;
import com.nordenia.partyplanning.core.checkout.CheckOutCartFragment;
import com.nordenia.partyplanning.core.entity.PPValidateMember;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.buy.PurchaseDialogFragment;
import com.nordenia.stencil.lib.core.authenticator.AuthenticatorService;
import com.nordenia.stencil.lib.core.commons.CommonsService;
import com.nordenia.stencil.lib.core.director.TTAHelper;
import com.nordenia.stencil.lib.core.utils.FeedUtil;
import com.nordenia.stencil.lib.ui.activity.SplashActivity;
import com.nordenia.stencil.lib.ui.interfaces.IMenuActivity;
import com.nordenia.stencil.lib.ui.menu.MenuItem;
import com.nordenia.stencil.lib.ui.util.Utils;

import java.io.File;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import roboguice.activity.RoboFragmentActivity;

import ru.egslava.blurredview.BlurredImageView;

// Extend RoboFragmentActivity instead of FragmentActivity for inject capability.
public abstract class BaseFragmentActivity extends RoboFragmentActivity implements
        IMenuActivity, MobileLibraryManagerImpl.TimeOutListener {

    /**
     * Request code given to MyAlertDialogFragment by both alerts in validateMembers: the error
     * alert and the inactive-account alert.
     */
    public static final int ALERT_LOGOUT_VALIDATE_USER = 100;

    protected BlurredImageView menuBackground;

    protected Toolbar mToolbar;

    protected DrawerLayout mDrawerLayout;
    protected ListView mLeftDrawerList;
    protected ListView mRightDrawerList;
    protected ActionBarDrawerToggle mDrawerToggle;

    protected List<MenuItem> items;

    /**
     * True from the end of onCreate until onDestroy; showDialogOnTop uses it to decide whether a
     * hidden activity may still commit a dialog.
     */
    private boolean activityIsCreated;
    /**
     * True between onResume and onPause; while true, fragment transactions can be committed
     * normally.
     */
    private boolean activityIsVisible;
    /**
     * Shared by every subclass instance; it is set in onCreate, onResume and onPause, and cleared
     * in onDestroy only by the instance it points to, so it holds the latest such instance.
     */
    private static BaseFragmentActivity currentActivity;

    @Inject
    protected MobileLibraryManager mobileLibraryManager;
    @Inject
    protected AuthenticatorService authenticatorService;
    @Inject
    protected CommonsService commonModuleManager;
    @Inject
    protected Application application;

    @Inject
    protected TTAHelper ttaService;

    // To notify external storage state
    private BroadcastReceiver mUnmountReceiver = null;

    protected FrameLayout headerLayout;

    /**
     * Created when the activity is constructed, so it is bound to that thread's looper and the
     * verifyUser runnable runs there.
     */
    final Handler mHandler = new Handler();

    /**
     * Applied in onResume and removed in onPause, so it is active only while the activity is in
     * the foreground.
     */
    private FragmentBackStackStateManager mFragmentBackstackStateManager = new FragmentBackStackStateManager();

    public static boolean hasActiveActivity() {
        // An activity of this kind has been created and the current one is not yet destroyed.
        return currentActivity != null;
    }

    /**
     * Held here so a fragment can register itself and be retrieved through the getter; a setter
     * call replaces any earlier listener.
     */
    protected CheckOutCartFragment.OnBackPressedListener onBackPressedListener;

    /**
     * Static entry point that works without an activity reference; it does nothing when no
     * instance is recorded.
     */
    public static void notifyPurchase() {
        if (currentActivity != null) {
            // Create and show the dialog.
            DialogFragment newFragment = new PurchaseDialogFragment();
            // The transaction is put on the back stack, so a back press pops it and closes the
            // dialog.
            FragmentTransaction ft = currentActivity.getSupportFragmentManager()
                    .beginTransaction().addToBackStack(null);
            newFragment.show(ft, null);
        }
    }

    public static void notifyUpdatePriceDialog() {
        if (currentActivity != null) {
            DialogFragment newFragment = UpdatePriceDialogFragment.newInstance();
            FragmentTransaction ft = currentActivity.getSupportFragmentManager()
                    .beginTransaction().addToBackStack(null);
            newFragment.show(ft, null);
        }
    }

    /**
     * The listener resolves currentActivity when the invitation action fires, not when the dialog
     * is built, so the fragment goes to whichever activity is current at that moment.
     */
    public static void checkInviation(String partyId) {
        if (currentActivity != null) {
            ValidateInvitationDialog newFragment = ValidateInvitationDialog.getInstance(partyId);
            newFragment.setListener(new ValidateInvitationDialog.OnInvitationListener() {

                @Override
                public void onActionInvitation() {
                    Fragment fragment = new InvitationFragment();
                    Bundle args = new Bundle();
                    args.putBoolean("fromShopFactor", true);
                    args.putBoolean("fromMenu", false);
                    fragment.setArguments(args);
                    // replaceFragment clears the whole back stack first, so back does not return
                    // to the screen the dialog was opened from.
                    currentActivity.replaceFragment(fragment);
                }
            });
            FragmentTransaction ft = currentActivity.getSupportFragmentManager()
                    .beginTransaction().addToBackStack(null);
            newFragment.show(ft, null);

        }
    }

    /**
     * Each call starts its own repeating chain; the first check runs one full period after the
     * call, not at once.
     */
    public void verifyUser() {
        long timerVerifyUser;
        // The resource holds a count of hours, converted here to milliseconds; for example a value
        // of "2" gives 2 * 1000 * 60 * 60 = 7,200,000 ms.
        timerVerifyUser = Integer.valueOf(application.getString(R.string.TIME_VERIFY_USER))
                * 1000 * 60 * 60;

        mHandler.postDelayed(new Runnable() {

            @Override
            public void run() {
                // The chain reposts itself only while some instance is recorded; once the last one
                // is destroyed, this run neither validates nor reschedules, so the timer stops.
                if (hasActiveActivity()) {
                    Log.d("TEST", "VERIFY USER");
                    SharedPreferences sharedPreferences = PreferenceManager
                            .getDefaultSharedPreferences(application);
                    // Members are checked only when the remember-me PIN option is stored;
                    // otherwise this run just waits for the next period.
                    boolean rememberMe = sharedPreferences.getBoolean("rememberMePin", false);
                    if (rememberMe) {
                        // Call service to verify user
                        validateMembers();
                    }

                    mHandler.postDelayed(this, timerVerifyUser);
                }
            }
        }, timerVerifyUser);
    }

    /**
     * Sends the current member id as a PPValidateMember request and, if the reply carries an error
     * message or an Inactive status, shows a logout alert on the current activity.
     */
    public void validateMembers() {
        JSONObject jsonObject = new JSONObject();
        try {
            String memberId = Utils.getCurrentMemberId(application, mobileLibraryManager);
            jsonObject.put("MemberId", memberId);
            // The task gets the static currentActivity as its context rather than this instance,
            // and onError ignores failed requests.
            MessengerTask.execute(currentActivity, new TaskListener() {

                @Override
                public void onError(String taskName, Exception error) {
                }

                @Override
                public void onResponse(String taskName, String response) {

                    // Replies for any other task name are ignored.
                    if (taskName.equals("PPValidateMember")) {
                        Gson gson = new Gson();
                        PPValidateMember ppValidateMember = gson.fromJson(response,
                                PPValidateMember.class);
                        // An error message takes precedence, so the Status field is read only when
                        // no non-empty error message is present.
                        if (ppValidateMember.Error != null && ppValidateMember.Error.Message != null
                                && !ppValidateMember.Error.Message.isEmpty()) {

                            // getString resolves against this activity's resources, even if the
                            // dialog is shown on another instance.
                            String errorTitle = getString(R.string.stencil__dialog_alert_title);

                            DialogFragment dialog = MyAlertDialogFragment.newInstance(null,
                                    ALERT_LOGOUT_VALIDATE_USER, ppValidateMember.Error, errorTitle,
                                    getString(android.R.string.ok));
                            // Shown on whichever activity is current when the response arrives,
                            // which may not be this one, or on none once all are destroyed.
                            if (BaseFragmentActivity.currentActivity != null) {
                                BaseFragmentActivity.currentActivity.showDialogOnTop(dialog);
                            }
                        } else if (ppValidateMember.Status.equals("Inactive")) {
                            // Inactive account
                            String title = getString(R.string.stencil__dialog_alert_title);
                            // Builds a local error object so the inactive case can reuse the same
                            // alert dialog and request code as the server error case.
                            com.nordenia.partyplanning.core.entity.Error error = new com.nordenia.partyplanning.core.entity.Error();
                            error.ErrorCode = "0";
                            error.Message = getString(R.string.inactive_accout_message);
                            DialogFragment dialog = MyAlertDialogFragment.newInstance(null,
                                    ALERT_LOGOUT_VALIDATE_USER, error, title,
                                    getString(android.R.string.ok));
                            if (BaseFragmentActivity.currentActivity != null) {
                                BaseFragmentActivity.currentActivity.showDialogOnTop(dialog);
                            }
                        }
                    }
                }

                @Override
                public void onDialogShow(DialogFragment newFragment) {
                }

                @Override
                public void onDialogDismis(DialogFragment newFragment) {
                }

            }, jsonObject.toString(), "PPValidateMember");
        } catch (JSONException e) {
            // A JSON failure is only printed, and no request is sent.
            e.printStackTrace();
        }
    }

    /*
     * Load the activity from AndroidManifest metadata
     */
    public static Intent loadActivityFromMetadata(Context context, String metadataKey) {

        // Stays null when the context is null, the package cannot be found, there is no metadata,
        // or the key is absent; callers must handle a null result.
        Intent intent = null;
        ApplicationInfo ai = null;
        if (context != null) {

            try {
                ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            } catch (PackageManager.NameNotFoundException e) {
                return intent;
            }

            if (null != ai && null != ai.metaData) {


                String activity = ai.metaData.getString(metadataKey);
                if (activity != null) {
                    intent = new Intent(Intent.ACTION_MAIN);
                    // The metadata value is used as a class name inside this application's
                    // package, paired with ACTION_MAIN.
                    intent.setComponent(new ComponentName(context.getApplicationContext(), activity));
                }
            }
        }

        return intent;
    }


    public CheckOutCartFragment.OnBackPressedListener getOnBackPressedListener() {
        return onBackPressedListener;
    }

    public void setOnBackPressedListener(CheckOutCartFragment.OnBackPressedListener onBackPressedListener) {
        this.onBackPressedListener = onBackPressedListener;
    }

    /**
     * Pops up to and including the first back stack entry, which empties the stack; popBackStack
     * is asynchronous, so the pop runs on a later frame.
     */
    public void initialFragment() {
        FragmentManager fm = getSupportFragmentManager();
        if (fm.getBackStackEntryCount() > 0) {

            fm.popBackStack(fm.getBackStackEntryAt(0).getId(),
                    FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("BaseFragmentActivity", "onCreate -  " + getClass().getName());
        // If configuration is not loaded, start SplashActivity.

        if (!mobileLibraryManager.isInitialized()
                && !(this instanceof SplashActivity)) {
            // finish() does not end this method, so the lines below still record this instance as
            // current until its onDestroy.
            Intent intent = new Intent(this, SplashActivity.class);
            startActivity(intent);
            finish();
        }

        currentActivity = this;
        activityIsCreated = true;
    }

    /**
     * The toolbar is looked up after each layout is set, so it is null when the layout has no
     * R.id.toolbar view.
     */
    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.i("BaseFragmentActivity", "onStart -  " + getClass().getName());
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.i("BaseFragmentActivity", "onResume -  " + getClass().getName());
        // The manager gets the application context, so it does not keep this activity alive; this
        // instance becomes its timeout listener.
        mobileLibraryManager.setContext(getApplicationContext());
        mobileLibraryManager.setTimeoutListener(this);
        activityIsVisible = true;
        currentActivity = this;
        mFragmentBackstackStateManager.apply(getSupportFragmentManager());

        Bundle extras = getIntent().getExtras();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(application);
        // The flag is stored elsewhere when a push notification launches or wakes the app; it is
        // read here in every subclass's onResume.
        final boolean fromPush = prefs.getBoolean("FROM_PUSH", false);
        // A push that opens the splash screen counts as an app launch, and a push that resumes any
        // other screen counts as a wake-up.
        if (fromPush) {
            if (this instanceof SplashActivity) {
                sentTTAFromPush("OpenApp");
            } else {
                sentTTAFromPush("WakeUp");
            }

            // Disable flag
            SharedPreferences.Editor prefEditor = prefs.edit();
            // Clearing the flag means only the first resume after a push is logged; commit()
            // writes synchronously before onResume returns.
            prefEditor.putBoolean("FROM_PUSH", false);
            prefEditor.commit();
        }
    }

    protected void sentTTAFromPush(String action) {
        Log.i("BaseFragmentActivity", "fromPush -  " + action);
        // For example, action "WakeUp" gives the detail string "TapOnPush=WakeUp".
        String detailActionParams = "TapOnPush=" + action;

        ttaService.sendLog("PushNotification", "", "", detailActionParams, "", "");
    }

    @Override
    protected void onPause() {
        // Removed before super.onPause, while the fragment manager is still fully active.
        mFragmentBackstackStateManager.remove(getSupportFragmentManager());
        super.onPause();
        Log.i("BaseFragmentActivity", "onPause -  " + getClass().getName());
        activityIsVisible = false;
        // A paused instance stays current, so static helpers and the verifyUser timer keep
        // targeting it until another activity is created or resumed.
        currentActivity = this;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.i("BaseFragmentActivity", "onDestroy -  " + getClass().getName());
        activityIsCreated = false;
        // Another instance may already have become current in its own onCreate or onResume, so
        // this one clears the field only if it is still the recorded instance.
        if (currentActivity == this) {
            currentActivity = null;
        }
        // Unregisters the media receiver if one was registered, and nulls it so the lookup cannot
        // run twice.
        if (mUnmountReceiver != null) {
            unregisterReceiver(mUnmountReceiver);
            mUnmountReceiver = null;
        }
    }

    @Override
    public DrawerLayout getDrawerLayout() {
        return mDrawerLayout;
    }

    /**
     * Adds the dialog without a container and without a back stack entry, so back pressing is left
     * to the dialog itself.
     */
    public final void showDialogOnTop(DialogFragment dialog) {
        // A dialog that is already added is left alone, so calling this twice with the same
        // instance adds it once.
        if (!dialog.isAdded()) {
            FragmentTransaction ft = getSupportFragmentManager()
                    .beginTransaction().add(dialog, null);
            // While visible, a normal commit is allowed; after onPause the saved state may already
            // be written, and a plain commit could throw IllegalStateException.
            if (activityIsVisible) {
                ft.commit();
            } else if (activityIsCreated) {
                // After onDestroy neither branch runs and the transaction is dropped, so the
                // dialog is not shown.
                ft.commitAllowingStateLoss();
            }
        }
    }

    protected final void dismissDialogOnTop(DialogFragment dialog) {
        // Follows the same rule as showDialogOnTop: dismissing while hidden uses the variant that
        // tolerates state loss.
        if (activityIsVisible) {
            dialog.dismiss();
        } else {
            dialog.dismissAllowingStateLoss();
        }
    }

    @SuppressLint("NewApi")
    private void registerExternalStorageListener() {
        // Below API 9 the removability check does not exist, so removable storage is assumed and
        // the receiver is always wanted.
        boolean needsReceiver = Build.VERSION.SDK_INT >= 9
                ? Environment.isExternalStorageRemovable() : true;

        // The null check keeps repeated calls from registering a second receiver; onDestroy
        // unregisters the single one.
        if (mUnmountReceiver == null && needsReceiver) {
            mUnmountReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();
                    // An eject reports true and a mount reports false to
                    // notifyExternalStorageChange; other actions cannot arrive through this
                    // filter.
                    if (action.equals(Intent.ACTION_MEDIA_EJECT)) {
                        notifyExternalStorageChange(true);
                    } else if (action.equals(Intent.ACTION_MEDIA_MOUNTED)) {
                        notifyExternalStorageChange(false);
                    }
                }
            };
            IntentFilter iFilter = new IntentFilter();
            iFilter.addAction(Intent.ACTION_MEDIA_EJECT);
            iFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
            // Media broadcasts carry a file: URI, and an IntentFilter with no data scheme does not
            // match intents that have data.
            iFilter.addDataScheme("file");
            registerReceiver(mUnmountReceiver, iFilter);
        }
    }

    /**
     * Empty hook that subclasses override to react to storage changes reported by the receiver.
     */
    protected void notifyExternalStorageChange(boolean ejected) {
    }

    protected boolean isMountedExternalStorage() {
        String state = Environment.getExternalStorageState();
        // Only a fully mounted, writable state counts; read-only or any other state returns false.
        return (Environment.MEDIA_MOUNTED.equals(state));
    }

    public boolean isTablet() {
        // The mask keeps only the size bits; LARGE and XLARGE compare at or above LARGE, so a
        // large screen (3) returns true and a normal one (2) returns false.
        return (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * Empty implementation of the IMenuActivity method; subclasses that need locking override it.
     */
    @Override
    public void lockApp() {

    }

    @Override
    public Toolbar getToolBar() {
        return mToolbar;
    }

    /**
     * Show the fragment in the content frame, keeping the previous one on the back stack.
     *
     * @param fragment The fragment you want to add
     */
    public void addFragment(Fragment fragment) {
        FragmentManager fm = getSupportFragmentManager();
        // replace removes the current fragment from the frame, and back restores it because the
        // transaction is on the back stack.
        fm.beginTransaction().replace(R.id.content_frame, fragment).addToBackStack(null).commit();
    }

    /**
     * Unlike addFragment, this adds on top of the fragments already in the frame, so the earlier
     * one stays attached beneath the new one.
     */
    public void addFragment2(Fragment fragment) {
        FragmentManager fm = getSupportFragmentManager();
        fm.beginTransaction().add(R.id.content_frame, fragment).addToBackStack(null).commit();
    }

    public void addFragmentWithAnimation(@NonNull Fragment fragment) {
        FragmentManager fm = getSupportFragmentManager();
        // The four animations are enter, exit, pop-enter and pop-exit, so back plays the slide in
        // the opposite direction.
        fm.beginTransaction()
                .setCustomAnimations(R.anim.slide_left_in, R.anim.slide_left_out,
                        R.anim.slide_right_in, R.anim.slide_right_out)
                .replace(R.id.content_frame, fragment)
                .addToBackStack(null)
                .commit();
    }

    public void replaceFragmentWithAnimation(@NonNull Fragment fragment) {
        FragmentManager fm = getSupportFragmentManager();
        // Pops the whole back stack synchronously, so the new transaction below becomes the only
        // back stack entry.
        if (fm.getBackStackEntryCount() > 0) {
            fm.popBackStackImmediate(fm.getBackStackEntryAt(0).getId(),
                    FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
        fm.beginTransaction()
                .setCustomAnimations(R.anim.slide_left_in, R.anim.slide_left_out,
                        R.anim.slide_right_in, R.anim.slide_right_out).addToBackStack(null)
                .replace(R.id.content_frame, fragment).commit();
    }

    /**
     * Replace the previous fragment with the fragment you passed in.
     *
     * @param fragment The fragment you want to show.
     */
    public void replaceFragment(Fragment fragment) {
        FragmentManager fm = getSupportFragmentManager();
        // The immediate pop finishes before the new commit, leaving one back stack entry; back
        // then undoes this replace, not earlier screens.
        if (fm.getBackStackEntryCount() > 0) {
            fm.popBackStackImmediate(fm.getBackStackEntryAt(0).getId(),
                    FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
        fm.beginTransaction().addToBackStack(null).replace(R.id.content_frame, fragment)
                .commit();
    }

    /**
     * Clear the back stack and show the fragment under the given tag.
     *
     * @param fragment The fragment you want to show.
     * @param tag      The tag for the fragment.
     */
    public void replaceFragment(Fragment fragment, String tag) {
        // Unlike the one-argument overload, the new fragment is not put on the back stack, and the
        // pop is queued rather than run at once.
        FragmentManager fm = getSupportFragmentManager();
        if (fm.getBackStackEntryCount() > 0) {
            fm.popBackStack(fm.getBackStackEntryAt(0).getId(),
                    FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
        // The tag lets callers find this fragment later with findFragmentByTag.
        fm.beginTransaction().replace(R.id.content_frame, fragment, tag).commit();
    }

    public boolean isUserAnonymous() {

        return authenticatorService.isAnonymousUser();
    }

    /**
     * View.setBackground exists only from Jelly Bean (API 16), which the annotation marks.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    protected void setBackground(View view) {

        String configFeedPrefix = application.getString(R.string.FEED_PREFIX);
        // The brand feed id comes from the configured prefix plus "_Brand"; setLoginIcon derives
        // the same id.
        String brandFeedId = FeedUtil.name2Id(configFeedPrefix + "_Brand");

        // Load login background
        String path = commonModuleManager.getLoginBackground(brandFeedId);
        // If no path is returned or the file is missing, the view keeps its current background.
        if (path != null && view != null) {
            File image = new File(path);

            if (view != null && image.exists()) {

                final Drawable drawable = Drawable.createFromPath(image.getAbsolutePath());
                view.setBackground(drawable);
            }
        }

    }

    /**
     * A null view makes this method do nothing; otherwise the icon loads only if its file exists,
     * and visibility is set either way.
     */
    protected void setLoginIcon(ImageView imageViewLoginIcon) {
        if (imageViewLoginIcon != null) {
            String configFeedPrefix = application.getString(R.string.FEED_PREFIX);
            String brandFeedId = FeedUtil.name2Id(configFeedPrefix + "_Brand");

            // Load login icon
            String path = commonModuleManager.getLoginIcon(brandFeedId);
            if (path != null) {
                File image = new File(path);

                if (image.exists()) {
                    Bitmap bitmap = BitmapFactory.decodeFile(image.getAbsolutePath());
                    imageViewLoginIcon.setImageBitmap(bitmap);
                }
            }
            // Hide the logo when the configuration asks for it
            boolean hideLoginLogo = getResources().getBoolean(R.bool.STENCIL_HIDE_LOGIN_LOGO);
            // Visibility comes only from the boolean resource, so the view can be shown even when
            // no image was loaded into it.
            if (hideLoginLogo) {
                imageViewLoginIcon.setVisibility(View.GONE);
            } else {
                imageViewLoginIcon.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Subclasses override this to name their section.
     */
    protected String getSectionId() {
        return "";
    }

    /**
     * Lets other code check whether this instance is between onResume and onPause before
     * committing fragment work.
     */
    public boolean isActivityIsVisible() {
        return activityIsVisible;
    }

}
