package com.nordenia.level.app;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;

import com.nordenia.level.Flows;
import com.nordenia.level.Host;
import com.nordenia.level.R;
import com.nordenia.level.app.ui.fragments.AutoShipsFragment;
import com.nordenia.networkbuilder.NbScreens;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.Map;

import standin.level.LevelServices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The member's autoships, opened from the menu. */
@RunWith(RobolectricTestRunner.class)
public class AutoShipsTest {

    /** Whether the demo member's first autoship is active in the back office. */
    private static boolean activeInBackOffice() {
        Map<String, List<JSONObject>> autoships = ReflectionHelpers.getStaticField(LevelServices.class, "AUTOSHIPS");
        synchronized (LevelServices.class) {
            return autoships.get("1001").get(0).optJSONObject("Info").optBoolean("IsActive");
        }
    }

    /**
     * Pumps first so posted work has run, then asks the adapter for row 0 anew instead of reading
     * a laid-out child, and returns the first text inside its status view.
     */
    private static String statusShown(Host host, ListView list) {
        host.pump();
        View row = list.getAdapter().getView(0, null, list);
        return LevelScreens.texts(row.findViewById(R.id.autoship_status)).get(0);
    }

    @Test
    public void autoshipPausedAndResumed() {
        Host host = new Host();
        Activity main = Flows.toMainScreen(host, false);
        // the item opens the autoships once a product of the member's price list is on the device
        NbScreens.waitForProducts(host, main, "products.custom1 like 'A::%' AND prices_lists.priceList = 'Promoter'");
        LevelMenuTest.open(host, main, LevelMenuTest.privateItem("AutoShipMenuItem"));
        AutoShipsFragment autoships = LevelScreens.waitForFragment(host, main, AutoShipsFragment.class, 5000);
        ListView list = autoships.getView().findViewById(R.id.stencil__autoships);
        // The adapter appears only once the list has loaded; a count of exactly one means the demo
        // member has a single autoship to toggle.
        assertTrue(host.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1, 15000));
        assertEquals(main.getString(R.string.stencil__autoship_status_activated), statusShown(host, list));

        // Each press takes a fresh row view so the control reflects the current state: the first
        // press pauses the autoship, the second one activates it again.
        list.getAdapter().getView(0, null, list).findViewById(R.id.autoship_activate).performClick();
        assertTrue(host.waitFor(() -> !activeInBackOffice(), 15000));
        assertTrue(host.waitFor(() -> statusShown(host, list).equals(main.getString(R.string.stencil__autoship_status_paused)), 5000));

        list.getAdapter().getView(0, null, list).findViewById(R.id.autoship_activate).performClick();
        assertTrue(host.waitFor(AutoShipsTest::activeInBackOffice, 15000));
        assertTrue(host.waitFor(() -> statusShown(host, list).equals(main.getString(R.string.stencil__autoship_status_activated)), 5000));
    }
}
