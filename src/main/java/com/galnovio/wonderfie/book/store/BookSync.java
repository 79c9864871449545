/*
 * Pulls the signed-in user's album list from the server into the local book tables, page by page,
 * keeping a per-user "finished" flag and a last-tick string in the "data" SharedPreferences.
 * sync() holds the instance lock and returns early when the flag is set; otherwise it calls
 * loadPage for pages 0, 1, 2, … until it returns 0 or 2. On 2 it sets the flag and starts
 * BookDownloader. loadPage sends the stored tick, drops books named under Deleted, inserts or
 * updates books from Data, and stores the server Tick once IsFinish is not 0; resetSyncFinished
 * clears the flag so the next sync() pages again.
 */
package com.galnovio.wonderfie.book.store;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.text.TextUtils;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.account.DatabaseHelper;
import com.galnovio.wonderfie.book.cache.BookDao;
import com.galnovio.wonderfie.book.cache.HomeBgBookTable;
import com.galnovio.wonderfie.book.object.MyBook;
import com.galnovio.wonderfie.http.ApiClient;
import com.galnovio.wonderfie.http.ApiRequest;
import com.galnovio.wonderfie.loader.LoadResult;
import com.galnovio.wonderfie.log.AppLog;
import com.galnovio.wonderfie.member.MemberSession;
import com.galnovio.wonderfie.util.CommonUtils;
import com.galnovio.wonderfie.util.DeviceInfo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class BookSync {

    /**
     * Created lazily by getInstance, which is synchronized so concurrent first calls still end up
     * sharing one object.
     */
    private static BookSync instance;

    private BookSync() {
    }

    public static synchronized BookSync getInstance() {

        if (instance == null) {
            instance = new BookSync();
        }

        return instance;
    }

    /**
     * Serializes sync() on the shared instance, so two callers cannot page through the list at the
     * same time and both write the flag.
     */
    private Object lock = new Object();
    /**
     * API module used for both getMyList and delByNbrs.
     */
    private static String moduleName = "album";

    // 同步流程：
    // 1. 分页调用 album/getMyList，删除 Deleted 中的书籍；Data 中的书籍无则插入，有则更新
    // 2. 若 IsFinish=0，则翻页，返回步骤1；否则存储 Tick，同步结束

    public boolean sync() {

        synchronized (lock) {
            // The flag key carries the user number, so each account keeps its own flag; the
            // default 0 means this user has not finished a sync.
            boolean isFinished = WFApp.getInstance().getSharedPreferences("data", Context.MODE_PRIVATE)
                    .getInt(syncFinishedKey(), 0) == 1;
            if (isFinished) {
                return true;
            }

            boolean isSuccess = false;
            // The page counter grows only while loadPage returns 1; for example, pages 0 and 1
            // returning 1 and page 2 returning 2 make three requests and end with isSuccess true.
            int page = 0;
            while (true) {

                int result = loadPage(page);
                if (result == 0) {
                    break;
                } else if (result == 1) {
                    page++;
                } else {
                    isSuccess = true;
                    break;
                }
            }

            if (isSuccess) {
                // The flag is written only after a full run, so after a failed run the next sync()
                // starts again at page 0 with the stored tick.
                SharedPreferences.Editor editor = WFApp.getInstance().getSharedPreferences("data", Context.MODE_PRIVATE).edit();
                editor.putInt(syncFinishedKey(), 1);
                editor.commit();

                // Downloads start only after the whole list has been stored locally.
                BookDownloader.getInstance().startDownload();
            }

            return isSuccess;
        }
    }

    // 删除本地和服务器上的书
    public static LoadResult deleteBooks(List<MyBook> list) {

        try {
            // Builds a comma-separated list of album numbers and skips books without one; numbers
            // "A1", "" and "B2" give "A1,B2".
            String nbrs = "";
            if (list != null) {
                int count = list.size();
                for (int i = 0; i < count; i++) {
                    MyBook book = list.get(i);
                    String nbr = book.getAlbumNbr();
                    if (!TextUtils.isEmpty(nbr)) {
                        if (!TextUtils.isEmpty(nbrs)) {
                            nbrs += ",";
                        }
                        nbrs += nbr;
                    }
                }
            }

            LoadResult result = new LoadResult();
            // When no number was collected (null list, empty list or only blank numbers), no
            // request is sent and the fresh LoadResult is returned as it is.
            if (!TextUtils.isEmpty(nbrs)) {
                ApiRequest req = new ApiRequest(moduleName, "delByNbrs");
                req.addParam("nbrs", nbrs);
                result = ApiClient.send(req);
            }

            // 删除本地的
            if (!result.isSuccess() && list != null) {
                BookDao dao = new BookDao();
                int count = list.size();
                for (int i = 0; i < count; i++) {
                    MyBook book = list.get(i);

                    BookDao.deleteBook(book);
                }
                new HomeBgBookTable();
                // The same list is also removed from the home background table, so both tables
                // stay in step.
                HomeBgBookTable.removeHomeBooks(list);
            }

            return result;
        } catch (Exception e) {
            // Any exception is turned into ApiClient.errorResult() rather than thrown to the
            // caller.
            e.printStackTrace();

            return ApiClient.errorResult();
        }
    }

    private static String syncFinishedKey() {
        return "book_syncFinished_" + MemberSession.getInstance().getUserNbr();
    }

    /**
     * Only the flag is reset; the list tick is kept, so the next sync() still sends the stored
     * _lastTick.
     */
    public static void resetSyncFinished() {
        SharedPreferences.Editor editor = WFApp.getInstance().getSharedPreferences("data", Context.MODE_PRIVATE).edit();
        editor.putInt(syncFinishedKey(), 0);
        editor.commit();
    }

    /**
     * Per-user key for the server Tick that is sent back as _lastTick on the next run.
     */
    private static String listTickKey() {
        return "book_sync_list_tick_"
                + MemberSession.getInstance().getUserNbr();
    }

    // 0:失败 1:下一页 2:完成
    private int loadPage(int page) {
        try {
            AppLog.info(getClass(), "page:" + page);

            ApiRequest req = new ApiRequest(moduleName, "getMyList");
            req.addParam("_page", String.valueOf(page));
            // An empty string is sent when this user has no stored tick yet.
            req.addParam("_lastTick",
                    WFApp.getInstance().getSharedPreferences("data", Context.MODE_PRIVATE)
                            .getString(listTickKey(), ""));

            LoadResult result = ApiClient.send(req);
            if (result.isSuccess()) {
                return 0;
            }

            // A response without Deleted or Data throws a JSONException, which the outer catch
            // turns into result 0.
            JSONObject respJson = (JSONObject) result.getData();
            BookDao dao = new BookDao();

            // 删除相应的
            JSONArray deleted = respJson.getJSONArray("Deleted");
            // Only numbers that match a local book are deleted and collected, and these are then
            // removed from the home table in a single call.
            int type = deleted.length();
            List<MyBook> deletedBooks = new ArrayList<MyBook>();
            for (int i = 0; i < type; i++) {
                String nbr = deleted.getString(i);
                MyBook book = dao.getBookByNbr(nbr);
                if (book != null) {
                    dao.deleteBook(book);
                    deletedBooks.add(book);
                }
            }
            new HomeBgBookTable();
            HomeBgBookTable.removeHomeBooks(deletedBooks);

            // 更新/插入
            JSONArray data = respJson.getJSONArray("Data");
            int length = data.length();
            if (length == 0) {
                // An empty Data array ends the run with 2 at once, before the IsFinish check and
                // before any Tick is stored.
                return 2;
            }
            String userNbr = MemberSession.getInstance().getUserNbr();

            for (int i = 0; i < length; i++) {
                // Each entry has its own try, so a malformed entry is logged and skipped while the
                // rest of the page is still applied.
                try {

                    JSONObject info = data.getJSONObject(i);

                    AppLog.warn(getClass(), info.toString());

                    String tick = CommonUtils.optString(info, "tick", "");
                    String nbr = CommonUtils.optString(info, "nbr", "");
                    // 判断有没有本地保存的旧版本
                    MyBook oldBook = dao.getBookByNbr(nbr);
                    // The local tick is read straight from book_mstr; with no matching row oldTick
                    // stays "".
                    Cursor c = dao.query("book_mstr", "book_tick", "book_nbr=?", new String[]{nbr});
                    String oldTick = "";
                    if (c != null) {
                        if (c.moveToFirst()) {
                            oldTick = c.getString(c.getColumnIndex("book_tick"));
                        }
                        c.close();
                    }
                    DatabaseHelper.releaseMemory();
                    // Ticks compare by length first and then as strings, so "10" is newer than
                    // "9". A book with no local row has oldTick "", so any non-empty tick passes
                    // and an empty tick is always skipped.
                    if (tick.length() < oldTick.length()
                            || (tick.length() == oldTick.length() && tick.compareTo(oldTick) <= 0)) {
                        AppLog.info(getClass(), "the newest version");
                        continue;
                    }

                    // A missing PageUrls key throws and lands in the per-entry catch; an empty
                    // array also skips the entry.
                    JSONArray pageUrlArray = info.getJSONArray("PageUrls");
                    if (pageUrlArray == null || pageUrlArray.length() == 0) {
                        continue;
                    }

                    String name = CommonUtils.optString(info, "name", "");
                    String imageUrl = CommonUtils.optString(info, "ShareImageUrl", "");
                    String config = CommonUtils.optString(info, "config", "");
                    String layers = CommonUtils.optString(info, "layers", "");
                    int tplSeq = CommonUtils.optInt(info, "TplSeq", 0);
                    String tag = CommonUtils.optString(info, "tag", "");

                    long modifiedDate;
                    // addedTime is in seconds and is scaled to milliseconds (1500 becomes
                    // 1500000); when that gives 0, the "added" string is parsed instead.
                    modifiedDate = CommonUtils.optLong(info, "addedTime") * 1000L;
                    if (modifiedDate == 0) {
                        String added = CommonUtils.optString(info, "added", "");
                        if (!TextUtils.isEmpty(added)) {
                            modifiedDate = DeviceInfo.parseTimestamp(added);
                        }
                    }

                    String link = CommonUtils.optString(info, "ShareLink", "");
                    // PublicStat defaults to 1; only the value 1 is stored as public, so 0 or 2
                    // both become not public.
                    int isPublic = CommonUtils.optInt(info, "PublicStat", 1);

                    JSONObject attach;
                    // AttachUrls is optional, and a value that is not a JSON object is treated as
                    // absent.
                    if (info.has("AttachUrls")) {
                        try {
                            attach = info.getJSONObject("AttachUrls");
                        } catch (JSONException e) {
                            attach = null;
                        }
                    } else {
                        attach = null;
                    }

                    // A new book gets a full insert that includes its page URLs, config, layers
                    // and TplSeq; an existing book only gets the details passed to
                    // updateBookDetails.
                    if (oldBook == null) {
                        List<String> pageList = new ArrayList<String>();
                        int inner = pageUrlArray.length();
                        for (int j = 0; j < inner; j++) {
                            String pageUrl = pageUrlArray.getString(j);
                            pageList.add(pageUrl);
                        }

                        dao.insertSyncedBook(name, pageList, config, layers, tplSeq,
                                nbr, link, imageUrl, tick, tag, modifiedDate, userNbr,
                                isPublic == 1, attach);
                    } else {
                        BookDao.updateBookDetails(oldBook, nbr, link,
                                imageUrl, tick, name, tag,
                                modifiedDate, false, isPublic == 1, attach);
                        // 否则，属于修改，仅更新部分信息
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // 完成判断
            int isFinish = CommonUtils.optInt(respJson, "IsFinish", 1);
            if (isFinish == 0) {
                return 1;
            }

            // 记录tick
            String serverTick = CommonUtils.optString(respJson, "Tick", "");
            SharedPreferences.Editor editor = WFApp.getInstance().getSharedPreferences("data", Context.MODE_PRIVATE).edit();
            editor.putString(listTickKey(), serverTick);
            editor.commit();

            return 2;
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Reached only through the catch above.
        return 0;
    }

}
