/*
 * Tests the scene shop, magazine templates, fonts and star pictures against a local stub server
 * started before each test. Setup syncs the table dictionary from the db.json asset and stores the
 * server's sample templates through /admin/templates. Downloads run on their own thread while
 * Robolectric's main looper stays paused, so waitFor alternates idling the looper with short
 * sleeps until a condition holds. Tests launch and follow activities through Host, and read
 * private fields by reflection where the screens keep state out of view. After each test,
 * downloads are cancelled, the looper is drained and the server is stopped, in that order.
 */
package com.galnovio.wonderfie.source;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.galnovio.gwhome.Host;
import com.galnovio.wonderfie.cache.CachedRequest;
import com.galnovio.wonderfie.gui.ChangeBackgroundActiviy;
import com.galnovio.wonderfie.loader.LoadRequest;
import com.galnovio.wonderfie.loader.LoadResult;
import com.galnovio.wonderfie.loader.ResponseCallback;
import com.galnovio.wonderfie.source.font.Font;
import com.galnovio.wonderfie.source.font.FontListAdapter;
import com.galnovio.wonderfie.source.font.FontPluginProvider;
import com.galnovio.wonderfie.source.font.FontUtils;
import com.galnovio.wonderfie.source.mag.MagazineTemplateActivity;
import com.galnovio.wonderfie.source.mag.MagazineTemplateDetailActivity;
import com.galnovio.wonderfie.source.mag.MagazineTemplateManagerActivity;
import com.galnovio.wonderfie.source.scene.Scene;
import com.galnovio.wonderfie.source.scene.SceneShopActivity;
import com.galnovio.wonderfie.source.star.StarDetailActivity;
import com.galnovio.wonderfie.source.star.StarJs;
import com.galnovio.wonderfie.source.star.StarListActivity;
import com.galnovio.wonderfie.template.download.DownloadManager;
import com.galnovio.wonderfie.template.object.TemplateObject;
import com.galnovio.wonderfie.template.storage.SceneTemplateProvider;
import com.galnovio.wonderfie.template.storage.TemplateCache;
import com.galnovio.wonderfie.util.AssetReader;
import com.galnovio.wonderfie.util.FileStorage;
import com.galnovio.wonderfie.util.TableDictStore;
import com.galnovio.wonderfie.view.GridViewWithHeaderAndFooter;
import com.galnovio.wonderfiesource.R;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import stubserver.Server;

/**
 * Scenes, magazine templates, fonts and star pictures, with the template lists and files from the
 * server replacement (its sample set, stored by /admin/templates).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SourceTest {
    private final Host host = new Host();
    /**
     * Kept so stopServer can stop it after each test.
     */
    private Server server;
    /**
     * URL prefix from Host.serverPort; file URLs such as base + "tpl/q1-a.png" and the row data in
     * the inform test are built on it.
     */
    private String base;

    @Before
    public void startServer() throws Exception {
        server = Host.startServer();
        base = "http://127.0.0.1:" + Host.serverPort + "/";
        TableDictStore.getInstance().syncTables(AssetReader.readAsset("db.json"));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Host.admin("/admin/templates");
        // caught up with the server's informs first, as the startup work is, so no inform
        // refresh starts on its own thread in the middle of a test
        new CachedRequest().requestInform();
    }

    @After
    public void stopServer() {
        // Cancels before the server stops, so no queued download keeps fetching from it. idle then
        // runs whatever the cancel posted to the main looper.
        DownloadManager.getInstance().cancelAll();
        idle();
        server.stop();
    }

    private static void idle() {
        // Runs every task queued on the paused main looper that is due now.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the main looper and the download thread run until the condition holds (10 s at most). */
    private static boolean waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // The condition is checked before each round, so one that already holds returns at once;
        // 500 rounds of 20 ms give the 10 s budget.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            idle();
            Thread.sleep(20);
        }
        // A last idle and check, so work that finished during the final sleep still counts; false
        // means only that the time ran out.
        idle();
        return condition.getAsBoolean();
    }

    private static View findText(View view, String text) {
        // Exact match on the whole text; partial matches are not found.
        return Host.find(view, v -> v instanceof TextView && text.equals(((TextView) v).getText().toString()));
    }

    /** A download listener that records what the queue tells it; its files are named in the test. */
    static final class Recorder implements DownloadManager.DownloadProgressListener {
        /**
         * Each callback is appended in arrival order, so tests can compare the full sequence, such
         * as finished followed by 100.
         */
        final List<String> events = new ArrayList<String>();
        final DownloadManager.DetailHolder holder = new DownloadManager.DetailHolder();
        /**
         * When set, getDetailHolder blocks whichever thread asks for the holder, for up to 10 s,
         * until countDown. This keeps a download from getting its file list while the test acts on
         * it.
         */
        CountDownLatch gate;

        Recorder(String... files) {
            holder.files = Arrays.asList(files);
        }

        @Override public void onProgress(int progress) { events.add(String.valueOf(progress)); }
        @Override public void onFinished() { events.add("finished"); }
        @Override public void onReset() { events.add("reset"); }

        @Override
        public DownloadManager.DetailHolder getDetailHolder() {
            if (gate != null) {
                try {
                    gate.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag and still returns the holder.
                    Thread.currentThread().interrupt();
                }
            }
            return holder;
        }
    }

    @Test
    public void downloadQueueRunsOneAtATimeWithProgressPauseResumeAndCancel() throws Exception {
        DownloadManager dm = DownloadManager.getInstance();
        String dir = FileStorage.getPortraitTempDirPath();
        // Four files make the progress steps 25, 50 and 75 per file; the second download has a
        // single file.
        Recorder first = new Recorder(base + "tpl/q1-a.png", base + "tpl/q1-b.png", base + "tpl/q1-c.png", base + "tpl/q1-d.png");
        first.gate = new CountDownLatch(1);
        Recorder second = new Recorder(base + "tpl/q2-a.png");
        // Both are queued from progress 0. Waiting until 901 is no longer waiting, while 902 still
        // is, shows that only one runs at a time.
        dm.startDownload("one", "dltemplate_scene_901", first, dir, 0);
        dm.startDownload("two", "dltemplate_scene_902", second, dir, 0);
        assertEquals(2, dm.getQueueSize());
        assertTrue(waitFor(() -> !dm.isWaiting("dltemplate_scene_901")));
        assertTrue("the second waits behind the first", dm.isWaiting("dltemplate_scene_902"));

        // paused (the button's tap during a download): out of the queue, its progress kept
        dm.pause("dltemplate_scene_901");
        assertFalse(dm.isDownloading("dltemplate_scene_901"));
        Context app = RuntimeEnvironment.getApplication();
        assertTrue(app.getSharedPreferences("template_status", Context.MODE_PRIVATE).contains("dltemplate_scene_901"));
        first.gate.countDown();
        assertTrue(waitFor(() -> second.events.contains("finished")));
        assertEquals(Arrays.asList("finished", "100"), second.events);
        // Each file is stored at the hashed path that FileStorage.buildHashedPath derives from the
        // folder and URL.
        assertTrue(new File(FileStorage.buildHashedPath(dir, base + "tpl/q2-a.png")).isFile());
        assertFalse("the paused one did not go on", first.events.contains("finished"));

        // started again from its saved progress: 25, 50, 75 %, then done
        first.gate = null;
        // Restarts from the saved progress, and the saved entry is removed at once. The asserted
        // events are 25, 50 and 75 after each of the first three files, then finished, then 100.
        dm.startDownload("one", "dltemplate_scene_901", first, dir, dm.getSavedProgress("dltemplate_scene_901"));
        assertFalse(app.getSharedPreferences("template_status", Context.MODE_PRIVATE).contains("dltemplate_scene_901"));
        assertTrue(waitFor(() -> first.events.contains("finished")));
        assertEquals(Arrays.asList("25", "50", "75", "finished", "100"), first.events);
        assertEquals(0, dm.getQueueSize());

        // cancelled: the listeners are reset and nothing is kept
        Recorder third = new Recorder(base + "tpl/q3-a.png");
        // The gate holds the third download in the queue while cancelAll runs; releasing it
        // afterwards lets the listener get reset, and no progress is saved.
        third.gate = new CountDownLatch(1);
        dm.startDownload("three", "dltemplate_scene_903", third, dir, 0);
        dm.cancelAll();
        third.gate.countDown();
        assertTrue(waitFor(() -> third.events.contains("reset")));
        assertEquals(0, dm.getQueueSize());
        assertFalse(app.getSharedPreferences("template_status", Context.MODE_PRIVATE).contains("dltemplate_scene_903"));
    }

    @Test
    public void sceneShopListsDownloadsAndItsSceneIsUsedInChangeBackground() throws Exception {
        String dcim = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getPath();
        // ChangeBackgroundActiviy is opened on a photo path, so a real file is added for it.
        File photo = Host.addPhoto(dcim + "/Camera/IMG_1.jpg", System.currentTimeMillis(), Color.RED);
        Intent edit = new Intent(RuntimeEnvironment.getApplication(), ChangeBackgroundActiviy.class);
        edit.putExtra("filepath", photo.getPath());
        Activity change = host.launch(ChangeBackgroundActiviy.class, edit);
        View more = findText(change.getWindow().getDecorView(),
                change.getString(com.galnovio.wonderfiegraph.R.string.wf_source_download_more));
        ((View) more.getParent()).performClick();
        Intent shopIntent = shadowOf(change).peekNextStartedActivityForResult().intent;
        Activity shop = host.follow(change);
        assertTrue(shop instanceof SceneShopActivity);
        GridView grid = shop.findViewById(R.id.grid_view);
        // GridViewWithHeaderAndFooter keeps the real adapter in the private originalAdapter field;
        // the wait ends once it holds the three sample scenes.
        Field wrapped = GridViewWithHeaderAndFooter.class.getDeclaredField("originalAdapter");
        wrapped.setAccessible(true);
        assertTrue(waitFor(() -> {
            try {
                return wrapped.get(grid) != null && ((ListAdapter) wrapped.get(grid)).getCount() == 3;
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }));
        host.save(shop);

        ListAdapter adapter = (ListAdapter) wrapped.get(grid);
        // Row 0's button reads "Download", and turns to "Use" once the scene's files are stored.
        // Each file of getDownloadImages must be at its hashed path in the portrait temp folder,
        // and the provider must report the scene as downloaded.
        View row = adapter.getView(0, null, grid);
        Button button = row.findViewById(R.id.download_button);
        assertEquals("Download", button.getText().toString());
        Scene scene = (Scene) adapter.getItem(0);
        button.performClick();
        assertTrue(waitFor(() -> "Use".equals(button.getText().toString())));
        for (String file : scene.getDownloadImages()) {
            assertTrue(file, new File(FileStorage.buildHashedPath(FileStorage.getPortraitTempDirPath(), file)).isFile());
        }
        assertTrue(new SceneTemplateProvider().isDownloaded(scene));

        // Clicking "Use" finishes the shop with RESULT_OK. deliverResult hands that result to
        // ChangeBackgroundActiviy with the saved request intent, and its private currentScene
        // field must then hold the same seq.
        button.performClick();
        assertTrue(shop.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(shop).getResultCode());
        host.deliverResult(shop, change, shopIntent);
        Field current = ChangeBackgroundActiviy.class.getDeclaredField("currentScene");
        current.setAccessible(true);
        assertEquals(scene.getSeq(), ((Scene) current.get(change)).getSeq());
        host.save(change);
    }

    @Test
    public void magazineTemplateIsDownloadedUsedAndDeleted() throws Exception {
        Activity list = host.launch(MagazineTemplateActivity.class, new Intent());
        GridView grid = list.findViewById(R.a.h);
        // The failure message adds the text of R.a.y; the list must show the two sample templates.
        assertTrue("grid: " + ((TextView) list.findViewById(R.a.y)).getText(),
                waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 2));
        host.save(list);
        shadowOf(grid).performItemClick(1);
        Activity detail = host.follow(list);
        assertTrue(detail instanceof MagazineTemplateDetailActivity);
        GridView pages = detail.findViewById(R.a.j);
        assertTrue(waitFor(() -> pages.getAdapter() != null));
        // Item 1 opens its detail page, whose R.a.j grid shows two pages.
        assertEquals(2, pages.getAdapter().getCount());
        Button download = detail.findViewById(R.a.e);
        download.performClick();
        // After the download click, the provider must hold one template of type 4, and the button
        // must read "Use".
        assertTrue(waitFor(() -> new SceneTemplateProvider().findByType(4).size() == 1));
        assertTrue(waitFor(() -> "Use".equals(download.getText().toString())));
        host.save(detail);
        // The second click starts the book page picker with the template parcelled under
        // "magTemp"; seq 11 is the one picked from the list.
        download.performClick();
        Intent use = shadowOf(detail).getNextStartedActivity();
        assertEquals("com.galnovio.wonderfie.book.gui.FreeCombMagSelectImageActivity", use.getComponent().getClassName());
        assertEquals(11, ((TemplateObject) use.getParcelableExtra("magTemp")).getSeq());

        Activity manager = host.launch(MagazineTemplateManagerActivity.class, new Intent());
        GridView downloaded = manager.findViewById(R.a.j);
        assertEquals(1, downloaded.getAdapter().getCount());
        // Menu items R.a.d then R.a.a, in that order, finish the manager and leave no type-4
        // template.
        shadowOf(manager).clickMenuItem(R.a.d);
        shadowOf(manager).clickMenuItem(R.a.a);
        assertTrue(waitFor(() -> manager.isFinishing()));
        assertEquals(0, new SceneTemplateProvider().findByType(4).size());
    }

    @Test
    public void fontFromTheListIsDownloadedAndChosenForText() throws Exception {
        // The shop activity serves only as a Context for the provider and the adapter.
        Activity host0 = host.launch(SceneShopActivity.class, new Intent());
        final LoadResult[] loaded = new LoadResult[1];
        new FontPluginProvider(host0).load(201504020, new LoadRequest(), new ResponseCallback() {
            @Override
            public void onResult(LoadResult result) {
                loaded[0] = result;
            }
        });
        // loaded[0] is read right after load returns, so the callback must have run during the
        // load call itself.
        assertFalse("no error", loaded[0].isSuccess());
        @SuppressWarnings("unchecked")
        List<Font> fonts = (List<Font>) loaded[0].getData();
        // Index 1 is the server's font, the entry downloaded and chosen below.
        assertEquals("default, one from the server, two bundled", 4, fonts.size());
        Font online = fonts.get(1);
        assertEquals("DejaVu Sans Mono", online.getName());

        FontListAdapter adapter = new FontListAdapter(host0, fonts);
        final Font[] chosen = new Font[1];
        adapter.setOnFontSelectListener(new FontListAdapter.OnFontSelectListener() {
            @Override
            public void onFontSelected(Font font) {
                chosen[0] = font;
            }
        });
        FrameLayout parent = new FrameLayout(host0);
        View item = adapter.getView(1, null, parent);
        // The first click on a font not yet on disk starts its download. The test waits for both
        // the file and the provider's record before binding again.
        item.performClick();
        assertTrue(waitFor(() -> new File(online.getFinalPath()).isFile()));
        assertTrue(waitFor(() -> new SceneTemplateProvider().isDownloaded(online)));
        // Binding again with the same view refreshes it for the downloaded state; the second click
        // selects the font, reports it to the listener and sets index 1.
        item = adapter.getView(1, item, parent);
        item.performClick();
        assertEquals(online, chosen[0]);
        assertEquals(1, adapter.getSelectedIndex());
        // A typeface other than the default shows that the downloaded file loads as a font.
        assertNotSame(Typeface.DEFAULT, FontUtils.loadTypeface(chosen[0].getFinalPath()));
    }

    @Test
    public void aFileInputOnTheStarPageGetsThePickedFile() throws Exception {
        // Camera is granted as well as storage before the star list is opened.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Activity stars = host.launch(StarListActivity.class, new Intent());
        WebView view = (WebView) Host.find(stars.getWindow().getDecorView(), v -> v instanceof WebView);
        // the page's file input opens the chooser, as the web engine does; the user picks a file
        List<android.net.Uri[]> given = new ArrayList<>();
        // The chrome client is called directly, as the web engine would call it, with given::add
        // as the callback; true means it took the request and started a chooser for a result.
        assertTrue(shadowOf(view).getWebChromeClient().onShowFileChooser(view, given::add, null));
        Intent chooser = shadowOf(stars).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        android.net.Uri picked = android.net.Uri.fromFile(new File(FileStorage.getAppPortraitDirPath(), "a.png"));
        // The chooser result carries the picked URI, which reaches the callback as a one-element
        // array.
        shadowOf(stars).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
        assertEquals(1, given.size());
        assertEquals(picked, given.get(0)[0]);
    }

    @Test
    public void starPictureIsSavedToThePortraitFolderAndPreviewed() throws Exception {
        // The stub server stores one star named "Star One", so the page lists it first.
        Host.admin("/admin/star", "name", "Star One");
        Activity stars = host.launch(StarListActivity.class, new Intent());
        WebView view = (WebView) Host.find(stars.getWindow().getDecorView(), v -> v instanceof WebView);
        StarJs js = (StarJs) shadowOf(view).getJavascriptInterface("JsInterface");   // the name the page calls
        // the page loaded holds the stored stars; a tap hands its entry's JSON to the bridge, as here
        String page;
        // The page is fetched again from its last loaded URL to read its script, because the
        // WebView shadow does not run it.
        try (InputStream in = new URL(shadowOf(view).getLastLoadedUrl()).openStream()) {
            page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        assertTrue(page, page.contains("JsInterface.showDetail(JSON.stringify(star))"));
        // The greedy group takes everything after "var stars = " up to the last semicolon on that
        // line; entry 0 is passed to the bridge as a tap would pass it.
        Matcher list = Pattern.compile("var stars = (.*);").matcher(page);
        assertTrue(page, list.find());
        js.showDetail(new JSONArray(list.group(1)).getJSONObject(0).toString());
        Activity detail = host.follow(stars);
        assertTrue(detail instanceof StarDetailActivity);
        host.save(detail);
        assertTrue(Host.visibleText(detail.getWindow().getDecorView()).contains("Star One"));
        // "Use" saves a PNG into the app's portrait folder; the loop polls listFiles until one
        // appears, since the save ends off the main looper.
        assertTrue(shadowOf(detail).clickMenuItem(R.id.menuUse));
        File[] saved = new File[1];
        assertTrue(waitFor(() -> {
            File[] files = new File(FileStorage.getAppPortraitDirPath()).listFiles((d, n) -> n.endsWith(".png"));
            saved[0] = files != null && files.length > 0 ? files[0] : null;
            return saved[0] != null;
        }));
        Intent preview = shadowOf(detail).getNextStartedActivity();
        assertEquals("com.galnovio.wonderfie.photo.gui.PhotoPreviewActivity", preview.getComponent().getClassName());
        // The preview intent must name the very file the poll found.
        assertEquals(saved[0], new File(preview.getStringExtra("filepath")));
    }

    @Test
    public void informRefreshesTheTemplateCache() throws Exception {
        // executeOn(null) fills the cache and returns true; the sample set holds three scenes,
        // sorted by Scene.kSeq.
        TemplateCache scenes = new TemplateCache(Scene.op, Scene.plugin, 1);
        assertTrue(scenes.executeOn(null));
        assertEquals(3, scenes.listSorted(Scene.kSeq).size());
        // A fourth sceneList row is stored under the wftpl plugin with key 4; its image URLs point
        // at the stub server.
        Host.admin("/admin/rows", "plugin", "wftpl", "cacheType", "sceneList", "key", "4",
                "data", "[\"4\",\"1\",\"Scene 4\",\"\",\"0\",\"" + base + "tpl/scene4-s.png\",\"" + base
                        + "tpl/scene4-bg.png\",\"\",\"\",\"10\",\"0\",\"\"]");
        // A new inform request makes the cache load again, and it then lists four scenes.
        new CachedRequest().requestInform();
        assertTrue(waitFor(() -> scenes.listSorted(Scene.kSeq).size() == 4));
    }
}
