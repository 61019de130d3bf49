/*
 * Binds a list of tag entries to rows and edits them through a modal dialog. getView fills each
 * row from the shared list and attaches click handlers: the filter icon toggles enabled, the tag
 * or sound text opens showEditDialog, and the delete icon removes the entry, with each change
 * reported to the FilterChangeListener. While the dialog is open, its state lives in the fields
 * tagValueEdit, soundView and soundUri, and the host activity's ringtone pick comes back through
 * onRingtoneSelected. The OK handler then either creates an entry (position -1) or updates the one
 * at position, and every closing path resets that shared state.
 */
package com.garrobex.serialdevicemanager.settings;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garrobex.serialdevicemanager.R;
import com.garrobex.serialdevicemanager.devicemanager.SdmHandler;
import com.garrobex.serialdevicemanager.settings.filtertablemanager.FilterTable;
import com.garrobex.serialdevicemanager.settings.filtertablemanager.FilterTableManager;

import java.util.ArrayList;
import java.util.List;

public class TagFilterAdapter extends ArrayAdapter<com.garrobex.serialdevicemanager.settings.TagEntry> {

    /**
     * Caches a row's child views in the row's tag, so a recycled row skips the findViewById
     * lookups.
     */
    static class ViewHolder {
        private TextView numberText;
        private TextView epcText;
        private ImageView deleteIcon;
        private ImageView filterIcon;
        private TextView soundText;
    }

    /**
     * The same list handed to super as the adapter's backing list, so adding, setting or removing
     * here changes the adapter's data.
     */
    List<TagEntry> filters = new ArrayList<>();
    Activity activity;
    /**
     * Label in the open edit dialog that shows the chosen sound's title. It is null when no dialog
     * is open, so onRingtoneSelected then skips it.
     */
    public TextView soundView = null;
    EditText tagValueEdit;
    /**
     * Blocks a second dialog. showEditDialog sets it, and the OK, Cancel and dismiss handlers
     * clear it.
     */
    boolean dialogShowing = false;
    /**
     * Sound URI for the entry being edited, stored into the entry on OK. An empty string means no
     * sound.
     */
    String soundUri = "";
    FilterTableManager filterTables;
    FilterChangeListener listener = null;

    public interface FilterChangeListener {
        void onFilterAdded(TagEntry tagFilterEntry);
        void onFilterUpdated(TagEntry tagFilterEntry);
        void onFilterRemoved(TagEntry tagFilterEntry);
    }

    // constructor
    public TagFilterAdapter(Activity act, List<TagEntry> listFilters, FilterTableManager filterTables, FilterTable mainFilterTable) {
        // Passes listFilters as the backing list, so the count and the rows follow the same list
        // as filters.
        super(act, R.layout.activity_tag_filters_settings_sdm, listFilters);
        activity = act;
        filters = listFilters;
        this.filterTables = filterTables;
    }
    public void setListener(FilterChangeListener listener){
        this.listener = listener;
    }
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        ViewHolder viewHolder = null;
        // Only a freshly inflated row looks up its child views; a recycled row reuses its holder.
        if (rowView == null){
            LayoutInflater inflater = activity.getLayoutInflater();
            rowView = inflater.inflate(R.layout.row_filter_item_sdm, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.numberText = (TextView) rowView.findViewById(R.id.TVN);
            viewHolder.filterIcon = (ImageView) rowView.findViewById(R.id.IVfilter);
            viewHolder.epcText = (TextView) rowView.findViewById(R.id.ET_EPC);
            viewHolder.deleteIcon = (ImageView)rowView.findViewById(R.id.IVdel);
            viewHolder.soundText = (TextView) rowView.findViewById(R.id.tv_tag_sound);

            rowView.setTag(viewHolder);
        }else {
            viewHolder = (ViewHolder)rowView.getTag();
        }
        // Listeners are reattached on every bind because a recycled row may now show a different
        // position; each one captures the current position.
        viewHolder.filterIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                TagEntry filter = filters.get(position);
                // Toggles the entry in place; the set below stores the same object back before the
                // listener is told.
                filter.setEnabled(!filter.isEnabled());
                SdmHandler.gLogger.putt("OnClick.Filter pos:%d Enable:%B  EPC:%s\n", position, filter.isEnabled(), filter.getTag());
                filters.set(position, filter);
                listener.onFilterUpdated(filter);
            }});
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                TagEntry filter = filters.get(position);
                showEditDialog(position, filter.getTag(), filter.getSound(), filter.isEnabled());
            }};
        viewHolder.epcText.setOnClickListener(onClickListener);
        viewHolder.soundText.setOnClickListener(onClickListener);
        viewHolder.deleteIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Checks the position first, since the list may have shrunk after this row was
                // bound.
                if (position >= 0 && position < filters.size()) {
                    TagEntry filter = filters.get(position);
                    SdmHandler.gLogger.putt("OnClick.Remove pos:%d Enable:%B  EPC:%s\n", position, filter.isEnabled(), filter.getTag());
                    // The listener gets the entry while it is still in the list; the entry leaves
                    // the list only afterwards.
                    listener.onFilterRemoved(filter); // notify listeners
                    filters.remove(position); // remove from adapter list
                }
            }});

        TagEntry tagFilterEntry = filters.get(position);
        // Shows a 1-based number: position 0 reads "1", position 4 reads "5".
        viewHolder.numberText.setText(String.format("%s",position + 1));
        if (tagFilterEntry.isEnabled()) viewHolder.filterIcon.setImageResource(R.drawable.ic_action_filter_black1_sdm);
        else viewHolder.filterIcon.setImageResource(R.drawable.ic_action_filter_data_off_sdm);
        viewHolder.epcText.setText("Tag:" + tagFilterEntry.getTag());
        viewHolder.deleteIcon.setImageResource(R.drawable.ic_action_remove_sdm);

        // Replaces a null sound with "" on the entry itself, so the length test below and later
        // edits never see null.
        if (tagFilterEntry.getSound() == null) tagFilterEntry.setSound("");

        if(tagFilterEntry.getSound().length() > 0) {
            Uri ringtoneUri = Uri.parse(tagFilterEntry.getSound());
            // A URI that resolves to no ringtone gives null here, and the row then shows "Sound:"
            // with an empty title.
            Ringtone ringtone = RingtoneManager.getRingtone(activity.getApplicationContext(), ringtoneUri);
            String title = ringtone != null ? ringtone.getTitle(activity.getApplicationContext()) : "";
            viewHolder.soundText.setText("Sound:" + title);
        } else {
            viewHolder.soundText.setText("");
        }
        return rowView;
    }

    public List<TagEntry> getFilters(){return filters;}

    /**
     * Takes the ringtone picker's result for the open dialog. The URI string waits in soundUri
     * until OK stores it in the entry, and a null pick clears both the URI and the label.
     */
    public void onRingtoneSelected(Uri ringtone) {
        // "Silent" in the picker gives no URI: the entry then has no sound.
        soundUri = ringtone != null ? ringtone.toString() : "";
        Ringtone r = ringtone != null ? RingtoneManager.getRingtone(activity.getApplicationContext(), ringtone) : null;
        String title = r != null ? r.getTitle(activity.getApplicationContext()) : "";
        if (soundView != null)  soundView.setText(title);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public void showEditDialog(final int position, String tag, String sound, final boolean enable) {
        // While a dialog is open, a second call opens nothing. With "ABC" typed the call is
        // ignored; with the field empty, the field receives the passed tag.
        if (dialogShowing){
            if (tagValueEdit != null) {
                String currentValue = tagValueEdit.getText().toString();
                if (currentValue.length() != 0)
                    return;
                tagValueEdit.setText(tag);
            }
            return;
        }
        dialogShowing = true;
        if (tag == null) tag = "";
        if (sound == null) sound = "";
        SdmHandler.gLogger.putt("TagFilterAdaptor.showAlertEgit[position: %d] %s, %s, %B\n", position, tag, sound, enable);
        AlertDialog.Builder diloAlertEgit = new AlertDialog.Builder(activity);
        // Not cancelable, so back or an outside touch cannot close the dialog without going
        // through OK or Cancel, which reset the shared state.
        diloAlertEgit.setCancelable(false);

        LayoutInflater inflater = activity.getLayoutInflater();
        LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.filter_edit_dialog, null);
        diloAlertEgit.setView(layout);
        // The dismiss listener is only set from API 17 on. The OK and Cancel handlers repeat the
        // same reset, so state is also cleared on older devices.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {

            diloAlertEgit.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dilaInterface) {
                    dialogShowing = false;
                    tagValueEdit = null;
                    soundView = null;
                    soundUri = "";
                }
            });
        }
        final TextView labelView = (TextView) layout.findViewById(R.id.tv_tag_sound_label);
        tagValueEdit = (EditText) layout.findViewById(R.id.et_tag_value);
        // This local label shadows the field, and the field is pointed at it just after so
        // onRingtoneSelected can update this dialog's label.
        final TextView  soundView = (TextView) layout.findViewById(R.id.tv_tag_value_sound);
        final  CheckBox enabledBox = (CheckBox) layout.findViewById(R.id.chb_enabled);
        // AllCaps uppercases typed text, matching the toUpperCase applied when OK reads the field.
        tagValueEdit.setFilters(new InputFilter[] {new InputFilter.AllCaps()
        });

        enabledBox.setChecked(enable);
        tagValueEdit.setText(tag);
        soundUri = sound;
        String title = "";
        // An empty sound leaves the title blank without asking RingtoneManager.
        if (sound.length() > 0){
            Uri ringtone = Uri.parse(sound);
            Ringtone r = RingtoneManager.getRingtone(activity.getApplicationContext(), ringtone);
            title = r != null ? r.getTitle(activity.getApplicationContext()) : "";
        }
        soundView.setText(title);
        this.soundView = soundView;
        // Both the sound label and its caption open the activity's ringtone picker; the cast
        // requires the adapter to be hosted by TableFiltersSettingsActivity.
        View.OnClickListener gotoPickRingtone = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                TableFiltersSettingsActivity settingsActivity = (TableFiltersSettingsActivity)activity;
                settingsActivity.pickRingtone();
            }};
        soundView.setOnClickListener(gotoPickRingtone);
        labelView.setOnClickListener(gotoPickRingtone);
        diloAlertEgit.setPositiveButton(android.R.string.ok, null);
        diloAlertEgit.setNegativeButton(android.R.string.cancel, null);
        diloAlertEgit.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialogInterface, int i) {
                dialogShowing = false;
                TagFilterAdapter.this.soundView = null;
                String editedTag = "";
                if (tagValueEdit != null) editedTag = tagValueEdit.getText().toString().toUpperCase();
                // An empty tag saves nothing and only clears the dialog state.
                if (editedTag == null || (editedTag.length() == 0)) {
                    soundUri = "";
                    tagValueEdit = null;
                    return;
                }
                // Position -1 marks a new entry, which is rejected with a toast if any filter
                // table already holds the tag.
                if (position == -1){ // new entry
                    if (filterTables.containsTag(editedTag)){
                        showToast(String.format("'%s' is already in filter tables",editedTag), null);
                        soundUri = "";
                        tagValueEdit = null;
                        return;
                    }
                    TagEntry newFilter = new TagEntry(editedTag, soundUri, enabledBox.isChecked());
                    filters.add(newFilter);
                    listener.onFilterAdded(newFilter); // notify listeners
                } else if (position >= 0) { // existing entry
                    // Overwrites the existing entry in place with the checkbox state, the field
                    // text and the picked sound, then notifies the listener.
                    TagEntry existingFilter = filters.get(position);
                    existingFilter.setEnabled(enabledBox.isChecked());
                    existingFilter.setTag(tagValueEdit.getText().toString());
                    existingFilter.setSound(soundUri);

                    filters.set(position, existingFilter);
                    listener.onFilterUpdated(existingFilter); // notify listeners
                }
                soundUri = "";
                tagValueEdit = null;
            }
        });

        diloAlertEgit.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialogInterface, int i) {
                TagFilterAdapter.this.soundView = null;
                dialogShowing = false;
                soundUri = "";
                tagValueEdit = null;
            }
        });
        diloAlertEgit.show();
    }
    public void showToast(String text, final String soundUri){
        Toast.makeText(activity, text, Toast.LENGTH_LONG).show();
    }
}
