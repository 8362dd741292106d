package com.nordenia.level;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.nordenia.leaplibrary.feeding.impl.FeedServiceSync;
import com.nordenia.leaplibrary.impl.ProfileServiceImpl;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.StandInServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host side of a run under Robolectric: starts the stand-in server, grants what a person
 * grants at the first start, gives the device's networks and storage, follows the activities the
 * app starts and prints what each screen shows. The system DownloadManager's part (fetching each
 * enqueued request into its destination) is FetchingDownloadManager's, named in
 * robolectric.properties.
 */
public final class Host {

    private Activity current;

    public Host() {
        StandInServer.start();
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS,
                Manifest.permission.RECORD_AUDIO);
        networks(RuntimeEnvironment.getApplication());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Each test is a new start of the app: the feed listeners that an earlier test's services
        // left in the process-wide feed service are gone, as they are in a new process.
        FeedServiceSync feeds = FeedServiceSync.getInstance();
        ((List<?>) ReflectionHelpers.getField(feeds, "liteContentListeners")).clear();
        ((List<?>) ReflectionHelpers.getField(feeds, "virtualTablesListeners")).clear();
        // Nobody is logged in yet either, so a worker that an earlier test left running finds no
        // profile to store into this test's database.
        ReflectionHelpers.setStaticField(ProfileServiceImpl.class, "activeProfile", null);
    }

    /** The device's networks carry their type names, as on a phone. */
    private static void networks(Context context) {
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        for (NetworkInfo info : connectivity.getAllNetworkInfo()) {
            ReflectionHelpers.setField(info, "mTypeName",
                    info.getType() == ConnectivityManager.TYPE_WIFI ? "WIFI" : "MOBILE");
        }
    }

    public Activity current() {
        return current;
    }

    /** Creates, starts and resumes an activity, as the system does for an intent. */
    public <T extends Activity> T launch(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).create();
        networks(controller.get());
        controller.start().postCreate(null).resume().visible();
        current = controller.get();
        pump();
        return controller.get();
    }

    /** Runs the main looper's due tasks. */
    public void pump() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Pumps until the condition holds or the time is up; true when it holds. */
    public boolean waitFor(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        long last = System.currentTimeMillis();
        while (System.currentTimeMillis() < end) {
            pump();
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(20);
                // the device's clock runs on with the time the user waits, however long each look takes, so what the
                // app put off comes due
                long now = System.currentTimeMillis();
                ShadowSystemClock.advanceBy(Duration.ofMillis(now - last));
                last = now;
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        pump();
        return condition.getAsBoolean();
    }

    /**
     * Waits for the current activity to start another one and then launches it; null when none
     * is started in time.
     */
    @SuppressWarnings("unchecked")
    public Activity follow(long millis) {
        final Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = current == null
                ? shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()
                : shadowOf(current).getNextStartedActivity()) != null, millis);
        if (next[0] == null) {
            return null;
        }
        try {
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(next[0].getComponent().getClassName());
            return launch(type, next[0]);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** What a screen shows: its title, then each visible text and button. */
    public static String screen(Activity activity) {
        StringBuilder out = new StringBuilder();
        out.append("== ").append(activity.getClass().getSimpleName());
        if (activity.getTitle() != null) {
            out.append(" \"").append(activity.getTitle()).append('"');
        }
        out.append('\n');
        describe(activity.getWindow().getDecorView(), out);
        return out.toString();
    }

    private static void describe(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            CharSequence hint = ((TextView) view).getHint();
            if (text != null && text.length() > 0) {
                out.append(view instanceof Button ? "  [" + text + "]" : "  " + text).append('\n');
            } else if (hint != null && hint.length() > 0) {
                out.append("  (").append(hint).append(")\n");
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                describe(group.getChildAt(i), out);
            }
        }
    }
}
