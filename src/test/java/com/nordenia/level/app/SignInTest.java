package com.nordenia.level.app;

import android.app.Activity;
import android.widget.TextView;

import com.nordenia.level.Flows;
import com.nordenia.level.Host;
import com.nordenia.level.app.impl.FactoryMenuImpl;
import com.nordenia.level.app.ui.LevelMainActivity;
import com.nordenia.level.app.ui.LoginActivity;
import com.nordenia.level.app.ui.UnlockActivity;
import com.nordenia.stencil.lib.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Leaving a member's session (logout, switch user on the lock screen) and the next member's login. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    /** A second member of the seeds, with a PIN of their own. */
    static final String OTHER = "ben@level.example";
    static final String OTHER_PIN = "246810";

    @Test
    public void logoutReachesTheLoginScreenAndAnotherMemberLogsIn() {
        Host host = new Host();
        Activity main = Flows.toMainScreen(host, false);
        LevelMenuTest.open(host, main, FactoryMenuImpl.LogoutMenuItem.class);
        assertTrue(host.waitFor(() -> Flows.dialogOk(main), 30000));
        Activity login = host.follow(60000);
        assertEquals(LoginActivity.class, login.getClass());
        assertEquals(LevelMainActivity.class, Flows.toMainScreen(host, login, OTHER, OTHER_PIN, false).getClass());
    }

    @Test
    public void switchUserOnTheLockScreenReachesTheLoginScreenAndAnotherMemberLogsIn() {
        Host host = new Host();
        Activity main = Flows.toMainScreen(host, false);
        // the member comes back after the lock timeout: the library's timeout listener locks the app
        // (the host drives no stop of the screens the app finished, so the timeout alarm is not set here)
        ((LevelMainActivity) main).lockApp();
        Activity unlock = host.follow(30000);
        assertEquals(UnlockActivity.class, unlock.getClass());
        assertEquals("Myaccount version: 1", ((TextView) unlock.findViewById(R.id.textViewVersion)).getText().toString());
        unlock.findViewById(R.id.stencil__authenticator_switch_user_button).performClick();
        Activity login = host.follow(30000);
        assertEquals(LoginActivity.class, login.getClass());
        assertEquals(LevelMainActivity.class, Flows.toMainScreen(host, login, OTHER, OTHER_PIN, false).getClass());
    }
}
