package com.garrobex.iscanbrowser.wizard;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

/**
 * Five-page pager of the tap-a-field wizard: Select field, Select submit button, Target, Site,
 * then the rule overview. The one-argument constructor keeps setUserVisibleHint calls, which the
 * pages use to refresh.
 */
public class ViewPagerAdapter extends FragmentPagerAdapter {

    public ViewPagerAdapter(FragmentManager fragmentManager) {

        super(fragmentManager);
    }

    @Override
    public Fragment getItem(int position) {

        switch (position) {
            case 0:
                return new SelectFieldFragment();

            case 1:
                return new SelectSubmitButtonFragment();

            case 2:
                return new TargetFragment();

            case 3:
                return new SiteFragment();

            case 4:
                return new WFROverviewFragment();

            default:
                return null;
        }
    }

    @Override
    public int getCount() {

        return 5;
    }

    @Override
    public CharSequence getPageTitle(int position) {

        switch (position) {
            case 0:
                return "Select field";

            case 1:
                return "Select submit button";

            case 2:
                return "Target";

            case 3:
                return "Site";

            case 4:
                return "WFR Overview";
            default:
                return null;
        }
    }

}
