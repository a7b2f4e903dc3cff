/*
 * Shows the remote mode splash layout. When its agree button is tapped, the host navigates to a
 * new RemoteModeFragment.
 */
package com.lansanex.prochrono.app.AppFragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lansanex.prochrono.app.HomeActivity;
import com.lansanex.prochrono.app.R;

public class RemoteModeSplashFragment extends AppFragment {

    public static RemoteModeSplashFragment newInstance() {
        RemoteModeSplashFragment fragment = new RemoteModeSplashFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public String getTitle() {
        return getString(R.string.remote_mode_title);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = getThemedInflater(inflater).inflate(R.layout.fragment_remote_mode_splash, null);

        View agreeButton = v.findViewById(R.id.agreeButton);
        // The cast requires the fragment to be hosted by HomeActivity. The lookup above is not
        // null-checked, so the layout must contain agreeButton.
        agreeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((HomeActivity)getActivity()).navigateToFragment(RemoteModeFragment.newInstance());
            }
        });
        updateTitle();
        return v;
    }
}
