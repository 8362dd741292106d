/*
 * Drives the Documents flow to the Brochures grid through DocumentsTest.brochures, taps the first
 * row's share button and checks the text the screen hands to the system share. The share intent is
 * read as the EXTRA_INTENT inside the first intent the screen starts, so the test depends on the
 * share going through a chooser.
 */
package com.nordenia.stencil.lib.ui.resource;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;

import com.nordenia.level.Flows;
import com.nordenia.level.Host;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.resources.entity.ResourceTreeItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.regex.Pattern;

import static com.nordenia.stencil.lib.ui.resource.DocumentsTest.brochures;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Sharing a document's link from the side menu's Documents: the link the service makes reaches the share. */
@RunWith(RobolectricTestRunner.class)
public class ShareDocumentLinkTest {

    @Test
    public void memberSharesADocumentsLink() {
        Host host = new Host();
        Activity main = Flows.toMainScreen(host, false);
        GridView grid = brochures(host, main);
        assertFalse("the no-content text shows over the documents",
                ((View) grid.getParent()).findViewById(R.id.stencil__resource_available_text).isShown());
        grid.getChildAt(0).findViewById(R.id.img_resource_share).performClick();
        Intent[] chooser = new Intent[1];
        // Polls for up to 30 s because the link comes from the share-link service and arrives
        // later. Each getNextStartedActivity call takes the next recorded intent off Robolectric's
        // list, so the lambda stores the one it found.
        assertTrue("nothing shared", host.waitFor(() -> (chooser[0] = shadowOf(main).getNextStartedActivity()) != null, 30000));
        Intent share = chooser[0].getParcelableExtra(Intent.EXTRA_INTENT);
        String text = share.getStringExtra(Intent.EXTRA_TEXT);
        // the share carries "file name - link" with the link the share-link service made for the document
        String name = ((ResourceTreeItem) grid.getItemAtPosition(0)).resource.getContent().custom1.replace("Name:", "");
        // Quoting makes the name's characters match literally. For example, custom1 "Name: Product
        // guide" becomes " Product guide", and the text must then be that, " - ", the link ending
        // in word characters, and optional trailing whitespace.
        assertTrue(text, text.matches(Pattern.quote(name) + " - http://127\\.0\\.0\\.1:18080/shared/\\w+\\s*"));
    }
}
