/*
 * Starts an upload for a stored book and then closes at once, without showing anything. It reads
 * album_seq and toReupload from the intent extras, loads the book through BookDao, and passes it
 * to BookUploadManager only when the flag is true and the book exists.
 */
package com.galnovio.wonderfie.book.gui;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.galnovio.wonderfie.book.cache.BookDao;
import com.galnovio.wonderfie.book.object.MyBook;
import com.galnovio.wonderfie.book.store.BookUploadManager;
import com.galnovio.wonderfie.log.AppLog;

/**
 * 触发（重新）上传书本的入口
 */
public class BookReuploadActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without extras the seq stays 0 and the flag stays false, so nothing is uploaded.
        int albumSeq = 0;
        boolean toReupload = false;

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            albumSeq = bundle.getInt("album_seq");
            toReupload = bundle.getBoolean("toReupload");
        }

        AppLog.info(getClass(), "album_seq:" + String.valueOf(albumSeq));
        MyBook album = new BookDao().getBookById(albumSeq);
        AppLog.info(getClass(), "toReupload:" + String.valueOf(toReupload));
        if (toReupload && album != null) {
            BookUploadManager.getInstance().uploadBook(album, null);
        }

        finish();
    }
}
