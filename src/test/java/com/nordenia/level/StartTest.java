/*
 * Checks that StartApp.start with a fresh Host ends on LoginActivity; otherwise start returns
 * whatever screen it stopped at, and the class comparison fails.
 */
package com.nordenia.level;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void startReachesTheLoginScreen() {
        Activity reached = StartApp.start(new Host(), false);
        assertEquals(com.nordenia.level.app.ui.LoginActivity.class, reached.getClass());
    }
}
