/*
 * Activity that browses external storage and lets the user pick a file. listDirsAndFiles fills
 * entriesFile with Folder entries: ".." first when there is a parent, then the directory's
 * contents, with folders sorted ahead of files. Tapping a folder or ".." navigates and refreshes
 * the list and the name label. Tapping a file opens a dialog whose OK returns that file's URI to
 * the caller and finishes. The toolbar's home arrow just finishes.
 */
package com.garrobex.iscanbrowser;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class FileFolderActivity extends MainBroadcastActivity implements AdapterView.OnItemClickListener {
    private File currentDir;
    private ListView listView;
    private TextView tvPath;
    /**
     * Backs every DirAdapter. It is rebuilt in place by listDirsAndFiles.
     */
    private final List<Folder> entriesFile = new ArrayList<Folder>();

    /**
     * Folders get the folder icon, ".." the parent-folder icon and files the file icon.
     */
    public class DirAdapter extends ArrayAdapter<Folder> {
        public DirAdapter(int textViewResourceId) {
            super(FileFolderActivity.this, textViewResourceId, entriesFile);
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            TextView v = (TextView)super.getView(position, convertView, parent);

            if (entriesFile.get(position).file.getName().equals("..")) {
                v.setText("..");
                v.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(FileFolderActivity.this, R.drawable.ic_icon_parentdir), null, null, null);

            }
            else if (entriesFile.get(position).isFolder) {
                v.setText(entriesFile.get(position).file.getName());
                v.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(FileFolderActivity.this, R.drawable.ic_select_folder), null, null, null);
            }
            else if (!entriesFile.get(position).isFolder) {
                v.setText(entriesFile.get(position).file.getName());
                v.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(FileFolderActivity.this, R.drawable.ic_select_file), null, null, null);
            }

            return v;
        }

    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.file_chooser);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back);

        currentDir = Environment.getExternalStorageDirectory();
        listDirsAndFiles();
        DirAdapter directoryList = new DirAdapter(android.R.layout.simple_list_item_1);

        tvPath = (TextView) findViewById(R.id.tvPath);
        // Shows only the last name segment. For example, /storage/emulated/0 shows as "0".
        tvPath.setText(currentDir.getName());

        listView = (ListView) findViewById(R.id.listView);
        listView.setAdapter(directoryList);
        listView.setOnItemClickListener(this);
    }

    private void listDirsAndFiles() {
        entriesFile.clear();
        // Returns null for an unreadable folder. Only ".." is listed then.
        File[] files = currentDir.listFiles();
        if (currentDir.getParent() != null)
            entriesFile.add(new Folder(new File(".."), true));
        if (files != null) {
            for (File file : files) {
                if (!file.isDirectory())
                    entriesFile.add(new Folder(file, false));
                else
                    entriesFile.add(new Folder(file, true));
            }
        }

        // Directories first
        Collections.sort(entriesFile, new Comparator<Folder>() {
            @Override
            public int compare(Folder f1, Folder f2) {

                // Only folder versus file is compared. Collections.sort is stable, so each group
                // keeps the order listFiles gave. For example, [.., a.txt, Music] becomes [..,
                // Music, a.txt].
                if (f1.isFolder && f2.isFolder) {
                    // Both directories: keep order
                    return 0;
                } else if (f1.isFolder && !f2.isFolder) {
                    // Directory before file
                    return -1;
                } else if (!f1.isFolder && f2.isFolder) {
                    // File after directory
                    return 1;
                } else {
                    // Both files: keep order
                    return 0;
                }
            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
        if (position >= 0 && position < entriesFile.size()) {
            // Tapping a file leaves currentDir unchanged, though the list is still rebuilt below.
            if (!entriesFile.get(position).isFolder){
                showFileDialog(entriesFile.get(position).file);
            }
            else {
                if (entriesFile.get(position).file.getName().equals("..")) {
                    // ".." is present only when a parent exists, so this is never null.
                    currentDir = currentDir.getParentFile();
                }
                else
                    currentDir = entriesFile.get(position).file;
            }

            listDirsAndFiles();
            tvPath.setText(currentDir.getName());
            DirAdapter directoryList = new DirAdapter(android.R.layout.simple_list_item_1);
            listView.setAdapter(directoryList);
        }
    }

    private void showFileDialog(final File file){
        // Builds a file-scheme URI from the file's path.
        Uri uri = Uri.fromFile(file);
        AlertDialog.Builder dlg = new AlertDialog.Builder(this)
                .setIcon(R.drawable.ic_select_file)
                .setTitle(file.getName());

        dlg.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent();
                intent.setData(uri);
                // The URI goes back to the caller as the result data. The dialog has no cancel
                // button, so closing it any other way keeps the browser open.
                setResult(RESULT_OK, intent);
                finish();
            }
        });
        dlg.show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home)
            finish();

        return false;
    }
}
