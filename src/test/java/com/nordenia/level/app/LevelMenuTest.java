/*
 * Reaches the member's main screen through Flows and reads its drawer from the activity's private
 * fields by reflection. items gives the menu list; open finds the first row of a class and hands
 * its index to the activity's own click listener, waits for the progress dialog to close, then
 * returns what shown finds in the content frame. One test checks the row classes in order and the
 * first section shown after login; the other opens every section and compares the fragment class
 * each one shows. MyAccountTest reuses open and privateItem.
 */
package com.nordenia.level.app;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.widget.ListView;

import com.nordenia.level.Flows;
import com.nordenia.level.Host;
import com.nordenia.level.R;
import com.nordenia.level.app.impl.FactoryMenuImpl;
import com.nordenia.level.app.ui.LevelMainActivity;
import com.nordenia.stencil.lib.ui.fragment.MyProgressDialogFragment;
import com.nordenia.stencil.lib.ui.menu.DrawerItemClickListener;
import com.nordenia.stencil.lib.ui.menu.MenuItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The member's main screen and its drawer menu. */
@RunWith(RobolectricTestRunner.class)
public class LevelMenuTest {

    /** The fragment the main screen shows in its content frame. */
    static Fragment shown(Activity main) {
        // Null when no fragment sits in the content frame.
        return ((FragmentActivity) main).getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    static List<MenuItem> items(Activity main) {
        return ReflectionHelpers.getField(main, "items");
    }

    /** A menu item class FactoryMenuImpl keeps private, by its simple name. */
    static Class<?> privateItem(String name) {
        // A nested class loads by its binary name Outer$Inner, so "AccountMenuItem" loads
        // FactoryMenuImpl$AccountMenuItem.
        return ReflectionHelpers.loadClass(LevelMenuTest.class.getClassLoader(), "com.nordenia.level.app.impl.FactoryMenuImpl$" + name);
    }

    /** Clicks a drawer row the way the drawer list hands the click on. */
    static Fragment open(Host host, Activity main, Class<?> itemType) {
        List<MenuItem> items = items(main);
        // Calling the activity's listener runs the same code as a real tap without needing the
        // ListView to lay out its rows.
        DrawerItemClickListener listener = ReflectionHelpers.getField(main, "mDrawerItemClickListener");
        ListView list = main.findViewById(R.id.left_drawer);
        for (int i = 0; i < items.size(); i++) {
            if (itemType.isInstance(items.get(i))) {
                // Position and id are both the item's index; the row view is passed as null.
                listener.onItemClick(list, null, i, i);
                // the section has loaded when its progress dialog is gone, as a person waits for it
                host.waitFor(() -> LevelScreens.waitForFragment(host, main, MyProgressDialogFragment.class, 0) == null, 20000);
                return shown(main);
            }
        }
        throw new AssertionError("no menu item " + itemType.getSimpleName());
    }

    @Test
    public void memberLoginReachesTheLevelMenu() {
        Activity main = Flows.toMainScreen(new Host(), false);
        assertEquals(LevelMainActivity.class, main.getClass());
        List<String> names = new ArrayList<>();
        for (MenuItem item : items(main)) {
            names.add(item.getClass().getSimpleName());
        }
        // Eleven rows in this exact order, with the separator ninth, between the member sections
        // and the account rows.
        assertEquals("[VerticalCatalogMenuItem, MessageMenuItem, VideoMenuItem, DocumentMenuItem, SponsorMenuItem,"
                + " MyOrderMenuItem, AutoShipMenuItem, CloudChatMenuItem, SeparatorItem, AccountMenuItem, LogoutMenuItem]",
                names.toString());
        assertEquals("VerticalCatalogsFragment", shown(main).getClass().getSimpleName());
    }

    @Test
    public void menuSectionsOpen() {
        Host host = new Host();
        Activity main = Flows.toMainScreen(host, false);
        Map<String, String> expected = new LinkedHashMap<>();
        expected.put("MessageMenuItem", "MessagesFragment");
        expected.put("VideoMenuItem", "VideosFragment");
        expected.put("DocumentMenuItem", "CategoryTreeFragment");
        expected.put("SponsorMenuItem", "ShareAppFragment");
        expected.put("MyOrderMenuItem", "MyOrdersProductsFragment");
        expected.put("AutoShipMenuItem", "AutoShipsFragment");
        expected.put("CloudChatMenuItem", "CloudChatFragment");
        expected.put("AccountMenuItem", "MyAccountFragment");
        expected.put("VerticalCatalogMenuItem", "VerticalCatalogsFragment");
        Map<String, String> opened = new LinkedHashMap<>();
        // The loop follows the drawer order, so the catalog opens first; SeparatorItem and
        // LogoutMenuItem are not expected keys and are never clicked, which leaves the screen open
        // for the check below.
        for (MenuItem item : items(main)) {
            String name = item.getClass().getSimpleName();
            if (expected.containsKey(name)) {
                Fragment fragment = open(host, main, item.getClass());
                // A missing fragment is recorded as null, so the map comparison fails naming that
                // section.
                opened.put(name, fragment == null ? null : fragment.getClass().getSimpleName());
            }
        }
        // Map equality ignores insertion order, so only the pairs must match.
        assertEquals(expected, opened);
        assertTrue(FactoryMenuImpl.class.getName(), !main.isFinishing());
    }
}
