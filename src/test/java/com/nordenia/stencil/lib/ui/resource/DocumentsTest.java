package com.nordenia.stencil.lib.ui.resource;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;

import com.nordenia.level.Flows;
import com.nordenia.level.Host;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.resources.ResourcesService;
import com.nordenia.stencil.lib.core.resources.Type;
import com.nordenia.stencil.lib.core.resources.entity.Category;
import com.nordenia.stencil.lib.core.resources.entity.ResourceTreeItem;
import com.nordenia.stencil.lib.ui.resource.htmlviewer.ViewerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.regex.Pattern;

import roboguice.RoboGuice;

import static com.nordenia.stencil.lib.ui.UiScreens.fragment;
import static com.nordenia.stencil.lib.ui.UiScreens.menu;
import static com.nordenia.stencil.lib.ui.UiScreens.synced;
import static com.nordenia.stencil.lib.ui.UiScreens.tapRow;
import static com.nordenia.stencil.lib.ui.UiScreens.text;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Opening a document, and sharing a document's link, from the side menu's Documents. */
@RunWith(RobolectricTestRunner.class)
public class DocumentsTest {

    @Test
    public void memberOpensADocument() {
        Host host = new Host();
        Activity main = Flows.toMainScreen(host, false);
        synced(host, main, "Level_ContentDocs");
        ResourcesService resources = RoboGuice.getInjector(main).getInstance(ResourcesService.class);
        assertTrue("categories not synced", host.waitFor(() -> {
            Category brochures = resources.getCategoryByHierarchy(Type.DOCUMENT, "K1");
            return brochures != null && brochures.resourcesCount() > 0;
        }, 120000));
        // a category opened while the service rebuilds its trees can stay empty: the member opens it again
        GridView grid = null;
        for (int i = 0; i < 3 && grid == null; i++) {
            grid = openBrochures(host, main);
        }
        assertTrue("no document listed\n" + Host.screen(main), grid != null);
        tapRow(host, grid.getChildAt(0));
        Activity viewer = host.follow(10000);
        assertTrue(viewer instanceof ViewerActivity);
        assertTrue(viewer.getIntent().getData().getPath().contains("price-guide"));
    }

    @Test
    public void memberSharesADocumentsLink() {
        Host host = new Host();
        Activity main = Flows.toMainScreen(host, false);
        synced(host, main, "Level_ContentDocs");
        ResourcesService resources = RoboGuice.getInjector(main).getInstance(ResourcesService.class);
        assertTrue("categories not synced", host.waitFor(() -> {
            Category brochures = resources.getCategoryByHierarchy(Type.DOCUMENT, "K1");
            return brochures != null && brochures.resourcesCount() > 0;
        }, 120000));
        GridView grid = null;
        for (int i = 0; i < 3 && grid == null; i++) {
            grid = openBrochures(host, main);
        }
        assertTrue("no document listed\n" + Host.screen(main), grid != null);
        assertFalse("the no-content text shows over the documents",
                ((View) grid.getParent()).findViewById(R.id.stencil__resource_available_text).isShown());
        grid.getChildAt(0).findViewById(R.id.img_resource_share).performClick();
        Intent[] chooser = new Intent[1];
        assertTrue("nothing shared", host.waitFor(() -> (chooser[0] = shadowOf(main).getNextStartedActivity()) != null, 30000));
        Intent share = chooser[0].getParcelableExtra(Intent.EXTRA_INTENT);
        String text = share.getStringExtra(Intent.EXTRA_TEXT);
        // the share carries "file name - link" with the link the share-link service made for the document
        String name = ((ResourceTreeItem) grid.getItemAtPosition(0)).resource.getContent().custom1.replace("Name:", "");
        assertTrue(text, text.matches(Pattern.quote(name) + " - http://127\\.0\\.0\\.1:18080/shared/\\w+\\s*"));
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
