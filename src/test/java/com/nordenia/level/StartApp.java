package com.nordenia.level;

import android.app.Activity;
import android.content.Intent;

import com.nordenia.stencil.lib.ui.activity.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: runs the app under Robolectric from its launcher (the manifest's application, then
 * SplashActivity) against the stand-ins, and prints each screen it reaches up to the login.
 * Run: mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    /** Launches the app and follows it to the login screen; returns the screen reached. */
    public static Activity start(Host host, boolean print) {
        Activity screen = host.launch(SplashActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        for (int i = 0; i < 8 && screen != null; i++) {
            if (print) {
                System.out.println(Host.screen(screen));
            }
            if (screen.getClass().getSimpleName().equals("LoginActivity")) {
                return screen;
            }
            Activity next = host.follow(120000);
            if (next == null) {
                return screen;
            }
            screen = next;
        }
        return screen;
    }

    @Test
    public void run() {
        start(new Host(), true);
    }
}
