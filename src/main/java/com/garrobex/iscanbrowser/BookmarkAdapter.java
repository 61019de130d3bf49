package com.garrobex.iscanbrowser;

import android.content.Context;
import android.graphics.Color;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Bookmark rows (title and URL) with a set of selected positions for the delete action mode.
 * The adapter keeps the list it is given, so changes to that list show after
 * notifyDataSetChanged.
 */
public class BookmarkAdapter extends ArrayAdapter<Bookmark> {

    private final int layoutResId;
    private SparseBooleanArray selectedItemsIds = new SparseBooleanArray();

    public BookmarkAdapter(Context context, int resourceId, ArrayList<Bookmark> bookmarks) {
        super(context, resourceId, bookmarks);
        layoutResId = resourceId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        if (row == null) {
            row = LayoutInflater.from(getContext()).inflate(layoutResId, parent, false);
        }
        Bookmark bookmark = getItem(position);
        ((TextView) row.findViewById(R.id.bookmarkTitle)).setText(bookmark.getName());
        ((TextView) row.findViewById(R.id.bookmarkUrl)).setText(bookmark.getURL());
        row.setBackgroundColor(selectedItemsIds.get(position) ? Color.LTGRAY : Color.TRANSPARENT);
        return row;
    }

    /**
     * Flips the selection of one position.
     */
    public void toggleSelection(int position) {
        selectView(position, !selectedItemsIds.get(position));
    }

    public void removeSelection() {
        selectedItemsIds = new SparseBooleanArray();
        notifyDataSetChanged();
    }

    private void selectView(int position, boolean value) {
        if (value)
            selectedItemsIds.put(position, true);
        else
            selectedItemsIds.delete(position);
        notifyDataSetChanged();
    }

    /**
     * Selected positions, ascending, each with value true.
     */
    public SparseBooleanArray getSelectedIds() {
        return selectedItemsIds;
    }
}
