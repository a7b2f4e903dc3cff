package com.lansanex.prochrono.app;

/**
 * Class for values to use when sending messages via the internal broadcast manager.
 */
public class MessageEnumerations {
    /** Broadcast when the ProChrono connects. */
    public final static String CHRONOGRAPH_CONNECTED = "com.lansanex.prochrono.app.CHRONOGRAPH_CONNECTED";

    /** Broadcast when the ProChrono disconnects. */
    public final static String CHRONOGRAPH_DISCONNECTED = "com.lansanex.prochrono.app.CHRONOGRAPH_DISCONNECTED";

    /** Broadcast when a new velocity is received from the ProChrono. */
    public final static String CURRENT_VELOCITY_UPDATED = "com.lansanex.prochrono.app.CURRENT_VELOCITY_UPDATED";

    /** Broadcast when the application title is updated. */
    public final static String APP_TITLE_UPDATED = "com.lansanex.prochrono.app.APP_TITLE_UPDATED";

    /** Broadcast when application location is updated. */
    public final static String APP_LOCATION_UPDATED = "com.lansanex.prochrono.app.APP_LOCATION_UPDATED";

    /** Broadcast when shot list selected on the list of shot lists. */
    public final static String APP_MESSAGE_SHOT_LISTS_SELECTED = "com.lansanex.prochrono.app.APP_MESSAGE_SHOT_LISTS_SELECTED";

    /** Broadcast when the shots in a list have changed. */
    public final static String APP_MESSAGE_SHOTLIST_SHOTS_UPDATED  = "com.lansanex.prochrono.app.APP_MESSAGE_SHOTLIST_SHOTS_UPDATED";

    /** Broadcast when the delay for voice results is changed. */
    public final static String APP_VOICE_DELAY_UPDATED = "com.lansanex.prochrono.app.APP_VOICE_DELAY_UPDATED";

    /** Broadcast when the sort order is changed. */
    public final static String APP_SORT_UPDATED = "com.lansanex.prochrono.app.APP_SORT_UPDATED";

    /** Broadcast when a shot is updated. */
    public final static String APP_MESSAGE_SHOT_UPDATED = "com.lansanex.prochrono.app.APP_MESSAGE_SHOT_UPDATED";

    /** Broadcast when a shot list is updated. */
    public final static String APP_MESSAGE_SHOTLIST_UPDATED = "com.lansanex.prochrono.app.APP_MESSAGE_SHOTLIST_UPDATED";

    /** Broadcast when a shot list is created. */
    public final static String APP_MESSAGE_SHOTLIST_CREATED = "com.lansanex.prochrono.app.APP_MESSAGE_SHOTLIST_CREATED";

    /** Broadcast when a shot list is deleted. */
    public final static String APP_MESSAGE_SHOTLIST_DELETED = "com.lansanex.prochrono.app.APP_MESSAGE_SHOTLIST_DELETED";

    /** Broadcast when a shot is deleted. */
    public final static String APP_MESSAGE_SHOT_DELETED = "com.lansanex.prochrono.app.APP_MESSAGE_SHOT_DELETED";

    /** Broadcast when a shot is created. */
    public final static String APP_MESSAGE_SHOT_CREATED = "com.lansanex.prochrono.app.APP_MESSAGE_SHOT_CREATED";

    /** Broadcast when theme changes. */
    public final static String APP_THEME_UPDATED = "com.lansanex.prochrono.app.APP_THEME_UPDATED";

    /** Broadcast when the UI should be reset. */
    public final static String APP_MESSAGE_RESET_UI = "com.lansanex.prochrono.app.APP_MESSAGE_RESET_UI";

    /** Broadcast when temperature units change. */
    public final static String APP_MESSAGE_TEMPERATURE_UPDATED = "com.lansanex.prochrono.app.APP_MESSAGE_TEMPERATURE_UPDATED";
}
