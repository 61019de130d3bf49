/*
 * Lists the stored bookmarks and lets the user open one, add the page it was started with, delete
 * chosen ones, and import or export them as CSV. onCreate opens the shared BookmarkDB, loads every
 * bookmark into bookmarksList and hands that same list to a BookmarkAdapter, so list edits
 * followed by notifyDataSetChanged appear in the ListView. Tapping a row returns its URL to the
 * caller and closes the screen, while a long press enters a multi-select action mode for deleting
 * or selecting all. Import goes through FileFolderActivity and onActivityResult, after which list
 * and adapter are rebuilt from the database.
 */
package com.garrobex.iscanbrowser;

import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import java.util.ArrayList;

public class BookmarkManagerActivity extends MainBroadcastActivity {

    /**
     * Key under which the chosen bookmark's URL is returned in the result intent.
     */
    public static final String BOOKMARK_EXTRA_MESSAGE = "extra_bookmark_url";
    private ContentResolver cr;
    private ArrayList<String> titles;
    private ArrayList<String> urls;
    private ArrayList<Bitmap> bitmaps;

    private BookmarkDB bookmarkManager;

    private BookmarkAdapter adapter;
    ListView list;
    /**
     * Shared with the adapter, so additions, clears and adapter removals all act on it. An import
     * swaps in a new list.
     */
    private ArrayList<Bookmark> bookmarksList = new ArrayList<Bookmark>();

    /**
     * Request code for FileFolderActivity, checked in onActivityResult.
     */
    public static final int REQUEST_SELECT_FILE = 1;
    /**
     * Title and URL of the page handed in by the caller; either may be null, and then adding is
     * refused with a toast.
     */
    private String url;
    private String urlTitle;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.bookmark_manager);

        // The extras use BookmarkDB's column names as keys.
        urlTitle = getIntent().getStringExtra(BookmarkDB.BOOKMARKS_TITLE);
        url = getIntent().getStringExtra(BookmarkDB.BOOKMARKS_URL);

        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back);

        bookmarkManager = BookmarkDB.getInstance(this);
        // Must run before getAllBookmarks, which uses the helper without opening it.
        bookmarkManager.openDB();

        bookmarksList = bookmarkManager.getAllBookmarks();

        list = (ListView) findViewById(android.R.id.list);

        list.setEmptyView(findViewById(android.R.id.empty));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> adapter, View view, int position, long arg) {
                Intent intent = new Intent();
                // The URL travels back in the result intent under BOOKMARK_EXTRA_MESSAGE with
                // RESULT_OK.
                intent.putExtra(BOOKMARK_EXTRA_MESSAGE, ((Bookmark) adapter.getItemAtPosition(position)).getURL());
                setResult(RESULT_OK, intent);
                finish();

            }
        });
        adapter = new BookmarkAdapter(this, R.layout.bookmark_listitem_layout,
                bookmarksList);




        list.setAdapter(adapter);
        // A long press starts the action mode whose callbacks follow; while it is active, taps
        // check or uncheck rows.
        list.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
        list.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {
            @Override
            public void onItemCheckedStateChanged(ActionMode mode,
                                                  int position, long id, boolean checked) {
                // The title counts rows checked in the ListView, while the adapter keeps its own
                // selection map, toggled here on every change.
                mode.setTitle(list.getCheckedItemCount()
                        + " Selected");
                adapter.toggleSelection(position);
                adapter.notifyDataSetChanged();
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode,
                                               MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.delete:
                        SparseBooleanArray selected = adapter
                                .getSelectedIds();
                        // Walk backwards so removals don't shift the remaining positions
                        for (int i = (selected.size() - 1); i >= 0; i--) {
                            if (selected.valueAt(i)) {
                                Bookmark selecteditem =
                                        adapter.getItem(selected.keyAt(i));
                                // A row leaves the adapter only when the database delete
                                // succeeded, so a failed delete keeps it visible.
                                if(deleteBookmark(selecteditem)){
                                    adapter.remove(selecteditem);
                                }
                            }
                        }
                        // Finishing the mode triggers onDestroyActionMode, which clears the
                        // adapter's selection.
                        mode.finish();
                        return true;
                    case R.id.selectAll:
                        final int checkedCount = list.getCount();
                        // Each setItemChecked call below reaches onItemCheckedStateChanged and
                        // toggles that row in the adapter, so the selection is cleared first to
                        // make every toggle end as selected.
                        adapter.removeSelection();
                        for (int i = 0; i < checkedCount; i++) {
                            list.setItemChecked(i, true);
                        }
                        mode.setTitle(checkedCount + "  Selected");

                        return true;
                    default:
                        return false;
                }
            }

            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                mode.getMenuInflater().inflate(R.menu.bookmark_delete, menu);

                return true;
            }


            @Override
            public void onDestroyActionMode(ActionMode mode) {
                adapter.removeSelection();
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                // Nothing is changed in the menu after it is created.
                return false;
            }
        });




    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.bookmark, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return false;
            case R.id.add_bookmark:
                // Both extras must be present; the dialog lets the user edit them before saving.
                if (urlTitle != null && url != null) {
                    addBookmark(urlTitle, url);
                }
                else
                    Toast.makeText(this, "Can't create URL", Toast.LENGTH_LONG).show();
                return false;
            case R.id.action_import_bookmarks:
                Intent i = new Intent(BookmarkManagerActivity.this, FileFolderActivity.class);
                startActivityForResult(i, REQUEST_SELECT_FILE);
                return false;
            case R.id.action_export_bookmarks:
                bookmarkManager.exportBookmarks();

                return false;
            default:
                return false;
        }
    }

    /**
     * Shows a dialog prefilled with the given name and URL. On OK the edited values become a
     * Bookmark that is saved and appended to the shared list, so the adapter shows it without
     * reloading.
     */
    void addBookmark(String bookmarkName, String bookmarkLocation) {
        LayoutInflater inflater = (LayoutInflater) getApplicationContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflate the layout for the Dialog Bookmark editor
        View layoutView = inflater.inflate(R.layout.addbookmarkactivity,
                (ViewGroup) findViewById(R.id.layout_root));
        final TextView textName = (TextView) layoutView
                .findViewById(R.id.editName);
        textName.setText(bookmarkName);
        final TextView textLocation = (TextView) layoutView
                .findViewById(R.id.editLocation);
        textLocation.setText(bookmarkLocation);

        AlertDialog.Builder builder = new AlertDialog.Builder(BookmarkManagerActivity.this);
        builder.setView(layoutView);
        builder.setTitle("Add bookmark");
        builder.setCancelable(true);
        builder.setIcon(R.drawable.ic_menu_star);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                String name = textName.getText().toString();
                String location = textLocation.getText().toString();
                Bookmark bookmark = new Bookmark(name, location);
                // The duplicate test runs against the in-memory list with Bookmark's equals, not
                // against the database.
                if(bookmarksList.contains(bookmark)){
                    Toast.makeText(BookmarkManagerActivity.this, "Bookmark already in the list", Toast.LENGTH_LONG).show();
                } else {
                    bookmarkManager.addBookmark(bookmark);
                    bookmarksList.add(bookmark);
                    adapter.notifyDataSetChanged();
                }
            }
        });
        builder.setNegativeButton("Cancel", null);
        builder.create().show();
    }

    /**
     * After confirmation, empties both the table and the in-memory list, then refreshes the
     * adapter.
     */
    void showDeleteDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(BookmarkManagerActivity
                .this);
        builder.setTitle("Do you want to delete all Bookmarks?");
        builder.setCancelable(true);
        builder.setIcon(R.drawable.ic_menu_star);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, final int id) {
                bookmarkManager.deleteAllBookmarks();
                bookmarksList.clear();
                adapter.notifyDataSetChanged();
            }
        });
        builder.setNegativeButton("Cancel", null);
        builder.create().show();

    }

    /**
     * Returns true only when the database delete reported success. The caller then removes the
     * row through the adapter, which shares bookmarksList.
     */
    private boolean deleteBookmark(Bookmark bookmark) {
        boolean deleteStatus = false;
        deleteStatus = bookmarkManager.deleteBookmark(bookmark);
        if (deleteStatus) {
            MobileList.gLogger.putt("deleteBookmark ok %s\n", bookmark.getName());
            adapter.notifyDataSetChanged();
        } else {
            MobileList.gLogger.putt("deleteBookmark Problem! %s\n", bookmark.getName());
        }
        return deleteStatus;
    }

    @Override
    public void onDestroy() {
        // bookmarkManager is the shared instance, so this closes the helper for every user of it.
        // The next openDB, or a lookup that reopens itself, opens it again.
        if (bookmarkManager != null)
            bookmarkManager.closeDB();
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        MobileList.gLogger.putt("BookmarkManagerActivity.onActivityResult\n");
        if ((requestCode == REQUEST_SELECT_FILE))
        {
            if (resultCode == RESULT_OK) {
                Uri uri = data.getData();
                // Only a path ending in .csv is imported; any other file gets a toast instead.
                if (uri.getPath().endsWith(".csv"))
                    importBookmarksFromCSVFile(data.getData());
                else
                    Toast.makeText(this, "Incorrect file extension", Toast.LENGTH_LONG).show();
            }
        }
    }

    private void importBookmarksFromCSVFile(Uri data) {
        bookmarkManager.importBookmarks(data);
        // getAllBookmarks returns a fresh list, so a new adapter is built for it. The selection
        // callbacks read the adapter field and therefore follow the new adapter.
        bookmarksList = bookmarkManager.getAllBookmarks();
        adapter = new BookmarkAdapter(this, R.layout.bookmark_listitem_layout,
                bookmarksList);

        list.setAdapter(adapter);
    }
}
