package com.nordenia.stencil.lib.ui.resource;

import android.app.Activity;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.nordenia.level.Flows;
import com.nordenia.level.Host;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.resources.ResourcesService;
import com.nordenia.stencil.lib.core.resources.Type;
import com.nordenia.stencil.lib.core.resources.entity.Category;
import com.nordenia.stencil.lib.core.resources.entity.CategoryNode;
import com.nordenia.stencil.lib.core.resources.entity.ResourceTreeItem;
import com.nordenia.stencil.lib.ui.resource.htmlviewer.ViewerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import roboguice.RoboGuice;

import static com.nordenia.stencil.lib.ui.UiScreens.fragment;
import static com.nordenia.stencil.lib.ui.UiScreens.menu;
import static com.nordenia.stencil.lib.ui.UiScreens.synced;
import static com.nordenia.stencil.lib.ui.UiScreens.tapRow;
import static com.nordenia.stencil.lib.ui.UiScreens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/** Opening a document from the side menu's Documents. */
@RunWith(RobolectricTestRunner.class)
public class DocumentsTest {

    @Test
    public void memberOpensADocument() {
        Host host = new Host();
        Activity main = Flows.toMainScreen(host, false);
        GridView grid = brochures(host, main);
        tapRow(host, grid.getChildAt(0));
        Activity viewer = host.follow(10000);
        assertTrue(viewer instanceof ViewerActivity);
        assertTrue(viewer.getIntent().getData().getPath().contains("price-guide"));
    }

    /** A document has no stream to download: its row offers no download. */
    @Test
    public void memberIsOfferedNoDownloadOfADocument() {
        Host host = new Host();
        Activity main = Flows.toMainScreen(host, false);
        GridView grid = brochures(host, main);
        assertFalse(((ResourceTreeItem) grid.getItemAtPosition(0)).resource.getContent().isStream);
        assertNotEquals(View.VISIBLE, grid.getChildAt(0).findViewById(R.id.img_resource_download).getVisibility());
    }

    /** A document marked favourite in its viewer is listed once under the Documents' Favourites. */
    @Test
    public void memberFindsHerFavouriteUnderFavourites() {
        Host host = new Host();
        Activity main = Flows.toMainScreen(host, false);
        // a reader's time in the viewer: the Documents screen takes change notices at most every 10 s
        CategoryTreeFragment root = favouriteTheGuide(host, main, 12000);
        GridView rootGrid = root.getView().findViewById(R.id.stencil__resource_main_grid);
        String favourites = main.getString(R.string.stencil__resource_favorites_title);
        rootGrid.performItemClick(null, position(rootGrid, favourites), 0);
        host.pump();
        GridView favouritesGrid = next(host, main, root).getView().findViewById(R.id.stencil__resource_main_grid);
        assertTrue(host.waitFor(() -> favouritesGrid.getCount() > 0, 10000));
        host.waitFor(() -> false, 1000);
        assertEquals(1, favouritesGrid.getCount());
        assertEquals(0, position(favouritesGrid, "Name: Product guide"));
    }

    /** A document marked favourite at once, without a reader's pause, is listed under Favourites too. */
    @Test
    public void memberFindsHerFavouriteMarkedAtOnceUnderFavourites() {
        Host host = new Host();
        Activity main = Flows.toMainScreen(host, false);
        favouriteTheGuide(host, main, 0);
    }

    /**
     * Marks the product guide favourite in its viewer after the given reading time, goes back, and
     * waits for Favourites on the Documents screen it returns to.
     */
    private static CategoryTreeFragment favouriteTheGuide(Host host, Activity main, long readingMillis) {
        GridView grid = brochures(host, main);
        CategoryTreeFragment brochures = fragment(host, main, CategoryTreeFragment.class);
        host.waitFor(() -> grid.getCount() == 2, 10000);
        grid.performItemClick(null, position(grid, "Name: Product guide"), 0);
        host.pump();
        Activity viewer = host.follow(10000);
        assertTrue(viewer instanceof PDFViewActivity);
        host.waitFor(() -> false, readingMillis);
        viewer.findViewById(R.id.btn_favorite).performClick();
        viewer.finish();
        main.onBackPressed();
        CategoryTreeFragment root = next(host, main, brochures);
        GridView rootGrid = root.getView().findViewById(R.id.stencil__resource_main_grid);
        String favourites = main.getString(R.string.stencil__resource_favorites_title);
        assertTrue("no Favourites on the Documents screen",
                host.waitFor(() -> position(rootGrid, favourites) >= 0, 30000));
        return root;
    }

    /** The side list of the documents' categories shows each category's name in its row. */
    @Test
    public void categoryListShowsTheCategoryNames() {
        Host host = new Host();
        Activity main = Flows.toMainScreen(host, false);
        brochures(host, main);
        ListView categories = main.findViewById(R.id.right_drawer);
        assertTrue(host.waitFor(() -> categories.getCount() > 0, 10000));
        View row = categories.getAdapter().getView(0, null, categories);
        assertEquals(((CategoryNode) categories.getItemAtPosition(0)).name,
                ((TextView) row.findViewById(R.id.row_cell_text_multilevel)).getText().toString());
    }

    /** Waits until the screen shows a category screen other than the one it showed; returns it. */
    private static CategoryTreeFragment next(Host host, Activity main, CategoryTreeFragment shown) {
        final CategoryTreeFragment[] next = new CategoryTreeFragment[1];
        assertTrue(host.waitFor(() -> (next[0] = fragment(host, main, CategoryTreeFragment.class)) != shown, 10000));
        return next[0];
    }

    /** The position of the grid's category of that name, or of its document of that custom1; -1 when none. */
    private static int position(GridView grid, String name) {
        for (int i = 0; i < grid.getCount(); i++) {
            ResourceTreeItem item = (ResourceTreeItem) grid.getItemAtPosition(i);
            if (name.equals(item.category != null ? item.category.getName() : item.resource.getContent().custom1)) {
                return i;
            }
        }
        return -1;
    }

    /** Once the documents are synced, opens Documents, then Brochures; returns its grid listing the document. */
    static GridView brochures(Host host, Activity main) {
        synced(host, main, "Level_ContentDocs");
        ResourcesService resources = RoboGuice.getInjector(main).getInstance(ResourcesService.class);
        assertTrue("categories not synced", host.waitFor(() -> {
            Category brochures = resources.getCategoryByHierarchy(Type.DOCUMENT, "K1");
            return brochures != null && brochures.resourcesCount() > 0;
        }, 120000));
        GridView grid = openBrochures(host, main);
        assertTrue("no document listed\n" + Host.screen(main), grid != null);
        return grid;
    }

    /** Opens Documents, then its Brochures category; returns its grid once it lists the document, or null. */
    private static GridView openBrochures(Host host, Activity main) {
        menu(host, main, "DocumentMenuItem");
        CategoryTreeFragment categories = fragment(host, main, CategoryTreeFragment.class);
        tapRow(host, text(host, categories.getView(), "Brochures"));
        GridView grid = next(host, main, categories).getView().findViewById(R.id.stencil__resource_main_grid);
        return host.waitFor(() -> grid.getChildCount() == 1, 10000) ? grid : null;
    }
}
