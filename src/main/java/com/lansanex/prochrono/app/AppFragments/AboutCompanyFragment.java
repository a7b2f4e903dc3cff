/*
 * Shows a fixed HTML page from a string resource in a WebView, inflated with the app's current
 * theme; building the view also broadcasts the fragment's title.
 */
package com.lansanex.prochrono.app.AppFragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.lansanex.prochrono.app.R;

public class AboutCompanyFragment extends AppFragment 
{
    public static AboutCompanyFragment newInstance()
    {
        AboutCompanyFragment fragment = new AboutCompanyFragment();

        Bundle args = new Bundle();

        fragment.setArguments(args);
        return fragment;
    }

    public String getTitle()
    {
        return getString(R.string.about_company_title);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Announces the title from getTitle each time the view is built, including after a theme
        // change recreates it.
        updateTitle();

        // With no parent, the layout root's own layout parameters are not applied.
        View view = getThemedInflater(inflater).inflate(R.layout.about_company, null);
        WebView contentView = view.findViewById(R.id.contentView);
        contentView.loadData(getString(R.string.about_company_html), "text/html", "UTF8");

        return view;
    }
}
