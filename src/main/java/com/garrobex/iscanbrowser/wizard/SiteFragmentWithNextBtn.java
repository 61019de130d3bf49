/*
 * The same site step as SiteFragment, with its own layout that adds a Next button calling the
 * host's goToNextPage. onAttach, onActivityCreated and updateUI come from SiteFragment. Because
 * updateUI reads radioGroup and edtUrl, this onCreateView must assign both before returning.
 */
package com.garrobex.iscanbrowser.wizard;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;

import com.garrobex.iscanbrowser.R;

public class SiteFragmentWithNextBtn extends SiteFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.site_fragment_with_btn, container, false);
        radioGroup = view.findViewById(R.id.radioGroupSite);
        edtUrl = view.findViewById(R.id.edtUrl);

        Button btnNext = view.findViewById(R.id.btnNext);
        btnNext.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                mOnGoToNextPage.goToNextPage();
            }
        });

        // The same pair of writes as in SiteFragment, so either layout stores ANY_FIELD and
        // THIS_URl as opposites.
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
                // Writes SITE on every change, including the setText that updateUI does when the
                // page is shown.
                SharedPreferences.Editor editor = getActivity().getPreferences(Context.MODE_PRIVATE).edit();
                editor.putString(WFRWizardActivity.SITE, editable.toString());
                editor.commit();
            }
        });

        return view;
    }
}
