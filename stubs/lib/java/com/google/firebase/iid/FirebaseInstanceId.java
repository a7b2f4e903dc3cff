package com.google.firebase.iid;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * Stand-in for the Firebase Instance ID service: hands out the id of this app install. There is
 * no Firebase backend; the id is a random UUID made on first use and kept in the app's
 * preferences, reached through the context that FirebaseInitProvider gives at start.
 */
public class FirebaseInstanceId {
    private static FirebaseInstanceId instance = null;
    static Context context = null;

    public static void initialize(Context applicationContext) {
        context = applicationContext;
    }

    public static synchronized FirebaseInstanceId getInstance() {
        if (instance == null) {
            instance = new FirebaseInstanceId();
        }
        return instance;
    }

    public synchronized String getId() {
        SharedPreferences prefs = context.getSharedPreferences("firebase_iid", Context.MODE_PRIVATE);
        String id = prefs.getString("id", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString("id", id).commit();
        }
        return id;
    }
}
