/*
 * Reads the signed-in member's cached books from the SQLite table becache_mstr, which init creates
 * at version 100 and then stamps as 108. getBook and getHomeBgBooks filter rows by the current
 * member's user number and build each MyBook through readBook. readBook returns null for rows
 * whose expiry has passed, so both readers treat expired rows as absent.
 */
package com.galnovio.wonderfie.book.cache;

import android.database.Cursor;
import android.text.TextUtils;

import com.galnovio.wonderfie.book.object.MyBook;
import com.galnovio.wonderfie.database.DbAccess;
import com.galnovio.wonderfie.account.DatabaseHelper;
import com.galnovio.wonderfie.log.AppLog;
import com.galnovio.wonderfie.member.MemberSession;
import com.galnovio.wonderfie.util.FileStorage;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public final class MyBookCache extends DbAccess {

    @Override
    protected final void init() {
        // upgrade the table step by step until it reaches version 108
        int oldver = getVersion("becache_mstr");
        int newver = 108;
        boolean upgrading = true;

        while (oldver < newver) {
            AppLog.info(getClass(), "version:" + oldver);
            // There is only one upgrade step, so a table already at any version from 100 to 107 is
            // stamped 108 without schema changes.
            if (upgrading == false) {
                setVersion(newver, "becache_mstr");
                break;
            }

            if (oldver < 100) {
                oldver = 100;
                // The book explore directory is emptied only on this first step. Later init calls
                // start at version 108 and skip the whole loop.
                FileStorage
                        .deleteFilesIn(FileStorage.getBookExploreDirPath());

                StringBuffer sql = new StringBuffer();
                sql.append(
                        "create table IF NOT EXISTS becache_mstr(")
                        .append("becache_seq INTEGER PRIMARY KEY AUTOINCREMENT").append(",")
                        .append("becache_time long not null default 0").append(",")
                        .append("becache_mem_seq varchar NOT NULL default ''").append(",")
                        .append("becache_name varchar NOT NULL default ''").append(",")
                        .append("becache_front_pic varchar NOT NULL default ''").append(",")
                        .append("becache_images text NOT NULL default ''").append(",")
                        .append("becache_ishomebg int NOT NULL default 0").append(",")
                        .append("becache_bseq int not null default 0").append(",")
                        .append("becache_expire long not null default 0").append(",")
                        .append("becache_nbr varchar NOT NULL default ''")
                        .append(")");
                execSql(sql.toString());

                setVersion(oldver, "becache_mstr");
                continue;
            }
            upgrading = false;
        }
        DatabaseHelper.releaseMemory();

    }

    /**
     * Returns null when no row matches both the current member and bookSeq, or when the row has
     * expired. Only the first matching row is read.
     */
    public final MyBook getBook(int bookSeq) {
        MyBook book = null;
        Cursor cur =
                query(
                        "becache_mstr", "*",
                        "becache_mem_seq=? and becache_bseq=? ",
                        new String[]{
                                MemberSession.getInstance().getUserNbr(), String.valueOf(bookSeq)});
        if (cur != null) {
            if (cur.moveToFirst()) {
                book = readBook(cur);
            }
            cur.close();
        }
        return book;
    }

    private static MyBook readBook(Cursor cursor) {
        long expire =
                cursor.getLong(cursor.getColumnIndex("becache_expire"));
        // An expire of 0 means the row never expires. Otherwise a value at or before now hides the
        // row; for example, expire = now - 1 gives null.
        if (expire != 0L && expire <= System.currentTimeMillis()) {
            return null;
        }

        MyBook book = new MyBook();
        book.setId(cursor.getInt(cursor.getColumnIndex("becache_bseq")));
        book.setAlbumNbr(cursor.getString(cursor
                .getColumnIndex("becache_nbr")));

        // The book type is always 1, whatever becache_images holds.
        int bookType = 1;
        book.setBookType(bookType);

        String title = cursor.getString(cursor
                .getColumnIndex("becache_name"));
        book.setTitle(title);

        // The becache_front_pic column is stored as the front picture.
        book
                .setFrontPic(cursor
                        .getString(cursor
                                .getColumnIndex("becache_front_pic")));

        String pages =
                cursor.getString(cursor.getColumnIndex("becache_images"));

        // A null or empty images column leaves pages unset. Malformed JSON is printed and the book
        // is still returned without pages.
        if (!TextUtils.isEmpty(pages)) {

            try {
                book.setPages(new JSONArray(pages));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return book;
    }

    /**
     * Rows are read in cursor order, and an empty list means no unexpired home-background rows for
     * this member.
     */
    public final List<MyBook> getHomeBgBooks() {
        List<MyBook> list = new ArrayList<MyBook>();
        Cursor cur =
                query(
                        "becache_mstr", "*",
                        "becache_mem_seq=? and becache_ishomebg=1",
                        new String[]{MemberSession.getInstance().getUserNbr()});
        if (cur != null) {
            if (cur.moveToFirst()) {
                do {

                    MyBook mb = readBook(cur);
                    AppLog.info(getClass(), "book:" + String.valueOf(mb));
                    // Expired rows come back as null and are skipped, so the list can be shorter
                    // than the number of matched rows.
                    if (mb != null)
                        list.add(mb);

                } while (cur.moveToNext());
            }
            cur.close();
        }
        return list;
    }
}
