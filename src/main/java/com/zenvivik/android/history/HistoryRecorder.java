package com.zenvivik.android.history;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Keeps the visited web pages in the "history" table of history.db, with the time of the visit.
 */
public class HistoryRecorder extends SQLiteOpenHelper {

    public HistoryRecorder(Context context) {
        super(context, "history.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE history (_id INTEGER PRIMARY KEY AUTOINCREMENT, url TEXT, title TEXT, time INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public void insert(HistoryRecord record) {
        ContentValues values = new ContentValues();
        values.put("url", record.getUrl());
        values.put("title", record.getTitle());
        values.put("time", System.currentTimeMillis());
        SQLiteDatabase db = getWritableDatabase();
        db.insert("history", null, values);
        db.close();
    }
}
