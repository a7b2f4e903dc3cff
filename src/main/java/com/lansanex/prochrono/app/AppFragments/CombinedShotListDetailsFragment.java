/*
 * Shows one shot list as a chronograph screen: a four-digit velocity readout of the latest shot,
 * that shot's power factor, and a newest-first list of the list's shots with per-shot power factor
 * and energy. The list given to newInstance sits in the fragment arguments under "shotList", and
 * every method reads it back from there. A broadcast receiver registered in onCreate and removed
 * in onDestroy saves each nonzero incoming velocity to that list. On a shots-updated message it
 * reloads the shots field and redraws the readout and the list through updateLastShot. Menu
 * actions and the row action sheet add, delete, move or duplicate data through the application's
 * data source, and open the export, graph, stats and edit screens.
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
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lansanex.prochrono.app.ExportPreviewActivity;
import com.lansanex.prochrono.app.HomeActivity;
import com.lansanex.prochrono.app.MessageEnumerations;
import com.lansanex.prochrono.app.R;
import com.lansanex.prochrono.app.SharedApplication;
import com.lansanex.prochrono.app.calculations.FootPounds;
import com.lansanex.prochrono.app.calculations.PowerFactor;
import com.lansanex.prochrono.app.chronograph.CurrentVelocity;
import com.lansanex.prochrono.app.data.Shot;
import com.lansanex.prochrono.app.data.ShotList;
import com.lansanex.prochrono.app.formatters.FootPoundsFormatter;
import com.lansanex.prochrono.app.formatters.MeasurementFormatter;
import com.lansanex.prochrono.app.formatters.PowerFactorFormatter;
import com.lansanex.prochrono.app.models.ExportPreviewModel;
import com.lansanex.prochrono.app.themes.AppTheme;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.NoSuchElementException;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CombinedShotListDetailsFragment extends AppFragment {

    /**
     * Backing data for ShotAdapter, the menu visibility check and the row click handler. readShots
     * empties and refills it, so list view positions match it only once a refill has been followed
     * by notifyDataSetChanged.
     */
    ArrayList<Shot> shots = new ArrayList<Shot>();  //use an array list so we can add easier than an array.

    /**
     * Stores the list under the "shotList" argument key, which the rest of the fragment reads
     * back. getLastShot, saveShot and readShots check for a null list and then return null, log or
     * leave the shots empty.
     */
    public static CombinedShotListDetailsFragment newInstance(ShotList shotList) {
        Bundle args = new Bundle();
        CombinedShotListDetailsFragment fragment = new CombinedShotListDetailsFragment();
        args.putSerializable("shotList", shotList);
        fragment.setArguments(args);
        return fragment;
    }

    //we use our own velocity updated receiver so we can save the shots to the currently displayed shot list.
    //make sure to turn this switch off when the fragment is destroyed.
    BroadcastReceiver velocityUpdatedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

           // Two actions arrive here, matching the filter built in onCreate. A velocity message
           // with a nonzero value is spoken, logged with this fragment's hash code and saved to
           // the displayed list; a zero or missing velocity is ignored. The shots-updated message
           // reloads and redraws through updateLastShot with a null view, so the current view from
           // getView is used.
           if (intent.getAction().equals(MessageEnumerations.CURRENT_VELOCITY_UPDATED)) {
               Bundle b = intent.getExtras();
               CurrentVelocity currentVelocity = (CurrentVelocity)b.getSerializable("velocity");
               if (currentVelocity != null && currentVelocity.velocity != 0) {
                   //say it out loud using text to speech.
                   SharedApplication.getApplication().sayWithVoiceDelay(String.format("%d", currentVelocity.velocity));
                   Log.i("CHRONO", "CombinedShotListDetailsFragment " + CombinedShotListDetailsFragment.this.hashCode());
                   // Saving only writes to the data source; the list view and readout here change
                   // when the shots-updated message is handled, not directly after this call.
                   saveShot(currentVelocity);
               }
           } else if (intent.getAction().equals(MessageEnumerations.APP_MESSAGE_SHOTLIST_SHOTS_UPDATED)) {
               updateLastShot(null);
           }
        }
    };

    //get the last shot in the shot list that's currently displayed, display it's number on the
    //screen
    private void updateLastShot(View rootView) {
        // The last shot is fetched before readShots runs, so the readout and the list come from
        // separate queries. When no view exists yet, or it is gone while the receiver is still
        // registered, readShots is skipped and displayNumber finds no view either, so nothing is
        // drawn.
        Shot lastShot = getLastShot();

        if (rootView == null) {
            rootView = getView();
        }
        if (rootView != null) {
            // Reloading here keeps the adapter's backing list in step before the adapter is told
            // that the data changed.
            readShots();
            ListView listView = rootView.findViewById(R.id.shotListView);
            if (listView != null) {
                ((ShotAdapter)listView.getAdapter()).notifyDataSetChanged();
            }
        }

        // With no shots the readout is given 0, which displayNumber turns into four blank digits,
        // and the power factor text is cleared.
        if (lastShot == null) {
            displayNumber(rootView, 0);
            if (rootView != null) {
                if (rootView.findViewById(R.id.powerFactor) != null) {
                    TextView tv = rootView.findViewById(R.id.powerFactor);
                    tv.setText("");
                }
            }
        } else {
            displayNumber(rootView, lastShot.getFeetPerSec());
            if (rootView != null) {
                ShotList shotList = (ShotList)getArguments().getSerializable("shotList");
                if (shotList == null) {
                    return;
                }
                // A bullet weight above zero shows the last shot's power factor as "P. Factor: "
                // followed by the formatted value; a weight of exactly zero clears the text.
                if (shotList.getBulletWeight() >= 0.0) {
                    PowerFactorFormatter pff = new PowerFactorFormatter();
                    TextView tv = rootView.findViewById(R.id.powerFactor);
                    if (tv != null && shotList.getBulletWeight() > 0.0) {
                        double powerFactor = PowerFactor.calculatePowerFactor(shotList.getMeasurement(), lastShot.getFeetPerSec(), shotList.getBulletWeight());
                        tv.setText(String.format("P. Factor: %s", pff.format(powerFactor)));
                    } else {
                        tv.setText("");
                    }
                }
            }
        }
    }

    @Override
    public String getTitle() {
        // Falls back to an empty title when the fragment was built without a shot list argument.
        if (getArguments().containsKey("shotList")) {
            ShotList shotList = (ShotList) getArguments().getSerializable("shotList");
            return shotList.getName();
        }
        return "";
    }

    @Override
    public void onDestroy() {
        // Pairs with the registration in onCreate. The receiver lives across view destruction
        // until this point, which is why updateLastShot and displayNumber accept a missing view.
        super.onDestroy();
        //unregister our velocity broadcast receiver
        SharedApplication.getApplication().getBroadcastManager().unregisterReceiver(velocityUpdatedReceiver);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //register the broadcast for updates to the velocity
        IntentFilter filter = new IntentFilter();
        // Registering in onCreate rather than with the view means velocities arriving while the
        // view is not shown are still saved to this list.
        filter.addAction(MessageEnumerations.CURRENT_VELOCITY_UPDATED);
        filter.addAction(MessageEnumerations.APP_MESSAGE_SHOTLIST_SHOTS_UPDATED);
        SharedApplication.getApplication().getBroadcastManager().registerReceiver(velocityUpdatedReceiver, filter);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Keeps the screen awake while the fragment is started; onStop releases it with okToSleep,
        // so the two calls must stay paired.
        SharedApplication.getApplication().keepAwake();
    }

    @Override
    public void onStop() {
        super.onStop();
        SharedApplication.getApplication().okToSleep();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_shotlist, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // The shots field reflects the last readShots call, so the check below sees the list as
        // last reloaded, not as it is stored in the data source at this moment.
        super.onPrepareOptionsMenu(menu);

        //these menu items show/hide based on whether or not there are any shots to view or share
        if (shots.size() > 0) {
            menu.findItem(R.id.timeline).setVisible(true);
            menu.findItem(R.id.share).setVisible(true);
            menu.findItem(R.id.stats).setVisible(true);
        } else {
            menu.findItem(R.id.timeline).setVisible(false);
            menu.findItem(R.id.share).setVisible(false);
            menu.findItem(R.id.stats).setVisible(false);
        }
    }

    //handles the action bar menu item clicks.
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The text field accepts two forms: a comma-separated list of velocities, or three numbers
        // giving a count, a low value and a high value for random shots.
        if (item.getItemId() == R.id.addShots) {
            final EditText nshots = new EditText(getActivity());
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            builder.setTitle("Add Shots")
                .setMessage("Enter three numbers, number of shots, low value, high value.")
                .setView(nshots)
                .setPositiveButton("Add Shots", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String shotsText = nshots.getText().toString();
                        //a comma separated list adds those velocities, otherwise add random shots
                        //from the count, low and high values
                        Pattern p = Pattern.compile("(\\d*,)+\\d*$", Pattern.MULTILINE);
                        // matches() needs the whole text to be digits and commas with at least one
                        // comma. So "850,860,870" takes this branch, while "850" alone or any text
                        // with spaces goes to the three-number branch.
                        Matcher m = p.matcher(shotsText);
                        if (m.matches()) {
                            // Each comma-separated integer becomes one shot stamped with the
                            // current time. Scanning stops at the first token that is not an
                            // integer, and the shot list argument is read again for every shot.
                            Scanner scanner = new Scanner(shotsText);
                            scanner.useDelimiter(",");
                            while (scanner.hasNextInt()) {
                                int fps = scanner.nextInt();
                                Shot shot = new Shot();
                                shot.setFeetPerSec(fps);
                                shot.setRecordedDate(new Date());

                                ShotList shotList = (ShotList)getArguments().getSerializable("shotList");
                                if (shotList != null) {
                                    SharedApplication.getApplication().getDataSource().addShotToShotList(shotList, shot);
                                }
                            }
                        } else {
                            Scanner scanner = new Scanner(shotsText);
                            int totalShots;
                            int min, max;
                            try {
                                // Reads count, low and high from whitespace-separated text.
                                // Missing numbers throw NoSuchElementException, and non-numeric
                                // tokens throw InputMismatchException, its subclass. Either way
                                // the catch below is reached before any shot is added.
                                totalShots = scanner.nextInt();
                                min = scanner.nextInt();
                                max = scanner.nextInt();
                                for (int i=0; i<totalShots; i++) {
                                    // Math.random is below 1, so values run from min up to max
                                    // minus one. For input "5 800 810" five shots between 800 and
                                    // 809 are added; when max equals min every shot is exactly
                                    // min.
                                    int value = min + (int)Math.floor(Math.random() * (max - min));
                                    Shot shot = new Shot();
                                    shot.setFeetPerSec(value);
                                    shot.setRecordedDate(new Date());

                                    ShotList shotList = (ShotList)getArguments().getSerializable("shotList");
                                    if (shotList != null) {
                                        SharedApplication.getApplication().getDataSource().addShotToShotList(shotList, shot);
                                    } else {
                                        Log.w("CHRONO", "CombinedShotListDetailsFragment does not have a shot list");
                                    }
                                }
                            } catch (NoSuchElementException nsee) {
                                //input without three numbers is ignored
                            }
                        }

                    }
                })
                .setNegativeButton("Cancel", null);
            AlertDialog dialog = builder.create();
            dialog.show();

            // Only this action returns true directly; the others fall through to the superclass
            // call at the end.
            return true;
        }
        if (item.getItemId() == R.id.timeline) {
            // The graph and stats screens are pushed with the same shot list; nothing happens when
            // the argument is missing.
            ShotList shotList = (ShotList)getArguments().getSerializable("shotList");
            if (shotList != null) {
                GraphFragment newFragment = GraphFragment.newInstance(shotList);
                ((HomeActivity) getActivity()).pushFragment(newFragment);
            }
        } else if (item.getItemId() == R.id.stats) {
            ShotList shotList = (ShotList)getArguments().getSerializable("shotList");
            if (shotList != null) {
                StatsFragment newFragment = StatsFragment.newInstance(shotList);
                ((HomeActivity) getActivity()).pushFragment(newFragment);
            }
        } else if (item.getItemId() == R.id.duplicate) {
            AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
            alert.setTitle("Duplicate Shot List")
                    .setMessage("This will create a shot list with the same name, bullet weight, etc. as this one, but with out any shots. Is this what you want?")
                    .setPositiveButton("Duplicate", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (getArguments().getSerializable("shotList") != null) {

                                // The duplicate is handed to the edit screen; this handler itself
                                // writes nothing to the data source.
                                EditShotListFragment newFragment = EditShotListFragment.newInstance(((ShotList) getArguments().getSerializable("shotList")).duplicate());
                                ((HomeActivity) getActivity()).navigateToFragment(newFragment);
                            }
                        }
                    })
                    .setNegativeButton("Cancel", null);
            AlertDialog dialog = alert.create();
            dialog.show();
        } else if (item.getItemId() == R.id.share) {
            final ShotList shotList = (ShotList)getArguments().getSerializable("shotList");
            if (shotList != null) {
                AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                alert.setTitle("Export Shot List")
                        .setItems(new String[]{"Text Summary", "CSV File", "Full Summary"}, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The export screen receives the list name, a one-element id array
                                // and a format chosen by row index: 0 is text, 1 is CSV, and 2,
                                // "Full Summary", maps to the PDF format.
                                Intent intent = new Intent(CombinedShotListDetailsFragment.this.getActivity(), ExportPreviewActivity.class);
                                intent.putExtra("title", shotList.getName());
                                intent.putExtra("shotListIds", new long[] {shotList.getShotListId()});
                                if (which == 0) {
                                    intent.putExtra("format", ExportPreviewModel.FORMAT_TEXT);
                                } else if (which == 1) {
                                    intent.putExtra("format", ExportPreviewModel.FORMAT_CSV);
                                } else if (which == 2) {
                                    intent.putExtra("format", ExportPreviewModel.FORMAT_PDF);
                                }
                                startActivity(intent);
                                // Replaces the default activity transition with the scale
                                // animations right after the export screen is started.
                                CombinedShotListDetailsFragment.this.getActivity().overridePendingTransition(R.anim.activity_open_scale, R.anim.activity_close_scale);
                            }
                        })
                        .create().show();
            }
        } else if (item.getItemId() == R.id.edit) {
            EditShotListFragment fragment = EditShotListFragment.newInstance((ShotList)getArguments().getSerializable("shotList"), true);
            ((HomeActivity)getActivity()).pushFragment(fragment);
        }
        // Returns the superclass result for every item except addShots, including the items
        // handled above.
        return  super.onOptionsItemSelected(item);
    }

    //inflate the UI for this view.
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = getThemedInflater(inflater).inflate(R.layout.fragment_shot_details_new, null);

        // Needed so that onCreateOptionsMenu and onPrepareOptionsMenu are called for this
        // fragment.
        setHasOptionsMenu(true);

        updateTitle();

        // Loaded before the adapter is attached, so getCount already has data on the first layout
        // pass.
        readShots();

        ListView listView = rootView.findViewById(R.id.shotListView);
        if (listView != null) {
            ShotAdapter shotAdapter = new ShotAdapter();
            listView.setAdapter(shotAdapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The position indexes the shots field directly, which is newest-first after
                    // readShots. The tapped row and the shot acted on line up as long as the list
                    // view was refreshed after the last reload.
                    final Shot shot = shots.get(position);
                    View contentView = getActivity().getLayoutInflater().inflate(R.layout.shot_action_sheet, null);

                    final BottomSheetDialog action = new BottomSheetDialog(getActivity());
                    action.setCancelable(true);
                    action.setContentView(contentView);
                    action.show();

                    contentView.findViewById(R.id.shot_action_sheet_delete).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The sheet is dismissed before the confirmation dialog opens, so the
                            // two are not shown at once.
                            action.dismiss();
                            AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                            alert.setTitle("Delete Shot")
                                    .setMessage("Are you sure you want to delete this shot?")
                                    .setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // After deleting, updateLastShot reloads the shots and
                                            // redraws the readout, since the deleted shot may have
                                            // been the one shown.
                                            SharedApplication.getApplication().getDataSource().deleteShot(shot);
                                            updateLastShot(null);
                                        }
                                    })
                                    .setNegativeButton(R.string.cancel_button, null)
                                    .create()
                                    .show();
                        }
                    });
                    contentView.findViewById(R.id.shot_action_sheet_move).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            action.dismiss();
                            ShotList[] allShotLists = SharedApplication.getApplication().getDataSource().getAllShotLists();
                            // The target array has one slot fewer than all lists, room for every
                            // list except the shot's own. Only its first pos entries get filled.
                            final ShotList[] moveShotLists = new ShotList[allShotLists.length - 1];

                            // Finds the shot's own list to learn its measurement, defaulting to
                            // imperial if none matches. Moves are then offered only between lists
                            // of the same unit system.
                            ShotList.Measurement currentMeasurement = ShotList.Measurement.IMPERIAL;
                            for (ShotList shotList: allShotLists) {
                                if (shotList.getShotListId() == shot.getShotListId()) {
                                    currentMeasurement = shotList.getMeasurement();
                                    break;
                                }
                            }
                            int pos = 0;
                            for (ShotList shotList: allShotLists) {
                                if (shotList.getShotListId() == shot.getShotListId()) continue;
                                if (shotList.getMeasurement() == currentMeasurement) {
                                    moveShotLists[pos++] = shotList;
                                }
                            }
                            // pos counts the usable targets. When there are none, for example when
                            // every other list uses the other unit system, an explanation dialog
                            // is shown and the move stops.
                            if (pos == 0) {
                                AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                                alert.setTitle("Unable to move shot")
                                        .setMessage("You must have at least one other shot list in order to move this shot.")
                                        .setPositiveButton("OK", null)
                                        .create().show();
                                return;
                            }
                            // Names come from the filled part only, so the dialog's index which
                            // maps straight back to moveShotLists.
                            String[] moveShotListNames = new String[pos];
                            for (int i=0; i<moveShotListNames.length; i++) {
                                moveShotListNames[i] = moveShotLists[i].getName();
                            }

                            MeasurementFormatter measurementFormatter = new MeasurementFormatter(getActivity());
                            AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                            alert.setTitle(getActivity().getResources().getString(R.string.move_which_shot, measurementFormatter.format(currentMeasurement)))
                                    .setItems(moveShotListNames, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // A move copies the shot into the chosen list and then
                                            // deletes the original, so the copy exists before the
                                            // original is removed.
                                            Shot newShot = shot.duplicate();
                                            SharedApplication.getApplication().getDataSource().addShotToShotList(moveShotLists[which], newShot);
                                            SharedApplication.getApplication().getDataSource().deleteShot(shot);
                                        }
                                    })
                                    .setNegativeButton(R.string.cancel_button, null)
                                    .create()
                                    .show();
                        }
                    });
                }
            });
        }

        ShotList shotList = (ShotList)getArguments().getSerializable("shotList");
        if (shotList != null) {
            // The speed label follows the list's measurement: metric shows meters per second, and
            // any other value shows feet per second.
            TextView speedLabel = rootView.findViewById(R.id.speedLabel);
            if (speedLabel != null) {
                if (shotList.getMeasurement() == ShotList.Measurement.METRIC) {
                    speedLabel.setText("Meters/Sec");
                } else {
                    speedLabel.setText("Feet/Sec");
                }
            }
        }

        // The view is passed in directly because getView still returns null until onCreateView has
        // returned.
        updateLastShot(rootView);

        return rootView;
    }

    //we have to break the velocity down into digits so we can display the corresponding image for each digit.
    //leading zeros are shown as blank digits.
    private void displayNumber(View rootView, int velocity) {
        // Accepts a null view in the same way as updateLastShot and looks up the current one; with
        // no view it draws nothing.
        if (rootView == null) {
            rootView = getView();
        }
        if (rootView != null) {
            ImageView thousands = rootView.findViewById(R.id.velocityDigit1);
            ImageView hundreds = rootView.findViewById(R.id.velocityDigit2);
            ImageView tens = rootView.findViewById(R.id.velocityDigit3);
            ImageView ones = rootView.findViewById(R.id.velocityDigit4);

            // Each digit comes from dividing and keeping the remainder by 10. For example 850
            // gives 0, 8, 5, 0 for thousands, hundreds, tens and ones, and values of 10000 and up
            // show only their last four digits.
            int digit4 = (velocity / 1000) % 10;
            int digit3 = (velocity / 100) % 10;
            int digit2 = (velocity / 10) % 10;
            int digit1 = (velocity % 10) % 10;

            // dontHide turns true at the first nonzero digit from the left. Zeros before it become
            // -1, a blank, and zeros after it stay zeros. For 850 the readout shows blank, 8, 5,
            // 0; for 0 every digit blanks, including the ones digit.
            boolean dontHide = false;

            //figure out if each number should be displayed or not, or if it's a zero or any other digit.
            if (digit4 == 0) {
                digit4 = -1;
            } else {
                dontHide = true;
            }
            if (digit3 == 0 && !dontHide) {
                digit3 = -1;
            } else if (digit3 != 0) {
                dontHide = true;
            }
            if (digit2 == 0 && !dontHide) {
                digit2 = -1;
            } else if (digit2 != 0) {
                dontHide = true;
            }
            if (digit1 == 0 && !dontHide) {
                digit1 = -1;
            }

            displayDigit(thousands, digit4);
            displayDigit(hundreds, digit3);
            displayDigit(tens, digit2);
            displayDigit(ones, digit1);
        }
    }

    //return the image resource id for the given digit.  -1 indicates no digit should be shown.
    private int getThemedImageResourceForDigit(int digit) {
        // Auto is resolved to Night or Day from the device's dark mode setting. Any theme other
        // than Day then uses the night images.
        AppTheme theme = SharedApplication.getApplication().getTheme();
        if (theme == AppTheme.Auto) {
            if (SharedApplication.getApplication().isDeviceInDarkMode()) {
                theme = AppTheme.Night;
            } else {
                theme = AppTheme.Day;
            }
        }
        switch (digit) {
            case 0:
                return theme == AppTheme.Day ? R.drawable.light0 : R.drawable.night0;
            case 1:
                return theme == AppTheme.Day ? R.drawable.light1 : R.drawable.night1;
            case 2:
                return theme == AppTheme.Day ? R.drawable.light2 : R.drawable.night2;
            case 3:
                return theme == AppTheme.Day ? R.drawable.light3 : R.drawable.night3;
            case 4:
                return theme == AppTheme.Day ? R.drawable.light4 : R.drawable.night4;
            case 5:
                return theme == AppTheme.Day ? R.drawable.light5 : R.drawable.night5;
            case 6:
                return theme == AppTheme.Day ? R.drawable.light6 : R.drawable.night6;
            case 7:
                return theme == AppTheme.Day ? R.drawable.light7 : R.drawable.night7;
            case 8:
                return theme == AppTheme.Day ? R.drawable.light8 : R.drawable.night8;
            case 9:
                return theme == AppTheme.Day ? R.drawable.light9 : R.drawable.night9;
            case -1:
                return theme == AppTheme.Day ? R.drawable.light_ : R.drawable.night_;
        }
        // Any other digit returns 0. For a nonnegative velocity displayNumber only produces -1
        // through 9, since each digit is a remainder by 10.
        return 0;
    }

    //display the appropriate image resource for the given digit in the given image view.
    private void displayDigit(ImageView imageView, int digit) {
        imageView.setImageResource(getThemedImageResourceForDigit(digit));
    }

    //get the last shot taken with the currently dispalyed shot list.  This is used to show the last
    //shot taken.
    private Shot getLastShot() {
        // updateLastShot treats a null result here as an empty list and shows a blank readout.
        ShotList shotList = (ShotList)getArguments().getSerializable("shotList");
        if (shotList != null) {
            return SharedApplication.getApplication().getDataSource().getLastShotInShotList(shotList);
        }
        return null;
    }

    //save the chrono shot data to the database based on which shot list we're currently displaying
    private void saveShot(CurrentVelocity velocity) {
        // The velocity is stored as the shot's feet-per-second value and stamped with the time of
        // saving; the list view is not touched here.
        Shot shot = new Shot();
        shot.setFeetPerSec(velocity.velocity);
        shot.setRecordedDate(new Date());

        ShotList shotList = (ShotList)getArguments().getSerializable("shotList");
        if (shotList != null) {
            SharedApplication.getApplication().getDataSource().addShotToShotList(shotList, shot);
        } else {
            Log.w("CHRONO", "CombinedShotListDetailsFragment does not have a shot list");
        }
    }

    private void readShots() {
        // Clears first, so a missing list argument leaves shots empty rather than stale. It then
        // copies every shot from the data source and reverses that order, and the adapter numbers
        // the rows from shots.size() down to 1.
        shots.clear();
        ShotList shotList = (ShotList)getArguments().getSerializable("shotList");
        if (shotList != null) {
            for (Shot shot : SharedApplication.getApplication().getDataSource().getAllShotsInShotList(shotList)) {
                shots.add(shot);
            }
            Collections.reverse(shots);
        } else {
            Log.w("CHRONO", "ShotListShotListFragment called without a shot list");
        }
    }

    private class ShotAdapter extends BaseAdapter {
        /**
         * The formatters are created once per adapter and reused for every row.
         */
        PowerFactorFormatter powerFactorFormatter = new PowerFactorFormatter();
        FootPoundsFormatter footPoundsFormatter = new FootPoundsFormatter();
        public ShotAdapter() {
            super();
        }
        @Override
        public int getCount() {
            // Count and items are read live from the shots field, so they follow each readShots
            // call once notifyDataSetChanged has run.
            return shots.size();
        }

        @Override
        public Object getItem(int position) {
            return shots.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // Each call builds a fresh themed row rather than reusing convertView.
            LayoutInflater inflater = LayoutInflater.from(getActivity());
            inflater = getThemedInflater(inflater);
            //the custom layout for the shot row
            View rowView = inflater.inflate(R.layout.shot_list_list_row, null);
            // The index label counts down: with 10 shots, position 0 shows 10 and the bottom row
            // shows 1, so the top row carries the highest number.
            ShotList shotList = (ShotList)getArguments().getSerializable("shotList");
            //update the row view with the shots info.
            Shot shot = shots.get(position);
            // The pattern gives month/day/two-digit year followed by 12-hour time with the AM/PM
            // marker, which toLowerCase turns into am or pm.
            SimpleDateFormat formatter = new SimpleDateFormat("M/d/yy - h:mma");

            ((TextView)rowView.findViewById(R.id.shotIndex)).setText(String.format("%d", shots.size() - position));
            ((TextView)rowView.findViewById(R.id.shotVelocity)).setText(String.format("%d", shot.getFeetPerSec()));
            ((TextView)rowView.findViewById(R.id.shotDate)).setText(formatter.format(shot.getRecordedDate()).toLowerCase());

            // The check mark in this row layout is hidden on this screen.
            rowView.findViewById(R.id.listViewCheck).setVisibility(View.GONE);

            // Power factor and energy need a bullet weight, so the extra line is hidden when there
            // is no list or the weight is zero.
            if (shotList == null || shotList.getBulletWeight() == 0) {
                rowView.findViewById(R.id.extraInfo).setVisibility(View.GONE);
            } else {
                rowView.findViewById(R.id.extraInfo).setVisibility(View.VISIBLE);
                double shotPowerFactor = PowerFactor.calculatePowerFactor(shotList.getMeasurement(), shot.getFeetPerSec(), shotList.getBulletWeight());
                double footPounds = FootPounds.calculateEnergy(shot.getFeetPerSec(), shotList.getBulletWeight(), shotList.getMeasurement());

                ((TextView)rowView.findViewById(R.id.shotPowerFactor)).setText(String.format("Power Factor: %s", powerFactorFormatter.format(shotPowerFactor)));
                // The energy label switches to the metric label for any measurement other than
                // imperial; the same formatter is used for both.
                if (shotList.getMeasurement() == ShotList.Measurement.IMPERIAL) {
                    ((TextView)rowView.findViewById(R.id.shotLbs)).setText(String.format("%s: %s", getActivity().getString(R.string.foot_lbs_label), footPoundsFormatter.format(footPounds)));
                } else {
                    ((TextView)rowView.findViewById(R.id.shotLbs)).setText(String.format("%s: %s", getActivity().getString(R.string.meters_kgs_label), footPoundsFormatter.format(footPounds)));
                }
            }
            return rowView;
        }
    }
}
