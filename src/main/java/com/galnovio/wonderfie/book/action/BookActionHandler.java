/*
 * Runs three album actions off the UI thread through AsyncLoader.fetch, chosen by action id:
 * reading an album's counter, posting a comment, and toggling the current user's like. Each branch
 * builds a LoadResult that the loader hands back, and an unknown id yields null.
 */
package com.galnovio.wonderfie.book.action;

import android.app.Activity;
import android.os.Bundle;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.book.cache.BookCommentStore;
import com.galnovio.wonderfie.book.cache.BookCounters;
import com.galnovio.wonderfie.book.cache.BookLikeTable;
import com.galnovio.wonderfie.book.object.Book;
import com.galnovio.wonderfie.gui.BaseActivity;
import com.galnovio.wonderfie.loader.AsyncLoader;
import com.galnovio.wonderfie.loader.LoadRequest;
import com.galnovio.wonderfie.loader.LoadResult;
import com.galnovio.wonderfiebook.R;

/**
 * 相册action处理类
 */

public final class BookActionHandler extends AsyncLoader {
    
    public BookActionHandler(Activity context) {
        super(context);
    }

    @Override
    public final LoadResult fetch(int actionId, LoadRequest request) {
        LoadResult result = null;
        switch (actionId) {
            case 2015092801:
                result = new LoadResult();
                String nbr = (String) request.getPayload();
                // Fetches the counter for the album number in the payload; the result carries it.
                result.setData(BookCounters.fetchCounter((BaseActivity) getActivity(), nbr));
                break;
            case 2015092802:
                Bundle payload = (Bundle) request.getPayload();
                String comment = payload.getString("comment");
                String bookNbr = payload.getString("albumNbr");
                BookCommentStore commentStore = new BookCommentStore();
                result = BookCommentStore.addComment(bookNbr, comment);
                // When addComment reports isSuccess false, the counter cache is dropped and the
                // first comment page is reloaded into that same result's data.
                if(!result.isSuccess()){
                    // 重新加载第一页
                    BookCounters.clearCache();
                    result.setData(commentStore.loadFirstPage(bookNbr));
                }
                break;
            case 2015092803 :
                result = new LoadResult();
                Book toggledBook = (Book) request.getPayload();
                // The value from getAlbumNbr() is the key used for the like table.
                String albumNbr = toggledBook.getAlbumNbr();
                BookLikeTable tableLike = new BookLikeTable();
                boolean ok;
                // The toggle follows the locally stored like state: a liked album is unliked by
                // its number, and any other album is liked with the whole Book.
                if(tableLike.isLiked(albumNbr)){
                    ok = tableLike.unlikeAlbum((BaseActivity)getActivity(),albumNbr);
                } else {
                    ok = tableLike.likeAlbum((BaseActivity)getActivity(),toggledBook);
                }
                if(ok){
                    BookCounters.clearCache();
                    // The table is read again after the change, so the data is the new state, e.g.
                    // true right after a like.
                    result.setData(tableLike.isLiked(albumNbr));
                } else {
                    // A failed toggle leaves the data unset and carries the network error text,
                    // with the success flag set true.
                    result.setSuccess(true);
                    result.setMessage(WFApp.getInstance().getString(R.string.wf_basic_network_error));
                }
                break;
        }
        return result;
    }

}
