/*
 * Robolectric test of MobileLibraryManager.startup with the app's own settings, read from string
 * resources. The startup helper turns the library's asynchronous delegate callbacks into a return
 * value. It uses a latch that either the success or the failure callback releases, and a
 * one-element array that carries the error out of the anonymous class. The test starts the library
 * once with a timeout that is not a number and expects an error. It then starts the same library
 * instance again with a numeric timeout and expects success.
 */
package com.nordenia.leaplibrary.impl;

import android.app.Application;

import com.nordenia.leaplibrary.api.MobileLibraryManager;
import com.nordenia.leaplibrary.api.delegates.MobileLibraryManagerDelegate;
import com.nordenia.leaplibrary.commons.error.LeapError;
import com.nordenia.level.Host;
import com.nordenia.stencil.lib.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Hashtable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The library's startup against the LeapCentral stand-in, with the app's settings. */
@RunWith(RobolectricTestRunner.class)
public class StartupTest {

    /** Starts the library and waits for its answer: null on success, else the error. */
    private static LeapError startup(MobileLibraryManager library, Hashtable<String, String> properties) throws Exception {
        // A one-element array lets the anonymous delegate hand back a value, since it can only
        // capture effectively final locals.
        final LeapError[] failure = new LeapError[1];
        // A count of one, so whichever startup callback arrives first releases the wait.
        final CountDownLatch answered = new CountDownLatch(1);
        // Only the two startup callbacks release the latch; the shutdown and non-critical error
        // callbacks do nothing.
        library.startup(RuntimeEnvironment.getApplication(), properties, null, new MobileLibraryManagerDelegate() {
            @Override
            public void startupSuccessful() {
                answered.countDown();
            }

            @Override
            public void startupFailed(LeapError leapError) {
                failure[0] = leapError;
                answered.countDown();
            }

            @Override
            public void shutdownSuccessful() {
            }

            @Override
            public void shutdownFailed(LeapError leapError) {
            }

            @Override
            public void startupDetectedNonCriticalError(LeapError leapError) {
            }
        });
        // await returns false after 20 seconds without either callback, which fails the test
        // instead of hanging it.
        assertTrue("no startup answer", answered.await(20, TimeUnit.SECONDS));
        // Null when startupSuccessful was called, because the array is filled only on failure.
        return failure[0];
    }

    @Test
    public void aBadTimeoutFailsWith360AndTheAppsSettingsStartIt() throws Exception {
        new Host();
        Application app = RuntimeEnvironment.getApplication();
        // The same factory instance is used for both starts, so the second startup runs on a
        // library whose first startup failed.
        MobileLibraryManager library = MobileLibraryFactory.getInstance();
        Hashtable<String, String> properties = new Hashtable<>();
        properties.put("applicationcode", app.getString(R.string.APPLICATION_CODE));
        properties.put("applicationversion", app.getString(R.string.APPLICATION_VERSION));
        properties.put("urlleapcentral", app.getString(R.string.URL_CENTRAL));

        // "soon" is not a number of seconds, and the library rejects it with the error checked
        // below.
        properties.put("timeoutinseconds", "soon");
        LeapError error = startup(library, properties);
        assertNotNull(error);
        assertEquals(360, error.code);
        assertEquals("LeapMobileLibrary", error.domain);

        // put replaces the bad value under the same key, and the other three settings stay as they
        // were.
        properties.put("timeoutinseconds", "300");
        assertNull(startup(library, properties));
        // Started: the services answer (before, they throw 360).
        assertNotNull(library.getProfileService());
    }
}
