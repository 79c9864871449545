/*
 * Caches album comments in the local bookcmt_mstr table and keeps them in step with the server
 * through a TickSyncer, which calls back into this class as its SyncListener. Loads run on new
 * threads that lock on this store and report through the callback's Handler. Paging state (offset,
 * pageSize and moreAvailable) is shared by every album and load. loadFirstPage resets offset, and
 * each queryComments advances it by the rows read, so older pages continue from the last read.
 * onSynced writes pulled rows, onDeleted removes listed seqs, and onNextPage clears an album's
 * rows.
 */
package com.galnovio.wonderfie.book.cache;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Handler;

import com.galnovio.wonderfie.http.ApiClient;
import com.galnovio.wonderfie.http.ApiRequest;
import com.galnovio.wonderfie.book.object.BookComment;
import com.galnovio.wonderfie.account.DatabaseHelper;
import com.galnovio.wonderfie.database.DbAccess;
import com.galnovio.wonderfie.loader.LoadResult;
import com.galnovio.wonderfie.log.AppLog;
import com.galnovio.wonderfie.member.MemberSession;
import com.galnovio.wonderfie.member.social.UserCache;
import com.galnovio.wonderfie.member.object.User;
import com.galnovio.wonderfie.sync.LoadCallback;
import com.galnovio.wonderfie.sync.SyncListener;
import com.galnovio.wonderfie.sync.TickSyncer;
import com.galnovio.wonderfie.util.CommonUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class BookCommentStore extends DbAccess implements SyncListener
{
  private final String namespace = "album";
  /**
   * One syncer is shared across albums. Its prefix is reset to "bookcmt_mstr_" plus the album
   * number before every sync call.
   */
  private TickSyncer commentStore;
  private int pageSize = 20;
  /**
   * Counts the rows already read for the current listing. It is appended as text into the SQL,
   * while the limit is bound as a parameter.
   */
  private int offset = 0;
  /**
   * Tells the UI whether another older page may exist. It is set by the load methods and read
   * through isMoreAvailable.
   */
  private boolean moreAvailable = true;

  /**
   * Trace from version 0: the table is created, the version is set to 100, and the inner break
   * restarts with upgrading true. The next pass clears upgrading. The one after writes 108, then
   * memory is released and init returns. A version of 108 or more returns on the first check.
   */
  @Override
  protected final void init() {
    int version = getVersion("bookcmt_mstr");

    // creates the table below version 100, then raises the version to 108
    while (true) {
      boolean upgrading = true;
      while (true) {
        if (version < 108) {
          AppLog.info(getClass(), "version:" + version);
          if (upgrading) {
            if (version < 100)
            {
              StringBuffer buffer = new StringBuffer();
              buffer.append("create table IF NOT EXISTS bookcmt_mstr(");
              buffer.append("bookcmt_seq INTEGER PRIMARY KEY,");
              buffer.append("bookcmt_nbr varchar NOT NULL default '',");
              buffer.append("bookcmt_comment varchar NOT NULL default '',");
              buffer.append("bookcmt_added long NOT NULL default 0,");
              buffer.append("bookcmt_userNbr varchar NOT NULL default '',");
              buffer.append("bookcmt_userTick long NOT NULL default 0");
              buffer.append(")");
              String sql = buffer.toString();
              execSql(sql);
              setVersion(100, "bookcmt_mstr");
              version = 100;
              break;
            }
            upgrading = false;
            continue;
          }
          setVersion(108, "bookcmt_mstr");
        }
        DatabaseHelper.releaseMemory();
        return;
      }
    }
  }

  /**
   * Synchronized so that threads racing on the first call end up with one syncer.
   */
  private synchronized TickSyncer getCommentStore() {
    if (commentStore == null)
      commentStore = new TickSyncer("album", this);
    return commentStore;
  }

  /**
   * On a background thread: posts the cached first page, syncs newer comments, then posts either
   * the reloaded first page or onSyncFailed. onFinished is always posted last, even after an
   * exception. Without a handler nothing is posted and the cached read is skipped, but the sync
   * still runs.
   */
  public final void loadLatestComments(final String albumNbr, final LoadCallback<BookComment> callback)
  {
    // getHandler is called directly, so a null callback throws here on the caller's thread, before
    // any thread starts.
    final Handler h = callback.getHandler();
    new Thread(new Runnable() {
      @Override
      public final void run() {
        try {
          // Locking on the store serializes this with loadOlderComments, since both read and move
          // offset and moreAvailable.
          synchronized (BookCommentStore.this) {
          if (h != null) {
            final List<BookComment> list = loadFirstPage(albumNbr);
            // A full page suggests older rows may exist. For example, 20 rows give true and 7 give
            // false.
            if ((list != null) && (list.size() == pageSize))
              moreAvailable = true;
            else {
              moreAvailable = false;
            }
            h.post(new Runnable() {
              @Override
              public final void run() {
                if (callback != null)
                  callback.onCacheLoaded(list);
              }
            });
          }
          Map<String, String> map = new HashMap<String, String>();
          map.put("AlbumNbr", albumNbr);
          TickSyncer commentStore = getCommentStore();
          commentStore.setPrefix("bookcmt_mstr_" + albumNbr);
          boolean isNewer = getCommentStore().syncNewer("commentNewList", map);
          if (!isNewer) {
            if (h != null) {
              h.post(new Runnable() {
                @Override
                public final void run() {
                  if (callback != null)
                    callback.onSyncFailed();
                }
              });
            }
          } else {
            // After a successful newer sync, the first page is re-read from offset 0, so rows
            // written by onSynced appear at the top.
            final List<BookComment> bookComments = loadFirstPage(albumNbr);
            if ((bookComments != null) && (bookComments.size() == pageSize))
              moreAvailable = true;
            else {
              moreAvailable = false;
            }
            if (h != null) {
              h.post(new Runnable() {
                @Override
                public final void run() {
                  if (callback != null)
                    callback.onSyncLoaded(bookComments);
                }
              });
            }
          }
          }
        } catch (Exception e) {
          e.printStackTrace();
        }
        finally {
          if (h != null)
            h.post(new Runnable() {
              @Override
              public final void run() {
                if (callback != null)
                  callback.onFinished();
              }
            });
        }
      }
    }).start();
  }

  /**
   * The row is stored under the server's CmmtSeq, the same key that pulled rows use, with local
   * time in milliseconds and a user tick of 0. Any exception, including a missing CmmtSeq, becomes
   * ApiClient.errorResult().
   */
  public static LoadResult addComment(String albumNbr, String content) {
    LoadResult result = null;
    try {
      ApiRequest request = new ApiRequest("album", "addComment", true);
      request.addParam("AlbumNbr", albumNbr);
      request.addParam("Comment", content);
      result = ApiClient.send(request);
      if (!result.isSuccess()) {
        JSONObject json = (JSONObject)result.getData();
        int seq = json.getInt("CmmtSeq");
        ContentValues values = new ContentValues();
        values.put("bookcmt_seq", Integer.valueOf(seq));
        values.put("bookcmt_nbr", albumNbr);
        values.put("bookcmt_comment", content);
        values.put("bookcmt_added", Long.valueOf(System.currentTimeMillis()));
        values.put("bookcmt_userNbr", MemberSession.getInstance().getUserNbr());
        values.put("bookcmt_userTick", Integer.valueOf(0));
        replace2("bookcmt_mstr", values);
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
      result = ApiClient.errorResult();
    }
    return result;
  }

  /**
   * On a background thread, this checks whether the cache still holds a full page past offset. If
   * it does, that page is served as onCacheLoaded. If not, older rows are fetched from the server
   * first and then read. onFinished is posted last, as in loadLatestComments.
   */
  public final void loadOlderComments(final String albumNbr, final LoadCallback<BookComment> callback)
  {
    final Handler callbackHandler = callback.getHandler();
    new Thread(new Runnable() {
      @Override
      public final void run() {
        try {
          synchronized (BookCommentStore.this) {
          // number of cached rows left after the current offset
          int nextCount = 0;
          // Only counts rows and leaves offset alone. For example, offset 20 with 35 cached rows
          // gives 15, which is below 20 and triggers syncOlder. With 45 cached rows it gives 20,
          // which serves the cache.
          String selection = "bookcmt_nbr=? order by bookcmt_seq desc limit ? offset " + offset;
          Cursor cursor = query("bookcmt_mstr", "bookcmt_seq", selection, new String[] { String.valueOf(albumNbr), String.valueOf(pageSize) });
          if (cursor != null) {
            nextCount = cursor.getCount();
            cursor.close();
          }
          AppLog.info(getClass(), "next list count:" + nextCount);
          if (nextCount < pageSize)
          {
            Map<String, String> map = new HashMap<String, String>();
            map.put("AlbumNbr", albumNbr);
            TickSyncer commentStore = getCommentStore();
            commentStore.setPrefix("bookcmt_mstr_" + albumNbr);
            boolean isOlder = getCommentStore().syncOlder("commentOldList", map);
            if (!isOlder) {
              if (callbackHandler != null) {
                callbackHandler.post(new Runnable() {
                  @Override
                  public final void run() {
                    if (callback != null)
                      callback.onSyncFailed();
                  }
                });
              }
            } else {
              // Here the syncer's hasNext decides moreAvailable, unlike the page-size rule used
              // for the first page.
              moreAvailable = getCommentStore().hasNext();
              final List<BookComment> list = queryComments(albumNbr);
              if (callbackHandler != null) {
                callbackHandler.post(new Runnable() {
                  @Override
                  public final void run() {
                    if (callback != null)
                      callback.onSyncLoaded(list);
                  }
                });
              }
            }
          }
          else
          {
            // A full cached page remains, so more is assumed available without asking the server.
            moreAvailable = true;
            final List<BookComment> list = queryComments(albumNbr);
            if (callbackHandler != null)
              callbackHandler.post(new Runnable() {
                @Override
                public final void run() {
                  if (callback != null)
                    callback.onCacheLoaded(list);
                }
              });
          }
          }
        }
        catch (Exception e) {
          e.printStackTrace();
        }
        finally {
          if (callbackHandler != null)
            callbackHandler.post(new Runnable() {
              @Override
              public final void run() {
                if (callback != null)
                  callback.onFinished();
              }
            });
        }
      }
    }).start();
  }

  /**
   * Resetting offset makes the query start at the highest bookcmt_seq for the album.
   */
  public final List<BookComment> loadFirstPage(String albumNbr) {
    offset = 0;
    List<BookComment> list = queryComments(albumNbr);
    return list;
  }

  /**
   * The left join keeps comments whose user is not in user_mstr; their name, photo and vip come
   * back null. Rows are ordered by bookcmt_seq descending. The result is null, not an empty list,
   * when no row matches.
   */
  private List<BookComment> queryComments(String albumNbr) {
    new UserCache(); // makes user_mstr, read by the join below
    StringBuilder tableName = new StringBuilder("bookcmt_mstr as a ");
    tableName.append("left join user_mstr as b ");
    tableName.append("on a.bookcmt_userNbr=b.user_nbr");
    String table = tableName.toString();
    String column = "a.*,b.*";
    String selection = "bookcmt_nbr=? order by bookcmt_seq desc limit ? offset " + offset;
    Cursor cursor = query(table, column, selection, new String[] { String.valueOf(albumNbr), String.valueOf(pageSize) });

    List<BookComment> lst = null;
    if (cursor != null)
    {
      if (cursor.moveToFirst()) {
        lst = new ArrayList<BookComment>();
        do {
          int seqIndex = cursor.getColumnIndex("bookcmt_seq");
          int id = cursor.getInt(seqIndex);
          int contentIndex = cursor.getColumnIndex("bookcmt_comment");
          String content = cursor.getString(contentIndex);
          int timestampIndex = cursor.getColumnIndex("bookcmt_added");
          long timestamp = cursor.getLong(timestampIndex);

          BookComment bookComment = new BookComment();
          bookComment.setId(id);
          bookComment.setContent(content);
          bookComment.setCreateTime(timestamp);

          User user = new User();
          int userNbrIndex = cursor.getColumnIndex("bookcmt_userNbr");
          String userNbr = cursor.getString(userNbrIndex);
          user.setUserId(userNbr);
          int userTickIndex = cursor.getColumnIndex("bookcmt_userTick");
          long userTick = cursor.getLong(userTickIndex);
          user.setTimestamp(userTick);

          int userColumnIndex = cursor.getColumnIndex("user_name");
          String userName = cursor.getString(userColumnIndex);
          user.setUserName(userName);
          userColumnIndex = cursor.getColumnIndex("user_photo");
          String userPhoto = cursor.getString(userColumnIndex);
          user.setPhoto(userPhoto);
          userColumnIndex = cursor.getColumnIndex("user_vip");
          String userVip = cursor.getString(userColumnIndex);
          user.setVip(userVip);
          bookComment.setUser(user);

          lst.add(bookComment);
        }
        while (cursor.moveToNext());
        // Advancing offset lets the next call continue the listing. For example, after a full page
        // offset goes from 0 to 20, and the next call reads rows 21 to 40.
        offset += lst.size();
      }
      cursor.close();
    }

    if ((lst != null) && (lst.size() > 0)) {
      // The comments' User objects are handed to UserCache.loadUsers. Its result is ignored.
      BookCommentStore.syncUsers(lst);
    }

    return lst;
  }

  public final boolean isMoreAvailable() {
    return moreAvailable;
  }

  /**
   * Removes every cached comment of the album named in the arguments. A missing "AlbumNbr" throws
   * NullPointerException at toString.
   */
  @Override
  public final void onNextPage(Map<String, String> arguments) {
    String albumNbr = arguments.get("AlbumNbr").toString();
    String tableName = "bookcmt_mstr";
    String selection = "bookcmt_nbr=?";
    delete2(tableName, selection, new String[] { albumNbr });
  }

  /**
   * Builds an IN list from the server ids. For example, [3,8,11] gives "bookcmt_seq in (3,8,11)".
   * An empty or null array deletes nothing.
   */
  @Override
  public final void onDeleted(JSONArray rows) {
    if ((rows != null) && (rows.length() != 0)) {
      int length = rows.length();
      String selection = "bookcmt_seq in (";
      for (int i = 0; i < length; i++) {
        try {
          selection = selection + rows.getInt(i);
          if (i != length - 1)
          {
            selection = selection + ",";
          }
          else
          {
            selection = selection + ")";
          }
        }
        catch (JSONException e) {
          e.printStackTrace();
        }
      }
      delete2("bookcmt_mstr", selection, null);
    }
  }

  /**
   * Gathers one User per comment, nulls included, and returns loadUsers' answer. An empty list
   * returns true without touching the cache.
   */
  private static boolean syncUsers(List<BookComment> lst) {
    if (lst.size() == 0) {
      return true;
    }
    List<User> users = new ArrayList<User>();
    int size = lst.size();
    for (int j = 0; j < size; j++) {
      BookComment comment = (BookComment)lst.get(j);
      User user = comment.getUser();
      users.add(user);
    }
    UserCache cache = new UserCache();
    boolean loaded = cache.loadUsers(null, users);
    return loaded;
  }

  /**
   * Each entry of "Rows" is written with replace2 under the album from the arguments. Missing
   * fields fall back to 0 or "". A failing row is logged and the rest still go in. A response
   * without "Rows", or an empty one, changes nothing.
   */
  @Override
  public final void onSynced(Map<String, String> arguments, JSONObject json)
  {
    if (!json.has("Rows"))
    {
      return;
    }
    try {
      JSONArray rows = json.getJSONArray("Rows");
      if ((rows == null) || (rows.length() == 0)) {
        return;
      }
      String albumNbr = arguments.get("AlbumNbr").toString();
      int length = rows.length();
      for (int k = 0; k < length; k++)
      {
        try
        {
          JSONObject row = rows.getJSONObject(k);
          String tableName = "bookcmt_mstr";
          ContentValues values = new ContentValues();
          int commentSeq = CommonUtils.optInt(row, "CmmtSeq", 0);
          String comment = CommonUtils.optString(row, "Comment", "");
          // server time is in seconds
          long timestamp = CommonUtils.optLong(row, "added") * 1000L;

          values.put("bookcmt_seq", Integer.valueOf(commentSeq));
          values.put("bookcmt_nbr", albumNbr);
          values.put("bookcmt_comment", comment);
          values.put("bookcmt_added", Long.valueOf(timestamp));
          String userNbr = CommonUtils.optString(row, "UserNbr", "");
          values.put("bookcmt_userNbr", userNbr);
          long userTick = CommonUtils.optLong(row, "UserTick");
          values.put("bookcmt_userTick", Long.valueOf(userTick));

          replace2(tableName, values);
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    } catch (Exception e) {
      return;
    }
  }
}
