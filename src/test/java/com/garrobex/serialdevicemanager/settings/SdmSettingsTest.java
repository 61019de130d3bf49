/*
 * Robolectric tests for the SDM settings code. They cover a wide format that survives a profile
 * save and reload, the summaries the common settings screen shows, the duplicate-scan filter under
 * a long delay, and the table filter screen with its dialogs and sound picker. Before each test,
 * setUp refreshes the shared context and preferences and sets static SDM state, which the other
 * tests rely on. The helpers find and clickOk drive the dialogs the activities open.
 */
package com.garrobex.serialdevicemanager.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import org.robolectric.RuntimeEnvironment;

import com.garrobex.loggerlib.Logger;
import com.garrobex.serialdevicemanager.R;
import com.garrobex.serialdevicemanager.devicemanager.SdmHandler;
import com.garrobex.serialdevicemanager.pacsprofiles.BaseFormat;
import com.garrobex.serialdevicemanager.pacsprofiles.PACSProfileEngine;
import com.garrobex.serialdevicemanager.pacsprofiles.ProfileInfo;
import com.garrobex.serialdevicemanager.pacsprofiles.ProfileIo;
import com.garrobex.serialdevicemanager.devicemanager.ConstantsSdm;
import com.garrobex.serialdevicemanager.settings.filtertablemanager.FilterMode;
import com.garrobex.serialdevicemanager.settings.filtertablemanager.FilterTableManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class SdmSettingsTest {

    Context context;
    SharedPreferences prefs;

    @Before
    public void setUp() {
        // Runs before each test, so context and prefs are fresh. The logger is static, so it is
        // only created when no earlier test has set it.
        context = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (SdmHandler.gLogger == null)
            SdmHandler.gLogger = new Logger();
        // Points the SDM folder at the application's files directory under Robolectric.
        ConstantsSdm.FOLDER_PATH = context.getFilesDir().getAbsolutePath();
    }

    /**
     * Depth-first search that returns the first view in pre-order that is an instance of type, or
     * null if none is. For example, in a layout holding a TextView and then an EditText, searching
     * for EditText returns that EditText.
     */
    static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v))
            return type.cast(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T t = find(((ViewGroup) v).getChildAt(i), type);
                if (t != null)
                    return t;
            }
        }
        return null;
    }

    /**
     * Works on whichever dialog opened last. A null text leaves its field as it is; otherwise the
     * text goes into the first EditText found in the dialog.
     */
    static void clickOk(String text) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        if (text != null)
            find(dialog.getWindow().getDecorView(), EditText.class).setText(text);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work the click posted, so callers can assert straight
        // after.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A 100-bit format saved as the wizard saves it is found again under 100 after a reload. */
    @Test
    public void savedWideFormatDecodesAfterReload() {
        PACSProfileEngine engine = PACSProfileEngine.getInstance(context);
        // The profile is loaded first, so the new format is added to the stored formats.
        engine.loadProfile();
        HashMap<String, String> params = new HashMap<>();
        params.put("bit_count", "32");
        params.put("start_bit", "60");
        engine.addFormat(new BaseFormat(100, params));
        engine.saveProfile();

        // Reads the saved file into a fresh ProfileInfo instead of asking the engine, so the check
        // covers what was written.
        ProfileInfo reloaded = new ProfileInfo();
        assertTrue(ProfileIo.loadProfileFile(reloaded, ConstantsSdm.NF4_PACS_FORMAT_PROFILE_PATH));
        BaseFormat found = null;
        // Keeps the last format with bit format 100. If none is found, found stays null and the
        // next line fails the test.
        for (BaseFormat f : reloaded.getFormats())
            if (f.getBitFormat() == 100)
                found = f;
        assertEquals(60, found.getStart_bit());
        assertEquals(32, found.getBitCount());
    }

    /**
     * The common settings screen opens before the SDM has made its notification channels, and its
     * summaries show the clip counts the scan path uses.
     */
    @Test
    public void commonSettingsSummariesShowTheScanPathsClipCounts() {
        // commit writes synchronously before the activity is built, so the summaries read these
        // values. The clip-at-end count is never set and shows as 0.
        prefs.edit().putBoolean("pref_clip_scan_data_btn", true).putInt("filter_clip_at_start_sdm", 4).commit();
        // setup() takes the activity through create, start and resume.
        ActivityController<CommonSettingsActivitySDM> common = Robolectric.buildActivity(CommonSettingsActivitySDM.class).setup();
        PreferenceFragment fragment = (PreferenceFragment) common.get().getFragmentManager().findFragmentById(R.id.content);
        assertEquals("Clip at start:4\nClip at end:0", fragment.findPreference("pref_scan_modification_sdm_btn").getSummary().toString());
        assertEquals("Tag Filters: Disabled\n", fragment.findPreference("pref_filter_sdm_btn").getSummary().toString());
        common.pause().stop().destroy();
    }

    /** A see-as-new delay of 30 days (more than an int of milliseconds) still holds a repeat back. */
    @Test
    public void longSeeAsNewDelayHoldsRepeats() {
        DuplicateScanFilter filter = new DuplicateScanFilter();
        filter.setMode(2);
        // 30 * 24 * 3600 = 2,592,000 seconds, which is 2,592,000,000 ms, above Integer.MAX_VALUE
        // (2,147,483,647).
        filter.setTimeoutSeconds(30 * 24 * 3600);
        assertTrue(filter.shouldAccept("4711"));
        // The same value inside the delay window is rejected.
        assertFalse(filter.shouldAccept("4711"));
    }

    /**
     * Before a table exists a live scan is ignored; choosing "Silent" in the sound picker leaves
     * the new entry without a sound.
     */
    @Test
    public void scanBeforeTableAndSilentSoundAreHandled() {
        // The create_table extra makes the activity open its create-table dialog at once.
        ActivityController<TableFiltersSettingsActivity> tables = Robolectric.buildActivity(TableFiltersSettingsActivity.class,
                new Intent(context, TableFiltersSettingsActivity.class).putExtra("create_table", true)).setup();
        Dialog createDialog = ShadowDialog.getLatestDialog();
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("scan_data_event").putExtra("scan_data", "E200CC"));
        shadowOf(Looper.getMainLooper()).idle();
        // The same dialog still being the latest shows the scan opened nothing new.
        assertTrue(createDialog == ShadowDialog.getLatestDialog());
        // Names the new table "Quiet".
        clickOk("Quiet");

        TableFiltersSettingsActivity activity = tables.get();
        activity.findViewById(R.id.fab_add_tag).performClick();
        AlertDialog edit = (AlertDialog) ShadowDialog.getLatestDialog();
        edit.findViewById(R.id.tv_tag_sound_label).performClick();
        Intent picker = shadowOf(activity).getNextStartedActivity();
        // An OK result with an empty Intent carries no chosen sound, which is how the silent
        // choice is fed back.
        shadowOf(activity).receiveResult(picker, android.app.Activity.RESULT_OK, new Intent());
        ((EditText) edit.findViewById(R.id.et_tag_value)).setText("E200DD");
        edit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // Reads the first entry of the table the dialog created.
        TagEntry entry = FilterTableManager.getInstance(context).getTags("Quiet").get(0);
        assertEquals("E200DD", entry.getTag());
        assertEquals("", entry.getSound());
        tables.pause().stop().destroy();
    }
}
