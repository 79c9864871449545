/*
 * Thin access layer over the database held by the DatabaseHelper singleton, plus per-key version
 * numbers kept in the private "data" preferences. Static methods write rows or read a column
 * maximum directly. Instance methods build select statements that begin with where 1=1, so an
 * optional filter can be appended with and, and they hand back the raw Cursor. Table, column,
 * filter and order text are spliced into the SQL as given, and only the args array is bound to ?
 * placeholders. Creating an instance runs init under a lock that every instance shares, and
 * subclasses override init.
 */
package com.galnovio.wonderfie.database;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.text.TextUtils;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.account.DatabaseHelper;
import com.galnovio.wonderfie.log.AppLog;

public class DbAccess
{
    /**
     * Static, so init calls from all instances and subclasses run one at a time.
     */
    private static Object lock = new Object();

    public DbAccess()
    {
        synchronized(DbAccess.lock)
        {
            this.init();
        }
    }

    protected void init()
    {
        //do nothing
    }

    //region Version
    public static void setVersion(int version, String key)
    {
        SharedPreferences.Editor editor = WFApp.getInstance().getSharedPreferences("data", Context.MODE_PRIVATE).edit();
        // For key users the preference name is wf_db_users_version; commit writes it before
        // returning.
        editor.putInt("wf_db_" + key + "_version", version);
        editor.commit();
    }

    public static int getVersion(String key)
    {
        // A version that was never set reads as 0.
        return WFApp.getInstance().getSharedPreferences("data", Context.MODE_PRIVATE).getInt("wf_db_" + key + "_version", 0);
    }
    //endregion

    /**
     * Query the max value
     * @param table Table
     * @param column Column
     */
    @SuppressWarnings("all")
    public static int queryMax(String table, String column)
    {
        int resultId = 0;
        // Table t and column id give select max(id) from t; the result stays 0 when no cursor or
        // no row comes back.
        String sql = "select max("+column+") from " + table;
        Cursor cursor = DatabaseHelper.getInstance().getDatabase().rawQuery(sql, null);
        if (cursor != null)
        {
            if (cursor.moveToFirst())
            {
                resultId = cursor.getInt(0);
            }
            cursor.close();
        }
        return resultId;
    }

    //region Database operation
    /**
     * 查询总行数
     */
    public final int count2(String table, String whereSql, String[] args)
    {
        int c = 0;

        StringBuffer sql = new StringBuffer();
        sql.append("select count(*) from ");
        sql.append(table);
        sql.append(" where 1=1");
        // With whereSql age > ? the statement becomes select count(*) from t where 1=1 and age >
        // ?, with ? filled from args.
        if(!TextUtils.isEmpty(whereSql))
        {
            sql.append(" and ");
            sql.append(whereSql);
        }

        String sqlstr = sql.toString();
        AppLog.error(this.getClass(), sqlstr);
        // query
        Cursor cursor = DatabaseHelper.getInstance().getDatabase().rawQuery(sqlstr, args);

        if(cursor != null)
        {
            if(cursor.moveToFirst())
            {
                c = cursor.getInt(0);
            }
            cursor.close();
        }
        DatabaseHelper.releaseMemory();

        return c;
    }

    public static void insert2(String table, ContentValues values)
    {
        DatabaseHelper.getInstance().getDatabase().insert(table, null, values);
    }

    public static int insertAndGetMax(String table, ContentValues values, boolean isGetMax, String maxColumn)
    {
        DatabaseHelper.getInstance().getDatabase().insert(table, null, values);
        // -1 marks that no maximum was asked for; otherwise the result is the largest maxColumn
        // value after the insert, which for an increasing id column is the new row's id.
        int max = -1;
        if(isGetMax)
        {
            max = queryMax(table, maxColumn);
        }
        return max;
    }

    public static void replace2(String table, ContentValues values)
    {
        // SQLiteDatabase.replace removes a row that clashes on a unique constraint and then
        // inserts the new values.
        DatabaseHelper.getInstance().getDatabase().replace(table, null, values);
    }

    public static void update2(String	table, ContentValues values, String where, String[] args)
    {
        DatabaseHelper.getInstance().getDatabase().update(table, values, where, args);
    }

    public static void delete2(String table, String where, String[] args)
    {
        DatabaseHelper.getInstance().getDatabase().delete(table, where, args);
    }

    /**
     * @param columns Columns
     * @param where Where sql
     * @param args Where arr args
     */
    public final Cursor query(String table, String columns, String where, String[] args)
    {
        StringBuffer sql = new StringBuffer();
        sql.append("select ");
        sql.append(columns);
        sql.append(" from ");
        sql.append(table);
        sql.append(" where 1=1");
        if(!TextUtils.isEmpty(where))
        {
            sql.append(" and ");
            sql.append(where);
        }

        AppLog.error(this.getClass(), sql.toString());
        // The caller owns the returned cursor and must close it.
        return DatabaseHelper.getInstance().getDatabase().rawQuery(sql.toString(), args);
    }

    public final Cursor queryOrdered(String table, String columns, String where, String[] args, String orderBy)
    {
        StringBuffer sql = new StringBuffer();
        sql.append("select ");
        sql.append(columns);
        sql.append(" from ");
        sql.append(table);
        sql.append(" where 1=1");
        if(!TextUtils.isEmpty(where))
        {
            sql.append(" and ");
            sql.append(where);
        }
        // Ordering goes after the filter, e.g. where x=? and order id desc give where 1=1 and x=?
        // order by id desc.
        if(!TextUtils.isEmpty(orderBy))
        {
            sql.append(" order by ");
            sql.append(orderBy);
        }

        AppLog.error(this.getClass(), sql.toString());
        return DatabaseHelper.getInstance().getDatabase().rawQuery(sql.toString(), args);
    }

    public final void execSql(String query)
    {
        DatabaseHelper.getInstance().getDatabase().execSQL(query);
        // Logged only after execSQL returns, so a statement that throws is not logged.
        AppLog.error(this.getClass(), query);
    }
    //endregion
}
