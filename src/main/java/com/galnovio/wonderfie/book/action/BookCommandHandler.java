/*
 * Runs book-level commands for the async loader. fetch switches on the request code, unpacks the
 * request payload (a Map or List whose keys the caller must fill), and hands the work to BookDao,
 * the book and tag caches, BookSync or AlbumVisibility. Each branch builds its own LoadResult. The
 * listing branch may sync with the server first when a member is logged in, then reads books
 * locally by tag.
 */
package com.galnovio.wonderfie.book.action;

import android.app.Activity;

import com.galnovio.wonderfie.book.cache.BookDao;
import com.galnovio.wonderfie.book.cache.BookTagCache;
import com.galnovio.wonderfie.book.cache.MyBookCache;
import com.galnovio.wonderfie.book.cache.PresetBookCache;
import com.galnovio.wonderfie.book.object.MyBook;
import com.galnovio.wonderfie.book.store.AlbumVisibility;
import com.galnovio.wonderfie.book.store.BookSync;
import com.galnovio.wonderfie.loader.AsyncLoader;
import com.galnovio.wonderfie.loader.LoadRequest;
import com.galnovio.wonderfie.loader.LoadResult;
import com.galnovio.wonderfie.member.MemberSession;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class BookCommandHandler extends AsyncLoader
{
  public BookCommandHandler(Activity activity)
  {
    super(activity);
  }

  /**
   * An unhandled request code returns null. Payload casts are unchecked, so a missing key or a
   * wrong type throws ClassCastException or NullPointerException out of fetch.
   */
  @Override
  public final LoadResult fetch(int reqCode, LoadRequest request) {
    LoadResult result = null;
    PresetBookCache presetBookCache;
    switch (reqCode) {
    default:
      break;
    case 2015040801:
      // The payload map needs a Boolean under "sharePublic" and a MyBook list under "books". The
      // result comes straight from AlbumVisibility.
      Map shareMap = (Map)request.getPayload();
      boolean sharePublic = ((Boolean)shareMap.get("sharePublic")).booleanValue();
      List shareBooks = (List)shareMap.get("books");
      result = AlbumVisibility.setPublicByNbrs((List<MyBook>)shareBooks, sharePublic);
      break;
    case 2014101102:
      presetBookCache = null;
      result = new LoadResult();
      List deleteList = (List)request.getPayload();
      List<MyBook> keptBooks = new ArrayList<MyBook>();
      for (MyBook myBook : (List<MyBook>)deleteList)
      {
        // preset books carry negative ids and are only marked locally
        if (myBook.getId() < 0) {
          // The cache is constructed only on the first negative id, before the static markDeleted
          // call. A list with no preset books never builds one.
          if (presetBookCache == null) {
            presetBookCache = new PresetBookCache();
          }
          PresetBookCache.markDeleted(myBook.getId());
        }
        else {
          keptBooks.add(myBook);
        }
      }

      // An empty payload list skips BookSync and returns the empty LoadResult built above.
      if (deleteList.size() > 0) {
        BookSync.getInstance();
        result = BookSync.deleteBooks(deleteList);
      }
      break;
    case 2014101101:
      Map tagMap = (Map)request.getPayload();
      List tagBooks = (List<MyBook>)tagMap.get("list");
      int targetTagSeq = ((Integer)tagMap.get("tag_seq")).intValue();

      BookTagCache bookTagCache2 = new BookTagCache();
      int bookCount = tagBooks.size();
      for (int i = 0; i < bookCount; i++) {
        MyBook myBook = (MyBook)tagBooks.get(i);
        int bookSeq = myBook.getId();
        // This counts rows in book_tag_det for the tag/book pair. For example, tag 3 and book 12
        // bind {"3","12"}. Only a count of 0 leads to insertTagBook, so books already linked to
        // the tag are skipped.
        int contains = bookTagCache2.count2("book_tag_det", "tag_seq=? and book_seq=?", new String[] { String.valueOf(targetTagSeq), String.valueOf(bookSeq) });
        if (contains <= 0) {
          BookTagCache.insertTagBook(targetTagSeq, 0, myBook.getAlbumNbr(), myBook.getId());
        }
      }
      result = new LoadResult();
      break;
    case 2014101301:
      // The payload map carries the tag under "tag_seq" and the books under "list". The work is
      // left entirely to replaceTagBooks.
      Map<String, Object> replaceMap = (Map<String, Object>)request.getPayload();
      int tagSeq = ((Integer)replaceMap.get("tag_seq")).intValue();
      List<MyBook> books = (List<MyBook>)replaceMap.get("list");
      BookTagCache bookTagCache1 = new BookTagCache();
      bookTagCache1.replaceTagBooks(tagSeq, books);
      result = new LoadResult();
      break;
    case 2014111901:
      result = mergeBookData(request);
      break;
    case 2014101302:
      result = new LoadResult();
      MemberSession memberSession = MemberSession.getInstance();
      // Sync runs only for a logged-in member. Otherwise the success flag stays at LoadResult's
      // default.
      if (memberSession.isLoggedIn()) {
        BookSync bookSync = BookSync.getInstance();
        boolean isSuccess = bookSync.sync();
        result.setSuccess(!isSuccess);
      }
      // For this code the payload is an Integer tag sequence, not a Map.
      int tag_seq = ((Integer)request.getPayload()).intValue();
      BookDao bookDao = new BookDao();
      List<MyBook> myBooks = null;

      // -1: all books, -5: preset, home background and downloaded books
      if (tag_seq == -1) {
        myBooks = bookDao.getBooks();
      }
      else if (tag_seq == -5) {
        new PresetBookCache();
        List<MyBook> presetBooks = PresetBookCache.getAllBooks();
        // The preset list is copied so the addAll calls below extend a new list instead of the one
        // the cache returned. The order is preset, then home background, then downloaded books.
        myBooks = new ArrayList<MyBook>(presetBooks);

        MyBookCache myBookCache = new MyBookCache();
        List<MyBook> homeBooks = myBookCache.getHomeBgBooks();
        myBooks.addAll(homeBooks);

        List<MyBook> downloadedBooks = bookDao.getDownloadedBooks();
        // Only the downloaded list is checked for null. A null home background list would throw at
        // addAll.
        if (downloadedBooks != null)
          myBooks.addAll(downloadedBooks);
      }
      else {
        myBooks = bookDao.getBooksByTag(tag_seq);
      }
      result.setData(myBooks);
      break;
    }
    return result;
  }

  /**
   * For each book, this scans the cached list for the first entry with the same id and calls
   * copyBook on that pair. Null cached entries and null books are skipped. For example, books with
   * ids [5,7] and cached ids [7,5] pair book 5 with cached index 1. The returned LoadResult
   * carries no data; the only effect comes through copyBook.
   */
  private static LoadResult mergeBookData(LoadRequest request) {
    LoadResult result = new LoadResult();
    Map payload = (Map)request.getPayload();
    List cachedList = (List)payload.get("list");
    ArrayList bookList = (ArrayList)payload.get("books");
    int bookCount = bookList.size();
    int cachedCount = cachedList.size();
    new BookDao();
    for (int i = 0; i < bookCount; i++) {
      MyBook book = (MyBook)bookList.get(i);
      for (int j = 0; j < cachedCount; j++) {
        Object item = cachedList.get(j);
        if (item == null) continue;
        MyBook cached = (MyBook)item;
        if ((book == null) || (book.getId() != cached.getId())) continue;
        BookDao.copyBook(book, cached);
        break;
      }
    }
    return result;
  }
}
