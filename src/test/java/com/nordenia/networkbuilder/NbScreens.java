package com.nordenia.networkbuilder;

import android.app.Activity;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ListView;

import com.nordenia.level.Host;
import com.nordenia.stencil.lib.R;

/** Steps on the main screen the networkbuilder jobs share: the side menu, the wizard's Next, the shown step. */
public final class NbScreens {

    private NbScreens() {
    }

    /** Taps the side-menu entry of the given menu item type. */
    public static void menu(Host host, Activity main, Class<?> itemType) {
        ListView list = main.findViewById(R.id.left_drawer);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (itemType.isInstance(list.getAdapter().getItem(i))) {
                list.performItemClick(null, i, list.getAdapter().getItemId(i));
                host.pump();
                return;
            }
        }
        throw new AssertionError("no menu entry " + itemType.getSimpleName());
    }

    /** The step the wizard shows now: the last added fragment in the content frame. */
    public static Fragment shown(Activity main) {
        Fragment shown = null;
        for (Fragment f : ((FragmentActivity) main).getSupportFragmentManager().getFragments()) {
            if (f != null && !(f instanceof DialogFragment) && f.getId() == R.id.content_frame && f.isAdded()) {
                shown = f;
            }
        }
        return shown;
    }

    /** Waits until the wizard shows a step of the given type; returns it. */
    public static <T extends Fragment> T waitForStep(Host host, Activity main, Class<T> type) {
        if (!host.waitFor(() -> type.isInstance(shown(main)) && shown(main).isResumed(), 30000)) {
            throw new AssertionError("expected " + type.getSimpleName() + " but the screen shows " + shown(main)
                    + "\n" + Host.screen(main));
        }
        return type.cast(shown(main));
    }

    /** Taps the action bar's Next. */
    public static void next(Host host, Activity main) {
        View next = main.findViewById(R.id.actionbar_right);
        next.performClick();
        host.pump();
    }

    /** The message of the alert dialog shown on top, or null. */
    public static String dialogMessage(Activity main) {
        for (Fragment f : ((FragmentActivity) main).getSupportFragmentManager().getFragments()) {
            if (f instanceof DialogFragment && ((DialogFragment) f).getDialog() != null && ((DialogFragment) f).getDialog().isShowing()) {
                View root = ((DialogFragment) f).getDialog().getWindow().getDecorView();
                android.widget.TextView message = root.findViewById(R.id.stencil_dialog_message);
                if (message != null) {
                    return message.getText().toString();
                }
            }
        }
        return null;
    }
}
