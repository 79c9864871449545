/*
 * Drives the book screens end to end under Robolectric. Each test picks photos in the picture
 * selector and saves an album through the maker, then works the reader, shelf, tag list, comments
 * and article editor with clicks and synthetic touches. It checks the local BookDao tables, the
 * stub server's admin answers, toasts and drawn pixels. Before every test, serverAndStorage starts
 * a stub server and resets the database handle, member session and attachment table through
 * reflection; stopServer ends the server afterwards. The helpers build on one another: makeAlbum
 * is openMaker then saveAlbum, uploadedAlbum logs a member in before making and uploading an
 * album, and until repeats host.settle while a condition is false.
 */
package com.galnovio.wonderfie.book;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.view.MotionEvent;
import android.widget.TextView;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.galnovio.gwhome.Host;
import com.galnovio.wonderfie.account.DatabaseHelper;
import com.galnovio.wonderfie.book.cache.AttachmentCache;
import com.galnovio.wonderfie.book.cache.BookDao;
import com.galnovio.wonderfie.book.store.BookUploadManager;
import com.galnovio.wonderfie.book.BookTrigger;
import com.galnovio.wonderfie.book.object.MyBook;
import com.galnovio.wonderfie.member.MemberApi;
import com.galnovio.wonderfie.member.MemberSession;
import com.galnovio.wonderfie.book.gui.ArticleDetailActivity;
import com.galnovio.wonderfie.book.gui.ArticleEditActivity;
import com.galnovio.wonderfie.book.gui.ImageDetailActivity;
import com.galnovio.wonderfie.book.gui.ArticleTextInputActivity;
import com.galnovio.wonderfie.book.gui.BookActivity;
import com.galnovio.wonderfie.book.gui.BookCommentActivity;
import com.galnovio.wonderfie.book.gui.BookListMainActivity;
import com.galnovio.wonderfie.book.gui.BookTagActivity;
import com.galnovio.wonderfie.book.gui.BookTagSelectActivity;
import com.galnovio.wonderfie.book.gui.FreeCombMagEditActivity;
import com.galnovio.wonderfie.book.gui.BookTextEditActivity;
import com.galnovio.wonderfie.book.gui.FreeCombMagMainActivity;
import com.galnovio.wonderfie.book.gui.FreeCombMagSelectImageActivity;
import com.galnovio.wonderfie.photo.object.AlbumLoader;
import com.galnovio.wonderfie.source.mag.LayerExtraArticle;
import com.galnovio.wonderfie.source.mag.MagazineCatalog;
import com.galnovio.wonderfie.source.mag.MagazineTemplateActivity;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.galnovio.wonderfiebook.R;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Properties;
import com.galnovio.wonderfie.util.ConfigManager;
import com.galnovio.wonderfie.util.FileStorage;

import stubserver.Server;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Books: the magazine maker on photos made here, the shelf and the reader.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class BookTest {
    /**
     * JUnit makes a new instance of the class for each test method, so this Host, the server
     * handle and the photosTaken flag start over in every test.
     */
    private final Host host = new Host();
    private Server server;
    /**
     * Guards takePhotos so the three photos are added once per test, even when a test makes two
     * albums, as the test of another device's changes does through uploadedAlbum and then
     * makeAlbum.
     */
    private boolean photosTaken;

    @Before
    public void serverAndStorage() throws Exception {
        // The handle is kept so stopServer can end this same server after the test, whether the
        // test passed or failed.
        server = Host.startServer();
        // The singletons' state lives in static fields or in objects held by static fields, which
        // outlive a single test in the same JVM, so each test begins with them cleared.
        newProcess();
        // a device: its storage is mounted
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Runs before any screen loads photos, so the picker works from the photos this test adds
        // and not from anything loaded in an earlier test.
        AlbumLoader.clearCache();
        // Granted on the application's shadow up front, because the tests write photos, album
        // pages and gallery copies under external storage.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** A new process: no database handle open yet, no member session held. */
    private static void newProcess() throws Exception {
        // getDeclaredField finds the field whatever its access, and setAccessible lets the test
        // write it; a NoSuchFieldException here fails the setup of every test.
        Field database = DatabaseHelper.class.getDeclaredField("database");
        database.setAccessible(true);
        // The field is cleared on the object getInstance returns, so the helper object itself
        // stays and only its database handle is dropped.
        database.set(DatabaseHelper.getInstance(), null);
        Field session = MemberSession.class.getDeclaredField("instance");
        session.setAccessible(true);
        // For a static field the first argument to set is ignored, so null stands for the missing
        // receiver and the second null is the value stored.
        session.set(null, null);
        // the attachment table, made on first use in a new process (the JVM keeps its holder)
        java.lang.reflect.Method attachments = AttachmentCache.class.getDeclaredMethod("init");
        // init is not public, so it must be made accessible before invoke; an exception thrown
        // inside init arrives wrapped in an InvocationTargetException and fails the setup.
        attachments.setAccessible(true);
        attachments.invoke(AttachmentCache.getInstance());
    }

    @After
    public void stopServer() {
        // An @After method runs even when the test fails, so no server is left running into the
        // next test.
        server.stop();
    }

    /** Lets the app run until the condition holds (at most about 20 s). */
    private void until(java.util.function.BooleanSupplier condition) {
        // The condition is checked before each settle, so a condition that already holds costs no
        // settle. At i == 10 the short-circuit stops the loop before the condition runs, so there
        // are at most ten checks and ten settles, and the result of the last settle is not checked
        // here. The loop gives up without failing; the caller's next assertion reports a condition
        // that never held.
        for (int i = 0; i < 10 && !condition.getAsBoolean(); i++) {
            host.settle();
        }
    }

    private void takePhotos() throws Exception {
        if (photosTaken) {
            return;
        }
        // The flag is set before the photos are added, so if addPhoto throws, a later call in the
        // same test does not try again.
        photosTaken = true;
        // The photos go under the Camera folder of the public DCIM directory, where the picture
        // selector is expected to list them.
        String dcim = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getPath();
        // Each photo is one solid colour and their timestamps rise by 100000 from IMG_1 to IMG_3,
        // so a pixel read from a page tells which photo it shows; the later checks expect the blue
        // one.
        Host.addPhoto(dcim + "/Camera/IMG_1.jpg", 1700000000000L, Color.RED);
        Host.addPhoto(dcim + "/Camera/IMG_2.jpg", 1700000100000L, Color.GREEN);
        Host.addPhoto(dcim + "/Camera/IMG_3.jpg", 1700000200000L, Color.BLUE);
    }

    /**
     * Walks the tree depth first in pre-order, so matches come in layout order. Only VISIBLE views
     * are added, but the walk descends into every ViewGroup whatever its visibility, so a visible
     * child under a GONE parent is still collected. The list passed in is filled and returned, so
     * recursive calls share one accumulator.
     */
    private static List<View> byId(View view, int id, List<View> found) {
        if (view.getId() == id && view.getVisibility() == View.VISIBLE) {
            found.add(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                byId(((ViewGroup) view).getChildAt(i), id, found);
            }
        }
        return found;
    }

    /** The free-combination template, as the template screen hands it on. */
    private static Intent freeCombination() {
        // get(0) takes the first entry of the catalog, which would throw on an empty catalog. The
        // cast picks the Parcelable overload of putExtra under the key "magTemp".
        return new Intent().putExtra("magTemp", (android.os.Parcelable) MagazineCatalog.getMagazines().get(0));
    }

    @Test
    public void makeAnAlbumFromPickedPhotosAndReadIt() throws Exception {
        // makeAlbum ends on the reader the maker opens, so nothing else needs launching before its
        // text is read.
        Activity reader = makeAlbum();
        // openMaker asserts two pages, so the reader opening on the first page is expected to show
        // 1/2 somewhere in its visible text.
        assertTrue(Host.visibleText(reader.getWindow().getDecorView()).contains("1/2"));
    }

    @Test
    public void theShelfListsTheAlbumAndOpensTheReader() throws Exception {
        makeAlbum();
        // The shelf is launched after the album is saved, so the album is already in the local
        // table when the grid is filled.
        Activity shelf = host.launch(BookListMainActivity.class, new Intent());
        host.settle();
        host.save(shelf);
        GridView grid = (GridView) shelf.findViewById(R.c.I);
        assertNotNull(grid);
        // At least one item, not exactly one, because the grid may hold entries other than the
        // album made here; position skips anything that is not a MyBook.
        assertTrue(grid.getAdapter().getCount() >= 1);
        View first = grid.getChildAt(0);
        // The item id comes from the adapter so the click listener gets the same position and id a
        // real tap would pass.
        grid.performItemClick(first, 0, grid.getAdapter().getItemId(0));
        Activity reader = host.follow(shelf);
        // The activity is printed in the assertion message, so a failure shows which screen the
        // shelf opened instead.
        assertTrue(String.valueOf(reader), reader instanceof BookActivity);
        host.save(reader);
    }

    @Test
    public void selectOnTheShelfThenMakePrivateMoveToANewTagPickAllInTheTagListAndDelete() throws Exception {
        // Registers the member on the stub server; then MemberApi.login and MemberSession.login
        // are called in that order, as in every test that needs a logged-in member.
        Host.admin("/api.php", "Fun", "mem", "op", "register", "userid", "cy@example.org", "passwd", "secret", "name", "Cy");
        MemberApi.login("cy@example.org", "secret");
        MemberSession.getInstance().login();
        // album_seq is the local id of the saved book, read from the reader's intent; 0 is what
        // getIntExtra returns when the extra is missing.
        final int seq = makeAlbum().getIntent().getIntExtra("album_seq", 0);
        // The upload is started directly through the manager with null as the second argument,
        // instead of through the reader's controls.
        BookUploadManager.getInstance().uploadBook(new BookDao().getBookById(seq), null);
        // until settles at most ten times, so the next assertion fails if the upload did not
        // finish within that many rounds.
        until(() -> new BookDao().isBookSynced(seq));
        // Checked right after the upload, so the later false value can only come from the privacy
        // action on the shelf.
        assertTrue(new BookDao().getBookById(seq).isAllowDownload());

        Activity shelf = host.launch(BookListMainActivity.class, new Intent());
        GridView grid = (GridView) shelf.findViewById(R.c.I);
        int at = position(grid, seq);
        // select: a long press, then make it private
        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(at), at, at);
        host.settle();
        // R.c.j turns visible once the selection is made; the next clicks on R.c.q, R.c.m and
        // R.c.l all rely on that state.
        assertEquals(View.VISIBLE, shelf.findViewById(R.c.j).getVisibility());
        shelf.findViewById(R.c.q).performClick();
        host.settle();
        // Both the local flag and the server's PublicStat of the only album are checked, so the
        // change has to reach both the table and the stub server.
        assertFalse(new BookDao().getBookById(seq).isAllowDownload());
        JSONObject mine = new JSONObject(Host.admin("/api.php", "Fun", "album", "op", "getMyList",
                "logininfo", MemberSession.getInstance().getLoginInfo()));
        assertEquals(0, mine.getJSONArray("Data").getJSONObject(0).getInt("PublicStat"));

        // move to a new tag: the shelf then shows that tag
        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(at), at, at);
        host.settle();
        shelf.findViewById(R.c.m).performClick();
        Activity tags = host.follow(shelf);
        assertTrue(String.valueOf(tags), tags instanceof BookTagSelectActivity);
        tags.findViewById(R.id.book_tag_add).performClick();
        host.settle();
        ((EditText) Host.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), v -> v instanceof EditText)).setText("Trips");
        ShadowDialog.getLatestDialog().findViewById(com.galnovio.wonderfiebasic.R.id.confirm_button_primary).performClick();
        // The tag screen must finish on its own after the confirm; the test then hands its result
        // to the shelf through host.deliverResult, with the tag screen's own intent as the data.
        assertTrue(tags.isFinishing());
        host.deliverResult(tags, shelf, tags.getIntent());
        host.settle();
        // The visible text is passed as the assertion message, so a failure shows what the shelf
        // displayed instead of the tag name.
        assertTrue(Host.visibleText(shelf.getWindow().getDecorView()), Host.visibleText(shelf.getWindow().getDecorView()).contains("Trips"));
        // Once the shelf shows the new tag, the album is expected at index 0 of the grid.
        until(() -> position(grid, seq) == 0);
        assertEquals(0, position(grid, seq));
        host.save(shelf);

        // the tag list offers the new tag and all albums; picking "all" shows every album again
        shelf.findViewById(com.galnovio.wonderfiebasic.R.b.m).performClick();
        Activity tagList = host.follow(shelf);
        assertTrue(String.valueOf(tagList), tagList instanceof BookTagActivity);
        ListView list = (ListView) tagList.findViewById(R.id.book_tag_list);
        until(() -> list.getAdapter() != null);
        host.save(tagList);
        String listed = Host.visibleText(tagList.getWindow().getDecorView());
        assertTrue(listed, listed.contains("Trips"));
        int all = 0;
        // Scans for the first entry whose tag number is -1, which the test uses as the all-albums
        // entry. If no entry has -1, the index runs past the end and getItem throws; an item that
        // is not a BookMeta fails the cast.
        while (((com.galnovio.wonderfie.book.object.BookMeta) list.getAdapter().getItem(all)).getTagSeq() != -1) {
            all++;
        }
        // The index found is passed as both position and id to the item click.
        list.performItemClick(list.getChildAt(all), all, all);
        host.deliverResult(tagList, shelf, tagList.getIntent());
        host.settle();
        // Position is recomputed because the grid has been filled again for the all-albums view,
        // and the album's index may differ from the one in the tag view.
        at = position(grid, seq);
        assertTrue(at >= 0);

        // delete: confirmed, the album leaves the shelf, the device and the server
        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(at), at, at);
        host.settle();
        // The delete needs a second step: R.c.l opens a dialog and the album goes only after its
        // primary button is pressed.
        shelf.findViewById(R.c.l).performClick();
        host.settle();
        ShadowDialog.getLatestDialog().findViewById(com.galnovio.wonderfiebasic.R.id.confirm_button_primary).performClick();
        host.settle();
        host.save(shelf);
        // After the delete, position gives -1, the table returns null for the id and the member's
        // server list is empty, which covers the grid, the device and the server.
        assertEquals(-1, position(grid, seq));
        assertNull(new BookDao().getBookById(seq));
        mine = new JSONObject(Host.admin("/api.php", "Fun", "album", "op", "getMyList",
                "logininfo", MemberSession.getInstance().getLoginInfo()));
        assertEquals(0, mine.getJSONArray("Data").length());
    }

    @Test
    public void anAlbumUploadedWhileTheShelfIsOpenIsMergedIntoItsListAndShowsTheCloudBadge() throws Exception {
        Host.admin("/api.php", "Fun", "mem", "op", "register", "userid", "di@example.org", "passwd", "secret", "name", "Di");
        MemberApi.login("di@example.org", "secret");
        MemberSession.getInstance().login();
        final int seq = makeAlbum().getIntent().getIntExtra("album_seq", 0);
        Activity shelf = host.launch(BookListMainActivity.class, new Intent());
        // The upload worker needs the shelf to be the foreground task, as inForeground arranges,
        // before the upload is queued.
        inForeground(shelf);
        GridView grid = (GridView) shelf.findViewById(R.c.I);
        // The MyBook object the shelf's adapter holds is kept, so the later wait checks whether
        // that same object was updated, not a fresh row read from the table.
        final MyBook listed = (MyBook) grid.getAdapter().getItem(position(grid, seq));
        // The row view of the album is found by its position and then its iv_status child; before
        // the upload the badge must be GONE.
        View badge = grid.getChildAt(position(grid, seq)).findViewById(R.id.iv_status);
        assertEquals(View.GONE, badge.getVisibility());

        BookUploadManager.getInstance().uploadBook(new BookDao().getBookById(seq), null);
        // Waits on the adapter's own object, so the shelf has to merge the upload's result into
        // its list while it stays open.
        until(() -> listed.isSynced());
        // The album number copied into the shelf's object must equal the one the table now holds
        // for the same id.
        assertEquals(new BookDao().getBookById(seq).getAlbumNbr(), listed.getAlbumNbr());
        host.settle();
        // The row view is looked up again after a settle, because the grid may have rebuilt its
        // child views when the list changed.
        assertEquals(View.VISIBLE, grid.getChildAt(position(grid, seq)).findViewById(R.id.iv_status).getVisibility());
        host.save(shelf);
    }

    @Test
    public void theTagListsEditPicksTheBooksOfATagAndDeletesItWithItsBooks() throws Exception {
        final int seq = makeAlbum().getIntent().getIntExtra("album_seq", 0);
        // A tag is inserted straight into the local tag table with the current time, so the tag
        // list has one tag with no albums yet.
        new com.galnovio.wonderfie.book.cache.BookTagCache().insertTag("Trips", System.currentTimeMillis());
        Activity shelf = host.launch(BookListMainActivity.class, new Intent());
        shelf.findViewById(com.galnovio.wonderfiebasic.R.b.m).performClick();
        Activity tagList = host.follow(shelf);
        ListView list = (ListView) tagList.findViewById(R.id.book_tag_list);
        until(() -> list.getAdapter() != null);
        // The tag list shows each tag's album count after its name, so the new tag appears as
        // Trips(0).
        assertTrue(Host.visibleText(list).contains("Trips(0)"));
        tagList.findViewById(R.id.book_tag_edit).performClick();
        host.settle();
        // Host.find returns the first visible iv_edit in the list, which the test takes to be the
        // Trips row.
        Host.find(list, v -> v.getId() == R.id.iv_edit && v.getVisibility() == View.VISIBLE).performClick();
        Activity select = host.follow(tagList);
        assertTrue(String.valueOf(select), select instanceof com.galnovio.wonderfie.book.gui.BookSelectActivity);
        GridView grid = (GridView) select.findViewById(R.c.I);
        until(() -> grid.getAdapter() != null);
        int at = position(grid, seq);
        // The click goes to the row's ll_container child rather than to the grid, which is how the
        // select screen is expected to pick an album.
        grid.getChildAt(at).findViewById(R.id.ll_container).performClick();
        host.save(select);
        // The menu item R.c.a is clicked through the activity's shadow, and the select screen must
        // then finish by itself.
        shadowOf(select).clickMenuItem(R.c.a);
        host.settle();
        assertTrue(select.isFinishing());
        host.deliverResult(select, tagList, select.getIntent());
        // After the result comes back, the count in the row is expected to change from 0 to 1.
        until(() -> Host.visibleText(list).contains("Trips(1)"));
        assertTrue(Host.visibleText(list), Host.visibleText(list).contains("Trips(1)"));
        host.save(tagList);

        // delete the tag with its books: the album goes too
        Host.find(list, v -> v.getId() == R.id.iv_mark && v.getVisibility() == View.VISIBLE).performClick();
        ((android.widget.CheckBox) Host.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), v -> v instanceof android.widget.CheckBox)).setChecked(true);
        ShadowDialog.getLatestDialog().findViewById(com.galnovio.wonderfiebasic.R.id.confirm_button_primary).performClick();
        until(() -> !Host.visibleText(list).contains("Trips"));
        assertFalse(Host.visibleText(list).contains("Trips"));
        // The album is gone from the local table as well as the tag from the list.
        assertNull(new BookDao().getBookById(seq));
    }

    /**
     * Returns the index of the first MyBook whose local id equals seq, or -1 when none is found,
     * skipping items of other types. For example, with two albums of ids 7 and 9 at indexes 0 and
     * 1, position(grid, 9) is 1 and position(grid, 8) is -1.
     */
    private static int position(GridView grid, int seq) {
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            Object item = grid.getAdapter().getItem(i);
            if (item instanceof MyBook && ((MyBook) item).getId() == seq) {
                return i;
            }
        }
        return -1;
    }

    @Test
    public void uploadFromTheReaderThenSyncAndDownloadAfterLogin() throws Exception {
        Host.admin("/api.php", "Fun", "mem", "op", "register", "userid", "bo@example.org", "passwd", "secret", "name", "Bo");
        // The shelf is put in front before the login, so the upload worker is allowed to run while
        // the album is made and shared.
        inForeground(host.launch(BookListMainActivity.class, new Intent()));
        MemberApi.login("bo@example.org", "secret");
        MemberSession.getInstance().login();
        host.settle();
        Activity made = makeAlbum();
        final int seq = made.getIntent().getIntExtra("album_seq", 0);
        // Guards against the default 0 of getIntExtra, which would mean the reader did not get the
        // album's id.
        assertTrue(seq > 0);

        // the reader's share uploads an unsynced album first, then offers the share
        Activity reader = host.launch(BookActivity.class, new Intent().putExtra("album_seq", seq));
        inForeground(reader);
        reader.findViewById(R.c.bD).performClick();
        final BookDao dao = new BookDao();
        // The test waits only for the local sync flag, then reads the album number from the table
        // to compare with the server.
        until(() -> dao.isBookSynced(seq));
        assertTrue(dao.isBookSynced(seq));
        String nbr = dao.getBookById(seq).getAlbumNbr();
        JSONObject list = new JSONObject(Host.admin("/api.php", "Fun", "album", "op", "getMyList",
                "logininfo", MemberSession.getInstance().getLoginInfo()));
        // The newly registered member has only this album, so it is the first entry in the
        // server's list.
        JSONObject album = list.getJSONArray("Data").getJSONObject(0);
        assertEquals(nbr, album.getString("nbr"));
        // Two page URLs: both pages of the album reached the server.
        assertEquals(2, album.getJSONArray("PageUrls").length());
        host.save(reader);

        // the app's database is lost (cleared data, same device): a new login syncs the member's albums back and downloads their pages
        reader.finish();
        // The reader is finished before the singletons are reset, so no open screen keeps using
        // the old database handle.
        newProcess();
        // Deleting local.db and the matching keys stands in for clearing the app's data on the
        // same device; the files on external storage are left as they were.
        RuntimeEnvironment.getApplication().deleteDatabase("local.db");
        // Mode 0 is Context.MODE_PRIVATE. Only keys starting with wf_db_ or book are removed from
        // the data preferences, so any other keys stay.
        SharedPreferences data = RuntimeEnvironment.getApplication().getSharedPreferences("data", 0);
        SharedPreferences.Editor cleared = data.edit();
        for (String key : data.getAll().keySet()) {
            if (key.startsWith("wf_db_") || key.startsWith("book")) {
                cleared.remove(key);
            }
        }
        // commit writes synchronously, so the removal is done before the next lookup.
        cleared.commit();
        // The lookup by album number must now find nothing, so any row found later has to come
        // from the new sync.
        assertNull(new BookDao().getBookByNbr(nbr));
        // an earlier cut-short download left part of the first page; the server sends the whole page again
        String firstPage = album.getJSONArray("PageUrls").getString(0);
        // The local path of a page is derived from the book directory and the page URL by
        // FileStorage.buildHashedPath, the same path the test later compares with the served
        // bytes.
        File page = new File(FileStorage.buildHashedPath(BookDao.getBookDir(0), firstPage));
        page.delete();
        // Deletes the whole page and leaves three bytes in a file named like it with .det added,
        // so the download has to begin from a partial file.
        Files.write(new File(page.getPath() + ".det").toPath(), new byte[] {1, 2, 3});
        inForeground(host.launch(BookListMainActivity.class, new Intent()));
        // The login runs again after the reset, because newProcess cleared the member session.
        MemberApi.login("bo@example.org", "secret");
        MemberSession.getInstance().login();
        // Done means the album appears among getDownloadedBooks, not just that its row is back in
        // the table.
        until(() -> downloaded(nbr));
        assertTrue(downloaded(nbr));
        // The page is fetched again from its URL and compared byte for byte with the local file,
        // so a page that kept the three leftover bytes would fail the comparison.
        try (InputStream served = new URL(firstPage).openStream()) {
            assertArrayEquals(served.readAllBytes(), Files.readAllBytes(page.toPath()));
        }
        MyBook back = new BookDao().getBookByNbr(nbr);
        assertNotNull(back);
        // My album is the name the maker's save dialog offers, so the restored row must carry the
        // server's name for it.
        assertEquals("My album", back.getTitle());
        Activity shelf = host.launch(BookListMainActivity.class, new Intent());
        host.save(shelf);
        assertTrue(Host.visibleText(shelf.getWindow().getDecorView()).contains("My album"));
    }

    @Test
    public void aPageDroppedOnTheServerLeavesTheReaderTheOtherPages() throws Exception {
        Host.admin("/api.php", "Fun", "mem", "op", "register", "userid", "ku@example.org", "passwd", "secret", "name", "Ku");
        // syncing off: a listed album's pages are fetched when it is read
        com.galnovio.wonderfie.account.Preferences.getPreferences().edit().putBoolean("sync", false).commit();
        inForeground(host.launch(BookListMainActivity.class, new Intent()));
        MemberApi.login("ku@example.org", "secret");
        MemberSession.getInstance().login();
        host.settle();
        // another device uploads an album of two pages, which the next login here lists, then drops its first page
        String login = MemberSession.getInstance().getLoginInfo();
        // The album is created through the admin API with two five-byte files, and the reply's nbr
        // is its album number on the server.
        final String nbr = new JSONObject(Host.admin("/api.php", "Fun", "album", "op", "add", "logininfo", login, "name", "Ku's",
                "img_req", "[{\"fname\":\"a.jpg\",\"fsize\":\"5\"},{\"fname\":\"b.jpg\",\"fsize\":\"5\"}]")).getString("nbr");
        for (String name : new String[] {"a.jpg", "b.jpg"}) {
            // Each named file is uploaded separately, so the album has both pages on the server
            // before the login lists it.
            Host.admin("/api.php", "Fun", "album", "op", "upload", "logininfo", login, "nbr", nbr, "Upload", name, "Upload.filename", name);
        }
        // The login trigger is called directly, as a later login would call it, to list the new
        // album here.
        new BookTrigger().loginSuccess();
        until(() -> new BookDao().getBookByNbr(nbr) != null);
        // The update leaves only b.jpg in the album, so the first page the local row lists is no
        // longer on the server.
        Host.admin("/api.php", "Fun", "album", "op", "update", "logininfo", login, "nbr", nbr, "img_req", "[{\"fname\":\"b.jpg\",\"fsize\":\"5\"}]");
        // The reader is opened by album number instead of local id, since the album was listed
        // here but never made here.
        final Activity reader = host.launch(BookActivity.class, new Intent().putExtra("album_nbr", nbr));
        inForeground(reader);
        // The text Downloading 1/2 must be shown, meaning the reader goes on after the dropped
        // first page.
        until(() -> Host.visibleText(reader.getWindow().getDecorView()).contains("Downloading 1/2"));
        host.save(reader);
        assertTrue(Host.visibleText(reader.getWindow().getDecorView()).contains("Downloading 1/2"));
        // Index 1 is the second page of the local row, the one still on the server, and its file
        // must exist at the hashed path.
        String kept = new BookDao().getBookByNbr(nbr).getPages().getString(1);
        assertTrue(new File(FileStorage.buildHashedPath(BookDao.getBookDir(0), kept)).exists());
    }

    @Test
    public void commentOnAnUploadedAlbum() throws Exception {
        Activity reader = uploadedAlbum("cy@example.org", "Cy");
        // The album number is read from the local row the reader's id points to; the comments
        // screen is opened by that number.
        String nbr = new BookDao().getBookById(reader.getIntent().getIntExtra("album_seq", 0)).getAlbumNbr();

        Activity comments = host.launch(BookCommentActivity.class, new Intent().putExtra("albumNbr", nbr));
        EditText input = (EditText) comments.findViewById(R.id.comment_input);
        input.setText("Lovely pages ");
        // The cursor is put at the end, so the emoji is inserted after the typed text and the
        // expected string is the text followed by the emoji.
        input.setSelection(input.length());
        // a smile from the emoji panel: drawn as its picture in the input
        comments.findViewById(R.id.emoji_switch).performClick();
        host.settle();
        host.save(comments);
        // Finds the panel's TextView whose whole text equals the emoji string and clicks it.
        withText(comments.findViewById(R.id.emoji_panel), "\uD83D\uDE04").performClick();
        assertEquals("Lovely pages \uD83D\uDE04", input.getText().toString());
        // Exactly one DynamicDrawableSpan over the whole input, so the emoji is drawn as a picture
        // and not left as plain characters.
        assertEquals(1, input.getText().getSpans(0, input.length(), android.text.style.DynamicDrawableSpan.class).length);
        comments.findViewById(R.id.send_button).performClick();
        until(() -> Host.visibleText(comments.findViewById(R.id.list_view)).contains("Lovely pages \uD83D\uDE04"));
        host.save(comments);
        assertTrue(Host.visibleText(comments.findViewById(R.id.list_view)).contains("Lovely pages \uD83D\uDE04"));
        // The server's counter for the album is read by number; one comment must have been stored
        // there.
        JSONObject counter = new JSONObject(Host.admin("/api.php", "Fun", "album", "op", "getCounter", "nbrs", nbr));
        assertEquals(1, counter.getJSONArray("Rows").getJSONObject(0).getInt("CommentCnt"));
    }

    @Test
    public void renameMakePublicAndSetAsHomeBackgroundFromTheReaderMenu() throws Exception {
        Activity reader = uploadedAlbum("ed@example.org", "Ed");
        final int seq = reader.getIntent().getIntExtra("album_seq", 0);
        final String nbr = new BookDao().getBookById(seq).getAlbumNbr();
        // the menu's title and permission item: a new name, shared publicly
        menuItem(reader, R.string.wf_book_shelf_edit_titleAndPms);
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.c.A)).setText("Sea trip");
        ((android.widget.CheckBox) dialog.findViewById(R.c.v)).setChecked(true);
        host.save(reader);
        dialog.findViewById(com.galnovio.wonderfiebasic.R.id.confirm_button_primary).performClick();
        // A BooleanSupplier cannot throw checked exceptions, so the JSON and admin call failures
        // are wrapped in IllegalStateException and end the test.
        until(() -> {
            try {
                // Only the first album in the member's list is read, which is the one
                // uploadedAlbum made.
                return "Sea trip".equals(new JSONObject(Host.admin("/api.php", "Fun", "album", "op", "getMyList",
                        "logininfo", MemberSession.getInstance().getLoginInfo())).getJSONArray("Data").getJSONObject(0).getString("name"));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        JSONObject album = new JSONObject(Host.admin("/api.php", "Fun", "album", "op", "getMyList",
                "logininfo", MemberSession.getInstance().getLoginInfo())).getJSONArray("Data").getJSONObject(0);
        assertEquals(nbr, album.getString("nbr"));
        assertEquals("Sea trip", album.getString("name"));
        assertEquals(1, album.getInt("PublicStat"));

        // the menu's home display item: the album becomes the member's home background
        menuItem(reader, R.string.wf_book_home_display);
        // Counts the rows for this member's user number and this album id in bookhomebg_mstr; one
        // row means the album was stored once as the home background.
        assertEquals(1, new com.galnovio.wonderfie.book.cache.HomeBgBookTable().count2("bookhomebg_mstr", "bookhomebg_mem_seq=? and bookhomebg_bseq=?",
                new String[]{MemberSession.getInstance().getUserNbr(), String.valueOf(seq)}));
        // The toast's text is compared with the wf_setting_save string as resolved by the reader.
        assertEquals(reader.getString(com.galnovio.wonderfiebook.R.string.wf_setting_save), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aGuestRenamesAnAlbumFromTheReaderAndItsTitleRowShowsTheNewName() throws Exception {
        // No member logs in here, so the rename runs only against the local table.
        Activity reader = makeAlbum();
        final int seq = reader.getIntent().getIntExtra("album_seq", 0);
        menuItem(reader, R.string.wf_book_shelf_edit_titleAndPms);
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.c.A)).setText("Sea trip");
        dialog.findViewById(com.galnovio.wonderfiebasic.R.id.confirm_button_primary).performClick();
        // Waits until the reader's R.c.bE TextView shows the new name, which needs the reader to
        // refresh without being opened again.
        until(() -> "Sea trip".equals(((android.widget.TextView) reader.findViewById(R.c.bE)).getText().toString()));
        host.save(reader);
        android.widget.TextView title = (android.widget.TextView) reader.findViewById(R.c.bE);
        // isShown requires the view and every parent to be visible, so the title row itself must
        // be on screen.
        assertTrue(title.isShown());
        assertEquals("Sea trip", title.getText().toString());
        assertEquals("Sea trip", new BookDao().getBookById(seq).getTitle());
    }

    @Test
    public void savePagesToTheGalleryAndShareTheAlbumLink() throws Exception {
        // a device with WhatsApp, which takes shared text
        android.content.pm.ResolveInfo whatsApp = new android.content.pm.ResolveInfo();
        whatsApp.activityInfo = new android.content.pm.ActivityInfo();
        whatsApp.activityInfo.packageName = "com.whatsapp";
        whatsApp.activityInfo.name = "com.whatsapp.ContactPicker";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_SEND).setType("text/plain").setPackage("com.whatsapp"), whatsApp);
        Activity reader = uploadedAlbum("fa@example.org", "Fa");
        // The MyBook row is read after the upload, so its pages, share URL and album number are
        // those the checks below compare.
        MyBook book = new BookDao().getBookById(reader.getIntent().getIntExtra("album_seq", 0));

        // the menu's save item: both pages are copied to the app's picture folder and join the media library
        menuItem(reader, R.string.wf_book_shelf_save_to_system);
        // Waits for the success toast, because the copies are made after the menu click returns.
        until(() -> reader.getString(R.string.wf_myphoto_save_sys_succeed).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(reader.getString(R.string.wf_myphoto_save_sys_succeed), ShadowToast.getTextOfLatestToast());
        // Reads the _data column of every image in the media library, the file paths it holds.
        android.database.Cursor saved = reader.getContentResolver().query(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{"_data"}, null, null, null);
        List<String> gallery = new ArrayList<>();
        while (saved.moveToNext()) {
            gallery.add(saved.getString(0));
        }
        for (int i = 0; i < 2; i++) {
            // The expected copy is the app image directory plus the page file's name with .png
            // added; for example, a page file named abc gives <app image dir>abc.png.
            String copy = com.galnovio.wonderfie.util.FileStorage.getAppImageDirPath() + new java.io.File(book.getPages().getString(i)).getName() + ".png";
            assertTrue(gallery + "", gallery.contains(copy));
            // Same length as the page file, so each copy is expected to be the page's bytes under
            // a new name.
            assertEquals(new java.io.File(book.getPages().getString(i)).length(), new java.io.File(copy).length());
        }

        // share: the share list's WhatsApp entry sends the member's text with the album's link
        reader.findViewById(R.c.bD).performClick();
        host.settle();
        android.app.Dialog share = ShadowDialog.getLatestDialog();
        host.save(reader);
        ListView list = (ListView) share.findViewById(com.galnovio.wonderfiemember.R.id.share_list);
        // withText returns the label TextView, which lies inside the row; the loop climbs its
        // parents until it reaches a direct child of the list, since indexOfChild and
        // performItemClick work on rows.
        View whatsAppItem = withText(list, "WhatsApp");
        while (whatsAppItem.getParent() != list) {
            whatsAppItem = (View) whatsAppItem.getParent();
        }
        list.performItemClick(whatsAppItem, list.indexOfChild(whatsAppItem), 0);
        // getNextStartedActivity returns the intent the item click started, or null if none was
        // started.
        Intent sent = shadowOf(reader).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("com.whatsapp", sent.getPackage());
        String text = sent.getStringExtra(Intent.EXTRA_TEXT);
        // The text must hold the album's title and end with two spaces then the share URL, so the
        // link comes last.
        assertTrue(text, text.contains("My album") && text.endsWith("  " + book.getShareUrl()));
        // The share URL ends with /album/ followed by the album number and a slash.
        assertTrue(text, book.getShareUrl().endsWith("/album/" + book.getAlbumNbr() + "/"));
    }

    @Test
    public void tapTheCoverLayersThenTurnThePages() throws Exception {
        final Activity reader = makeAlbum();
        View curl = byClass(reader.getWindow().getDecorView(), com.galnovio.wonderfie.view.curl.CurlView.class);
        // Page coordinates are on a design width of 640, so scale turns them into view pixels. For
        // a view 720 px wide, scale is 1.125.
        float scale = curl.getWidth() / 640f;
        // the cover's article (left 80, top 860, 480 x 80 on the 640-wide design page, centred on 480): its text on its own screen
        tap(curl, 320 * scale, (900 - 480) * scale + curl.getHeight() / 2f);
        Activity article = host.follow(reader);
        assertTrue(String.valueOf(article), article instanceof ArticleDetailActivity);
        host.save(article);
        // Our day is the cover article's text as the maker lays it out, and the article screen
        // must show it unchanged.
        assertEquals("Our day", ((TextView) article.findViewById(R.id.article_text)).getText().toString());
        article.finish();

        // the cover's photo: the picked photo, zoomable
        tap(curl, 320 * scale, curl.getHeight() / 2f);
        Activity image = host.follow(reader);
        assertTrue(String.valueOf(image), image instanceof ImageDetailActivity);
        // Waits for the PhotoView to get a drawable, because the image screen loads the picture
        // after it opens.
        until(() -> ((android.widget.ImageView) byClass(image.getWindow().getDecorView(), uk.co.senab.photoview.PhotoView.class)).getDrawable() != null);
        host.save(image);
        // The path extra must name an existing file, the picked photo handed to the image screen.
        assertTrue(new java.io.File(image.getIntent().getStringExtra("path")).isFile());
        assertNotNull(((android.widget.ImageView) byClass(image.getWindow().getDecorView(), uk.co.senab.photoview.PhotoView.class)).getDrawable());
        image.finish();

        // a drag to the left past a quarter of the page turns it; at the last page it says so
        drag(curl, -curl.getWidth() / 2f);
        host.settle();
        host.save(reader);
        assertTrue(Host.visibleText(reader.getWindow().getDecorView()), Host.visibleText(reader.getWindow().getDecorView()).contains("2/2"));
        drag(curl, -curl.getWidth() / 2f);
        // A second drag on the last page turns nothing; the toast says it is the last page.
        assertEquals(reader.getString(R.string.wf_book_shelf_last_page), ShadowToast.getTextOfLatestToast());
        // a tap on the second page, which has no layers, opens nothing
        tap(curl, 320 * scale, curl.getHeight() / 2f);
        // The earlier screens were already taken as followed activities, so null here means this
        // tap started nothing new.
        assertNull(shadowOf(reader).getNextStartedActivity());
    }

    private static void tap(View view, float x, float y) {
        // Down at time 0 and up at 50 ms on the same point, with no move between, so the view is
        // expected to read it as a tap, not a drag.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    private static void drag(View view, float by) {
        // Every drag starts at three quarters of the width and half the height; a negative by
        // moves left.
        float x = view.getWidth() * 3 / 4f, y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        // One MOVE straight to the end point, then UP at 100 ms; the page turn rests on the
        // distance moved, not on the steps.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_MOVE, x + by, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 100, MotionEvent.ACTION_UP, x + by, y, 0));
    }

    @Test
    public void anotherDevicesRenameDeleteTagAndLikeReachThisOneAtTheNextLogin() throws Exception {
        Activity reader = uploadedAlbum("gu@example.org", "Gu");
        final BookDao dao = new BookDao();
        final int kept = reader.getIntent().getIntExtra("album_seq", 0);
        final String keptNbr = dao.getBookById(kept).getAlbumNbr();
        // A second album is made with the same photos; takePhotos does not add them again.
        final int gone = makeAlbum().getIntent().getIntExtra("album_seq", 0);
        Activity second = host.launch(BookActivity.class, new Intent().putExtra("album_seq", gone));
        inForeground(second);
        // The second album is uploaded through its own reader, because the changes made on the
        // other device need its album number.
        second.findViewById(R.c.bD).performClick();
        until(() -> dao.isBookSynced(gone));
        String goneNbr = dao.getBookById(gone).getAlbumNbr();

        // on another device: the first album renamed, put under a tag and liked; the second deleted
        String login = MemberSession.getInstance().getLoginInfo();
        // The rename, delete, tag and like are made through the admin API with the same member
        // login, as another device of the member would make them.
        Host.admin("/api.php", "Fun", "album", "op", "update", "logininfo", login, "nbr", keptNbr, "name", "Harbour");
        Host.admin("/api.php", "Fun", "album", "op", "delByNbrs", "logininfo", login, "nbrs", goneNbr);
        Host.admin("/api.php", "Fun", "mem", "op", "setAlbumConfig", "logininfo", login, "AlbumConfig",
                "[{\"name\":\"Trips\",\"time\":1700000000000,\"albums\":[{\"nbr\":\"" + keptNbr + "\",\"byIndex\":1}]}]");
        Host.admin("/api.php", "Fun", "album", "op", "addLike", "logininfo", login, "AlbumNbr", keptNbr);

        // the next login here (its trigger; the open readers keep their albums): the member's list renames and
        // deletes, the tags and likes are pulled
        new BookTrigger().loginSuccess();
        // Waits for all four changes at once, because the sync pulls them back in separate steps.
        until(() -> dao.getBookById(gone) == null && "Harbour".equals(dao.getBookById(kept).getTitle())
                && new com.galnovio.wonderfie.book.cache.BookLikeTable().isLiked(keptNbr) && trips() != null);
        assertNull(dao.getBookById(gone));
        assertEquals("Harbour", dao.getBookById(kept).getTitle());
        assertTrue(new com.galnovio.wonderfie.book.cache.BookLikeTable().isLiked(keptNbr));
        com.galnovio.wonderfie.book.object.BookMeta trips = trips();
        assertNotNull(trips);
        // Exactly one album under the pulled tag, and it is the first album's local id, so the tag
        // maps to the local row by album number.
        List<MyBook> tagged = dao.getBooksByTag(trips.getTagSeq());
        assertEquals(1, tagged.size());
        assertEquals(kept, tagged.get(0).getId());
    }

    @Test
    public void anAlbumMadeHereAndRenamedElsewhereOpensWithItsPagesAfterTheNextLogin() throws Exception {
        // Only the local id is kept; the album number is read from the table when the rename is
        // sent.
        final int seq = uploadedAlbum("hu@example.org", "Hu").getIntent().getIntExtra("album_seq", 0);
        final BookDao dao = new BookDao();
        Host.admin("/api.php", "Fun", "album", "op", "update", "logininfo", MemberSession.getInstance().getLoginInfo(),
                "nbr", dao.getBookById(seq).getAlbumNbr(), "name", "Harbour");
        // the next login brings the rename; the album's pages are still the files made here
        new BookTrigger().loginSuccess();
        // The local title must change to Harbour, so the sync found the album made here by its
        // number.
        until(() -> "Harbour".equals(dao.getBookById(seq).getTitle()));
        Activity reader = host.launch(BookActivity.class, new Intent().putExtra("album_seq", seq));
        until(() -> Host.visibleText(reader.getWindow().getDecorView()).contains("1/2"));
        host.save(reader);
        String text = Host.visibleText(reader.getWindow().getDecorView());
        // The text must hold the new title and 1/2 but not Downloading, so the reader uses the
        // page files made here and fetches nothing.
        assertTrue(text, text.contains("Harbour") && text.contains("1/2") && !text.contains("Downloading"));
        // the first page shows the photo it was made from (the newest, blue) in the template's frame
        View shown = reader.getWindow().getDecorView();
        // The decor view is drawn into an ARGB_8888 bitmap of its own size, so the pixel read is
        // what the screen would show.
        Bitmap screen = Bitmap.createBitmap(shown.getWidth(), shown.getHeight(), Bitmap.Config.ARGB_8888);
        shown.draw(new Canvas(screen));
        // The point is half the width and one third of the height. For example, a pixel of
        // 0xFF0000FF has blue 255 and red 0 and passes, while 0xFF808080 has both at 128 and
        // fails.
        int pixel = screen.getPixel(shown.getWidth() / 2, shown.getHeight() / 3);
        assertTrue(Integer.toHexString(pixel), Color.blue(pixel) > Color.red(pixel) + 100);
    }

    /** The local tag named Trips, if any. */
    private static com.galnovio.wonderfie.book.object.BookMeta trips() {
        // Returns the first local tag whose name equals Trips, or null when there is none, so
        // callers can wait for it.
        for (com.galnovio.wonderfie.book.object.BookMeta tag : new com.galnovio.wonderfie.book.cache.BookTagCache().queryTags()) {
            if ("Trips".equals(tag.getTagName())) {
                return tag;
            }
        }
        return null;
    }

    @Test
    public void commentsPageByTickNewestFirstThenOlderAndDropWhatTheServerDeleted() throws Exception {
        // a guest opens the comments of someone's album (as the explore reader does): 25, more than one page (20)
        final String nbr = "30001";
        for (int k = 1; k <= 25; k++) {
            comment(nbr, k, false);
        }
        Activity comments = host.launch(BookCommentActivity.class, new Intent().putExtra("albumNbr", nbr));
        final ListView list = (ListView) comments.findViewById(R.id.list_view);
        // Waits for the first page of 20; with 25 comments newest first it runs from 25 down to 25
        // - 19 = 6.
        until(() -> shown(list).size() == 20);
        assertEquals(20, shown(list).size());
        assertEquals(25, (int) shown(list).get(0));
        assertEquals(6, (int) shown(list).get(19));

        // scrolled to the end and pulled up: the older page after the oldest tick held
        pullUpAtTheEnd(list);
        // The older page brings the remaining five, 5 down to 1, so the list ends with comment 1
        // at index 24.
        until(() -> shown(list).size() == 25);
        assertEquals(25, shown(list).size());
        assertEquals(1, (int) shown(list).get(24));
        comments.finish();

        // later: one comment deleted, one new; the next visit shows the new one first and drops the deleted
        comment(nbr, 3, true);
        comment(nbr, 26, false);
        Activity again = host.launch(BookCommentActivity.class, new Intent().putExtra("albumNbr", nbr));
        final ListView relisted = (ListView) again.findViewById(R.id.list_view);
        // shown is checked for emptiness first, so get(0) is not called on an empty list.
        until(() -> !shown(relisted).isEmpty() && shown(relisted).get(0) == 26);
        host.save(again);
        assertEquals(26, (int) shown(relisted).get(0));
        pullUpAtTheEnd(relisted);
        until(() -> shown(relisted).size() == 25);
        // 26 comments were made and one deleted, so after the pull-up the list holds 25: 26 down
        // to 4, then 2 and 1.
        assertEquals(25, shown(relisted).size());
        assertFalse(shown(relisted).contains(3));
    }

    /** Scrolls the list to its end and pulls it up, as a finger asks for more. */
    private void pullUpAtTheEnd(ListView list) {
        // setSelection on the last index scrolls the list to its end before the pull.
        list.setSelection(list.getAdapter().getCount() - 1);
        host.settle();
        // The touches go to the list's parent, which is expected to be the view that reacts to the
        // pull.
        View refresh = (View) list.getParent();
        // A drag from y 800 to y 700 within 20 ms: a 100 px move upward at the same x.
        refresh.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 800, 0));
        refresh.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 100, 700, 0));
        refresh.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 100, 700, 0));
    }

    /** A comment row of the album on the server (number k, text "c<k>"), or its deletion. */
    private static void comment(String nbr, int k, boolean delete) throws Exception {
        // Each row's added value is 1700000000 plus k, so a higher k is a later comment; the
        // content c<k> lets shown read k back. The delete form sends the key with delete set to 1
        // instead of a row.
        Host.admin("/admin/ticklist", "fun", "album", "list", "comment", "key", String.valueOf(k), "AlbumNbr", nbr,
                delete ? "delete" : "row", delete ? "1" : new JSONObject().put("CmmtSeq", k).put("Comment", "c" + k)
                        .put("added", 1700000000 + k).put("UserNbr", "").put("UserTick", 0).toString());
    }

    /** The comment numbers the list holds, in order. */
    private static List<Integer> shown(ListView list) {
        List<Integer> numbers = new ArrayList<>();
        // The adapter is checked on every round, so a list not yet filled gives an empty result,
        // not a NullPointerException.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof com.galnovio.wonderfie.book.object.BookComment) {
                // substring(1) drops the leading c of the text the comment helper writes, so c25
                // gives 25; a comment whose text is not c followed by a number would throw here.
                numbers.add(Integer.parseInt(((com.galnovio.wonderfie.book.object.BookComment) item).getContent().substring(1)));
            }
        }
        return numbers;
    }

    @Test
    public void anUploadFromTheReaderThatFindsTheSpaceFullIsRetriedAfterBuyingSpace() throws Exception {
        Host.admin("/api.php", "Fun", "mem", "op", "register", "userid", "ik@example.org", "passwd", "secret", "name", "Ik");
        // The member's storage is set to zero gigabytes before the login, so the first upload
        // finds the space full.
        Host.admin("/admin/member", "userid", "ik@example.org", "StorageGb", "0");
        inForeground(host.launch(BookListMainActivity.class, new Intent()));
        MemberApi.login("ik@example.org", "secret");
        MemberSession.getInstance().login();
        host.settle();
        final int seq = makeAlbum().getIntent().getIntExtra("album_seq", 0);
        Activity reader = host.launch(BookActivity.class, new Intent().putExtra("album_seq", seq));
        inForeground(reader);

        // share uploads first: the server answers 998, the reader says the upload failed and offers a retry
        reader.findViewById(R.c.bD).performClick();
        final String failed = reader.getString(R.string.wf_book_upload_failed);
        // Waits until the latest dialog exists and its visible text contains the upload-failed
        // string, because the dialog appears only after the server answers.
        until(() -> ShadowDialog.getLatestDialog() != null && Host.visibleText(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(failed));
        android.app.Dialog retry = ShadowDialog.getLatestDialog();
        host.save(reader);
        assertTrue(Host.visibleText(retry.getWindow().getDecorView()).contains(failed));
        final BookDao dao = new BookDao();
        // The failed upload must leave the album unsynced, so the retry has real work to do.
        assertFalse(dao.isBookSynced(seq));

        // space bought: the retry uploads it and the share list follows
        Host.admin("/admin/member", "userid", "ik@example.org", "StorageGb", "1");
        retry.findViewById(com.galnovio.wonderfiebasic.R.id.confirm_button_primary).performClick();
        // The wait needs both the synced flag and a latest dialog holding share_list, so the share
        // list must follow the retry by itself.
        until(() -> dao.isBookSynced(seq) && ShadowDialog.getLatestDialog().findViewById(com.galnovio.wonderfiemember.R.id.share_list) != null);
        assertTrue(dao.isBookSynced(seq));
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(com.galnovio.wonderfiemember.R.id.share_list));
    }

    /** A member's album made here and uploaded by the reader's share button; the reader, its share dialog closed. */
    private Activity uploadedAlbum(String userid, String name) throws Exception {
        // Each caller passes its own user id, so the member registered here is new to the stub
        // server in that test.
        Host.admin("/api.php", "Fun", "mem", "op", "register", "userid", userid, "passwd", "secret", "name", name);
        // The shelf is put in front before the login, and the reader replaces it below, because
        // inForeground keeps one task only.
        inForeground(host.launch(BookListMainActivity.class, new Intent()));
        MemberApi.login(userid, "secret");
        MemberSession.getInstance().login();
        host.settle();
        // makeAlbum leaves a reader open; a second reader is launched for the same id and used
        // from here on.
        final int seq = makeAlbum().getIntent().getIntExtra("album_seq", 0);
        Activity reader = host.launch(BookActivity.class, new Intent().putExtra("album_seq", seq));
        inForeground(reader);
        reader.findViewById(R.c.bD).performClick();
        final BookDao dao = new BookDao();
        until(() -> dao.isBookSynced(seq));
        assertTrue(dao.isBookSynced(seq));
        return reader;
    }

    /** The reader's menu: the item with this label. */
    private static void menuItem(Activity reader, int label) {
        // Clicking R.c.bC is expected to open the menu as the application's latest popup window,
        // whose ListView holds the items.
        reader.findViewById(R.c.bC).performClick();
        ListView menu = (ListView) byClass(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), ListView.class);
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            // Each item is a Map and its name entry is compared with the label's resolved string;
            // the first match is clicked and the method returns.
            if (reader.getString(label).equals(((Map<?, ?>) menu.getAdapter().getItem(i)).get("name"))) {
                menu.performItemClick(menu.getChildAt(i), i, i);
                return;
            }
        }
        // Fails when no item matches, so a missing menu entry shows up as an assertion naming the
        // label.
        throw new AssertionError("no menu item " + reader.getString(label));
    }

    @Test
    public void editAnAlbumFromTheReaderByDraggingAPage() throws Exception {
        Activity reader = makeAlbum();
        final int seq = reader.getIntent().getIntExtra("album_seq", 0);
        JSONArray before = new BookDao().getBookById(seq).getPages();
        // as after a new start of the app: the template catalog is not read yet
        org.robolectric.util.ReflectionHelpers.setStaticField(MagazineCatalog.class, "cachedConfig", null);
        // the reader's menu: edit the pages (config isMultiEdit: the page grid screen)
        editPages(reader);
        Activity maker = host.follow(reader);
        assertTrue(String.valueOf(maker), maker instanceof FreeCombMagMainActivity);
        final GridView pages = (GridView) maker.findViewById(R.id.grid_view);
        // Waits for both page cells to be laid out, because the drag needs the second cell's
        // bounds.
        until(() -> pages.getAdapter() != null && pages.getChildCount() == 2);
        assertEquals(2, pages.getAdapter().getCount());

        // a long press picks up the first page, the finger drags it onto the second, lifts; OK keeps the order
        pages.getOnItemLongClickListener().onItemLongClick(pages, pages.getChildAt(0), 0, 0);
        View second = pages.getChildAt(1);
        // The centre of the second cell, in the grid's own coordinates, is where the page is
        // dropped.
        float x = second.getLeft() + second.getWidth() / 2f, y = second.getTop() + second.getHeight() / 2f;
        pages.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, x, y, 0));
        pages.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
        // The done button is pressed twice: the first press settles the new order, the second
        // saves the album.
        maker.findViewById(R.id.btn_done).performClick();
        host.settle();
        host.save(maker);
        // save: the album keeps its name, the reader gets the pages in the new order
        maker.findViewById(R.id.btn_done).performClick();
        // until takes a method reference to isFinishing, so the wait ends when the maker closes
        // itself after saving.
        until(maker::isFinishing);
        host.deliverResult(maker, reader, maker.getIntent());
        host.save(reader);
        JSONArray after = new BookDao().getBookById(seq).getPages();
        assertEquals(2, after.length());
        assertEquals("My album", new BookDao().getBookById(seq).getTitle());
        // The two page paths must have swapped places, so the new order is kept in the album's own
        // row.
        assertEquals(before.getString(1), after.getString(0));
        assertEquals(before.getString(0), after.getString(1));
    }

    @Test
    public void addATextToAPageFromTheReaderOnTheSinglePageEditor() throws Exception {
        // The properties object is changed in place, so the previous value is kept and put back in
        // finally, else the change would reach the tests that run after this one.
        Properties book = ConfigManager.getInstance().getProperties("WonderfieBook");
        String multiEdit = book.getProperty("isMultiEdit");
        book.setProperty("isMultiEdit", "false");
        try {
            Activity reader = makeAlbum();
            final int seq = reader.getIntent().getIntExtra("album_seq", 0);
            JSONArray before = new BookDao().getBookById(seq).getPages();
            // the reader's menu: edit the page (config isMultiEdit off: the one-page editor)
            editPages(reader);
            Activity editor = host.follow(reader);
            assertTrue(String.valueOf(editor), editor instanceof FreeCombMagEditActivity);
            host.save(editor);

            // a tap on the page's photo, its menu: add a text
            View photo = byClass(editor.getWindow().getDecorView(), com.galnovio.wonderfie.view.TouchImageView.class);
            // A tap at (10, 10) in the view's own coordinates, down then up 50 ms later, is
            // expected to open the photo's popup menu.
            photo.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
            photo.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 10, 10, 0));
            host.settle();
            ListView photoMenu = (ListView) byClass(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), ListView.class);
            // Index 4 of the popup's list is clicked by position, so a change in the menu's order
            // would pick another item.
            photoMenu.performItemClick(photoMenu.getChildAt(4), 4, 4);
            Activity text = host.follow(editor);
            assertTrue(String.valueOf(text), text instanceof BookTextEditActivity);
            ((EditText) text.findViewById(android.R.id.input)).setText("Sea");
            text.findViewById(R.id.btn_done).performClick();
            // The text screen's result goes back to the editor by hand, as the other screens'
            // results do.
            host.deliverResult(text, editor, text.getIntent());
            host.save(editor);

            // the title bar's OK (button id 1) saves the page drawn again; the reader shows it, not its loading picture
            editor.findViewById(1).performClick();
            until(editor::isFinishing);
            host.deliverResult(editor, reader, editor.getIntent());
            host.save(reader);
            View shown = reader.getWindow().getDecorView();
            Bitmap screen = Bitmap.createBitmap(shown.getWidth(), shown.getHeight(), Bitmap.Config.ARGB_8888);
            shown.draw(new Canvas(screen));
            // the user's photo (the newest, blue) inside the template's frame, on the screen and in the saved page
            int pixel = screen.getPixel(shown.getWidth() / 2, shown.getHeight() / 3);
            assertTrue(Integer.toHexString(pixel), Color.blue(pixel) > Color.red(pixel) + 100);
            MyBook saved = new BookDao().getBookById(seq);
            // The saved first page is decoded from its path and checked at the same point as the
            // screen, so the file holds the drawn page, not only the screen.
            Bitmap page = android.graphics.BitmapFactory.decodeFile(saved.getPages().getString(0));
            pixel = page.getPixel(page.getWidth() / 2, page.getHeight() / 3);
            assertTrue(Integer.toHexString(pixel), Color.blue(pixel) > Color.red(pixel) + 100);
            // The first page's path must change and the second's must stay, so only the edited
            // page was written again.
            assertFalse(before.getString(0).equals(saved.getPages().getString(0)));
            assertEquals(before.getString(1), saved.getPages().getString(1));
            // The text typed on the page has to be kept in the book's config as well as drawn into
            // the picture.
            assertTrue(saved.getConfig(), saved.getConfig().contains("Sea"));
        } finally {
            book.setProperty("isMultiEdit", multiEdit);
        }
    }

    /** The reader's menu: edit the pages. */
    private static void editPages(Activity reader) {
        // The same menu lookup as menuItem, but it keeps scanning after a match and reports
        // nothing when no item matches; the caller's instanceof check on the followed activity is
        // what fails then.
        reader.findViewById(R.c.bC).performClick();
        ListView menu = (ListView) byClass(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), ListView.class);
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (reader.getString(R.string.wf_book_shelf_edit_page).equals(((Map<?, ?>) menu.getAdapter().getItem(i)).get("name"))) {
                menu.performItemClick(menu.getChildAt(i), i, i);
            }
        }
    }

    private static View byClass(View view, Class<?> type) {
        // Returns the first view, in the order Host.find walks the tree, that is an instance of
        // the given type.
        return Host.find(view, type::isInstance);
    }

    @Test
    public void theUploadQueueWaitsForDownloadsStopsWhenTheSpaceIsFullAndGoesOnAfterPayment() throws Exception {
        Host.admin("/api.php", "Fun", "mem", "op", "register", "userid", "di@example.org", "passwd", "secret", "name", "Di");
        inForeground(host.launch(BookListMainActivity.class, new Intent()));
        MemberApi.login("di@example.org", "secret");
        MemberSession.getInstance().login();
        host.settle();
        // The payment trigger is called once before the queue tests start, the same call that
        // later restarts the queue.
        new BookTrigger().paymentSuccess();
        final BookDao dao = new BookDao();

        // a reader downloading pages pauses the queue; its end resumes it
        BookUploadManager.getInstance().pauseUploadQueue();
        final int first = makeAlbum().getIntent().getIntExtra("album_seq", 0);
        assertFalse(dao.isBookSynced(first));
        BookUploadManager.getInstance().resumeUploadQueue();
        until(() -> dao.isBookSynced(first));
        assertTrue(dao.isBookSynced(first));

        // the member's space is used up: the server answers 998, the queue stops and says so
        Host.admin("/admin/member", "userid", "di@example.org", "StorageGb", "0");
        // made as a user makes it: the shelf, its template screen, then the photo picker
        host.launch(BookListMainActivity.class, new Intent());
        host.launch(MagazineTemplateActivity.class, new Intent());
        final int second = makeAlbum().getIntent().getIntExtra("album_seq", 0);
        // Waits for the space-full toast, since it comes only after the server answers the queued
        // upload.
        until(() -> RuntimeEnvironment.getApplication().getString(R.string.wf_book_space_full).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.wf_book_space_full), ShadowToast.getTextOfLatestToast());
        assertFalse(dao.isBookSynced(second));

        // bought space: the payment restarts the queue
        Host.admin("/admin/member", "userid", "di@example.org", "StorageGb", "1");
        // After storage is set back, calling the payment trigger restarts the queue and the second
        // album syncs.
        new BookTrigger().paymentSuccess();
        until(() -> dao.isBookSynced(second));
        assertTrue(dao.isBookSynced(second));
    }

    @Test
    public void writeAnArticleOnAPage() throws Exception {
        Activity maker = openMaker();
        // the cover's article: a tap selects it, a second tap opens the editor
        View article = withText(maker.getWindow().getDecorView(), "Our day");
        // Two clicks on the same view: the first selects the article and the second opens its
        // editor.
        article.performClick();
        article.performClick();
        Activity editor = host.follow(maker);
        assertTrue(String.valueOf(editor), editor instanceof ArticleEditActivity);
        ((EditText) editor.findViewById(android.R.id.input)).setText("A day by the sea");
        host.save(editor);
        editor.findViewById(R.id.btn_done).performClick();
        host.deliverResult(editor, maker, editor.getIntent());
        // The maker's TextView must show the new text once the result comes back.
        assertEquals("A day by the sea", ((TextView) article).getText().toString());
        host.save(maker);

        // The album is saved only after the edit, so its layers must hold the new text.
        Activity reader = saveAlbum(maker);
        MyBook saved = new BookDao().getBookById(reader.getIntent().getIntExtra("album_seq", 0));
        assertTrue(saved.getLayers(), saved.getLayers().contains("A day by the sea"));
    }

    @Test
    public void textTypedOnAPcReachesTheArticleThroughItsQrCode() throws Exception {
        // The editor is launched alone with arguments built from an article layer whose text is
        // Draft.
        Activity editor = host.launch(ArticleEditActivity.class,
                new Intent().putExtras(ArticleEditActivity.createArguments(LayerExtraArticle.fromJson("{\"text\":\"Draft\"}"))));
        final TextView status = (TextView) editor.findViewById(R.id.text_input_status);
        // Waits until the status view shows some text, so the editor has finished its start-up
        // before the code is opened.
        until(() -> status.getText().length() > 0);
        // the PC opens the text page, which shows its code as a QR image
        String code = new JSONObject(Host.admin("/admin/textinput", "op", "open")).getString("Code");
        // the phone's camera pointed at the PC's screen
        stubdevice.PhoneCamera.setScene(qrScreen(code));
        editor.findViewById(R.id.btn_text_input).performClick();
        Activity scan = host.follow(editor);
        assertTrue(String.valueOf(scan), scan instanceof ArticleTextInputActivity);
        SurfaceView preview = (SurfaceView) scan.findViewById(com.zbar.lib.R.id.capture_preview);
        // Robolectric's fake surface holder never reports a surface by itself, so every registered
        // callback is called with surfaceCreated to start the preview.
        for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(preview.getHolder());
        }
        host.settle();
        host.save(scan);
        // The scan screen must finish by itself after reading the code, and its result goes back
        // to the editor by hand.
        until(scan::isFinishing);
        assertTrue(scan.isFinishing());
        host.deliverResult(scan, editor, scan.getIntent());
        // The PC side must read Draft, the text the editor held when it joined with the code.
        until(() -> "Draft".equals(onThePc(code)));
        assertEquals("Draft", onThePc(code));

        // typed on the PC
        Host.admin("/admin/textinput", "op", "send", "Code", code, "Text", "Written at the desk");
        final EditText text = (EditText) editor.findViewById(android.R.id.input);
        // Text sent from the PC must replace the editor's text without any action on the phone.
        until(() -> text.getText().toString().equals("Written at the desk"));
        host.save(editor);
        assertEquals("Written at the desk", text.getText().toString());
        editor.findViewById(R.id.btn_done).performClick();
        // The done button sets the edited text as the result extra named result.
        assertEquals("Written at the desk", shadowOf(editor).getResultIntent().getStringExtra("result"));
    }

    /** The text the PC's page shows: what the phone sent on joining with the code. */
    private static String onThePc(String code) {
        try {
            // optString returns an empty string when Text is absent, so the wait keeps going until
            // the phone's text arrives; checked exceptions are wrapped as in the other lambdas.
            return new JSONObject(Host.admin("/admin/textinput", "op", "read", "Code", code)).optString("Text");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** A screen showing the text as a QR code. */
    private static Bitmap qrScreen(String text) throws Exception {
        // The QR code is drawn 360 px square on a 640 by 480 white screen.
        int width = 640, height = 480, side = 360;
        // The BitMatrix is side by side pixels as asked, quiet zone included, so the loops cover
        // it exactly.
        BitMatrix qr = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side);
        Bitmap screen = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        screen.eraseColor(Color.WHITE);
        for (int y = 0; y < side; y++) {
            for (int x = 0; x < side; x++) {
                if (qr.get(x, y)) {
                    // The offsets are (640 - 360) / 2 = 140 and (480 - 360) / 2 = 60, so the code
                    // fills x 140 to 499 and y 60 to 419, centred.
                    screen.setPixel(x + (width - side) / 2, y + (height - side) / 2, Color.BLACK);
                }
            }
        }
        return screen;
    }

    private static View withText(View view, String text) {
        // Matches a TextView whose whole text equals the string; a view whose text only contains
        // it is not returned.
        return Host.find(view, v -> v instanceof TextView && text.equals(((TextView) v).getText().toString()));
    }

    /** The upload worker runs only while the app is in front: the screen is the top of the task for the whole app too. */
    private static void inForeground(Activity activity) {
        // Top and base of the one task are both set to this activity's component, so the app
        // counts as in front whatever the task's root was.
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = activity.getComponentName();
        task.baseActivity = activity.getComponentName();
        ActivityManager manager = (ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE);
        // setTasks replaces the whole list with this one task, so each call overrides the last and
        // only the newest screen counts as in front.
        shadowOf(manager).setTasks(Collections.singletonList(task));
    }

    private static boolean downloaded(String nbr) {
        // True only when the album number is among the books getDownloadedBooks returns; a row
        // still waiting for its pages does not count.
        for (MyBook book : new BookDao().getDownloadedBooks()) {
            if (nbr.equals(book.getAlbumNbr())) {
                return true;
            }
        }
        return false;
    }

    /** Picks two photos for the free-combination template, saves the album under the offered name; the reader it opens. */
    private Activity makeAlbum() throws Exception {
        // makeAlbum runs openMaker and then saveAlbum in that order, so writeAnArticleOnAPage can
        // step in between with its own edit.
        return saveAlbum(openMaker());
    }

    /** The free-combination template with two picked photos: the maker, its pages laid out. */
    private Activity openMaker() throws Exception {
        // The photos are added on the first call in a test only; later calls in that test reuse
        // them.
        takePhotos();
        Activity select = host.launch(FreeCombMagSelectImageActivity.class, freeCombination());
        // Collects the visible thumbnails with the picture selector's R.c.j id in layout order;
        // three are expected, one for each photo added.
        List<View> thumbs = byId(select.getWindow().getDecorView(), com.galnovio.pictureselector.R.c.j, new ArrayList<View>());
        assertEquals(3, thumbs.size());
        // The first two thumbnails in layout order are picked, which gives the album its two
        // pages.
        thumbs.get(0).performClick();
        thumbs.get(1).performClick();
        host.settle();
        // The screen's visible text must contain 2 after two picks; the whole text is printed in
        // the assertion message when it does not.
        assertTrue(Host.visibleText(select.getWindow().getDecorView()), Host.visibleText(select.getWindow().getDecorView()).contains("2"));
        host.save(select);
        // Clicking R.c.p is expected to open the maker, which follow then returns.
        select.findViewById(R.c.p).performClick();

        Activity maker = host.follow(select);
        assertTrue(maker instanceof FreeCombMagMainActivity);
        final GridView pages = (GridView) maker.findViewById(com.galnovio.wonderfiebook.R.id.grid_view);
        // The grid's adapter is set only after the maker has laid out the pages, so the wait comes
        // before the page count is checked.
        until(() -> pages.getAdapter() != null);
        host.save(maker);
        assertEquals(2, pages.getAdapter().getCount());
        return maker;
    }

    /** Saves the maker's album under the offered name; the reader it opens. */
    private Activity saveAlbum(Activity maker) throws Exception {
        // save: the name dialog, then the album opens in the reader
        maker.findViewById(com.galnovio.wonderfiebook.R.id.btn_done).performClick();
        host.settle();
        // The name dialog's primary button accepts the name the dialog offers, the My album the
        // other tests check.
        ShadowDialog.getLatestDialog().findViewById(com.galnovio.wonderfiebasic.R.id.confirm_button_primary).performClick();
        host.settle();
        // Two settles run before the reader is followed, and a third after, before its screen is
        // saved.
        host.settle();
        Activity reader = host.follow(maker);
        // The reader must be a BookActivity; its intent carries the album_seq extra the tests
        // read.
        assertTrue(String.valueOf(reader), reader instanceof BookActivity);
        host.settle();
        host.save(reader);
        return reader;
    }
}
