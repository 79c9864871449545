/*
 * Builds an in-memory catalog of preset books from the home_localbook asset on first use and
 * serves it to the rest of the app. Each entry becomes a MyBook whose cover and pages are drawable
 * resource ids looked up by name, marked downloaded and not downloadable. Two sublists, for local
 * books and for the home background, are chosen by comma-separated seq lists from ConfigManager.
 * Deletions never change the catalog: they are kept as a seq list in the book_preset preferences
 * and filtered out only by getVisibleLocalBooks.
 */
package com.galnovio.wonderfie.book.cache;

import android.app.Activity;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.SparseArray;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.book.object.MyBook;
import com.galnovio.wonderfie.util.AssetReader;
import com.galnovio.wonderfie.util.CommonUtils;
import com.galnovio.wonderfie.util.ConfigManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PresetBookCache {
    private static ArrayList<MyBook> allBooks = new ArrayList<MyBook>();
    private static ArrayList<MyBook> localBooks = new ArrayList<MyBook>(); // My Local Books
    private static ArrayList<MyBook> homeLocalBooks = new ArrayList<MyBook>(); // Home Background Local Books
    /**
     * booksById also serves as the loaded flag: it is null until the first loadBooks call and is
     * set before parsing starts, so a failed parse is never retried.
     */
    private static SparseArray<MyBook> booksById;
    /**
     * Holds the seq of the first asset entry, or stays -1 when the asset has none or fails before
     * it. It is filled by loadBooks, so it is only meaningful after findBook or one of the getters
     * has run.
     */
    public static int firstBookSeq = -1;

    private static void loadBooks() {
        // All static lists are filled under the class lock, so concurrent first calls load the
        // asset once; later calls take the lock and find booksById already set.
        synchronized (PresetBookCache.class) {
            if (booksById == null) {
                booksById = new SparseArray<MyBook>();
                String json = AssetReader.readAsset("home_localbook");
                // The config values are split on commas and later matched as exact strings against
                // String.valueOf(seq).
                List<String> bkIds = Arrays.asList(ConfigManager.getInstance().getString("WonderfieBook", "myLocalBook").split(","));
                List<String> homeIds = Arrays.asList(ConfigManager.getInstance().getString("WonderfieBook", "homeLocalBook").split(","));
                try {
                    JSONArray jsonArray = new JSONArray(json);
                    int len = jsonArray.length();
                    for (int i = 0; i < len; i++) {
                        JSONObject localBook = jsonArray.getJSONObject(i);
                        int seq = localBook.getInt("seq");
                        if (i == 0) {
                            firstBookSeq = seq;
                        }

                        MyBook aBook = new MyBook();
                        aBook.setId(seq);
                        aBook.setTitle(WFApp.getInstance().getStringByName(localBook.getString("name")));
                        // The front picture holds a drawable resource id as text. The pages
                        // likewise hold resource ids.
                        aBook.setFrontPic(String.valueOf(WFApp.getInstance().getResourceId("drawable", localBook.getString("front_pic"))));

                        JSONArray jPage = new JSONArray();
                        JSONArray jImages = localBook.getJSONArray("images");
                        int pageCount = jImages.length();
                        for (int ii = 0; ii < pageCount; ii++) {
                            int imgId = WFApp.getInstance().getResourceId("drawable", jImages.getString(ii));
                            jPage.put(imgId);
                        }
                        aBook.setPages(jPage);

                        aBook.setAllowDownload(false);
                        aBook.setDownloaded(true);
                        booksById.put(seq, aBook);
                        allBooks.add(aBook);
                        String strSeq = String.valueOf(seq);
                        if (bkIds.contains(strSeq)) {
                            localBooks.add(aBook);
                        }
                        if (homeIds.contains(strSeq)) {
                            homeLocalBooks.add(aBook);
                        }
                    }
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }

                // When no configured seq matched, the sublist becomes a copy of all books instead
                // of staying empty; for example, an empty config string matches nothing and so
                // yields every preset.
                if (localBooks.size() == 0) {
                    localBooks = new ArrayList<MyBook>(allBooks);
                }
                if (homeLocalBooks.size() == 0) {
                    homeLocalBooks = new ArrayList<MyBook>(allBooks);
                }
            }
        }
    }

    public static MyBook findBook(int seq) {
        loadBooks();
        // SparseArray.get returns null for a seq that is not in the catalog.
        return booksById.get(seq);
    }

    /**
     * Appends without checking for duplicates, so "" then 3 then 7 gives "3,7". apply() writes to
     * disk asynchronously, but the in-memory preferences already hold the new value for
     * getVisibleLocalBooks.
     */
    public static void markDeleted(int seq) {
        String deletedSeqs;
        SharedPreferences sp = WFApp.getInstance().getSharedPreferences("book_preset", Activity.MODE_PRIVATE);
        deletedSeqs = sp.getString("deleted", "");
        if (TextUtils.isEmpty(deletedSeqs)) {
            deletedSeqs = deletedSeqs + seq;
        } else {
            deletedSeqs = deletedSeqs + "," + seq;
        }
        sp.edit().putString("deleted", deletedSeqs).apply();
    }

    /**
     * Returns a new list on each call, so callers may change it without touching the cache. For
     * example, with local books 3, 5 and 7 and deleted "3,7", only book 5 is returned.
     */
    public static ArrayList<MyBook> getVisibleLocalBooks() {
        loadBooks();

        if (localBooks != null) {
            ArrayList<MyBook> list = null;
            ArrayList<Integer> deletedIds = null;
            String deletedStr = WFApp.getInstance().getSharedPreferences("book_preset", Activity.MODE_PRIVATE).getString("deleted", "");
            String[] deleteds = deletedStr.split(",");
            if (deleteds.length > 0) {
                deletedIds = new ArrayList<Integer>();
                for (String deleted : deleteds) {
                    deletedIds.add(CommonUtils.parseIntegerOrDefault(deleted, 0));
                }
            }

            if (deletedIds == null) {
                list = new ArrayList<MyBook>(localBooks);
            } else {
                ArrayList<MyBook> copyList = new ArrayList<MyBook>();
                for (MyBook book : localBooks) {
                    if (!deletedIds.contains(book.getId())) {
                        copyList.add(book);
                    }
                }
                list = copyList;
            }

            return list;
        }

        return null;
    }

    /**
     * Returns the cached list itself, not a copy, so any change a caller makes is seen by every
     * later call.
     */
    public static ArrayList<MyBook> getAllBooks() {
        loadBooks();
        return allBooks;
    }

}
