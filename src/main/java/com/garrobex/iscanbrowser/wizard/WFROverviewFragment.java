/*
 * Shows the final summary of the rule and returns it to the caller. When the page becomes visible,
 * it reads the wizard preferences, chooses the rule type, target URL and click settings, shows
 * them and keeps them in fields. The Save button packs those fields and two live checkbox states
 * into the result Intent, then finishes the activity. The only-if-empty and rule-active checkboxes
 * mirror their state into both a field and the preferences. In control-id mode, Save is disabled
 * until a field has been chosen.
 */
package com.garrobex.iscanbrowser.wizard;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.garrobex.iscanbrowser.R;

public class WFROverviewFragment extends Fragment {

    TextView tvWFRTargetInputIDorName;

    TextView tvWFRTargetInputIDorName2;

    TextView tvClickElementIDName;

    TextView tvWFRName;

    TextView tvWFRUrl;

    Button btnSaveWFR;

    /**
     * Empty string for any site; otherwise the stored site, which may be null.
     */
    String wfrUrl;

    /**
     * Starts true to match the rule-active checkbox, which is checked before its listener is
     * attached.
     */
    boolean isWfrActive = true;

    /**
     * Either "setup active field" or "setup control_id", set on visibility; null until the page
     * has been shown once.
     */
    String wfrType;

    /**
     * Set to null in active-field mode, so the controlID extra is then null.
     */
    String wfrIdOrName;

    boolean isOnlyIfEmpty;

    CompoundButton ifEmptyChecked;

    CompoundButton chbEnableClickOnElement;

    CompoundButton chbSimulateSubmitClick;

    LinearLayout LL_target_input;

    boolean simulateSubmit;

    String clickElementIDorName;

    CompoundButton isRuleActive;

    LinearLayout clickElementSwitch;

    LinearLayout llWFRClick;

    LinearLayout llsimulateSubmit;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,

                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(
                R.layout.wfr_overview_wizard_fragment, container, false);
        LL_target_input = (LinearLayout) rootView.findViewById(R.id.llWFRTargetInput);
        clickElementSwitch = (LinearLayout) rootView.findViewById(R.id.clickElementSwitch);
        llWFRClick = (LinearLayout) rootView.findViewById(R.id.llWFRClick);
        llsimulateSubmit = (LinearLayout) rootView.findViewById(R.id.simulateSubmit);

        tvWFRTargetInputIDorName = (TextView) rootView.findViewById(R.id.tvWFRTargetInputIDorName);
        tvWFRTargetInputIDorName2 = (TextView) rootView.findViewById(R.id.tvWFRTargetInputIDorName2);
        tvWFRName = (TextView) rootView.findViewById(R.id.tvWFRName);
        tvWFRUrl = (TextView) rootView.findViewById(R.id.tvWFRURL);
        tvClickElementIDName = (TextView) rootView.findViewById(R.id.tvClickElementIDName);


        btnSaveWFR = (Button) rootView.findViewById(R.id.btnSaveWFR);

        btnSaveWFR.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // The simulate-submit and click-on-element extras come from the checkboxes at
                // click time. The other extras come from the fields filled in setUserVisibleHint
                // and the listeners.
                getActivity().setResult(Activity.RESULT_OK, new Intent()
                        .putExtra("wfr_type", wfrType)
                        .putExtra("wfrActive", isWfrActive)
                        .putExtra("controlID", wfrIdOrName)
                        .putExtra("applyForURL", wfrUrl)
                        .putExtra("only_if_empty", isOnlyIfEmpty)
                        .putExtra("isSimulateSubmit", chbSimulateSubmitClick.isChecked())
                        .putExtra("use_click_on_element", chbEnableClickOnElement.isChecked())
                        .putExtra("click_element", clickElementIDorName));
                // Finishing delivers the result set just above to the activity that started the
                // wizard.
                getActivity().finish();

            }
        });
        ifEmptyChecked = (CompoundButton) rootView.findViewById(R.id.chbOnlyIfEmpty2);

        chbEnableClickOnElement = (CompoundButton) rootView.findViewById(R.id.chbEnableClickOnElement);

        chbSimulateSubmitClick = (CompoundButton) rootView.findViewById(R.id.chbSimulateSubmitClick);

        // Runs before the listener is attached, so it writes no preference.
        ifEmptyChecked.setChecked(false);

        // Also triggered by the setChecked call at the end of setUserVisibleHint, which keeps
        // isOnlyIfEmpty in step with the stored flag.
        ifEmptyChecked.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isEmpty) {
                isOnlyIfEmpty = isEmpty;

                //save to shared preferences
                SharedPreferences.Editor editor = getActivity().
                        getPreferences(Context.MODE_PRIVATE).edit();

                editor.putBoolean(WFRWizardActivity.IF_EMPTY, isEmpty);

                editor.commit();
            }
        });

        isRuleActive = (CompoundButton) rootView.findViewById(R.id.chbWFRRuleIsActive);

        // Set before the listener exists, so IS_WFR_ACTIVE is written only when the user toggles
        // the box.
        isRuleActive.setChecked(true);

        isRuleActive.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isActive) {
                isWfrActive = isActive;

                //save to shared preferences
                SharedPreferences.Editor editor = getActivity().
                        getPreferences(Context.MODE_PRIVATE).edit();

                editor.putBoolean(WFRWizardActivity.IS_WFR_ACTIVE, isActive);

                editor.commit();
            }
        });


        return rootView;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {

            SharedPreferences prefs = getActivity().
                    getPreferences(Context.MODE_PRIVATE);

            // "empty" is the no-selection sentinel; the raw value is kept in idOrName for the
            // check further down.
            String idOrName = prefs.getString(WFRWizardActivity.ID_NAME, "empty");

            wfrIdOrName = idOrName;

            Boolean ifEmpty = prefs.getBoolean(WFRWizardActivity.IF_EMPTY, false);


            Boolean activeField = prefs.getBoolean(WFRWizardActivity.ACTIVE_FIELD, false);

            Boolean anyField = prefs.getBoolean(WFRWizardActivity.ANY_FIELD, false);

            clickElementIDorName = prefs.getString(WFRWizardActivity.ID_NAME_CLICK_ELEMENT, null);

            simulateSubmit = prefs.getBoolean(WFRWizardActivity.SIMULATE_SUBMIT_ELEMENT, false);

            String site = prefs.getString(WFRWizardActivity.SITE, null);

            // With anyField set, the label reads "Any site" and wfrUrl is "". Otherwise a missing
            // site shows a blank label while wfrUrl stays null.
            if (anyField) {
                tvWFRUrl.setText("Any site");
                wfrUrl = "";
            } else {
                tvWFRUrl.setText(site == null ? "" : site);
                wfrUrl = site;
            }

            // A stored click element shows its switch already checked, along with its name.
            if (clickElementIDorName != null) {
                clickElementSwitch.setVisibility(View.VISIBLE);
                chbEnableClickOnElement.setChecked(true);
                llWFRClick.setVisibility(View.VISIBLE);
                tvClickElementIDName.setText(clickElementIDorName);
            }

            // Only turns the checkbox on; a false flag leaves the row and the box as they were.
            if (simulateSubmit) {
                llsimulateSubmit.setVisibility(View.VISIBLE);
                chbSimulateSubmitClick.setChecked(true);
            }

            // In active-field mode, any stored field id is dropped and the Save button's enabled
            // state is not changed here.
            if (activeField) {
                tvWFRName.setText("ACTIVE FIELD POST");
                wfrType = "setup active field";
                wfrIdOrName = null;

                tvWFRTargetInputIDorName2.setText("Any active field");
                tvWFRTargetInputIDorName.setVisibility(View.GONE);
            } else {
                tvWFRName.setText("SETUP CONTROL ID");
                wfrType = "setup control_id";
                tvWFRTargetInputIDorName.setText("Field: ");
                tvWFRTargetInputIDorName.setVisibility(View.VISIBLE);
                tvWFRTargetInputIDorName2.setVisibility(View.VISIBLE);

                // For example, the default "empty" shows "Not selected" and keeps Save disabled;
                // any other value enables Save and shows that value.
                if (idOrName.equals("empty")) {
                    btnSaveWFR.setEnabled(false);
                    tvWFRTargetInputIDorName2.setText("Not selected");
                } else {
                    btnSaveWFR.setEnabled(true);
                    tvWFRTargetInputIDorName2.setText(idOrName);
                }
            }

            // The listener copies this into isOnlyIfEmpty and re-saves the same flag.
            ifEmptyChecked.setChecked(ifEmpty);
        }
    }

}
