package com.nordenia.stencil.lib.ui.presentations;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.nordenia.level.Flows;
import com.nordenia.level.Host;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.resources.ResourcesService;
import com.nordenia.stencil.lib.core.resources.Type;
import com.nordenia.stencil.lib.core.resources.entity.Category;
import com.nordenia.stencil.lib.ui.drawingtool.DrawingToolActivity;
import com.nordenia.stencil.lib.ui.resource.CategoryTreeFragment;
import com.nordenia.stencil.lib.ui.resource.ImageViewActivity;
import com.nordenia.stencil.lib.ui.util.ActionBarCustomizationUtil;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import me.relex.photodraweeview.PhotoDraweeView;

import roboguice.RoboGuice;
import standin.leap.LeapCentral;

import static com.nordenia.stencil.lib.ui.UiScreens.fragment;
import static com.nordenia.stencil.lib.ui.UiScreens.menu;
import static com.nordenia.stencil.lib.ui.UiScreens.tapRow;
import static com.nordenia.stencil.lib.ui.UiScreens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Creating a presentation from a document's viewer, finding it under Presentations, and drawing
 * over its photo from the gallery (tablets only).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xlarge-land", shadows = ShadowLinuxLinks.class)
public class PresentationTest {

    @Test
    public void memberCreatesAPresentation() throws Exception {
        Host host = new Host();
        Activity main = Flows.toMainScreen(host, false);
        Activity viewer = photoViewer(host, main);
        assertTrue(String.valueOf(viewer), viewer instanceof ImageViewActivity);

        // the viewer's presentations button opens the editor, which starts a new presentation when there is none
        viewer.findViewById(R.id.btn_presentations).performClick();
        host.pump();
        PopupWindow editor = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        RecyclerView rows = editor.getContentView().findViewById(R.id.presentations__list);
        assertTrue(host.waitFor(() -> rows.getChildCount() == 1, 10000));
        ((EditText) rows.getChildAt(0).findViewById(R.id.presentations__name)).setText("Spring pitch");
        editor.getContentView().findViewById(R.id.presentations__button2).performClick();
        assertTrue("editor still open", host.waitFor(() -> !editor.isShowing(), 10000));
        viewer.findViewById(R.id.btn_close).performClick();
        host.pump();

        menu(host, main, "PresentationsMenuItem");
        PresentationsFragment presentations = fragment(host, main, PresentationsFragment.class);
        // the name shows in the part of the row kept for presentations that hold assets
        text(host, presentations.getView(), "Spring pitch");
        // and the list, with the photo as its item, is kept in the member's profile at LeapCentral
        assertTrue("not stored in the profile", host.waitFor(() -> !storedPresentations().isEmpty(), 30000));
        JSONObject stored = new JSONArray(storedPresentations()).getJSONObject(0);
        assertEquals("Spring pitch", stored.getString("name"));
        assertEquals("Image", stored.getJSONArray("assets").getJSONObject(0).getString("assetType"));
        // the item is known by its document's own id (the feed and the document's Custom11)
        assertEquals("Level_ContentDocs102", stored.getJSONArray("assets").getJSONObject(0).getString("assetId"));

        // the presentation's tiles; a tile opens the gallery showing the photo
        within(text(host, presentations.getView(), "Spring pitch"), R.id.presentation__thumb).performClick();
        host.pump();
        RecyclerView tiles = fragment(host, main, AssetsFragment.class).getView().findViewById(R.id.recyclerView);
        assertTrue(host.waitFor(() -> tiles.getChildCount() > 0, 10000));
        tiles.getChildAt(tiles.getChildCount() - 1).findViewById(R.id.asset__thumb).performClick();
        host.pump();
        View gallery = fragment(host, main, AssetGalleryFragment.class).getView();
        RecyclerView pages = gallery.findViewById(R.id.list);
        assertTrue("photo not shown", host.waitFor(() -> pages.getChildCount() > 0
                && ((PhotoDraweeView) pages.getChildAt(0).findViewById(R.id.photo_drawee_view)).getDrawable() != null, 10000));

        // drawing over it, then saving the drawing
        gallery.findViewById(R.id.actionbar_draw).performClick();
        Activity drawing = host.follow(10000);
        assertTrue(String.valueOf(drawing), drawing instanceof DrawingToolActivity);
        View canvas = drawing.findViewById(R.id.draw_view);
        long t = SystemClock.uptimeMillis();
        canvas.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        canvas.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 80, 60, 0));
        canvas.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 80, 60, 0));
        drawing.findViewById(R.id.button_save).performClick();
        host.pump();
        assertTrue(host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing(), 10000));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.pump();
        File[] saved = drawing.getExternalFilesDir(Environment.DIRECTORY_PICTURES).listFiles((dir, name) -> name.startsWith("drawing_") && name.endsWith(".png"));
        assertTrue("no drawing saved", saved != null && saved.length == 1 && saved[0].length() > 0);
    }

    @Test
    public void deletingAPresentationKeepsTheOthersNames() throws Exception {
        Host host = new Host();
        Activity main = Flows.toMainScreen(host, false);
        Activity viewer = photoViewer(host, main);
        // three presentations made from the viewer's editor, each a new row named and saved
        for (String name : new String[]{"Deck A", "Deck B", "Deck C"}) {
            viewer.findViewById(R.id.btn_presentations).performClick();
            host.pump();
            PopupWindow editor = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
            TextView newOrCancel = editor.getContentView().findViewById(R.id.presentations__button1);
            if (newOrCancel.getText().toString().equals(viewer.getString(R.string.presentations__new_presentation))) {
                newOrCancel.performClick();
                host.pump();
            }
            RecyclerView rows = editor.getContentView().findViewById(R.id.presentations__list);
            int last = rows.getAdapter().getItemCount() - 1;
            rows.scrollToPosition(last);
            assertTrue(host.waitFor(() -> rows.findViewHolderForAdapterPosition(last) != null, 10000));
            ((EditText) rows.findViewHolderForAdapterPosition(last).itemView.findViewById(R.id.presentations__name)).setText(name);
            editor.getContentView().findViewById(R.id.presentations__button2).performClick();
            assertTrue("editor still open", host.waitFor(() -> !editor.isShowing(), 10000));
        }
        viewer.findViewById(R.id.btn_close).performClick();
        host.pump();

        // in edit mode the member deletes the first of the three, then taps ready, which stores the list
        menu(host, main, "PresentationsMenuItem");
        PresentationsFragment presentations = fragment(host, main, PresentationsFragment.class);
        text(host, presentations.getView(), "Deck C");
        ActionBarCustomizationUtil.getCustomActionBarView(main).findViewById(R.id.actionbar_right_send).performClick();
        host.pump();
        within(text(host, presentations.getView(), "Deck A"), R.id.presentation__delete).performClick();
        host.pump();
        text(host, ActionBarCustomizationUtil.getCustomActionBarView(main), main.getString(R.string.presentations__edit_ready)).performClick();
        host.pump();
        assertTrue("deletion not stored", host.waitFor(() -> storedPresentations().contains("Deck C") && !storedPresentations().contains("Deck A"), 30000));
        JSONArray stored = new JSONArray(storedPresentations());
        List<String> names = new ArrayList<>();
        for (int i = 0; i < stored.length(); i++) {
            names.add(stored.getJSONObject(i).getString("name"));
        }
        assertEquals(Arrays.asList("Deck B", "Deck C"), names.subList(names.size() - 2, names.size()));
    }

    /** The view of the given id in the row (or other parent) that holds the view. */
    private static View within(View view, int id) {
        View parent = view;
        while (parent.findViewById(id) == null) {
            parent = (View) parent.getParent();
        }
        return parent.findViewById(id);
    }

    /** Once the documents are loaded, opens the first photo of Documents' Photos; returns the screen that opens. */
    private static Activity photoViewer(Host host, Activity main) {
        ResourcesService resources = RoboGuice.getInjector(main).getInstance(ResourcesService.class);
        assertTrue("documents not loaded", host.waitFor(() -> {
            Category photos = resources.getCategoryByHierarchy(Type.DOCUMENT, "K3");
            return photos != null && photos.resourcesCount() > 0;
        }, 120000));
        // a category opened while the service rebuilds its trees can stay empty: the member opens it again
        View photo = null;
        for (int i = 0; i < 3 && photo == null; i++) {
            photo = openPhotos(host, main);
        }
        assertTrue("no photo listed\n" + Host.screen(main), photo != null);
        tapRow(host, photo);
        return host.follow(10000);
    }

    /** Opens Documents, then its Photos category; returns the first document row, or null if none shows. */
    private static View openPhotos(Host host, Activity main) {
        menu(host, main, "DocumentMenuItem");
        CategoryTreeFragment categories = fragment(host, main, CategoryTreeFragment.class);
        GridView grid = categories.getView().findViewById(R.id.stencil__resource_main_grid);
        // the rows are tall: scroll down to Photos, the category of sequence 3, listed last
        assertTrue(host.waitFor(() -> grid.getCount() >= 3, 10000));
        grid.setSelection(grid.getCount() - 1);
        tapRow(host, text(host, categories.getView(), "Photos"));
        final CategoryTreeFragment[] photos = new CategoryTreeFragment[1];
        assertTrue(host.waitFor(() -> (photos[0] = fragment(host, main, CategoryTreeFragment.class)) != categories, 10000));
        GridView documents = photos[0].getView().findViewById(R.id.stencil__resource_main_grid);
        return host.waitFor(() -> documents.getChildCount() > 0, 15000) ? documents.getChildAt(0) : null;
    }

    /** The presentations (JSON) kept in the member's profile extension "storedPresentations" at LeapCentral. */
    private static String storedPresentations() {
        Map<String, Object> subscribers = ReflectionHelpers.getStaticField(LeapCentral.class, "SUBSCRIBERS");
        synchronized (LeapCentral.class) {
            for (Object subscriber : subscribers.values()) {
                JSONArray extensions = ReflectionHelpers.getField(subscriber, "extensions");
                for (int i = 0; i < extensions.length(); i++) {
                    if ("storedPresentations".equals(extensions.optJSONObject(i).optString("Key"))) {
                        return extensions.optJSONObject(i).optString("Value");
                    }
                }
            }
        }
        return "";
    }
}
