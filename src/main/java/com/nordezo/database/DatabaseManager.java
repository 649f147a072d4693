package com.nordezo.database;

import com.nordezo.videoAdControlDemo.Config;
import com.nordezo.videoAdControlDemo.VideoAdControlSdk;

import java.io.File;
import java.util.function.Supplier;

public class DatabaseManager {

    /** Makes the database folder and creates the database; true when it is open. */
    public boolean checkDatabase() {
        return open(Config.AD_VIDEO_DATABASE_ROOT_PATH, () -> VideoAggregationInfoDB.createDB(VideoAdControlSdk.getAppContext()),
                () -> VideoAggregationInfoDB.databaseHandler);
    }

    /** Makes folder, runs create, then tells whether the handler's database is open. */
    protected static boolean open(String folder, Runnable create, Supplier<? extends DatabaseHandler> handler) {
        try {
            File dir = new File(folder);
            if (!dir.isDirectory() && !dir.mkdirs()) {
                return false;
            }
            create.run();
            DatabaseHandler h = handler.get();
            return h != null && h.getDatabase().isOpen();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}
