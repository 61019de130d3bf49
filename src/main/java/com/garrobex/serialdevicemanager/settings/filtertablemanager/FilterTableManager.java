/*
 * Keeps filter tables and their tags in an SQLite database opened through one SQLiteOpenHelper.
 * Each table is a row keyed by name, with a mode index and an enabled flag. Each tag is a row with
 * an auto-increment id, linked to its table by name. getInstance hands out one manager for the
 * current database path and reopens when that path changes. Every instance method is synchronized,
 * and the join queries count tags or decide whether a scan is filtered.
 */
package com.garrobex.serialdevicemanager.settings.filtertablemanager;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.garrobex.serialdevicemanager.devicemanager.ConstantsSdm;
import com.garrobex.serialdevicemanager.devicemanager.SdmHandler;
import com.garrobex.serialdevicemanager.settings.TagEntry;

import java.util.ArrayList;

/**
 * Stores the tag filter tables and their tags in the tag filter database
 * (ConstantsSdm.TAG_FILTERS_DB, which SdmHandler.preparePaths places in the app's files folder) and
 * answers whether a scan is stopped by the enabled tables.
 */
public class FilterTableManager {

    private static final int DB_VERSION = 1;
    private static final String TABLES = "filter_tables";
    private static final String TAGS = "filter_tags";

    /**
     * The shared instance is replaced when the database path changes; see getInstance.
     */
    private static FilterTableManager instance = null;

    private final String dbPath;
    private final SQLiteOpenHelper helper;

    private FilterTableManager(Context context, String path) {
        dbPath = path;
        helper = new SQLiteOpenHelper(context.getApplicationContext(), path, null, DB_VERSION) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // name is the primary key, so saving a table under an existing name replaces its
                // row. Tags refer to tables only by this text, with no foreign key.
                db.execSQL("CREATE TABLE " + TABLES + " (name TEXT PRIMARY KEY, mode INTEGER NOT NULL, enabled INTEGER NOT NULL)");
                db.execSQL("CREATE TABLE " + TAGS + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, table_name TEXT NOT NULL,"
                        + " tag TEXT NOT NULL, sound TEXT, enabled INTEGER NOT NULL)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    /** The database follows ConstantsSdm.TAG_FILTERS_DB; before SdmHandler sets it, the files folder is used. */
    public static synchronized FilterTableManager getInstance(Context context) {
        String path = ConstantsSdm.TAG_FILTERS_DB;
        if (path == null || path.length() == 0)
            path = context.getApplicationContext().getFilesDir().getAbsolutePath() + ConstantsSdm.TAG_FILTERS_DB_NAME;
        // Example: if SdmHandler sets TAG_FILTERS_DB after a first call used the files-folder
        // path, the next call sees a different path. It closes the old helper and opens the new
        // database.
        if (instance == null || !instance.dbPath.equals(path)) {
            if (instance != null)
                instance.helper.close();
            instance = new FilterTableManager(context, path);
        }
        return instance;
    }

    private static FilterTable readTable(Cursor c) {
        // The column order must be name, mode, enabled, as in both queries below. An unknown mode
        // index becomes IGNORE.
        return new FilterTable(c.getString(0), FilterMode.fromIndex(c.getInt(1)), c.getInt(2) != 0);
    }

    public synchronized ArrayList<FilterTable> getTables() {
        ArrayList<FilterTable> list = new ArrayList<>();
        // Tables are sorted by name, ignoring case. Try-with-resources closes the cursor even if
        // reading fails.
        try (Cursor c = helper.getReadableDatabase().query(TABLES, new String[] {"name", "mode", "enabled"},
                null, null, null, null, "name COLLATE NOCASE")) {
            while (c.moveToNext())
                list.add(readTable(c));
        }
        return list;
    }

    public synchronized FilterTable findTable(String name) {
        if (name == null)
            return null;
        // The name must match exactly, case included, since the default BINARY collation applies.
        // The result is null when no row matches.
        try (Cursor c = helper.getReadableDatabase().query(TABLES, new String[] {"name", "mode", "enabled"},
                "name = ?", new String[] {name}, null, null, null)) {
            return c.moveToFirst() ? readTable(c) : null;
        }
    }

    /** Inserts the table or stores its mode and enabled flag. */
    public synchronized void saveTable(FilterTable table) {
        if (table == null)
            return;
        ContentValues values = new ContentValues();
        values.put("name", table.getName());
        values.put("mode", table.getMode().getIndex());
        values.put("enabled", table.isEnabled() ? 1 : 0);
        // CONFLICT_REPLACE turns a duplicate name into a replacement of the table row. The table's
        // tags live in their own table and stay linked by name.
        helper.getWritableDatabase().insertWithOnConflict(TABLES, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        SdmHandler.gLogger.putt("FilterTableManager.saveTable %s mode=%d enabled=%B\n", table.getName(), table.getMode().getIndex(), table.isEnabled());
    }

    /** Deletes the table with its tags. */
    public synchronized void removeTable(FilterTable table) {
        if (table == null)
            return;
        SQLiteDatabase db = helper.getWritableDatabase();
        // The tags are deleted first, by table name, and then the table row.
        db.delete(TAGS, "table_name = ?", new String[] {table.getName()});
        db.delete(TABLES, "name = ?", new String[] {table.getName()});
    }

    public synchronized ArrayList<TagEntry> getTags(String tableName) {
        ArrayList<TagEntry> list = new ArrayList<>();
        // Tags are ordered by _id, which AUTOINCREMENT keeps rising, so they come back in
        // insertion order.
        try (Cursor c = helper.getReadableDatabase().query(TAGS, new String[] {"_id", "tag", "sound", "enabled"},
                "table_name = ?", new String[] {tableName}, null, null, "_id")) {
            while (c.moveToNext()) {
                TagEntry entry = new TagEntry(c.getString(1), c.getString(2), c.getInt(3) != 0);
                entry.setId(c.getLong(0));
                list.add(entry);
            }
        }
        return list;
    }

    /** True when any table holds the tag (case is ignored, tags are stored upper-cased by the editor). */
    public synchronized boolean containsTag(String tag) {
        // Every table and tag is searched, whether enabled or not.
        if (tag == null)
            return false;
        try (Cursor c = helper.getReadableDatabase().rawQuery(
                "SELECT 1 FROM " + TAGS + " WHERE tag = ? COLLATE NOCASE LIMIT 1", new String[] {tag})) {
            return c.moveToFirst();
        }
    }

    public synchronized void addTag(TagEntry entry, FilterTable table) {
        if (entry == null || table == null)
            return;
        ContentValues values = new ContentValues();
        values.put("table_name", table.getName());
        values.put("tag", entry.getTag());
        values.put("sound", entry.getSound());
        values.put("enabled", entry.isEnabled() ? 1 : 0);
        // insert returns the new row id, or -1 if the insert failed. With -1 stored, updateTag and
        // removeTag skip the entry.
        entry.setId(helper.getWritableDatabase().insert(TAGS, null, values));
        SdmHandler.gLogger.putt("FilterTableManager.addTag %s to %s\n", entry.getTag(), table.getName());
    }

    public synchronized void updateTag(TagEntry entry) {
        // An entry that was never stored (id below 0) is ignored. The tag stays in its table
        // because table_name is not written.
        if (entry == null || entry.getId() < 0)
            return;
        ContentValues values = new ContentValues();
        values.put("tag", entry.getTag());
        values.put("sound", entry.getSound());
        values.put("enabled", entry.isEnabled() ? 1 : 0);
        helper.getWritableDatabase().update(TAGS, values, "_id = ?", new String[] {String.valueOf(entry.getId())});
    }

    public synchronized void removeTag(TagEntry entry) {
        if (entry == null || entry.getId() < 0)
            return;
        helper.getWritableDatabase().delete(TAGS, "_id = ?", new String[] {String.valueOf(entry.getId())});
    }

    /** Enabled tags of the enabled tables in this mode. */
    public synchronized long getEnabledTagCount(FilterMode mode) {
        try (Cursor c = helper.getReadableDatabase().rawQuery(
                "SELECT COUNT(*) FROM " + TAGS + " g JOIN " + TABLES + " t ON g.table_name = t.name"
                        + " WHERE t.enabled = 1 AND g.enabled = 1 AND t.mode = ?",
                new String[] {String.valueOf(mode.getIndex())})) {
            // 0 is returned when the query gives no row.
            return c.moveToFirst() ? c.getLong(0) : 0;
        }
    }

    /**
     * True when the enabled tables stop this scan: it matches an enabled tag of a BLOCK table, or
     * ALLOW tables with enabled tags exist and it matches none of them.
     */
    public synchronized boolean isScanFiltered(String scan) {
        if (scan == null)
            return false;
        boolean allowListed = false;
        boolean allowed = false;
        // Only enabled tags of enabled tables are read, and matching is case-insensitive through
        // FilterMode.matches.
        try (Cursor c = helper.getReadableDatabase().rawQuery(
                "SELECT t.mode, g.tag FROM " + TAGS + " g JOIN " + TABLES + " t ON g.table_name = t.name"
                        + " WHERE t.enabled = 1 AND g.enabled = 1", null)) {
            while (c.moveToNext()) {
                FilterMode mode = FilterMode.fromIndex(c.getInt(0));
                boolean match = mode.matches(scan, c.getString(1));
                if (mode.isAllow()) {
                    allowListed = true;
                    allowed |= match;
                } else if (match) {
                    // A matching ignore tag decides the result at once, whatever the allow tables
                    // hold.
                    return true;
                }
            }
        }
        // Example: take one enabled ALLOW table with tag "ABC". Scan "abc" sets allowListed and
        // allowed, so the result is false; scan "XYZ" sets only allowListed, so it is true. With
        // no enabled tags both flags stay false and nothing is filtered.
        return allowListed && !allowed;
    }
}
