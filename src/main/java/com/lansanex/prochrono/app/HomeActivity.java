/*
 * Main screen of the app. It hosts a navigation drawer and a fragment container whose stack is
 * always rebuilt on top of a shot-list root fragment. Drawer selections become fragment pushes,
 * dialogs, other activities, settings changes or broadcasts. Three receivers on the application's
 * broadcast manager feed it: connection changes toggle the disconnected banner, title messages set
 * the action bar, and a UI-reset message rebuilds the fragment stack. The title and connectivity
 * receivers are registered only between onResume and onPause. The reset receiver lives from
 * onCreate to onDestroy, and while the screen is not active it defers the reset to the next
 * onResume through a flag.
 */
package com.lansanex.prochrono.app;

import android.Manifest;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.lansanex.prochrono.app.AppFragments.AboutAppFragment;
import com.lansanex.prochrono.app.AppFragments.AboutCompanyFragment;
import com.lansanex.prochrono.app.AppFragments.AppFragment;
import com.lansanex.prochrono.app.AppFragments.CombinedShotListDetailsFragment;
import com.lansanex.prochrono.app.AppFragments.EditShotListFragment;
import com.lansanex.prochrono.app.AppFragments.ImportHelpFragment;
import com.lansanex.prochrono.app.AppFragments.RemoteModeSplashFragment;
import com.lansanex.prochrono.app.AppFragments.ShotListListFragment;
import com.lansanex.prochrono.app.Setup.Connected.SetupConnected;
import com.lansanex.prochrono.app.Setup.Initial.SetupActivity;
import com.lansanex.prochrono.app.backup.Backup;
import com.lansanex.prochrono.app.data.ShotList;
import com.lansanex.prochrono.app.formatters.VoiceDelayFormatter;
import com.lansanex.prochrono.app.themes.AppTheme;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The main "Activity" (i.e. Java class) of the application.
 */
public class HomeActivity extends BaseActionBarActivity implements NavigationDrawerFragment.NavigationDrawerCallbacks {

    /**
     * Fragment managing the behaviors, interactions and presentation of the navigation drawer.
     */
    private NavigationDrawerFragment mNavigationDrawerFragment;

    /**
     * Usedd to store the last screen title. For use in {@link #restoreActionBar()}.
     */
    private CharSequence mTitle;

    /** Called when the chronograph connects or disconnects. */
    BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Both connection actions arrive through one filter, and the boolean passed on is true
            // only for the connected action. Any other action is ignored rather than treated as a
            // disconnect.
            if (intent.getAction().equals(MessageEnumerations.CHRONOGRAPH_CONNECTED) || intent.getAction().equals(MessageEnumerations.CHRONOGRAPH_DISCONNECTED)) {
                updateConnectedUI(intent.getAction().equals(MessageEnumerations.CHRONOGRAPH_CONNECTED));
            }
        }
    };

    /* True if the navigation stack should be reset once this activity is active again. */
    private boolean shouldResetNavigationStack = false;
    /* Whether or not this activity is active (on screen.) */
    private boolean isActive = false;

    /** Resets the navigation stack when the UI reset message is received. */
    BroadcastReceiver resetUiReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(MessageEnumerations.APP_MESSAGE_RESET_UI)) {
                // isActive is set in onResume and cleared in onPause. A reset that arrives while
                // paused is therefore not committed at once; it is remembered and run by onResume.
                if (isActive) {
                    navigateToFragment(null);
                } else {
                    shouldResetNavigationStack = true;
                }
            }
        }
    };

    /**
     * Receiver for title update messages.
     */
    BroadcastReceiver titleUpdatedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(MessageEnumerations.APP_TITLE_UPDATED)) {
                // Also stored in mTitle so that restoreActionBar and onSaveInstanceState reuse the
                // latest title after a fragment attaches or the activity is recreated.
                mTitle = intent.getStringExtra("title");
                getSupportActionBar().setTitle(mTitle);
            }
        }
    };

    @Override
    protected void onResume() {
        super.onResume();

        // Marked active first, so from here on resetUiReceiver resets immediately instead of
        // deferring.
        this.isActive = true;

        SharedApplication.getApplication().getBroadcastManager().registerReceiver(this.titleUpdatedReceiver, new IntentFilter(MessageEnumerations.APP_TITLE_UPDATED));

        // Shows the current state right away, because connect or disconnect broadcasts sent while
        // paused were not received.
        this.updateConnectedUI(SharedApplication.getApplication().getChronograph().isConnected());
        IntentFilter filter = new IntentFilter();
        filter.addAction(MessageEnumerations.CHRONOGRAPH_CONNECTED);
        filter.addAction(MessageEnumerations.CHRONOGRAPH_DISCONNECTED);
        SharedApplication.getApplication().getBroadcastManager().registerReceiver(this.connectivityReceiver, filter);

        // Consumes a reset that resetUiReceiver deferred while the screen was paused; clearing the
        // flag first makes it run only once.
        if (this.shouldResetNavigationStack) {
            this.shouldResetNavigationStack = false;
            navigateToFragment(null);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        this.isActive = false;

        // These unregistrations pair with the registrations in onResume, so neither receiver
        // updates the views of a paused screen.
        SharedApplication.getApplication().getBroadcastManager().unregisterReceiver(this.titleUpdatedReceiver);
        SharedApplication.getApplication().getBroadcastManager().unregisterReceiver(this.connectivityReceiver);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        // The drawer fragment is declared in the activity_home layout, so it already exists here;
        // setUp then wires it to the drawer layout view.
        this.mNavigationDrawerFragment = (NavigationDrawerFragment) getSupportFragmentManager()
                .findFragmentById(R.id.navigation_drawer);
        this.mTitle = getTitle();

        this.mNavigationDrawerFragment.setUp(R.id.navigation_drawer, findViewById(R.id.drawer_layout));

        // On recreation the fragment manager restores the fragment stack itself, so only the title
        // is restored. On a fresh start the stack is built from the shot-list root.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("title")) {
                this.mTitle = savedInstanceState.getString("title");
            }
            restoreActionBar();
        } else {
            navigateToFragment(null);
        }

        // Passing null makes updateConnectedUI read the state from the chronograph itself.
        this.updateConnectedUI(null);

        if (savedInstanceState == null) {
            // Called only on a fresh start; the returned value is not used here.
            SharedApplication.getApplication().getDeviceAddress();
        }

        // Request location, storage and Bluetooth permissions if any of them is missing.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH) != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Do not have permission
            new AlertDialog.Builder(HomeActivity.this).setTitle("Permission Requested").setMessage("Digital Link requires your permission to read and write from your device, download weather data and use Bluetooth.").setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // All five permissions are requested together whenever any one is missing, so
                    // the explanation dialog appears at every creation until all are granted. The
                    // order of this array fixes which permission grantResults[0] reports in
                    // onRequestPermissionsResult.
                    ActivityCompat.requestPermissions(HomeActivity.this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_PERMISSIONS_REQUEST_CODE);
                }
            }).create().show();
        }

        // Registered here and unregistered in onDestroy, unlike the other receivers. This way
        // reset messages are still heard while the screen is paused and can be deferred through
        // shouldResetNavigationStack.
        SharedApplication.getApplication().getBroadcastManager().registerReceiver(this.resetUiReceiver, new IntentFilter(MessageEnumerations.APP_MESSAGE_RESET_UI));
    }

    // Request code used when requesting permissions.
    final static int REQUEST_PERMISSIONS_REQUEST_CODE = 2;

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // When they've rejected our application with regards to permission.
        if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
            // Shown when the request came back empty, or when the first result is not granted; for
            // the request made in onCreate that first entry is coarse location. Other results and
            // the requestCode are not examined.
            new AlertDialog.Builder(HomeActivity.this).setTitle("Permission Required").setMessage("You have denied permissions required by this software. Digital Link will not be able to connect to the ProChrono Digital or ProChrono DLX. Permission will be requested each time the app is started.").setNeutralButton("OK", null).create().show();
        }
    }

    /** Request code for the setup screen. */
    static final int SHOW_SETUP_REQUEST_CODE = 1;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // This is the result of the SetupConnected screen started by the chronograph info item.
        // Whatever the resultCode, it continues to SetupActivity.
        if (requestCode == SHOW_SETUP_REQUEST_CODE) {
            startActivity(new Intent(HomeActivity.this, SetupActivity.class));
            overridePendingTransition(R.anim.activity_open_scale, R.anim.activity_close_scale);
        } else {
            // This is for fragments
            super.onActivityResult(requestCode, resultCode, data);
            // Other request codes belong to fragments. After the super call, the fragment last in
            // the fragment manager's list is also handed the result directly.
            List<Fragment> fragments = getSupportFragmentManager().getFragments();
            if (fragments.size() > 0) {
                fragments.get(fragments.size() - 1).onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Matches the registration made in onCreate.
        SharedApplication.getApplication().getBroadcastManager().unregisterReceiver(this.resetUiReceiver);
    }

    @Override
    public void onNavigationDrawerItemSelected(String itemId) {
        // Each drawer item id maps to one branch of this chain; an id with no branch does nothing.
        if (itemId.equals(NavigationDrawerFragment.NAV_SHOTLIST_NEW)) {
            // Pushed above a fresh shot-list root, so pressing back returns to the list.
            navigateToFragment(EditShotListFragment.newInstance(null));
        } else if (itemId.equals(NavigationDrawerFragment.NAV_SHOTLIST_VIEW)) {
            navigateToFragment(null); // Just select root.
        } else if (itemId.equals(NavigationDrawerFragment.NAV_APPEARANCE)) {
            String[] themeNames = new String[]{"Day", "Night"};
            new AlertDialog.Builder(this).setTitle("Set Theme").setCancelable(true).setItems(themeNames, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // which is the index into themeNames: 0 selects Day and 1 selects Night.
                    if (which == 0) {
                        SharedApplication.getApplication().setTheme(AppTheme.Day);
                    } else if (which == 1) {
                        SharedApplication.getApplication().setTheme(AppTheme.Night);
                    }
                }
            }).setNegativeButton(R.string.cancel_button, null).create().show();
        } else if (itemId.equals(NavigationDrawerFragment.NAV_REMOTE)) {
            navigateToFragment(RemoteModeSplashFragment.newInstance());
        } else if (itemId.equals(NavigationDrawerFragment.NAV_ABOUT_APP)) {
            navigateToFragment(AboutAppFragment.newInstance());
        } else if (itemId.equals(NavigationDrawerFragment.NAV_ABOUT_COMPANY)) {
            navigateToFragment(AboutCompanyFragment.newInstance());
        } else if (itemId.equals(NavigationDrawerFragment.NAV_MANUAL)) {
            String[] manuals = new String[]{"ProChrono Digital", "ProChrono DLX"};
            new AlertDialog.Builder(this).setTitle("View Product Manual").setCancelable(true).setItems(manuals, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Both choices open the same viewer activity; only the second adds the "dlx"
                    // extra set to true.
                    if (which == 0) {
                        Intent intent = new Intent(HomeActivity.this, ProChronoManualViewerActivity.class);
                        startActivity(intent);
                        overridePendingTransition(R.anim.activity_open_scale, R.anim.activity_close_scale);
                    } else if (which == 1) {
                        Intent intent = new Intent(HomeActivity.this, ProChronoManualViewerActivity.class);
                        intent.putExtra("dlx", true);
                        startActivity(intent);
                        overridePendingTransition(R.anim.activity_open_scale, R.anim.activity_close_scale);
                    }
                }
            }).setNegativeButton(R.string.cancel_button, null).create().show();
        } else if (itemId.equals(NavigationDrawerFragment.NAV_SEND_VELOCITY)) {
            // TODO: FOR DEMO PURPOSES ONLY
            SharedApplication.getApplication().getDemoProChrono().randomizeVelocity();
        } else if (itemId.equals(NavigationDrawerFragment.NAV_CONNECT_CHRONO)) {
            // TODO: FOR DEMO PURPOSES ONLY
            SharedApplication.getApplication().getDemoProChrono().isConnected = true;
            // After the demo chronograph's connected flag is set, CHRONOGRAPH_CONNECTED is
            // broadcast so connectivityReceiver and any other listeners update as they would for a
            // real connection.
            Intent intent = new Intent();
            intent.setAction(MessageEnumerations.CHRONOGRAPH_CONNECTED);
            SharedApplication.getApplication().getBroadcastManager().sendBroadcast(intent);
        } else if (itemId.equals(NavigationDrawerFragment.NAV_DISCONNECT_CHRONO)) {
            // TODO: FOR DEMO PURPOSES ONLY
            SharedApplication.getApplication().getDemoProChrono().isConnected = false;
            // Mirrors the connect branch: the flag is cleared, then CHRONOGRAPH_DISCONNECTED is
            // broadcast.
            Intent intent = new Intent();
            intent.setAction(MessageEnumerations.CHRONOGRAPH_DISCONNECTED);
            SharedApplication.getApplication().getBroadcastManager().sendBroadcast(intent);
        } else if (itemId.equals(NavigationDrawerFragment.NAV_VOICE_RESULTS)) {
            VoiceDelayFormatter formatter = new VoiceDelayFormatter();
            // The dialog lists the formatted delays in the same order as the voice_delays
            // resource, so the clicked index selects the matching raw value. For example, picking
            // the third entry stores delays[2].
            final int[] delays = getResources().getIntArray(R.array.voice_delays);
            String[] delayStrings = new String[delays.length];
            for (int i = 0; i < delays.length; i++) {
                delayStrings[i] = formatter.format(delays[i]);
            }
            new AlertDialog.Builder(this).setTitle(getString(R.string.voice_results_dialog_title)).setCancelable(true).setItems(delayStrings, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Set the delay as configured.
                    SharedApplication.getApplication().setVoiceDelay(delays[which]);
                }
            }).setNegativeButton(R.string.cancel_button, null).create().show();
        } else if (itemId.equals(NavigationDrawerFragment.NAV_CHRONO_INFO)) {
            // When connected, SetupConnected is started for a result under
            // SHOW_SETUP_REQUEST_CODE, which onActivityResult handles. Otherwise SetupActivity
            // opens directly with showReconnect set.
            if (SharedApplication.getApplication().getChronograph().isConnected()) {
                startActivityForResult(new Intent(HomeActivity.this, SetupConnected.class), SHOW_SETUP_REQUEST_CODE);
                overridePendingTransition(R.anim.activity_open_scale, R.anim.activity_close_scale);
            } else {
                Intent intent = new Intent(HomeActivity.this, SetupActivity.class);
                intent.putExtra("showReconnect", true);
                startActivity(intent);
                overridePendingTransition(R.anim.activity_open_scale, R.anim.activity_close_scale);
            }
        } else if (itemId.equals(NavigationDrawerFragment.NAV_BACKUP)) {
            // createBackup hands the backup text to this callback as response. The callback builds
            // the file name, then shows a bottom sheet that offers share or save.
            new Backup(this).createBackup((response) -> {
                // The pattern uses k for an hour from 1 to 24 and unpadded minutes and seconds. A
                // backup made at 14:05:09 gets the time part 14-5-9, and one made at midnight gets
                // 24-0-0. Locale.US keeps the digits ASCII regardless of the device locale.
                String filename = "backup-" + new SimpleDateFormat("yyyy-MM-dd_k-m-s", Locale.US).format(new Date()) + ".digital-link";
                // Backups go to the cache directory.
                File destinationFile = new File(getCacheDir(), filename);
                View actionSheetView = getLayoutInflater().inflate(R.layout.backup_action_sheet, null);
                final BottomSheetDialog dialog = new BottomSheetDialog(HomeActivity.this);
                dialog.setCancelable(true);
                dialog.setContentView(actionSheetView);
                dialog.show();

                actionSheetView.findViewById(R.id.backup_action_sheet_share).setOnClickListener(v -> {
                    dialog.dismiss();
                    try {
                        // The cache file is written only when share is tapped. String.getBytes
                        // uses the platform default charset, which on Android is UTF-8.
                        FileOutputStream stream = new FileOutputStream(destinationFile);
                        stream.write(response.getBytes());
                        stream.close();
                        // FileProvider turns the cache file into a content URI under this
                        // authority string, which must match a provider declared by the app for
                        // getUriForFile to succeed.
                        Uri uriForFile = FileProvider.getUriForFile(HomeActivity.this.getApplicationContext(), "com.lansanex.prochrono.app.fileprovider", destinationFile);
                        share(uriForFile);
                    } catch (Exception ex) {

                    }
                });

                actionSheetView.findViewById(R.id.backup_action_sheet_save).setOnClickListener(v -> {
                    dialog.dismiss();
                    // Save passes the same name and bytes to saveFileAsync and does not touch the
                    // cache file.
                    HomeActivity.this.saveFileAsync(filename, "application/digital-link", response.getBytes());
                });
                // The callback returns null as its result value.
                return null;
            });
        } else if (itemId.equals(NavigationDrawerFragment.NAV_IMPORT)) {
            navigateToFragment(ImportHelpFragment.Companion.newInstance());
        } else if (itemId.equals(NavigationDrawerFragment.NAV_TEMPERATURE)) {

            String[] options = new String[]{"English", "Metric"};
            new AlertDialog.Builder(this).setTitle("Temperature Units").setCancelable(true).setItems(options, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Index 0 ("English") turns Celsius off and index 1 ("Metric") turns it on.
                    // APP_MESSAGE_TEMPERATURE_UPDATED is broadcast after either choice so
                    // listeners can refresh their units.
                    if (which == 0) {
                        SharedApplication.getApplication().setCelsius(false);
                    } else if (which == 1) {
                        SharedApplication.getApplication().setCelsius(true);
                    }

                    Intent intent = new Intent();
                    intent.setAction(MessageEnumerations.APP_MESSAGE_TEMPERATURE_UPDATED);
                    SharedApplication.getApplication().getBroadcastManager().sendBroadcast(intent);
                }
            }).setNegativeButton(R.string.cancel_button, null).create().show();
        }
    }

    private void share(Uri uri) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("application/x-digital-link-backup");
        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Digital Link Backup");
        // Every activity that can take this send intent is found here so each owning package can
        // be granted read and write access to the content URI; the intent itself carries no grant
        // flags.
        List<ResolveInfo> resInfoList = this.getPackageManager().queryIntentActivities(shareIntent, PackageManager.MATCH_DEFAULT_ONLY);

        for (ResolveInfo resolveInfo : resInfoList) {
            String packageName = resolveInfo.activityInfo.packageName;
            this.grantUriPermission(packageName, uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }

        this.startActivity(Intent.createChooser(shareIntent, "Share via..."));
    }

    @Override
    public void onBackPressed() {
        // At the root, the task is moved to the background instead of finishing. The root shot
        // list is never popped, and the activity stays alive.
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            super.onBackPressed();
        } else {
            moveTaskToBack(true);
        }
    }

    /**
     * Reset the stack to the shot list root, then push the given fragment if there is one.
     */
    public void navigateToFragment(Fragment fragment) {
        FragmentManager fm = getSupportFragmentManager();
        int backStackCount = fm.getBackStackEntryCount();
        // One pop is queued per back stack entry, and the replace commit below is queued after
        // them. With two pushed fragments, for example, two pops run, and then the root fills the
        // container with an empty back stack.
        for (int i = 0; i < backStackCount; i++) {
            fm.popBackStack();
        }

        ShotListListFragment rootFragment = ShotListListFragment.newInstance(this);

        // Reset to the defaults.
        getSupportFragmentManager().beginTransaction().replace(R.id.container, rootFragment).commit();

        if (fragment != null) {
            // Only the pushed fragment goes on the back stack, so going back from it returns to
            // the root.
            pushFragment(fragment);
        }
    }

    /**
     * Push a fragment onto the stack.
     */
    public void pushFragment(Fragment fragment) {
        // addToBackStack(null) lets popFragment or the back button undo each push. replace removes
        // the previous fragment from the container.
        getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE).addToBackStack(null).commit();
    }

    /**
     * Pop a fragment off of the stack.
     */
    public void popFragment() {
        getSupportFragmentManager().popBackStack();
    }

    /**
     * AppFragment callback that happens when the fragment is ready.
     */
    public void onAppFragmentAttached(AppFragment fragment) {
        // The action bar is reset to mTitle and the options menu is invalidated, so the menu is
        // rebuilt with the newly attached fragment's items.
        restoreActionBar();
        this.supportInvalidateOptionsMenu();
    }

    /**
     * Restore the action bar to this activity's default settings.
     */
    public void restoreActionBar() {
        ActionBar actionBar = getSupportActionBar();
        // getSupportActionBar returns null when the activity has no action bar, so the null check
        // is needed.
        if (actionBar != null) {
            actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setTitle(mTitle);
        }
    }

    public void navigateToShotList(ShotList shotList) {
        // The combined details open on top of a fresh root, so back always leads to the list of
        // shot lists.
        navigateToFragment(CombinedShotListDetailsFragment.newInstance(shotList));
    }

    /**
     * Update the "ProChrono connected" status views.
     */
    private void updateConnectedUI(Boolean isConnected) {
        // The parameter is a Boolean so that callers can pass null to mean "read the current
        // state". The receivers instead pass the state carried by the broadcast.
        if (isConnected == null) {
            isConnected = SharedApplication.getApplication().getChronograph().isConnected();
        }
        // chronoConnected stays gone in both branches; only chronoDisconnected changes, and it is
        // visible while disconnected.
        if (isConnected) {
            findViewById(R.id.chronoConnected).setVisibility(View.GONE);
            findViewById(R.id.chronoDisconnected).setVisibility(View.GONE);
        } else {
            findViewById(R.id.chronoConnected).setVisibility(View.GONE);
            findViewById(R.id.chronoDisconnected).setVisibility(View.VISIBLE);
        }
    }

    public boolean isExternalStorageWritable() {
        String state = Environment.getExternalStorageState();
        // Only MEDIA_MOUNTED counts as writable. A read-only mount (MEDIA_MOUNTED_READ_ONLY) or
        // absent storage yields false.
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Saved under "title", which onCreate checks for with containsKey before restoring it.
        savedInstanceState.putString("title", mTitle.toString());
    }
}
