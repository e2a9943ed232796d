package com.mellalor.filemanager;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

/**
 * Keeps the login sessions in the app's SQLite database, so that a new WebServer (the next Start)
 * still knows the sessions that have not expired.
 */
public class SessionrecordActions {
    private static final String DATABASE = "filemanager.db";
    private static final String TABLE = "sessionrecord";
    // A session lasts one day, as its cookie does.
    private static final long SESSION_SECONDS = 24 * 60 * 60;

    private static SessionrecordActions current = null;
    private final Activity mContext;
    private final WebServer mServer;

    public SessionrecordActions(Activity aContext, WebServer aServer) {
        mContext = aContext;
        mServer = aServer;
        current = this;
    }

    private SQLiteDatabase open() {
        SQLiteDatabase db = mContext.openOrCreateDatabase(DATABASE, Context.MODE_PRIVATE, null);
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE + " (sessionid TEXT PRIMARY KEY, expiretime INTEGER)");
        return db;
    }

    /** Reads every stored session and hands the list to the newest WebServer. */
    public static void loadAllSessions() {
        SessionrecordActions actions = current;
        if (actions == null) {
            return;
        }
        ArrayList<Sessionrecord> sessions = new ArrayList<Sessionrecord>();
        SQLiteDatabase db = actions.open();
        try (Cursor cursor = db.query(TABLE, new String[]{"sessionid", "expiretime"}, null, null, null, null, null)) {
            while (cursor.moveToNext()) {
                sessions.add(new Sessionrecord(cursor.getString(0), cursor.getLong(1)));
            }
        } finally {
            db.close();
        }
        actions.mServer.initValidSessionIds(sessions);
    }

    /** Stores a new session that expires one day from now. */
    public void insertSession(String sessionid) {
        ContentValues values = new ContentValues();
        values.put("sessionid", sessionid);
        values.put("expiretime", System.currentTimeMillis() / 1000 + SESSION_SECONDS);
        SQLiteDatabase db = open();
        try {
            db.insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        } finally {
            db.close();
        }
    }
}
