package com.talvetro.ad.video.housead.database;

import com.talvetro.ad.video.housead.HouseAdVideoConfig;

/**
 * The aggregation SDK's manager, for AdInfoDB.
 */
public class DatabaseManager extends com.nordezo.database.DatabaseManager {

    /** Makes the database folder and opens AdInfoDB unless it is open; true when it is open. */
    @Override
    public boolean checkDatabase() {
        return open(HouseAdVideoConfig.AD_DATABASE_ROOT_PATH, () -> {
            if (AdInfoDB.databaseHandler == null) {
                new AdInfoDB(HouseAdVideoConfig.AD_DATABASE_ROOT_PATH + HouseAdVideoConfig.AD_DATABASE_NAME,
                        null, HouseAdVideoConfig.DATABASE_VERSION);
            }
        }, () -> AdInfoDB.databaseHandler);
    }
}
