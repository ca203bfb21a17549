/*
 * Opens the app's database through the helper's singleton under a plain Application and checks its
 * schema: the exact set of tables and version 6.
 */
package com.miui.mipub.providers.mipub;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class MipubDatabaseHelperTest {

    @Test
    public void createsTheEightTables() {
        SQLiteDatabase db = MipubDatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).getWritableDatabase();
        List<String> tables = new ArrayList<>();
        // android_metadata and sqlite_sequence are made by Android and SQLite themselves, not by
        // the helper, so they are left out. ORDER BY name makes the list comparable with equals.
        try (Cursor c = db.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table' AND name NOT IN ('android_metadata', 'sqlite_sequence') ORDER BY name", null)) {
            while (c.moveToNext()) {
                tables.add(c.getString(0));
            }
        }
        assertEquals(Arrays.asList("address", "mipub_detail", "mipub_entity", "mipub_info", "mipubmsg", "mipubstat", "network_file", "threads"), tables);
        assertEquals(6, db.getVersion());
    }
}
