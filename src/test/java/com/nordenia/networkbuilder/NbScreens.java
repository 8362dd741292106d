package com.nordenia.networkbuilder;

import android.app.Activity;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.nordenia.level.Host;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.provider.StencilContentUri;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.interfaces.ProductsQuery;
import com.nordenia.stencil.lib.ui.widget.PopupEditAdapter;

import org.robolectric.util.ReflectionHelpers;

/** Steps on the main screen the networkbuilder jobs share: the side menu, the wizard's Next, the shown step. */
public final class NbScreens {

    private NbScreens() {
    }

    /** Waits until the catalogue the app synchronises after login holds a priced product matching the selection. */
    public static void waitForProducts(Host host, Activity main, String selection) {
        Uri uri = new StencilContentUri(main).getProductPriceUri();
        if (!host.waitFor(() -> {
            Cursor c = main.getContentResolver().query(uri, ProductsQuery.PROJECTION, selection, null, null);
            boolean found = c != null && c.getCount() > 0;
            if (c != null) {
                c.close();
            }
            return found;
        }, 120000)) {
            throw new AssertionError("the catalogue has no product where " + selection);
        }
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
        if (!host.waitFor(() -> type.isInstance(shown(main)) && shown(main).isResumed(), 120000)) {
            throw new AssertionError("expected " + type.getSimpleName() + " but the screen shows " + shown(main)
                    + "\n" + Host.screen(main));
        }
        return type.cast(shown(main));
    }

    /** Waits until the screen shows the text. */
    public static void waitForText(Host host, Activity main, String text) {
        if (!host.waitFor(() -> Host.screen(main).contains(text), 120000)) {
            throw new AssertionError("the screen does not show " + text + "\n" + Host.screen(main));
        }
    }

    /** Taps the action bar's Next. */
    public static void next(Host host, Activity main) {
        main.findViewById(R.id.actionbar_right).performClick();
        host.pump();
    }

    /** Picks the first entry of a list field, from its pop-up list or its selection dialog. */
    public static void pick(Host host, Activity main, PopupEditAdapter field) {
        field.showDialog();
        host.pump();
        if (ReflectionHelpers.getField(field, "array") != null) {
            PopupWindow popup = ReflectionHelpers.getField(field, "changeStatusPopUp");
            ((ListView) popup.getContentView().findViewById(R.id.lv_states)).performItemClick(null, 0, 0);
        }
        for (Fragment f : ((FragmentActivity) main).getSupportFragmentManager().getFragments()) {
            if (f instanceof DialogFragment && f.getView() != null && f.getView().findViewById(R.id.lv_states) != null) {
                ((ListView) f.getView().findViewById(R.id.lv_states)).performItemClick(null, 0, 0);
            }
        }
        host.pump();
    }
}
