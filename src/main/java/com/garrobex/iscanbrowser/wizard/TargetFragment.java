/*
 * Runs the target-field page of the wizard. When the page becomes visible, it reads the
 * activity-private preferences that hold the chosen field, the only-if-empty flag, the click
 * element and the simulate-submit flag, and shows them in its views. The checkbox writes the
 * only-if-empty flag back to those preferences. The Next button goes through the OnGoToNextPage
 * callback taken from the host in onAttach. setUserVisibleHint uses views bound in onCreateView,
 * so the view must already exist when it runs.
 */
package com.garrobex.iscanbrowser.wizard;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.garrobex.iscanbrowser.R;

public class TargetFragment extends Fragment {

    /**
     * The host activity, cast in onAttach; the Next button calls goToNextPage on it.
     */
    protected SiteFragment.OnGoToNextPage mOnGoToNextPage;

    /**
     * Lowered while the field text is set and raised again afterwards, so both branches of
     * setUserVisibleHint leave it true.
     */
    boolean isShowDialog;

    TextView textViewField;

    TextView tv_click_element;

    /**
     * Null when no click element is stored; the preference is read with a null default.
     */
    String clickElementIDorName;

    CheckBox checkBox;

    RadioGroup radioGroup;

    TextView tvClickInput;

    LinearLayout llrclick;

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);

        try {
            // The cast throws if the host does not implement OnGoToNextPage; the catch rethrows
            // with the host's class name so the cause is clear.
            mOnGoToNextPage = (SiteFragment.OnGoToNextPage) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(((Activity) activity).getLocalClassName()
                    + " must implement OnGoToNextPage");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,

                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(
                R.layout.target_fragment, container, false);

        textViewField = (TextView) rootView.findViewById(R.id.tv_field);
        Button next = (Button) rootView.findViewById(R.id.btnNext);
        tvClickInput = (TextView) rootView.findViewById(R.id.tvClickInput);
        llrclick = (LinearLayout) rootView.findViewById(R.id.llrclick);
        next.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                mOnGoToNextPage.goToNextPage();
            }
        });
        tv_click_element = (TextView) rootView.findViewById(R.id.tv_click_element);
        checkBox = (CheckBox) rootView.findViewById(R.id.chbOnlyIfEmpty);
        // Fires both for taps and for the setChecked call in setUserVisibleHint, so restoring the
        // state writes the same value back.
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isEmpty) {

                //save to shared preferences
                SharedPreferences.Editor editor = getActivity().
                        getPreferences(Context.MODE_PRIVATE).edit();

                editor.putBoolean(WFRWizardActivity.IF_EMPTY, isEmpty);

                // commit writes synchronously, so the overview page reads the new flag when it
                // becomes visible.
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

            // "empty" is the sentinel for no field chosen yet, and it is tested below.
            String field = prefs.getString(WFRWizardActivity.ID_NAME, "empty");

            Boolean ifEmpty = prefs.getBoolean(WFRWizardActivity.IF_EMPTY, false);

            clickElementIDorName = prefs.getString(WFRWizardActivity.ID_NAME_CLICK_ELEMENT, null);

            boolean simulateSubmit = prefs.getBoolean(WFRWizardActivity.SIMULATE_SUBMIT_ELEMENT, false);

            checkBox.setChecked(ifEmpty);

            // The click row appears if either a click element or simulate-submit is stored. For
            // example, a null element with simulateSubmit true shows the label "submit".
            if (clickElementIDorName != null || simulateSubmit) {
                tvClickInput.setVisibility(View.VISIBLE);
                llrclick.setVisibility(View.VISIBLE);
                tv_click_element.setText(clickElementIDorName == null ? "submit" : clickElementIDorName);
            }

            // Only the exact sentinel "empty", which is also the default, counts as not selected
            // and opens the hint dialog.
            if (!field.equals("empty")) {
                isShowDialog = false;
                textViewField.setText(field);
                isShowDialog = true;
            } else {
                isShowDialog = true;
                showStartDialog();
            }

        }
    }


    /**
     * Shows a hint dialog when no target field has been selected yet.
     */
    private void showStartDialog() {
        // Built on the host activity, so the fragment must be attached when this runs.
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());

        alertDialog.setTitle("iScanBrowser");

        alertDialog
                .setMessage("Please go to Select field view  and type on input field of webpage where scanned should be posted");
        // The button has no action beyond the dialog's default dismissal.
        alertDialog.setNegativeButton("Ok",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });

        alertDialog.show();
    }
}
