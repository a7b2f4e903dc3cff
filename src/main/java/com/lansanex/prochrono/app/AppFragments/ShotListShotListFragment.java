/*
 * Shows the shots of one ShotList, passed in as a serialized argument, in a ListView, and lets the
 * user select and delete shots through a support action mode. readShots reloads mShots from the
 * application's data source when the view is created, when a shots-updated broadcast arrives while
 * the fragment is resumed, and after a deletion. ShotAdapter draws each row from mShots. While
 * mActionMode is non-null, it also draws check marks driven by mSelectedItems, which holds row
 * positions into mShots. Because selection is by position, every reload clears it, and deletion
 * looks up shots by those positions before reloading.
 */
package com.lansanex.prochrono.app.AppFragments;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;

import com.lansanex.prochrono.app.MessageEnumerations;
import com.lansanex.prochrono.app.R;
import com.lansanex.prochrono.app.SharedApplication;
import com.lansanex.prochrono.app.calculations.FootPounds;
import com.lansanex.prochrono.app.calculations.PowerFactor;
import com.lansanex.prochrono.app.data.Shot;
import com.lansanex.prochrono.app.data.ShotList;
import com.lansanex.prochrono.app.formatters.FootPoundsFormatter;
import com.lansanex.prochrono.app.formatters.PowerFactorFormatter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class ShotListShotListFragment extends AppFragment {

    /**
     * Non-null only while edit mode is active. The adapter, the click listener and enterEditMode
     * all test it to choose between edit and normal behaviour, and onDestroyActionMode resets it
     * to null.
     */
    ActionMode mActionMode;
    /**
     * Shots in display order. Rows, selected positions and the shown numbering (position + 1) all
     * index into this list, which readShots refills in place so the adapter keeps reading the same
     * reference.
     */
    ArrayList<Shot> mShots = new ArrayList<>();
    /**
     * Positions of the selected rows in mShots. Being a set, a row tapped twice is removed again,
     * and an empty set means the delete item is disabled.
     */
    Set<Integer> mSelectedItems = new HashSet<>();

    /**
     * Stores the list under the "shotList" key, which getTitle, readShots and the adapter each
     * read back from the arguments.
     */
    public static ShotListShotListFragment newInstance(ShotList shotList) {
        Bundle args = new Bundle();
        args.putSerializable("shotList", shotList);
        ShotListShotListFragment fragment = new ShotListShotListFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public String getTitle() {

        // Example: a list named "Rifle" gives the title "Rifle Shots"; with no list in the
        // arguments, the parent's title is used.
        ShotList shotList = (ShotList)getArguments().getSerializable("shotList");
        if (shotList != null) {
            return String.format("%s Shots", shotList.getName());
        }
        else {
            return super.getTitle();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_frag_shot_list_list, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LayoutInflater themedInflater = getThemedInflater(inflater);
        View view = themedInflater.inflate(R.layout.fragment_shot_list_list, null);

        // The options menu is requested here, so the edit item from menu_frag_shot_list_list
        // appears once the host builds the menu.
        updateTitle();
        setHasOptionsMenu(true);

        final ListView shotListView = view.findViewById(R.id.shotListView);
        // Shots are loaded before the adapter is attached. Fragment.getView is not yet set while
        // onCreateView runs, so readShots skips its own refresh, and the new adapter reads the
        // already filled list.
        readShots();
        shotListView.setAdapter(new ShotAdapter());
        shotListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

                // A long press starts edit mode with the pressed row already selected. Returning
                // true consumes the press so no click follows.
                enterEditMode(position);

                return true;
            }
        });
        shotListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {

                // In edit mode a tap toggles the row's selection.
                if (mActionMode != null) {

                    if (mSelectedItems.contains(position)) {
                        mSelectedItems.remove(position);
                    }
                    else {
                        mSelectedItems.add(position);
                    }

                    ((ShotAdapter)shotListView.getAdapter()).notifyDataSetChanged();
                    mActionMode.invalidate(); //tells the action menu to redo since different things can be selected
                }
                else {
                    Shot shot = mShots.get(position);

                }

            }
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The receiver is registered only between onResume and onPause, pairing with the
        // unregister call there.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(MessageEnumerations.APP_MESSAGE_SHOTLIST_SHOTS_UPDATED);
        SharedApplication.getApplication().getBroadcastManager().registerReceiver(broadcastReceiver, intentFilter);
    }

    @Override
    public void onPause() {
        super.onPause();

        SharedApplication.getApplication().getBroadcastManager().unregisterReceiver(broadcastReceiver);
    }

    BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the shots-updated action is in the filter, and a match reloads the whole list
            // rather than patching it.
            if (intent.getAction().equals(MessageEnumerations.APP_MESSAGE_SHOTLIST_SHOTS_UPDATED)) {

                readShots();
            }
        }
    };

    /**
     * Rebuilds mShots from the data source for the shot list argument, then refreshes the list
     * view if one exists. With no shot list in the arguments, mShots stays empty and only a
     * warning is logged.
     */
    private void readShots() {
        mShots.clear();
        // Positions into the old mShots are stale, so the selection goes and delete is disabled.
        mSelectedItems.clear();
        if (mActionMode != null) {
            // invalidate re-runs onPrepareActionMode, which sees the emptied selection and
            // disables delete.
            mActionMode.invalidate();
        }
        ShotList shotList = (ShotList)getArguments().getSerializable("shotList");
        if (shotList != null) {
            for (Shot shot : SharedApplication.getApplication().getDataSource().getAllShotsInShotList(shotList)) {
                mShots.add(shot);
            }
        }
        else {
            Log.w("CHRONO", "ShotListShotListFragment called without a shot list");
        }

        // getView is null before onCreateView returns and after the view is destroyed; in both
        // cases the refresh is skipped.
        View view = getView();
        if (view != null) {
            ListView shotListView = view.findViewById(R.id.shotListView);
            ((ShotAdapter)shotListView.getAdapter()).notifyDataSetChanged();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_edit_shot_list) {
            // The menu entry enters edit mode with nothing selected, signalled by -1.
            enterEditMode(-1);
        }
        // Every item, including the edit item, is also passed on to the superclass.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Starts the support action mode used for multi-select deletion. A position of 0 or more is
     * preselected, and a negative one starts with an empty selection. It does nothing if the view
     * is gone or edit mode is already active, so a second long press cannot reset the current
     * selection.
     */
    public void enterEditMode(int position) {
        View view = getView();
        if (view != null) {
            final ListView shotListView = view.findViewById(R.id.shotListView);
            if (mActionMode != null) {
                return;
            }
            mSelectedItems.clear();
            if (position >= 0) {
                mSelectedItems.add(position);
            }

            // The host activity must be an AppCompatActivity. The returned mode is kept so the
            // rest of the fragment can tell that edit mode is on.
            mActionMode = ((AppCompatActivity)getActivity()).startSupportActionMode(new ActionMode.Callback() {
                @Override
                public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
                    MenuInflater inflater = actionMode.getMenuInflater();
                    inflater.inflate(R.menu.menu_shot_list_list_context, menu);
                    actionMode.setTitle("Edit Shot List");
                    return true;
                }

                @Override
                public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {

                    // Delete is enabled only when at least one row is selected. The tap handler
                    // and readShots call invalidate so this check runs again after each change.
                    if (mSelectedItems.size() == 0) {
                        //disable delete option
                        menu.findItem(R.id.menu_delete_shot).setEnabled(false);
                    }
                    else {
                        menu.findItem(R.id.menu_delete_shot).setEnabled(true);
                    }

                    return false;
                }

                @Override
                public boolean onActionItemClicked(final ActionMode actionMode, MenuItem menuItem) {
                    if (menuItem.getItemId() == R.id.menu_delete_shot) {
                        // The plural message is used for two or more selected shots, the singular
                        // one for a single shot.
                        int messageId = mSelectedItems.size() > 1 ? R.string.delete_shots_message : R.string.delete_shot_message;
                        AlertDialog confirmDeleteShots = new AlertDialog.Builder(getActivity())
                                .setTitle(R.string.delete_shot_list_title)
                                .setMessage(messageId)
                                .setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        // All shots are looked up in mShots before readShots
                                        // replaces it, so the positions still match the rows the
                                        // user ticked. Each shot is then deleted from the data
                                        // source in turn.
                                        for (int position : mSelectedItems) {
                                            Shot shot = mShots.get(position);
                                            SharedApplication.getApplication().getDataSource().deleteShot(shot);
                                        }

                                        mSelectedItems.clear();
                                        // Reloading rebuilds mShots from the data source, so the
                                        // deleted shots drop out of the list.
                                        readShots();
                                    }
                                })
                                .setNegativeButton(R.string.cancel_button, null)
                                .create();
                        confirmDeleteShots.show();
                        return true;
                    }

                    // Any other action item is not handled here.
                    return false;
                }

                @Override
                public void onDestroyActionMode(ActionMode actionMode) {
                    // Clearing the field before notifying makes the adapter redraw the rows
                    // without check marks.
                    mActionMode = null;
                    ((BaseAdapter)shotListView.getAdapter()).notifyDataSetChanged();
                }
            });

            ((ShotAdapter)shotListView.getAdapter()).notifyDataSetChanged();
        }
    }

    /**
     * Builds every row from mShots and the fragment's state. getItemId returns a constant, so rows
     * are identified by position only.
     */
    private class ShotAdapter extends BaseAdapter
    {
        PowerFactorFormatter powerFactorFormatter;
        FootPoundsFormatter footPoundsFormatter;

        /**
         * One formatter of each kind is shared by all rows this adapter draws.
         */
        private ShotAdapter() {
            this.powerFactorFormatter = new PowerFactorFormatter();
            this.footPoundsFormatter = new FootPoundsFormatter();
        }

        public int getCount() {
            return mShots.size();
        }

        public Object getItem(int index) {
            return mShots.get(index);
        }

        public long getItemId(int index) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup viewGroup) {

            // A fresh row view is inflated on every call and convertView is not used, so no row
            // state carries over from a recycled view.
            LayoutInflater inflater = LayoutInflater.from(getActivity());
            View shotListItemView = inflater.inflate(R.layout.shot_list_list_row, null);

            ShotList shotList = (ShotList)getArguments().getSerializable("shotList");
            Shot shot = mShots.get(position);

            // The pattern gives month/day/two-digit year, a hyphen, then a 12-hour time with the
            // AM/PM marker, which toLowerCase turns into am/pm.
            SimpleDateFormat formatter = new SimpleDateFormat("M/d/yy - h:mma");
            ((TextView)shotListItemView.findViewById(R.id.shotIndex)).setText(String.format("%d", position + 1));
            ((TextView)shotListItemView.findViewById(R.id.shotVelocity)).setText(String.format("%d", shot.getFeetPerSec()));
            ((TextView)shotListItemView.findViewById(R.id.shotDate)).setText(formatter.format(shot.getRecordedDate()).toLowerCase());

            // The check image is shown only in edit mode, checked when this position is in
            // mSelectedItems.
            if (mActionMode != null) { //Edit Mode

                shotListItemView.findViewById(R.id.listViewCheck).setVisibility(View.VISIBLE);

                if (mSelectedItems.contains(position)) {
                    ((ImageView)shotListItemView.findViewById(R.id.listViewCheck)).setImageResource(R.drawable.list_view_checked);
                }
                else {
                    ((ImageView)shotListItemView.findViewById(R.id.listViewCheck)).setImageResource(R.drawable.list_view_unchecked);
                }
            }
            else {
                shotListItemView.findViewById(R.id.listViewCheck).setVisibility(View.GONE);
            }

            // Power factor and energy need a bullet weight, so a zero weight or a missing list
            // hides the extra info block.
            if (shotList != null && shotList.getBulletWeight() != 0) {

                shotListItemView.findViewById(R.id.extraInfo).setVisibility(View.VISIBLE);

                // Both calculations take the list's unit system, the shot's speed and the bullet
                // weight, but in different argument orders.
                double shotPF = PowerFactor.calculatePowerFactor(shotList.getMeasurement(), shot.getFeetPerSec(), shotList.getBulletWeight());
                double footPounds = FootPounds.calculateEnergy(shot.getFeetPerSec(), shotList.getBulletWeight(), shotList.getMeasurement());

                ((TextView)shotListItemView.findViewById(R.id.shotPowerFactor)).setText(String.format("Power Factor: %s", this.powerFactorFormatter.format(shotPF)));

                // Only the label changes with the unit system; the same formatter renders the
                // energy value in both cases.
                if (shotList.getMeasurement() == ShotList.Measurement.IMPERIAL) {
                    ((TextView)shotListItemView.findViewById(R.id.shotLbs)).setText(String.format("Ft/Lbs: %s", this.footPoundsFormatter.format(footPounds)));
                }
                else {
                    ((TextView)shotListItemView.findViewById(R.id.shotLbs)).setText(String.format("Meter/kgs: %s", this.footPoundsFormatter.format(footPounds)));
                }
            }
            else {
                shotListItemView.findViewById(R.id.extraInfo).setVisibility(View.GONE);
            }

            return shotListItemView;
        }
    }
}
