package com.talvetro.ad.video.housead.database;

/**
 * The house-ad SDK's database worker: the aggregation SDK's one.
 */
public class DatabaseOperationThread extends com.nordezo.database.DatabaseOperationThread implements DatabaseHandler {

    public DatabaseOperationThread(DatabaseHelper helper) {
        super(helper);
    }
}
