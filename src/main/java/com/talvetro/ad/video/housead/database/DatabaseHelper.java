package com.talvetro.ad.video.housead.database;

import android.database.sqlite.SQLiteDatabase;

/**
 * The house-ad SDK's database helper: the aggregation SDK's one, which opens a file by path.
 */
public abstract class DatabaseHelper extends com.nordezo.database.DatabaseHelper {

    public DatabaseHelper(String dbFullPath, SQLiteDatabase.CursorFactory factory, int version) {
        super(dbFullPath, factory, version);
    }
}
