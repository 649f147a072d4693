package com.nordezo.database;

import android.database.sqlite.SQLiteDatabase;

/**
 * Opens a database file by its full path (SQLiteOpenHelper opens only the app's own database
 * folder), calling onCreate for a new file and onUpgrade when the stored version differs.
 */
public abstract class DatabaseHelper {

    private final String mPath;
    private final SQLiteDatabase.CursorFactory mFactory;
    private final int mVersion;
    private SQLiteDatabase mDatabase;

    public DatabaseHelper(String dbFullPath, SQLiteDatabase.CursorFactory factory, int version) {
        mPath = dbFullPath;
        mFactory = factory;
        mVersion = version;
    }

    protected abstract void onCreate(SQLiteDatabase db);

    protected abstract void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);

    /** The open database, opened (again) when it is not. */
    public synchronized SQLiteDatabase getDatabase() {
        if (mDatabase != null && mDatabase.isOpen()) {
            return mDatabase;
        }
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(mPath, mFactory);
        int old = db.getVersion();
        if (old != mVersion) {
            db.beginTransaction();
            try {
                if (old == 0) {
                    onCreate(db);
                } else {
                    onUpgrade(db, old, mVersion);
                }
                db.setVersion(mVersion);
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }
        mDatabase = db;
        return db;
    }

    public synchronized void close() {
        if (mDatabase != null) {
            mDatabase.close();
            mDatabase = null;
        }
    }
}
