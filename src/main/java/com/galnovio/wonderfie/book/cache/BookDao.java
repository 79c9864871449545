/*
 * Keeps the local "book_mstr" table of books: it creates and upgrades the schema, turns rows into
 * MyBook objects, and writes books made on the device, books received from the server and client
 * books. Every list query goes through queryBooks or queryBooksByTag, and every read method shares
 * readBook to map columns. Instance methods hold dbLock around their database work. After writes
 * they refresh the book widget and send app broadcasts carrying the changed books. Each list query
 * limits rows to the signed-in member's number (most also accept the empty member number) and
 * skips rows whose deleted flag is set. Static helpers remove a book's cached files and rows, pick
 * a storage directory by book type, and flip the share flag for many books at once.
 */
package com.galnovio.wonderfie.book.cache;

import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.webkit.URLUtil;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.account.DatabaseHelper;
import com.galnovio.wonderfie.account.Preferences;
import com.galnovio.wonderfie.appwidget.AppWidgetProvider_book;
import com.galnovio.wonderfie.book.object.MyBook;
import com.galnovio.wonderfie.book.store.BookDownloader;
import com.galnovio.wonderfie.book.store.BookUploadManager;
import com.galnovio.wonderfie.database.DbAccess;
import com.galnovio.wonderfie.member.MemberSession;
import com.galnovio.wonderfie.member.object.User;
import com.galnovio.wonderfie.member.social.UserCountCache;
import com.galnovio.wonderfie.util.FileStorage;
import com.galnovio.wonderfie.util.MessageHandler;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class BookDao extends DbAccess {

    /**
     * Per-instance lock taken by the instance read and write methods. It must be reentrant because
     * insertBook and updateBook call getBookById while they already hold it.
     */
    private final Lock dbLock = new ReentrantLock();

    @Override
    protected final void init() {
        // Walks the schema forward one step at a time, saving the version after each step so an
        // interrupted upgrade resumes where it stopped. A fresh table (below 100) is created with
        // every column and jumps straight to 109. A table at 100 passes through 101, 102, 104 and
        // 107 to 109. A table at 103 enters only the 104 step.
        int v = getVersion("book_mstr");
        while (v < 109) {
            if (v < 100) {
                execSql("create table IF NOT EXISTS book_mstr(" + "book_seq INTEGER PRIMARY KEY AUTOINCREMENT"
                        + ",book_time long not null default 0" + ",book_mem_seq varchar NOT NULL default ''"
                        + ",book_name varchar NOT NULL default ''" + ",book_front_pic varchar NOT NULL default ''"
                        + ",book_share_url varchar NOT NULL default ''"
                        + ",book_share_image_url varchar NOT NULL default ''"
                        + ",book_tick varchar NOT NULL default ''" + ",book_tag text NOT NULL default ''"
                        + ",book_config text NOT NULL default ''" + ",book_images text NOT NULL default ''"
                        + ",book_isDownloaded int NOT NULL default 1" + ",book_deleted int NOT NULL default 0"
                        + ",book_isSynced int NOT NULL default 0" + ",book_type int NOT NULL default 0"
                        + ",book_sub_type int NOT NULL default 0" + ",book_nbr varchar NOT NULL default ''"
                        + ",book_share_public_allowed int NOT NULL default 0"
                        + ",book_isFrontSynced int NOT NULL default 1"
                        + ",book_layers varchar NOT NULL default ''" + ",book_tpl_seq int NOT NULL default 0"
                        + ",book_attaches varchar NOT NULL default ''" + ")");
                v = 109;
            } else if (v < 101) {
                execSql("alter table book_mstr add column book_share_public_allowed int NOT NULL default 0");
                v = 101;
            } else if (v < 102) {
                execSql("alter table book_mstr add column book_isFrontSynced int NOT NULL default 1");
                v = 102;
            } else if (v < 104) {
                // Scales old time values by 1000 so they match the System.currentTimeMillis()
                // values written by the insert methods. For example, 1500 becomes 1500000. Values
                // at or above 10000000000 are left alone, so rows already in the new unit are not
                // scaled twice.
                execSql("update book_mstr set book_time=book_time*1000 where book_time<10000000000");
                v = 104;
            } else if (v < 107) {
                execSql("alter table book_mstr add column book_layers varchar NOT NULL default ''");
                execSql("alter table book_mstr add column book_tpl_seq int NOT NULL default 0");
                v = 107;
            } else if (v < 109) {
                execSql("alter table book_mstr add column book_attaches varchar NOT NULL default ''");
                v = 109;
            }
            setVersion(v, "book_mstr");
        }
        // Called after the whole loop, so it runs even when no upgrade was needed.
        DatabaseHelper.releaseMemory();
    }

    /**
     * Shared runner for the simple list queries. The where text may carry its own "order by"
     * clause because it is passed on whole. It returns null, not an empty list, when no row
     * matches or the query throws, so callers must check for null.
     */
    private List<MyBook> queryBooks(String where, String[] args) {
        Cursor c = null;
        List<MyBook> books = null;
        dbLock.lock();
        try {
            c = query("book_mstr", "*", where, args);
            if (c != null) {
                if (c.moveToFirst()) {
                    books = new ArrayList<MyBook>();
                    do {
                        MyBook book = readBook(c);
                        books.add(book);
                    } while (c.moveToNext());
                }
                c.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The lock is released in finally so an exception while reading cannot leave other
            // callers blocked.
            dbLock.unlock();
        }
        DatabaseHelper.releaseMemory();
        return books;
    }

    public final List<MyBook> getBooks() {
        // Rows with an empty member number count as belonging to whoever is signed in. The newest
        // book_time comes first.
        return queryBooks("book_mem_seq in ('',?) and book_deleted=0 order by book_time desc",
                          new String[]{MemberSession.getInstance().getUserNbr()});
    }

    /**
     * get books excluding not downloaded
     * */
    public final List<MyBook> getDownloadedBooks() {
        // Same filter as getBooks, plus the downloaded flag, so books received from the server
        // stay out until markDownloaded sets it.
        String where = "book_mem_seq in ('',?) and book_deleted=0 and book_isDownloaded=1";
        where += " order by book_time desc";
        return queryBooks(where, new String[]{MemberSession.getInstance().getUserNbr()});
    }

    public final List<MyBook> getPendingDownloadBooks() {
        SharedPreferences p = Preferences.getPreferences();
        // The range is stored in seconds and -1 means no limit. With 86400, only rows whose
        // book_time is later than now minus 86400000 ms are returned.
        long start = p.getLong("sync_range_time", -1);

        String where;
        if (start != -1) {
            start = System.currentTimeMillis() - start * 1000;
            where = "book_nbr!='' and book_mem_seq =?" + " and book_deleted=0" + " and book_isDownloaded=0"
                    + " and book_time>" + start;
        } else {
            where = "book_nbr!='' and book_mem_seq =?" + " and book_deleted=0" + " and book_isDownloaded=0";
        }
        where += " order by book_time desc";
        return queryBooks(where, new String[]{MemberSession.getInstance().getUserNbr()});
    }

    public final List<MyBook> getUnsyncedBooks() {
        // Returns rows still flagged unsynced. That covers books made by insertBook and books
        // edited through updateBook, since both leave book_isSynced at 0.
        return queryBooks("book_isSynced=0 and book_mem_seq in ('',?) and book_deleted=0",
                          new String[]{MemberSession.getInstance().getUserNbr()});
    }

    @SuppressWarnings("ConstantConditions")
    private static MyBook readBook(Cursor c) {
        MyBook book = new MyBook();
        book.setId(c.getInt(c.getColumnIndex("book_seq")));
        book.setCreateTime(c.getLong(c.getColumnIndex("book_time")));
        book.setTitle(c.getString(c.getColumnIndex("book_name")));
        book.setFrontPic(c.getString(c.getColumnIndex("book_front_pic")));
        book.setMemberSeq(c.getString(c.getColumnIndex("book_mem_seq")));
        book.setAlbumNbr(c.getString(c.getColumnIndex("book_nbr")));
        book.setDownloaded(c.getInt(c.getColumnIndex("book_isDownloaded")) == 1);
        book.setSynced(c.getInt(c.getColumnIndex("book_isSynced")) == 1);
        book.setConfig(c.getString(c.getColumnIndex("book_config")));
        book.setLayers(c.getString(c.getColumnIndex("book_layers")));
        String attach = c.getString(c.getColumnIndex("book_attaches"));
        try {
            // An attaches value that is not valid JSON, including the empty-string column default,
            // throws JSONException here. The book then keeps no extra info rather than failing the
            // whole read.
            book.setExtraInfo(new JSONObject(attach));
        } catch (JSONException ignored) {
        }
        book.setTplSeq(c.getInt(c.getColumnIndex("book_tpl_seq")));
        String json = c.getString(c.getColumnIndex("book_images"));
        try {
            // The same tolerance applies to the page list: an empty or malformed value leaves the
            // pages unset.
            book.setPages(new JSONArray(json));
        } catch (JSONException ignored) {
        }
        book.setShareUrl(c.getString(c.getColumnIndex("book_share_url")));
        book.setShareImageUrl(c.getString(c.getColumnIndex("book_share_image_url")));
        book.setBookType(c.getInt(c.getColumnIndex("book_type")));
        book.setSubType(c.getInt(c.getColumnIndex("book_sub_type")));
        book.setDeleted(c.getInt(c.getColumnIndex("book_deleted")) == 1);
        book.setAllowDownload(c.getInt(c.getColumnIndex("book_share_public_allowed")) == 1);
        book.setFrontSynced(c.getInt(c.getColumnIndex("book_isFrontSynced")) == 1);
        // The owner is always set to the current user, whatever member number the row holds.
        book.setOwner(User.getCurrentUser());
        return book;
    }

    public final List<MyBook> getBooksByTagWithNbr(int tag_seq) {
        // Mode 1 keeps only tagged entries whose book_nbr is not empty.
        return queryBooksByTag(tag_seq, 1);
    }

    public final List<MyBook> getBooksByTagWithoutNbr(int tag_seq) {
        // Mode 2 keeps only tagged entries whose book_nbr is empty.
        return queryBooksByTag(tag_seq, 2);
    }

    public final List<MyBook> getBooksByTag(int tag_seq) {
        return queryBooksByTag(tag_seq, 0);
    }

    /**
     * @param nbrMode
     *         0 for not check nbr, 1 for check nbr is not empty, 2 for check nbr is empty
     *
     * @return the books
     */
    private List<MyBook> queryBooksByTag(int tag_seq, int nbrMode) {
        Cursor c = null;
        List<MyBook> books = null;
        dbLock.lock();
        try {
            StringBuilder builder = new StringBuilder();
            builder.append("book_mem_seq in ('',?) and book_tag_det.tag_seq=? and book_deleted=0");
            // The book_nbr test reads the tag-detail table's column, not the master table's.
            if (nbrMode != 0) {
                builder.append(" and book_tag_det.book_nbr");
                if (nbrMode == 1) {
                    builder.append("!=''");
                } else if (nbrMode == 2) {
                    builder.append("=''");
                }
            }
            builder.append(" and book_mstr.book_seq=book_tag_det.book_seq");
            builder.append(" order by tag_byIndex desc");

            c = query("book_mstr,book_tag_det", "book_mstr.*",
                      builder.toString(),
                      new String[]{MemberSession.getInstance().getUserNbr(), String.valueOf(tag_seq)});
            if (c != null) {
                if (c.moveToFirst()) {
                    books = new ArrayList<MyBook>();
                    do {
                        MyBook book = readBook(c);
                        books.add(book);
                    } while (c.moveToNext());
                }
                c.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            dbLock.unlock();
        }
        DatabaseHelper.releaseMemory();
        return books;
    }

    /**
     * insert a local made book entry
     */
    public final int insertBook(String name, String frontPic, List<String> imgs, String config,
            String layers, int tplSeq, int type, boolean shareAllowed) {
        // Stays -1 if the insert throws, which callers can treat as failure.
        int id = -1;
        Long time = System.currentTimeMillis();
        dbLock.lock();
        try {
            ContentValues values = new ContentValues();
            values.put("book_name", name);
            values.put("book_front_pic", frontPic);
            values.put("book_images", new JSONArray(imgs).toString());
            values.put("book_time", time);
            values.put("book_config", config);
            values.put("book_layers", layers);
            values.put("book_tpl_seq", tplSeq);
            values.put("book_type", type);
            values.put("book_mem_seq", MemberSession.getInstance().getUserNbr());
            values.put("book_sub_type", 0);
            values.put("book_share_public_allowed", shareAllowed ? 1 : 0);
            // book_isDownloaded keeps its default of 1 and book_isSynced its default of 0. A new
            // local book therefore appears in getDownloadedBooks and getUnsyncedBooks, with its
            // front image marked unsynced.
            values.put("book_isFrontSynced", 0);
            id = insertAndGetMax("book_mstr", values, true, "book_seq");
            DatabaseHelper.releaseMemory();

            AppWidgetProvider_book.refresh();

            // broadcast
            WFApp.getInstance().sendAppBroadcast("com.galnovio.wonderfie.action.book.add", null);
            // Rereads the stored row so the upload manager gets the id and values exactly as
            // saved. This nested call takes dbLock again on the same thread.
            BookUploadManager.getInstance().scheduleBook(getBookById(id));
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            dbLock.unlock();
        }
        return id;
    }

    /**
     * update data for a book entry, a local made book
     */
    public final void updateBook(int id, String frontPic, List<String> imgs, String config,
            String layers, int tplSeq, int type) {
        // The time is reset to now, so an edited book moves to the top of the time-ordered lists.
        Long time = System.currentTimeMillis();
        dbLock.lock();
        try {
            ContentValues values = new ContentValues();
            values.put("book_front_pic", frontPic);
            values.put("book_images", new JSONArray(imgs).toString());
            values.put("book_time", time);
            values.put("book_config", config);
            values.put("book_layers", layers);
            values.put("book_tpl_seq", tplSeq);
            values.put("book_type", type);
            values.put("book_mem_seq", MemberSession.getInstance().getUserNbr());
            values.put("book_sub_type", 0);
            values.put("book_isFrontSynced", 0);
            // Clearing both sync flags puts the edited book back into getUnsyncedBooks.
            values.put("book_isSynced", 0);
            update2("book_mstr", values, "book_seq=" + id, null);
            DatabaseHelper.releaseMemory();

            AppWidgetProvider_book.refresh();
            // The broadcast carries the book as reread from the table after the update.
            broadcastBookUpdate(getBookById(id));
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            dbLock.unlock();
        }
    }

    /**
     * Stores a book received from the server. It is flagged synced but not downloaded, so with a
     * non-empty nbr and matching userNbr it is picked up by getPendingDownloadBooks. Sub type 1
     * and type 0 are fixed here, and the share image doubles as the front picture. Returns -1 on
     * failure. No broadcast is sent.
     */
    public final int insertSyncedBook(String bookName, List<String> imgs, String config,
            String layers, int tpl_seq, String nbr, String shareUrl, String shareImage, String tick, String tag,
            long time, String userNbr, boolean shareAllowed, JSONObject attaches) {
        int id = -1;
        dbLock.lock();
        try {
            ContentValues values = new ContentValues();
            values.put("book_name", bookName);
            values.put("book_front_pic", shareImage);
            values.put("book_images", new JSONArray(imgs).toString());
            values.put("book_time", time);
            values.put("book_config", config);
            values.put("book_layers", layers);
            // A null attaches leaves the column at its empty-string default.
            if (attaches != null) {
                values.put("book_attaches", attaches.toString());
            }
            values.put("book_tpl_seq", tpl_seq);
            values.put("book_type", 0);
            values.put("book_sub_type", 1);
            values.put("book_share_url", shareUrl);
            values.put("book_share_image_url", shareImage);
            values.put("book_tick", tick);
            values.put("book_tag", tag);
            values.put("book_nbr", nbr);
            values.put("book_mem_seq", userNbr);
            values.put("book_isDownloaded", 0);
            values.put("book_isSynced", 1);
            values.put("book_share_public_allowed", shareAllowed ? 1 : 0);
            id = insertAndGetMax("book_mstr", values, true, "book_seq");
            DatabaseHelper.releaseMemory();

            AppWidgetProvider_book.refresh();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            dbLock.unlock();
        }
        return id;
    }

    /**
     * Stores a book that was opened from outside this table (a preset or cached book) under its own
     * seq, with the values it carries, so that it shows on the shelf from then on.
     */
    public final void saveClientBook(MyBook book, MessageHandler callback) {
        dbLock.lock();
        try {
            ContentValues values = new ContentValues();
            // The caller's own seq is written explicitly, so the row keeps the id the book already
            // had instead of getting a new autoincrement value.
            values.put("book_seq", book.getId());
            values.put("book_name", book.getTitle());
            values.put("book_front_pic", book.getFrontPic());
            // The columns are NOT NULL, so each missing object value is stored as an empty string.
            values.put("book_images", book.getPages() != null ? book.getPages().toString() : "");
            values.put("book_time", book.getCreateTime());
            values.put("book_config", book.getConfig() != null ? book.getConfig() : "");
            values.put("book_layers", book.getLayers() != null ? book.getLayers() : "");
            values.put("book_tpl_seq", book.getTplSeq());
            values.put("book_type", book.getBookType());
            values.put("book_sub_type", book.getSubType());
            values.put("book_mem_seq", book.getMemberSeq() != null ? book.getMemberSeq() : "");
            values.put("book_nbr", book.getAlbumNbr() != null ? book.getAlbumNbr() : "");
            values.put("book_isDownloaded", book.isDownloaded() ? 1 : 0);
            values.put("book_isSynced", book.isSynced() ? 1 : 0);
            values.put("book_share_public_allowed", book.isAllowDownload() ? 1 : 0);
            values.put("book_share_url", book.getShareUrl() != null ? book.getShareUrl() : "");
            values.put("book_share_image_url", book.getShareImageUrl() != null ? book.getShareImageUrl() : "");
            values.put("book_attaches", book.getExtraInfo() != null ? book.getExtraInfo().toString() : "");
            values.put("book_isFrontSynced", book.isFrontSynced() ? 1 : 0);
            replace2("book_mstr", values);
            DatabaseHelper.releaseMemory();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            dbLock.unlock();
        }
        // The broadcast and callback run after the lock is released and whether or not the write
        // succeeded. The callback is always handed null.
        WFApp.getInstance().sendAppBroadcast("com.galnovio.wonderfie.action.book.add", null);
        if (callback != null) {
            callback.handle(null);
        }
    }

    public final MyBook getBookById(int id) {
        Cursor c = null;
        MyBook book = null;
        dbLock.lock();
        try {
            // Matches by seq alone, with no member or deleted filter. Returns null when no row
            // matches.
            c = query("book_mstr", "*", "book_seq=?", new String[]{String.valueOf(id)});
            if (c != null) {
                if (c.moveToFirst()) {
                    book = readBook(c);
                }
                c.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            dbLock.unlock();
        }
        return book;
    }

    public final MyBook getBookByNbr(String nbr) {
        Cursor c = null;
        MyBook book = null;
        dbLock.lock();
        try {
            // Only the first matching row is read if several share the nbr. No member filter is
            // applied.
            c = query("book_mstr", "*", "book_nbr=?", new String[]{nbr});
            if (c != null) {
                if (c.moveToFirst()) {
                    book = readBook(c);
                }
                c.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            dbLock.unlock();
        }
        return book;
    }

    /**
     * update data for a book entry
     */
    public final void updateBookInfo(MyBook book, String bookName, boolean shareAllowed) {
        if (book == null) {
            return;
        }
        dbLock.lock();
        try {
            ContentValues values = new ContentValues();
            values.put("book_name", bookName);
            values.put("book_share_public_allowed", shareAllowed ? 1 : 0);
            // The album count changes only for synced books, and only when the share flag actually
            // flips: from allowed to not allowed gives -1, the reverse gives +1. The comparison
            // uses the flag on the passed object, so it must still hold the stored value when this
            // is called.
            if (book.isSynced()) {
                if (book.isAllowDownload() && !shareAllowed) {
                    // decrease count
                    UserCountCache cache = new UserCountCache();
                    cache.addAlbumCount(MemberSession.getInstance().getUserNbr(), -1);
                } else if (!book.isAllowDownload() && shareAllowed) {
                    // increase count
                    UserCountCache cache = new UserCountCache();
                    cache.addAlbumCount(MemberSession.getInstance().getUserNbr(), 1);
                }
            }
            update2("book_mstr", values, "book_seq=" + book.getId(), null);

            // The in-memory object is updated only after update2 returns, so a throwing update
            // leaves it unchanged.
            book.setTitle(bookName);
            book.setAllowDownload(shareAllowed);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            dbLock.unlock();
        }
        DatabaseHelper.releaseMemory();

        // Broadcast happens outside the lock and even if the update threw.
        broadcastBookUpdate(book);
    }

    public final void markDownloaded(MyBook book) {
        if (book == null) {
            return;
        }
        dbLock.lock();
        try {
            ContentValues values = new ContentValues();
            // Setting this flag moves the book out of getPendingDownloadBooks and into
            // getDownloadedBooks.
            values.put("book_isDownloaded", 1);
            update2("book_mstr", values, "book_seq=" + book.getId(), null);
            book.setDownloaded(true);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            dbLock.unlock();
        }
        DatabaseHelper.releaseMemory();

        AppWidgetProvider_book.refresh();
        broadcastBookUpdate(book);
    }

    //*** broadcast ***
    public static void broadcastBookById(int bookSeq) {
        // Uses a fresh BookDao, so its lock is separate from any other instance's lock.
        BookDao dao = new BookDao();
        broadcastBookUpdate(dao.getBookById(bookSeq));
    }

    public static void broadcastBookUpdate(MyBook book) {
        // Wraps a single book in the list form that broadcastBooks puts into the broadcast extras
        // under "books".
        ArrayList<MyBook> books = new ArrayList<MyBook>();
        books.add(book);
        broadcastBooks(books);
    }

    private static void broadcastBooks(ArrayList<MyBook> books) {
        if (books.size() == 0) {
            return;
        }
        // broadcast
        Bundle extra = new Bundle();
        extra.putParcelableArrayList("books", books);
        WFApp.getInstance().sendAppBroadcast("com.galnovio.wonderfie.action.book.update", extra);
    }

    /**
     * Writes server-side details onto an existing row: the row is marked synced and bound to the
     * current member. A null attaches keeps the stored value. The passed MyBook supplies only the
     * id and is not modified.
     */
    public static void updateBookDetails(MyBook book, String nbr, String shareUrl, String shareImg, String tick,
            String name, String tag, long time, boolean downloaded, boolean shareAllowed, JSONObject attaches) {
        if (book == null) {
            return;
        }

        ContentValues values = new ContentValues();
        values.put("book_share_url", shareUrl);
        values.put("book_share_image_url", shareImg);
        values.put("book_tick", tick);
        values.put("book_name", name);
        values.put("book_tag", tag);
        values.put("book_nbr", nbr);
        values.put("book_mem_seq", MemberSession.getInstance().getUserNbr());
        values.put("book_isDownloaded", downloaded ? 1 : 0);
        values.put("book_isSynced", 1);
        values.put("book_time", time);
        values.put("book_share_public_allowed", shareAllowed ? 1 : 0);
        if (attaches != null) {
            values.put("book_attaches", attaches.toString());
        }

        update2("book_mstr", values, "book_seq=" + book.getId(), null);
    }

    public static void deleteBook(MyBook book) {
        if (book == null) {
            return;
        }

        try {
            JSONArray imgs = book.getPages();
            // Each page entry is either a URL, mapped to its hashed cache file under the directory
            // for the book's type, or a local file path used as is.
            if (imgs == null || imgs.length() == 0) {
                // continue
            } else {
                String cachePath;
                final int n = imgs.length();
                for (int i = 0; i < n; i++) {
                    cachePath = imgs.getString(i);
                    if (URLUtil.isValidUrl(cachePath)) {
                        cachePath = FileStorage.buildHashedPath(BookDao.getBookDir(book.getBookType()), cachePath);
                    }
                    File file = new File(cachePath);
                    if (file.exists()) {
                        file.delete();
                    }
                }
            }

            String cover_url = book.getFrontPic();
            String cachePath;
            if (URLUtil.isValidUrl(cover_url)) {
                cachePath = FileStorage.buildHashedPath(BookDao.getBookDir(book.getBookType()), cover_url);
            } else {
                cachePath = cover_url;
            }
            File file = new File(cachePath);
            if (file.exists()) {
                file.delete();
            }
            // Clears the image fields on the caller's object so it no longer points at the deleted
            // files.
            book.setFrontPic("");
            book.setShareImageUrl("");

            int bookSeq = book.getId();
            delete2("book_mstr", "book_seq=" + bookSeq, null);
            BookTagCache tagCache = new BookTagCache();
            // Tag rows are removed in their own try, so a failure here still lets the upload and
            // download work for the book be stopped below.
            try {
                tagCache.delete2("book_tag_det", "book_seq=?", new String[]{String.valueOf(bookSeq)});
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            DatabaseHelper.releaseMemory();

            BookUploadManager.getInstance().cancelBookUpload(book);
            BookDownloader.getInstance().stopBook(book);
            BookUploadManager.getInstance().cancelBookUpload(book);

            AppWidgetProvider_book.refresh();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final boolean hasBookWithNbr(String book_nbr) {
        // Checks only the current member's rows and ignores the deleted flag.
        return count2("book_mstr", "book_nbr=? and book_mem_seq=?",
                      new String[]{book_nbr, MemberSession.getInstance().getUserNbr()}) > 0;
    }

    public final boolean hasBook(int book_seq) {
        // True for any member's row with this seq.
        return count2("book_mstr", "book_seq=?", new String[]{String.valueOf(book_seq)}) > 0;
    }

    public final boolean isBookSynced(int book_seq) {
        return count2("book_mstr", "book_seq=? and book_isSynced=1", new String[]{String.valueOf(book_seq)}) > 0;
    }

    /**
     * Maps type 0, 1 and 2 to the album, explore and attach directories; every other value, for
     * example 5, maps to the magazine directory. deleteBook relies on this mapping to rebuild
     * cached file paths from the book's type.
     */
    public static String getBookDir(int type) {
        String dir;
        if (type == 0) {
            dir = FileStorage.getBookAlbumDirPath();
        } else if (type == 1) {
            dir = FileStorage.getBookExploreDirPath();
        } else if (type == 2) {
            dir = FileStorage.getBookAttachDirPath();
        } else {
            dir = FileStorage.getBookMagazineDirPath();
        }
        return dir;
    }

    public static String getDefaultBookDir() {
        return getBookDir(0);
    }

    /**
     * Copies the stored fields and the share count from src into dst, including the id, so dst
     * ends up standing for the same row. The owner is not copied.
     */
    public static void copyBook(MyBook src, MyBook dst) {
        if (src == null || dst == null) {
            return;
        }
        dst.setShareCount(src.getShareCount());
        dst.setConfig(src.getConfig());
        dst.setLayers(src.getLayers());
        dst.setExtraInfo(src.getExtraInfo());
        dst.setTplSeq(src.getTplSeq());
        dst.setDeleted(src.isDeleted());
        dst.setDownloaded(src.isDownloaded());
        dst.setFrontPic(src.getFrontPic());
        dst.setPages(src.getPages());
        dst.setMemberSeq(src.getMemberSeq());
        dst.setTitle(src.getTitle());
        dst.setAlbumNbr(src.getAlbumNbr());
        dst.setId(src.getId());
        dst.setShareUrl(src.getShareUrl());
        dst.setSubType(src.getSubType());
        dst.setSynced(src.isSynced());
        dst.setFrontPic(src.getFrontPic());
        dst.setCreateTime(src.getCreateTime());
        dst.setBookType(src.getBookType());
        dst.setShareImageUrl(src.getShareImageUrl());
        dst.setAllowDownload(src.isAllowDownload());
        dst.setFrontSynced(src.isFrontSynced());
    }

    public static void updateSharePublicAllowed(List<MyBook> books, boolean allowed) {
        if (books == null || books.size() == 0) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put("book_share_public_allowed", allowed ? 1 : 0);
        final int n = books.size();
        // Builds a numeric id list; ids 3, 7 and 9 give "book_seq in (3,7,9)". Unlike
        // updateBookInfo, this changes no album counts and sends no broadcast.
        String where = "book_seq in (";
        for (int i = 0; i < n; i++) {
            where += books.get(i).getId();
            if (i != n - 1) {
                where += ",";
            }
        }
        where += ")";
        update2("book_mstr", values, where, null);
    }

}
