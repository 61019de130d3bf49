/*
 * Collects scan strings in a de-duplicated list and saves them to a timestamped CSV file in a
 * folder the user picks. Scans arrive through passScanToFragment, which marks the list as unsaved
 * and refreshes the count label and Done button. The chosen folder comes back through
 * onChooseDirectory and is stored in shared preferences, so it is kept across launches and read
 * again in onCreate. Done, or Save in the back-press prompt, leads to a confirm dialog and then to
 * WriteTask. WriteTask copies the list on the UI thread, writes the file in the background, and
 * clears the unsaved flag only when the write succeeds.
 */
package com.garrobex.iscanbrowser;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.ListFragment;

import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class ScansListFragment extends ListFragment
        implements IDerictoryResult, IOnBackPressedListener, IScansSender {
    /**
     * Root folder that FileChooseDialog opens at, from both the menu item and the Done button.
     */
    private static final String START_DIR_PATH = Environment.getExternalStorageDirectory().getPath();
    /**
     * Shared-preferences key for the last chosen output folder.
     */
    private static final String KEY_PATH = "com.garrobex.iscanbrowser_navication_drawer.key_path";
    /**
     * Pattern for file names: year, month and day, an underscore, then hours, minutes and seconds
     * in 24-hour time.
     */
    private final String dateFormat = "yyyyMMdd_HHmmss";
    private TextView tvScansCount;
    /**
     * Output folder, or null until one is chosen or loaded from preferences.
     */
    private String path = null;
    private Button btnDone;
    private ScanListAdapter adapter;
    private ProgressDialog progDailog;
    private Context context;
    /**
     * True after a scan is added and false again after a successful write; back press prompts to
     * save only while it is true.
     */
    private boolean isNeedSaveScans;

    public ScansListFragment() {

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Cached here because onCreate runs after onAttach and reads preferences through it.
        context = getActivity();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        path = PreferenceManager.getDefaultSharedPreferences
                (context).getString(KEY_PATH, null);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.list_fragment, container, false);
        tvScansCount = (TextView) view.findViewById(R.id.tvScansCount);
        btnDone = (Button) view.findViewById(R.id.btnDone);
        adapter = new ScanListAdapter(context);
        setListAdapter(adapter);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The adapter is created new in onCreateView, so an empty list hides the count label and
        // the Done button until the first scan arrives.
        if (adapter == null || adapter.getCount() <= 0)
            setUIViewVisible(false);
        else
            setScansCount(adapter.getCount());
        btnDone.setOnClickListener(new ClickListener());
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflate the menu; this adds items to the action bar if it is present.
        inflater.inflate(R.menu.scans_fragment_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The folder-select item is the only menu item handled here; any other id goes to the
        // superclass.
        if (id != R.id.select_folder_menu) {
            return super.onOptionsItemSelected(item);
        }
        new FileChooseDialog(context, this, START_DIR_PATH);
        return true;
    }

    private void showWriteDialog(String path) {
        // A null path only shows a toast, so the write never starts without a folder.
        if (path == null)
            Toast.makeText(context, "Please select a folder!", Toast.LENGTH_SHORT).show();
        else {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle("Write file to " + path).setCancelable(false)
                    .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            writeScansToCSVFile();
                            dialog.cancel();
                        }
                    }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
            AlertDialog alertDialog = builder.create();
            alertDialog.show();
        }
    }

    /**
     * Shown only when there are unsaved scans; Save goes through showWriteDialog, and Quit leaves
     * without writing through the host ScanActivity.
     */
    private void onBackPressedDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Do you want to save scans? ").setCancelable(false)
                .setPositiveButton("Save", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showWriteDialog(path);
                        dialog.cancel();
                    }
                }).setNegativeButton("Quit", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ((ScanActivity) getActivity()).onBack();
            }
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    @Override
    public void onChooseDirectory(String result) {
        Toast.makeText(context, result, Toast.LENGTH_SHORT).show();
        // Replaces the output folder and persists it at once, so later Done presses go straight to
        // the write dialog.
        path = result;
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit().putString(KEY_PATH, path).apply();
    }

    /**
     * Builds the file name as path + "/" + timestamp + ".csv", so each write within a different
     * second makes a new file instead of overwriting the last one.
     */
    public void writeScansToCSVFile() {
        String date = new SimpleDateFormat(dateFormat, Locale.ENGLISH).format(new Date());
        String fullPath = path + "/" + date + ".csv";
        WriteTask task = new WriteTask();
        task.execute(fullPath);
    }

    @Override
    public void onBackPressed() {
        if (adapter.getCount() > 0 && isNeedSaveScans)
            onBackPressedDialog();
        else
            ((ScanActivity) getActivity()).onBack();
    }

    @Override
    public void passScanToFragment(String scan) {
        // The flag is set even when addScan drops the string as a duplicate.
        isNeedSaveScans = true;
        adapter.addScan(scan);
        adapter.notifyDataSetChanged();
        setUIViewVisible(true);
        setScansCount(adapter.getCount());
    }

    private void setScansCount(int quantity) {
        tvScansCount.setText("Scans count: " + quantity);
    }

    private void setUIViewVisible(boolean isVisible) {
        if (!isVisible) {
            tvScansCount.setVisibility(View.INVISIBLE);
            btnDone.setVisibility(View.INVISIBLE);
        } else {
            tvScansCount.setVisibility(View.VISIBLE);
            btnDone.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Caches the row's TextView in the view tag so recycled rows skip findViewById.
     */
    static class ViewHolder {
        TextView scan;
    }

    class ScanListAdapter extends BaseAdapter {
        /**
         * Backs the list view in arrival order; addScan keeps every entry unique.
         */
        private final ArrayList<String> scans;
        private final LayoutInflater mInflator;

        public ScanListAdapter(Context context) {
            super();
            scans = new ArrayList<>();
            mInflator = LayoutInflater.from(context);
        }

        public void addScan(String scan) {
            // Duplicates are found with a linear contains check, so an equal scan string is never
            // listed twice.
            if (!scans.contains(scan)) {
                scans.add(scan);
            }
        }

        public String getScan(int position) {
            return scans.get(position);
        }

        /**
         * This returns the live list, not a copy. WriteTask copies it before its background write.
         */
        public ArrayList<String> getScans() {
            return scans;
        }

        public void clear() {
            scans.clear();
        }

        @Override
        public int getCount() {
            return scans.size();
        }

        @Override
        public Object getItem(int i) {
            return scans.get(i);
        }

        @Override
        public long getItemId(int i) {
            // Uses the position as the id, because scans have no stable identifier.
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            ViewHolder viewHolder;
            if (view == null) {
                view = mInflator.inflate(R.layout.list_item, null);
                viewHolder = new ViewHolder();
                viewHolder.scan = (TextView) view.findViewById(R.id.tvScans);
                view.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) view.getTag();
            }

            String scan = scans.get(i);
            // Text is set only for a non-empty scan.
            if (scan != null && scan.length() > 0) {
                viewHolder.scan.setText(scan);
            }
            return view;
        }
    }

    private class ClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.btnDone) {
                // With no folder chosen yet, Done opens the folder chooser instead; the user must
                // press Done again after choosing.
                if (path != null) {
                    showWriteDialog(path);
                } else {
                    new FileChooseDialog(context, ScansListFragment.this, START_DIR_PATH);
                }
            }
        }
    }

    /**
     * Runs on the UI thread before and after the background write, and shares progDailog and
     * isNeedSaveScans with the fragment.
     */
    class WriteTask extends AsyncTask<String, Void, Boolean> {
        private String pathString;
        private ArrayList<String> scansToWrite;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            MobileList.gLogger.putt("ScansListFragment onPreExecute\n");
            // Takes a snapshot on the UI thread, so scans added during the write do not change the
            // list the background loop reads.
            scansToWrite = new ArrayList<>(adapter.getScans());
            progDailog = ProgressDialog.show(context, "Writting...", "Please wait", true);
        }

        @Override
        protected Boolean doInBackground(String... strings) {
            MobileList.gLogger.putt("ScansListFragment doInBackground\n");
            // Any exception, such as an unwritable folder, returns false, and onPostExecute then
            // shows the error toast.
            try {
                pathString = strings[0];
                try (FileWriter fw = new FileWriter(pathString)) {
                    ArrayList<String> list = scansToWrite;
                    for (int i = 0; i < list.size(); i++) {
                        // Writes one scan per line with no quoting, so a scan that holds a comma
                        // or newline becomes more than one field or line.
                        fw.append(list.get(i));
                        fw.append("\n");
                    }
                    fw.flush();
                }
                return true;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean isWritten) {
            super.onPostExecute(isWritten);
            MobileList.gLogger.putt("ScansListFragment onPostExecute\n");
            // Dismisses the progress dialog opened in onPreExecute before the result toast is
            // shown.
            progDailog.dismiss();
            if (isWritten) {
                // Only a successful write clears the unsaved flag, so after a failure the back
                // press still prompts.
                isNeedSaveScans = false;
                Toast.makeText(context,
                        "Scans saved to file " + pathString,
                        Toast.LENGTH_SHORT).show();
            } else
                Toast.makeText(context, "Error", Toast.LENGTH_SHORT).show();
        }
    }
}
