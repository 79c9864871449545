/*
 * Serves the tag list and tag deletion. Listing puts a synthetic "all books" entry first; its
 * count is the member's undeleted book_mstr rows plus the visible preset books. It appends the
 * stored tags and returns them with the position of the requested tag, starting a background sync
 * for a logged-in member. Deletion removes a tag and, if asked, first deletes its books through
 * BookSync.
 */
package com.galnovio.wonderfie.book.action;

import android.app.Activity;

import com.galnovio.wonderfie.book.cache.BookDao;
import com.galnovio.wonderfie.book.cache.BookTagCache;
import com.galnovio.wonderfie.book.cache.PresetBookCache;
import com.galnovio.wonderfie.book.object.BookMeta;
import com.galnovio.wonderfie.book.object.MyBook;
import com.galnovio.wonderfie.book.store.BookSync;
import com.galnovio.wonderfie.loader.AsyncLoader;
import com.galnovio.wonderfie.loader.LoadRequest;
import com.galnovio.wonderfie.loader.LoadResult;
import com.galnovio.wonderfie.member.MemberSession;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class TagCommandHandler extends AsyncLoader
{
  public TagCommandHandler(Activity activity)
  {
    super(activity);
  }

  /**
   * An unhandled request code returns null.
   */
  @Override
  public final LoadResult fetch(int reqCode, LoadRequest request) {
    LoadResult result = null;

    switch (reqCode)
    {
    default:
      break;
    case 2014101301:
      BookDao bookDao = new BookDao();
      BookTagCache bookTagCache = new BookTagCache();
      ArrayList<BookMeta> tags = new ArrayList<BookMeta>();
      // leading entry with seq -1 stands for all books
      BookMeta tag = new BookMeta();
      // BookMeta is reused as a tag entry: its tag seq, tag name and book count.
      tag.setTagSeq(-1);
      tag.setTagName(bookTagCache.getTagName(-1));
      int count;
      // The "in ('',?)" clause counts rows whose member seq is empty as well as rows of the
      // current user. book_deleted=0 leaves out books marked deleted.
      count = bookDao.count2("book_mstr", "book_mem_seq in ('',?) and book_deleted=0", new String[] { MemberSession.getInstance().getUserNbr() });
      new PresetBookCache();
      List localBooks = PresetBookCache.getVisibleLocalBooks();
      if (localBooks != null)
        count += localBooks.size();
      tag.setBookCount(count);
      tags.add(tag);
      result = new LoadResult();
      MemberSession memberSession = MemberSession.getInstance();
      if (memberSession.isLoggedIn()) {
        // The sync runs detached and its result is ignored. The list below is built from local
        // data without waiting, so this response does not include what the sync brings in.
        new Thread(new Runnable() {
          @Override
          public final void run() {
            BookSync bookSync = BookSync.getInstance();
            bookSync.sync();
          }
        }).start();
      }
      BookTagCache tagCache = new BookTagCache();
      tags.addAll(tagCache.queryTags());
      // The payload is the Integer tag seq to select. For example, tags [-1,4,9] with payload 9
      // give index 2. Payload 7 runs index up to 3, equal to size, which the fallback below turns
      // into 0.
      int tagSeq = ((Integer)request.getPayload()).intValue();
      int size = tags.size();
      int index = 0;
      for (int i = 0; i < size; i++) {
        BookMeta item = tags.get(i);
        if (item.getTagSeq() == tagSeq) {
          break;
        }
        index++;
      }
      // fall back to the first entry when the tag is not found
      if (index >= size) {
        index = 0;
      }
      // The caller reads the keys "list" (the tag entries) and "index" (the selected position).
      Map map = new HashMap();
      map.put("list", tags);
      map.put("index", Integer.valueOf(index));
      result.setData(map);
      break;
    case 2014101302:
      result = new LoadResult();
      // The payload map needs a BookMeta under "tag" and a Boolean under "deleteBooks".
      Map deleteMap = (Map)request.getPayload();
      BookMeta deleteTag = (BookMeta)deleteMap.get("tag");
      int deleteSeq = deleteTag.getTagSeq();
      boolean withBooks = ((Boolean)deleteMap.get("deleteBooks")).booleanValue();

      if (withBooks) {
        BookDao tagBookDao = new BookDao();
        // The tag's books are deleted through BookSync, and BookSync's LoadResult becomes the
        // returned result. Removing the tag row here depends on that result's isSuccess()
        // returning false.
        List<MyBook> books = tagBookDao.getBooksByTag(deleteSeq);
        BookSync.getInstance();
        result = BookSync.deleteBooks(books);

        boolean isSuccess = result.isSuccess();
        if (!isSuccess) {
          BookTagCache deleteCache = new BookTagCache();
          deleteCache.deleteTag(deleteSeq);
        }
      } else {
        // Without book deletion, only the tag is removed and a fresh LoadResult is returned.
        BookTagCache deleteCache = new BookTagCache();
        deleteCache.deleteTag(deleteSeq);
      }
      break;
    }

    return result;
  }
}
