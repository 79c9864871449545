/*
 * Keeps like and comment counts per album in the SQLite table book_cnt_cache_mstr, each row
 * stamped with the time it was written. init creates or upgrades the table schema by version
 * number. getCounter and getCounters read one or many rows, optionally only rows written in the
 * last ten minutes. saveCounter writes a whole row with a fresh stamp, while the two update
 * methods change counts and leave the stamp alone. The lock is an instance field, so it only
 * orders writes made through the same instance.
 */
package com.galnovio.wonderfie.book.cache;

import android.content.ContentValues;
import android.database.Cursor;

import com.galnovio.wonderfie.book.object.BookCounter;
import com.galnovio.wonderfie.database.DbAccess;
import com.galnovio.wonderfie.account.DatabaseHelper;
import com.galnovio.wonderfie.log.AppLog;
import com.galnovio.wonderfie.util.CommonUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Counter cache for albums, kept in SQLite table book_cnt_cache_mstr. All writes go through lock;
 * reads take no lock.
 */
public final class BookCounterCache extends DbAccess {
    /**
     * Shared by saveCounter, updateLikeAndComment and updateCommentCount; the select methods never
     * touch it.
     */
    final Lock lock = new ReentrantLock();

    @Override
    protected final void init() {
        // upgrade the table step by step until it reaches version 108
        int oldver = getVersion("book_cnt_cache_mstr");
        int newver = 108;
        boolean upgrading = true;
        // When no step applies, upgrading turns false and the next pass stamps 108 and leaves. A 105
        // table therefore jumps straight to 108.
        while (oldver < newver) {
            AppLog.info(getClass(), "version:" + oldver);
            if (upgrading == false) {
                setVersion(newver, "book_cnt_cache_mstr");
                break;
            }
            // A missing or pre-100 table is created with the album number as primary key and both
            // counts defaulting to 0.
            if (oldver < 100) {
                oldver = 100;
                StringBuffer sql = new StringBuffer();
                sql.append("create table IF NOT EXISTS book_cnt_cache_mstr(");
                sql.append("book_cnt_cache_seq int PRIMARY KEY,");
                sql.append("book_cnt_cache_like int NOT NULL default 0,");
                sql.append("book_cnt_cache_cmt int NOT NULL default 0");
                sql.append(")");
                execSql(sql.toString());
                setVersion(oldver, "book_cnt_cache_mstr");
                continue;
            }
            // Existing rows are deleted before the tick column is added. Any row kept would carry
            // tick 0 and fail the freshness filter used when isValid is true.
            if (oldver < 105) {
                oldver = 105;
                execSql("delete from book_cnt_cache_mstr");
                StringBuffer sql = new StringBuffer();
                sql.append("alter table ").append("book_cnt_cache_mstr");
                sql.append(" add column ").append("book_cnt_cache_tick");
                sql.append(" long not null default 0");
                execSql(sql.toString());
                setVersion(oldver, "book_cnt_cache_mstr");
                continue;
            }
            upgrading = false;
        }
        DatabaseHelper.releaseMemory();
    }

    /**
     * Returns null when no row matches, or when isValid is true and the row is ten minutes old or
     * older. With isValid false the row is returned whatever its age.
     */
    public final BookCounter getCounter(String albumNbr, boolean isValid) {
        BookCounter result = null;
        Cursor cur = null;
        if (!isValid) {
            cur = query("book_cnt_cache_mstr", "*",
                "book_cnt_cache_seq=?", new String[]{albumNbr});
        } else {
            // 10 * 60 * 1000 = 600000 ms. A row saved at tick T passes while now - 600000 < T.
            // Because the comparison is strict, a row exactly 600000 ms old is excluded.
            long expireTime = System.currentTimeMillis() - 10 * 60 * 1000;
            cur = query("book_cnt_cache_mstr", "*",
                "book_cnt_cache_seq=? and book_cnt_cache_tick>" + expireTime,
                    new String[]{albumNbr});
        }
        if (cur != null) {
            if (cur.moveToFirst()) {
                result = new BookCounter();
                // The mapping mirrors saveCounter: the _like column holds likeCount and the _cmt
                // column holds commentCount.
                result.setLikeCount((cur.getInt(cur
                        .getColumnIndex("book_cnt_cache_like"))));
                result.setCommentCount((cur.getInt(cur
                        .getColumnIndex("book_cnt_cache_cmt"))));
            }
            cur.close();
        }
        return result;
    }

    /**
     * An empty list returns an empty map without querying. Albums with no row, or with a stale row
     * when isValid is true, are simply absent from the map, so callers must treat a missing key as
     * "not cached".
     */
    public final Map<String, BookCounter> getCounters(List<String> albumNbrs, boolean isValid) {
        Map<String, BookCounter> result = new HashMap<String, BookCounter>();
        if (albumNbrs.size() > 0) {
            // escape quotes so album numbers cannot break out of the IN list
            List<String> quoted = new ArrayList<String>();
            for (String nbr : albumNbrs) {
                quoted.add(nbr == null ? null : nbr.replace("'", "''"));
            }
            Cursor cur = null;
            if (!isValid) {
                // For ["12", "34"] the clause becomes book_cnt_cache_seq in('12','34').
                cur = query("book_cnt_cache_mstr", "*",
                    "book_cnt_cache_seq in('" + CommonUtils.joinList(quoted, "','") + "')", null);
            } else {
                String inSql = " in('" + CommonUtils.joinList(quoted, "','") + "') and ";
                String where = "book_cnt_cache_seq" + inSql;
                long expireTime = System.currentTimeMillis() - 10 * 60 * 1000;
                cur = query("book_cnt_cache_mstr", "*",
                    where+"book_cnt_cache_tick>" + expireTime, null);
            }
            if (cur != null) {
                if (cur.moveToFirst()) {
                    do {
                        BookCounter counter = new BookCounter();
                        counter.setLikeCount((cur.getInt(cur
                                .getColumnIndex("book_cnt_cache_like"))));
                        counter.setCommentCount((cur.getInt(cur
                                .getColumnIndex("book_cnt_cache_cmt"))));
                        // The key is the stored sequence read back as a string, so it matches the
                        // caller's album number only when that number is in plain decimal form.
                        result.put(cur.getString(cur
                                .getColumnIndex("book_cnt_cache_seq")), counter);
                    } while (cur.moveToNext());
                }
                cur.close();
            }
        }
        return result;
    }

    /**
     * Writes all four columns, including tick = now, so the entry passes isValid reads for the
     * next ten minutes. Exceptions are printed and swallowed, and the finally block always
     * releases the lock.
     */
    public final void saveCounter(String albumNbr, int likeCount, int commentCount) {
        lock.lock();
        try {
            ContentValues values = new ContentValues();
            values.put("book_cnt_cache_seq", albumNbr);
            values.put("book_cnt_cache_like", likeCount);
            values.put("book_cnt_cache_cmt", commentCount);
            values.put("book_cnt_cache_tick", System.currentTimeMillis());
            replace2("book_cnt_cache_mstr", values);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            lock.unlock();
        }
    }

    /**
     * Only the two counts change. The tick keeps its old value, so this does not extend how long
     * the row counts as fresh.
     */
    public final void updateLikeAndComment(String albumNbr, int like, int comment) {
        lock.lock();
        try {
            ContentValues values = new ContentValues();
            values.put("book_cnt_cache_like", like);
            values.put("book_cnt_cache_cmt", comment);
            update2("book_cnt_cache_mstr", values, "book_cnt_cache_seq=?", new String[]{albumNbr});
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            lock.unlock();
        }
    }

    /**
     * Changes the comment count alone. Like count and tick are left as they were.
     */
    public final void updateCommentCount(String albumNbr, int comment) {
        lock.lock();
        try {
            ContentValues values = new ContentValues();
            values.put("book_cnt_cache_cmt", comment);
            update2("book_cnt_cache_mstr", values, "book_cnt_cache_seq=?", new String[]{albumNbr});
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            lock.unlock();
        }
    }
}
