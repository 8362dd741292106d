/*
 * Drives DrawerItemClickListenerImpl directly with four stub rows whose click only records the
 * row's name, then reads the recorded names and the rows' checked flags to see which clicks open a
 * row and which row keeps the selection; init gets the Robolectric application and the row list,
 * with its other arguments null or zero.
 */
package com.nordenia.level.app;

import android.content.Context;

import com.nordenia.level.app.impl.DrawerItemClickListenerImpl;
import com.nordenia.stencil.lib.ui.menu.MenuItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Which drawer row the level menu keeps selected, and which rows it opens. */
@RunWith(RobolectricTestRunner.class)
public class DrawerRulesTest {

    /**
     * Shared by every row made by row, so it holds the whole click order across the test.
     */
    private final List<String> opened = new ArrayList<>();

    private MenuItem row(final String name) {
        // The constructor numbers are all zero; only click is overridden, so a row does nothing
        // but record its name.
        return new MenuItem(0, 0, 0, 0, 0, 0, 0) {
            @Override
            public void click(Context ctx) {
                opened.add(name);
            }
        };
    }

    @Test
    public void aRowOpensOnceAndTheLastRowNeverTakesTheSelection() {
        List<MenuItem> items = Arrays.asList(row("Catalog"), row("Messages"), row("Account"), row("Logout"));
        DrawerItemClickListenerImpl listener = new DrawerItemClickListenerImpl();
        listener.init(RuntimeEnvironment.getApplication(), null, items, null, 0);
        items.get(0).setChecked(true);

        listener.onItemClick(null, null, 2, 2);
        // A second click on the row already chosen must not open it again: opened still holds a
        // single "Account".
        listener.onItemClick(null, null, 2, 2);
        assertEquals(Arrays.asList("Account"), opened);
        assertFalse(items.get(0).isChecked());
        assertTrue(items.get(2).isChecked());

        // Position 3 is the last row: it opens, yet the last clicked position stays 2 and the row
        // is not checked.
        listener.onItemClick(null, null, 3, 3);
        assertEquals(Arrays.asList("Account", "Logout"), opened);
        assertEquals(2, listener.getLastClickedPosition());
        assertFalse(items.get(3).isChecked());
    }
}
