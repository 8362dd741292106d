package com.nordenia.stencil.lib.ui;

import android.app.Activity;
import android.database.Cursor;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.nordenia.level.Host;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.provider.StencilContentUri;

import java.util.List;

/** Steps on the main screen the ui jobs share: the side menu, the fragment shown, a text tapped. */
public final class UiScreens {

    private UiScreens() {
    }

    /** Taps the side-menu entry whose item class has the given simple name. */
    public static void menu(Host host, Activity main, String itemType) {
        ListView list = main.findViewById(R.id.left_drawer);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i).getClass().getSimpleName().equals(itemType)) {
                list.performItemClick(null, i, list.getAdapter().getItemId(i));
                host.pump();
                return;
            }
        }
        throw new AssertionError("no menu entry " + itemType);
    }

    /** Waits until the screen holds a resumed fragment (or shown dialog) of the given type. */
    public static <T extends Fragment> T fragment(Host host, Activity screen, Class<T> type) {
        final Fragment[] found = new Fragment[1];
        if (!host.waitFor(() -> (found[0] = find(((FragmentActivity) screen).getSupportFragmentManager().getFragments(), type)) != null, 120000)) {
            throw new AssertionError("expected " + type.getSimpleName() + "\n" + Host.screen(screen));
        }
        return type.cast(found[0]);
    }

    private static Fragment find(List<Fragment> fragments, Class<?> type) {
        for (Fragment f : fragments) {
            if (f == null) {
                continue;
            }
            if (type.isInstance(f) && f.isResumed()
                    && (!(f instanceof DialogFragment) || ((DialogFragment) f).getDialog() == null || ((DialogFragment) f).getDialog().isShowing())) {
                return f;
            }
            Fragment child = find(f.getChildFragmentManager().getFragments(), type);
            if (child != null) {
                return child;
            }
        }
        return null;
    }

    /** Waits until the feed's assets are stored on the device (the feeds synced from the stand-in). */
    public static void synced(Host host, Activity screen, String feedId) {
        StencilContentUri uri = new StencilContentUri(screen);
        if (!host.waitFor(() -> {
            try (Cursor c = screen.getContentResolver().query(uri.getAssetUri(), null, "feedid=?", new String[]{feedId}, null)) {
                return c != null && c.getCount() > 0;
            }
        }, 120000)) {
            throw new AssertionError("feed " + feedId + " not synced");
        }
    }

    /** Waits until a shown view under root reads the text; returns it. */
    public static TextView text(Host host, View root, String text) {
        final TextView[] found = new TextView[1];
        if (!host.waitFor(() -> (found[0] = find(root, text)) != null, 120000)) {
            throw new AssertionError("no \"" + text + "\" on screen\n" + Host.screen(host.current()));
        }
        return found[0];
    }

    private static TextView find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Taps the row of the list or grid that holds the view, as a finger on it does. */
    public static void tapRow(Host host, View inRow) {
        View row = inRow;
        while (!(row.getParent() instanceof AdapterView)) {
            row = (View) row.getParent();
        }
        AdapterView<?> list = (AdapterView<?>) row.getParent();
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        host.pump();
    }
}
