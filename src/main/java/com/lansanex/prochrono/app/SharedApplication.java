/*
 * Keeps one process-wide instance that owns the chronograph link, the shot data source, the local
 * broadcast manager, text-to-speech, a wake lock and the app's stored settings; createApplication
 * must run before getApplication returns anything but null. Activity resume and pause calls drive
 * startListening and stopListening: the first resume after being hidden starts polling the
 * chronograph every two seconds, and a pause not followed by a resume within one second stops it.
 * Chronograph broadcasts are relayed as app-level messages, and error texts are queued until
 * handleErrorMessages shows them. Each setting getter or setter reads or writes one key in the
 * private "AppPrefs" file, and some setters also broadcast a change notice.
 */
package com.lansanex.prochrono.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.PowerManager;
import android.speech.tts.TextToSpeech;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.lansanex.prochrono.app.chronograph.CurrentVelocity;
import com.lansanex.prochrono.app.chronograph.chronographs.AutoConnectingBT2Chrono;
import com.lansanex.prochrono.app.chronograph.chronographs.DemoProChrono;
import com.lansanex.prochrono.app.chronograph.interfaces.IProChrono;
import com.lansanex.prochrono.app.data.ShotListDataSource;
import com.lansanex.prochrono.app.themes.AppTheme;
import com.lansanex.prochrono.app.weather.LansaNexWeatherAPI;
import com.lansanex.prochrono.app.weather.WeatherAPI;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class SharedApplication {

    public static final String LOG_TAG = "CHRONO";
    /**
     * Singleton set only by createApplication; null until that runs.
     */
    public static SharedApplication application = null;

    public DemoProChrono demoProChrono = null;

    /**
     * Each call builds a fresh instance with its own chronograph, data source, receivers and
     * text-to-speech engine, and replaces the stored one.
     */
    public static void createApplication(Application application) {
        SharedApplication.application = new SharedApplication(application);
    }

    public static SharedApplication getApplication() {
        return application;
    }

    protected Context applicationContext = null;

    public Context getApplicationContext() {
        return applicationContext;
    }

    ShotListDataSource datasource = null;

    public ShotListDataSource getDataSource() {
        return datasource;
    }

    LocalBroadcastManager broadcastManager = null;

    public LocalBroadcastManager getBroadcastManager() {
        return broadcastManager;
    }

    IProChrono chrono = null;

    public IProChrono getChronograph() {
        return chrono;
    }

    /**
     * Last reading accepted by chronoBroadcastReceiver; null until the first
     * PROCHRONO_VELOCITY_RECEIVED broadcast arrives.
     */
    CurrentVelocity lastVelocity = null;

    /**
     * Before any reading arrives this returns a new placeholder (velocity 0, string 1, shot 1)
     * instead of null; it is not stored, so each such call gets a separate object.
     */
    public CurrentVelocity getLastVelocity() {
        CurrentVelocity current = lastVelocity;

        if (current == null) {
            current = new CurrentVelocity();
            current.velocity = 0;
            current.stringNumber = 1;
            current.shotNumber = 1;
        }

        return current;
    }

    /**
     * Called from onActivityResume when the app becomes visible; it relies on chrono and
     * broadcastManager set by the constructor, and keeps the timer so stopListening can cancel it.
     */
    public void startListening() {
        // Poll the chronograph for its current velocity every two seconds
        updateTimer = new Timer();
        // First run is immediate (delay 0), then every 2000 ms; a request is sent only while
        // connected, and the answer comes back as a PROCHRONO_VELOCITY_RECEIVED broadcast handled
        // below.
        updateTimer.schedule(new TimerTask() {
            @Override
            public void run() {

                if (chrono != null && chrono.isConnected()) {
                    chrono.requestCurrentVelocity();
                }
            }
        }, 0, 2000);

        IntentFilter filter = new IntentFilter();
        filter.addAction(IProChrono.PROCHRONO_VELOCITY_RECEIVED);
        filter.addAction(IProChrono.PROCHRONO_CONNECTED);
        filter.addAction(IProChrono.PROCHRONO_DISCONNECTED);
        // Added on the first start only and then kept, so the disconnect that stopping sends is
        // still relayed.
        if (!isChronoReceiverListening) {
            broadcastManager.registerReceiver(chronoBroadcastReceiver, filter);
            isChronoReceiverListening = true;
        }

        // Started after the receiver is registered, so connection events raised by starting are
        // not missed.
        chrono.start();
    }

    /**
     * Polling is cancelled before the chronograph stops; the receiver stays registered.
     */
    public void stopListening() {
        if(updateTimer != null){
            updateTimer.cancel();
            updateTimer = null;
        }
        chrono.stop();
    }

    public DemoProChrono getDemoProChrono() {
        return demoProChrono;
    }

    TextToSpeech textToSpeech = null;

    public WeatherAPI getWeather() {
        return weather;
    }

    boolean isTextToSpeechReady = false;
    private boolean isChronoReceiverListening = false;
    private Timer updateTimer = null;
    private WeatherAPI weather = null;

    private PowerManager.WakeLock wakeLock = null;

    /**
     * Order matters: broadcastManager must exist before the chronographs and the receiver
     * registration that use it.
     */
    public SharedApplication(Application app) {
        applicationContext = app.getApplicationContext();
        datasource = new ShotListDataSource(app.getApplicationContext());
        broadcastManager = LocalBroadcastManager.getInstance(app.getApplicationContext());
        demoProChrono = new DemoProChrono(broadcastManager);
        weather = new LansaNexWeatherAPI(app.getApplicationContext());

        PowerManager pm = (PowerManager) app.getSystemService(Context.POWER_SERVICE);
        // FULL_WAKE_LOCK keeps the screen on while held; wake locks are reference-counted by
        // default, so each keepAwake needs a matching okToSleep.
        wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, "prochrono:Keep Alive");

        // The chronograph type is fixed for the life of this instance by the AppConfig flag that
        // isUsingDemoChrono returns.
        if(isUsingDemoChrono()){
            chrono = demoProChrono;
        } else {
            chrono = new AutoConnectingBT2Chrono(app.getApplicationContext(), broadcastManager, AppConfig.CHRONOGRAPH_NAME);
        }

        isTextToSpeechReady = false;

        // The engine initialises asynchronously; until onInit reports SUCCESS, say and
        // ensureVoiceSupport do nothing, and if it fails the flag stays false.
        textToSpeech = new TextToSpeech(app.getApplicationContext(), new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                if(status == TextToSpeech.SUCCESS){
                    isTextToSpeechReady = true;
                }
            }
        });

        // Registered for errors at construction so they are queued even before the first start;
        // startListening registers the same receiver again for the other three actions.
        broadcastManager.registerReceiver(chronoBroadcastReceiver, new IntentFilter(IProChrono.PROCHRONO_ERROR));
    }

    BroadcastReceiver chronoBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            if(intent.getAction().equals(IProChrono.PROCHRONO_VELOCITY_RECEIVED)){
                CurrentVelocity v = (CurrentVelocity) intent.getSerializableExtra("velocity");

                // The first reading is stored without any broadcast; a later one is relayed and
                // stored only when isDistinctVelocityFrom returns true for it, otherwise
                // lastVelocity keeps the earlier reading.
                if(lastVelocity == null || v.isDistinctVelocityFrom(lastVelocity)){
                    if(lastVelocity != null) {
                        Log.i(LOG_TAG, "Velocity updated to " + v.velocity);

                        Intent velocityIntent = new Intent(MessageEnumerations.CURRENT_VELOCITY_UPDATED);
                        velocityIntent.putExtra("velocity", v);
                        LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(velocityIntent);
                    }
                    lastVelocity = v;
                }

            } else if(intent.getAction().equals(IProChrono.PROCHRONO_CONNECTED)){
                Intent connectedIntent = new Intent();
                connectedIntent.setAction(MessageEnumerations.CHRONOGRAPH_CONNECTED);
                LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(connectedIntent);

            } else if(intent.getAction().equals(IProChrono.PROCHRONO_DISCONNECTED)) {
                Intent disconnectedIntent = new Intent();
                disconnectedIntent.setAction(MessageEnumerations.CHRONOGRAPH_DISCONNECTED);
                LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(disconnectedIntent);
            } else if(intent.getAction().equals(IProChrono.PROCHRONO_ERROR)) {
                // A null message is ignored; the others pile up until handleErrorMessages drains
                // them.
                String message = intent.getStringExtra(IProChrono.PROCHRONO_ERROR_MESSAGE_KEY);
                if(message != null) {
                    errorMessages.add(message);
                }
            }
        }
    };

    /**
     * Defaults returned when a key has never been written.
     */
    public static final boolean DEFAULT_CELSIUS = false;
    public static final boolean DEFAULT_PDF_INCLUDE_IMAGE = true;
    public static final AppTheme DEFAULT_THEME = AppTheme.Day;
    /**
     * Sort is stored as its toString text and read back with valueOf in getSort.
     */
    public static final String DEFAULT_SORT = ShotListDataSource.Sort.LastUpdated.toString();
    public static final int DEFAULT_VOICE_DELAY = 1000;
    public static final boolean DEFAULT_CSV_TRANSPOSE = false;
    public static final boolean DEFAULT_CSV_INCLUDES_EXTRAS = false;
    public static final String DEFAULT_LOCATION = "";

    /**
     * Keys inside the preferences file; renaming one makes previously saved values unreachable.
     */
    private static final String PREF_NAME = "AppPrefs";
    private static final String PREF_THEME = "theme";
    private static final String PREF_VOICE = "voice";
    private static final String PREF_SORT = "sort";
    private static final String PREF_DEVICE_ADDRESS = "deviceAddress";
    private static final String PREF_CELSIUS = "celsius";
    private static final String PREF_INCLUDE_IMAGE = "pdfIncludeImage";
    private static final String PREF_TRANSPOSE = "csvTranspose";
    private static final String PREF_CSVEXTRAS = "csvExtras";
    private static final String PREF_LOCATION = "location";
    private static final String PREF_HAS_SEEN_HELP = "hasSeenHelp";

    /**
     * True only when the current configuration's night bits equal UI_MODE_NIGHT_YES, so it
     * reflects whether night mode is on right now.
     */
    public boolean doesDeviceSupportDarkMode(){
        return (applicationContext.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
    }

    public boolean isDeviceInDarkMode(){
        if(!doesDeviceSupportDarkMode()){
            return false;
        }

        return (applicationContext.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
    }

    /**
     * While that check is true, Auto is returned without reading the stored choice; otherwise the
     * stored name is parsed, and an unknown name falls back to Day.
     */
    public AppTheme getTheme(){
        if(doesDeviceSupportDarkMode()){
            return AppTheme.Auto;
        }

        SharedPreferences prefs = applicationContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        String theme = prefs.getString(PREF_THEME, DEFAULT_THEME.name());
        try {
            return AppTheme.valueOf(theme);
        } catch(Exception e){
            return DEFAULT_THEME;
        }
    }

    /**
     * commit writes synchronously before the broadcast, so listeners that call getTheme on receipt
     * see the new value.
     */
    public void setTheme(AppTheme theme){
        SharedPreferences prefs = applicationContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PREF_THEME, theme.name());
        editor.commit();
        broadcastManager.sendBroadcast(new Intent(MessageEnumerations.APP_THEME_UPDATED));
    }

    /**
     * Delay in milliseconds before a phrase is spoken; zero or less turns speech off in
     * sayWithVoiceDelay.
     */
    public int getVoiceDelay(){
        SharedPreferences prefs = applicationContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        return prefs.getInt(PREF_VOICE, DEFAULT_VOICE_DELAY);
    }

    public void setVoiceDelay(int newDelay){
        SharedPreferences prefs = applicationContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(PREF_VOICE, newDelay);
        editor.commit();

        // A positive delay means speech is on, so the voice data for the current locale is
        // checked.
        if(newDelay > 0){
            ensureVoiceSupport();
        }
        broadcastManager.sendBroadcast(new Intent(MessageEnumerations.APP_VOICE_DELAY_UPDATED));
    }

    public ShotListDataSource.Sort getSort(){
        SharedPreferences prefs = applicationContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        // valueOf throws IllegalArgumentException when the stored text matches no Sort constant.
        return ShotListDataSource.Sort.valueOf(prefs.getString(PREF_SORT, DEFAULT_SORT));
    }

    public void setSort(ShotListDataSource.Sort newSort){
        SharedPreferences prefs = applicationContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PREF_SORT, newSort.toString());
        editor.commit();
        broadcastManager.sendBroadcast(new Intent(MessageEnumerations.APP_SORT_UPDATED));
    }

    private void ensureVoiceSupport(){
        if(isTextToSpeechReady) {
            // Prompt the user to install voice data when it is missing for the current locale
            if (textToSpeech.setLanguage(Locale.getDefault()) == TextToSpeech.LANG_MISSING_DATA) {
                Intent intent = new Intent();
                intent.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                applicationContext.startActivity(intent);
            }
        }
    }

    private void say(String text){
        if(isTextToSpeechReady){
            // QUEUE_FLUSH drops whatever is still being spoken, so the newest phrase wins.
            textToSpeech.speak(text, TextToSpeech.QUEUE_FLUSH, null);
        }
    }

    /**
     * Each call makes its own Timer, so pending phrases overlap: two calls 500 ms apart with a
     * 1000 ms delay speak at 1000 and 1500 ms, the second cutting off the first.
     */
    private void sayAfterDelay(final String text, long delay){
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                say(text);
            }
        }, delay);
    }

    /**
     * Example: a delay of 1000 speaks the text one second later; a delay of 0 says nothing.
     */
    public void sayWithVoiceDelay(String text){
        if(getVoiceDelay() > 0) {
            sayAfterDelay(text, getVoiceDelay());
        }
    }

    public void keepAwake(){
        if(wakeLock != null) {
            wakeLock.acquire();
        }
    }

    public void okToSleep(){
        if(wakeLock != null) {
            wakeLock.release();
        }
    }

    public String getDeviceAddress(){
        SharedPreferences prefs = applicationContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        // Returns null when no device address has been saved.
        return prefs.getString(PREF_DEVICE_ADDRESS, null);
    }

    public void setDeviceAddress(String address){
        SharedPreferences prefs = applicationContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PREF_DEVICE_ADDRESS, address);
        editor.commit();
    }

    public boolean getCSVIncludesExtras(){
        SharedPreferences prefs = applicationContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        return prefs.getBoolean(PREF_CSVEXTRAS, DEFAULT_CSV_INCLUDES_EXTRAS);
    }

    public void setCSVIncludesExtras(boolean includesExtras){
        SharedPreferences prefs = applicationContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(PREF_CSVEXTRAS, includesExtras);
        editor.commit();
    }

    public boolean getCSVTranspose(){
        SharedPreferences prefs = applicationContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        return prefs.getBoolean(PREF_TRANSPOSE, DEFAULT_CSV_TRANSPOSE);
    }

    public void setCSVTranspose(boolean transpose){
        SharedPreferences prefs = applicationContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(PREF_TRANSPOSE, transpose);
        editor.commit();
    }

    public boolean getCelsius(){
        SharedPreferences prefs = applicationContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        return prefs.getBoolean(PREF_CELSIUS, DEFAULT_CELSIUS);
    }

    public void setCelsius(boolean celsius){
        SharedPreferences prefs = applicationContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(PREF_CELSIUS, celsius);
        editor.commit();
    }


    public boolean getIncludeImage(){
        SharedPreferences prefs = applicationContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        return prefs.getBoolean(PREF_INCLUDE_IMAGE, DEFAULT_PDF_INCLUDE_IMAGE);
    }

    public void setIncludeImage(boolean include){
        SharedPreferences prefs = applicationContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(PREF_INCLUDE_IMAGE, include);
        editor.commit();
    }

    public boolean isApplicationVisible(){
        return isApplicationVisible;
    }

    /**
     * Guarded by this object's monitor in onActivityResume, onActivityPause and the background
     * task.
     */
    private boolean isApplicationVisible = false;
    private Timer visibilityTimer = null;

    // Runs the task after a short grace period so switching activities is not treated as backgrounding
    private void setVisibilityTask(TimerTask task){
        if(visibilityTimer != null){
            visibilityTimer.cancel();
            visibilityTimer = null;
        }

        visibilityTimer = new Timer();
        visibilityTimer.schedule(task, 1000);
    }

    private void cancelVisibilityTask(){
        if(visibilityTimer != null){
            visibilityTimer.cancel();
            visibilityTimer = null;
        }
    }

    /**
     * Filled by the receiver and swapped for a new list in handleErrorMessages.
     */
    private ArrayList<String> errorMessages = new ArrayList<>();

    /**
     * Cancelling the pending task keeps an activity switch from stopping the chronograph: activity
     * A pauses, B resumes within 1000 ms, the task never runs, the flag is still true and
     * listening is not restarted.
     */
    public synchronized void onActivityResume(){
        cancelVisibilityTask();

        if(!isApplicationVisible) {
            startListening();
            Log.i("Digital Link", "Application just went into the foreground");
        }

        isApplicationVisible = true;
    }

    public synchronized void onActivityPause(){
        setVisibilityTask(new TimerTask() {
            @Override
            public void run() {
                // This runs on the visibility Timer thread, so stopListening is called off the
                // main thread. A resume that came as the task began has cleared the timer.
                synchronized (SharedApplication.this) {
                    // A null timer means cancelVisibilityTask ran, so the app is visible again and
                    // must not be stopped.
                    if (visibilityTimer == null) {
                        return;
                    }
                    isApplicationVisible = false;
                    Log.i("Digital Link", "Application just went into the background");
                    stopListening();
                }
            }
        });
    }

    /**
     * Read once by the constructor to pick the chronograph.
     */
    public boolean isUsingDemoChrono() {
        return AppConfig.ENABLE_DEMO_CHRONOGRAPH;
    }

    public void showHelp(Activity activity){
        Intent intent = new Intent(activity, AppManualActivity.class);
        activity.startActivity(intent);
    }

    public boolean hasSeenHelp(){
        SharedPreferences prefs = applicationContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        return prefs.getBoolean(PREF_HAS_SEEN_HELP, false);
    }

    public void setHasSeenHelp(boolean hasSeenHelp){
        SharedPreferences prefs = applicationContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(PREF_HAS_SEEN_HELP, hasSeenHelp);
        editor.commit();
    }


    /**
     * Messages are joined one per line, and the queue is replaced before the dialog is built, so
     * each message is shown at most once even if showing fails.
     */
    public void handleErrorMessages(Activity activity){
        if(errorMessages.size() > 0){
            StringBuilder message = new StringBuilder();

            for(String msg : errorMessages){
                message.append(msg + "\n");
            }

            errorMessages = new ArrayList<String>();

            try {
                // A null listener on the neutral button means pressing OK only dismisses the
                // dialog.
                AlertDialog dialog = new AlertDialog.Builder(activity).setTitle("Digital Link Error").setMessage(message)
                        .setNeutralButton("OK", null).create();
                dialog.show();
            } catch(Exception e){
                // Failures while building or showing the dialog are logged instead of thrown, so
                // the messages are dropped.
                Log.e(LOG_TAG, e.getMessage(), e);
            }
        }


    }

}
