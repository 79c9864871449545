/*
 * Loads explore-page data through AsyncLoader.fetch: a paged album list, abuse reports, caching
 * one explore album with its cover image, the full category list, and paged albums per category.
 * Pagers are kept in fields, so the paging position survives between calls on the same handler.
 * The list actions also pass each album owner to UserCache.loadUsers. Failures come back as a
 * LoadResult with the network error message and the success flag set true.
 */
package com.galnovio.wonderfie.book.action;

import android.app.Activity;
import android.content.ContentValues;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.collection.SparseArrayCompat;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.book.api.AlbumAbuse;
import com.galnovio.wonderfie.book.cache.AlbumBookLoader;
import com.galnovio.wonderfie.book.cache.BookExploreStore;
import com.galnovio.wonderfie.book.cache.ExpBookPager;
import com.galnovio.wonderfie.book.cache.ExpCategoryPager;
import com.galnovio.wonderfie.book.cache.MyBookCache;
import com.galnovio.wonderfie.book.object.Book;
import com.galnovio.wonderfie.book.object.BookExpCg;
import com.galnovio.wonderfie.gui.BaseActivity;
import com.galnovio.wonderfie.loader.AsyncLoader;
import com.galnovio.wonderfie.loader.LoadRequest;
import com.galnovio.wonderfie.loader.LoadResult;
import com.galnovio.wonderfie.member.MemberSession;
import com.galnovio.wonderfie.member.object.User;
import com.galnovio.wonderfie.member.social.UserCache;
import com.galnovio.wonderfie.util.DeviceInfo;
import com.galnovio.wonderfie.util.FileStorage;
import com.galnovio.wonderfie.util.CommonUtils;
import com.galnovio.wonderfiebook.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

/**
 * 发现页相册数据加载
 */

public final class BookExploreHandler extends AsyncLoader {
    
    /**
     * Created on the first list request and reused, so loadNextPage continues from where the last
     * call stopped.
     */
    private AlbumBookLoader bookListLoader;

    /**
     * Holds one pager per category number, created on demand, so each category pages on its own.
     */
    private SparseArrayCompat<ExpBookPager> expLoaders;
    
    public BookExploreHandler(Activity context) {
        super(context);
    }

    @Override
    public final LoadResult fetch(int actionId, LoadRequest request) {
        LoadResult result = null;
        switch (actionId) {
            //重新加载相册列表
            case 2014121703:
                if(bookListLoader==null){
                    bookListLoader = new AlbumBookLoader();
                }
                Map<String,Object> payload = (Map<String, Object>) request.getPayload();
                // Both flags are unboxed from the payload map, so a missing key throws
                // NullPointerException.
                boolean isReload = (Boolean) payload.get("reset");
                // 手动刷新重置分页
                boolean isHandRefresh = (Boolean) payload.get("handRefresh");
                if (isHandRefresh) {
                    bookListLoader.resetPaging();
                }
                result = new LoadResult();
                List<Book> bookList;
                // With reset set, the loader reloads from the start; otherwise the pager's next
                // page is fetched.
                if(isReload){
                    bookList = bookListLoader.reload((BaseActivity) getActivity());
                } else {
                    bookList = bookListLoader.loadNextPage((BaseActivity) getActivity());
                }

                // A null list marks a failed load, while an empty list still counts as success.
                if(bookList==null){
                    result.setSuccess(true);
                    result.setMessage(WFApp.getInstance().getString(R.string.wf_basic_network_error));
                } else {
                    Map<String,Object> map = new HashMap<String, Object>();
                    map.put("list", bookList);
                    // hasNext is read after the load, so it reflects the page just fetched.
                    map.put("hasNext",bookListLoader.hasMore());
                    result.setData(map);

                    // 加载用户信息
                    int size = bookList.size();
                    List<User> users = new ArrayList<User>();
                    for(int i = 0 ; i < size; ++i){
                        User user = bookList.get(i).getOwner();
                        users.add(user);
                    }
                    UserCache userCache = new UserCache();
                    // Owners are collected in list order, duplicates included, and passed in one
                    // batch. The return value is not checked, so a failed user load does not
                    // change the result.
                    userCache.loadUsers((BaseActivity) getActivity(),users);
                }
                break;
            case 2015021001:
                Map<String,String> reportMap = (Map<String, String>) request.getPayload();
                // The payload keys are AlbumNbr and Reason, and the abuse API builds the whole
                // result.
                result = AlbumAbuse.reportAbuse(reportMap.get("AlbumNbr"),reportMap.get("Reason"));
                break;
            case 2015082101:
                result = cacheExploreBook(request);
                break;
            case 2016022001:
               result = loadExpCategories();
                break;
            case 2016022002:
                result = loadExpBooks(request);
                break;
            default:break;
        }
        return result;
    }

    /**
     * 下载图片，有时间戳的比较时间戳，否则直接获取数据库
     */
    private LoadResult cacheExploreBook(LoadRequest request) {
        // Uses the stored copy unless none exists or the caller's Book is newer. It then caches
        // the album row for the current member and returns the album under the key explore.
        LoadResult result = new LoadResult();
        Bundle bundle = (Bundle) request.getPayload();
        String actExpire = "";
        if(bundle.containsKey("actExpire")){
            actExpire = bundle.getString("actExpire");
        }
        Book bookExplore = null;
        String albumNbr = "";
        // Stays -1 when only magNbr is given, so a stored row is kept whenever one exists, unless
        // its update time is below -1.
        long lTimestamp = -1;
        if(bundle.containsKey("bookExplore")) {
            bookExplore = bundle.getParcelable("bookExplore");
            albumNbr = bookExplore.getAlbumNbr();
            lTimestamp = bookExplore.getUpdateTime();
        } else {
            albumNbr = bundle.getString("magNbr");
        }
        Map<String,Object> map = new HashMap<String, Object>();
        BookExploreStore bookExploreStore = new BookExploreStore();
        Book book = bookExploreStore.loadBookFromDb(albumNbr);
        // Example: a caller update time of 1500 against a stored 1200 refetches from the server,
        // while 1200 against a stored 1500 keeps the stored copy.
        if((book==null) || (lTimestamp > book.getUpdateTime())){
            Book serverBook = bookExploreStore.fetchBookFromServer((BaseActivity) getActivity(),albumNbr);
            if(serverBook != null){
                book = serverBook;
                // 下载封面图片
                try {
                    // The cover is the first page. Its local name is the MD5 hex of the URL bytes
                    // under the explore directory, and a file that already exists is not
                    // downloaded again.
                    String imagePath = book.getPages().getString(0);
                    String desPath = FileStorage.getBookExploreDirPath()
                            + CommonUtils.md5Hex(imagePath.getBytes());
                    File file = new File(desPath);
                    if(!file.exists()) {// 未下载
                        FileStorage.downloadFile(imagePath, desPath);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // fromServer is present only when the server copy replaced the stored one.
                map.put("fromServer",true);
            } else {
                // If a stored copy existed, it is still cached and returned below, alongside this
                // error message.
                result.setSuccess(true);
                result.setMessage(WFApp.getInstance().getString(R.string.wf_basic_network_error));
            }
        }
        MyBookCache cache = new MyBookCache();
        if(book != null) {
            ContentValues cv = new ContentValues();
            if (!TextUtils.isEmpty(actExpire)) {// 活动封面在首页过期
                // Besides the parsed expiry time, the row is flagged as a home background.
                long lExpire = DeviceInfo.parseTimestamp(actExpire);
                cv.put("becache_expire", lExpire);
                cv.put("becache_ishomebg", 1);
            }
            try {
                cv.put("becache_front_pic", book.getPages().getString(0));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            cv.put("becache_images", book.getPages().toString());
            cv.put("becache_mem_seq", MemberSession.getInstance().getUserNbr());
            String name = book.getTitle();
            cv.put("becache_name", name);
            String nbr = book.getAlbumNbr();
            // The row's bseq is the negative of the album number's alphanumeric value, narrowed to
            // int.
            long seq = -CommonUtils.parseAlphaNumber(nbr);
            cv.put("becache_bseq", (int) seq);
            cv.put("becache_nbr", book.getAlbumNbr());
            cv.put("becache_time", System.currentTimeMillis());
            // Works as insert-or-update keyed by member number and album number, so each member
            // and album share one row.
            boolean exist = cache.count2("becache_mstr",
                    "becache_mem_seq=? and becache_nbr=?",
                    new String[] { MemberSession.getInstance().getUserNbr(),
                            book.getAlbumNbr() })>0;
            if (exist) {
                MyBookCache.update2("becache_mstr", cv,
                        "becache_mem_seq=? and becache_nbr=?",
                        new String[] { MemberSession.getInstance().getUserNbr(),
                                book.getAlbumNbr() });
            } else {
                MyBookCache.insert2("becache_mstr", cv);
            }
        }
        // explore can be null when neither the database nor the server had the album.
        map.put("explore",book);
        result.setData(map);
        return result;
    }

    /**
     * Fetches every category page in one call: refresh for the first page, then loadNextPage while
     * getHasMore is true.
     */
    private LoadResult loadExpCategories(){
        ExpCategoryPager provider = new ExpCategoryPager();
        // Resetting first makes the loop start from page one on this fresh pager.
        provider.reset();
        List<BookExpCg> book = new ArrayList<>();

        LoadResult loadResult = new LoadResult();

        boolean isFirst = true;
        boolean hasNext = true;
        while (hasNext) {
            List<BookExpCg> list;
            if (isFirst) {
                list = provider.refresh((BaseActivity) getActivity());
                isFirst = false;
            } else {
                list = provider.loadNextPage((BaseActivity) getActivity());
            }

            if(list!=null) {
                book.addAll(list);
            } else {
                // Any null page aborts the whole load and discards the categories already
                // collected.
                loadResult.setSuccess(true);
                loadResult.setMessage(WFApp.getInstance().getString(R.string.wf_basic_network_error));
                return loadResult;
            }

            hasNext = provider.getHasMore();

        }

        loadResult.setData(book);

        return loadResult;
    }

    private LoadResult loadExpBooks(LoadRequest request){
        if(expLoaders==null){
            expLoaders = new SparseArrayCompat<>();
        }
        Map<String,Object> payload = (Map<String, Object>) request.getPayload();
        // ExpNbr defaults to 0 when absent, so requests without it share the pager for 0.
        int pid = CommonUtils.getInt(payload, "ExpNbr", 0);
        ExpBookPager loader = expLoaders.get(pid);
        if (loader == null) {
            loader = new ExpBookPager(pid);
            expLoaders.put(pid,loader);
        }
        // The reset, handRefresh and owner-loading steps below follow the same rules as the album
        // list action in fetch.
        boolean isReload = (Boolean) payload.get("reset");
        // 手动刷新重置分页
        boolean isHandRefresh = (Boolean) payload.get("handRefresh");
        if (isHandRefresh) {
            loader.reset();
        }

        LoadResult result = new LoadResult();
        List<Book> bookList;
        if(isReload){
            bookList = loader.refresh((BaseActivity) getActivity());
        } else {
            bookList = loader.loadNextPage((BaseActivity) getActivity());
        }

        if(bookList==null){
            result.setSuccess(true);
            result.setMessage(WFApp.getInstance().getString(R.string.wf_basic_network_error));
        } else {
            Map<String,Object> map = new HashMap<String, Object>();
            map.put("list", bookList);
            map.put("hasNext",loader.getHasMore());
            result.setData(map);

            // 加载用户信息
            int size = bookList.size();
            List<User> users = new ArrayList<User>();
            for(int i = 0 ; i < size; ++i){
                User user = bookList.get(i).getOwner();
                users.add(user);
            }
            UserCache userCache = new UserCache();
            userCache.loadUsers((BaseActivity) getActivity(),users);
        }
        return result;
    }
}
