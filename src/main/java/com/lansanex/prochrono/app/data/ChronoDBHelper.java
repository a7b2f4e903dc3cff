/*
 * Creates and migrates the SQLite database named "prochrono" at schema version 5, with a shotlists
 * table and a shotlist_shots table whose rows point back to a list through shotlist_id. New
 * installs get the full version 5 schema in onCreate, and older databases are brought forward step
 * by step in onUpgrade.
 */
package com.lansanex.prochrono.app.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class ChronoDBHelper extends SQLiteOpenHelper {

    public static final String DATABASE_NAME = "prochrono";
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade with the stored version, so a new column
     * needs a step there as well as a change to the CREATE statement in onCreate.
     */
    public static final int DATABASE_VERSION = 5;

	public ChronoDBHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	// On create
	@Override
	public void onCreate(SQLiteDatabase db) {
        String shotlistCommand = "CREATE TABLE shotlists (shotlist_id integer primary key autoincrement, name text not null," +
                "created_date integer not null,updated_date integer not null,bullet_weight_as_real real,notes text,temperature text," +
                "barometric text,custom_attributes text,image blob,measurement text not null)";
        db.execSQL(shotlistCommand);
        String shotCommand = "CREATE TABLE shotlist_shots (shotlist_shot_id integer primary key autoincrement," +
                "shotlist_id integer not null,ft_sec integer not null,recorded_date integer not null)";
        db.execSQL(shotCommand);
	}

    // Version upgrade
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // No block returns and each tests only oldVersion, so a version 1 database runs all four
        // steps in order, while a version 3 database runs only the last two.
        if (oldVersion < 2) {
            db.execSQL("ALTER TABLE shotlists ADD notes text");
            db.execSQL("ALTER TABLE shotlists ADD temperature text");
            db.execSQL("ALTER TABLE shotlists ADD barometric text");
        }

        // The copy reads bullet_weight, a column that exists only in databases from before version
        // 3; onCreate never creates it.
        if (oldVersion < 3) {
            // Add the float column
            db.execSQL("ALTER TABLE shotlists ADD bullet_weight_as_real real");

            // Copy the weight in to the new column
            db.execSQL("UPDATE shotlists SET bullet_weight_as_real=bullet_weight");
        }

        if (oldVersion < 4) {
            db.execSQL("ALTER TABLE shotlists ADD custom_attributes text");
        }

        if (oldVersion < 5) {
            db.execSQL("ALTER TABLE shotlists ADD image blob");
        }
    }
}
