/*
 * Robolectric tests of the search dialog that opens from the main screen's right action-bar
 * button, run on an extra-large landscape screen. Each test syncs the feeds it searches with
 * synced, opens the dialog and types into its search box. Results arrive asynchronously, so the
 * row helper polls the result adapter through Host.waitFor until a predicate matches.
 */
package com.nordenia.stencil.lib.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ListView;

import com.nordenia.level.Flows;
import com.nordenia.level.Host;
import com.nordenia.networkbuilder.core.common.entity.OrderItem;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.messages.entity.Messages;
import com.nordenia.stencil.lib.core.assets.entity.Asset;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.DynamicCatalogActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowInputMethodManager;

import java.util.function.Predicate;

import static com.nordenia.stencil.lib.ui.UiScreens.fragment;
import static com.nordenia.stencil.lib.ui.UiScreens.synced;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Searching products, documents and messages from the catalogs' search icon (tablets only). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xlarge-land")
public class GlobalSearchTest {

    @Test
    public void memberFindsAProductADocumentAndAMessage() {
        Host host = new Host();
        Activity main = Flows.toMainScreen(host, false);
        // All three feeds are synced before searching, because the test expects one hit each from
        // the asset, message and order-item results.
        synced(host, main, "Level_Catalogs");
        synced(host, main, "Level_ContentDocs");
        synced(host, main, "Level_Messages");
        main.findViewById(R.id.actionbar_right).performClick();
        host.pump();
        GlobalSearchDialog search = fragment(host, main, GlobalSearchDialog.class);
        EditText words = search.getView().findViewById(R.id.txt_search_data);
        ListView found = search.getView().findViewById(R.id.list_global_search);

        // Each setText starts a new query, and row waits up to 30 s for a match, so the next query
        // is typed only after the previous one has matched.
        words.setText("guide");
        row(host, found, item -> item instanceof Asset && "Name: Product guide".equals(((Asset) item).custom1));
        words.setText("preview");
        row(host, found, item -> item instanceof Messages && ((Messages) item).getTitle().equals("Summer preview"));
        words.setText("Swim cap");
        // The position returned here is passed to performItemClick together with the adapter's id
        // at that position.
        int hat = row(host, found, item -> item instanceof OrderItem && ((OrderItem) item).Sku.equals("SU-2"));

        // the found product opens its catalog
        found.performItemClick(null, hat, found.getItemIdAtPosition(hat));
        Activity catalog = host.follow(30000);
        assertTrue(String.valueOf(catalog), catalog instanceof DynamicCatalogActivity);
        assertEquals("Summer", catalog.getIntent().getStringExtra("catalogId"));
    }

    /** Typing keeps the keyboard up, and text cleared while its search still runs leaves the list empty. */
    @Test
    public void typingKeepsTheKeyboardAndClearedTextListsNothing() {
        Host host = new Host();
        Activity main = Flows.toMainScreen(host, false);
        synced(host, main, "Level_ContentDocs");
        main.findViewById(R.id.actionbar_right).performClick();
        host.pump();
        GlobalSearchDialog search = fragment(host, main, GlobalSearchDialog.class);
        EditText words = search.getView().findViewById(R.id.txt_search_data);
        ListView found = search.getView().findViewById(R.id.list_global_search);
        ShadowInputMethodManager keyboard = shadowOf((InputMethodManager) main.getSystemService(Context.INPUT_METHOD_SERVICE));

        // The box is emptied right after the first query, before results for guide can come back.
        words.setText("guide");
        words.setText("");
        assertTrue(keyboard.isSoftInputVisible());
        // The list must stay empty for the whole 5000 ms wait, so any row showing up, such as a
        // late result for guide, fails the test.
        assertFalse(host.waitFor(() -> found.getAdapter().getCount() > 0, 5000));
    }

    /** Waits until the results list a row that matches; returns its position. */
    private static int row(Host host, ListView list, Predicate<Object> match) {
        // A one-element array lets the lambda hand back the position; it stays -1 only if the wait
        // times out, and the assertion then fails.
        int[] at = {-1};
        assertTrue("not found", host.waitFor(() -> {
            // The adapter is null-checked on every pass because the list may not have one when
            // polling starts; rows are scanned from the top and the first match wins.
            for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
                if (match.test(list.getAdapter().getItem(i))) {
                    at[0] = i;
                    return true;
                }
            }
            return false;
        }, 30000));
        return at[0];
    }
}
