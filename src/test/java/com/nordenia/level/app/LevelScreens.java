package com.nordenia.level.app;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.nordenia.level.Host;

import java.util.ArrayList;
import java.util.List;

/** Steps on the level screens that the level tests share. */
final class LevelScreens {

    private LevelScreens() {
    }

    /** Waits for the screen to show a fragment of the type (the last added one); null when none shows. */
    static <T extends Fragment> T waitForFragment(Host host, Activity screen, Class<T> type, long millis) {
        List<T> found = new ArrayList<>();
        host.waitFor(() -> {
            found.clear();
            collect(((FragmentActivity) screen).getSupportFragmentManager(), type, found);
            return !found.isEmpty() && found.get(found.size() - 1).getView() != null;
        }, millis);
        return found.isEmpty() ? null : found.get(found.size() - 1);
    }

    private static <T extends Fragment> void collect(FragmentManager manager, Class<T> type, List<T> found) {
        for (Fragment fragment : manager.getFragments()) {
            if (fragment == null || !fragment.isAdded()) {
                continue;
            }
            if (type.isInstance(fragment)) {
                found.add(type.cast(fragment));
            }
            collect(fragment.getChildFragmentManager(), type, found);
        }
    }

    /** Waits for a row of the list that shows the text; false when none ever does. */
    static boolean shows(Host host, RecyclerView list, String text) {
        return host.waitFor(() -> rowWith(list, text) != null, 120000);
    }

    /** Taps the row of a list that shows the text, once the list shows it; false when it never does. */
    static boolean tapRow(Host host, RecyclerView list, String text) {
        View[] row = new View[1];
        host.waitFor(() -> (row[0] = rowWith(list, text)) != null, 120000);
        if (row[0] == null) {
            return false;
        }
        row[0].performClick();
        host.pump();
        return true;
    }

    private static View rowWith(RecyclerView list, String text) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).contains(text)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /** Every text a view and its children show. */
    static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        if (view instanceof TextView && ((TextView) view).getText() != null) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out;
    }
}
