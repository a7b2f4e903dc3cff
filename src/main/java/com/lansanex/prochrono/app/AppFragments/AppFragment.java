/*
 * Base fragment that reports itself to the hosting activity on attach, can broadcast its title
 * app-wide, and rebuilds its view when a theme-change broadcast arrives. The theme receiver is
 * registered in onStart and removed in onStop, so only started fragments react. Subclasses that
 * inflate through getThemedInflater get views styled with the theme current at that moment.
 */
package com.lansanex.prochrono.app.AppFragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.lansanex.prochrono.app.HomeActivity;
import com.lansanex.prochrono.app.MessageEnumerations;
import com.lansanex.prochrono.app.SharedApplication;

public class AppFragment extends Fragment
{
	protected String mTitle;

	public String getTitle()
	{
		return mTitle;
	}

	/**
	 * Uses getTitle rather than mTitle, so subclasses that override it send their own title.
	 */
	protected void updateTitle()
	{
        Intent intent = new Intent();
        intent.setAction(MessageEnumerations.APP_TITLE_UPDATED);
        intent.putExtra("title", getTitle());
        SharedApplication.getApplication().getBroadcastManager().sendBroadcast(intent);
	}

	public void onAttach(Activity activity)
	{
		// The host must be a HomeActivity; the cast after this call fails for any other activity.
		super.onAttach(activity);
		((HomeActivity) activity).onAppFragmentAttached(this);
	}

    public void onStart()
    {
        SharedApplication.getApplication().getBroadcastManager().registerReceiver(themeBroadcastReceiver, new IntentFilter(MessageEnumerations.APP_THEME_UPDATED));

        super.onStart();
    }

    public void onStop() 
    {
        SharedApplication.getApplication().getBroadcastManager().unregisterReceiver(themeBroadcastReceiver);

    	super.onStop();
    }

    protected LayoutInflater getThemedInflater(LayoutInflater inflater) 
    {
        // Reads the theme on every call, so a view recreated after a theme change uses the new
        // one.
        Context contextThemeWrapper = new ContextThemeWrapper(getActivity(), SharedApplication.getApplication().getTheme().getThemeResource());

    	return inflater.cloneInContext(contextThemeWrapper);
    }

    private BroadcastReceiver themeBroadcastReceiver = new BroadcastReceiver() 
    {
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			// re-create our view by detaching and re-attaching this fragment
	        FragmentTransaction fragTransaction = getActivity().getSupportFragmentManager().beginTransaction();

	        // Detaching and reattaching in one transaction destroys and recreates this fragment's
	        // view, running onCreateView again.
	        fragTransaction.detach(AppFragment.this);
	        fragTransaction.attach(AppFragment.this);

	        fragTransaction.commit();
		} 
    };
}
