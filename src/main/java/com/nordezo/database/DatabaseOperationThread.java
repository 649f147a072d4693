package com.nordezo.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.Consumer;

/**
 * One worker thread per database file: every operation is queued and run by it in order, so a
 * write is done before any later query sees the table. Writes return at once (values copied);
 * queries wait.
 */
public class DatabaseOperationThread extends Thread implements DatabaseHandler {

    private static final String TAG = "DatabaseOperation";
    private final DatabaseHelper mHelper;
    private final LinkedBlockingQueue<Runnable> mQueue = new LinkedBlockingQueue<>();

    public DatabaseOperationThread(DatabaseHelper helper) {
        super("DatabaseOperationThread");
        mHelper = helper;
        setDaemon(true);
    }

    /** Starts the worker; later calls do nothing. */
    public synchronized void activeSelf() {
        if (getState() == State.NEW) {
            start();
        }
    }

    @Override
    public void run() {
        while (true) {
            try {
                mQueue.take().run();
            } catch (InterruptedException e) {
                return;
            } catch (Throwable t) {
                Log.e(TAG, "database operation failed", t);
            }
        }
    }

    private void post(Consumer<SQLiteDatabase> write) {
        mQueue.add(() -> write.accept(mHelper.getDatabase()));
    }

    private <T> T await(Callable<T> callable) {
        FutureTask<T> task = new FutureTask<>(callable);
        if (Thread.currentThread() == this) {
            task.run();
        } else {
            mQueue.add(task);
        }
        try {
            return task.get();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        } catch (ExecutionException e) {
            Throwable cause = e.getCause();
            throw cause instanceof RuntimeException ? (RuntimeException) cause : new IllegalStateException(cause);
        }
    }

    @Override
    public SQLiteDatabase getDatabase() {
        return mHelper.getDatabase();
    }

    @Override
    public void execSQL(String sql, Object[] bindArgs) {
        post(db -> {
            if (bindArgs == null) {
                db.execSQL(sql);
            } else {
                db.execSQL(sql, bindArgs);
            }
        });
    }

    @Override
    public Cursor query(String sql, String[] selectionArgs) {
        return await(() -> {
            Cursor cursor = mHelper.getDatabase().rawQuery(sql, selectionArgs);
            cursor.getCount(); // fills the first window here, after the queued writes
            return cursor;
        });
    }

    @Override
    public void insert(String table, ContentValues values) {
        ContentValues copy = new ContentValues(values);
        post(db -> db.insertOrThrow(table, null, copy));
    }

    @Override
    public void insertAndWait(String table, ContentValues values) {
        await(() -> mHelper.getDatabase().insertOrThrow(table, null, values));
    }

    @Override
    public void update(String table, ContentValues values, String whereClause, String[] whereArgs) {
        ContentValues copy = new ContentValues(values);
        post(db -> db.update(table, copy, whereClause, whereArgs));
    }

    @Override
    public void delete(String table, String whereClause, String[] whereArgs) {
        post(db -> db.delete(table, whereClause, whereArgs));
    }

    /** Closes the database after the queued operations; the next operation opens it again. */
    @Override
    public void close() {
        mQueue.add(mHelper::close);
    }
}
