/*
 * Stores ad-video control data in a SQLite file: one global config row per appkey, one config row
 * per block, and a daily impression counter per block. The constructor gets a handler from a
 * per-path DatabaseOperationThread kept in a static map, publishes it in the static
 * databaseHandler, and creates any of the four tables that are missing; createDB builds this once.
 * Every static read or write method does nothing, or returns false or null, until databaseHandler
 * is set. Upserts run an existence query and then an update or an insert, and the counter is reset
 * when its stored date is not today.
 */
package com.nordezo.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.format.Time;

import com.nordezo.bean.BlockConfig;
import com.nordezo.bean.GlobalConfig;
import com.nordezo.bean.ShowLimit;
import com.nordezo.videoAdControlDemo.Config;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class VideoAggregationInfoDB extends DatabaseHelper {

	private static final String TAG = "VideoAd_AdInfoDB";

	 /**本地缓存线程*/
	private static ConcurrentHashMap<String, DatabaseOperationThread> sThread = new ConcurrentHashMap<String, DatabaseOperationThread>();
	
    /**DB单例*/
    public static DatabaseHandler databaseHandler;
    
	/**
	 * Holds the name passed to super and serves as the key into sThread, so it must be set before
	 * getHandler runs.
	 */
	private String dbFullPath;
	
	/**
	 * checkTable runs only after databaseHandler is assigned, because it does nothing while the
	 * handler is null.
	 */
	public VideoAggregationInfoDB(String name, SQLiteDatabase.CursorFactory factory, int version) {
		super(name, factory, version);
		dbFullPath = name;
		databaseHandler = this.getHandler();
		databaseHandler.getDatabase();
		checkTable();
	}

	/**
	 * Repeated calls return at once once a handler exists. The new object is not kept; only the
	 * handler its constructor publishes stays reachable.
	 */
	public static synchronized void createDB(Context context) {
		if (databaseHandler != null) {
			return;
		}
		new VideoAggregationInfoDB(Config.AD_VIDEO_DATABASE_ROOT_PATH + Config.VIDEO_AGGREGATION_DATABASE, null, Config.DATABASE_VERSION);
	}
	
	@Override
	protected void onCreate(SQLiteDatabase db) {
		try {
			db.execSQL("CREATE TABLE video_aggregation_info_table (blockId VARCHAR NOT NULL, blockIdName VARCHAR, rate VARCHAR, showLimit VARCHAR, configs TEXT, timeStamp VARCHAR)");
			
			db.execSQL("CREATE TABLE shwo_limit_info_table (blockId VARCHAR NOT NULL, impression VARCHAR, year VARCHAR, month VARCHAR, day VARCHAR)");
			
			db.execSQL("CREATE TABLE global_config_table (supportNetworkType VARCHAR NOT NULL, lifeCycle VARCHAR, timeStamp VARCHAR, appkey VARCHAR)");
			
			db.execSQL("CREATE TABLE block_config_table (blockId VARCHAR NOT NULL, blockIdName VARCHAR, rate VARCHAR, showLimit VARCHAR, configs TEXT, timeStamp VARCHAR)");
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	protected void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		if (oldVersion < newVersion) {
			try {
				db.execSQL("DROP TABLE IF EXISTS video_aggregation_info_table");
				db.execSQL("DROP TABLE IF EXISTS shwo_limit_info_table");
				db.execSQL("DROP TABLE IF EXISTS global_config_table");
				db.execSQL("DROP TABLE IF EXISTS block_config_table");
				db.setVersion(newVersion);
			} catch (Exception e) {
				e.printStackTrace();
			}
			onCreate(db);
		}
	}
	
	/**
	 * Checks each table on its own, which repairs a file whose onCreate stopped part-way after an
	 * exception.
	 */
	private void checkTable() {
		if (null != databaseHandler) {
			if (!tableExist("video_aggregation_info_table")) {
				try {
					databaseHandler.execSQL("CREATE TABLE video_aggregation_info_table (blockId VARCHAR NOT NULL, blockIdName VARCHAR, rate VARCHAR, showLimit VARCHAR, configs TEXT, timeStamp VARCHAR)", null);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			if (!tableExist("shwo_limit_info_table")) {
				try {
					databaseHandler.execSQL("CREATE TABLE shwo_limit_info_table (blockId VARCHAR NOT NULL, impression VARCHAR, year VARCHAR, month VARCHAR, day VARCHAR)", null);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			if (!tableExist("global_config_table")) {
				try {
					databaseHandler.execSQL("CREATE TABLE global_config_table (supportNetworkType VARCHAR NOT NULL, lifeCycle VARCHAR, timeStamp VARCHAR, appkey VARCHAR)", null);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			if (!tableExist("block_config_table")) {
				try {
					databaseHandler.execSQL("CREATE TABLE block_config_table (blockId VARCHAR NOT NULL, blockIdName VARCHAR, rate VARCHAR, showLimit VARCHAR, configs TEXT, timeStamp VARCHAR)", null);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Counts sqlite_master entries of type table with the trimmed name. It returns false for a
	 * null handler or name, a query error, or a count of zero.
	 */
	private boolean tableExist(String table) {
        boolean result = false;
        Cursor cursor = null;
        if (null == databaseHandler || null == table) {
            return false;
        }
        try {
            String sql = "SELECT count(*) FROM sqlite_master WHERE type = 'table' AND name = ?";
            cursor = databaseHandler.query(sql, new String[] { table.trim() });
            if (cursor.moveToNext()) {
                int count = cursor.getInt(0);
                if (count > 0) {
                    result = true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }finally{
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }
	
	public DatabaseHandler getHandler() {
		// Holding the class lock means two instances for the same path cannot both start a thread.
		// The thread is started with activeSelf before it is stored and returned as the handler.
		synchronized (VideoAggregationInfoDB.class) {
			DatabaseOperationThread dbThread = sThread.get(dbFullPath);
			if (null == dbThread) {
				dbThread = new DatabaseOperationThread(this);
				dbThread.activeSelf();
				sThread.put(dbFullPath, dbThread);
			}
			return dbThread;
		}
	}
	
	/**
	 * The WHERE clause uses the appkey argument, while the stored appkey value comes from the
	 * bean. An update therefore writes the bean's appkey into the row matched by the argument.
	 */
	public static void insertOrUpdateGlobalConfig(String appkey, GlobalConfig globalConfigBean) {
		if (null != databaseHandler) {
			ContentValues values = new ContentValues();
			values.put("supportNetworkType", globalConfigBean.supportNetworkType);		
			values.put("lifeCycle", globalConfigBean.lifeCycle);		
			values.put("timeStamp", globalConfigBean.timeStamp);			
			values.put("appkey", globalConfigBean.appkey);		
			
			if (queryGlobalConfigIsExist(appkey)) {
				databaseHandler.update("global_config_table", 
						values, "appkey = ?", new String[] { appkey });	
			} else {
				databaseHandler.insert("global_config_table", values);			
			}
		}		
	}
	
	/**
	 * Any query error yields false, so a failed check makes insertOrUpdateGlobalConfig insert
	 * rather than update.
	 */
	public static boolean queryGlobalConfigIsExist(String appkey) {
		boolean isExist = false;
		Cursor cursor = null;
		if (null != databaseHandler) {
			try {
				cursor = databaseHandler.query("SELECT * FROM global_config_table WHERE appkey = ?", new String[] { appkey });
				if (null != cursor && cursor.moveToFirst()) {
					isExist = true;
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (null != cursor) {
					try {
						cursor.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
		
		return isExist;
	}
	
	/**
	 * Returns null when there is no handler, no matching row, or the query fails. Only the first
	 * matching row is read, and the VARCHAR columns are read back with getInt and getLong. If a
	 * read throws after the bean is created, the partly filled bean is still returned.
	 */
	public static GlobalConfig queryGlobalConfig(String appkey) {
		Cursor cursor = null;
		GlobalConfig globalConfigBean = null;

		if (null != databaseHandler) {
			try {
				cursor = databaseHandler.query("SELECT * FROM global_config_table WHERE appkey = ?", new String[] { appkey });
				if (null != cursor && cursor.moveToFirst()) {
					globalConfigBean = new GlobalConfig();
					globalConfigBean.supportNetworkType = cursor.getInt(cursor.getColumnIndex("supportNetworkType"));
					globalConfigBean.lifeCycle = cursor.getLong(cursor.getColumnIndex("lifeCycle"));
					globalConfigBean.timeStamp = cursor.getLong(cursor.getColumnIndex("timeStamp"));	
					globalConfigBean.appkey = cursor.getString(cursor.getColumnIndex("appkey"));
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (null != cursor) {
					try {
						cursor.close();
					} catch (Exception e) {	
						e.printStackTrace();
					}
				}
			}
		}
		return globalConfigBean;
	}
	
	/**
	 * Each entry is checked and written with its own statements, so an exception on one entry
	 * leaves the earlier entries written.
	 */
	public static void insertOrUpdateBlockConfig(List<BlockConfig> blockConfigBeanList) {
		if (null != databaseHandler) {
			
			for (int i =0; i < blockConfigBeanList.size(); i++) {
				ContentValues blockConfigBeanValues = genBlockConfigContentValues(blockConfigBeanList.get(i));
				if (queryBlockConfigIsExist(blockConfigBeanList.get(i).blockId)) {
					databaseHandler.update("block_config_table", 
							blockConfigBeanValues, "blockId = ?", new String[] { blockConfigBeanList.get(i).blockId });	
				} else {
					databaseHandler.insert("block_config_table", blockConfigBeanValues);			
				}
			}
		}
	}
	
	public static boolean queryBlockConfigIsExist(String blockId) {
		boolean isExist = false;
		Cursor cursor = null;
		if (null != databaseHandler) {
			try {
				cursor = databaseHandler.query("SELECT * FROM block_config_table WHERE blockId = ?", new String[] { blockId });
				if ((null != cursor) && (cursor.moveToFirst()) && (null != cursor)) {
					isExist = true;
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (null != cursor) {
					try {
						cursor.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}		
		return isExist;
	}
	
	/**
	 * Returns null without a handler and an empty list when there are no rows. If a read throws
	 * mid-loop, the rows read so far are returned. The configs text is turned back into objects by
	 * decodeConfigs, and timeStamp is not read.
	 */
	public static List<BlockConfig> queryBlockConfigs() {
		Cursor cursor = null;
		List<BlockConfig> blockConfigBeanList = null;
		
		if (null != databaseHandler) {
			blockConfigBeanList = new ArrayList<BlockConfig>();
			try {
				cursor = databaseHandler.query("SELECT * FROM block_config_table", null);
				if (null != cursor && cursor.moveToFirst()) {
					do {
						BlockConfig blockConfigBean = new BlockConfig();					
						blockConfigBean.blockId = cursor.getString(cursor.getColumnIndex("blockId"));
						blockConfigBean.blockIdName = cursor.getString(cursor.getColumnIndex("blockIdName"));			
						blockConfigBean.rate = cursor.getDouble(cursor.getColumnIndex("rate"));		
						blockConfigBean.showLimit = cursor.getInt(cursor.getColumnIndex("showLimit"));
						String configs = cursor.getString(cursor.getColumnIndex("configs"));
						blockConfigBean.decodeConfigs(configs);
						blockConfigBeanList.add(blockConfigBean);
					} while (cursor.moveToNext());
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (null != cursor) {
					try {
						cursor.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
		return blockConfigBeanList;
	}
	
	/**
	 * A null config gives empty ContentValues. timeStamp records the time of this write, not a
	 * bean field. If encodeConfigs throws, the result holds blockId, blockIdName, rate and
	 * showLimit but no configs or timeStamp.
	 */
	private static ContentValues genBlockConfigContentValues(BlockConfig pBlockConfig) {
		ContentValues values = new ContentValues();
		try {		
			if (pBlockConfig != null) {
				values.put("blockId", pBlockConfig.blockId);		
				values.put("blockIdName", pBlockConfig.blockIdName);		
				values.put("rate", Double.valueOf(pBlockConfig.rate));		
				values.put("showLimit", Integer.valueOf(pBlockConfig.showLimit));	
				
				values.put("configs", pBlockConfig.encodeConfigs());		
				
				values.put("timeStamp", Long.valueOf(System.currentTimeMillis()));		
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return values;
	}
	

	/**
	 * Loops over every row for the block and replaces the bean each time, so with duplicate rows
	 * the last one wins. A null or empty impression becomes "0" so that updateShowLimitBean can
	 * parse it.
	 */
	public static ShowLimit queryShowLimit(String ourBlockId) {
		Cursor cursor = null;
		ShowLimit showLimitBean = null;

		if (null != databaseHandler) {
			try {
				cursor = databaseHandler.query("SELECT * FROM shwo_limit_info_table WHERE blockId = ?", new String[] { ourBlockId });
				if (null != cursor && cursor.moveToFirst()) {
					do {
						showLimitBean = new ShowLimit();
						showLimitBean.blockId = cursor.getString(cursor.getColumnIndex("blockId"));		
						showLimitBean.impression = cursor.getString(cursor.getColumnIndex("impression"));	
						if ((showLimitBean.impression == null) || ("".equals(showLimitBean.impression))) {
							showLimitBean.impression = "0";
						}
						showLimitBean.year = cursor.getString(cursor.getColumnIndex("year"));	
						showLimitBean.month = cursor.getString(cursor.getColumnIndex("month"));	
						showLimitBean.day = cursor.getString(cursor.getColumnIndex("day"));	
					} while (cursor.moveToNext());
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (null != cursor) {
					try {
						cursor.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
		return showLimitBean;
	}
	
	/**
	 * Time.month counts from zero, so one is added before storing; March gives 2 + 1 and is stored
	 * as "3". With no row, a row is inserted with impression "0" and today's date.
	 */
	public static void insertShowLimitBean(String ourBlockId) {
		if (null != databaseHandler) {
			ContentValues values = new ContentValues();
			if (!showLimitBeanIsExist(ourBlockId)) {
				Time time = new Time();
				time.setToNow();
				
				values.put("blockId", ourBlockId);		
				values.put("impression", "0");		
				values.put("year", String.valueOf(time.year));		
				values.put("month", String.valueOf(time.month + 1));		
				values.put("day", String.valueOf(time.monthDay));			
				databaseHandler.insert("shwo_limit_info_table", values);			
			} else {
				// Year, then month, then day is compared against today, and any difference resets
				// impression to "0" with today's date. For example, a stored day of "14" read when
				// monthDay is 15 resets the count. If all three match, the row is left unchanged.
				ShowLimit showLimitBean = queryShowLimit(ourBlockId);
				Time time = new Time();
				time.setToNow();
				
				if (showLimitBean != null && Integer.valueOf(showLimitBean.year) != time.year) {
					values.put("blockId", ourBlockId);		
					values.put("impression", "0");		
					values.put("year", String.valueOf(time.year));		
					values.put("month", String.valueOf(time.month + 1));		
					values.put("day", String.valueOf(time.monthDay));
					
					databaseHandler.update("shwo_limit_info_table", 
							values, "blockId = ?", new String[] { ourBlockId });	
				} else if (showLimitBean != null && Integer.valueOf(showLimitBean.month) != (time.month + 1)) {
					values.put("blockId", ourBlockId);		
					values.put("impression", "0");		
					values.put("year", String.valueOf(time.year));		
					values.put("month", String.valueOf(time.month + 1));		
					values.put("day", String.valueOf(time.monthDay));
					
					databaseHandler.update("shwo_limit_info_table", 
							values, "blockId = ?", new String[] { ourBlockId });	
				} else if (Integer.valueOf(showLimitBean.day) != time.monthDay) {
					values.put("blockId", ourBlockId);		
					values.put("impression", "0");		
					values.put("year", String.valueOf(time.year));		
					values.put("month", String.valueOf(time.month + 1));		
					values.put("day", String.valueOf(time.monthDay));
					
					databaseHandler.update("shwo_limit_info_table", 
							values, "blockId = ?", new String[] { ourBlockId });	
				}
			}
		}
	}
	
	/**
	 * Parses impression and adds one, so "4" becomes "5". The date columns are written back
	 * unchanged, so this method never resets the counter; only insertShowLimitBean does.
	 */
	public static void updateShowLimitBean(String ourBlockId) {
		if (null != databaseHandler) {
			ContentValues values = new ContentValues();
			
			if (showLimitBeanIsExist(ourBlockId)) {
				ShowLimit showLimitBean = queryShowLimit(ourBlockId);
				if (showLimitBean != null) {
					showLimitBean.impression = String.valueOf(Integer.valueOf(showLimitBean.impression) + 1);
					
					values.put("blockId", showLimitBean.blockId);		
					values.put("impression", showLimitBean.impression);		
					values.put("year", showLimitBean.year);		
					values.put("month", showLimitBean.month);		
					values.put("day", showLimitBean.day);
					
					databaseHandler.update("shwo_limit_info_table", 
							values, "blockId = ?", new String[] { ourBlockId });	
				}
			} else {
				// With no row, this call only creates a row with impression "0", so the impression
				// it was called for is not counted.
				insertShowLimitBean(ourBlockId);
			}
		}
	}
	
	/**
	 * Existence means the query returned at least one row; a query error gives false, which makes
	 * callers take their insert path.
	 */
	private static boolean showLimitBeanIsExist(String ourBlockId) {
		boolean isExist = false;
		Cursor cursor = null;
		if (null != databaseHandler) {
			try {
				cursor = databaseHandler.query("SELECT * FROM shwo_limit_info_table WHERE blockId = ?", new String[] { ourBlockId });
				if (null != cursor && cursor.moveToFirst()) {
					isExist = true;
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (null != cursor) {
					try {
						cursor.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
		return isExist;
	}
}
