/*
 * Wizard step where the user chooses whether the rule applies to any site or to one URL, and types
 * that URL. Both choices are written straight to the activity's private preferences as they
 * change. updateUI reads them back to set the radio buttons and text field when the activity is
 * created and each time the page becomes visible. The nested OnGoToNextPage is what host
 * activities implement so that fragments can advance the wizard.
 */
package com.garrobex.iscanbrowser.wizard;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.garrobex.iscanbrowser.R;

public class SiteFragment extends Fragment {

    EditText edtUrl;
    RadioGroup radioGroup;
    protected OnGoToNextPage mOnGoToNextPage;
    private boolean isViewShown = false;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            mOnGoToNextPage = (OnGoToNextPage) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(((Activity) context).getLocalClassName() + " must implement OnGoToNextPage");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.site_fragment, container, false);

        radioGroup = view.findViewById(R.id.radioGroupSite);
        edtUrl = view.findViewById(R.id.edtUrl);

        // ANY_FIELD and THIS_URl are always written as an opposite pair, so exactly one of them is
        // true after either option is picked.
        radioGroup.setOnCheckedChangeListener((group, checkedId) -> {
            switch (checkedId) {
                case R.id.radio_any_site:
                    edtUrl.setVisibility(View.GONE);
                    SharedPreferences.Editor editor = getActivity().getPreferences(Context.MODE_PRIVATE).edit();
                    editor.putBoolean(WFRWizardActivity.ANY_FIELD, true);
                    editor.putBoolean(WFRWizardActivity.THIS_URl, false);
                    editor.commit();
                    break;

                case R.id.radio_apply_for_this_url:
                    edtUrl.setVisibility(View.VISIBLE);
                    SharedPreferences.Editor editor1 = getActivity().getPreferences(Context.MODE_PRIVATE).edit();
                    editor1.putBoolean(WFRWizardActivity.ANY_FIELD, false);
                    editor1.putBoolean(WFRWizardActivity.THIS_URl, true);
                    editor1.commit();
                    break;
            }
        });

        edtUrl.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Saved on every edit, so the preference holds the text as typed, with no scheme
                // added or checked.
                SharedPreferences.Editor editor = getActivity().getPreferences(Context.MODE_PRIVATE).edit();
                editor.putString(WFRWizardActivity.SITE, editable.toString());
                editor.commit();
            }
        });

        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        updateUI();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // Refreshes only when the view already exists; before onCreateView there are no widgets to
        // update, and onActivityCreated covers that case.
        if (isVisibleToUser) {
            if (getView() != null) {
                isViewShown = true;
                updateUI();
            } else isViewShown = false;
        }
    }

    /**
     * THIS_URl defaults to true, so with no saved choice the single-URL option is selected.
     * Calling check here fires the listener above, which writes the pair again, and setText fires
     * afterTextChanged, which rewrites SITE with the same text.
     */
    private void updateUI() {
        boolean checked;
        String url;
        SharedPreferences pref = getActivity().getPreferences(Context.MODE_PRIVATE);

        checked = pref.getBoolean(WFRWizardActivity.THIS_URl, true);
        url = pref.getString(WFRWizardActivity.SITE, "");

        if (checked) {
            radioGroup.check(R.id.radio_apply_for_this_url);
            edtUrl.setVisibility(View.VISIBLE);
            edtUrl.setText(url);
        } else {
            radioGroup.check(R.id.radio_any_site);
            edtUrl.setVisibility(View.GONE);
        }
    }

    /**
     * Implemented by the host activity and cast in onAttach; the Next buttons call goToNextPage.
     */
    interface OnGoToNextPage {
        void goToNextPage();
    }
}
