/*
 * Hands out one lazily opened, app-private SQLite database named "local.db", plus helpers that
 * check whether a table exists and free SQLite memory. The holder class builds the singleton on
 * the first getInstance call. getDatabase is synchronized, so concurrent first calls open the file
 * only once.
 */
package com.galnovio.wonderfie.account;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.log.AppLog;

public class DatabaseHelper
{
    private static final class InstanceHolder {
		private static final DatabaseHelper instance = new DatabaseHelper();
	}
	
	public static DatabaseHelper getInstance() {
        return InstanceHolder.instance;
    }
	
	private DatabaseHelper()
	{
		
	}

	private SQLiteDatabase database;
	public final synchronized SQLiteDatabase getDatabase()
	{
		if (database == null)
		{
			database = WFApp.getInstance().openOrCreateDatabase("local.db", Context.MODE_PRIVATE, null);
		}
		
		return database;
	}
	
    public static boolean hasTable(SQLiteDatabase db, String table) {
		boolean hasTable = false;
		// The table name is bound as a parameter; the count is 0 or 1, and the result is logged
		// either way.
		Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM sqlite_master where type='table' and name=?", new String[] { table });
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                if (cursor.getInt(0) > 0) {
                	hasTable = true;
                    AppLog.warn(DatabaseHelper.class, "has table:" + String.valueOf(table));
                }
            }
            cursor.close();
        }
        if (!hasTable) {
            AppLog.warn(DatabaseHelper.class, "no table:" + String.valueOf(table));
        }
        return hasTable;
	}

	public static int releaseMemory()
	{
		// Returns the number of bytes SQLite freed.
		return SQLiteDatabase.releaseMemory();
	}
    
}
