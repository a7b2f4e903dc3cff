/*
 * Shows every saved shot list in a list view and lets the user open, create, edit, delete, sort,
 * share and import them. reloadShotLists copies the data source's lists into the shotLists field,
 * which ShotListAdapter reads directly, then refreshes the menu and the empty-state views. A long
 * press or the edit menu item starts an action mode. While it runs, taps toggle row positions in
 * selectedItems, and the adapter, the action menu and the delete and edit handlers all read that
 * set. Broadcast receivers registered in onCreate and unregistered in onDestroy reload the list,
 * open the export chooser, or refresh the import item when the chronograph connects or
 * disconnects.
 */
package com.lansanex.prochrono.app.AppFragments;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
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

import com.lansanex.prochrono.app.ExportPreviewActivity;
import com.lansanex.prochrono.app.HomeActivity;
import com.lansanex.prochrono.app.ImportStringActivity;
import com.lansanex.prochrono.app.MessageEnumerations;
import com.lansanex.prochrono.app.R;
import com.lansanex.prochrono.app.SharedApplication;
import com.lansanex.prochrono.app.data.ShotList;
import com.lansanex.prochrono.app.data.ShotListDataSource;
import com.lansanex.prochrono.app.models.ExportPreviewModel;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ShotListListFragment extends AppFragment {
    /**
     * Backing list for ShotListAdapter, filled in the data source's order. It is cleared and
     * refilled in place, so the adapter keeps reading the same object.
     */
    ArrayList<ShotList> shotLists = new ArrayList<>();
    /**
     * Holds row positions, not shot list ids, so entries are only valid for the current contents
     * of shotLists. The delete handler clears it before reloading for this reason.
     */
    Set<Integer> selectedItems = new HashSet<>();
    /**
     * Non-null only while the edit action mode is showing. The adapter uses it to decide whether
     * to draw checkmarks, and the click listener uses it to decide between toggling a row and
     * opening it.
     */
    ActionMode actionMode;

    public static ShotListListFragment newInstance(
            final Context context)
    {
        // The argument bundle is left empty; the fragment loads its data from the shared data
        // source instead.
        ShotListListFragment frag = new ShotListListFragment();
        Bundle args = new Bundle();
        frag.setArguments(args);
        return frag;
    }

    @Override
    public String getTitle()
    {
        return getString(R.string.app_name);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Removes the three receivers registered in onCreate. reloadShotListsReceiver was
        // registered under four filters but is removed with a single call.
        SharedApplication.getApplication().getBroadcastManager().unregisterReceiver(reloadShotListsReceiver);
        SharedApplication.getApplication().getBroadcastManager().unregisterReceiver(shotListShareReceiver);
        SharedApplication.getApplication().getBroadcastManager().unregisterReceiver(chronographConnectedReceiver);
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_frag_shot_list, menu);

    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // The share item is shown only when at least one shot list is loaded. reloadShotLists
        // invalidates the menu so this check runs again after each reload.
        MenuItem shareItem = menu.findItem(R.id.menu_share_shotlists);
        if(shareItem!=null) {
            if (shotLists != null && !shotLists.isEmpty()) {
                shareItem.setVisible(true);
            }
            else{
                shareItem.setVisible(false);
            }
        }

        // Import is enabled only while the chronograph reports a connection. A disabled icon is
        // drawn at alpha 64 out of 255, roughly a quarter opacity, so it looks faded.
        // chronographConnectedReceiver re-runs this check on connect and disconnect.
        if(SharedApplication.getApplication().getChronograph().isConnected()) {
            menu.findItem(R.id.menu_import).setEnabled(true);
            menu.findItem(R.id.menu_import).getIcon().setAlpha(255);
        }
        else{
            menu.findItem(R.id.menu_import).setEnabled(false);
            menu.findItem(R.id.menu_import).getIcon().setAlpha(64);
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_new_shot_list) {
            EditShotListFragment editFragment = EditShotListFragment.newInstance(null);
            HomeActivity home = (HomeActivity) getActivity();
            home.pushFragment(editFragment);
            return true;
        }else if (item.getItemId() == R.id.menu_edit_shot_list) {
            // Passing -1 starts edit mode with no row preselected.
            enterEditMode(-1);
            return true;
        }else if (item.getItemId() == R.id.menu_share_shotlists) {
            // The dialog's choice comes back as an APP_MESSAGE_SHOT_LISTS_SELECTED broadcast,
            // which shotListShareReceiver handles.
            SelectShotListsDialog dialog = SelectShotListsDialog.newInstance("Share Shot Lists");
            dialog.show(getActivity().getSupportFragmentManager(), "ShotListDialog");
            return true;
        }else if (item.getItemId() == R.id.menu_sort) {
            // A one-element array lets the dialog's lambdas update the chosen index, since a
            // captured local int could not be reassigned.
            final int[] selectedItem = new int[]{0};
            ShotListDataSource.Sort sort =  SharedApplication.getApplication().getSort();
            // Maps the current sort to its row in the dialog. LastUpdated, and any sort not tested
            // here, falls through to row 0, "Newest First".
            if (sort == ShotListDataSource.Sort.UpdatedAsc) {
                selectedItem[0] = 1;
            }else if(sort == ShotListDataSource.Sort.Name){
                selectedItem[0] = 2;
            }else if(sort == ShotListDataSource.Sort.NumberOfShots){
                selectedItem[0] = 3;
            }
            AlertDialog.Builder dialog = new AlertDialog.Builder(getContext())
                    .setTitle("Order By")
                    .setSingleChoiceItems(new String[]{"Newest First", "Oldest First", "Name", "Number of Shots"}, selectedItem[0], (dialog1, which) -> selectedItem[0] = which)
                    .setNegativeButton("Cancel",null)
                    .setPositiveButton("OK", (dialog1, which) -> {
                        // The sort is stored only when OK is pressed; tapping a row just updates
                        // selectedItem. The list itself is reloaded when an APP_SORT_UPDATED
                        // broadcast reaches reloadShotListsReceiver.
                        switch (selectedItem[0]) {
                            case 0:
                                SharedApplication.getApplication().setSort(ShotListDataSource.Sort.LastUpdated);
                                break;
                            case 1:
                                SharedApplication.getApplication().setSort(ShotListDataSource.Sort.UpdatedAsc);
                                break;
                            case 2:
                                SharedApplication.getApplication().setSort(ShotListDataSource.Sort.Name);
                                break;
                            case 3:
                                SharedApplication.getApplication().setSort(ShotListDataSource.Sort.NumberOfShots);
                                break;
                        }
                    });

            dialog.create().show();

            return true;
        }else if (item.getItemId() == R.id.menu_import) {
            getContext().startActivity(new Intent(getContext(), ImportStringActivity.class));
            return  true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Handles APP_MESSAGE_SHOT_LISTS_SELECTED by asking which export format to use. It then opens
     * ExportPreviewActivity with the chosen lists' ids.
     */
    private BroadcastReceiver shotListShareReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, final Intent intent) {
            final List<ShotList> selectedShotLists = (List<ShotList>) intent.getSerializableExtra("shotLists");
            // A missing or empty selection ends here without showing a dialog.
            if (selectedShotLists==null || selectedShotLists.size()==0){
                return;
            }
            // The title adds an "s" except for exactly one list: 1 gives "Export 1 Shot List", and
            // 3 gives "Export 3 Shot Lists".
            AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity())
                    .setTitle(String.format("Export %d Shot List%s", selectedShotLists.size(), selectedShotLists.size() == 1 ? "" : "s"))
                    .setItems(new String[]{"Text Summary", "CSV File", "Full Summary"}, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            Intent exportIntent = new Intent(getActivity(), ExportPreviewActivity.class);
                            exportIntent.putExtra("title", "Share Shot Lists");
                            // Only the ids are passed to the preview activity, in the same order
                            // as the selection.
                            long[] shotListIds = new long[selectedShotLists.size()];
                            for(int j=0; j<selectedShotLists.size();j++){
                                shotListIds[j] =  selectedShotLists.get(j).getShotListId();
                            }
                            exportIntent.putExtra("shotListIds", shotListIds);
                            // The row index picks the format: 0 is text, 1 is CSV, and 2, "Full
                            // Summary", is the PDF format.
                            if (i == 0) {
                                exportIntent.putExtra("format", ExportPreviewModel.FORMAT_TEXT);
                            } else if (i == 1) {
                                exportIntent.putExtra("format", ExportPreviewModel.FORMAT_CSV);
                            } else if (i == 2) {
                                exportIntent.putExtra("format", ExportPreviewModel.FORMAT_PDF);
                            }
                            startActivity(exportIntent);
                            getActivity().overridePendingTransition(R.anim.activity_open_scale,R.anim.activity_close_scale);

                        }
                    });
            dialog.create().show();
        }
    };

    /**
     * Registered under the created, deleted, updated and sort-changed messages, so any of these
     * rebuilds the list.
     */
    private BroadcastReceiver reloadShotListsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            reloadShotLists();
        }
    };
    private BroadcastReceiver chronographConnectedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Invalidating the menu makes onPrepareOptionsMenu run again to enable or fade the
            // import item.
            getActivity().invalidateOptionsMenu();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Receivers are registered in onCreate, not onCreateView, so they stay active while the
        // fragment exists even if its view is torn down.
        SharedApplication.getApplication().getBroadcastManager().registerReceiver(reloadShotListsReceiver, new IntentFilter(MessageEnumerations.APP_MESSAGE_SHOTLIST_CREATED));
        SharedApplication.getApplication().getBroadcastManager().registerReceiver(reloadShotListsReceiver, new IntentFilter(MessageEnumerations.APP_MESSAGE_SHOTLIST_DELETED));
        SharedApplication.getApplication().getBroadcastManager().registerReceiver(reloadShotListsReceiver, new IntentFilter(MessageEnumerations.APP_MESSAGE_SHOTLIST_UPDATED));
        SharedApplication.getApplication().getBroadcastManager().registerReceiver(reloadShotListsReceiver, new IntentFilter(MessageEnumerations.APP_SORT_UPDATED));
        SharedApplication.getApplication().getBroadcastManager().registerReceiver(shotListShareReceiver, new IntentFilter(MessageEnumerations.APP_MESSAGE_SHOT_LISTS_SELECTED));
        SharedApplication.getApplication().getBroadcastManager().registerReceiver(chronographConnectedReceiver, new IntentFilter(MessageEnumerations.CHRONOGRAPH_CONNECTED));
        SharedApplication.getApplication().getBroadcastManager().registerReceiver(chronographConnectedReceiver, new IntentFilter(MessageEnumerations.CHRONOGRAPH_DISCONNECTED));


        // Loads data before any view exists. updateShotListUI then finds no view and only touches
        // the action mode, and onCreateView refreshes the view once it is built.
        reloadShotLists();
    }


    protected void reloadShotLists()
    {
        // Replaces the whole list on each call. Earlier positions, including any in selectedItems,
        // may now point at different shot lists.
        ShotList[] dbShotLists = SharedApplication.getApplication().getDataSource().getAllShotLists();
        shotLists.clear();
        for (ShotList sl : dbShotLists) {
            shotLists.add(sl);
        }
        // Refreshes the options menu so the share item's visibility matches the new list size.
        getActivity().supportInvalidateOptionsMenu();
        updateShotListUI(null);
    }

    /**
     * Takes the root view explicitly because getView() is still null while onCreateView is
     * running. Other callers pass null and fall back to getView().
     */
    protected void updateShotListUI(View v)
    {
        if(v==null){
            v = getView();
        }
        if(v!=null) {
            // Assumes the adapter has already been set. onCreateView sets it before making its own
            // call here.
            ShotListAdapter shotListAdapter = (ShotListAdapter) ((ListView) v.findViewById(R.id.shotListView)).getAdapter();
            shotListAdapter.notifyDataSetChanged();
            // With no shot lists, the list area is hidden and the empty-state view is shown
            // instead, and vice versa.
            if (shotLists.size() == 0) {
                v.findViewById(R.id.shotListContent).setVisibility(View.GONE);
                v.findViewById(R.id.shotListEmptyView).setVisibility(View.VISIBLE);
            } else {
                v.findViewById(R.id.shotListContent).setVisibility(View.VISIBLE);
                v.findViewById(R.id.shotListEmptyView).setVisibility(View.GONE);
            }
        }
        if (actionMode != null)
        {
            // Re-runs onPrepareActionMode so delete and edit enablement match the current
            // selection.
            actionMode.invalidate();
        }
        // With nothing left to edit, for example after deleting every list, the action mode is
        // closed.
        if(shotLists.size()==0){
            if(actionMode!=null){
                actionMode.finish();
            }
        }
    }

    /**
     * selectedIdx is the row to preselect, or any negative value for none.
     */
    public void enterEditMode(int selectedIdx)
    {
        View v = getView();
        if(v!=null) {
            final ListView shotListView = v.findViewById(R.id.shotListView);
            // If edit mode is already active, the existing selection is left untouched.
            if (actionMode != null)
            {
                return;
            }
            selectedItems.clear();
            if (selectedIdx >= 0)
            {
                selectedItems.add(selectedIdx);
            }
            actionMode = ((AppCompatActivity) getActivity()).startSupportActionMode(new ActionMode.Callback()
            {
                @Override
                public boolean onCreateActionMode(ActionMode mode, Menu menu)
                {
                    mode.getMenuInflater().inflate(R.menu.menu_shot_list_context, menu);
                    mode.setTitle("Edit Shot Lists");
                    return true;
                }

                @Override
                public boolean onPrepareActionMode(ActionMode mode, Menu menu)
                {
                    // Delete needs at least one selected row, and edit needs exactly one. For
                    // example, two selected rows enable delete but disable edit.
                    if (selectedItems.size() == 0)
                    {
                        menu.findItem(R.id.menu_delete_shot_list).setEnabled(false);
                        menu.findItem(R.id.menu_edit_shot_list).setEnabled(false);
                    }
                    else
                    {
                        menu.findItem(R.id.menu_delete_shot_list).setEnabled(true);
                        if (selectedItems.size() > 1)
                        {
                            menu.findItem(R.id.menu_edit_shot_list).setEnabled(false);
                        }
                        else
                        {
                            menu.findItem(R.id.menu_edit_shot_list).setEnabled(true);
                        }
                    }
                    return false;
                }

                @Override
                public boolean onActionItemClicked(ActionMode mode, MenuItem item)
                {
                    if (item.getItemId() == R.id.menu_delete_shot_list)
                    {
                        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity())
                                .setTitle(R.string.delete_shot_list_title)
                                .setMessage(R.string.delete_shot_list_message)
                                .setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which)
                                    {
                                        // Positions are looked up in shotLists before any reload,
                                        // so each one still refers to the row the user checked.
                                        for (final int position : selectedItems)
                                        {
                                            final ShotList sl = shotLists.get(position);
                                            SharedApplication.getApplication().getDataSource().deleteShotList(sl);
                                        }
                                        // The selection is cleared before reloading because its
                                        // positions would not match the refreshed list.
                                        selectedItems.clear();
                                        reloadShotLists();
                                    }
                                })
                                .setNegativeButton(R.string.cancel_button, null);
                        alert.create().show();
                        return true;
                    }
                    else if (item.getItemId() == R.id.menu_edit_shot_list)
                    {
                        if (selectedItems.size() > 0)
                        {
                            // Takes the only element of the set; edit is enabled only when exactly
                            // one row is selected.
                            final int position = (Integer) (selectedItems.toArray())[0];
                            final ShotList sl = shotLists.get(position);
                            // The action mode is finished before the edit screen is pushed, so it
                            // does not stay open over the new fragment.
                            mode.finish();
                            EditShotListFragment editFragment = EditShotListFragment.newInstance(sl);
                            HomeActivity home = (HomeActivity) getActivity();
                            home.pushFragment(editFragment);
                            return true;
                        }
                    }
                    return false;
                }

                @Override
                public void onDestroyActionMode(ActionMode mode)
                {
                    // Clearing actionMode and refreshing the adapter hides the checkmark column on
                    // every row.
                    actionMode = null;
                    ((BaseAdapter) shotListView.getAdapter()).notifyDataSetChanged();
                }
            });
            ((BaseAdapter) shotListView.getAdapter()).notifyDataSetChanged();
        }
    }

    /**
     * Adapts shotLists to the list view, adding a check indicator on each row while edit mode is
     * active.
     */
    private class ShotListAdapter extends BaseAdapter
    {

        @Override
        public int getCount()
        {
            return shotLists.size();
        }

        @Override
        public Object getItem(int i)
        {
            return shotLists.get(i);
        }

        @Override
        public long getItemId(int i)
        {
            // Every row reports id 0, so callers rely on positions rather than ids.
            return 0;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup)
        {
            // A new row is inflated on every call instead of reusing the recycled view.
            View row = LayoutInflater.from(getActivity()).inflate(R.layout.shot_list_row, null);
            ShotList sl = shotLists.get(i);
            // Formats the last-updated date as month/day/two-digit year, without leading zeros.
            SimpleDateFormat sdf = new SimpleDateFormat("M/d/yy");

            ((TextView) row.findViewById(R.id.shotListName)).setText(sl.getName());
            ((TextView) row.findViewById(R.id.shotListDate)).setText(sdf.format(sl.getLastUpdatedDate()));

            // The checkmark column is visible only in edit mode, and a row is checked when its
            // position is in selectedItems.
            if (actionMode != null)
            {
                row.findViewById(R.id.listViewCheck).setVisibility(View.VISIBLE);
                if (selectedItems.contains(i))
                {
                    ((ImageView) row.findViewById(R.id.listViewCheck)).setImageResource(R.drawable.list_view_checked);
                }
                else
                {
                    ((ImageView) row.findViewById(R.id.listViewCheck)).setImageResource(R.drawable.list_view_unchecked);
                }
            }
            else
            {
                row.findViewById(R.id.listViewCheck).setVisibility(View.GONE);
            }
            return row;
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {

        // The layout is inflated without a parent; the fragment framework attaches the returned
        // view.
        View v = getThemedInflater(inflater).inflate(R.layout.fragment_shot_list,null);

        // Without this call, onCreateOptionsMenu and onPrepareOptionsMenu would not be invoked for
        // this fragment.
        setHasOptionsMenu(true);
        final ListView shotListView = v.findViewById(R.id.shotListView);
        // The adapter must be set before updateShotListUI, which casts and notifies it.
        shotListView.setAdapter(new ShotListAdapter());
        // Passes v directly because getView() does not return it until onCreateView finishes.
        updateShotListUI(v);
        // Check things for multi select on long click
        shotListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        // A long press starts edit mode with the pressed row already selected. If edit mode is
        // already active, the press is consumed without changing the selection.
        shotListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
        {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
            {
                enterEditMode(position);
                // Returning true consumes the long press so it is not also handled as a click.
                return true;
            }
        });
        shotListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                if (actionMode != null)
                {
                    // Set has no remove(int), so position is boxed and removed as a value, not as
                    // an index.
                    if (selectedItems.contains(position))
                    {
                        selectedItems.remove(position);
                    }
                    else
                    {
                        selectedItems.add(position);
                    }
                    ((BaseAdapter) shotListView.getAdapter()).notifyDataSetChanged();
                    // Updates the enabled state of the delete and edit actions for the new
                    // selection size.
                    actionMode.invalidate();
                }
                else
                {
                    // Outside edit mode, a tap opens the details screen for the shot list at that
                    // position.
                    CombinedShotListDetailsFragment shotListDetails = CombinedShotListDetailsFragment.newInstance(shotLists.get(position));
                    ((HomeActivity) getActivity()).pushFragment(shotListDetails);
                }
            }
        });
        // Sets the title shown for this fragment, which getTitle supplies from the app name
        // string.
        updateTitle();
        return v;
    }
}
