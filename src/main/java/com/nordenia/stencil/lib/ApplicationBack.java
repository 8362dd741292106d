/*
 * Application subclass that holds process-wide state: a static instance, shared typefaces, the
 * process id, the current activity and a notification flag. onCreate sets up crash reporting and
 * Fresco, records the pid and loads the typefaces, so the static fields stay null or zero until it
 * runs. Two static methods each post one delayed check onto a shared Handler. Each check runs only
 * if an activity is active at the moment it fires.
 */
package com.nordenia.stencil.lib;

import android.app.Activity;
import android.app.Application;
import android.graphics.Typeface;
import android.os.Handler;
import android.support.multidex.MultiDexApplication;

import com.crashlytics.android.Crashlytics;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.nordenia.stencil.lib.core.authenticator.AuthenticatorService;
import com.nordenia.stencil.lib.ui.fragment.BaseFragmentActivity;

import io.fabric.sdk.android.Fabric;
import roboguice.RoboGuice;

public class ApplicationBack extends MultiDexApplication {

    public static Typeface mTypefaceNormal;
    public static Typeface mTypefaceBold;
    public static Typeface mTypefaceItalic;
    public static Typeface mTypefaceMedium;
    public static Typeface mTypefaceMediumItalic;
    public static Typeface mTypefaceLight;

    /**
     * Stays 0 until onCreate stores the real process id.
     */
    public static int pid = 0;
    public static boolean init = false;

    /**
     * Set at the start of onCreate, so get() returns null before that point.
     */
    private static ApplicationBack instance;

    static {
        // Injection reads the classes at run time; no annotation database is generated.
        RoboGuice.setUseAnnotationDatabases(false);
    }
    /**
     * Created during static initialisation, so it is bound to the looper of the thread that loads
     * this class, and the posted runnables run on that thread.
     */
    private static Handler mHandler = new Handler();

    /**
     * Holds a strong reference to whatever activity callers set last, until they replace it.
     */
    private Activity mCurrentActivity = null;
    /**
     * Boxed, so a null passed to the setter makes isFromNotification throw when it unboxes.
     */
    private Boolean isFromNotification = false;

    public static ApplicationBack get() {
        return instance;
    }

    /**
     * Posts a single check after a delay read from a string resource, which must parse as an
     * integer in milliseconds or Integer.valueOf throws NumberFormatException. When it fires with
     * an active activity and a non-null service, a true result from validatePurchaseExpiration
     * triggers notifyPurchase.
     */
    public static void startCheckSubscriptionTimer(final AuthenticatorService service, final Application application) {
        int timerInitial = Integer.valueOf(application.getString(R.string.STENCIL_TIMER_INITIAL));
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (BaseFragmentActivity.hasActiveActivity() && service != null) {
                    boolean ret = service.validatePurchaseExpiration();
                    if (ret) {
                        BaseFragmentActivity.notifyPurchase();
                    }
                }
            }
        }, timerInitial);
    }

    /**
     * Uses the same one-shot pattern as the subscription timer, reading its delay from a separate
     * resource and showing the update-price dialog only if an activity is active when it fires.
     */
    public static void notifyUpdatePrice(final Application application) {
        int timerInitial = Integer.valueOf(application.getString(R.string.STENCIL_TIMER_UPDATE_PRICE));
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (BaseFragmentActivity.hasActiveActivity()) {
                    BaseFragmentActivity.notifyUpdatePriceDialog();
                }
            }
        }, timerInitial);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned first so that get() works for any code that runs during the rest of startup.
        instance = this;
        Fabric.with(this, new Crashlytics());
        Fresco.initialize(this);

        pid = android.os.Process.myPid();
        System.out.println("Process ID " + pid);

        // The fonts are read from the assets folder, so a missing file makes createFromAsset fail
        // during startup.
        mTypefaceNormal = Typeface.createFromAsset(getAssets(), "NeoSan.ttf");
        mTypefaceBold = Typeface.createFromAsset(getAssets(), "NeoSanBol.ttf");
        mTypefaceItalic = Typeface.createFromAsset(getAssets(), "NeoSanIta.ttf");
        mTypefaceMedium = Typeface.createFromAsset(getAssets(), "NeoSanMed.ttf");
        mTypefaceMediumItalic = Typeface.createFromAsset(getAssets(), "NeoSanMedIta.ttf");
        mTypefaceLight = Typeface.createFromAsset(getAssets(), "NeoSanLig.ttf");
        mTypefaceMediumItalic = Typeface.createFromAsset(getAssets(), "NeoSanMedIta.ttf");
        mTypefaceLight = Typeface.createFromAsset(getAssets(), "NeoSanLig.ttf");
    }

    public Activity getCurrentActivity() {
        return mCurrentActivity;
    }

    public void setCurrentActivity(Activity mCurrentActivity) {
        this.mCurrentActivity = mCurrentActivity;
    }

    public void setIsFromNotification(Boolean mBoolean)
    {
        this.isFromNotification = mBoolean;
    }

    public boolean isFromNotification()
    {
        return this.isFromNotification;
    }
}
