/*
 * Reads and writes shot lists and their shots in the database opened through ChronoDBHelper,
 * turning rows into ShotList and Shot objects and back. Each create, update and delete also sends
 * a local broadcast through the application's broadcast manager so other screens can refresh.
 * Dates are stored as whole seconds and restored by multiplying by 1000, so milliseconds are lost.
 * Custom attributes are kept as a JSON array of name and value objects in one text column.
 */
package com.lansanex.prochrono.app.data;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.lansanex.prochrono.app.MessageEnumerations;
import com.lansanex.prochrono.app.SharedApplication;
import com.lansanex.prochrono.app.utils.Pair;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class ShotListDataSource {

    /**
     * LastUpdated has no case in getAllShotListsSortedBy and so takes the default order, most
     * recently updated first.
     */
    public enum Sort {
        Name,
        LastUpdated,
        NumberOfShots,
        UpdatedAsc
    }

    private ChronoDBHelper mHelper;
    private SQLiteDatabase mDatabase;

    public ShotListDataSource(Context context) {
        mHelper = new ChronoDBHelper(context);
    }

    /**
     * Opens the writable database on first use and keeps it, so constructing this object does not
     * touch the database file.
     */
    private SQLiteDatabase getDatabase() {
        if (mDatabase == null) {
            mDatabase = mHelper.getWritableDatabase();
        }
        return mDatabase;
    }

    /**
     * Builds the value for custom_attributes, for example a pair ("Powder", "H4350") becomes
     * [{"name":"Powder","value":"H4350"}]; a null attribute list gives "[]", and a pair that
     * throws JSONException is logged and left out.
     */
    private JSONArray getAttributes(ShotList shotList) {
        JSONArray jsonArray = new JSONArray();
        if (shotList.attributes != null) {
            for (Pair<String, String> attribute : shotList.attributes) {
                JSONObject object = new JSONObject();
                try {
                    object.put("name", attribute.first);
                    object.put("value", attribute.second);
                    jsonArray.put(object);
                } catch (JSONException e) {
                    Log.w("CHRONO", e);
                }
            }
        }
        return jsonArray;
    }

    /* Database crud commands for shotlist */

    public ShotList createShotList(ShotList shotList) {
        ContentValues values = new ContentValues();
        values.put("name", shotList.getName());
        // Milliseconds are truncated to seconds, for example 90500 becomes 90; cursorToShotList
        // multiplies back to 90000.
        values.put("created_date", shotList.getCreatedDate() == null ? null : (shotList.getCreatedDate().getTime() / 1000));
        values.put("updated_date", shotList.getLastUpdatedDate() == null ? null : (shotList.getLastUpdatedDate().getTime() / 1000));
        values.put("bullet_weight_as_real", shotList.getBulletWeight());
        values.put("measurement", shotList.getMeasurement().name());
        values.put("notes", shotList.getNotes());
        values.put("temperature", shotList.getTemperature());
        values.put("barometric", shotList.getBarometricPressure());
        values.put("custom_attributes", getAttributes(shotList).toString());
        values.put("image", shotList.image);

        // The generated row id is written onto the passed object, so the returned list is the same
        // instance the caller gave.
        long id = getDatabase().insert("shotlists", null, values);
        shotList.setShotListId(id);
        Intent msg = new Intent(MessageEnumerations.APP_MESSAGE_SHOTLIST_CREATED);
        msg.putExtra("shotList", shotList);
        SharedApplication.getApplication().getBroadcastManager().sendBroadcast(msg);
        return shotList;
    }

    /**
     * Deletes only the shotlists row; rows in shotlist_shots with this shotlist_id are left as
     * they are.
     */
    public void deleteShotList(ShotList sl) {
        long id = sl.getShotListId();
        getDatabase().delete("shotlists", "shotlist_id"
                + "=" + id, null);
        Intent msg = new Intent(MessageEnumerations.APP_MESSAGE_SHOTLIST_DELETED);
        msg.putExtra("shotList", sl);
        SharedApplication.getApplication().getBroadcastManager().sendBroadcast(msg);
    }

    /**
     * Rewrites every column of the row with this id from the object's current state, then sends
     * the updated broadcast.
     */
    public ShotList updateShotList(ShotList sl) {
        long id = sl.getShotListId();
        ContentValues values = new ContentValues();
        values.put("name", sl.getName());
        values.put("created_date", sl.getCreatedDate() == null ? null : (sl.getCreatedDate().getTime() / 1000));
        values.put("updated_date", sl.getLastUpdatedDate() == null ? null : (sl.getLastUpdatedDate().getTime() / 1000));
        values.put("bullet_weight_as_real", sl.getBulletWeight());
        values.put("measurement", sl.getMeasurement().name());
        values.put("notes", sl.getNotes());
        values.put("temperature", sl.getTemperature());
        values.put("barometric", sl.getBarometricPressure());
        values.put("custom_attributes", getAttributes(sl).toString());
        values.put("image", sl.image);
        getDatabase().update("shotlists", values, "shotlist_id"
                + "=" + id, null);
        Intent msg = new Intent(MessageEnumerations.APP_MESSAGE_SHOTLIST_UPDATED);
        msg.putExtra("shotList", sl);
        SharedApplication.getApplication().getBroadcastManager().sendBroadcast(msg);
        return sl;
    }

    /**
     * Returns null when no row has the id; otherwise the single matching row goes through
     * cursorToShotList.
     */
    public ShotList getShotListWithId(long shotListId) {
        Cursor cursor = getDatabase().query("shotlists",
                new String[]{"shotlist_id", "name", "created_date", "updated_date", "bullet_weight_as_real",
                        "measurement", "notes", "temperature", "barometric", "custom_attributes", "image"},
                "shotlist_id" + "=" + shotListId, null,
                null, null, null);
        ShotList shotList = null;
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            shotList = cursorToShotList(cursor);
        }

        cursor.close();
        return shotList;
    }

    /**
     * Gets all shot lists in an array sorted by the application's current sort setting
     *
     * @return ShotList[]
     */
    public ShotList[] getAllShotLists() {
        return getAllShotListsSortedBy(SharedApplication.getApplication().getSort());
    }

    /**
     * Gets all shot lists in an array sorted by sort; names are compared ignoring case
     *
     * @param sort
     *          How shot lists should be sorted
     *
     * @return ShotList[]
     */
    public ShotList[] getAllShotListsSortedBy(Sort sort) {
        String tableName = "shotlists";
        // This default covers LastUpdated and any value without its own case below.
        String raw = "SELECT * FROM "+tableName+" ORDER BY updated_date DESC";
        switch (sort) {
            case Name:
                raw = "SELECT * FROM "+tableName+" ORDER BY name COLLATE NOCASE ASC";
                break;
            case NumberOfShots:
                // The LEFT JOIN keeps lists with no shots, and COUNT skips their null join column,
                // so they count 0 and come first; equal counts are ordered by name ignoring case.
                raw = "SELECT shotlists.* FROM shotlists LEFT JOIN shotlist_shots ON shotlist_shots.shotlist_id = shotlists.shotlist_id GROUP BY shotlists.shotlist_id ORDER BY COUNT(shotlist_shots.shotlist_id) ASC, name COLLATE NOCASE ASC";
                break;
            case UpdatedAsc:
                raw = "SELECT * FROM "+tableName+" ORDER BY updated_date ASC";
                break;
        }
        Cursor cursor = getDatabase().rawQuery(raw, null);

        // Sized to the row count so each row fills one slot in cursor order.
        ShotList[] shotListArray = new ShotList[cursor.getCount()];

        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            int i = 0;
            while (!cursor.isAfterLast()) {
                ShotList shotList = cursorToShotList(cursor);
                shotListArray[i] = shotList;
                cursor.moveToNext();
                ++i;
            }
        }

        cursor.close();
        return shotListArray;
    }

    /* Database crud commands for shot */
    public Shot createShot(Shot shot) {
        ContentValues values = new ContentValues();
        values.put("shotlist_id", shot.getShotListId());
        values.put("recorded_date", shot.getRecordedDate() == null ? null : (shot.getRecordedDate().getTime() / 1000));
        values.put("ft_sec", shot.getFeetPerSec());

        long id = getDatabase().insert("shotlist_shots", null, values);
        shot.setShotId(id);
        Intent msg = new Intent(MessageEnumerations.APP_MESSAGE_SHOT_CREATED);
        msg.putExtra("shot", shot);
        SharedApplication.getApplication().getBroadcastManager().sendBroadcast(msg);
        return shot;
    }

    /**
     * Sends two broadcasts: shot deleted, then shots updated carrying only the list id, whereas
     * addShotToShotList sends the ShotList object under "shotList".
     */
    public void deleteShot(Shot shot) {
        long id = shot.getShotId();
        getDatabase().delete("shotlist_shots", "shotlist_shot_id"
                + "=" + id, null);

        Intent msg = new Intent(MessageEnumerations.APP_MESSAGE_SHOT_DELETED);
        msg.putExtra("shot", shot);
        SharedApplication.getApplication().getBroadcastManager().sendBroadcast(msg);
        msg = new Intent(MessageEnumerations.APP_MESSAGE_SHOTLIST_SHOTS_UPDATED);

        msg.putExtra("shotListId", shot.getShotListId());
        SharedApplication.getApplication().getBroadcastManager().sendBroadcast(msg);
    }

    public Shot getShotWithId(long shotId) {
        Cursor cursor = getDatabase().query("shotlist_shots",
                new String[]{"shotlist_shot_id", "shotlist_id", "recorded_date", "ft_sec"},
                "shotlist_shot_id" + "=" + shotId, null,
                null, null, null);

        Shot shot = null;
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            shot = cursorToShot(cursor);
        }

        cursor.close();
        return shot;
    }

    /**
     * Stamps the list with the shot's recorded date and saves it before writing the shot, so one
     * call sends three broadcasts: list updated, shot created or updated, then shots updated.
     */
    public Shot addShotToShotList(ShotList shotList, Shot shot) {
        // Update last updated date
        shotList.setLastUpdatedDate(shot.getRecordedDate());
        shot.setShotListId(shotList.getShotListId());
        updateShotList(shotList);

        // An id of 0 is the field's default and means the shot has never been saved, as with a
        // fresh Shot or one from duplicate().
        if (shot.getShotId() == 0)
            shot = createShot(shot);
        else
            updateShot(shot);

        Intent msg = new Intent(MessageEnumerations.APP_MESSAGE_SHOTLIST_SHOTS_UPDATED);
        msg.putExtra("shotList", shotList);
        msg.putExtra("shot", shot);
        SharedApplication.getApplication().getBroadcastManager().sendBroadcast(msg);

        return shot;
    }

    /**
     * Writes shotlist_id too, so changing a shot's shotListId before this call moves it to another
     * list.
     */
    public void updateShot(Shot shot) {
        long id = shot.getShotId();
        ContentValues values = new ContentValues();
        values.put("shotlist_id", shot.getShotListId());
        values.put("recorded_date", shot.getRecordedDate() == null ? null : (shot.getRecordedDate().getTime() / 1000));
        values.put("ft_sec", shot.getFeetPerSec());

        getDatabase().update("shotlist_shots", values, "shotlist_shot_id"
                + "=" + id, null);

        Intent msg = new Intent(MessageEnumerations.APP_MESSAGE_SHOT_UPDATED);
        msg.putExtra("shot", shot);
        SharedApplication.getApplication().getBroadcastManager().sendBroadcast(msg);
    }

    /* Database conversions to models */
    private ShotList cursorToShotList(Cursor cursor) {
        ShotList shotList = new ShotList();

        int id = cursor.getInt(cursor.getColumnIndex("shotlist_id"));
        int columnIndex = -1;

        shotList.setShotListId(id);
        columnIndex = cursor.getColumnIndex("name");
        shotList.setName(cursor.getString(columnIndex));
        columnIndex = cursor.getColumnIndex("created_date");
        shotList.setCreatedDate(new Date(cursor.getLong(columnIndex) * 1000));
        columnIndex = cursor.getColumnIndex("updated_date");
        shotList.setLastUpdatedDate(new Date(cursor.getLong(columnIndex) * 1000));
        columnIndex = cursor.getColumnIndex("bullet_weight_as_real");
        shotList.setBulletWeight(cursor.getFloat(columnIndex));
        columnIndex = cursor.getColumnIndex("measurement");
        // valueOf throws IllegalArgumentException when the stored text matches no Measurement
        // constant, so renaming a constant makes older rows unreadable.
        shotList.setMeasurement(ShotList.Measurement.valueOf(cursor.getString(columnIndex)));
        columnIndex = cursor.getColumnIndex("notes");
        shotList.setNotes(cursor.getString(columnIndex));
        columnIndex = cursor.getColumnIndex("temperature");
        shotList.setTemperature(cursor.getString(columnIndex));
        columnIndex = cursor.getColumnIndex("barometric");
        shotList.setBarometricPressure(cursor.getString(columnIndex));

        columnIndex = cursor.getColumnIndex("image");
        shotList.setImage(cursor.getBlob(columnIndex));

        ArrayList<Pair<String, String>> attributes = new ArrayList<>();
        columnIndex = cursor.getColumnIndex("custom_attributes");
        // Rows upgraded to version 4 start with a null value here and get an empty list; if
        // parsing fails part way, pairs read before the error are kept.
        String json = cursor.getString(columnIndex);
        if (json != null) {
            try {
                JSONArray jsonArray = (JSONArray) new JSONTokener(json).nextValue();
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject object = jsonArray.getJSONObject(i);
                    String name = object.getString("name");
                    String value = object.getString("value");
                    if (name != null && value != null) {
                        attributes.add(new Pair<>(name, value));
                    }
                }
            } catch (JSONException e) {
                Log.w("CHRONO", "Failed updating json array");
            }
        }
        shotList.setAttributes(attributes);
        return shotList;
    }

    /**
     * Dates come back by multiplying stored seconds by 1000, for example 90 becomes 90000
     * milliseconds.
     */
    private Shot cursorToShot(Cursor cursor) {
        Shot shot = new Shot();

        int columnIndex = -1;
        columnIndex = cursor.getColumnIndex("shotlist_shot_id");
        int id = cursor.getInt(columnIndex);
        shot.setShotId(id);
        columnIndex = cursor.getColumnIndex("shotlist_id");
        shot.setShotListId(cursor.getInt(columnIndex));
        columnIndex = cursor.getColumnIndex("recorded_date");
        shot.setRecordedDate(new Date(cursor.getLong(columnIndex) * 1000));
        columnIndex = cursor.getColumnIndex("ft_sec");
        shot.setFeetPerSec(cursor.getInt(columnIndex));

        return shot;
    }

    /**
     * Orders by recorded_date newest first with a limit of one row; returns null when the list has
     * no shots.
     */
    public Shot getLastShotInShotList(ShotList shotList) {
        Cursor cursor = getDatabase().query("shotlist_shots",
                new String[]{"shotlist_shot_id", "shotlist_id", "recorded_date", "ft_sec"},
                "shotlist_id" + "=" + shotList.getShotListId(), null,
                null, null, "recorded_date"+" DESC", "1");

        Shot shot = null;
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            shot = cursorToShot(cursor);
        }

        cursor.close();
        return shot;
    }

    /**
     * Oldest first; with no rows moveToFirst leaves the cursor after the last row, the loop never
     * runs, and an empty array is returned.
     */
    public Shot[] getAllShotsInShotList(ShotList shotList) {
        Cursor cursor = getDatabase().query("shotlist_shots",
                new String[]{"shotlist_shot_id", "shotlist_id", "recorded_date", "ft_sec"},
                "shotlist_id" + "=" + shotList.getShotListId(), null,
                null, null, "recorded_date"+" ASC", null);

        Shot[] shots = new Shot[cursor.getCount()];

        cursor.moveToFirst();
        int i = 0;
        while (!cursor.isAfterLast()) {
            Shot shot = cursorToShot(cursor);
            shots[i] = shot;
            cursor.moveToNext();
            ++i;
        }

        cursor.close();
        return shots;
    }
}
