/*
 * Supplies the pager adapter for the in-app manual, which shows five pages, each built from its
 * own layout through AppManualFragment.
 */
package com.lansanex.prochrono.app.models;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.PagerAdapter;

import com.lansanex.prochrono.app.AppFragments.AppManualFragment;
import com.lansanex.prochrono.app.R;

public class AppManualModel {
    private ManualPagerAdapter adapter;

    /**
     * The adapter is made once here and reused by every getAdapter call.
     */
    public AppManualModel(FragmentManager fragmentManager) {
        adapter = new ManualPagerAdapter(fragmentManager);
    }

    public PagerAdapter getAdapter() {
        return adapter;
    }

    /**
     * Fragments are created on demand by position; getCount and the switch cases must stay in
     * step, since a position with no case returns null.
     */
    public static class ManualPagerAdapter extends FragmentPagerAdapter {
        public ManualPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    return AppManualFragment.newInstance(R.layout.fragment_appmanual_page_1);
                case 1:
                    return AppManualFragment.newInstance(R.layout.fragment_appmanual_page_2);
                case 2:
                    return AppManualFragment.newInstance(R.layout.fragment_appmanual_page_3);
                case 3:
                    return AppManualFragment.newInstance(R.layout.fragment_appmanual_page_4);
                case 4:
                    return AppManualFragment.newInstance(R.layout.fragment_appmanual_page_5);
                default:
                    // Reached only for positions outside 0 to 4, which the pager does not request
                    // while getCount returns 5.
                    return null;
            }
        }

        @Override
        public int getCount() {
            return 5;
        }
    }
}
