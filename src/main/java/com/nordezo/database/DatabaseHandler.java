package com.nordezo.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * Access to one database. Writes are queued and run in the order given; a query or
 * insertAndWait runs after every write queued before it.
 */
public interface DatabaseHandler {

    SQLiteDatabase getDatabase();

    /** bindArgs null means none. */
    void execSQL(String sql, Object[] bindArgs);

    Cursor query(String sql, String[] selectionArgs);

    void insert(String table, ContentValues values);

    /** Inserts and returns once the row is written; a failure is thrown to the caller. */
    void insertAndWait(String table, ContentValues values);

    void update(String table, ContentValues values, String whereClause, String[] whereArgs);

    void delete(String table, String whereClause, String[] whereArgs);

    void close();
}
