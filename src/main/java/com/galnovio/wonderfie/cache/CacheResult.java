/*
 * Wraps one response-cache lookup as either a single record or a list of rows that is walked like
 * a cursor. The static factories fill a private instance: each loads the entity's column
 * dictionary first, then reads the record text or the row list from a ResponseCache, which is
 * either the one passed in or the shared instance fetched lazily. The list factories are stepped
 * with moveNext, which puts the current row's values and key into the same fields the
 * single-record factory fills, so getIntValue and toMap read the current record in both modes.
 * withState builds an empty result that carries only a load state and a request key.
 */
package com.galnovio.wonderfie.cache;

import android.text.TextUtils;

import com.galnovio.wonderfie.log.AppLog;
import com.galnovio.wonderfie.util.CommonUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

public final class CacheResult
{
    //region Field
    String requestKey;
    /**
     * Outcome of the load; only withState sets it here, and isSuccessful and getState read it.
     */
    LoadState state;
    /**
     * Key of the current record, parsed from the key column for a single record or taken from the
     * row map by moveNext.
     */
    int key;
    /**
     * Index of the current row in rows; the list factories start it at -1 so the first moveNext
     * lands on row 0.
     */
    int position;
    /**
     * 1 or 0 for a single record, the list size for a query; moveNext never steps to this index or
     * beyond.
     */
    int rowCount;
    List<Map<String, Object>> rows;
    //一条
    String rawRecord;
    /**
     * Values of the current record in column order; it starts as an empty list, so readers see no
     * values until a record is parsed or a row is selected.
     */
    List<Object> rowValues = new ArrayList<>();
    /**
     * Column names from the first element of each dictionary entry, in dictionary order, so index
     * i here matches index i in rowValues.
     */
    List<Object> columnNames;
    JSONArray columnInfo; //[[a,b],[c,d]]
    //endregion

    //region Static
    /**
     * To create a CacheResult with state
     */
    public static CacheResult withState(LoadState state, String requestKey)
    {
        // The store stays null and nothing is loaded, so getIntValue returns 0 and toMap yields
        // only key 0 for this result.
        @SuppressWarnings("all")
        CacheResult item = new CacheResult(null);
        item.state = state;
        item.requestKey = requestKey;
        return item;
    }

    /**
     * 根据实体取单条缓存
     */
    public static CacheResult fromCache(String requestKey, String entityName, String hostId, ResponseCache store)
    {
        CacheResult result = new CacheResult(store);
        result.loadColumns(entityName, hostId);
        // The record is kept as raw JSON array text; a null or empty value means the key has no
        // cached record.
        result.rawRecord = result.getStore().getDetailValue(ResponseCache.dataColumn, requestKey);
        if(!TextUtils.isEmpty(result.rawRecord))
        {
            result.rowCount = 1;
        }
        else
        {
            result.rowCount = 0;
        }

        if(result.rowCount == 1)
        {
            // Only read when a record exists; the stored text must be a decimal integer, or
            // Integer.valueOf throws NumberFormatException out of this factory.
            result.key = Integer.valueOf(result.getStore().getDetailValue(ResponseCache.keyColumn, requestKey));
        }
        // Values are parsed only when a column dictionary was found; otherwise rowValues stays the
        // empty list it was created with.
        if(result.columnInfo != null)
        {
            result.rowValues = new ArrayList<>();
            AppLog.debug(result.getClass(), "m_rawRecord:" + result.rawRecord);
            if(!TextUtils.isEmpty(result.rawRecord))
            {
                try
                {
                    // A parse failure is printed and swallowed, leaving rowValues empty; text such
                    // as [5,"a"] gives the list 5, "a" in that order.
                    JSONArray jsonArray = new JSONArray(result.rawRecord);
                    int length = jsonArray.length();
                    for(int i = 0; i < length; i++)
                    {
                        result.rowValues.add(jsonArray.get(i));
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }

    public static CacheResult fromQuery(String sql, String entityName, String hostId)
    {
        // No store is given, so getStore resolves the shared ResponseCache on first use and keeps
        // it.
        CacheResult result = new CacheResult(null);
        result.loadColumns(entityName, hostId);

        result.position = -1;
        // Rows come from queryList here, whereas fromQueryWithStore calls getList on the supplied
        // store; moveNext reads each row map later.
        result.rows = result.getStore().queryList(sql, entityName, hostId);
        result.rowCount = result.rows.size();
        return result;
    }

    public static CacheResult fromQueryWithStore(String sql, String entityName, String hostId, ResponseCache store)
    {
        CacheResult result = new CacheResult(store);
        result.loadColumns(entityName, hostId);

        result.position = -1;
        result.rows = result.getStore().getList(sql, entityName, hostId);
        result.rowCount = result.rows.size();
        return result;
    }
    //endregion

    //region Constructor
    private ResponseCache store;
    private CacheResult(ResponseCache store)
    {
        this.store = store;
        this.rowCount = 0;
    }
    //endregion

    //region Private method
    @SuppressWarnings("all")
    private void loadColumns(String entityName, String hostId)
    {
        try
        {
            // The dictionary is a JSON array of arrays whose first element is the column name,
            // e.g. [["id",x],["name",y]] gives columnNames id, name.
            columnInfo = getStore().getDict(entityName, hostId);

            columnNames = new ArrayList<>();
            // columnNames is created before this check, so a missing dictionary leaves it empty
            // rather than null; if getDict throws, both fields stay null and the error is only
            // printed.
            if(columnInfo == null) return;
            for(int i = 0; i < columnInfo.length(); i++)
            {
                JSONArray cv = (JSONArray) columnInfo.get(i);
                String column = cv.getString(0);
                columnNames.add(column);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    private ResponseCache getStore()
    {
        // Binds the shared instance on first use; later calls reuse it.
        if(this.store == null)
        {
            this.store = ResponseCache.getInstance();
        }
        return this.store;
    }
    //endregion

    //region Public method
    public final boolean moveNext()
    {
        int newPost = this.position + 1;
        // Stepping past the last row returns false and leaves position as it was. With three rows
        // and a start of -1, calls return true for 0, 1 and 2, then false; a single-record result
        // keeps position 0 with rowCount 1, so it returns false at once.
        if(newPost < 0 || newPost >= this.rowCount) return false;
        this.position = newPost;
        Map<String, Object> row = this.rows.get(this.position);
        // Each row map holds its values under "data" and its key under "key"; a missing key
        // gives 0.
        this.rowValues = (List<Object>)row.get("data");
        this.key = CommonUtils.getInt(row, "key", 0);
        return true;
    }

    public final boolean isSuccessful()
    {
        // Only these three states count as success; any other state, or a null state, gives false.
        return this.state == LoadState.requestSuccess || this.state == LoadState.useCache || this.state == LoadState.useCacheNeedRefresh;
    }

    /**
     * Get int value with column
     *
     * @param column Column name
     */
    public final int getIntValue(String column)
    {
        if(this.columnInfo == null) return 0;
        if(this.rowValues == null) return 0;
        // An unknown column or a row shorter than the column list yields 0; otherwise the value's
        // text is parsed, so 7 or "7" give 7 while "7.5" throws NumberFormatException.
        int index = this.columnNames.indexOf(column);
        if(index == -1 || index >= this.rowValues.size()) return 0;
        if(this.rowValues.size() == 0) return 0;
        return Integer.valueOf(this.rowValues.get(index).toString());
    }

    /**
     * 转成Map[列名:Object]
     *
     */
    public final Map<String, Object> toMap()
    {
        Map<String, Object> map = new HashMap<>();
        //put key
        map.put("key", this.key);

        // The key entry is always present, and with no columns or no values the map holds only it;
        // a column named key would overwrite it below.
        if(this.columnNames == null || this.columnNames.size() == 0) return map;
        if(this.rowValues == null || this.rowValues.size() == 0) return map;

        // Pairs every column with the value at the same index and stores it as a string. Columns
        // without a value at their index are skipped.
        for(int i = 0; i < this.columnNames.size() && i < this.rowValues.size(); i++)
        {
            map.put(String.valueOf(this.columnNames.get(i)), this.rowValues.get(i).toString());
        }
        return map;
    }
    //endregion

    public final LoadState getState()
    {
        return this.state;
    }

    /**
     * isSuccessful treats only requestSuccess, useCache and useCacheNeedRefresh as success.
     */
    public enum LoadState
    {
        /**
         * 使用缓存
         */
        useCache,
        /**
         * 使用缓存,需要刷新
         */
        useCacheNeedRefresh,
        /**
         * 字典过期
         */
        dictExpire,
        /**
         * 请求成功
         */
        requestSuccess,
        /**
         * 请求失败
         */
        requestFailed,
        /**
         * 需要登录
         */
        needLogin,
        /**
         * 无权限操作
         */
        permissionDeny,
        /**
         * 连接失败
         */
        connectFailed,
        /**
         * 被踢
         */
        kickOut,
        /**
         * 服务器异常
         */
        serverFailed,
        /**
         * 保留本地缓存
         */
        keepLocalCache,
        /**
         * 增量请求未完毕
         */
        incrementNotFinish,
        /**
         * 增量请求完毕
         */
        incrementFinish
    }
}
