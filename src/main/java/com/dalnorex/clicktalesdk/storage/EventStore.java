/*
 * Static helpers over the events table of the database opened through DatabaseHelper's shared
 * instance. Events are inserted with their request id, session id, url, type and JSON payload.
 * They are later read back or deleted as a group by request id, and getRequestIds lists the
 * distinct groups so a caller can walk them one at a time.
 */
package com.dalnorex.clicktalesdk.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dalnorex.clicktalesdk.events.EventType;

import java.util.ArrayList;

public class EventStore {
    private static final String[] columns = new String[]{"_id", "requestid", "sessionid", "url", "type", "json"};

    /**
     * The event type is stored as its enum ordinal, so reordering the EventType constants changes
     * how rows already stored are read. Returns the new row id, or -1 if SQLite fails to insert
     * the row.
     */
    public static long insertEvent(Context c, String requestId, String sessionId, String url, EventType type, String json) {
        ContentValues init = new ContentValues();
        init.put("requestid", requestId);
        init.put("sessionid", sessionId);
        init.put("url", url);
        init.put("type", type.ordinal());
        init.put("json", json);
        DatabaseHelper helper = DatabaseHelper.getInstance(c);
        SQLiteDatabase db = helper.getWritableDatabase();
        return db.insert("events", null, init);
    }

    /**
     * The caller owns the returned Cursor and must close it. Rows come back in no set order, since
     * no ORDER BY is given.
     */
    public static Cursor queryEvents(Context c, String requestId) {
        String selection = "requestid=?";
        String[] selectionArgs = {requestId};
        DatabaseHelper helper = DatabaseHelper.getInstance(c);
        SQLiteDatabase db = helper.getWritableDatabase();
        return db.query("events", columns, selection, selectionArgs, null, null, null);
    }


    public static void deleteEvents(Context c, String requestId) {
        String selection = "requestid=?";
        String[] selectionArgs = {requestId};
        DatabaseHelper helper = DatabaseHelper.getInstance(c);
        SQLiteDatabase db = helper.getWritableDatabase();
        db.delete("events", selection, selectionArgs);
    }


    /**
     * The distinct flag makes SQLite return each request id once, however many events share it. An
     * empty table gives an empty list, because moveToFirst fails and the loop is skipped.
     */
    public static ArrayList<String> getRequestIds(Context c) {
        ArrayList<String> ids = new ArrayList<>();
        String[] columns = new String[]{"requestid"};
        DatabaseHelper helper = DatabaseHelper.getInstance(c);
        SQLiteDatabase db = helper.getWritableDatabase();
        Cursor cursor = db.query(true, "events", columns, null, null, null, null, null, null);
        if (cursor.moveToFirst()) {
            while (true) {
                String id = cursor.getString(cursor.getColumnIndex("requestid"));
                ids.add(id);
                if (!cursor.moveToNext())
                    break;
            }
        }
        cursor.close();
        return ids;
    }
}
