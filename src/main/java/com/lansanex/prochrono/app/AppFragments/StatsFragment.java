/*
 * Displays statistics for one ShotList in a ListView and hands the data and title to a
 * StatsPresenter, built over a StatsModel of the application's data source and that list. The
 * fragment serves as the presenter's StatsView: the presenter can ask it for row and notes views
 * and gives it the adapter to install. The presenter exists only after onCreateView, so getTitle
 * relies on that having run.
 */
package com.lansanex.prochrono.app.AppFragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.lansanex.prochrono.app.R;
import com.lansanex.prochrono.app.SharedApplication;
import com.lansanex.prochrono.app.data.ShotList;
import com.lansanex.prochrono.app.models.StatsModel;
import com.lansanex.prochrono.app.presenters.StatsPresenter;

public class StatsFragment extends AppFragment implements
    StatsPresenter.StatsView
{
    //Fields
    private StatsPresenter presenter;
    /**
     * Set in onCreateView before the presenter is created, so it is ready by the time
     * setListAdapter can be called.
     */
    private ListView listView;

    //Initializers
    public static StatsFragment newInstance(ShotList shotList)
    {
        StatsFragment fragment = new StatsFragment();
        Bundle args = new Bundle();
        args.putSerializable("shotList", shotList);
        fragment.setArguments(args);
        return fragment;
    }

    //Overrides
    @Override
    public String getTitle()
    {
        return this.presenter.getTitle();
    }
    @Override
    public View onCreateView(
        LayoutInflater inflater,
        ViewGroup container,
        Bundle savedInstanceState)
    {
        inflater = this.getThemedInflater(inflater);
        View view = inflater.inflate(R.layout.fragment_stats, null);

        this.listView = view.findViewById(R.id.listView);
        ShotList shotList = (ShotList)this.getArguments().getSerializable("shotList");
        this.presenter = new StatsPresenter(this,
            new StatsModel(SharedApplication.getApplication().getDataSource(), shotList));
        // The title is updated only after the presenter exists, because getTitle reads it from the
        // presenter.
        this.updateTitle();

        return view;
    }

    //View Properties
    public View getRowView(String title, String stat)
    {
        // Uses the stats_row layout for a title/value pair; getNotesView does the same with
        // stats_row_2.
        View view = LayoutInflater.from(this.getActivity()).inflate(R.layout.stats_row, null);
        ((TextView)view.findViewById(R.id.statTitle)).setText(title);
        ((TextView)view.findViewById(R.id.statValue)).setText(stat);
        return view;
    }
    public View getNotesView(String notesTitle, String notes) {
        View view = LayoutInflater.from(this.getActivity()).inflate(R.layout.stats_row_2, null);
        ((TextView)view.findViewById(R.id.statTitle)).setText(notesTitle);
        ((TextView)view.findViewById(R.id.statValue)).setText(notes);
        return view;
    }
    public void setListAdapter(StatsPresenter.StatsAdapter adapter)
    {
        this.listView.setAdapter(adapter);
    }
}
