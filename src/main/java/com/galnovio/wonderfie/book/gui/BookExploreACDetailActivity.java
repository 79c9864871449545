/*
 * Shows one explore book in detail from the intent extras. initViews sends the extras as a forced
 * LoadRequest through BookExploreHandler, and its callback takes the Book stored under "explore",
 * sets the title, wires the make button, and feeds the book's pages into a BookView sized to the
 * screen. The book field is filled only by that callback and is what the options menu reads, so
 * setting the cover does nothing until loading has produced a book. Setting the cover downloads
 * the first page into the explore directory and, on success, records the album number in
 * HomeBgBookTable. The page name is read lazily from the "title" extra.
 */
package com.galnovio.wonderfie.book.gui;

import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.applog.AppLog;
import com.galnovio.wonderfie.book.action.BookExploreHandler;
import com.galnovio.wonderfie.book.cache.HomeBgBookTable;
import com.galnovio.wonderfie.book.object.Book;
import com.galnovio.wonderfie.gui.BaseActivity;
import com.galnovio.wonderfie.loader.LaunchRequest;
import com.galnovio.wonderfie.loader.LoadRequest;
import com.galnovio.wonderfie.loader.LoadResult;
import com.galnovio.wonderfie.loader.ResponseCallback;
import com.galnovio.wonderfie.source.mag.Magazine;
import com.galnovio.wonderfie.source.mag.MagazineTemplateDetailActivity;
import com.galnovio.wonderfie.template.storage.SceneTemplateProvider;
import com.galnovio.wonderfie.util.CommonUtils;
import com.galnovio.wonderfie.util.DeviceInfo;
import com.galnovio.wonderfie.util.FileStorage;
import com.galnovio.wonderfie.util.ImageLoaderWrapper;
import com.galnovio.wonderfie.util.MessageHandler;
import com.galnovio.wonderfie.view.bookview.BookView;
import com.galnovio.wonderfiebook.R;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

public class BookExploreACDetailActivity extends BaseActivity {
    @Override
    protected final int getLayoutId() {
        return R.layout.activity_book_explore_ac_detail;
    }

    /**
     * Null until the load callback finds an "explore" entry; onOptionsItemSelected checks it
     * before use, and the BookView handler reads its album number.
     */
    Book book;
    private String title;

    @Override
    protected final void initViews(Bundle savedInstanceState) {
        // Without extras there is nothing to request, so the method returns before any load: the
        // progress view stays visible and the make button gets no listener.
        Bundle saveMap = getIntent().getExtras();
        if (saveMap == null) {
            return;
        }
        LoadRequest request = new LoadRequest(saveMap);
        request.setForce(true);
        new BookExploreHandler(this).load(2015082101, request, new ResponseCallback() {
            @Override
            public final void onResult(LoadResult result) {
                if (result.isSuccess()) {
                    Toast.makeText(BookExploreACDetailActivity.this, result.getMessage(), Toast.LENGTH_SHORT).show();
                    return;
                }
                // The spinner is hidden only after a result without error.
                BookExploreACDetailActivity.this.findViewById(R.id.progress).setVisibility(View.GONE);
                Map<String, Object> bookLoadData = (Map<String, Object>) result.getData();
                book = (Book) bookLoadData.get("explore");
                // A data map without an "explore" book stops here, after the spinner is already
                // hidden, so the make button stays without a listener and the BookView is
                // untouched.
                if (book == null) {
                    return;
                }
                BookExploreACDetailActivity.this.findViewById(R.id.btn_make).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(View v) {
                        // Extras are read again at click time, and the "magTemp" Magazine in them
                        // picks the target. When SceneTemplateProvider reports it downloaded, the
                        // image selection screen is started by class name with the same extras;
                        // otherwise MagazineTemplateDetailActivity is opened with them.
                        Bundle bundle = getIntent().getExtras();
                        Magazine magTemp = (Magazine) bundle.getParcelable("magTemp");
                        if (new SceneTemplateProvider().isDownloaded(magTemp)) {
                            LaunchRequest launchRequest = new LaunchRequest();
                            launchRequest.setExtras(bundle);
                            startWithOptionsName(launchRequest, "com.galnovio.wonderfie.book.gui.FreeCombMagSelectImageActivity");
                        } else {
                            LaunchRequest launchRequest = new LaunchRequest();
                            launchRequest.setExtras(getIntent().getExtras());
                            startWithOptionsClass(launchRequest, MagazineTemplateDetailActivity.class);
                        }
                        // The event is reported on both branches, after the launch call.
                        reportResourceEvent(R.string.ga_home_gift_explore_make);
                    }
                });
                setTitle2(book.getTitle());
                bookView = (BookView) findViewById(R.id.book_view);
                // Page height is the content height less 90 dp; with a content height of 1800 px
                // and 90 dp converting to 270 px, each page is 1530 px tall.
                int h = DeviceInfo.getContentHeight(BookExploreACDetailActivity.this) - CommonUtils.dpToPx(BookExploreACDetailActivity.this, 90.0F);
                bookView.setPageHeight(h);
                bookView.setVisibility(View.VISIBLE);
                // Each time BookView invokes this handler, it reports the view event and writes an
                // "album"/"view" log entry with the book's album number.
                bookView.setCallback(new MessageHandler() {
                    @Override
                    public void handle(Message msg) {
                        reportResourceEventWithExtra(R.string.ga_bookbasic_bookexplore_view, book.getAlbumNbr());
                        AppLog.getInstance().log("album", "view", book.getAlbumNbr(), "");
                    }
                });
                JSONArray pageDirs = book.getPages();
                // Pages are resolved against the explore directory, the same one the set-cover
                // download writes into.
                bookView.setData(BookExploreACDetailActivity.this, pageDirs, FileStorage.getBookExploreDirPath());
                bookView.load();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.book_explore_ac_detail, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Before the book has loaded, or for any other item, this falls straight through to the
        // superclass.
        if (item.getItemId() == R.id.menu_set_cover && book != null) {
            reportResourceEvent(R.string.ga_home_gift_explore_setcover);
            JSONArray pages = book.getPages();
            // A null or empty page list skips the whole step, so no progress is shown and nothing
            // is saved.
            if (pages != null && pages.length() > 0) {
                try {
                    // The first page is read before showProgress, so a JSONException here leaves
                    // no progress dialog open.
                    String first = pages.getString(0);
                    WFApp.getInstance().showProgress(BookExploreACDetailActivity.this, "", false);
                    // Download the first page, then use this book as the home background
                    new ImageLoaderWrapper(FileStorage.getBookExploreDirPath()).download(first, new MessageHandler() {
                        @Override
                        public void handle(Message msg) {
                            // Only this success handler records the book. Both handlers dismiss
                            // the progress shown above, so either outcome of the download closes
                            // it.
                            new HomeBgBookTable().addBookByNbr(book.getAlbumNbr());
                            WFApp.getInstance().dismissProgress();
                            Toast.makeText(BookExploreACDetailActivity.this, R.string.wf_setting_save, Toast.LENGTH_SHORT).show();
                        }
                    }, new MessageHandler() {
                        @Override
                        public void handle(Message msg) {
                            WFApp.getInstance().dismissProgress();
                            Toast.makeText(BookExploreACDetailActivity.this, R.string.wf_basic_network_error, Toast.LENGTH_SHORT).show();
                        }
                    });
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        // The superclass sees every selection, including a handled set-cover.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Assigned only inside the load callback, so it stays null if loading never yields a book.
     */
    private BookView bookView;

    @Override
    protected final String getPageName() {
        // The "title" extra is cached on first use; a null or empty value is looked up again on
        // the next call.
        if (TextUtils.isEmpty(title)) {
            title = getIntent().getStringExtra("title");
        }
        return title;
    }
}
