/*
 * Builds a sectioned navigation drawer list and hands the string key of a tapped item to the host
 * activity through NavigationDrawerCallbacks. onAttach takes the activity as the callback target,
 * onCreateView inflates the list and builds its adapter, and the host must then call setUp to wire
 * the DrawerLayout and action bar toggle. While resumed, a broadcast receiver rebuilds the whole
 * adapter when a displayed setting or the chronograph connection changes. MenuListAdapter flattens
 * its sections into one row sequence, each section giving one header row followed by its items,
 * and maps a list position back to a section by walking the sections with a running start offset.
 * The selected position is kept across recreation in the instance-state Bundle, and the
 * learned-drawer flag in the default SharedPreferences.
 */
package com.lansanex.prochrono.app;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.lansanex.prochrono.app.chronograph.interfaces.IProChrono;
import com.lansanex.prochrono.app.formatters.VoiceDelayFormatter;

import java.util.ArrayList;

/**
 * Fragment used for managing interactions for and presentation of a navigation drawer.
 */
public class NavigationDrawerFragment extends Fragment {

    /**
     * Remember the position of the selected item.
     */
    private static final String STATE_SELECTED_POSITION = "selected_navigation_drawer_position";

    /**
     * The drawer is shown on launch until the user manually opens it. This shared preference
     * tracks this.
     */
    public static final String PREF_USER_LEARNED_DRAWER = "navigation_drawer_learned";

	/**
	 * Keys carried by the menu items; selectItem passes the tapped item's key to
	 * onNavigationDrawerItemSelected, so the host activity sees only these strings, never row
	 * positions.
	 */
	public static final String NAV_SHOTLIST_NEW = "com.lansanex.prochrono.app.NAV_SHOTLIST_NEW";
    public static final String NAV_SHOTLIST_VIEW = "com.lansanex.prochrono.app.NAV_SHOTLIST_VIEW";
	public static final String NAV_REMOTE = "com.lansanex.prochrono.app.NAV_REMOTE";
	public static final String NAV_VOICE_RESULTS = "com.lansanex.prochrono.app.NAV_VOICE_RESULTS";
    public static final String NAV_APPEARANCE = "com.lansanex.prochrono.app.NAV_APPEARANCE";
	public static final String NAV_CHRONO_INFO = "com.lansanex.prochrono.app.NAV_CHRONO_INFO";
	public static final String NAV_TEMPERATURE = "com.lansanex.prochrono.app.NAV_TEMPERATURE";
	public static final String NAV_BACKUP = "com.lansanex.prochrono.app.NAV_BACKUP";
    public static final String NAV_IMPORT = "com.lansanex.prochrono.app.NAV_IMPORT";
	public static final String NAV_MANUAL = "com.lansanex.prochrono.app.NAV_MANUAL";
	public static final String NAV_ABOUT_APP = "com.lansanex.prochrono.app.NAV_ABOUT_APP";
    public static final String NAV_ABOUT_COMPANY = "com.lansanex.prochrono.app.NAV_ABOUT_COMPANY";
    public static final String NAV_DISCONNECT_CHRONO = "com.lansanex.prochrono.app.NAV_DISCONNECT_CHRONO";
    public static final String NAV_CONNECT_CHRONO = "com.lansanex.prochrono.app.NAV_CONNECT_CHRONO";
    public static final String NAV_SEND_VELOCITY = "com.lansanex.prochrono.app.NAV_SEND_VELOCITY";

    /**
     * A pointer to the current callbacks instance (the Activity).
     */
    private NavigationDrawerCallbacks mCallbacks;

    /**
     * Helper component that ties the action bar to the navigation drawer.
     */
    private ActionBarDrawerToggle mDrawerToggle;

    /**
     * Stays null until setUp runs, which is why isDrawerOpen and selectItem check it before use.
     */
    private DrawerLayout mDrawerLayout;
    private ListView mDrawerListView;
    /**
     * The drawer's own view, found by id in setUp; it is the view that openDrawer, closeDrawer and
     * isDrawerOpen act on.
     */
    private View mFragmentContainerView;

    /**
     * Position 0 is the SHOT LISTS header row, so the default of 1 is the first real item, New.
     */
    private int mCurrentSelectedPosition = 1;
    /**
     * Set when state is restored, so setUp does not auto-open the drawer again after recreation
     * such as a rotation.
     */
    private boolean mFromSavedInstanceState;
    /**
     * Loaded from preferences in onCreate and set to true the first time the user opens the
     * drawer, in onDrawerOpened.
     */
    private boolean mUserLearnedDrawer;

    public NavigationDrawerFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Read in the flag indicating whether or not the user has demonstrated awareness of the
        // drawer. See PREF_USER_LEARNED_DRAWER for details.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Defaults to false, so on a first run the drawer opens by itself in setUp.
        mUserLearnedDrawer = sp.getBoolean(PREF_USER_LEARNED_DRAWER, false);

        if (savedInstanceState != null) {
            // Restores the value written by onSaveInstanceState.
            mCurrentSelectedPosition = savedInstanceState.getInt(STATE_SELECTED_POSITION);
            mFromSavedInstanceState = true;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Without setHasOptionsMenu, onCreateOptionsMenu below would never be called for this
        // fragment.
        super.onActivityCreated(savedInstanceState);
        // Indicate that this fragment would like to influence the set of actions in the action bar.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout's root must be a ListView or this cast fails.
        mDrawerListView = (ListView) inflater.inflate(
                R.layout.fragment_navigation_drawer, container, false);
        mDrawerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position counts section header rows too; selectItem resolves it to a menu
                // item through the adapter.
                selectItem(position);
            }
        });

        // Added once, before the first setAdapter, since older Android releases require footers to
        // be added before an adapter is set; later rebuilds only replace the adapter.
        View footer = inflater.inflate(R.layout.menu_footer, null);
        mDrawerListView.addFooterView(footer);

        setMenuAdapter();

        return mDrawerListView;
    }

    /**
     * Creates a new adapter on every call and replaces the old one. Values such as the voice
     * delay, link state and temperature units are read only here, so rebuilding is how the
     * displayed values refresh.
     */
    private void setMenuAdapter()
    {
        MenuListAdapter adapter = new MenuListAdapter(getActivity());

        adapter.addSection(new MenuListAdapter.MenuSection(getActivity(), "SHOT LISTS", new MenuListAdapter.MenuSection.MenuSectionItem[] {
                new MenuListAdapter.MenuSection.MenuSectionItem( "New", NAV_SHOTLIST_NEW),
                new MenuListAdapter.MenuSection.MenuSectionItem( "View Shot Lists", NAV_SHOTLIST_VIEW)
        }));

        adapter.addSection(new MenuListAdapter.MenuSection(getActivity(), "REMOTE", new MenuListAdapter.MenuSection.MenuSectionItem[] {
                new MenuListAdapter.MenuSection.MenuSectionItem( "Remote ONLY Mode (classic)", NAV_REMOTE)
        }));

        VoiceDelayFormatter valueFormatter = new VoiceDelayFormatter();
        // When dark mode is supported the Appearance row is left out, so every later row moves up
        // one. For example, Backup Data is at position 10 with dark mode and 11 without, so a
        // saved position can refer to a different item after this setting changes.
        boolean darkMode = SharedApplication.getApplication().doesDeviceSupportDarkMode();
        if (darkMode) {
            adapter.addSection(new MenuListAdapter.MenuSection(getActivity(), "SETTINGS", new MenuListAdapter.MenuSection.MenuSectionItem[] {
                    new MenuListAdapter.MenuSection.MenuSectionItem( "Voice Results", valueFormatter.format(SharedApplication.getApplication().getVoiceDelay()), NAV_VOICE_RESULTS),
                    new MenuListAdapter.MenuSection.MenuSectionItem( "Digital Link", SharedApplication.getApplication().getChronograph().isConnected() ? "Connected" : "Disconnected", NAV_CHRONO_INFO),
                    new MenuListAdapter.MenuSection.MenuSectionItem( "Temperature Units", SharedApplication.getApplication().getCelsius() ? "Metric" : "English", NAV_TEMPERATURE)
            }));
        }
        else  {
            adapter.addSection(new MenuListAdapter.MenuSection(getActivity(), "SETTINGS", new MenuListAdapter.MenuSection.MenuSectionItem[] {
                    new MenuListAdapter.MenuSection.MenuSectionItem( "Appearance", SharedApplication.getApplication().getTheme().getDisplayName(), NAV_APPEARANCE),
                    new MenuListAdapter.MenuSection.MenuSectionItem( "Voice Results", valueFormatter.format(SharedApplication.getApplication().getVoiceDelay()), NAV_VOICE_RESULTS),
                    new MenuListAdapter.MenuSection.MenuSectionItem( "Digital Link", SharedApplication.getApplication().getChronograph().isConnected() ? "Connected" : "Disconnected", NAV_CHRONO_INFO),
                    new MenuListAdapter.MenuSection.MenuSectionItem( "Temperature Units", SharedApplication.getApplication().getCelsius() ? "Metric" : "English", NAV_TEMPERATURE)
            }));
        }

        adapter.addSection(new MenuListAdapter.MenuSection(getActivity(), "EXPORT", new MenuListAdapter.MenuSection.MenuSectionItem[] {
                new MenuListAdapter.MenuSection.MenuSectionItem( "Backup Data", NAV_BACKUP),
                new MenuListAdapter.MenuSection.MenuSectionItem( "Import Data", NAV_IMPORT)
        }));

        adapter.addSection(new MenuListAdapter.MenuSection(getActivity(), "OTHER", new MenuListAdapter.MenuSection.MenuSectionItem[] {
                new MenuListAdapter.MenuSection.MenuSectionItem( "ProChrono User Manual", NAV_MANUAL),
                new MenuListAdapter.MenuSection.MenuSectionItem( "About This App", NAV_ABOUT_APP),
                new MenuListAdapter.MenuSection.MenuSectionItem( "About Competition Electronics", NAV_ABOUT_COMPANY),
        }));
        
        // The DEMO section is added last, so it shifts no other rows.
        if( SharedApplication.getApplication().isUsingDemoChrono() ) {
        	adapter.addSection(new MenuListAdapter.MenuSection(getActivity(), "DEMO", new MenuListAdapter.MenuSection.MenuSectionItem[] {
        			new MenuListAdapter.MenuSection.MenuSectionItem( "Connect Chrono", NAV_CONNECT_CHRONO),
        			new MenuListAdapter.MenuSection.MenuSectionItem( "Disconnect Chrono", NAV_DISCONNECT_CHRONO),
        			new MenuListAdapter.MenuSection.MenuSectionItem( "Send Velocity", NAV_SEND_VELOCITY)
        	}));
        }

        mDrawerListView.setAdapter(adapter);
    }

    /**
     * Returns false before setUp has run.
     */
    public boolean isDrawerOpen() {
        return mDrawerLayout != null && mDrawerLayout.isDrawerOpen(mFragmentContainerView);
    }

    /**
     * Users of this fragment must call this method to set up the navigation drawer interactions.
     *
     * @param fragmentId   The android:id of this fragment in its activity's layout.
     * @param drawerLayout The DrawerLayout containing this fragment's UI.
     */
    public void setUp(int fragmentId, DrawerLayout drawerLayout) {
        // Looks up the fragment's container in the activity; that view is what the drawer opens
        // and closes.
        mFragmentContainerView = getActivity().findViewById(fragmentId);
        mDrawerLayout = drawerLayout;

        // set a custom shadow that overlays the main content when the drawer opens
        mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);

        // Requires the host to be an AppCompatActivity with a support action bar.
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);


        // ActionBarDrawerToggle ties together the the proper interactions
        // between the navigation drawer and the action bar app icon.
        mDrawerToggle = new ActionBarDrawerToggle(
                getActivity(),                    /* host Activity */
                mDrawerLayout,                    /* DrawerLayout object */
                R.string.navigation_drawer_open,  /* "open drawer" description for accessibility */
                R.string.navigation_drawer_close  /* "close drawer" description for accessibility */
        ) {
            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                // Drawer callbacks can arrive after the fragment has been removed, when
                // getActivity would no longer give a usable activity, so they stop here.
                if (!isAdded()) {
                    return;
                }
                getActivity().supportInvalidateOptionsMenu(); // calls onPrepareOptionsMenu()
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                if (!isAdded()) {
                    return;
                }

                // Only the first manual open writes the flag; commit writes it synchronously, so
                // it is stored before the method returns.
                if (!mUserLearnedDrawer) {
                    // The user manually opened the drawer; store this flag to prevent auto-showing
                    // the navigation drawer automatically in the future.
                    mUserLearnedDrawer = true;
                    SharedPreferences sp = PreferenceManager
                            .getDefaultSharedPreferences(getActivity());
                    sp.edit().putBoolean(PREF_USER_LEARNED_DRAWER, true).commit();
                }

                getActivity().supportInvalidateOptionsMenu(); // calls onPrepareOptionsMenu()
            }
        };

        // If the user hasn't 'learned' about the drawer, open it to introduce them to the drawer.
        if (!mUserLearnedDrawer && !mFromSavedInstanceState) {
            // Auto-opens only on a fresh start by a user who has never opened the drawer.
            mDrawerLayout.openDrawer(mFragmentContainerView);
        }

        // Defer code dependent on restoration of previous instance state.
        mDrawerLayout.post(new Runnable() {
            @Override
            public void run() {
                mDrawerToggle.syncState();
            }
        });

        // Installs the toggle as the drawer's listener, replacing any listener set before.
        mDrawerLayout.setDrawerListener(mDrawerToggle);
    }

    /**
     * Records the position, checks the row, forwards the item's key if a callback is attached, and
     * then closes the drawer in every case. Example: position 4 maps to the REMOTE section's first
     * item, so the host receives NAV_REMOTE.
     */
    private void selectItem(int position) {
        mCurrentSelectedPosition = position;
        if (mDrawerListView != null) {
            mDrawerListView.setItemChecked(position, true);

            if (mCallbacks != null) {
                // Because a footer was added, getAdapter returns the ListView's wrapping adapter.
                // It passes list rows through to MenuListAdapter and returns null for the footer
                // row, which the null check below skips.
                MenuListAdapter.MenuSection.MenuSectionItem item = (MenuListAdapter.MenuSection.MenuSectionItem) mDrawerListView.getAdapter().getItem(position);
                if (item != null)
                    mCallbacks.onNavigationDrawerItemSelected(item.key);
            }
        }
        if (mDrawerLayout != null) {
            // The drawer closes even when no callback is attached or the tap hit the footer.
            mDrawerLayout.closeDrawer(mFragmentContainerView);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host activity must implement NavigationDrawerCallbacks; otherwise attaching
            // fails with this message.
            mCallbacks = (NavigationDrawerCallbacks) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement NavigationDrawerCallbacks.");
        }
    }

    /**
     * The receiver is registered on each resume with the application's broadcast manager, for the
     * actions that change a value shown in the menu. An earlier registration is dropped first, and
     * the receiver is removed on detach.
     */
    @Override public void onResume() {
        super.onResume();

        IntentFilter filter = new IntentFilter();
        filter.addAction(MessageEnumerations.APP_THEME_UPDATED);
        filter.addAction(MessageEnumerations.APP_VOICE_DELAY_UPDATED);
        filter.addAction(MessageEnumerations.APP_LOCATION_UPDATED);
        filter.addAction(MessageEnumerations.APP_MESSAGE_TEMPERATURE_UPDATED);
        filter.addAction(IProChrono.PROCHRONO_CONNECTED);
        filter.addAction(IProChrono.PROCHRONO_DISCONNECTED);
        // Unregistering first means repeated resumes leave at most one registration of the same
        // receiver.
        SharedApplication.getApplication().getBroadcastManager().unregisterReceiver(broadcastReceiver);
        SharedApplication.getApplication().getBroadcastManager().registerReceiver(broadcastReceiver, filter);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // The receiver stays registered from onResume until here, so broadcasts that arrive while
        // paused still rebuild the menu.
        SharedApplication.getApplication().getBroadcastManager().unregisterReceiver(broadcastReceiver);
        // Cleared so that a late selectItem after detach does not call into the old activity.
        mCallbacks = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onCreate, which also sets mFromSavedInstanceState.
        outState.putInt(STATE_SELECTED_POSITION, mCurrentSelectedPosition);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Forward the new configuration the drawer toggle component.
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // If the drawer is open, show the global app actions in the action bar. See also
        // showGlobalContextActionBar, which controls the top-left area of the action bar.
        if (mDrawerLayout != null && isDrawerOpen()) {
            inflater.inflate(R.menu.global, menu);
            showGlobalContextActionBar();
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle consumes taps on the home icon and opens or closes the drawer itself.
        if (mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Updates the action bar to show the global app 'context', rather than just what's in the
     * current screen.
     */
    private void showGlobalContextActionBar() {
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        actionBar.setTitle(R.string.app_name);
    }

    private ActionBar getActionBar() {
        // Casts the host activity; a host that is not an AppCompatActivity fails here.
        return ((AppCompatActivity) getActivity()).getSupportActionBar();
    }

    private void themeUpdated()
    {
        // Each of these handlers rebuilds the whole adapter, because the menu reads its displayed
        // values only while building.
        setMenuAdapter();
    }

    private void voiceResultsUpdated()
    {
        setMenuAdapter();
    }

    private void locationUpdated()
    {
        setMenuAdapter();
    }

    private void chronoUpdated()
    {
        setMenuAdapter();
    }

    private void tempUpdated()
    {
        setMenuAdapter();
    }

    /**
     * Dispatches on the intent action; an action matching none of the branches does nothing. Both
     * connection actions lead to the same rebuild.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            if( intent.getAction().equals(MessageEnumerations.APP_THEME_UPDATED) )
                themeUpdated();
            else if( intent.getAction().equals(MessageEnumerations.APP_VOICE_DELAY_UPDATED) )
                voiceResultsUpdated();
            else if( intent.getAction().equals(MessageEnumerations.APP_LOCATION_UPDATED) )
                locationUpdated();
            else if( intent.getAction().equals(IProChrono.PROCHRONO_CONNECTED) ||
                    intent.getAction().equals(IProChrono.PROCHRONO_DISCONNECTED)) {
                chronoUpdated();
            }
            else if( intent.getAction().equals(MessageEnumerations.APP_MESSAGE_TEMPERATURE_UPDATED) )
                tempUpdated();
        }
    };

    /**
     * Callbacks interface that all activities using this fragment must implement.
     */
    public interface NavigationDrawerCallbacks {
        /**
         * Called when an item in the navigation drawer is selected.
         */
        void onNavigationDrawerItemSelected(String key);
    }

    /**
     * Presents a list of MenuSection adapters as one flat list. A section of n items takes n + 1
     * rows, and global positions run through the sections in the order they were added.
     */
    private static class MenuListAdapter extends BaseAdapter {

        ArrayList< MenuSection > sections = new ArrayList< MenuSection >();
        Context context;

        public MenuListAdapter(Context context) {
            this.context = context;
        }

        public void addSection( MenuSection section ) {
            this.sections.add(section);
            // Called on each add, but the adapter only reaches the ListView after all sections are
            // added in setMenuAdapter, so no observer is registered yet.
            this.notifyDataSetInvalidated();
        }

        @Override
        public int getCount() {
            // Example with dark mode and no demo section: 3 + 2 + 4 + 3 + 4 = 16 rows.
            int total = 0;

            for( MenuSection section : this.sections )
                total += section.getCount();

            return total;
        }

        @Override
        public Object getItem(int position) {
            // Subtracts each earlier section's row count to find a local position. Example:
            // position 7 passes SHOT LISTS (rows 0 to 2) and REMOTE (rows 3 and 4), leaving local
            // position 2 in SETTINGS.
            int sectionStart = 0;
            for( MenuSection section : this.sections )
            {
                if( position < sectionStart + section.getCount() )
                    return section.getItem(position - sectionStart);
                sectionStart += section.getCount();
            }

            // Positions at or past getCount return null.
            return null;
        }

        @Override
        public long getItemId(int i) {
            // Every row reports id 0; nothing in this class reads item ids.
            return 0;
        }

        @Override
        public boolean isEnabled(int position) {
            int sectionStart = 0;
            for( MenuSection section : this.sections )
            {
                if( position < sectionStart + section.getCount() )
                    return section.isEnabled(position - sectionStart);
                sectionStart += section.getCount();
            }

            // Out-of-range positions report disabled.
            return false;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            int sectionStart = 0;
            for( MenuSection section : this.sections )
            {
                if( position < sectionStart + section.getCount() )
                    return section.getView(position - sectionStart, convertView, parent);
                sectionStart += section.getCount();
            }

            return null;
        }

        /**
         * Local position 0 is always the section header, and items follow at local positions 1 to
         * n. An empty section still has its header row.
         */
        static private class MenuSection extends BaseAdapter
        {
            Context context = null;
            String title = "";
            ArrayList< MenuSectionItem > items = new ArrayList<MenuSectionItem>();
            public MenuSection(Context context, String title)
            {
                this.context = context;
                this.title = title;
            }

            public MenuSection(Context context, String title, MenuSectionItem[] items)
            {
                this.context = context;
                this.title = title;
                for( MenuSectionItem item : items )
                    this.items.add(item);
            }

            /**
             * Unlike addSection, this does not notify any observer; the outer adapter counts a
             * section's rows again on each getCount call.
             */
            public void add(MenuSectionItem item)
            {
                this.items.add( item );
            }

            @Override
            public int getCount() {
                return this.items.size() + 1;
            }

            @Override
            public Object getItem(int position) {
                if( position == 0 )
                    return title;

                // Items are shifted by one for the header; local position 1 is items.get(0).
                return this.items.get(position - 1);
            }

            @Override
            public long getItemId(int i) {
                return 0;
            }

            @Override
            public boolean isEnabled(int position) {
                if( position == 0 )
                    return false;
                // BaseAdapter.isEnabled returns true, so every item row is enabled.
                return super.isEnabled(position);
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view;

                if( position == 0 ) {
                    // A new row is inflated on each call; convertView is not reused.
                    view = LayoutInflater.from(this.context).inflate(R.layout.menu_row_section, null);
                    // Header rows are made not clickable and given no click listener.
                    view.setClickable(false);
                    view.setOnClickListener(null);
                    TextView titleView = view.findViewById(R.id.title);
                    titleView.setText(this.title);
                }
                else
                {
                    MenuSectionItem item = this.items.get(position - 1);
                    view = LayoutInflater.from(this.context).inflate(R.layout.menu_row_item, null);
                    TextView titleView = view.findViewById(R.id.title);
                    titleView.setText( item.title );
                    // Items built with the two-argument constructor have a null value, so their
                    // value text view is set to GONE and takes no space.
                    if( item.value != null )
                    {
                        TextView valueView = view.findViewById(R.id.menuValue);
                        valueView.setText(item.value);
                    }
                    else
                        view.findViewById(R.id.menuValue).setVisibility( View.GONE );
                }

                return view;
            }

            /**
             * Holds a row's displayed title, an optional value shown beside it, and the key that
             * selectItem passes to the callback.
             */
            static private class MenuSectionItem
            {
                String title;
                /**
                 * Null means the row shows no value text; only the three-argument constructor sets
                 * it.
                 */
                String value = null;
                String key = "";
                public MenuSectionItem(String title, String key)
                {
                    this.title = title;
                    this.key = key;
                }

                public MenuSectionItem(String title, String value, String key)
                {
                    this.title = title;
                    this.value = value;
                    this.key = key;
                }
            }

        }
    }
}
