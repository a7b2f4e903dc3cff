package com.google.firebase.iid;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * Stand-in for the Firebase Instance ID service: hands out the id of this app install. There is
 * no Firebase backend; the id is a random UUID made on first use and kept in the app's
 * preferences. The application's context is taken, when the id is asked for, from
 * android.app.ActivityThread.currentApplication(), which Android and Robolectric both answer.
 */
public class FirebaseInstanceId {
    private static FirebaseInstanceId instance = null;

    public static synchronized FirebaseInstanceId getInstance() {
        if (instance == null) {
            instance = new FirebaseInstanceId();
        }
        return instance;
    }

    private static Application currentApplication() {
        try {
            return (Application) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("No running application", e);
        }
    }

    public synchronized String getId() {
        SharedPreferences prefs = currentApplication().getSharedPreferences("firebase_iid", Context.MODE_PRIVATE);
        String id = prefs.getString("id", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString("id", id).commit();
        }
        return id;
    }
}
