/*
 * Builds the current member's liked-album list for action 2015100901. It first syncs likes, then
 * reads the local like table joined with cached users, newest first, and finally loads owners and
 * counters through UserCache and BookCounters. The local list is returned even when the sync or
 * the later loads fail; only a message marks the failure.
 */
package com.galnovio.wonderfie.book.action;

import android.app.Activity;
import android.database.Cursor;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.book.cache.BookCounters;
import com.galnovio.wonderfie.book.cache.BookLikeTable;
import com.galnovio.wonderfie.book.object.Book;
import com.galnovio.wonderfie.book.store.LikeSyncManager;
import com.galnovio.wonderfie.gui.BaseActivity;
import com.galnovio.wonderfie.loader.AsyncLoader;
import com.galnovio.wonderfie.loader.LoadRequest;
import com.galnovio.wonderfie.loader.LoadResult;
import com.galnovio.wonderfie.member.MemberSession;
import com.galnovio.wonderfie.member.object.User;
import com.galnovio.wonderfie.member.social.UserCache;
import com.galnovio.wonderfiebook.R;

import java.util.ArrayList;
import java.util.List;

public final class BookLikeHandler extends AsyncLoader {

    public BookLikeHandler(Activity context) {
        super(context);
    }

    @Override
    public final LoadResult fetch(int actionId, LoadRequest request) {
        LoadResult result = null;
        switch (actionId) {
            case 2015100901 :
                result = new LoadResult();
                List<Book> books = null;
                // 检测同步
                LikeSyncManager sm = LikeSyncManager.getInstance();
                // The sync outcome is kept and only reported at the end, so local data is still
                // read after a failed sync.
                boolean sync = sm.syncLikes();
                // 从本地读取
                BookLikeTable tableLike = new BookLikeTable();
                new com.galnovio.wonderfie.member.social.UserCache(); // makes user_mstr, read by the join below
                // The ordering clause rides inside the where string, and booklike_seq descending
                // puts the newest likes first.
                String where = "booklike_mem_seq='"
                        + MemberSession.getInstance().getUserNbr()
                        + "' order by booklike_seq desc";
                // A left join keeps likes whose owner has no user_mstr row; those owners get a
                // null name, photo and vip.
                String table = "booklike_mstr as a "
                        + "left join " +  "user_mstr as b " +
                        "on a.booklike_usernbr=b.user_nbr";
                Cursor cursor = tableLike.query(table,
                        "a.*,b.*", where, null);
                if(cursor != null) {
                    // books stays null when there are no rows, so an empty like list gives null
                    // data and skips the loads below.
                    if(cursor.moveToFirst()){
                        books = new ArrayList<>();
                        do {
                            Book book = new Book();
                            String albumNbr = cursor.getString(cursor.getColumnIndex("booklike_albumnbr"));
                            book.setAlbumNbr(albumNbr);
                            book.setShareImageUrl(cursor.getString(cursor.getColumnIndex("booklike_shareimageurl")));
                            book.setUpdateTime(cursor.getLong(cursor.getColumnIndex("booklike_albumtick")));
                            book.setCreateTime(cursor.getLong(cursor.getColumnIndex("booklike_added")));
                            // user
                            User user = new User();
                            user.setTimestamp(
                                    cursor.getLong(cursor.getColumnIndex("booklike_usertick")));
                            user.setUserId(cursor.getString(cursor.getColumnIndex("booklike_usernbr")));
                            user.setUserName(cursor.getString(cursor.getColumnIndex("user_name")));
                            user.setPhoto(cursor.getString(cursor.getColumnIndex("user_photo")));
                            user.setVip(cursor.getString(cursor.getColumnIndex("user_vip")));
                            // 本地读取计数数据
                            book.setCounter(BookCounters.getCachedCounter(albumNbr));

                            book.setOwner(user);
                            books.add(book);
                        } while (cursor.moveToNext());
                    }
                    // The cursor is closed only after every row has been copied into Book objects.
                    cursor.close();
                }
                boolean success = true;
                result.setData(books);

                if (books!=null && books.size() > 0) {
                    // 读取相册信息以及读取用户信息
                    int size = books.size();

                    List<User> users = new ArrayList<>();
                    for (int i = 0; i < size; ++i) {
                        User user = books.get(i).getOwner();
                        users.add(user);
                    }
                    UserCache userCache = new UserCache();
                    boolean usersOk = userCache.loadUsers(
                            (BaseActivity) getActivity(), users);

                    // The counters set in the loop came from the local cache; this call fetches
                    // them for all the books in one batch.
                    boolean counterOk = BookCounters.fetchCounters(
                            (BaseActivity) getActivity(), books);

                    // success stays true when there is nothing to load.
                    success = usersOk && counterOk;
                }

                // The data is set before this check, so callers get the local list alongside any
                // network error message.
                if(!sync || !success){
                    result.setMessage(WFApp.getInstance().getString(R.string.wf_basic_network_error));
                }
                break;
        }
        return result;
    }
}
