/*
 * Keeps push messages for the member whose number MemberSession reports, in the SQLite table
 * apn_mstr reached through the DbAccess helpers. init creates and versions the table, save inserts
 * a message, and saveOrUpdate keeps one row per member and type. loadMessages and loadMainMessage
 * read the current member's rows back through fromCursor, and markMainRead flags that member's
 * Main rows as read. The instance methods run under lock2, which belongs to each store object,
 * print and swallow any exception, and call DatabaseHelper.releaseMemory afterwards.
 */
package com.galnovio.wonderfie.apn.data;

import android.content.ContentValues;
import android.database.Cursor;

import com.galnovio.wonderfie.account.DatabaseHelper;
import com.galnovio.wonderfie.database.DbAccess;
import com.galnovio.wonderfie.log.AppLog;
import com.galnovio.wonderfie.member.MemberSession;
import com.galnovio.wonderfie.util.CommonUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONObject;

public final class MessageStore extends DbAccess {
    /**
     * Reentrant, so saveOrUpdate can call save while already holding it.
     */
    final Lock lock2 = new ReentrantLock();

    @Override
    protected final void init() {
        // Walks the stored version up step by step: below 100 the table is created and the version
        // set to 100, the next pass clears upgrading, and the pass after that records 108. For
        // example, a reported 50 goes from 50 to 100 to 108 over three passes, while a reported
        // 104 skips creation and reaches 108 in two.
        int oldVersion = getVersion("apn_mstr");
        boolean upgrading = true;
        while (oldVersion < 108) {
            AppLog.info(getClass(), "version:" + oldVersion);
            if (upgrading) {
                if (oldVersion < 100) {
                    StringBuffer buff = new StringBuffer();
                    buff.append("create table IF NOT EXISTS apn_mstr");
                    buff.append("(apn_seq INTEGER PRIMARY KEY AUTOINCREMENT");
                    buff.append(",apn_mem_seq varchar NOT NULL default ''");
                    buff.append(",apn_alert varchar NOT NULL default ''");
                    buff.append(",apn_category varchar NOT NULL default ''");
                    buff.append(",apn_type varchar NOT NULL default ''");
                    buff.append(",apn_req varchar NOT NULL default ''");
                    buff.append(",apn_subtype varchar NOT NULL default ''");
                    buff.append(",apn_time long not null default 0");
                    buff.append(",apn_isread int NOT NULL default 0");
                    buff.append(")");
                    execSql(buff.toString());
                    setVersion(100, "apn_mstr");
                    oldVersion = 100;
                    continue;
                }
                upgrading = false;
                continue;
            }
            setVersion(108, "apn_mstr");
            break;
        }
        DatabaseHelper.releaseMemory();
    }

    /**
     * 保存推送消息
     * 
     * @param message
     */
    public final void save(JSONObject message) {
        lock2.lock();
        try {
            String alert = CommonUtils.optString(message, "alert", "");
            // A payload without a non-empty alert stores nothing, since a missing key also yields
            // the empty default.
            if (!alert.isEmpty()) {
                ContentValues values = new ContentValues();
                values.put("apn_mem_seq", MemberSession.getInstance().getUserNbr());
                values.put("apn_alert", alert);
                values.put("apn_category", CommonUtils.optString(message, "category", ""));
                values.put("apn_type", CommonUtils.optString(message, "T", ""));// Type
                values.put("apn_req", CommonUtils.optString(message, "R", ""));
                values.put("apn_subtype", CommonUtils.optString(message, "ST", ""));
                // Stamped with the device clock at save time, not taken from the payload;
                // MessageAdapter shows it as a relative time.
                values.put("apn_time", System.currentTimeMillis());// apn_time
                // apn_seq is assigned by AUTOINCREMENT and apn_isread takes its default 0, so
                // every new row starts unread.
                insert2("apn_mstr", values);
                DatabaseHelper.releaseMemory();
            }
        } catch (Exception e) {
            // Failures are printed only; the caller gets no sign that nothing was saved.
            e.printStackTrace();
        } finally {
            lock2.unlock();
        }
        DatabaseHelper.releaseMemory();
    }

    public final void saveOrUpdate(JSONObject message) {
        lock2.lock();
        try {
            // A missing T key yields an empty type, which then matches rows stored with an empty
            // type.
            String type = CommonUtils.optString(message, "T", "");
            // escape quotes for use inside the SQL string literal
            String quotedType = type.replace("'", "''");
            // The row counts as existing when at least one row matches this member and type.
            boolean exists = count2("apn_mstr", "apn_mem_seq='" + MemberSession.getInstance().getUserNbr()
                    + "' and apn_type='" + quotedType + "'", null) != 0;
            if (!exists) {
                // save takes lock2 again, which the reentrant lock allows while this method still
                // holds it.
                save(message);
            } else {
                String alert = CommonUtils.optString(message, "alert", "");
                // With an empty alert, an existing row is left exactly as it was.
                if (!alert.isEmpty()) {
                    ContentValues values = new ContentValues();
                    values.put("apn_alert", alert);
                    values.put("apn_category", CommonUtils.optString(message, "category", ""));
                    values.put("apn_req", CommonUtils.optString(message, "R", ""));
                    values.put("apn_subtype", CommonUtils.optString(message, "ST", ""));
                    values.put("apn_time", System.currentTimeMillis());// apn_time
                    // A replaced message counts as new again, so its unread flag is cleared.
                    values.put("apn_isread", 0);
                    // Every row of this member and type is rewritten; apn_type and apn_mem_seq
                    // stay out of the values because they are the match keys.
                    update2("apn_mstr", values, "apn_mem_seq='" + MemberSession.getInstance().getUserNbr()
                            + "' and apn_type='" + quotedType + "'", null);
                    DatabaseHelper.releaseMemory();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            lock2.unlock();
        }
        DatabaseHelper.releaseMemory();
    }

    public final List<ApnMessage> loadMessages() {
        lock2.lock();

        // Stays null when the member has no rows, so callers must check for null as well as size.
        List<ApnMessage> messages = null;
        try {
            // Non-Main messages come first, newest first by apn_seq.
            Cursor cursor = query("apn_mstr", "*", "apn_mem_seq='" + MemberSession.getInstance().getUserNbr()
                    + "' and apn_type!='Main' order by apn_seq desc", null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    messages = new ArrayList<ApnMessage>();
                    do {
                        messages.add(fromCursor(cursor));
                    } while (cursor.moveToNext());
                }
                cursor.close();
            }
            // Main messages are appended after them, also newest first; rows 1 Main, 2 wfAlbum and
            // 3 Main come back in the order 2, 3, 1.
            cursor = query("apn_mstr", "*", "apn_mem_seq='" + MemberSession.getInstance().getUserNbr()
                    + "' and apn_type='Main' order by apn_seq desc", null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    if (messages == null) {
                        messages = new ArrayList<ApnMessage>();
                    }
                    do {
                        messages.add(fromCursor(cursor));
                    } while (cursor.moveToNext());
                }
                cursor.close();
            }
        } catch (Exception e) {
            // An exception mid-read is printed, and whatever was collected so far is returned.
            e.printStackTrace();
        } finally {
            lock2.unlock();
        }
        DatabaseHelper.releaseMemory();
        return messages;
    }

    public final ApnMessage loadMainMessage() {
        lock2.lock();
        ApnMessage message = null;
        try {
            // limit 0,1 keeps only the newest Main row; null is returned when there is none.
            Cursor cursor = query("apn_mstr", "*", "apn_mem_seq='" + MemberSession.getInstance().getUserNbr()
                    + "' and apn_type='Main' order by apn_seq desc limit 0,1", null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    message = fromCursor(cursor);
                }
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            lock2.unlock();
        }
        DatabaseHelper.releaseMemory();
        return message;
    }

    /**
     * Static, so a caller such as ApnListActivity needs no store instance.
     */
    public static void markMainRead() {
        ContentValues values = new ContentValues();
        values.put("apn_isread", 1);
        // Only this member's unread Main rows change; other types keep their flags.
        update2("apn_mstr", values, "apn_mem_seq='" + MemberSession.getInstance().getUserNbr()
                + "' and apn_isread=0 and apn_type='Main'", null);
        DatabaseHelper.releaseMemory();
    }

    /**
     * Constructs a new ApnMessage from a record in apn_mstr table.
     */
    private static ApnMessage fromCursor(Cursor cursor) {
        ApnMessage message = new ApnMessage();
        message.seq = cursor.getInt(cursor.getColumnIndex("apn_seq"));
        message.memberSeq = cursor.getString(cursor.getColumnIndex("apn_mem_seq"));
        message.alert = cursor.getString(cursor.getColumnIndex("apn_alert"));
        message.category = cursor.getString(cursor.getColumnIndex("apn_category"));
        message.type = cursor.getString(cursor.getColumnIndex("apn_type"));
        message.request = cursor.getString(cursor.getColumnIndex("apn_req"));
        message.subtype = cursor.getString(cursor.getColumnIndex("apn_subtype"));
        message.time = cursor.getLong(cursor.getColumnIndex("apn_time"));
        // Any stored value other than 1 reads as unread.
        message.read = cursor.getInt(cursor.getColumnIndex("apn_isread")) == 1;
        return message;
    }

}
