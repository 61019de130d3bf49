/*
 * Keeps the browser's bookmarks in a SQLite file under /sdcard/iSB_files, behind one shared
 * instance that screens get from getInstance. openDB opens or creates the file and adds the zoom
 * column when it is missing. Most other methods use the helper directly, so openDB must run first,
 * while the URL and zoom lookups reopen it themselves. Bookmarks are matched by URL and title, or
 * by URL alone for zoom, and can be written to or read back from a two-column CSV file next to the
 * database, with the outcome shown as a toast.
 */
package com.garrobex.iscanbrowser;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.Toast;

import com.opencsv.CSVWriter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.ArrayList;

public class BookmarkDB {
    /**
     * Null until openDB runs. closeDB closes it but keeps the reference, and the next openDB
     * replaces it only when it reports closed.
     */
    SQLiteHelper sqlHelperBookmarks;
    Context ctx;
    private static SQLiteHelper m_sqlDB;

    private static BookmarkDB instanse;

    /**
     * Builds the single instance on the first call and returns it on later calls, ignoring their
     * argument, so only the first caller's context is kept.
     */
    public static BookmarkDB getInstance(Context appContext) {
        if (instanse != null) return instanse;
        else return instanse = new BookmarkDB(appContext);
    }

    private BookmarkDB(Context appContext) {
        // Keeping the application context rather than the caller's means the process-wide instance
        // does not hold onto an activity; the import and export toasts use it.
        ctx = appContext.getApplicationContext();
    }

    public final static String BOOKMARKS_DB_TABLE = "main";
    private final static String[] BOOKMARKS_DB_HEADERS = {"url_title", "url"};
    private final static String[] BOOKMARKS_DB_TYPES = {"INTEGER PRIMARY KEY AUTOINCREMENT", "VARCHAR", "VARCHAR"};

    public final static String BOOKMARKS_TITLE = "url_title";
    public final static String BOOKMARKS_URL = "url";
    /**
     * Stored as text and parsed back to a float by getBookMarkZoom.
     */
    public final static String BOOKMARKS_ZOOM_LEVEL = "zoom_level";

    /**
     * Opens the file, or creates it with all three columns when it can't be opened. The zoom check
     * runs on both paths, and the return value is whether the helper ends up open. The instance is
     * shared, so a helper already open is kept rather than replaced.
     */
    public boolean openDB() {
        String fname = "/sdcard/iSB_files/bookmarks.sql";
        MobileList.gLogger.putt("BookmarkDB openDB\n");
        if (sqlHelperBookmarks != null && sqlHelperBookmarks.isOpened())
            return true;
        sqlHelperBookmarks = new SQLiteHelper(fname, false);
        if (!sqlHelperBookmarks.isOpened()) {
            sqlHelperBookmarks.createDB(fname);

            ArrayList<String> s = new ArrayList<>();
            ArrayList<String> t = new ArrayList<>();
            s.add(BOOKMARKS_TITLE);
            s.add(BOOKMARKS_URL);
            s.add(BOOKMARKS_ZOOM_LEVEL);
            t.add("VARCHAR");
            t.add("VARCHAR");
            t.add("VARCHAR");
            // All three columns are VARCHAR, so a freshly created file already has the zoom column
            // and the check below finds it.
            sqlHelperBookmarks.createTable(BOOKMARKS_DB_TABLE, s, t);

        }
        // Databases created by older versions lack the zoom column
        if (!isZoomColumnExist()) {
            addZoomColumn();
        }

        return sqlHelperBookmarks.isOpened();
    }

    private boolean isZoomColumnExist() {
        return sqlHelperBookmarks.isColumnExist(BOOKMARKS_DB_TABLE, BOOKMARKS_ZOOM_LEVEL);
    }

    private void addZoomColumn() {
        // Rows already in the table get an empty string, which getBookMarkZoom treats as no zoom
        // and answers with -1.
        sqlHelperBookmarks.addColumnWithDefaultValue(BOOKMARKS_DB_TABLE, BOOKMARKS_ZOOM_LEVEL,"TEXT","");
    }

    public void closeDB() {
        MobileList.gLogger.putt("BookmarkDB closeDB\n");
        if (sqlHelperBookmarks != null && sqlHelperBookmarks.isOpened())
            sqlHelperBookmarks.closeDB();
    }

    public void addBookmark(final Bookmark bookmark) {
        MobileList.gLogger.putt("BookmarkDB. addBookmarkCheckIn\n");
        ContentValues values = new ContentValues();
        values.put(BOOKMARKS_TITLE, bookmark.getName());
        values.put(BOOKMARKS_URL, bookmark.getURL());
        // Only the name and URL are written, so the zoom stays unset until updateBookmarkZoom
        // stores one. No duplicate test happens here; the callers shown check their list first.
        sqlHelperBookmarks.insertData(BOOKMARKS_DB_TABLE, values);

    }

    public boolean deleteBookmark(final Bookmark bookmark) {
        MobileList.gLogger.putt("BookmarkDB. deleteBookmark\n");
        // Both URL and title must match. sqlEscapeString wraps each value in single quotes and
        // doubles inner quotes, so a title O'Neil becomes 'O''Neil' in the clause. The result is
        // whatever deleteRow reports.
        boolean delete = sqlHelperBookmarks.deleteRow(BOOKMARKS_DB_TABLE, BOOKMARKS_URL + "=" + DatabaseUtils.sqlEscapeString(bookmark.getURL()) + " AND " + BOOKMARKS_TITLE + "=" + DatabaseUtils.sqlEscapeString(bookmark.getName()));

        return delete;
    }

    public boolean isBookmarkExist(final Bookmark bookmark) {
        MobileList.gLogger.putt("BookmarkDB. isBookmarkExist %s, %s\n", bookmark.getName(), bookmark.getURL());
        // Existence means select returned a non-null list for the same URL-and-title clause that
        // deleteBookmark uses.
        boolean exist = sqlHelperBookmarks.select(BOOKMARKS_DB_TABLE, "*", BOOKMARKS_URL + "=" + DatabaseUtils.sqlEscapeString(bookmark.getURL()) + " AND " + BOOKMARKS_TITLE + "=" + DatabaseUtils.sqlEscapeString(bookmark.getName()), false) != null;
        MobileList.gLogger.putt("BookmarkDB. isBookmarkExist %b\n", exist);
        return exist;
    }

    public boolean isBookmarkUrlExist(String bookmarkUrl) {
        MobileList.gLogger.putt("BookmarkDB. isBookmarkUrlExist %s\n", bookmarkUrl);
        Cursor cursor = null;
        if(sqlHelperBookmarks == null || !sqlHelperBookmarks.isOpened())
            openDB();
        // Matches on URL alone. The answer rests only on selectCursor returning a cursor, which is
        // closed at once because no field is read.
        cursor = sqlHelperBookmarks.selectCursor(BOOKMARKS_DB_TABLE, "*", BOOKMARKS_URL + "=" + DatabaseUtils.sqlEscapeString(bookmarkUrl), false);
		if(cursor!=null) {
            cursor.close();
            return true;
        }
        MobileList.gLogger.putt("BookmarkDB. isBookmarkUrlExist false\n");
        return false;
    }

    public void updateBookmarkZoom(String bookmarkUrl, float zoomLevel) {
        MobileList.gLogger.putt("BookmarkDB. updateBookmarkZoom %s, zoomLevel %s\n", bookmarkUrl , String.valueOf(zoomLevel));
        if(sqlHelperBookmarks == null || !sqlHelperBookmarks.isOpened())
            openDB();
        // Every row with this URL receives the value as String.valueOf text, so 1.25f is stored as
        // 1.25.
        sqlHelperBookmarks.updateData(BOOKMARKS_DB_TABLE, BOOKMARKS_ZOOM_LEVEL, String.valueOf(zoomLevel), BOOKMARKS_URL + "=" + DatabaseUtils.sqlEscapeString(bookmarkUrl));

    }

    public float getBookMarkZoom(String bookmarkUrl) {
        MobileList.gLogger.putt("BookmarkDB. getBookMarkZoom %s\n", bookmarkUrl);
        Cursor cursor = null;
        if(sqlHelperBookmarks == null || !sqlHelperBookmarks.isOpened())
            openDB();
        cursor = sqlHelperBookmarks.selectCursor(BOOKMARKS_DB_TABLE, "*", BOOKMARKS_URL + "=" + DatabaseUtils.sqlEscapeString(bookmarkUrl), false);

        if(cursor != null) {
            try {
            // Only the first matching row is read.
            if (cursor.moveToNext()) {
                int colIndex = cursor.getColumnIndex(BOOKMARKS_ZOOM_LEVEL);
                if(colIndex != -1){
                    String zoomStr = cursor.getString(colIndex);
                    // Null, empty or unparsable text falls through to -1, so an unknown URL and a
                    // bookmark with no saved zoom give the same answer. The finally block closes
                    // the cursor on every path, the early return included.
                    if(!TextUtils.isEmpty(zoomStr)) {
                        try {
                            Float zoom = Float.parseFloat(zoomStr);
                            return zoom;
                        }
                        catch (NumberFormatException e){

                        }
                    }
                }
            }
            } finally {
                cursor.close();
            }
        }
        MobileList.gLogger.putt("BookmarkDB. isBookmarkUrlExist false\n");
        return -1;
    }

    public ArrayList<Bookmark> getAllBookmarks() {
        // A null where clause selects every row.
        ArrayList<String[]> bookmarksArray = sqlHelperBookmarks.select(BOOKMARKS_DB_TABLE, "*", null, false);
        ArrayList<Bookmark> bookmarks = new ArrayList<>();
        if (bookmarksArray != null && bookmarksArray.size() > 0) {
            for (int i = 0; i < bookmarksArray.size(); i++) {
                // Field 0 is taken as the name and field 1 as the URL. A null or empty result
                // yields an empty list, never null.
                Bookmark bookmark = new Bookmark((bookmarksArray.get(i))[0], (bookmarksArray.get(i))[1]);
                bookmarks.add(bookmark);
            }
        }

        return bookmarks;
    }

    public void deleteAllBookmarks() {
        sqlHelperBookmarks.emptyTable(BOOKMARKS_DB_TABLE);
    }

    public void exportBookmarks() {

        File exportDir = new File("/sdcard/iSB_files", "");
        if (!exportDir.exists()) {
            // mkdirs also creates any missing parent folders.
            exportDir.mkdirs();
        }

        File file = new File(exportDir, "bookmarks.csv");
        try {
            // createNewFile leaves an existing file in place and FileWriter then truncates it, so
            // each export replaces the previous CSV.
            file.createNewFile();
            CSVWriter csvWrite = new CSVWriter(new FileWriter(file));
            Cursor curCSV = null;
            try {
            curCSV = sqlHelperBookmarks.selectCursor(BOOKMARKS_DB_TABLE, "*", null, false);
            while (curCSV.moveToNext()) {
                // Only the first two fields of each row are written, giving one name and URL line
                // per bookmark with no header, the layout importBookmarks reads back.
                String arrStr[] = {curCSV.getString(0), curCSV.getString(1)};
                csvWrite.writeNext(arrStr);

            }
            } finally {
                if (curCSV != null) curCSV.close();
                // Closing the writer in finally flushes it before the success toast. Any
                // exception, a null cursor included, lands in the catch and shows the failure
                // toast.
                csvWrite.close();
            }

            Toast.makeText(ctx, "Bookmarks exported to" + file.getPath(), Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            Toast.makeText(ctx, "Bookmarks CSV export is failed" + file.getPath(), Toast.LENGTH_LONG).show();
            MobileList.gLogger.putt("exportBookmarks Problem! %s\n", e.getMessage());
        }
    }

    public void importBookmarks(final Uri uri) {
        // Snapshot taken once before reading. Rows added during the import are not put into it, so
        // it only filters against bookmarks stored beforehand.
        ArrayList<Bookmark> bookmarksActual = getAllBookmarks();
        int bookmarkCount = 0;
        try {
            String header;
            // The URI's path is opened as a plain file path, so the URI has to name a file on the
            // file system.
            FileReader file_to_read = new FileReader(uri.getPath());
            BufferedReader bf = new BufferedReader(file_to_read);
            try {
            while ((header = bf.readLine()) != null) {
                // A plain comma split with no CSV quoting rules. A line of two quoted fields
                // becomes name and URL once quotes are stripped and spaces trimmed, but a title
                // that contains a comma gives three fields and the line is skipped.
                String[] bookmark = header.split(",");
                if (bookmark.length != 2) {
                    MobileList.gLogger.putt("importBookmarks Problem incorrect length\n");
                    continue;
                }
                Bookmark b = new Bookmark(bookmark[0].trim().replace("\"", ""), bookmark[1].trim().replace("\"", ""));
                // contains compares with Bookmark's equals.
                if (!bookmarksActual.contains(b)) {
                    addBookmark(b);
                    bookmarkCount++;
                }

            }
            } finally {
                bf.close();
            }
            // The count covers only rows passed to addBookmark, not skipped or already present
            // ones.
            Toast.makeText(ctx, "Imported " + bookmarkCount + " new Bookmarks", Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            Toast.makeText(ctx, "Bookmarks CSV import is failed", Toast.LENGTH_LONG).show();
            MobileList.gLogger.putt("exportBookmarks Problem! %s\n", e.getMessage());
        }
    }
}
