/*
 * Maps attachment file paths to numeric keys kept in the attach_det table, and keeps a copy of
 * each file in book directory 2 under its key. getAttachmentKey looks up or inserts a path and
 * copies the file on first sight. resolveAttachmentFile turns a key back into a file path,
 * restoring the copy from the stored original path when it is gone. One lock per instance
 * serializes the table reads and inserts, and getInstance hands out a single shared instance.
 */
package com.galnovio.wonderfie.book.cache;

import android.content.ContentValues;
import android.database.Cursor;

import com.galnovio.wonderfie.account.DatabaseHelper;
import com.galnovio.wonderfie.database.DbAccess;
import com.galnovio.wonderfie.util.FileStorage;

import java.io.File;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public final class AttachmentCache extends DbAccess
{
  private final Lock lock = new ReentrantLock();

  /**
   * Trace from version 0: the table is created and the version is set to 100. The loop repeats,
   * sees 100, releases memory and returns. A version of 100 or more returns on the first pass.
   */
  @Override
  protected final void init() {
    boolean successFlag = false;
    int version = getVersion("attach_det");
    int newVersion = version;
    do
    {
      if (newVersion >= 100) {
        DatabaseHelper.releaseMemory();
        return;
      }
      if (newVersion < 100) {
        execSql("create table IF NOT EXISTS attach_det(attach_seq INTEGER PRIMARY KEY AUTOINCREMENT,attach_path varchar NOT NULL default '')");
        newVersion = 100;
      }
      successFlag = true;
      setVersion(newVersion, "attach_det");
    }
    while (successFlag);
  }

  public static AttachmentCache getInstance()
  {
    return InstanceHolder.instance;
  }

  /**
   * The holder class is initialized on the first getInstance call, so the instance is created
   * lazily. The JVM's class-initialization guarantee covers concurrent first calls.
   */
  private static final class InstanceHolder
  {
    private static AttachmentCache instance = new AttachmentCache();
  }

  /**
   * The key is the row sequence plus the path's extension. For example, a first-seen "/x/pic.jpg"
   * whose insert returns 4 is copied to bookDir + "4.jpg" and gets key "4.jpg". A later call with
   * the same path finds seq 4 and returns "4.jpg" without copying.
   */
  public final String getAttachmentKey(String text) {
    lock.lock();
    String key = null;
    int keyInt = 0;
    Cursor cursor = query("attach_det", "attach_seq", "attach_path=?", new String[] { text });
    if ((cursor != null) && (cursor.getCount() > 0) && (cursor.moveToFirst())) {
      int i = cursor.getColumnIndex("attach_seq");
      keyInt = cursor.getInt(i);
    }
    if (cursor != null) {
      cursor.close();
    }
    // keyInt stays 0 when no row matched, because an AUTOINCREMENT column never holds 0.
    if (keyInt == 0) {
      ContentValues values = new ContentValues();
      values.put("attach_path", text);
      keyInt = insertAndGetMax("attach_det", values, true, "attach_seq");

      // keep a copy of the file under the new sequence number
      String bookDir = BookDao.getBookDir(2);
      StringBuilder sb = new StringBuilder(bookDir).append(keyInt).append(getExtension(text));
      String attachPathBackup = sb.toString();
      File sourceFile = new File(text);
      FileStorage.copyFile(sourceFile.getAbsolutePath(), attachPathBackup);
      key = String.valueOf(keyInt) + getExtension(text);
      DatabaseHelper.releaseMemory();
    } else {
      key = String.valueOf(keyInt) + getExtension(text);
    }

    lock.unlock();
    return key;
  }

  /**
   * The extension keeps its dot and only the last one counts. "a.tar.gz" gives ".gz", while
   * "file." or a name with no dot gives "".
   */
  private static String getExtension(String s) {
    if ((s != null) && (s.length() > 0)) {
      int i = s.lastIndexOf('.');
      if ((i >= 0) && (i < s.length() - 1)) {
        return s.substring(i);
      }
    }
    return "";
  }

  public final String resolveAttachmentFile(String key) {
    String bookDir = BookDao.getBookDir(2);
    StringBuilder sb = new StringBuilder(bookDir).append(key);
    String path = sb.toString();
    File file = new File(path);
    // Fast path: the copy already exists under the key, so no database access is needed.
    if (file.isFile()) {
      return path;
    }

    // strip the extension to get the sequence number
    if ((key != null) && (key.length() > 0)) {
      int i = key.lastIndexOf('.');
      // This drops the extension to recover the sequence, so "4.jpg" becomes "4". A key without a
      // dot is used as it stands.
      if ((i >= 0) && (i < key.length())) {
        key = key.substring(0, i);
      }
    }
    lock.lock();
    String originalPath = null;
    Cursor cursor = query("attach_det", "attach_path", "attach_seq=?", new String[] { key });
    if ((cursor != null) && (cursor.getCount() > 0) && (cursor.moveToFirst())) {
      int i = cursor.getColumnIndex("attach_path");
      originalPath = cursor.getString(i);
    }
    if (cursor != null) {
      cursor.close();
    }
    lock.unlock();
    // An unknown key returns an empty string, not null.
    if (originalPath == null) {
      return "";
    }
    // The file is copied from its original path into the book directory, so the next call takes
    // the fast path. The copy's outcome is not checked, and the path is returned either way.
    FileStorage.copyFile(originalPath, path);
    return path;
  }
}
