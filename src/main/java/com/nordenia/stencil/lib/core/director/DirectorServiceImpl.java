/*
 * Coordinates a set of Module objects with the leap library's MobileLibraryManager. Modules are
 * registered with addModule, then start sorts them by priority, prepares them, and starts the
 * library with a parameter table built from app resources and a stored unlock timeout. Library
 * results arrive through anonymous delegates that forward to the caller's StartCallback,
 * StopCallback or CheckVersionCallback when one was given. The class registers itself as the
 * poison pill delegate, so poison pills for the configured account run on each module in priority
 * order, and login notices reach every module.
 */
package com.nordenia.stencil.lib.core.director;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.google.inject.Inject;
import com.nordenia.leaplibrary.api.MobileLibraryManager;
import com.nordenia.leaplibrary.api.UtilityService;
import com.nordenia.leaplibrary.api.delegates.MobileLibraryManagerDelegate;
import com.nordenia.leaplibrary.api.delegates.PoisonPillDelegate;
import com.nordenia.leaplibrary.api.delegates.UtilityServiceDelegate;
import com.nordenia.leaplibrary.api.vo.SubscriberInfoVO;
import com.nordenia.leaplibrary.commons.device.DeviceConnection;
import com.nordenia.leaplibrary.commons.error.LeapError;
import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.partyplanning.core.entity.TimeUnlock;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.director.callback.CheckVersionCallback;
import com.nordenia.stencil.lib.core.director.callback.StartCallback;
import com.nordenia.stencil.lib.core.director.callback.StopCallback;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation Service for director module
 */
public class DirectorServiceImpl implements DirectorService, PoisonPillDelegate {

    private static final Logger LOG = LoggerFactory.getLogger(DirectorServiceImpl.class);
    /**
     * Read once from resources in the constructor; it filters poison pills in execute and is sent
     * with checkVersion.
     */
    private final String configAccountCode;
    private final String configApplicationCode;
    /**
     * Sorts modules by ascending priority, so priorities 3, 1, 2 are handled as 1, 2, 3. Equal
     * priorities compare as 0, and Collections.sort is stable, so such modules keep the order in
     * which they were added.
     */
    private static final Comparator<Module> MODULES_COMPARATOR = new Comparator<Module>() {
        @Override
        public int compare(Module o1, Module o2) {
            if(o1.getPriority() < o2.getPriority())
                return -1;
            else if(o1.getPriority() == o2.getPriority())
                return 0;
            return 1;
        }
    };

    @Inject
    private Context context;

    @Inject
    private Application application;

    @Inject
    private MobileLibraryManager mobileLibraryManager;

    /**
     * List of supported module instance
     */
    private List<Module> modulesList = new ArrayList<>();
    /**
     * Set only from the startup delegate, and nothing in this class clears it, so after a
     * successful start further addModule calls are refused even after stop.
     */
    private boolean isStarted = false;

    @Inject
    public DirectorServiceImpl(Application application){
        // Uses the constructor argument because injected fields are only filled after
        // construction, so context and application are still null at this point.
        this.configAccountCode = application.getString(R.string.ACCOUNT_CODE);
        this.configApplicationCode = application.getString(R.string.APPLICATION_CODE);
    }

    @Override
    public void addModule(Module module) {
        // The check relies on isStarted, which flips only when startup reports success, so a
        // module added after start but before that callback is accepted yet never prepared.
        if(isStarted) throw new RuntimeException("You can't add a module when the director object has already been started");
        modulesList.add(module);
    }

    /**
     * Prepare all modules and start
     * the leap library
     * @param callback Callback for return the result
     */
    @Override
    public void start(final StartCallback callback) {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(application);

        // Sorting before prepare makes modules prepare in priority order.
        Collections.sort(modulesList, MODULES_COMPARATOR);
        for(Module module : modulesList) module.prepare();

        // This delegate only reports startup, so its shutdown methods are left empty.
        MobileLibraryManagerDelegate delegate = new MobileLibraryManagerDelegate() {

            @Override
            public void startupSuccessful() {
                isStarted = true;
                if(callback != null) callback.startSuccess();
            }

            @Override
            public void startupFailed(LeapError leapError) {
                if(callback != null) callback.startFailed(leapError);
            }

            @Override
            public void shutdownSuccessful() {

            }

            @Override
            public void shutdownFailed(LeapError leapError) {

            }

            @Override
            public void startupDetectedNonCriticalError(LeapError leapError) {
                LOG.error("non critical error in startup {}", leapError);
                // A non-critical startup error is logged and then treated as success, so isStarted
                // becomes true and the caller receives startSuccess.
                startupSuccessful();
            }
        };

        // Registered before startup so the library can deliver poison pills to execute.
        mobileLibraryManager.registerPoisonPill(this);
        Hashtable<String, String> params = new Hashtable<>();
        // Boolean resources are sent as the strings "true" or "false"; every value in the table is
        // a string.
        params.put("debug", String.valueOf(context.getResources().getBoolean(R.bool.debug)));
        params.put("applicationcode", context.getString(R.string.APPLICATION_CODE));
        params.put("urlleapcentral", context.getString(R.string.URL_CENTRAL));
        params.put("applicationversion", context.getString(R.string.APPLICATION_VERSION));
        params.put("urlwebsocket", context.getString(R.string.URL_WEBSOCKET));
        params.put("priorityfeeds", context.getString(R.string.PRIORITY_FEEDS));
        params.put("snapshotignorefeeds", context.getString(R.string.SNAPSHOT_IGNORE_FEEDS));
        params.put("logMode", String.valueOf(context.getResources().getBoolean(R.bool.LOG_MODE)));
        params.put("accountcode", context.getString(R.string.ACCOUNT_CODE));
        params.put("activationcode", context.getString(R.string.ACTIVATION_CODE));
        params.put("max_use_reports_queue_size", context.getString(R.string.MAX_USE_REPORTS_QUEUESIZE));
        params.put("excludedreports", context.getString(R.string.EXCLUDED_REPORTS));
        params.put("autoacceptoondemand", String.valueOf(context.getResources().getBoolean(R.bool.AUTOACCEPT_ONDEMAND)));

        // A value of -1 means no timeout has been stored yet.
        long remeberMeQuantityTime = prefs.getLong("rememberMeQuantityTime", -1);

        // On first use the timeout comes from the SETTINGS_TIME_UNLOCK JSON list, taking the id of
        // the first entry marked isDefault. If that entry's id is 300, then 300 is stored and sent
        // as timeoutinseconds. If no entry is marked default, -1 is stored and sent, and the next
        // start takes this branch again.
        if (remeberMeQuantityTime< 0) {
            String timeUnlockValue = application.getString(R.string.SETTINGS_TIME_UNLOCK);
            Gson gson = new Gson();
            Type listType = new TypeToken<List<TimeUnlock>>() {}.getType();
            List<TimeUnlock> timeUnlocks = gson.fromJson(timeUnlockValue, listType);
            for (TimeUnlock timeUnlock : timeUnlocks) {
                if(timeUnlock.isDefault){
                    remeberMeQuantityTime = Long.valueOf(timeUnlock.getId());
                    break;
                }
            }

            // Persisting the value makes later starts take the else branch and reuse it.
            SharedPreferences.Editor prefEditor = prefs.edit();
            prefEditor.putLong("rememberMeQuantityTime", remeberMeQuantityTime);
            prefEditor.apply();
            /* Time in seconds */
            params.put("timeoutinseconds", String.valueOf(remeberMeQuantityTime));
        } else {
            params.put("timeoutinseconds", String.valueOf(remeberMeQuantityTime));
        }

        mobileLibraryManager.startup(context, params, null, delegate);
    }

    @Override
    public void stop(final StopCallback callback) {
        // This delegate only reports shutdown; it forwards success or failure to the callback when
        // one is given.
        MobileLibraryManagerDelegate delegate = new MobileLibraryManagerDelegate() {
            @Override
            public void startupSuccessful() {

            }

            @Override
            public void startupFailed(LeapError leapError) {

            }

            @Override
            public void shutdownSuccessful() {
                if(callback != null) callback.stopSuccessful();
            }

            @Override
            public void shutdownFailed(LeapError leapError) {
                if(callback != null) callback.stopFailed(leapError);

            }

            @Override
            public void startupDetectedNonCriticalError(LeapError leapError) {

            }
        };
        mobileLibraryManager.shutdown(delegate);
    }

    /**
     * Check for new version in server
     * @param callback Callback for return the result
     */
    @Override
    public void checkVersion(final CheckVersionCallback callback) {
        LOG.info("checkVersion");
        // Without a network the library is not called; the callback receives a locally built error
        // with description "No network".
        if (DeviceConnection.networkReachable()) {
            try {
                UtilityService utilityService = mobileLibraryManager.getUtilityService();
                UtilityServiceDelegate delegate = new UtilityServiceDelegate() {
                    @Override
                    public void isDeviceInUseSuccessful(boolean used) {
                    }

                    @Override
                    public void isDeviceInUseFailed(LeapError err) {

                    }

                    @Override
                    public void getTermsURLSuccessful(String result) {

                    }

                    @Override
                    public void getTermsURLFailed(LeapError err) {

                    }

                    @Override
                    public void getBaseURLSuccessful(String str) {

                    }

                    @Override
                    public void getBaseURLFailed(LeapError err) {

                    }

                    @Override
                    public void checkVersionSuccessfulILocalVersionIsMinor(
                            boolean requiresUpdate, boolean isValidVersion, LeapException leapEx) {

                        // The library's exception description may embed a marker
                        // "AdditionalData=". Text after the marker becomes AdditionalData and text
                        // before it stays as the description; 15 is the marker's length. For
                        // "Update now AdditionalData=xyz", index is 11, AdditionalData is "xyz"
                        // and description is "Update now ". Without the marker, AdditionalData
                        // stays empty, and with a null leapEx both stay empty.
                        String description = "";
                        String AdditionalData = "";
                        if (leapEx!=null)
                            description = leapEx.description;

                        if (!"".equals(description)) {
                            int index = description.indexOf("AdditionalData=");
                            if (index==0) {

                                AdditionalData = description.substring(15, description.length());
                                description = "";
                            }
                            else if (index>0){

                                AdditionalData = description.substring(index+15, description.length());
                                description = description.substring(0, index);
                            }
                        }

                        // Only requiresUpdate selects the callback; isValidVersion and the parsed
                        // strings are passed along only in the update case.
                        if (requiresUpdate) {
                            if (callback != null) callback.sendCheckVersionSuccessfulWithUpdate(isValidVersion, description, AdditionalData);
                        }
                        else {
                            if (callback != null) callback.sendCheckVersionSuccessfulWithoutUpdate();
                        }
                    }

                    @Override
                    public void checkVersionSuccessful() {
                        // A plain success is reported the same way as a check that needs no
                        // update.
                        if (callback != null) callback.sendCheckVersionSuccessfulWithoutUpdate();
                    }

                    @Override
                    public void checkVersionFailed(LeapError err) {
                        if (callback != null) callback.sendCheckVersionFailed(err);
                    }

                    @Override
                    public void registerPushTokenSuccesful() {

                    }

                    @Override
                    public void registerPushTokenFailed(LeapError err) {

                    }
                };

                // Sends the configured account and application codes with fixed platform strings;
                // results come back through the delegate above.
                utilityService.checkVersion(configAccountCode, configApplicationCode, "Android", "Android phone",
                        delegate);
            } catch (LeapException e) {
                // getUtilityService and checkVersion can throw LeapException, which is wrapped as
                // a LeapError so the callback sees a single failure path.
                if(callback != null)callback.sendCheckVersionFailed(new LeapError(e));
            }
        } else {
            if(callback != null) {
                LeapError error = new LeapError(789, "Application");
                error.description = "No network";
                callback.sendCheckVersionFailed(error);
            }
        }
    }

    /**
     * Poison pill sent by the leap library;
     * runs it on every module when the account matches
     * @param accountCode Account code
     * @param subscriberId Id of the subscriber
     */
    @Override
    public void execute(String accountCode, String subscriberId) {
        // Pills for any account other than the configured one are ignored.
        if(!accountCode.equals(configAccountCode)) return;
        // Sorted again so modules run in priority order even if start has not sorted the list.
        Collections.sort(modulesList, MODULES_COMPARATOR);
        for(Module module : modulesList) {
            module.executePoissonPill(subscriberId);
        }
    }

    /**
     * Action of leap library
     * when the users log in the app
     * @param subscriberId User logged
     */
    @Override
    public void notifyLogin(String subscriberId) {
        // Unlike execute, this neither filters by account nor sorts, so modules are notified in
        // the list's current order.
        for(Module module : modulesList) {
            module.notifyLogin(subscriberId);
        }
    }

    /**
     * Get the last subscriber login in the app
     * @return SubscriberInfoVO with subscriber info
     */
    @Override
    public SubscriberInfoVO getLastSubscriberLoggedIn() {
        // Returns null when the library throws, so callers must handle a missing subscriber.
        SubscriberInfoVO lastSubsc = null;
        try {
            UtilityService utilityService = mobileLibraryManager.getUtilityService();
            lastSubsc = utilityService.getLastSubscriberLoggedIn();
        } catch (LeapException e) {
            e.printStackTrace();
        }
        return lastSubsc;
    }

    /**
     * Whether the leap library is in conciliation mode
     * @return true when in conciliation mode
     */
    public boolean isConciliationMode() {
        // Asks the library directly and keeps no state of its own.
        return mobileLibraryManager.isConciliationMode();
    }
}
