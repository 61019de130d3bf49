/*
 * Supplies the two wizard pages used when the wizard starts from the site page: position 0 is the
 * site page with a Next button and position 1 is the overview. Positions outside 0–1 yield null
 * for both the fragment and the title.
 */
package com.garrobex.iscanbrowser.wizard;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

public class ViewPagerAdapterForActiveFieldWFRWizard extends FragmentPagerAdapter {

    public ViewPagerAdapterForActiveFieldWFRWizard(FragmentManager fragmentManager) {

        super(fragmentManager);
    }

    @Override
    public Fragment getItem(int position) {

        switch (position) {
            case 0:
                // FragmentPagerAdapter calls getItem only when it holds no fragment for a
                // position, so a new instance here is not created again on every swipe.
                return new SiteFragmentWithNextBtn();

            case 1:
                return new WFROverviewFragment();

            default:
                return null;
        }
    }

    @Override
    public int getCount() {


        return 2;
    }

    @Override
    public CharSequence getPageTitle(int position) {

        switch (position) {
            case 0:
                return "Site";

            case 1:
                return "WFR Overview";
            default:
                return null;
        }
    }

}
