package com.nordenia.stencil.lib.ui.resource;

import android.app.Activity;
import android.widget.GridView;

import com.nordenia.level.Flows;
import com.nordenia.level.Host;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.resources.ResourcesService;
import com.nordenia.stencil.lib.core.resources.Type;
import com.nordenia.stencil.lib.core.resources.entity.Category;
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
        final CategoryTreeFragment[] brochures = new CategoryTreeFragment[1];
        assertTrue(host.waitFor(() -> (brochures[0] = fragment(host, main, CategoryTreeFragment.class)) != categories, 10000));
        GridView grid = brochures[0].getView().findViewById(R.id.stencil__resource_main_grid);
        return host.waitFor(() -> grid.getChildCount() == 1, 10000) ? grid : null;
    }
}
