/*
 * Exchanges the user's book-tag configuration with the "mem" API in both directions. Upload:
 * start() runs only when sync is enabled and a member is logged in; it sets up a network-bound
 * WorkerThread that calls CallBack_albumConfig, which sends every tag with its numbered books to
 * setAlbumConfig. The enabled flag stops further uploads after one attempt until resume() sets it
 * again. Download: syncTags() runs applyTagConfig once under a lock and a preferences flag. It
 * merges the server config into the local tag tables, matching tags by modification time and
 * rebuilding a tag's book order when the tag is new or its list differs.
 */
package com.galnovio.wonderfie.book.store;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.account.Preferences;
import com.galnovio.wonderfie.book.cache.BookDao;
import com.galnovio.wonderfie.book.cache.BookTagCache;
import com.galnovio.wonderfie.book.object.BookMeta;
import com.galnovio.wonderfie.book.object.MyBook;
import com.galnovio.wonderfie.http.ApiClient;
import com.galnovio.wonderfie.http.ApiRequest;
import com.galnovio.wonderfie.loader.LoadResult;
import com.galnovio.wonderfie.log.AppLog;
import com.galnovio.wonderfie.member.MemberSession;
import com.galnovio.wonderfie.util.WorkerThread;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class BookTagSync {

    private static BookTagSync instance;

    private BookTagSync() {
    }

    public static synchronized BookTagSync getInstance() {

        if (instance == null) {
            instance = new BookTagSync();
        }

        return instance;
    }

    /**
     * Created on the first start() and reused afterwards; later calls only wake it.
     */
    private WorkerThread poller;
    /**
     * Starts true, becomes false after each upload attempt or when there are no tags, and becomes
     * true again through resume().
     */
    private boolean enabled = true;

    /**
     * Guards syncTags so two callers cannot apply the server config at the same time.
     */
    private Object lock = new Object();

    // 启动轮询器
    // 创建&开始轮询器,同步
    // 立马提交一次，然后设置一个循环
    public void start() {
        if (!Preferences.isSyncEnabled()) {
            return;
        }

        if (!MemberSession.getInstance().isLoggedIn()) {
            return;
        }

        if (poller == null) {
            // The string passed to setTarget matches the name of the callback method below, so
            // renaming one means renaming the other.
            poller = WorkerThread.getOrCreateWorker("applog");
            poller.setTarget(this, "CallBack_albumConfig");
            poller.setIntervalMinutes(86400);
            poller.requireNetwork();
            poller.startWorker();
        }

        poller.notifyWorker();

    }

    /**
     * Uses neither map; it builds its own payload from the local tag cache.
     */
    public void CallBack_albumConfig(Map<String, Object> inPut,
                                     Map<String, Object> result) {

        if (!enabled) {
            return;
        }

        try {
            BookTagCache cache = new BookTagCache();
            List<BookMeta> list = cache.queryTags();
            int count = list.size();
            // With no tags, nothing is sent and uploads stay off until resume().
            if (count == 0) {
                // 无数据，不用更新
                enabled = false;
                return;
            }

            JSONArray albumConfig = new JSONArray();

            for (int i = 0; i < count; i++) {

                // 把我们的数据填充进去
                BookMeta meta = list.get(i);
                JSONObject tConfig = new JSONObject();
                // The object is added to the array first and filled afterwards; the array holds
                // the same object, so the later puts still appear in it.
                albumConfig.put(tConfig);
                tConfig.put("name", meta.getTagName());
                // The modified time is the key that applyTagConfig uses to match a server tag with
                // a local one.
                tConfig.put("time", meta.getModifiedTime());

                JSONArray albums = new JSONArray();
                tConfig.put("albums", albums);

                // 获取此tag下的书籍列表
                BookDao dao = new BookDao();
                // Only books that have an album number are listed; a null list leaves this tag
                // with an empty albums array.
                List<MyBook> bookList = dao
                        .getBooksByTagWithNbr(meta.getTagSeq());
                if (bookList == null) {
                    continue;
                }

                int countY = bookList.size();
                for (int j = 0; j < countY; j++) {
                    MyBook book = bookList.get(j);
                    JSONObject object = new JSONObject();
                    object.put("nbr", book.getAlbumNbr());
                    // byIndex carries the share-count value, and on download it is compared
                    // against tag_byIndex.
                    object.put("byIndex", book.getShareCount());
                    albums.put(object);
                }
            }

            AppLog.info(getClass(), "album config:" + albumConfig);

            ApiRequest req = new ApiRequest("mem", "setAlbumConfig");
            req.addParam("AlbumConfig", albumConfig.toString());
            // The send result is not checked; enabled is cleared below whether or not the request
            // went through.
            ApiClient.send(req);

        } catch (Exception e) {
            e.printStackTrace();
        }

        enabled = false;

    }

    /**
     * Turns uploads back on and asks an existing poller to run; before start() it only sets the
     * flag.
     */
    public void resume() {
        enabled = true;
        if (poller != null) {
            poller.notifyWorker();
        }
    }

    // 同步Book的标签列表：getAlbumConfig
    public boolean syncTags() {

        synchronized (lock) {
            // The key has no user suffix, so a single flag covers every account on the device.
            boolean isFinished = WFApp.getInstance().getSharedPreferences("data", Context.MODE_PRIVATE)
                    .getInt("booktag_syncFinished", 0) == 1;
            if (isFinished) {
                return true;
            }

            // Both 1 (empty config) and 2 (applied) count as done and set the flag; only 0 leaves
            // it clear for a retry.
            int result = applyTagConfig();
            if (result != 0) {
                SharedPreferences.Editor editor = WFApp.getInstance().getSharedPreferences("data", Context.MODE_PRIVATE).edit();
                editor.putInt("booktag_syncFinished", 1);
                editor.commit();
            }

            return result != 0;
        }
    }

    private static int applyTagConfig() {
        try {
            ApiRequest req = new ApiRequest("mem", "getAlbumConfig");

            LoadResult result = ApiClient.send(req);
            if (result.isSuccess()) {
                return 0;
            }

            JSONObject respJson = (JSONObject) result.getData();
            // AlbumConfig arrives as a string that holds a JSON array, so it is parsed a second
            // time.
            String albumConfig = respJson.getString("AlbumConfig");

            // 如果此数据为空数组,不影响规则

            JSONArray array = new JSONArray(albumConfig);
            if (array.length() == 0) {
                return 1;
            }

            BookTagCache cache = new BookTagCache();

            for (int i = 0, count = array.length(); i < count; i++) {

                JSONObject tConfig = array.getJSONObject(i);
                // Tags are matched by tag_time alone, and the first matching row's tag_seq is
                // used.
                long modifiedTime = tConfig.getLong("time");

                // 找到原先的标签index
                int tagIndex = -1;
                Cursor c = cache.query("book_tag_mstr", "tag_seq",
                        "tag_time=?", new String[]{String
                                .valueOf(modifiedTime)});
                if (c != null) {
                    if (c.moveToFirst()) {
                        tagIndex = c.getInt(c.getColumnIndex("tag_seq"));
                    }
                    c.close();
                }

                // 找到一个与自己的创建时间一样的数据,判断相应的书籍集合
                boolean isInsert = false;

                // 不存在，则插入

                if (tagIndex == -1) {
                    isInsert = true;

                    // The new tag's sequence number becomes the key for its detail rows below.
                    tagIndex = cache.insertTag(tConfig.getString("name"), modifiedTime);

                }

                JSONArray albums = tConfig.getJSONArray("albums");

                // A tag without albums is still created or kept, but gets no book rows.
                if (albums == null || albums.length() == 0) {
                    continue;
                }

                // 其中才查询插入的书籍是否在本地存在，不存在则直接丢弃

                int listCount = albums.length();

                BookDao bDao = new BookDao();

                // 判断书籍列表是否有变化,和原先相比
                boolean isListChanged = false;
                // For an existing tag, the scan stops at the first difference: a number not found
                // locally, or a stored tag_byIndex that differs from byIndex (a missing row reads
                // as -1).
                if (!isInsert) {

                    for (int j = 0; j < listCount; j++) {
                        JSONObject object = albums.getJSONObject(j);
                        String nbr = object.getString("nbr");
                        if (bDao.hasBookWithNbr(nbr)) {

                            // 判断这个书的shareIndex有没有变化,有的话置为true

                            int shareIndex = object.getInt("byIndex");
                            int originIndex = -1;
                            c = cache.query("book_tag_det",
                                    "tag_byIndex", "tag_seq=? and book_nbr=?",
                                    new String[]{String.valueOf(tagIndex),
                                            String.valueOf(nbr)});
                            if (c != null) {
                                if (c.moveToFirst()) {
                                    originIndex = c.getInt(c
                                            .getColumnIndex("tag_byIndex"));
                                }
                                c.close();
                            }

                            if (originIndex == shareIndex) {
                                // 没有变化，直接跳过

                            } else {
                                isListChanged = true;
                                break;
                            }

                        } else {
                            // 有本地不存在的,置为true，标记
                            isListChanged = true;
                            break;
                        }

                    }
                }

                if (isInsert || isListChanged) {
                    // 把本地不存在的先筛查出来,放到一块排序
                    List<MyBook> indexlessList = bDao
                            .getBooksByTagWithoutNbr(tagIndex);

                    // 先删除已存在的记录

                    try {
                        // A failed delete is only logged, and the rebuild goes on.
                        cache.delete2("book_tag_det",
                                "tag_seq=? and book_nbr!=''",
                                new String[]{String.valueOf(tagIndex)});
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    int idxlessCount = 0;
                    if (indexlessList != null) {
                        idxlessCount = indexlessList.size();
                    }

                    // Server books are numbered downward from the total, and local numberless
                    // books get the lower numbers; with 3 server and 2 local books these are 5, 4,
                    // 3 and then 2, 1.
                    int totalIndex = listCount + idxlessCount;

                    for (int k = 0; k < listCount; k++) {
                        JSONObject object = albums.getJSONObject(k);
                        String nbr = object.getString("nbr");
                        MyBook book = bDao.getBookByNbr(nbr);
                        // A server book that is missing locally gets no row, which leaves a gap in
                        // the numbering.
                        if (book != null) {
                            // 修改标签序号
                            BookTagCache.insertTagBook(tagIndex, totalIndex - k,
                                    nbr, book.getId());
                        }
                    }

                    for (int j = 0; j < idxlessCount; j++) {

                        MyBook book = indexlessList.get(j);
                        cache.updateTagIndex(tagIndex, book.getId(), idxlessCount - j);

                    }

                }

            }

            // Reached after every tag has been handled; any exception returns 0 instead.
            return 2;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return 0;
    }

    /**
     * Stored under tagSelected_seq; getSelectedSeq returns -1 when nothing has been saved.
     */
    public static void setSelectedSeq(int seq) {

        SharedPreferences.Editor editor = WFApp.getInstance().getSharedPreferences("data", Context.MODE_PRIVATE).edit();
        editor.putInt("tagSelected_seq", seq);
        editor.commit();
    }

    public static int getSelectedSeq() {

        return WFApp.getInstance().getSharedPreferences("data", Context.MODE_PRIVATE).getInt("tagSelected_seq", -1);
    }
}
