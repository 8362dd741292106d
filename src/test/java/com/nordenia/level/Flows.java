package com.nordenia.level;

import android.app.Activity;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.ui.authenticator.ChangePinActivity;
import com.nordenia.stencil.lib.ui.authenticator.MessageToUserActivity;

import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import standin.StandInServer;

/** Shared steps of the app's jobs, driven through its own screens. */
public final class Flows {

    public static final String MEMBER = "demo@level.example";
    public static final String PIN = "123456";

    private Flows() {
    }

    /** Types a PIN into a PinView the way a person does, one field after another. */
    public static void typePin(View pinView, String pin) {
        int[] fields = {R.id.text_pin0, R.id.text_pin1, R.id.text_pin2, R.id.text_pin3, R.id.text_pin4, R.id.text_pin5};
        pinView.findViewById(fields[0]).requestFocus();
        for (int i = 0; i < fields.length; i++) {
            ((EditText) pinView.findViewById(fields[i])).setText(String.valueOf(pin.charAt(i)));
        }
    }

    /** The windows of the dialogs the screen shows, in the order they were added. */
    public static List<View> shownDialogs(Activity screen) {
        List<View> windows = new ArrayList<>();
        for (Fragment fragment : ((FragmentActivity) screen).getSupportFragmentManager().getFragments()) {
            if (fragment instanceof DialogFragment && ((DialogFragment) fragment).getDialog() != null
                    && ((DialogFragment) fragment).getDialog().isShowing()) {
                windows.add(((DialogFragment) fragment).getDialog().getWindow().getDecorView());
            }
        }
        return windows;
    }

    /** The labels of the buttons that the last dialog the screen shows shows, in their order. */
    public static List<String> dialogButtons(Activity screen) {
        List<String> labels = new ArrayList<>();
        List<View> dialogs = shownDialogs(screen);
        if (!dialogs.isEmpty()) {
            buttons(dialogs.get(dialogs.size() - 1), labels);
        }
        return labels;
    }

    private static void buttons(View view, List<String> labels) {
        if (view instanceof Button && view.isShown()) {
            labels.add(((Button) view).getText().toString());
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            buttons(((ViewGroup) view).getChildAt(i), labels);
        }
    }

    /** Presses OK on the alert dialog the screen shows; false when it shows none. */
    public static boolean dialogOk(Activity screen) {
        for (View root : shownDialogs(screen)) {
            for (int id : new int[]{R.id.stencil_dialog_message_ok, R.id.vertical_stencil_dialog_message_ok}) {
                View ok = root.findViewById(id);
                if (ok != null && ok.isShown()) {
                    return ok.performClick();
                }
            }
        }
        return false;
    }

    /** Logs in with user and PIN from the login screen; returns the next screen. */
    public static Activity logIn(Host host, Activity login, String user, String pin) {
        ((EditText) login.findViewById(R.id.stencil__authenticator_login_username_edit)).setText(user);
        typePin(login.findViewById(R.id.stencil__authenticator_login_pin_edit), pin);
        return host.follow(120000);
    }

    /**
     * Starts the app and logs the demo member in, through the PIN change a new profile asks for,
     * to the main screen; returns the main screen.
     */
    public static Activity toMainScreen(Host host, boolean print) {
        return toMainScreen(host, StartApp.start(host, print), MEMBER, PIN, print);
    }

    /** Logs the user in from the login screen, as toMainScreen does; returns the main screen. */
    public static Activity toMainScreen(Host host, Activity login, String user, String pin, boolean print) {
        return throughToMainScreen(host, logIn(host, login, user, pin), print);
    }

    /** Follows the app from the screen reached after a login or sign-up to the main screen. */
    public static Activity throughToMainScreen(Host host, Activity screen, boolean print) {
        for (int i = 0; i < 6 && screen != null; i++) {
            if (print) {
                System.out.println(Host.screen(screen));
            }
            if (screen.getClass().getSimpleName().equals("LevelMainActivity")) {
                return screen;
            }
            if (screen instanceof ChangePinActivity) {
                typePin(screen.findViewById(R.id.stencil__authenticator_changepin_newpin), PIN);
                typePin(screen.findViewById(R.id.stencil__authenticator_changepin_confirmpin), PIN);
                host.pump();
                screen.findViewById(R.id.stencil__authenticator_signup_next_button).performClick();
            }
            if (screen instanceof MessageToUserActivity) {
                // each message to the user is read and closed
                while (host.waitFor(() -> dialogOk(host.current()), 5000)) {
                    host.pump();
                }
            }
            screen = host.follow(120000);
        }
        return screen;
    }

    /** Takes back the stand-in server's route a case added last, so the other cases find the server as it was. */
    public static void dropLastRoute() {
        List<?> routes = ReflectionHelpers.getStaticField(StandInServer.class, "ROUTES");
        routes.remove(routes.size() - 1);
    }
}
