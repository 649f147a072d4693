package com.talvetro.ad.video.housead.database;

/**
 * The house-ad SDK's database handler: the aggregation SDK's one (writes queued in order).
 */
public interface DatabaseHandler extends com.nordezo.database.DatabaseHandler {
}
