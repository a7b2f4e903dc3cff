/*
 * Dialog that lists every stored shot list with a check mark per row, starting with all of them
 * selected. Row taps and a select-all toggle edit the shared selectedShotLists list, then refresh
 * both the adapter and the toggle's label. OK broadcasts the chosen lists through the
 * application's broadcast manager and closes the dialog; Cancel just closes it.
 */
package com.lansanex.prochrono.app.AppFragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;

import com.lansanex.prochrono.app.MessageEnumerations;
import com.lansanex.prochrono.app.R;
import com.lansanex.prochrono.app.SharedApplication;
import com.lansanex.prochrono.app.data.ShotList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SelectShotListsDialog extends DialogFragment {

    public interface Listener {
        void onSelected(List<ShotList> selectedShotLists);
    }

    public static SelectShotListsDialog newInstance(String title) {
        SelectShotListsDialog fragment = new SelectShotListsDialog();
        Bundle args = new Bundle();
        args.putString("title", title);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.shot_list_select, container);

        // The title comes from the argument stored by newInstance.
        getDialog().setTitle(getArguments().getString("title"));

        // Each time the view is created, the shot lists are loaded again and the selection is
        // reset to all of them.
        selectedShotLists = new ArrayList<>();
        shotLists = SharedApplication.getApplication().getDataSource().getAllShotLists();
        selectedShotLists.addAll(Arrays.asList(shotLists));

        ListView shotListView = v.findViewById(R.id.shotlistListView);
        final ShotListAdapter adapter = new ShotListAdapter();
        shotListView.setAdapter(adapter);

        Button selectAllButton = v.findViewById(R.id.select_all);
        selectAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A size equal to the full count means everything is selected; this holds because
                // row taps add a list only when it is absent. With no shot lists both sizes are 0,
                // so the button reads Deselect All and a tap just clears the empty selection.
                if (selectedShotLists.size() == shotLists.length) {
                    //deselect all
                    selectedShotLists.clear();
                } else {
                    //Select all
                    selectedShotLists.clear();
                    selectedShotLists.addAll(Arrays.asList(shotLists));
                }
                updateSelectAllButton(null);
                adapter.notifyDataSetChanged();
            }
        });
        // v is passed because getView is still null inside onCreateView.
        updateSelectAllButton(v);

        Button ok = v.findViewById(R.id.ok);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MessageEnumerations.APP_MESSAGE_SHOT_LISTS_SELECTED);
                // A copy is sent under the extra key shotLists, so later changes to
                // selectedShotLists cannot alter the list the receiver gets.
                intent.putExtra("shotLists", new ArrayList<>(selectedShotLists));
                SharedApplication.getApplication().getBroadcastManager().sendBroadcast(intent);
                dismiss();
            }
        });

        Button cancel = v.findViewById(R.id.action_cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        return v;
    }

    public void updateSelectAllButton(View v) {
        if (v == null)
            v = getView();
        Button selectAllButton = v.findViewById(R.id.select_all);
        if (selectAllButton != null) {
            // The label names the action a tap would take: Deselect All when every list is
            // selected, Select All otherwise.
            if (selectedShotLists.size() == shotLists.length) {
                selectAllButton.setText("Deselect All");
            } else {
                selectAllButton.setText("Select All");
            }
        }
    }

    private ArrayList<ShotList> selectedShotLists;
    private ShotList[] shotLists;

    private final class ShotListAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return shotLists.length;
        }

        @Override
        public Object getItem(int position) {
            return shotLists[position];
        }

        @Override
        public long getItemId(int position) {
            return shotLists[position].getShotListId();
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Each row is inflated fresh and its click handler captures position. Toggling one row
            // updates the selection, then redraws every row's check state.
            View v = LayoutInflater.from(getActivity()).inflate(R.layout.shot_list_select_row, null);

            //Make the whole row clickable
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // contains and remove compare against the same array elements that were added,
                    // so the toggle matches the tapped list.
                    if (selectedShotLists.contains(shotLists[position])) {
                        selectedShotLists.remove(shotLists[position]);
                    } else {
                        selectedShotLists.add(shotLists[position]);
                    }
                    updateSelectAllButton(null);
                    notifyDataSetChanged();
                }
            });

            CheckedTextView name = v.findViewById(R.id.shotListName);
            name.setText(shotLists[position].getName());
            name.setChecked(selectedShotLists.contains(shotLists[position]));
            return v;
        }
    }

}
