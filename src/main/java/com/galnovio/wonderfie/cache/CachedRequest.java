/*
 * Wraps an HttpRequest so that list or detail replies are stored in the ResponseCache singleton
 * and can later be served locally. A factory sets the mode; initialize then adds paging and
 * version params, signs the params into uniqueKey and adds the stored last tick for that key. load
 * or fetch either returns cached data or sends the request and lets parseResponse store the reply
 * according to its RetCode. On a dict expire, parseResponse can rerun initialize from the new dict
 * and resend once, and fetch keeps requesting pages until an incremental update ends.
 * requestInform and the inform-tick helpers clear the whole app cache when a server inform tick
 * passes the stored one.
 */
package com.galnovio.wonderfie.cache;

import android.text.TextUtils;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.account.DatabaseHelper;
import com.galnovio.wonderfie.http.ApiRequest;
import com.galnovio.wonderfie.http.HttpRequest;
import com.galnovio.wonderfie.log.AppLog;
import com.galnovio.wonderfie.member.MemberSession;
import com.galnovio.wonderfie.util.CommonUtils;
import com.galnovio.wonderfie.util.ConfigManager;
import com.galnovio.wonderfie.util.DeviceInfo;

import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 带本地缓存的服务器请求（list或detail）
 */
public final class CachedRequest {
    /**
     * When true, page params are left out of uniqueKey, and fetch keeps paging until the server
     * reports the increment finished.
     */
    private boolean incremental;
    /**
     * One of the CacheMode constants; it picks list or detail storage in parseResponse and
     * getCachedResult.
     */
    int mode;
    private boolean loginRequired;
    String cacheType;
    String plugin;
    private boolean skipLocal = false;
    HttpRequest server;
    ResponseCache store;
    // 当作Dict过期时，是否重试
    boolean retryOnExpire = true;
    /**
     * Unique identifier for the cache
     */
    String uniqueKey;

    /**
     * applyPagingParams sends this only in list mode, but setPageSize adds it in any mode.
     */
    private int pageSize = 20;
    /**
     * fetch raises this by one for each incrementNotFinish reply.
     */
    private int page = 0;

    /**
     * 向服务器请求inform，保存后通知所有的IInformChecker
     */
    public final void requestInform() {
        // Prunes expired temporary lists and unreferenced list rows before asking the server, even if
        // the request then fails.
        store = ResponseCache.getInstance();
        store.pruneTemporaryLists();
        store.pruneListCache();
        try {
            ApiRequest request = new ApiRequest("cache", "inform");
            // Sends the stored inform tick; this is 0 when no tick row exists or its value does
            // not parse.
            request.addParam("_lastTick", String.valueOf(getInformTick()));
            request.execute();
            if (!request.isFailed()) {
                JSONObject resultJson = request.getResponseJson();
                AppLog.info(getClass(), "inform ressult:" + resultJson);
                String informTick = CommonUtils.optString(resultJson, "InformTick", "");
                // A missing or empty InformTick is saved as 0. A non-numeric value throws to the
                // outer catch, which also skips the trigger loop.
                long tick = !TextUtils.isEmpty(informTick) ? Long.valueOf(informTick) : 0L;
                // Saved as a detail row under the domain-derived key; getInformTick later reads it
                // back from the tick column.
                store.saveDetail(BuildInformKey(), "cache", "inform", 0, "", 0L, tick);
                JSONArray data = CommonUtils.optJSONArray(resultJson, "Data");
                if (data != null && data.length() != 0) {
                    int length = data.length();
                    for (int i = 0; i < length; i++) {
                        JSONObject item = data.getJSONObject(i);
                        String itemPlugin = CommonUtils.optString(item, "Plugin", "");
                        String itemCacheType = CommonUtils.optString(item, "cacheType", "");
                        String param = CommonUtils.optString(item, "Param", "");
                        // Each Data item is saved as a plugin, cacheType and param record, with
                        // missing fields stored as empty strings.
                        store.saveInform(itemPlugin, itemCacheType, param);
                    }
                }
            }
            // Runs whether or not the request failed, so informs saved earlier are still
            // delivered, though not when execute throws. Every saved inform goes to every class in
            // IInformChecker.triggers, each created by reflection; an exception in one checker is
            // printed and does not stop the others.
            for (Map<String, Object> inform : store.getInforms()) {
                for (String trigger : IInformChecker.triggers) {
                    try {
                        ((IInformChecker) Class.forName(trigger).newInstance()).inform(inform);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Looks up the singleton when store is null, as on an instance built without a factory.
     */
    public final void deleteInform(String plugin, String cacheType) {
        if (this.store == null) {
            this.store = ResponseCache.getInstance();
        }
        this.store.deleteInform(plugin, cacheType);
    }

    /**
     * List: List information
     */
    public static CachedRequest forList(HttpRequest server, String plugin, String cacheType) {
        // Mode must be set before initialize, because applyPagingParams adds _page and _pageSize
        // only in list mode.
        CachedRequest request = new CachedRequest();
        request.mode = CacheMode.LIST;
        request.initialize(server, plugin, cacheType, false);
        return request;
    }

    /**
     * Detail: Detail information
     */
    public static CachedRequest forDetail(HttpRequest server, String plugin, String cacheType) {
        CachedRequest request = new CachedRequest();
        request.mode = CacheMode.DETAIL;
        request.initialize(server, plugin, cacheType, false);
        return request;
    }

    /**
     * Resets incremental and retryOnExpire every time it runs. Only the dict-expire retry in
     * parseResponse passes changeMode true, which re-reads the mode and flags from the saved dict.
     */
    private void initialize(HttpRequest server, String plugin, String cacheType, boolean changeMode) {
        this.server = server;
        this.plugin = plugin;
        this.cacheType = cacheType;
        this.store = ResponseCache.getInstance();
        this.incremental = false;
        // Because this resets the flag to true, the expire retry in parseResponse has to clear it
        // after calling initialize, not before.
        this.retryOnExpire = true;

        if (changeMode) {
            readFlags();
        }

        applyPagingParams();
        generateUniqueKey(); // 请将所有长短区分参数 add param 完毕后，才能 GenerateUniqueKey
        // Must come after generateUniqueKey, because the last tick is looked up by uniqueKey;
        // _lastTick itself is left out of the key, so adding it does not change the key.
        sendLastTick();
    }

    /**
     * Each dict flag counts as on only when its value is exactly "1"; getDictValue must return
     * non-null, since equals is called on its result.
     */
    private void readFlags() {
        // Read mode and flags from the saved dict
        if (store.getDictValue("isDetail", cacheType, plugin).equals("1")) {
            mode = CacheMode.DETAIL;
        } else {
            mode = CacheMode.LIST;
        }
        if (store.getDictValue("isIncrement", cacheType, plugin).equals("1")) {
            incremental = true;
        } else {
            incremental = false;
        }
        if (store.getDictValue("loginRequired", cacheType, plugin).equals("1")) {
            loginRequired = true;
            // When the dict marks this cache as needing login, the session's login info is added
            // as a request param.
            server.addParam("logininfo", MemberSession.getInstance().getLoginInfo());
        } else {
            loginRequired = false;
        }
    }

    /**
     * Changing _page re-signs the request, so each page is cached under its own key unless
     * incremental mode ignores page params.
     */
    public final void setPage(int page) {
        this.page = page;
        server.addParam("_page", String.valueOf(this.page));
        generateUniqueKey();
    }

    public final void setPageSize(int pageSize) {
        this.pageSize = pageSize;
        server.addParam("_pageSize", String.valueOf(this.pageSize));
        generateUniqueKey();
    }

    public final void resumeIncremental() {
        this.incremental = true;
        generateUniqueKey();
        sendLastTick();
    }

    /**
     * The key is a signature over every param except the ignored ones, so tick, version, chk,
     * devCode and AreaCode never split the cache. In incremental mode _page and _pageSize are
     * ignored as well, so all pages of one increment share a key.
     */
    private void generateUniqueKey() {
        List<String> ignoreKeys = new Vector<>();
        ignoreKeys.add("_lastTick");
        ignoreKeys.add("_version");
        ignoreKeys.add("chk");
        ignoreKeys.add("devCode");
        ignoreKeys.add("AreaCode");
        if (incremental) {
            ignoreKeys.add("_page");
            ignoreKeys.add("_pageSize");
        }
        this.uniqueKey = server.computeSignature(ignoreKeys);
        AppLog.info(getClass(), "generateUniqueKey:" + uniqueKey);
    }

    private void applyPagingParams() {
        if (mode == CacheMode.LIST) {
            server.addParam("_page", String.valueOf(page));
            server.addParam("_pageSize", String.valueOf(pageSize));
        }
        // _version is added only when the store holds a version for this cacheType and plugin.
        String version = store.getVersion(cacheType, plugin);
        if (version != null) {
            server.addParam("_version", version);
        }
    }

    private void sendLastTick() {
        // The time of the last communication
        String lastTick = store.getListTick(this.uniqueKey);
        server.addParam("_lastTick", lastTick);
    }

    /**
     * Maps the reply's RetCode to a CacheResult state and stores data as a side effect. Any
     * exception, or a RetCode not handled below, returns serverFailed.
     */
    private CacheResult parseResponse() {
        try {
            CacheResult result;
            JSONObject resultJson = server.getResponseJson();

            // 判断服务器端缓存是否有更新，有更新就清除本机缓存
            int infoTick = CommonUtils.optInt(resultJson, "InformTick", 0);
            // Any reply whose InformTick is larger than the stored one clears the whole app cache,
            // the same rule as checkInformTick.
            if (infoTick > getInformTick()) {
                WFApp.getInstance().clearCache();
            }

            String expire = CommonUtils.optString(resultJson, "Expire", "");
            long expireTick = 0;
            if (!TextUtils.isEmpty(expire)) {
                expireTick = Long.valueOf(expire);
                // Caps the expire value; for example "150000000" is stored as 99999999, while
                // "3600" is kept as it is.
                if (expireTick > 99999999) {
                    expireTick = 99999999;
                }
            }
            AppLog.info(getClass(), "resultJson:" + resultJson);
            int retCode = CommonUtils.optInt(resultJson, "RetCode", 0);
            AppLog.info(getClass(), "retCode:" + retCode);
            if (retCode == 0) {
                // Request failed
                String message = CommonUtils.optString(resultJson, "Msg", "");
                return CacheResult.withState(CacheResult.LoadState.requestFailed, message);
            } else if (retCode == 1) {
                // Request succeeded
                long tick = CommonUtils.optInt(resultJson, "Tick", 0);
                if (mode == CacheMode.LIST) {
                    JSONArray data = CommonUtils.optJSONArray(resultJson, "Data");
                    store.saveList(uniqueKey, plugin, cacheType, data, expireTick, tick, incremental);
                    store.pruneListCache();
                    if (incremental) {
                        String delete = CommonUtils.optString(resultJson, "Deleted", "");
                        if (!TextUtils.isEmpty(delete)) {
                            // Delete
                            store.deleteListKeys(delete, uniqueKey, cacheType, plugin);
                        }
                        int finish = CommonUtils.optInt(resultJson, "IncrementFinish", 0);
                        // The increment goes on only when IncrementFinish is not 1 and this page
                        // carried rows or deletions, so an empty page ends it even without the
                        // flag. For example, IncrementFinish 0 with 3 rows gives
                        // incrementNotFinish, and fetch then asks for page + 1.
                        if (finish != 1 && ((data != null && data.length() != 0) || !TextUtils.isEmpty(delete))) {
                            // Incrementing, continue updating
                            result = CacheResult.withState(CacheResult.LoadState.incrementNotFinish, null);
                        } else {
                            // Last increment
                            store.expireListByRequest(expireTick, uniqueKey);
                            // 更新 Tick
                            store.lock.lock();
                            // Under store.lock the request's tick row is written directly to the
                            // database; a failure is printed and the result is still
                            // incrementFinish.
                            try {
                                DatabaseHelper.getInstance().getDatabase().execSQL(
                                        "update cp_list_request_mstr set tick=? where uniqueRequest=?",
                                        new Object[]{tick, uniqueKey});
                            } catch (Exception e) {
                                e.printStackTrace();
                            } finally {
                                store.lock.unlock();
                            }
                            result = CacheResult.withState(CacheResult.LoadState.incrementFinish, null);
                        }
                    } else {
                        // Load succeeded
                        result = CacheResult.fromQueryWithStore(uniqueKey, cacheType, plugin, store);
                        // A non-incremental list result is read back from the stored rows rather
                        // than built from the JSON.
                        result.state = CacheResult.LoadState.requestSuccess;
                    }
                } else {
                    // A detail reply carries an int Key and a string Data, which are saved and
                    // then read back through the cache.
                    int key = CommonUtils.optInt(resultJson, "Key", 0);
                    String data = CommonUtils.optString(resultJson, "Data", "");
                    store.saveDetail(uniqueKey, plugin, cacheType, key, data, expireTick, tick);
                    result = CacheResult.fromCache(uniqueKey, cacheType, plugin, store);
                    result.state = CacheResult.LoadState.requestSuccess;
                }
                return result;
            } else if (retCode == 2) {
                // Dictionary expire
                JSONObject dict = CommonUtils.optJSONObject(resultJson, "Dict");

                // The new dict is stored and both the detail and list caches for this cacheType
                // and plugin are cleared before any retry.
                store.saveDict(dict, plugin, cacheType);
                store.clearDetail(cacheType, plugin);
                store.clearList(cacheType, plugin);

                if (this.retryOnExpire) {

                    // Initialize again with the new dict, then request the server directly
                    initialize(server, plugin, cacheType, true);
                    // Retry only once per expire
                    this.retryOnExpire = false;

                    // The resend goes straight to the server, skipping the local cache, and its
                    // reply recurses into parseResponse. A second dict expire there takes the else
                    // branch, because retryOnExpire is now false.
                    server.send();

                    if (!server.isFailed()) {
                        return parseResponse();
                    } else {
                        return CacheResult.withState(CacheResult.LoadState.connectFailed, null);
                    }
                } else {
                    // Without a retry, the mode and flags are still refreshed from the new dict so
                    // that later calls on this object use them.
                    readFlags();
                    return CacheResult.withState(CacheResult.LoadState.dictExpire, null);
                }
            } else if (retCode == 3) {
                // Need login
                return CacheResult.withState(CacheResult.LoadState.needLogin, null);
            } else if (retCode == 4) {
                // Permission denied
                return CacheResult.withState(CacheResult.LoadState.permissionDeny, null);
            } else if (retCode == 5) {
                // 保持本地缓存
                if (mode == CacheMode.LIST) {
                    // Passes the reply's expireTick to the store for this uniqueKey and keeps the
                    // local data as it is.
                    store.expireListByRequest(expireTick, uniqueKey);
                } else if (mode == CacheMode.DETAIL) {
                    store.expireDetailByRequest(expireTick, uniqueKey);
                }
                return CacheResult.withState(CacheResult.LoadState.keepLocalCache, null);
            } else if (retCode == 999) {
                // 被登出
                return CacheResult.withState(CacheResult.LoadState.kickOut, null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return CacheResult.withState(CacheResult.LoadState.serverFailed, null);
    }


    private static final String ManualChnKey = "serverInformTick:%1$s";

    /**
     * Builds the key for the stored inform tick: the MD5 hex of "serverInformTick:" plus the
     * configured Domain. DomainCN replaces Domain when the device has a Chinese locale and
     * DomainCN is non-empty, so a different domain has its own tick row.
     */
    private static String BuildInformKey() {
        String domainCN = null;
        if (DeviceInfo.isChineseLocale()) {
            domainCN = ConfigManager.getInstance().getString("DomainCN", "url");
        }

        String domain = TextUtils.isEmpty(domainCN) ? ConfigManager.getInstance().getString("Domain", "url") : domainCN;
        return CommonUtils.md5Hex(String.format(ManualChnKey, domain).getBytes());
    }

    /**
     * Equal or older ticks leave the cache alone; only a strictly larger tick clears it.
     */
    public final void checkInformTick(long informTick) {
        if(store == null) {
            store = ResponseCache.getInstance();
        }
        if (informTick > getInformTick()) {
            WFApp.getInstance().clearCache();
        }
    }

    /**
     * A missing row, an unparsable value or any other exception yields 0, so with no stored tick
     * any positive server tick counts as newer.
     */
    private long getInformTick() {
        try {
            if (store == null) {
                store = ResponseCache.getInstance();
            }
            return Long.valueOf(store.getDetailValue(ResponseCache.tickColumn, BuildInformKey()));
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Returns null when nothing is cached for uniqueKey. Otherwise the state is useCache, or
     * useCacheNeedRefresh when the stored entry has expired.
     */
    public final CacheResult getCachedResult() {
        CacheResult result;
        if (mode == CacheMode.LIST) {
            if (store.hasList(uniqueKey)) {
                result = CacheResult.fromQueryWithStore(uniqueKey, cacheType, plugin, store);
                if (store.isListExpired(uniqueKey)) {
                    result.state = CacheResult.LoadState.useCacheNeedRefresh;
                } else {
                    result.state = CacheResult.LoadState.useCache;
                }
            } else {
                result = null;
            }
        } else {
            if (store.hasDetail(uniqueKey)) {
                result = CacheResult.fromCache(uniqueKey, cacheType, plugin, store);
                if (store.isDetailExpired(uniqueKey)) {
                    result.state = CacheResult.LoadState.useCacheNeedRefresh;
                } else {
                    result.state = CacheResult.LoadState.useCache;
                }
            } else {
                result = null;
            }
        }
        return result;
    }

    /**
     * Always switches to incremental first, which re-signs uniqueKey without page params and
     * re-adds the last tick for the new key.
     */
    public final CacheResult fetch() {
        resumeIncremental();

        boolean isNetworkConnected = DeviceInfo.isNetworkConnected();

        CacheResult result;
        // When the local list has not expired and skipLocal is false, nothing is sent and
        // incrementFinish is returned at once.
        if (store.isListExpired(uniqueKey) || skipLocal) {
            if (isNetworkConnected) {
                // Each incrementNotFinish reply raises the page and resends, for example pages 0,
                // 1 and 2, until the server reports the finish or sends an empty page. Any other
                // state, or a failed send, ends the loop.
                while (true) {
                    server.send();
                    if (!server.isFailed()) {
                        result = parseResponse();
                        if (result.state == CacheResult.LoadState.incrementNotFinish) {
                            setPage(page + 1);
                            continue;
                        } else if (result.state == CacheResult.LoadState.incrementFinish) {

                            break;
                        } else {

                            break;
                        }
                    } else {
                        // A failed send here carries an empty message, while the offline branch
                        // carries null.
                        result = CacheResult.withState(CacheResult.LoadState.connectFailed, "");
                        break;
                    }
                }
            } else {
                // Failed. Use the cache if any
                result = CacheResult.withState(CacheResult.LoadState.connectFailed, null);
            }
        } else {

            result = CacheResult.withState(CacheResult.LoadState.incrementFinish, null);
        }
        return result;
    }

    /**
     * Non-incremental order: a fresh cache is returned; a stale cache is returned only when
     * offline; offline with no cache gives connectFailed; otherwise the request is sent.
     * Incremental requests always go through fetch.
     */
    public final CacheResult load() {
        CacheResult result;
        if (incremental) {
            // Incremental cannot cache
            result = fetch();
        } else {
            AppLog.info(getClass(), "uniqueIdentifier:" + uniqueKey);
            boolean isNetworkConnected = DeviceInfo.isNetworkConnected();
            if (!skipLocal) {

                result = getCachedResult();
                if (result != null && result.state == CacheResult.LoadState.useCache) {
                    // Cache is available
                    return result;
                } else if (result != null && result.state == CacheResult.LoadState.useCacheNeedRefresh && !isNetworkConnected) {
                    // Cache is available
                    return result;
                }

                if (isNetworkConnected) {
                    // Cache is unavailable or expired. Resend the request
                } else {
                    // Failed. Use the cache if any
                    return CacheResult.withState(CacheResult.LoadState.connectFailed, null);
                }
            }

            if (isNetworkConnected) {

                server.send();
                if (!server.isFailed()) {
                    // Succeeded
                    result = parseResponse();
                } else {
                    // Failed
                    result = CacheResult.withState(CacheResult.LoadState.connectFailed, null);
                }
            } else {
                // Failed. Use the cache if any
                result = CacheResult.withState(CacheResult.LoadState.connectFailed, null);
            }
            if (retryOnExpire && result.state == CacheResult.LoadState.dictExpire) {
                applyPagingParams();
                sendLastTick();
                return load();
            }
        }
        return result;
    }

    public final void expireList(String plugin, String cacheType) {
        if (this.store == null) {
            this.store = ResponseCache.getInstance();
        }
        this.store.expireList(plugin, cacheType);
    }

    public final void expireDetail(String plugin, String cacheType) {
        if (this.store == null) {
            this.store = ResponseCache.getInstance();
        }
        this.store.expireDetail(plugin, cacheType);
    }

    /**
     * Expires only this request's own list entry by passing an expire tick of 0 for uniqueKey;
     * uniqueKey is null unless a factory has run.
     */
    public final void clearCache(){
        if (this.store == null) {
            this.store = ResponseCache.getInstance();
        }
        this.store.expireListByRequest(0,this.uniqueKey);
    }
}
