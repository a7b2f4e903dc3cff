package com.lansanex.prochrono.app.AppFragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

/**
 * One page of the app manual, showing the layout given to newInstance. A plain Fragment, not an
 * AppFragment, because its host is AppManualActivity and AppFragment.onAttach casts to
 * HomeActivity.
 */
public class AppManualFragment extends Fragment {
    private static final String ARG_LAYOUT = "layout";

    public static AppManualFragment newInstance(int layout) {
        AppManualFragment fragment = new AppManualFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_LAYOUT, layout);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(getArguments().getInt(ARG_LAYOUT), container, false);
    }
}
