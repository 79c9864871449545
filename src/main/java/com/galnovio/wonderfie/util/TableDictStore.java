/*
 * Keeps app tables in step with a JSON description of their columns, recording each table's column
 * list and version in a table_dict bookkeeping table. syncTables walks the description. For a
 * table that is new to table_dict or has a higher version, it calls ensureTable, which either
 * creates the table or migrates it against the column list last stored in table_dict. Migration
 * adds new columns with ALTER TABLE. When the primary-key entry changes or appears, it instead
 * rebuilds the table by copying through a temporary table. Each column entry is an array of name,
 * type and default, or the pair "primary key" and its column list.
 */
package com.galnovio.wonderfie.util;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.galnovio.wonderfie.account.DatabaseHelper;
import com.galnovio.wonderfie.log.AppLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @title       数据表字典存储
 * @description 本类实现根据数据表字段字典进行数据库的合并，主要在表数据变更时使用，动态合并表字段<p/>
 */
public final class TableDictStore {

    private SQLiteDatabase database;
    
    private static TableDictStore instance;
    
    /**
     * Creates table_dict (one row per table: the column list as JSON text, plus a version) and
     * index_dict when they are missing, so the rest of the class can assume table_dict exists.
     */
    private TableDictStore() {
        if (database == null) {
            database = DatabaseHelper.getInstance().getDatabase();
        }

    	// create table table_dict if not exists
        if (!DatabaseHelper.hasTable(database, "table_dict")) {
            StringBuffer data_buf = new StringBuffer();
            data_buf.append("CREATE TABLE table_dict (");
            data_buf.append("tableName varchar not null default '',");
            data_buf.append("data text not null default '',");
            data_buf.append("version int not null default 0,");
            data_buf.append("primary key(tableName)");
            data_buf.append(");");
            database.execSQL(data_buf.toString());
        }

    	// create table index_dict if not exists
        if (!DatabaseHelper.hasTable(database, "index_dict")) {
            StringBuffer data_buf = new StringBuffer();
            data_buf.append("CREATE TABLE index_dict (");
            data_buf.append("indexName varchar not null default '',");
            data_buf.append("tableName varchar not null default '',");
            data_buf.append("columns varchar not null default '',");
            data_buf.append("version int not null default 0,");
            data_buf.append("primary key(tableName)");
            data_buf.append(");");
            database.execSQL(data_buf.toString());
        }	
    }
    
    public static TableDictStore getInstance() {
        if (instance == null) {
            instance = new TableDictStore();
        }
        return instance;
    }
    
    /**
     * Clears the cached database and the shared instance, so the next getInstance builds a new
     * store that fetches the database again from DatabaseHelper; an instance still held after this
     * call has no database.
     */
    public final void reset() {
    	database = null;
    	instance = null;
    }
    
    /**
     * load column name and column type for table
     * 
     * @param tablename
     * @return columns, empty if none stored
     */
    private List<List<String>> loadColumns(String tablename) {
        // Returns the column list last stored in table_dict for the table. The list stays empty
        // when there is no row or when reading or parsing fails, and migrateTable then treats
        // every incoming column as new.
        List<List<String>> columns = new ArrayList<List<String>>();

        StringBuffer sBuf = new StringBuffer();
        sBuf.append("select data from table_dict where tableName=?");
        try {
            Cursor cursor = database.rawQuery(sBuf.toString(), new String[] { String.valueOf(tablename) });
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    String data = cursor.getString(0);
                    JSONArray columnList = new JSONArray(data);
                    columns = parseColumns(columnList);
                }
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return columns;
    }
    
    /**
     * Turns a JSON array of arrays into lists of strings, one inner list per column entry. A null
     * array gives an empty list, and an element that is not itself an array throws JSONException.
     */
    private static List<List<String>> parseColumns(JSONArray columnList)
            throws JSONException {
        List<List<String>> columns = new ArrayList<List<String>>();
        if (columnList != null) {
            for (int i = 0; i < columnList.length(); i++) {
                JSONArray column = columnList.getJSONArray(i);
                List<String> containList = new ArrayList<String>();
                for (int m = 0; m < column.length(); m++) {
                    containList.add(column.getString(m));
                }
                columns.add(containList);
            }
        }
        return columns;
    }
    
    /**
     * apply the given table dict and update tables whose data version changes
     * 
     * @param strTableDict
     */
    public final void syncTables(String strTableDict) {
        // An empty or null description does nothing. A top-level parse error ends the whole sync,
        // while an error in one entry is caught below and only that table is skipped.
        try {
            if (TextUtils.isEmpty(strTableDict)) {
                return;
            }
            JSONArray tables_list = new JSONArray(strTableDict);
            for (int i = 0; i < tables_list.length(); i++) {
                String tableJson = tables_list.get(i).toString(); // 取出JSONArray中对应位置的值并转换成json
                try {

                    JSONObject table_info = new JSONObject(tableJson);

                    String tablename = CommonUtils.optString(table_info, "tableName", null);
                    String version = CommonUtils.optString(table_info, "version", null);
                    JSONArray columnJsonArr = CommonUtils.optJSONArray(table_info, "columns");
                    // data keeps the columns value as text, which loadColumns later parses back
                    // into lists.
                    String data = CommonUtils.optString(table_info, "columns", null);
                    
                    List<List<String>> columns = parseColumns(columnJsonArr);
                    
                    StringBuffer sBuf = new StringBuffer();
                    sBuf.append("select version from table_dict where tableName=?");
                    Cursor cursor = null;
                    try {
                        cursor = database.rawQuery(sBuf.toString(), new String[] { String.valueOf(tablename) });
                        if (cursor != null) {
                            // No row yet means the dictionary does not know the table. The table
                            // is created or migrated first and only then is the row inserted, so a
                            // failure in ensureTable leaves no row and the next sync tries again.
                            if (cursor.getCount() == 0) {
                                AppLog.warn(getClass(), "1111");
                                ensureTable(tablename, columns);
                                sBuf.setLength(0);
                                sBuf.append(
                                        "insert into table_dict(tableName,data,version) values(?,?,?)")
                                            .toString(); 
                                Object[] insertArgs = { tablename, data,
                                        version };
                                database.execSQL(sBuf.toString(), insertArgs);

                            } else {
                                if (cursor.moveToFirst()) {
                                    int map_version = cursor.getInt(0);
                                    // Versions are compared as integers. A stored 3 with an
                                    // incoming "4" migrates the table and updates the row, while
                                    // an incoming "3" or "2" changes nothing. A missing or
                                    // non-numeric version throws, and the entry is skipped.
                                    if (map_version < Integer.valueOf(version)) {
                                        // ensureTable must run before the row is updated, because
                                        // migrateTable reads the old column list from table_dict
                                        // to find what changed.
                                        ensureTable(tablename, columns);
                                        sBuf.setLength(0);
                                        sBuf.append(
                                                "update table_dict set data=?,version=? where tableName=?")
                                                    .toString();
                                        Object[] updateArgs = { data, version,
                                                tablename }; 
                                        database.execSQL(sBuf.toString(),
                                                updateArgs);
                                    } else {
                                        // version is latest, no need update
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        if (cursor != null) {
                            cursor.close();
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }
    
    private void ensureTable(String tableName, List<List<String>> columns) {
        if (!DatabaseHelper.hasTable(database, tableName)) {
            createTable(tableName, columns);
        } else {
            migrateTable(tableName, columns);
        }
    }

    
    private void createTable(String mTableName, List<List<String>> columnsJsonArray) {
        // An empty column list creates nothing, and syncTables still records the dictionary row.
        if (columnsJsonArray.size() == 0) {
            return;
        }
        StringBuffer data_buf = new StringBuffer();
        data_buf.append("CREATE TABLE " + mTableName + " (");
        for (int i = 0; i < columnsJsonArray.size(); i++) {
            // Entries are read by position. For example,
            // [["id","integer","0"],["name","varchar","''"],["primary key","id"]] builds CREATE
            // TABLE t (id integer not null default 0,name varchar not null default '', primary
            // key(id));
            String primary_key = columnsJsonArray.get(i).get(0).trim();
            if (primary_key.equals("primary key")) {
                data_buf.append(" primary key(" + columnsJsonArray.get(i).get(1).toString() + ")");
            } else {
                String attribute = columnsJsonArray.get(i).get(1)
                        .toUpperCase();
                // A type of AUTOINCREMENT, in any letter case, turns the column into an integer
                // PRIMARY KEY with no default, so that entry needs no third element.
                if (attribute.equals("AUTOINCREMENT")) {
                    data_buf.append(columnsJsonArray.get(i).get(0).toString());
                    data_buf.append("  integer PRIMARY KEY ");
                } else {
                    data_buf.append(columnsJsonArray.get(i).get(0).toString());
                    data_buf.append(" ");
                    data_buf.append(columnsJsonArray.get(i).get(1).toString());
                    data_buf.append(" not null default ");
                    data_buf.append(columnsJsonArray.get(i).get(2).toString());
                }
                // A comma follows every ordinary column except the last entry, and none follows
                // the primary key entry, so the primary key entry must come last or the next
                // column would run straight on after it.
                if (i != columnsJsonArray.size() - 1) {
                    data_buf.append(",");
                }
            }
        }
        data_buf.append(");");
        database.execSQL(data_buf.toString());
    }


    /**
     * Migrate table
     * 
     * @param tableName
     * @param columnsJsonArray
     */
    private void migrateTable(String tableName, List<List<String>> columnsJsonArray) {
        // Incoming entries are matched to stored ones by their first element. The "primary key"
        // entry is therefore matched to the stored key entry, and a changed key column list counts
        // as a changed type.
        List<List<String>> oColumns = loadColumns(tableName);
        List<List<String>> newColumns = new ArrayList<List<String>>();
        List<List<String>> oTypeColumns = new ArrayList<List<String>>();
        List<List<String>> removeColumns = new ArrayList<List<String>>();

        boolean isAppend = true;

        for (int i = 0; i < columnsJsonArray.size(); i++) {
            for (int k = 0; k < oColumns.size(); k++) {
                if (columnsJsonArray.get(i).get(0).equals(oColumns.get(k).get(0))) {
                    isAppend = false;
                    if (!columnsJsonArray.get(i).get(1)
                            .equals(oColumns.get(k).get(1))) {
                        oTypeColumns.add(columnsJsonArray.get(i));
                    }
                    break;
                }
            }
            if (isAppend) {
                newColumns.add(columnsJsonArray.get(i));
            }
            isAppend = true;
        }

        boolean removecolumn = true;
        for (int k = 0; k < oColumns.size(); k++) {
            for (int i = 0; i < columnsJsonArray.size(); i++) {
                if (oColumns.get(k).get(0).equals(columnsJsonArray.get(i).get(0))) {
                    removecolumn = false;
                    break;
                }
            }
            if (removecolumn) {
                removeColumns.add(oColumns.get(k));
            }
            removecolumn = true;
        }

        // Of the changed entries, only a primary key entry is acted on, by rebuilding the table.
        if (oTypeColumns.size() > 0) {
            for (int k = 0; k < oTypeColumns.size(); k++) {
                String attr = oTypeColumns.get(k).get(0).trim();
                if (attr.equals("primary key")) {
                    recreateTable(tableName, columnsJsonArray);
                    return;
                }
            }
        }

        if (newColumns.size() > 0) {
            for (int k = 0; k < newColumns.size(); k++) {
                StringBuffer data_buf = new StringBuffer();
                String attr = newColumns.get(k).get(0).trim();
                // A newly appearing primary key entry also forces a rebuild, and the return skips
                // the remaining new columns, which the rebuilt table already defines.
                if (attr.equals("primary key")) {
                    recreateTable(tableName, columnsJsonArray);
                    return;
                } else {
                    // SQLite only adds a NOT NULL column when it has a non-null default, so the
                    // third element is required here. For example, a new ["name","varchar","''"]
                    // runs: alter table t add name varchar  not null default ''
                    data_buf.append("alter table " + tableName + " add ");
                    data_buf.append(newColumns.get(k).get(0) + " ");
                    data_buf.append(newColumns.get(k).get(1) + " ");
                    data_buf.append(" not null default "
                            + newColumns.get(k).get(2));
                    database.execSQL(data_buf.toString());
                }

            }
        }
    }

    /**
     * Recreate table
     * 
     * @param mTableName
     * @param columnsJsonArray
     */
    private void recreateTable(String mTableName, List<List<String>> columnsJsonArray) {
        // Copies only columns that appear in both the incoming list and the stored list, skipping
        // the key entry. Each name is prefixed with a comma, and deleteCharAt drops the first one.
        // With no shared column the buffer is empty, so deleteCharAt throws before the rename and
        // the table keeps its name.
        List<List<String>> oColumns = loadColumns(mTableName);
        StringBuffer columnNames = new StringBuffer();
        for (int i = 0; i < columnsJsonArray.size(); i++) {
            String primary_key = columnsJsonArray.get(i).get(0);
            boolean existed = false;
            for (int k = 0; k < oColumns.size(); k++) {
                if (oColumns.get(k).get(0).equals(primary_key)) {
                    existed = true;
                    break;
                }
            }
            if (existed && !primary_key.equalsIgnoreCase("primary key")) {
                columnNames.append(",");
                columnNames.append(columnsJsonArray.get(i).get(0));
            }
        }
        columnNames.deleteCharAt(0);

        // The old table is renamed to a random temporary name, the new definition is created under
        // the original name, the shared columns are copied across, and then the temporary table is
        // dropped. The rename must come first so the name is free for createTable.
        String temp_table = "DbDictTemp" + (new Random().nextInt(999999));
        StringBuffer data_buf = new StringBuffer();
        data_buf.append("alter table " + mTableName + " rename to "
                + temp_table);
        database.execSQL(data_buf.toString());

        createTable(mTableName, columnsJsonArray);

        data_buf.setLength(0);
        data_buf.append("insert into " + mTableName + " (" + columnNames.toString()
                + ") select " + columnNames.toString() + " from " + temp_table);
        database.execSQL(data_buf.toString());
        data_buf.setLength(0);
        // Data in columns left out of the new list is dropped along with the temporary table.
        data_buf.append("drop table ".concat(temp_table));
        database.execSQL(data_buf.toString());
    }
}
