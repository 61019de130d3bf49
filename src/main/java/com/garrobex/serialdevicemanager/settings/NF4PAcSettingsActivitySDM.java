/*
 * Lists the bit formats of the loaded PACS profile below a row that opens the PAC wizard. Each
 * format appears as a BitFieldPreference showing its card number start bit and bit count. The
 * screen is created empty and refilled on every resume from PACSProfileEngine, which reloads the
 * profile first. Each bit field gets its XML attributes from a freshly parsed pacs_bit_field_sdm
 * resource.
 */
package com.garrobex.serialdevicemanager.settings;

import android.content.Intent;
import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.util.AttributeSet;
import android.util.Xml;

import com.garrobex.serialdevicemanager.BitFieldPreference;
import com.garrobex.serialdevicemanager.NF4PacWizardActivity;
import com.garrobex.serialdevicemanager.R;
import com.garrobex.serialdevicemanager.devicemanager.SdmHandler;
import com.garrobex.serialdevicemanager.pacsprofiles.BaseFormat;
import com.garrobex.serialdevicemanager.pacsprofiles.PACSProfileEngine;

import org.xmlpull.v1.XmlPullParser;

import java.util.ArrayList;

/**
 * NF4 PACS profile: start bit and bit count of the card number for each bit format of the PACS
 * profile (one BitFieldPreference per format) and the PAC wizard that finds them from a scanned
 * card. Returns RESULT_OK, so DeviceSettingsFragment switches the post format to the PACS post.
 */
public class NF4PAcSettingsActivitySDM extends BaseSettingsActivity {

    @Override
    public PreferenceFragment createPreferenceFragment() {
        return new PacSettingsFragment();
    }

    @Override
    public void handleBack() {
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void onBackPressed() {
        // System back reuses handleBack, so the result is RESULT_OK either way.
        handleBack();
    }

    public static class PacSettingsFragment extends PreferenceFragment {

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // An empty screen is enough here, because fillFormats adds the rows each time the
            // fragment resumes.
            setPreferenceScreen(getPreferenceManager().createPreferenceScreen(getActivity()));
        }

        @Override
        public void onResume() {
            super.onResume();
            // Rebuilt on each return, so formats the wizard added or changed are shown.
            fillFormats();
        }

        void fillFormats() {
            PreferenceScreen screen = getPreferenceScreen();
            // removeAll runs first so that the rows from the previous resume are not doubled.
            screen.removeAll();

            Preference wizard = new Preference(getActivity());
            wizard.setTitle("PAC wizard");
            wizard.setSummary("Find the card number in a scanned card");
            wizard.setIntent(new Intent(getActivity(), NF4PacWizardActivity.class));
            screen.addPreference(wizard);

            PACSProfileEngine engine = PACSProfileEngine.getInstance(getActivity());
            // The profile is reloaded before its formats are read, so the rows show what the
            // profile holds at this moment.
            engine.loadProfile();
            ArrayList<BaseFormat> formats = engine.m_profile.getFormats();
            // If the format list is null, the screen keeps only the wizard row.
            if (formats == null)
                return;
            for (BaseFormat format : formats) {
                // Each preference gets a new parser. The parser is closed right after the
                // constructor has used it.
                AttributeSet attrs = bitFieldAttributes();
                BitFieldPreference pref = new BitFieldPreference(getActivity(), attrs, format.getBitFormat());
                if (attrs instanceof XmlResourceParser)
                    ((XmlResourceParser) attrs).close();
                pref.setTitle(format.getBitFormatFromType(format.getBitFormat()));
                pref.setStartBit(format.getStart_bit());
                pref.setBitCount(format.getBitCount());
                // The preference is not persistent, so the row only displays the format's values
                // and writes nothing to shared preferences on its own.
                pref.setPersistent(false);
                screen.addPreference(pref);
            }
            SdmHandler.gLogger.putt("NF4PAcSettingsActivitySDM: %d formats\n", formats.size());
        }

        AttributeSet bitFieldAttributes() {
            XmlResourceParser parser = getResources().getXml(R.xml.pacs_bit_field_sdm);
            try {
                // next() is called until the first start tag. That leaves the parser on the root
                // element, so the attribute set yields that element's attributes.
                while (parser.next() != XmlPullParser.START_TAG) {
                    // skip to the root element
                }
            } catch (Exception e) {
                // On an error the exception is logged, and the parser is still returned at
                // whatever position it reached.
                SdmHandler.gLogger.putt("NF4PAcSettingsActivitySDM: %s\n", e.toString());
            }
            return Xml.asAttributeSet(parser);
        }
    }
}
