/*
 * Checks which screen Utils.openFile starts for a downloaded file: each test writes a small file
 * into the cache directory and reads the intent Robolectric records as started. It also checks how
 * NumberUtils splits a price into units and two cents. The packed-catalog case goes further,
 * building the page viewer from the recorded intent and measuring the cover it draws. Every test
 * starts from a bare Activity, so no app flow or sync runs.
 */
package com.nordenia.stencil.lib.ui.util;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;

import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.assets.entity.Asset;
import com.nordenia.stencil.lib.core.resources.Type;
import com.nordenia.stencil.lib.core.resources.entity.Resource;
import com.nordenia.stencil.lib.ui.catalogs.CatalogActivity;
import com.nordenia.stencil.lib.ui.resource.ImageViewActivity;
import com.nordenia.stencil.lib.ui.resource.PDFViewActivity;
import com.nordenia.stencil.lib.ui.resource.htmlviewer.ViewerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The rules the document and catalog jobs rest on: which viewer a downloaded file opens in, and how a price splits for the price views. */
@RunWith(RobolectricTestRunner.class)
public class OpenFileRulesTest {

    @Test
    public void aDownloadedFileOpensInTheViewerOfItsType() throws Exception {
        Activity screen = Robolectric.buildActivity(Activity.class).create().get();
        // The uppercase JPG in the second name shows that openFile matches the extension whatever
        // its case.
        assertEquals(PDFViewActivity.class.getName(), opened(screen, "guide.pdflf").getComponent().getClassName());
        assertEquals(ImageViewActivity.class.getName(), opened(screen, "flyer.JPGlf").getComponent().getClassName());
        Intent html = opened(screen, "price-guide.htmllf");
        assertEquals(ViewerActivity.class.getName(), html.getComponent().getClassName());
        assertTrue(html.getData().getPath().endsWith("price-guide.htmllf"));
        // For a text file only the action is checked, ACTION_VIEW; no component class is asserted.
        assertEquals(Intent.ACTION_VIEW, opened(screen, "notes.txtlf").getAction());
    }

    @Test
    public void aPackedCatalogOpensInThePageViewerWithItsFirstPageOnTheCover() throws Exception {
        Activity screen = Robolectric.buildActivity(Activity.class).create().get();
        // The cover checked below can only come from the 40 x 30 JPEG written into this folder
        // beside the archive, since the archive file itself holds a single byte.
        File single = new File(screen.getCacheDir(), "spring_zip_single");
        assertTrue(single.mkdirs());
        try (FileOutputStream out = new FileOutputStream(new File(single, "page_0.jpglf"))) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        File catalog = new File(screen.getCacheDir(), "spring.ziplf");
        try (FileOutputStream out = new FileOutputStream(catalog)) {
            out.write(1);
        }
        // This overload takes the asset, a title and the file path directly instead of a Resource.
        Utils.openFile(screen, null, asset(catalog), "Spring", catalog.getPath());
        Intent opened = shadowOf(screen).getNextStartedActivity();
        assertEquals(CatalogActivity.class.getName(), opened.getComponent().getClassName());

        // setup() runs the activity through to resume, and idling the main looper lets posted work
        // set the cover before it is read.
        Activity viewer = Robolectric.buildActivity(CatalogActivity.class, opened).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        BitmapDrawable cover = (BitmapDrawable) viewer.findViewById(R.id.stencil__cover).getBackground();
        // the page is turned a quarter, so the 40 x 30 page stands 30 wide
        assertEquals(30, cover.getBitmap().getWidth());
    }

    @Test
    public void aFileNotYetDownloadedOpensNothing() {
        Activity screen = Robolectric.buildActivity(Activity.class).create().get();
        Asset asset = asset(new File(screen.getCacheDir(), "missing.pdflf"));
        // The asset points at a path that was never written, so openFile reports false and records
        // no started intent.
        assertFalse(Utils.openFile(screen, null, Resource.create(Type.DOCUMENT, asset, false, "Brochures")));
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void aPriceSplitsIntoUnitsAndTwoCents() {
        // Worked cases: "12,5" takes a comma as the separator and pads the cents to "50"; "7" with
        // no fraction gets "00"; "19.899" rounds to 19.90 rather than cutting to 19.89. "0.001"
        // rounds to zero cents, which isPositive rejects.
        assertArrayEquals(new String[]{"12", "50"}, NumberUtils.getDecimalNumberParts("12,5"));
        assertArrayEquals(new String[]{"7", "00"}, NumberUtils.getDecimalNumberParts("7"));
        assertArrayEquals(new String[]{"19", "90"}, NumberUtils.getDecimalNumberParts("19.899"));
        assertFalse(NumberUtils.isPositive(NumberUtils.getDecimalNumberParts("0.001")));
    }

    @Test
    public void aNegativePriceWithCentsIsNotPositive() {
        // a price typed as -3.50 in the cart falls back to the product's own price
        assertFalse(NumberUtils.isPositive(NumberUtils.getDecimalNumberParts("-3.5")));
    }

    /**
     * Writes a one-byte file of that name, so openFile finds it on disk. It asserts that openFile
     * reports success and returns the intent that was started.
     */
    private static Intent opened(Activity screen, String name) throws Exception {
        File file = new File(screen.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(1);
        }
        assertTrue(name, Utils.openFile(screen, null, Resource.create(Type.DOCUMENT, asset(file), false, "Brochures")));
        return shadowOf(screen).getNextStartedActivity();
    }

    private static Asset asset(File file) {
        // Built through ReflectionHelpers rather than new. The id, name and contentPath all come
        // from the file, and contentPath is the path openFile checks for on disk.
        Asset asset = ReflectionHelpers.callConstructor(Asset.class);
        asset.assetId = file.getName();
        asset.assetname = file.getName();
        asset.contentPath = file.getPath();
        asset.custom3 = "";
        return asset;
    }
}
