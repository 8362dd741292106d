package com.nordenia.partyplanning;

import android.app.Activity;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.nordenia.level.Flows;
import com.nordenia.level.Host;
import com.nordenia.stencil.lib.R;

import org.robolectric.shadows.ShadowEnvironment;

/** Steps on the main screen the pp jobs share: the side menu and the fragment or dialog shown. */
public final class PpScreens {

    private PpScreens() {
    }

    /**
     * The device has its external storage mounted, as a phone does (the main screen closes and
     * logs out without it), then the app starts and the demo member logs in to the main screen.
     */
    public static Activity toMainScreen(Host host) {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        return Flows.toMainScreen(host, false);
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

    /** The message of the alert dialog shown on top, or null. */
    public static String dialogMessage(Activity screen) {
        for (View root : Flows.shownDialogs(screen)) {
            TextView message = root.findViewById(R.id.stencil_dialog_message);
            if (message != null) {
                return message.getText().toString();
            }
        }
        return null;
    }
}
