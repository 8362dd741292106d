/*
 * Shows a splash screen, gets runtime permissions, starts the DirectorService in the background
 * and then opens the next screen. onCreate handles the close-app action and locks orientation.
 * onStart stores a default remember-me time once and then either asks for permissions or calls
 * startOnce. Permission results come back through onRequestPermissionsResult, which asks for the
 * next missing group, starts StartTask when nothing is missing, or exits the process on any
 * denial. StartTask blocks until the director reports success or failure, holds the splash, and
 * onPostExecute picks the login, first-time or anonymous-signup path from resource flags and local
 * subscriber data.
 */
package com.nordenia.stencil.lib.ui.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.inject.Inject;
import com.nordenia.leaplibrary.api.ProfileService;
import com.nordenia.leaplibrary.api.vo.SubscriberInfoVO;
import com.nordenia.leaplibrary.api.vo.SubscriberInfoVOList;
import com.nordenia.leaplibrary.commons.error.LeapError;
import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.partyplanning.core.entity.TimeUnlock;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.director.DirectorService;
import com.nordenia.stencil.lib.core.director.callback.StartCallback;
import com.nordenia.stencil.lib.ui.authenticator.AnonymousSignupOrLoginTask;
import com.nordenia.stencil.lib.ui.authenticator.LoginActivity;
import com.nordenia.stencil.lib.ui.fragment.BaseFragmentActivity;
import com.nordenia.stencil.lib.ui.gallery3d.utils.CacheManager;
import com.nordenia.stencil.lib.ui.util.DialogUtil;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import static android.Manifest.permission.READ_CONTACTS;
import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.RECORD_AUDIO;
import static android.Manifest.permission.WRITE_CONTACTS;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

/**
 * Implements DialogListener so that AnonymousSignupOrLoginTask shows and dismisses its dialogs
 * through this activity's showDialogOnTop and dismissDialogOnTop.
 */
public class SplashActivity extends BaseFragmentActivity implements AnonymousSignupOrLoginTask.DialogListener {

    @Inject
    private DirectorService director;

    /**
     * Action string checked in onCreate; an intent carrying it finishes this activity and ends the
     * whole process.
     */
    public static final String CLEAR_STACK_AND_CLOSE_APP = "CLEAR_STACK";

    @Inject
    private Application application;

    /**
     * Request codes passed to requestPermissions; onRequestPermissionsResult does not branch on
     * them and judges each result only by its grant array.
     */
    private final static int ALL_PERMISSION = 1;
    private static final int STORAGE_PERMISSION = 2;
    private static final int PHONE_STATE_PERMISSION = 3;
    private static final int PERMISSION_REQUEST_CONTACT = 4;
    private static final int PERMISSION_REQUEST_AUDIO_RECORD = 5;
    /**
     * Only built in requestPermissions, for the rationale dialog.
     */
    AlertDialog.Builder alertDialogBuilder;
    /**
     * Set to true only by startOnce and never reset, so one activity instance runs StartTask at
     * most once although onStart runs on every return to the foreground.
     */
    private boolean startTaskLaunched = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.stencil__splash);

        String intentAction = getIntent().getAction();
        // Close the whole application when started with the clear-stack action
        if(intentAction != null){
            if(intentAction.equals(CLEAR_STACK_AND_CLOSE_APP)){
                finish();
                System.exit(0);
            }
        }

        // Tablets that are not strictly portrait (landscape or square) are locked to sensor
        // landscape, and portrait tablets keep free rotation; phones are always locked to
        // portrait.
        if(isTablet()){
            if(getScreenOrientation() != Configuration.ORIENTATION_PORTRAIT){
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            }
        }else{
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    /**
     * Get the screen orientation.
     * @return the orientation as a {@link Configuration} orientation constant
     */
    private int getScreenOrientation()
    {
        // The sizes are compared in pixels: for example 1080x1920 gives portrait, 1920x1080 gives
        // landscape, and equal sides give square.
        Display getOrient = getWindowManager().getDefaultDisplay();
        int orientation;
        if(getOrient.getWidth()==getOrient.getHeight()){
            orientation = Configuration.ORIENTATION_SQUARE;
        } else{
            if(getOrient.getWidth() < getOrient.getHeight()){
                orientation = Configuration.ORIENTATION_PORTRAIT;
            }else {
                orientation = Configuration.ORIENTATION_LANDSCAPE;
            }
        }
        return orientation;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs before the permission check on every onStart, but only writes when the preference
        // is still missing.
        setTimeDoInBackground();

        // appHasPermissions checks storage write alone, so if that is held the start goes ahead
        // even when contacts or audio are still denied.
        if (!appHasPermissions()){
            requestPermissions();
        }else{
            startOnce();
        }
    }

    /**
     * When "rememberMeQuantityTime" is absent (read as -1), parses the JSON array held in the
     * SETTINGS_TIME_UNLOCK string resource into TimeUnlock entries and stores the id of the first
     * entry flagged isDefault. If no entry is flagged, nothing is written and the parse repeats on
     * the next onStart.
     */
    private void setTimeDoInBackground(){
        SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(application);
        long defaultTime = preference.getLong("rememberMeQuantityTime", -1);
        if (defaultTime == -1){
            SharedPreferences.Editor prefEditor = preference.edit();

            final String KEY = getString(R.string.SETTINGS_TIME_UNLOCK);

            TimeUnlock timeUnlock[] = new Gson().fromJson(KEY, TimeUnlock[].class);
            for (TimeUnlock unlock : timeUnlock) {
                // The break keeps only the first default entry when several are flagged.
                if (unlock.isDefault)
                {
                    prefEditor.putLong("rememberMeQuantityTime", Long.valueOf(unlock.getId()));
                    prefEditor.apply();
                    break;
                }
            }
        }
    }

    @Override
    public DrawerLayout getDrawerLayout() {
        // The splash screen has no navigation drawer, so null is returned.
        return null;
    }

    @Override
    public void onDialogShow(DialogFragment fragment) {
        showDialogOnTop(fragment);
    }

    @Override
    public void onDialogDismis(DialogFragment fragment) {
        dismissDialogOnTop(fragment);
    }


    private boolean appHasPermissions(){
        boolean hasPermission = true;
        // Below API 23 permissions are granted at install time, so hasPermission stays true.
        if (Build.VERSION.SDK_INT >= 23){
            int hasWriteInternalStoragePermission = ContextCompat.checkSelfPermission(this, WRITE_EXTERNAL_STORAGE);
            if (hasWriteInternalStoragePermission != PackageManager.PERMISSION_DENIED){
                hasPermission =  true;
            }else {
                hasPermission = false;
            }
        }
        return hasPermission;
    }


    /**
     * Runs the director start off the UI thread and routes to the next activity on the UI thread.
     * startedSuccessful and startedError are written by the director callbacks and read in
     * onPostExecute.
     */
    private class StartTask extends AsyncTask<Void, Void, Void> {
        private LeapError startedError;
        private boolean startedSuccessful;
        private Boolean started = false;

        @Override
        protected Void doInBackground(Void... params) {
            CacheManager.setRemoveOldFilesFlag(SplashActivity.this);

            // Each callback sets started to true, which ends the polling loop below; success sets
            // startedSuccessful, and failure keeps the error for the dialog in onPostExecute.
            director.start(new StartCallback() {
                @Override
                public void startSuccess() {
                    startedSuccessful = true;
                    synchronized (started){
                        started = true;
                    }
                }

                @Override
                public void startFailed(LeapError error) {
                    startedError = error;
                    synchronized (started){
                        started = true;
                    }
                }
            });
            // Polls the started flag. wait(100) returns after at most 100 ms because the shown
            // callbacks never call notify. An interruption is ignored and polling goes on, so this
            // loop ends only after a callback has fired.
            while (true) {
                synchronized (started) {
                    if (started) {
                        break;
                    } else
                        try {
                            started.wait(100);
                        } catch (InterruptedException e) {
                        }
                }
            }

            // keep the splash screen visible for 2.5 seconds
            synchronized (started) {
                try {
                    Log.v("WaitingCampaign", "start");
                    // Without a notify this waits the full 2500 ms; an interruption ends the wait
                    // early and the task returns at once.
                    started.wait(2500);
                    Log.v("WaitingCampaign", "finish");
                } catch (InterruptedException e) {
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Activity named in the manifest metadata under LoginClass; it may be null, and most
            // branches below then fall back to LoginActivity.
            Intent intent = loadActivityFromMetadata(SplashActivity.this, "com.nordenia.stencil.LoginClass");
            boolean hasShopFactor = getResources().getBoolean(R.bool.hasShopFactor);

            boolean showFirstTime = application.getResources().getBoolean(R.bool.SALESFACTOR_FIRSTTIME);

            if (startedSuccessful) {
                // Without the shop flag, the first-time flag picks the FirstTimeClass activity
                // when the manifest declares one, and otherwise the login screen is used.
                if(!hasShopFactor){
                   if(showFirstTime){
                        Intent intentFirstTimeActivity = loadActivityFromMetadata(SplashActivity.this, "com.nordenia.stencil.FirstTimeClass");
                        if (intentFirstTimeActivity!=null){
                            intent = intentFirstTimeActivity;
                        }
                    }else {
                       if (intent == null) {
                           intent = new Intent(SplashActivity.this, LoginActivity.class);
                       }
                   }

                }else {
                    // With the shop flag, a LeapException from the profile lookup is only printed
                    // and leaves haslocalSubscriberLogged false, as if no profile were stored.
                    boolean haslocalSubscriberLogged = false;

                    try{
                        ProfileService profileService = mobileLibraryManager.getProfileService();
                        SubscriberInfoVOList subscriberInfoVOList = profileService.localProfileEmailList();
                        if(subscriberInfoVOList.size() > 0){
                            haslocalSubscriberLogged = true;
                        }else{
                            haslocalSubscriberLogged = false;
                        }
                    }catch (LeapException le){
                        le.printStackTrace();
                    }

                    String anonymousId = null;
                    SubscriberInfoVO lastSubscriber = director.getLastSubscriberLoggedIn();
                    if(lastSubscriber != null){
                        anonymousId = lastSubscriber.anonymousId;
                    }
                    // Local profiles exist but the last subscriber has no anonymous id, so the
                    // user goes to the login screen.
                    if(haslocalSubscriberLogged && anonymousId == null){
                        if (intent == null) {
                            intent = new Intent(SplashActivity.this, LoginActivity.class);
                        }
                    }else{
                        // The last subscriber has an anonymous id, so AnonymousSignupOrLoginTask
                        // runs on a single-thread executor with empty strings for its two text
                        // arguments. shutdown lets the queued task finish and then frees the
                        // thread. The early return keeps the splash open, and the task reports
                        // through this activity's dialog callbacks.
                        if(anonymousId!=null){
                            ExecutorService anonymousResposeExecutor = Executors.newSingleThreadExecutor();
                            anonymousResposeExecutor.execute(new AnonymousSignupOrLoginTask(SplashActivity.this, SplashActivity.this, "", "").future());
                            anonymousResposeExecutor.shutdown();
                            return;//Do not start activity until lastsubscriber is processed
                        }else{
                            // Reached only with no local profile and no anonymous id: with the
                            // first-time flag, tablets go to login and phones go to FirstTimeClass
                            // when it is declared.
                            if(showFirstTime){
                                if(isTablet()){
                                    if (intent == null) {
                                        intent = new Intent(SplashActivity.this, LoginActivity.class);
                                    }
                                }else{
                                    Intent intentFirstTimeActivity = loadActivityFromMetadata(SplashActivity.this, "com.nordenia.stencil.FirstTimeClass");
                                    if (intentFirstTimeActivity!=null){
                                        intent = intentFirstTimeActivity;
                                    }
                                }
                            }else{
                                if (intent == null) {
                                    intent = new Intent(SplashActivity.this, LoginActivity.class);
                                }
                            }
                        }
                    }
                }
                // finish takes the splash off the back stack, so Back from the next screen does
                // not return here.
                startActivity(intent);
                finish();
            } else{
                // On failure the dialog title joins the error code and domain, for example "500 -
                // auth", and the body shows the description.
                String title = startedError.code + " - " + startedError.domain;
                DialogUtil.closeDialog(SplashActivity.this, title, startedError.description).show();
            }
        }
    }

    /**
     * On API 23 and up, if the system says a rationale should be shown for storage (the user
     * denied it earlier), a text dialog is shown first: yes goes on to the system prompts and no
     * ends the process. Below API 23 nothing is requested.
     */
    private void requestPermissions(){
        if (Build.VERSION.SDK_INT >= 23){
            if (shouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE)){
                TextView textMessage = new TextView(this);
                textMessage.setText(getString(R.string.should_request_permission_message));
                textMessage.setPadding(50, 50, 50, 50);
                textMessage.setGravity(Gravity.START);
                textMessage.setTextSize(20);

                alertDialogBuilder = new AlertDialog.Builder(this);
                alertDialogBuilder.setView(textMessage)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                showPermissionsDialog();
                            }
                        })
                        .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                System.exit(0);
                            }
                        });

                final AlertDialog dialog = alertDialogBuilder.create();
                dialog.show();
            }else{
                showPermissionsDialog();
            }
        }
    }

    private void showPermissionsDialog(){
       int hasRecordPermission = ContextCompat.checkSelfPermission(this, RECORD_AUDIO);
       int hasWriteInternalStoragePermission = ContextCompat.checkSelfPermission(this, WRITE_EXTERNAL_STORAGE);
       int hasPermissionReadContacts = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS);
       int hasPermissionWriteContacts = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_CONTACTS);
       // -1 is PackageManager.PERMISSION_DENIED. When all four are denied, one combined request is
       // sent. Otherwise the first missing group is requested and the rest follow from the result.
       if(hasRecordPermission == -1 && hasWriteInternalStoragePermission == -1 && hasPermissionReadContacts == -1 && hasPermissionWriteContacts == -1){
           requestAllPermissions();

       }else{
           // Groups are asked for in a fixed order: storage, then contacts, then audio. Example:
           // audio granted and the rest denied sends a storage request first, and contacts follow
           // from its result.
           if (hasWriteInternalStoragePermission == -1){
               requestStoragePermission();
           }else if (hasPermissionReadContacts == -1 || hasPermissionWriteContacts == -1){
               requestContactsPermission();
           }else if (hasRecordPermission == -1){
               requestRecordPermission();
           }
       }
    }

    /**
     * Asks for read storage along with the four checked permissions, though read storage is never
     * checked itself.
     */
    private void requestAllPermissions(){
        if (Build.VERSION.SDK_INT >= 23){
            String[] permissions = {READ_CONTACTS, WRITE_CONTACTS, RECORD_AUDIO, WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE };
            requestPermissions(permissions, ALL_PERMISSION);
        }
    }

    private void requestStoragePermission(){
        if (Build.VERSION.SDK_INT >= 23){
            String[] permissions = {WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE };
            requestPermissions(permissions, STORAGE_PERMISSION);
        }
    }

    private void requestContactsPermission(){
        if (Build.VERSION.SDK_INT >= 23){
            String[] permissions = {WRITE_CONTACTS, READ_CONTACTS};
            requestPermissions(permissions, PERMISSION_REQUEST_CONTACT);
        }
    }

    private void requestRecordPermission(){
        if (Build.VERSION.SDK_INT >= 23){
            String[] permissions = {Manifest.permission.RECORD_AUDIO};
            requestPermissions(permissions, PERMISSION_REQUEST_AUDIO_RECORD);
        }
    }

    /**
     * Only this method launches StartTask, and the flag keeps it to one launch.
     */
    private void startOnce(){
        if (!startTaskLaunched){
            startTaskLaunched = true;
            new StartTask().execute();
        }
    }

    /**
     * Checks the same four permissions that showPermissionsDialog inspects, so a false result
     * always means one of its branches has a group to request.
     */
    private boolean allRequestedPermissionsHeld(){
        return ContextCompat.checkSelfPermission(this, RECORD_AUDIO) != PackageManager.PERMISSION_DENIED
                && ContextCompat.checkSelfPermission(this, WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_DENIED
                && ContextCompat.checkSelfPermission(this, READ_CONTACTS) != PackageManager.PERMISSION_DENIED
                && ContextCompat.checkSelfPermission(this, WRITE_CONTACTS) != PackageManager.PERMISSION_DENIED;
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Each request code gets its own callback, so every request is judged alone. Example: 2 of
        // 3 granted means 2 != 3, and the process exits. If all are granted, the next missing group
        // is requested, or StartTask starts once nothing is missing.
        int countPermissions = 0;
        for (int result : grantResults){
            if (result == PackageManager.PERMISSION_GRANTED){
                countPermissions++;
            }
        }

        // An empty grant array (a cancelled prompt) leads to nothing: no exit and no start, so the
        // splash stays until the next onStart checks again.
        if (grantResults.length != 0){
            boolean allPermissionsAllowed = false;
            if (countPermissions == grantResults.length){
                allPermissionsAllowed = true;
            }else{
                allPermissionsAllowed = false;
            }

            if (allPermissionsAllowed){
                // When this group is fully granted but another is still missing, the next group's
                // system prompt follows; otherwise the start runs.
                if (!allRequestedPermissionsHeld()){
                    showPermissionsDialog();
                }else{
                    startOnce();
                }
            }else{
                // Any denied permission in the returned group ends the process.
                System.exit(0);
            }
        }
    }
}
