/*
 * Caches server responses in the app's SQLite database through DatabaseHelper, scoped by the
 * class-wide entity id and tagged with a plugin and cache-type pair. Rows in cp_dict hold a column
 * dictionary per plugin and type. When one exists, list rows go into a generated per-type table;
 * otherwise they are stored as JSON text in cp_list_cache. Each list request is a row in
 * cp_list_request_mstr, linked in display order to its cached rows through cp_list_requestd_det,
 * while single detail responses live in cp_detail_cache keyed by uniqueRequest. Every public
 * method runs under the instance lock, catches its exceptions and falls back to an empty string,
 * false or an empty list. Expiry values are epoch seconds, and two prune methods remove unlinked
 * rows and stale temporary lists.
 */
package com.galnovio.wonderfie.cache;

import android.database.Cursor;
import android.text.TextUtils;

import com.galnovio.wonderfie.account.DatabaseHelper;
import com.galnovio.wonderfie.log.AppLog;
import com.galnovio.wonderfie.member.MemberSession;
import com.galnovio.wonderfie.util.CommonUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * WonderFie-Cache
 */
public final class ResponseCache {
    /**
     * Column names for single-column reads; expireColumn and tickColumn are passed to
     * queryDetailColumn and queryListColumn below.
     */
    public static String keyColumn = "key";
    public static String dataColumn = "data";
    public static String tickColumn = "tick";
    public static String expireColumn = "expire";
    /**
     * The lock is reentrant because locked methods call other locked methods on the same thread,
     * for example saveList reaching getDictValue through ensureListTable and getDict.
     */
    final Lock lock = new ReentrantLock();
    /**
     * This field is class-wide, so every instance reads the same value, and each constructor call
     * overwrites it with the id it was given.
     */
    private static int entityId;
    private static ResponseCache instance;
    /**
     * Map from entity id to its instance, filled lazily by getInstance.
     */
    private static Map<Integer, ResponseCache> instances;

    /**
     * Besides building the instance, this sets the shared entityId, so creating any instance
     * changes the id that all instances use in their SQL.
     */
    private ResponseCache(int entityId) {
        super();
        ResponseCache.entityId = entityId;
    }

    /**
     * This looks up the instance for the current class-wide entityId, which is zero until a
     * constructor sets it, and creates and registers one on first use. Being synchronized, two
     * threads can't each create an instance for the same id.
     */
    public static final synchronized ResponseCache getInstance() {
        int tempEntityId = entityId;
        // This static field is filled on the first call, but the value returned comes from the map
        // lookup below, where a local variable of the same name hides it.
        if (instance == null) {
            instance = new ResponseCache(tempEntityId);
        }
        if (instances == null) {
            instances = new HashMap<Integer, ResponseCache>();
        }
        // A hit returns the registered instance, so repeated calls with the same entityId share
        // one lock.
        ResponseCache instance = instances.get(tempEntityId);
        if (instance == null) {
            instance = new ResponseCache(tempEntityId);
            if (instances == null) {
                instances = new HashMap<Integer, ResponseCache>();
            }
            instances.put(tempEntityId, instance);
        }
        return instance;
    }

    /**
     * This turns a lifetime in seconds into an absolute epoch-second expiry. For example, a clock
     * at 1,000,000 seconds and exp 300 give 1,000,300; exp 0 gives the current second, which
     * isExpired already treats as expired.
     */
    private static long expireTime(long exp) {
        return System.currentTimeMillis() / 1000 + exp;
    }

    /**
     * This stores the dictionary for a plugin and type from a server JSON object. Missing fields
     * become empty strings, and the "columns" text goes into the data column, which getDict later
     * parses as a JSON array of column descriptors. With SQLite's replace into, a row that clashes
     * with a unique constraint is replaced rather than duplicated.
     */
    public final void saveDict(JSONObject data, String plugin, String cacheType) {
        this.lock.lock();
        try {
            String version = CommonUtils.optString(data, "version", "");
            String dicts = CommonUtils.optString(data, "columns", "");
            String isDetail = CommonUtils.optString(data, "isDetail", "");
            String loginRequired = CommonUtils.optString(data, "loginRequired",
                    "");
            String isIncrement = CommonUtils.optString(data, "isIncrement", "");

            // The order of the bind values must match the column list in the statement below, one
            // value per placeholder.
            Object[] bindArgs = new Object[]{entityId, plugin, cacheType,
                    dicts, version, isDetail, loginRequired, isIncrement};
            DatabaseHelper instance = DatabaseHelper.getInstance();
            instance.getDatabase().execSQL(
                    "replace into cp_dict(entityId,plugin,cacheType,data,version,"
                            + "isDetail,loginRequired,isIncrement) values(?,?,?,?,?,?,?,?)",
                    bindArgs);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            this.lock.unlock();
        }
    }

    /**
     * This stores one detail response. exp is a lifetime in seconds: it becomes an absolute
     * expiry, and temporaryYn flags it when it is under 600. memberId comes from the session and
     * is "0" with no user.
     */
    public final void saveDetail(String uniqueRequest, String plugin,
                                 String cacheType, int key, String data, long exp, long tick) {
        this.lock.lock();
        int temporaryYn = temporaryYn(exp);
        long expire = expireTime(exp);
        try {
            Object[] bindArgs = new Object[]{uniqueRequest, entityId,
                    getMemberId(), plugin, cacheType, key, data, expire, tick,
                    temporaryYn};
            DatabaseHelper instance = DatabaseHelper.getInstance();
            String str = "replace into cp_detail_cache (uniqueRequest,entityId,memberId,"
                    + "plugin,cacheType,key,data,expire,tick,temporaryYn)"
                    + " values(?,?,?,?,?,?,?,?,?,?)";
            instance.getDatabase().execSQL(str, bindArgs);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            this.lock.unlock();
        }
    }

    /**
     * This records the list request for uniqueRequest and links each element of data to it in
     * order. If the request row exists and first is false, its metadata is refreshed and its old
     * links are removed, so the list is rebuilt. If it exists and first is true, nothing is
     * refreshed and the new rows are linked after the existing ones. If it is missing, it is
     * inserted. Rows go into the typed table when a dictionary exists, otherwise into
     * cp_list_cache.
     */
    public final void saveList(String uniqueRequest, String plugin,
                               String cacheType, JSONArray data, long exp, long tick,
                               boolean first) {
        this.lock.lock();
        int temporaryYn = temporaryYn(exp);
        long expire = expireTime(exp);
        try {
            int masterSeq = 0;
            // String.valueOf turns a null uniqueRequest into the text "null", so a null request
            // matches a row stored under that text rather than failing. The other lookups in this
            // class bind their arguments the same way.
            Cursor cursor = DatabaseHelper
                    .getInstance()
                    .getDatabase()
                    .rawQuery(
                            "select req from cp_list_request_mstr where uniqueRequest=?",
                            new String[]{String.valueOf(uniqueRequest)});
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    int seq = cursor.getInt(cursor
                            .getColumnIndex("req"));
                    // Only a request that isn't on its first page is rebuilt: its expiry, tick and
                    // temporary flag are updated, and every link to cached rows is dropped before
                    // the loop below adds the new ones.
                    if (!first) {
                        Object[] bindArgs = new Object[]{plugin, cacheType,
                                expire, tick, temporaryYn, uniqueRequest};
                        DatabaseHelper
                                .getInstance()
                                .getDatabase()
                                .execSQL(
                                        "update cp_list_request_mstr set plugin=?,cacheType=?,"
                                                + "expire=?,tick=?,temporaryYn=? where uniqueRequest=?",
                                        bindArgs);
                        DatabaseHelper
                                .getInstance()
                                .getDatabase()
                                .execSQL(
                                        "delete from cp_list_requestd_det where request_seq="
                                                + seq);
                    }
                    masterSeq = seq;
                } else {
                    // On a first page for a new request, the stored expiry and tick are overridden
                    // with 999 and 0 instead of the values computed from exp and the tick
                    // argument.
                    if (first) {
                        expire = 999;
                        tick = 0;
                    }
                    Object[] bindArgs = new Object[]{uniqueRequest, entityId,
                            plugin, cacheType, expire, tick, temporaryYn};
                    DatabaseHelper
                            .getInstance()
                            .getDatabase()
                            .execSQL(
                                    "insert into cp_list_request_mstr (uniqueRequest,entityId,"
                                            + "plugin,cacheType,expire,tick,temporaryYn)"
                                            + " values(?,?,?,?,?,?,?)",
                                    bindArgs);

                    // execSQL returns no generated id, so the new row is read back to get its req
                    // value; if that lookup finds nothing, masterSeq stays 0.
                    Cursor masterCursor = DatabaseHelper
                            .getInstance()
                            .getDatabase()
                            .rawQuery(
                                    "select req from cp_list_request_mstr where uniqueRequest=?",
                                    new String[]{String.valueOf(uniqueRequest)});

                    if (masterCursor != null) {
                        if (masterCursor.moveToFirst()) {
                            masterSeq = masterCursor
                                    .getInt(masterCursor
                                            .getColumnIndex("req"));
                        }
                        masterCursor.close();
                    }
                }
                cursor.close();
            }

            AppLog.info(getClass(), "data:" + data);

            // A null or empty array leaves only the request row changed; in the rebuild case it
            // now has no links.
            if (data != null && data.length() != 0) {
                int length = data.length();
                // order counts every element, including those whose link already exists, so the
                // stored list_order values follow array positions.
                int order = 0;
                for (int i = 0; i < length; i++) {
                    JSONObject jsonObject = data.getJSONObject(i);
                    int seq = 0;

                    // This is called once per element, creates the typed table on first use, and
                    // returns null when the plugin and type have no dictionary.
                    String tableName = ensureListTable(cacheType, plugin);
                    if (!TextUtils.isEmpty(tableName)) {
                        // In the typed table the row's own key serves as its link id.
                        seq = saveListRow(jsonObject,
                                getDict(cacheType, plugin), tick, tableName);
                    } else {
                        // A missing "key" is stored as 0, so several elements without keys
                        // overwrite one another.
                        int key = CommonUtils.optInt(jsonObject, "key", 0);
                        String values = CommonUtils.optString(jsonObject, "data",
                                "");
                        Object[] bindArgs = new Object[]{entityId,
                                getMemberId(), plugin, cacheType, key, values,
                                tick};
                        DatabaseHelper
                                .getInstance()
                                .getDatabase()
                                .execSQL(
                                        "replace into cp_list_cache (entityId,memberId,plugin,"
                                                + "cacheType,key,data,tick) values(?,?,?,?,?,?,?)",
                                        bindArgs);
                        // The generated seq of the stored row becomes the link id; if it can't be
                        // found, seq stays 0.
                        Cursor rowCursor = DatabaseHelper
                                .getInstance()
                                .getDatabase()
                                .rawQuery(
                                        "select seq from cp_list_cache where entityId="
                                                + entityId
                                                + " and plugin=? and cacheType=? and key="
                                                + key,
                                        new String[]{String.valueOf(plugin),
                                                String.valueOf(cacheType)});

                        if (rowCursor != null) {
                            if (rowCursor.moveToFirst()) {
                                seq = rowCursor
                                        .getInt(rowCursor
                                                .getColumnIndex("seq"));
                            }
                            rowCursor.close();
                        }
                    }
                    String sql = String
                            .format("select * from cp_list_requestd_det where request_seq=%1$d and cache_seq=%2$d",
                                    masterSeq, seq);
                    Cursor detailCursor = DatabaseHelper.getInstance().getDatabase()
                            .rawQuery(sql, null);
                    if (detailCursor != null) {
                        // A link is added only when it doesn't exist yet, so duplicate keys link
                        // once at their first position. For example, keys 5, 7, 5 produce links
                        // (5, 0) and (7, 1), and the third element's order 2 is dropped.
                        if (!detailCursor.moveToFirst()) {
                            Object[] bindArgs = new Object[]{masterSeq, seq,
                                    order};
                            DatabaseHelper
                                    .getInstance()
                                    .getDatabase()
                                    .execSQL(
                                            "insert into cp_list_requestd_det (request_seq,"
                                                    + "cache_seq,list_order) values(?,?,?)",
                                            bindArgs);
                        }
                        detailCursor.close();
                    }
                    order++;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            this.lock.unlock();
        }
    }

    /**
     * This writes one row into the typed table and returns its "key", default 0, even when the
     * write fails. The column names come from element 0 of each dictionary entry, and the values
     * come from the row's "data" JSON array by position. For a dictionary ["title",…] and
     * ["price",…] the statement is: replace into tbl (entityId,memberId,key,"title","price",tick)
     * values (E,'M',K,?,?,T). entityId, memberId, key and tick are written into the SQL text; the
     * data values are bound.
     */
    private int saveListRow(JSONObject rowObj, JSONArray dictArray, long tick,
                            String tableName) {
        int key = CommonUtils.optInt(rowObj, "key", 0);
        try {
            String data = CommonUtils.optString(rowObj, "data", "");

            StringBuffer sbf = new StringBuffer();
            sbf.append(String.format(
                    "replace into %1$s (entityId,memberId,key,", tableName));
            StringBuffer sbfValues = new StringBuffer();
            sbfValues.append(String.format(
                    " values (%1$d,'%2$s',%3$d,", entityId, getMemberId(),
                    key));

            // The "data" field must be JSON array text with at least one value per dictionary
            // entry; otherwise the lookup throws, the catch below prints it, and no row is
            // written.
            JSONArray dataJsonArray = new JSONArray(data);
            int length = dictArray.length();
            Object[] objData = new Object[length];
            for (int index = 0; index < length; index++) {
                // Element 0 of each descriptor must be a string, or the cast throws and the row is
                // skipped.
                sbf.append(quoteIdentifier((String) dictArray.getJSONArray(index).get(0)) + ",");
                sbfValues.append("?,");
                objData[index] = dataJsonArray.get(index);
            }
            sbf.append("tick)");
            sbfValues.append(tick + ")");
            sbf.append(sbfValues);
            AppLog.info(this.getClass(), sbf.toString());
            DatabaseHelper.getInstance().getDatabase()
                    .execSQL(sbf.toString(), objData);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return key;
    }

    /**
     * This expires every list request of the plugin and type for the current entity at once. Their
     * expiry becomes the current second, which isListExpired treats as expired.
     */
    public final void expireList(String plugin, String cacheType) {
        this.updateExpireByPlugin("cp_list_request_mstr", plugin,
                cacheType);
    }

    /**
     * This applies the same immediate expiry to every detail row of the plugin and type for the
     * current entity.
     */
    public final void expireDetail(String plugin, String cacheType) {
        this.updateExpireByPlugin("cp_detail_cache", plugin, cacheType);
    }

    /**
     * This gives one list request a new lifetime of exp seconds from now and recomputes its
     * temporary flag.
     */
    public final void expireListByRequest(long exp, String uniqueRequest) {
        this.updateExpire("cp_list_request_mstr", exp, uniqueRequest);
    }

    /**
     * This gives one detail row a new lifetime of exp seconds from now, matched by uniqueRequest.
     */
    public final void expireDetailByRequest(long exp, String uniqueRequest) {
        this.updateExpire("cp_detail_cache", exp,
                uniqueRequest);
    }

    /**
     * The table name, expiry and flag are written into the SQL text as numbers, and only
     * uniqueRequest is bound. Callers pass only the two fixed table names above.
     */
    private void updateExpire(String tableName, long exp, String uniqueRequest) {
        this.lock.lock();
        int temporaryYn = temporaryYn(exp);
        long expire = expireTime(exp);
        try {
            String sql = "update " + tableName + " set expire="
                    + expire + ",temporaryYn=" + temporaryYn
                    + " where uniqueRequest=?";
            DatabaseHelper.getInstance().getDatabase().execSQL(sql,
                    new Object[]{String.valueOf(uniqueRequest)});
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            this.lock.unlock();
        }
    }

    /**
     * This passes exp 0, so the expiry is the current second and temporaryYn is 1, because 0 is
     * below 600.
     */
    private void updateExpireByPlugin(String tableName, String plugin,
                                      String cacheType) {
        this.lock.lock();
        int temporaryYn = temporaryYn(0);
        long expire = expireTime(0);
        try {
            String sql = "update " + tableName + " set expire="
                    + expire + ",temporaryYn=" + temporaryYn + " where entityId="
                    + entityId + " and plugin=? and cacheType=?";
            DatabaseHelper.getInstance().getDatabase().execSQL(sql,
                    new Object[]{String.valueOf(plugin), String.valueOf(cacheType)});
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            this.lock.unlock();
        }
    }

    /**
     * This returns null when there is no dictionary row or its data is empty; the rest of the
     * class takes null to mean "use cp_list_cache". Stored text that isn't valid JSON gives an
     * empty array instead, which ensureListTable treats as a dictionary with no extra columns.
     */
    public final JSONArray getDict(String cacheType, String plugin) {
        String data = getDictValue("data", cacheType, plugin);
        if (TextUtils.isEmpty(data)) {
            return null;
        }
        AppLog.info(getClass(), "dict:" + data);
        try {
            return new JSONArray(data);
        } catch (JSONException e) {
            e.printStackTrace();
            return new JSONArray();
        }
    }

    /**
     * This returns the stored dictionary version, or an empty string when no dictionary row
     * exists.
     */
    public final String getVersion(String cacheType, String plugin) {
        return getDictValue("version", cacheType, plugin);
    }

    /**
     * columns is written into the SELECT and must name one cp_dict column. The result is an empty
     * string when no row matches or the query fails, and a stored NULL comes back as null.
     */
    public final String getDictValue(String columns, String cacheType,
                                     String plugin) {
        this.lock.lock();
        String result = "";
        try {
            String sql = "select " + columns + " from cp_dict where entityId="
                    + entityId + " and plugin=? and cacheType=?";
            Cursor cursor = DatabaseHelper.getInstance().getDatabase()
                    .rawQuery(sql, new String[]{String.valueOf(plugin),
                            String.valueOf(cacheType)});
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    result = cursor.getString(cursor.getColumnIndex(columns));
                }
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            this.lock.unlock();
        }
        return result;
    }

    /**
     * This is true when at least one detail row exists for the request, whatever its expiry.
     */
    public final boolean hasDetail(String uniqueRequest) {
        this.lock.lock();
        boolean result = false;
        try {
            String sql = "select count(*) from cp_detail_cache where uniqueRequest=?";
            Cursor cursor = DatabaseHelper.getInstance().getDatabase()
                    .rawQuery(sql, new String[]{String.valueOf(uniqueRequest)});
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    result = cursor.getInt(0) > 0;
                }
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            this.lock.unlock();
        }

        return result;
    }

    /**
     * An expiry equal to the current second already counts as expired. For example, 1,000,000 <=
     * 1,000,000 gives true.
     */
    private static boolean isExpired(long exp) {
        return exp <= System.currentTimeMillis() / 1000;
    }

    /**
     * queryDetailColumn returns an empty string, not null, when no row exists. That string makes
     * Long.valueOf throw, the catch swallows the exception, and the method returns true. A missing
     * row, a NULL expiry and non-numeric text all count as expired.
     */
    public final boolean isDetailExpired(String uniqueRequest) {
        String expStr = queryDetailColumn(ResponseCache.expireColumn,
                uniqueRequest);
        if (expStr == null) {
            return true;
        }
        try {
            return isExpired(Long.valueOf(expStr));
        } catch (Exception e) {
        }
        return true;
    }

    /**
     * columns is written into the SELECT, so it must name a cp_detail_cache column.
     */
    public final String getDetailValue(String columns, String uniqueRequest) {
        return queryDetailColumn(columns, uniqueRequest);
    }

    /**
     * With a uniqueRequest the value is bound. With null, the query instead matches the current
     * entity, key 0 and the literal text 'null' for both plugin and cacheType, because
     * concatenating null yields "null". Either way the first matching row's value is returned, or
     * an empty string.
     */
    private String queryDetailColumn(String columns, String uniqueRequest) {
        this.lock.lock();
        String result = "";
        try {
            String sqll = null;
            String[] args = null;
            if (uniqueRequest != null) {
                sqll = "select " + columns
                        + " from cp_detail_cache where uniqueRequest=?";
                args = new String[]{uniqueRequest};
            } else {
                sqll = "select "
                        + columns
                        + " from cp_detail_cache where entityId="
                        + entityId
                        + " and plugin='"
                        + null
                        + "' and cacheType='"
                        + null
                        + "' and key=" + 0;
            }
            Cursor cursor = DatabaseHelper.getInstance().getDatabase()
                    .rawQuery(sqll, args);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    result = cursor.getString(cursor.getColumnIndex(columns));
                }
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            this.lock.unlock();
        }
        return result;
    }

    /**
     * This is true when a request row exists for uniqueRequest, regardless of its expiry or
     * whether it has any links.
     */
    public final boolean hasList(String uniqueRequest) {
        boolean result = false;
        this.lock.lock();
        try {
            String sql = "select count(*) from cp_list_request_mstr where uniqueRequest=?";
            Cursor cursor = DatabaseHelper.getInstance().getDatabase()
                    .rawQuery(sql, new String[]{String.valueOf(uniqueRequest)});
            AppLog.info(getClass(), "sql:" + sql);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    result = cursor.getInt(0) > 0;
                }
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            this.lock.unlock();
        }
        return result;
    }

    /**
     * An empty or null expiry, and any text Long.valueOf can't parse, counts as expired.
     */
    public final boolean isListExpired(String uniqueRequest) {
        String exp = queryListColumn(ResponseCache.expireColumn, uniqueRequest);
        if (TextUtils.isEmpty(exp)) {
            return true;
        }
        try {
            return isExpired(Long.valueOf(exp));
        } catch (Exception e) {
            ;
        }

        return true;
    }

    /**
     * This returns the stored tick as text, or an empty string when the request is unknown.
     */
    public final String getListTick(String uniqueRequest) {
        return queryListColumn(ResponseCache.tickColumn, uniqueRequest);
    }

    /**
     * columns is written into the SELECT and must name a cp_list_request_mstr column. The result
     * is the first row's value or an empty string.
     */
    private String queryListColumn(String columns, String uniqueRequest) {
        String result = "";
        this.lock.lock();
        try {
            String sqll = "select " + columns
                    + " from cp_list_request_mstr where uniqueRequest=? ";
            AppLog.info(getClass(), sqll);
            Cursor cursor = DatabaseHelper.getInstance().getDatabase()
                    .rawQuery(sqll, new String[]{String.valueOf(uniqueRequest)});
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    result = cursor.getString(cursor.getColumnIndex(columns));
                }
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            this.lock.unlock();
        }
        return result;
    }

    /**
     * This rebuilds a cached list in list_order order. Each map holds "data", a list of values,
     * and "key". From cp_list_cache the key is a String and the values come from the stored JSON
     * array; from the typed table, through fillList, the key is an Integer and the values are
     * column strings in dictionary order. If an exception occurs midway, the rows collected so far
     * are returned.
     */
    public final List<Map<String, Object>> getList(String uniqueRequest,
                                                   String cacheType, String plugin) {
        this.lock.lock();
        List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
        try {
            String sql = "select req from cp_list_request_mstr where uniqueRequest=?";
            Cursor cursor = DatabaseHelper.getInstance().getDatabase()
                    .rawQuery(sql, new String[]{String.valueOf(uniqueRequest)});
            int masterRef = 0;
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    int req = cursor.getInt(cursor
                            .getColumnIndex("req"));
                    masterRef = req;
                } else {
                    // -1 matches no links, so an unknown request yields an empty list; if the
                    // cursor is null, masterRef stays 0.
                    masterRef = -1;
                }
                cursor.close();
            }

            // ensureListTable may create the typed table here if a dictionary exists but the table
            // doesn't yet.
            String tableName = ensureListTable(cacheType, plugin);
            if (TextUtils.isEmpty(tableName)) {
                String sqll = String
                        .format("select cp_list_cache.* from cp_list_cache ,cp_list_requestd_det where cp_list_cache.entityId="
                                        + entityId
                                        + " and cache_seq=cp_list_cache.seq and request_seq=%1$d order by list_order ",
                                masterRef);
                Cursor cursorr = DatabaseHelper.getInstance().getDatabase()
                        .rawQuery(sqll, null);
                if (cursorr != null) {
                    // The finally closes the cursor even when a row's data isn't valid JSON; that
                    // exception then reaches the outer catch.
                    try {
                    if (cursorr.moveToFirst()) {
                        do {
                            Map<String, Object> itemVector = new HashMap<String, Object>();
                            List<Object> dataList = new ArrayList<Object>();
                            String itemData = cursorr.getString(cursorr
                                    .getColumnIndex("data"));
                            JSONArray itemDataList = new JSONArray(itemData);
                            for (int index = 0; index < itemDataList.length(); index++) {
                                Object item = itemDataList.get(index);
                                dataList.add(item);
                            }
                            itemVector.put("data", dataList);
                            String key = cursorr.getString(cursorr
                                    .getColumnIndex("key"));
                            itemVector.put("key", key);
                            result.add(itemVector);
                        } while (cursorr.moveToNext());
                    }
                    } finally {
                        cursorr.close();
                    }
                }
            } else {
                // The join uses the typed table's key column because saveList stores the key as
                // cache_seq for typed rows.
                String sqlList = String
                        .format("select %1$s.* from %2$s,cp_list_requestd_det where %3$s.entityId=%4$d and cache_seq=%5$s.key and request_seq=%6$d order by list_order ",
                                tableName, tableName, tableName, entityId,
                                tableName, masterRef);
                AppLog.info(this.getClass(), sqlList);
                fillList(sqlList, cacheType, plugin, result);
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            this.lock.unlock();
        }
        return result;
    }

    /**
     * res is a bracketed, comma-separated key list. For example, "[3, 7]" has its first and last
     * characters removed to give "3, 7", which keyList turns into "3,7". This removes the
     * request's links to those keys and then the cached rows themselves. In the typed table, rows
     * are deleted by key for the entity even if another request also links them.
     */
    public final void deleteListKeys(String res, String uniqueRequest,
                                     String cacheType, String plugin) {
        this.lock.lock();
        try {
            String tableName = ensureListTable(cacheType, plugin);
            // strip the enclosing brackets of the key list
            res = res.substring(0, res.length() - 1);
            res = res.substring(1);
            // Only integer text gets past keyList, which keeps the keys written into the IN clause
            // numeric; any non-number throws and the catch below ends the call with nothing
            // deleted.
            res = keyList(res);
            if (!TextUtils.isEmpty(tableName)) {
                String sqlNonRef = String
                        .format("delete from cp_list_requestd_det where request_seq=(select req from cp_list_request_mstr where uniqueRequest=?) and cache_seq in (%1$s)",
                                res);
                DatabaseHelper.getInstance().getDatabase().execSQL(sqlNonRef,
                        new Object[]{String.valueOf(uniqueRequest)});
                String sqll = String
                        .format("delete from %1$s where entityId=%2$d and key in (%3$s) ",
                                tableName, entityId, res);
                DatabaseHelper.getInstance().getDatabase().execSQL(sqll);
            } else {
                // The links must be removed first, because this subquery finds them through the
                // cp_list_cache rows that the next statement deletes.
                String sqll = String
                        .format("delete from cp_list_requestd_det where request_seq=(select req from cp_list_request_mstr where uniqueRequest=?) and cache_seq in (select seq from cp_list_cache where entityId=%1$d and plugin=? and cacheType=? and key in (%2$s))",
                                entityId, res);
                DatabaseHelper.getInstance().getDatabase().execSQL(sqll,
                        new Object[]{String.valueOf(uniqueRequest),
                                String.valueOf(plugin), String.valueOf(cacheType)});
                String sql = String
                        .format("delete from cp_list_cache where entityId=%1$d and key in (%2$s) and plugin=? and cacheType=? ",
                                entityId, res);
                DatabaseHelper.getInstance().getDatabase().execSQL(sql,
                        new Object[]{String.valueOf(plugin), String.valueOf(cacheType)});
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            this.lock.unlock();
        }
    }

    /**
     * This removes every cached list of the plugin and type for the current entity, in dependency
     * order. First the links are deleted, because their subquery reads the request rows. Then the
     * request rows and the cp_list_cache rows go, then the entity's rows in the typed table. The
     * typed table itself is dropped once it holds no rows for any entity. tableName is used
     * instead of ensureListTable, so no table is created here.
     */
    public final void clearList(String cacheType, String plugin) {
        this.lock.lock();
        try {
            Object[] bindArgs = new Object[]{String.valueOf(plugin),
                    String.valueOf(cacheType)};
            String sqlMater = String
                    .format("delete from cp_list_requestd_det where request_seq in (select req from cp_list_request_mstr where entityId=%1$d and plugin=? and cacheType=?)",
                            entityId);
            DatabaseHelper.getInstance().getDatabase().execSQL(sqlMater, bindArgs);
            String sql = String
                    .format("delete from cp_list_request_mstr where entityId=%1$d and plugin=? and cacheType=?",
                            entityId);
            DatabaseHelper.getInstance().getDatabase().execSQL(sql, bindArgs);
            String sqlCache = String
                    .format("delete from cp_list_cache where entityId=%1$d and plugin=? and cacheType=?",
                            entityId);
            DatabaseHelper.getInstance().getDatabase().execSQL(sqlCache, bindArgs);

            String tableName = tableName(cacheType, plugin);
            DatabaseHelper.getInstance();
            if (DatabaseHelper.hasTable(DatabaseHelper.getInstance()
                    .getDatabase(), tableName)) {
                sql = String.format("delete from %1$s where entityId=%2$d",
                        tableName, entityId);
                DatabaseHelper.getInstance().getDatabase().execSQL(sql);

                String countSql = String.format("select count(*) from %1$s",
                        tableName);
                Cursor cursor = DatabaseHelper.getInstance().getDatabase()
                        .rawQuery(countSql, null);
                if (cursor != null) {
                    // drop the per-type table once no entity uses it
                    if (cursor.moveToFirst() && cursor.getInt(0) == 0) {
                        DatabaseHelper
                                .getInstance()
                                .getDatabase()
                                .execSQL(
                                        String.format(
                                                "drop table if exists %1$s ",
                                                tableName));
                    }
                    cursor.close();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            this.lock.unlock();
        }
    }

    /**
     * This deletes every detail row of the plugin and type for the current entity; the other
     * entities' rows stay.
     */
    public final void clearDetail(String cacheType, String plugin) {
        this.lock.lock();
        try {
            String sql = String
                    .format("delete from cp_detail_cache where entityId=%1$d and plugin=? and cacheType=?",
                            entityId);
            DatabaseHelper.getInstance().getDatabase().execSQL(sql,
                    new Object[]{String.valueOf(plugin), String.valueOf(cacheType)});
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            this.lock.unlock();
        }
    }

    /**
     * For each entity, plugin and type that has list requests, this deletes the cached rows that
     * no request of that same combination links to. Entities, plugins and types with no request
     * rows at all are not visited, so their rows are left alone.
     */
    public final void pruneListCache() {
        this.lock.lock();
        try {
            String sql = "select distinct entityId,plugin,cacheType from cp_list_request_mstr";
            Cursor cursor = DatabaseHelper.getInstance().getDatabase()
                    .rawQuery(sql, null);
            if (cursor != null) {
                // A new cursor starts before its first row, so moveToNext alone visits every row,
                // including the first.
                while (cursor.moveToNext()) {
                    int rowEntityID = cursor.getInt(cursor
                            .getColumnIndex("entityId"));
                    String rowPlugin = cursor.getString(cursor
                            .getColumnIndex("plugin"));
                    String rowCacheType = cursor.getString(cursor
                            .getColumnIndex("cacheType"));
                    // As elsewhere, this may create the typed table for a dictionary that doesn't
                    // have one yet.
                    String tableName = ensureListTable(rowCacheType, rowPlugin);
                    String sqll = null;
                    Object[] bindArgs = null;
                    // Without a dictionary, cp_list_cache needs plugin and cacheType both in the
                    // outer filter and in the subquery, hence four bound values. The typed table
                    // is already specific to one plugin and type, so it binds them only in the
                    // subquery.
                    if (tableName == null) {
                        sqll = String
                                .format("delete from cp_list_cache where entityId=%1$d and plugin=? and cacheType=? and seq not in (select cache_seq from cp_list_requestd_det,cp_list_request_mstr where entityId=%2$d and request_seq=cp_list_request_mstr.req and plugin=? and cacheType=?)",
                                        rowEntityID, rowEntityID);
                        bindArgs = new Object[]{String.valueOf(rowPlugin),
                                String.valueOf(rowCacheType),
                                String.valueOf(rowPlugin),
                                String.valueOf(rowCacheType)};
                    } else {
                        sqll = String
                                .format("delete from %1$s where entityId=%2$d and key not in (select cache_seq from cp_list_requestd_det,cp_list_request_mstr where entityId=%3$d and request_seq=cp_list_request_mstr.req and plugin=? and cacheType=?)",
                                        tableName, rowEntityID, rowEntityID);
                        bindArgs = new Object[]{String.valueOf(rowPlugin),
                                String.valueOf(rowCacheType)};
                    }
                    DatabaseHelper.getInstance().getDatabase().execSQL(sqll, bindArgs);
                }
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            this.lock.unlock();
        }
    }

    /**
     * This deletes temporary list requests whose expiry is more than 1200 seconds past. For
     * example, with the clock at 10,000, the cutoff is 8,800: an expiry of 8,700 is removed and
     * 8,900 is kept. For each such request, its cached rows go first while its links can still
     * identify them, then the links, then the request row.
     */
    public final void pruneTemporaryLists() {
        this.lock.lock();
        // temporary lists that expired more than 20 minutes ago
        long delete = System.currentTimeMillis() / 1000 - 20 * 60;
        try {
            String sql = "select req,entityId, plugin, cacheType from cp_list_request_mstr where temporaryYn=1 and expire<"
                    + delete;
            Cursor cursor = DatabaseHelper.getInstance().getDatabase()
                    .rawQuery(sql, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    int rowRequestRef = cursor.getInt(cursor
                            .getColumnIndex("req"));
                    int rowEntityID = cursor.getInt(cursor
                            .getColumnIndex("entityId"));
                    String rowPlugin = cursor.getString(cursor
                            .getColumnIndex("plugin"));
                    String rowCacheType = cursor.getString(cursor
                            .getColumnIndex("cacheType"));

                    String tableName = ensureListTable(rowCacheType, rowPlugin);
                    String sqll = null;
                    // Both branches below use exactly two placeholders: the cp_list_cache branch
                    // in its outer filter, the typed branch in its inner subquery.
                    Object[] bindArgs = new Object[]{String.valueOf(rowPlugin),
                            String.valueOf(rowCacheType)};
                    if (tableName == null) {
                        sqll = String
                                .format("delete from cp_list_cache where entityId=%1$d and plugin=? and cacheType=? and seq in (select cache_seq from cp_list_requestd_det where request_seq=%2$d )",
                                        rowEntityID, rowRequestRef);
                    } else {
                        // Rows in the typed table that another request of the same plugin and type
                        // still links are kept. The cp_list_cache branch above deletes every row
                        // linked to this request.
                        sqll = String
                                .format("delete from %1$s where entityid=%2$d and key in (select cache_seq from cp_list_requestd_det where request_seq=%3$d and cache_seq not in (select cache_seq from cp_list_requestd_det,cp_list_request_mstr where request_seq=cp_list_request_mstr.req and request_seq!=%3$d and plugin=? and cacheType=?))",
                                        tableName, rowEntityID, rowRequestRef);
                    }
                    DatabaseHelper.getInstance().getDatabase().execSQL(sqll, bindArgs);

                    sqll = String
                            .format("delete from cp_list_requestd_det where request_seq=%1$d",
                                    rowRequestRef);
                    DatabaseHelper.getInstance().getDatabase().execSQL(sqll);
                    sqll = String.format("delete from cp_list_request_mstr where req=%1$d",
                            rowRequestRef);
                    DatabaseHelper.getInstance().getDatabase().execSQL(sqll);
                }
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            this.lock.unlock();
        }
    }

    /**
     * The name is built by plain concatenation; for example, plugin "news" and type "top" give
     * cache_news_top, and a null part becomes the text "null".
     */
    private static String tableName(String cacheType, String plugin) {
        return "cache_" + plugin + "_" + cacheType;
    }

    /**
     * Embedded double quotes are doubled, so a"b becomes "a""b"; dictionary names that are SQL
     * keywords or contain spaces then work as column names.
     */
    private static String quoteIdentifier(String name) {
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }

    /**
     * Blank parts are skipped and every other part must parse as a long. For example, " 3, ,7"
     * gives "3,7", while "3,x" throws NumberFormatException to the caller.
     */
    private static String keyList(String keys) {
        StringBuilder sb = new StringBuilder();
        for (String part : keys.split(",")) {
            String trimmed = part.trim();
            if (trimmed.length() == 0) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append(',');
            }
            sb.append(Long.parseLong(trimmed));
        }
        return sb.toString();
    }

    /**
     * This returns null when no dictionary exists. Otherwise it returns the typed table name,
     * first creating the table if it is missing. The table has fixed columns plus one per
     * dictionary entry, named from element 0 and typed from element 2: int when that reads "int"
     * in any case, else the other declared type. An existing table is left as it is even when the
     * dictionary has changed. The primary key (entityId, key) makes replace into overwrite a row
     * with the same key.
     */
    private String ensureListTable(String cacheType, String plugin) {
        String tableName = tableName(cacheType, plugin);
        JSONArray dictArray = getDict(cacheType, plugin);
        if (dictArray == null)
            return null;
        if (!DatabaseHelper.hasTable(DatabaseHelper.getInstance().getDatabase(),
                tableName)) {
            StringBuffer sbf = new StringBuffer();
            sbf.append(
                    String.format(
                            "create table %1$s (entityId int not null default 0,"
                                    + "key int not null default 0,"
                                    + "memberId vachar default null,"
                                    + "last_update timestamp not null default (datetime('now', 'localtime')),"
                                    + "tick int not null default 0,", tableName));
            String column = "";
            String columnType = "";
            for (int index = 0; index < dictArray.length(); index++) {
                try {
                    JSONArray columnItem = dictArray.getJSONArray(index);
                    column = columnItem.get(0).toString();
                    columnType = columnItem.get(2).toString();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                String sztemp = "int";
                if (!"int".equalsIgnoreCase(columnType)) {
                    sztemp = "vachar";
                }
                sbf.append(String.format(" %1$s %2$s default null, ", quoteIdentifier(column),
                        sztemp));
            }

            sbf.append(" primary key(entityId,key))");
            AppLog.info(this.getClass(), sbf.toString());
            DatabaseHelper.getInstance().getDatabase()
                    .execSQL(sbf.toString());
        }
        return tableName;
    }

    /**
     * where is inserted verbatim after the entity filter, and an empty clause matches every row of
     * the entity. This uses tableName rather than ensureListTable, so a missing typed table makes
     * the query fail and returns an empty list. Rows come back in the same map shape as the typed
     * path of getList.
     */
    public final List<Map<String, Object>> queryList(String where,
                                                     String cacheType, String plugin) {
        this.lock.lock();
        ArrayList<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
        try {
            if (TextUtils.isEmpty(where)) {
                where = " 1=1 ";
            }
            String tableName = tableName(cacheType, plugin);
            String sqll = String.format(
                    "select * from %1$s where entityId=%2$d and %3$s %4$s limit %5$d offset %6$d "
                    , tableName, entityId,
                    where, "", 0, 0);
            sqll = String.format(
                    "select * from %1$s where entityId=%2$d and %3$s %4$s", tableName,
                    entityId, where, "");
            AppLog.info(this.getClass(), "sql:" + sqll);
            fillList(sqll, cacheType, plugin, result);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            this.lock.unlock();
        }
        return result;
    }

    /**
     * Each row becomes a map of "data", the column values read as strings in dictionary order, and
     * "key" as an Integer. The dictionary must exist: with none, dict.length() throws, and both
     * callers catch that.
     */
    private void fillList(String sql, String cacheType, String plugin,
                          List<Map<String, Object>> result) throws JSONException {

        JSONArray dict = getDict(cacheType, plugin);
        List<Object> data = new ArrayList<Object>();
        Cursor cursor = DatabaseHelper.getInstance().getDatabase()
                .rawQuery(sql, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    data = new ArrayList<Object>();
                    for (int index = 0; index < dict.length(); index++) {
                        JSONArray columnItem = dict.getJSONArray(index);
                        String column = columnItem.get(0).toString();
                        String rowString = cursor.getString(cursor
                                .getColumnIndex(column));
                        data.add(rowString);
                    }

                    int key = cursor.getInt(cursor
                            .getColumnIndex("key"));

                    Map<String, Object> item = new HashMap<String, Object>();
                    item.put("data", data);
                    item.put("key", key);
                    result.add(item);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
    }


    /**
     * An empty user number is stored as "0", so signed-out rows share one memberId value.
     */
    private static String getMemberId() {
        MemberSession memberSession = MemberSession.getInstance();
        String userNbr = memberSession.getUserNbr();
        if (userNbr.equals("")) {
            return "0";
        }
        return userNbr;
    }

    /**
     * This keeps one cp_inform row per entity, plugin and type: it updates param when a row
     * already exists and inserts one otherwise. If the count query returns no cursor, nothing is
     * written.
     */
    public final void saveInform(String plugin, String cacheType, String param) {
        this.lock.lock();
        try {
            String sql = "select count(*) from cp_inform where entityId=" + entityId
                    + " and plugin=? and cacheType=?";
            Cursor cursor = DatabaseHelper.getInstance()
                    .getDatabase()
                    .rawQuery(sql, new String[]{String.valueOf(plugin),
                            String.valueOf(cacheType)});

            if (cursor != null) {
                if (cursor.moveToFirst() && cursor.getInt(0) > 0) {
                    Object[] bindArgs = new Object[]{param, entityId,
                            plugin,
                            cacheType
                    };
                    String sqlUpdate = "update cp_inform set param=?"
                            + " where entityId=? and plugin=? and cacheType=?";
                    AppLog.info(this.getClass(), "update:" + sqlUpdate);
                    DatabaseHelper
                            .getInstance()
                            .getDatabase()
                            .execSQL(
                                    sqlUpdate,
                                    bindArgs);
                } else {
                    Object[] bindArgs = new Object[]{entityId,
                            plugin,
                            cacheType,
                            param
                    };
                    String sqlInsert = "insert into cp_inform(entityId,plugin,cacheType,param)"
                            + " values(?,?,?,?)";
                    AppLog.info(this.getClass(), "insert:" + sqlInsert);
                    DatabaseHelper
                            .getInstance()
                            .getDatabase()
                            .execSQL(
                                    sqlInsert,
                                    bindArgs);
                }
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            this.lock.unlock();
        }
    }

    /**
     * This removes the stored param for one plugin and type of the current entity; removing a row
     * that doesn't exist has no effect.
     */
    public final void deleteInform(String plugin, String cacheType) {
        this.lock.lock();
        try {
            String sqlDelete = "delete from cp_inform where entityId=? and plugin=? and cacheType=?";
            AppLog.info(this.getClass(), "delete:" + sqlDelete);
            Object[] args = new Object[]{entityId, plugin, cacheType};
            DatabaseHelper
                    .getInstance()
                    .getDatabase()
                    .execSQL(
                            sqlDelete,
                            args);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            this.lock.unlock();
        }
    }

    /**
     * Each map uses the keys "Plugin", "cacheType" and "Param" with exactly this capitalisation,
     * so readers must use the same spelling.
     */
    public final List<Map<String, Object>> getInforms() {
        this.lock.lock();
        List<Map<String, Object>> infos = new ArrayList<Map<String, Object>>();
        try {
            String sql = "select * from cp_inform where entityId=" + entityId;
            Cursor cursor = DatabaseHelper.getInstance()
                    .getDatabase()
                    .rawQuery(sql, null);

            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        Map<String, Object> item = new HashMap<String, Object>();
                        String plugin = cursor.getString(cursor.getColumnIndex(
                                "plugin"));
                        item.put("Plugin", plugin);
                        String cacheType = cursor.getString(cursor.getColumnIndex("cacheType")
                        );
                        item.put("cacheType", cacheType);
                        String param = cursor.getString(cursor.getColumnIndex("param")
                        );
                        item.put("Param", param);

                        infos.add(item);
                    } while (cursor.moveToNext());
                }
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            this.lock.unlock();
        }
        return infos;
    }

    // lifetimes under ten minutes mark an entry as temporary
    private static int temporaryYn(long exp) {
        // 600 seconds is the boundary: 599 gives 1 and 600 gives 0, and the zero lifetime used by
        // updateExpireByPlugin gives 1.
        if (exp < 600) {
            return 1;
        }
        return 0;
    }
}
