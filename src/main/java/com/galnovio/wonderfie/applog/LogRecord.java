/*
 * Maps rows of the applog_mstr table to objects. Constructing any instance creates the table if it
 * is absent, so callers make one before touching the table. loadAll reads every row into new
 * instances that carry their sequence number, and delete removes the row with that number. Each
 * instance holds its own lock around its database work.
 */
package com.galnovio.wonderfie.applog;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.galnovio.wonderfie.account.DatabaseHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public final class LogRecord {
	private String category;
	private String op;
	private String nbr;
	private String ref;
	/**
	 * The row id from applog_seq. Only loadAll sets it, so a record built any other way keeps 0.
	 */
	private int seq;
	
	/**
	 * Package-visible so that AppLog can hold this lock around its insert.
	 */
	final Lock lock = new ReentrantLock();
	
	public LogRecord() {
		SQLiteDatabase database = DatabaseHelper.getInstance().getDatabase();
		if (!DatabaseHelper.hasTable(database, "applog_mstr")) {
			StringBuffer sb = new StringBuffer();
			sb.append("create table applog_mstr(");
			sb.append("applog_seq INTEGER PRIMARY KEY AUTOINCREMENT,");
			sb.append("applog_cg varchar(50) NOT NULL default '',");
			sb.append("applog_op varchar(50) NOT NULL default '',");
			sb.append("applog_nbr varchar(50) NOT NULL default '',");
			sb.append("applog_ref varchar(50) NOT NULL default ''");
			sb.append(")");
			String sql = sb.toString();
			database.execSQL(sql);
			DatabaseHelper.releaseMemory();
		}
	}
	
	/**
	 * Returns null, not an empty list, when the table has no rows or the query throws, so callers
	 * must check for null.
	 */
	public List<LogRecord> loadAll() {
        List<LogRecord> applogs = null;
        lock.lock();
        Cursor cursor = null;
        try {
            StringBuffer sb = new StringBuffer();
			sb.append("select * from applog_mstr");
            cursor = DatabaseHelper.getInstance().getDatabase().rawQuery(sb.toString(), null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                	applogs = new ArrayList<LogRecord>();
                    do {
                    	// Each row builds a new record, which repeats the table-existence check.
                    	LogRecord applog = new LogRecord();
                    	applog.seq = cursor.getInt(cursor.getColumnIndex("applog_seq"));
                    	applog.category = cursor.getString(cursor.getColumnIndex("applog_cg"));
                    	applog.nbr = cursor.getString(cursor.getColumnIndex("applog_nbr"));
                    	applog.op = cursor.getString(cursor.getColumnIndex("applog_op"));
                    	applog.ref = cursor.getString(cursor.getColumnIndex("applog_ref"));
                    	applogs.add(applog);
                    } while (cursor.moveToNext());
                }
                cursor.close();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            lock.unlock();
        }
        DatabaseHelper.releaseMemory();
        return applogs;
    }
	
	/**
	 * Removes only the row whose applog_seq equals this record's seq. Errors are printed and
	 * swallowed.
	 */
	public void delete() {
        lock.lock();
        try {
            StringBuffer sb = new StringBuffer();
            sb.append("delete from applog_mstr where applog_seq=");
            sb.append(seq);
            DatabaseHelper.getInstance().getDatabase().execSQL(sb.toString());
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            lock.unlock();
        }
        DatabaseHelper.releaseMemory();
    }

	public String getCategory() {
		return category;
	}

	public String getOp() {
		return op;
	}

	public String getNbr() {
		return nbr;
	}

	public String getRef() {
		return ref;
	}

}
