/*
 * Shows a modal dialog for browsing the file system, starting at a given path or at the external
 * storage root. Each tap makes the tapped entry the current directory; ".." moves to the parent.
 * The list is then rebuilt and a fresh adapter is attached. OK reports the current path through
 * the IDerictoryResult callback; Cancel just closes the dialog. entriesFile is the state that
 * listDirsAndFiles fills and that each DirAdapter displays.
 */
package com.garrobex.iscanbrowser;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class FileChooseDialog implements AdapterView.OnItemClickListener, DialogInterface.OnClickListener {

    private final Context context;
    private File currentDir;
    private final ListView listView;
    /**
     * Holds both folders and files. A ".." entry is added only when the current directory has a
     * parent.
     */
    private final List<File> entriesFile = new ArrayList<File>();
    private IDerictoryResult result = null;
    AlertDialog m_alertDialog;

    /**
     * Shows each entry by name with a folder icon, and ".." with the parent-folder icon. The
     * adapter shares entriesFile, so it shows whatever that list holds.
     */
    public class DirAdapter extends ArrayAdapter<File> {
        public DirAdapter(int textViewResourceId) {
            super(context, textViewResourceId, entriesFile);
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            TextView v = (TextView)super.getView(position, convertView, parent);

            // The ".." entry is built as new File(".."), so its name is exactly "..".
            if (entriesFile.get(position).getName().equals("..")) {
                v.setText("..");
                v.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(context, R.drawable.ic_icon_parentdir), null, null, null);

            }
            else {
                v.setText(entriesFile.get(position).getName());
                v.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(context, R.drawable.ic_select_folder), null, null, null);
            }

            return v;
        }

    }

    public FileChooseDialog(Context context, IDerictoryResult result, String initialPath) {
        this.context = context;
        this.result = result;

        // A null path falls back to the external storage root.
        if (initialPath != null)
            currentDir = new File(initialPath);
        else
            currentDir = Environment.getExternalStorageDirectory();

        listDirsAndFiles();
        DirAdapter directoryList = new DirAdapter(android.R.layout.simple_list_item_1);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setTitle("Please select a CSV file");
        builder.setAdapter(directoryList, this);
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // currentDir may be a file. Tapping one makes it current, so OK then reports that
                // file's absolute path.
                if (FileChooseDialog.this.result != null)
                    FileChooseDialog.this.result.onChooseDirectory(currentDir.getAbsolutePath());
                dialog.dismiss();
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        m_alertDialog = builder.create();
        // Read only after create(), which builds the list view for the adapter.
        listView = m_alertDialog.getListView();
        listView.setOnItemClickListener(this);
        m_alertDialog.show();
    }

    private void listDirsAndFiles() {
        entriesFile.clear();
        // Returns null for a plain file or an unreadable folder. The list then holds only "..".
        File[] files = currentDir.listFiles();
        // The parent check is what lets onItemClick call getParentFile on ".." without getting
        // null.
        if (currentDir.getParent() != null)
            entriesFile.add(new File(".."));
        if (files != null) {
            for (File file : files) {
                entriesFile.add(file);
            }
        }

        // Sorts by lower-case name, ".." included, so ".." is not forced to the top. For example,
        // "Music", "..", "alarms" becomes "..", "alarms", "music" order.
        Collections.sort(entriesFile,
                new Comparator<File>() {
                    public int compare(File f1, File f2) {
                        return f1.getName().toLowerCase(Locale.ENGLISH)
                                .compareTo(f2.getName().toLowerCase(Locale.ENGLISH));
                    }
                });
    }

    @Override
    public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
        if (position >= 0 && position < entriesFile.size()) {
            if (entriesFile.get(position).getName().equals("..")) {
                currentDir = currentDir.getParentFile();
            }
            else
                currentDir = entriesFile.get(position);

            listDirsAndFiles();
            DirAdapter directoryList = new DirAdapter(android.R.layout.simple_list_item_1);
            // A new adapter is attached after each navigation so the list view reloads the
            // refilled entries.
            listView.setAdapter(directoryList);
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {

    }
}
