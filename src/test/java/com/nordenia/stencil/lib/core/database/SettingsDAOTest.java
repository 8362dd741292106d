/*
 * Exercises the settings DAO over the database that DatabaseOpenHelper opens. It also checks that
 * a database file left at schema version 10 can take variant attribute values after the helper
 * opens it. The first test walks insert, update and delete through getValue and getValues. The
 * second builds the old file by hand before the helper ever opens it.
 */
package com.nordenia.stencil.lib.core.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.nordenia.stencil.lib.core.provider.DatabaseOpenHelper;
import com.nordenia.stencil.lib.ui.variants.model.VariantAttributeValue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

/**
 * The "settings" rows of the app's own database, as the services read them, and an older file
 * brought up to date.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsDAOTest {

    @Test
    public void aMissingKeyReadsEmptyAndAStoredOneReadsItsRow() {
        SQLiteDatabase db = new DatabaseOpenHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
        SettingsDAO settings = new SettingsDAOImp(db);
        // The services insert when they read "" (currentversion) or {"", ""} (clearances).
        assertEquals("", settings.getValue("clearances"));
        // getValues returns a key/value pair, and for a missing key both halves are empty strings
        // rather than null.
        assertArrayEquals(new String[] {"", ""}, settings.getValues("clearances"));

        settings.insert("clearances", "Public|0;Promoter|0;");
        settings.insert("currentversion", "7");
        assertEquals("Public|0;Promoter|0;", settings.getValue("clearances"));
        // For a stored key, the pair is the key itself followed by its value.
        assertArrayEquals(new String[] {"clearances", "Public|0;Promoter|0;"}, settings.getValues("clearances"));

        settings.update("currentversion", "8");
        // update changes the existing currentversion row in place, and delete removes clearances,
        // so clearances reads as the empty pair again below.
        settings.delete("clearances");
        assertEquals("8", settings.getValue("currentversion"));
        assertArrayEquals(new String[] {"", ""}, settings.getValues("clearances"));
    }

    @Test
    public void aVersionTenFileStoresVariantValuesAfterTheUpgrade() {
        Context app = RuntimeEnvironment.getApplication();
        SQLiteDatabase old = app.openOrCreateDatabase("stencil.db", Context.MODE_PRIVATE, null);
        old.execSQL("CREATE TABLE carts (cart_id TEXT NOT NULL)");
        // Version 10 is set on a file that already has these tables, so the helper treats it as an
        // existing database to upgrade rather than one to create.
        old.execSQL("CREATE TABLE v_values (value_id INTEGER, type_id INTEGER, variant_value TEXT NOT NULL, image_name TEXT NOT NULL, priority INTEGER NOT NULL, PRIMARY KEY (type_id, value_id))");
        old.setVersion(10);
        // The file is closed here so that the helper opens the same file afresh.
        old.close();

        AttributeValuesDAO values = new AttributeValuesDAOImpl(new DatabaseOpenHelper(app).getWritableDatabase());
        VariantAttributeValue red = new VariantAttributeValue();
        red.typeId = 1;
        red.id = 2;
        red.value = "Red";
        red.imageName = "red.png";
        values.insert(red);
        // Reading by type id 1 returns the row just inserted, with its value intact.
        assertEquals("Red", values.getAttributeValuesByTypeId(1).get(0).value);
    }
}
