package com.nordenia.stencil.lib.core.database;

import android.database.sqlite.SQLiteDatabase;

import com.nordenia.stencil.lib.core.provider.DatabaseOpenHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

/** The "settings" rows of the app's own database, as the services read them. */
@RunWith(RobolectricTestRunner.class)
public class SettingsDAOTest {

    @Test
    public void aMissingKeyReadsEmptyAndAStoredOneReadsItsRow() {
        SQLiteDatabase db = new DatabaseOpenHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
        SettingsDAO settings = new SettingsDAOImp(db);
        // The services insert when they read "" (currentversion) or {"", ""} (clearances).
        assertEquals("", settings.getValue("clearances"));
        assertArrayEquals(new String[] {"", ""}, settings.getValues("clearances"));

        settings.insert("clearances", "Public|0;Promoter|0;");
        settings.insert("currentversion", "7");
        assertEquals("Public|0;Promoter|0;", settings.getValue("clearances"));
        assertArrayEquals(new String[] {"clearances", "Public|0;Promoter|0;"}, settings.getValues("clearances"));

        settings.update("currentversion", "8");
        settings.delete("clearances");
        assertEquals("8", settings.getValue("currentversion"));
        assertArrayEquals(new String[] {"", ""}, settings.getValues("clearances"));
    }
}
