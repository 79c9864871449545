/*
 * Runs the shared networking layers of the apps against the server replacement, with admin calls
 * seeding what the server will answer. Each test gets a fresh server before it runs and has it
 * stopped after, and the db.json tables are synced first so cache and session code find them. The
 * tests cover the version check and its three dialog kinds, a crash report saved offline and
 * uploaded on the next start, a plugin list that is fetched, served from cache, paged and
 * refreshed after an inform, and error and kicked-out answers from the API client. Several tests
 * stop the server partway to force the offline path, then start a new one that the tear-down
 * stops.
 */
package com.galnovio.wonderfie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.Button;

import com.galnovio.gwhome.Host;
import com.galnovio.wonderfie.account.VersionChecker;
import com.galnovio.wonderfie.cache.CacheResult;
import com.galnovio.wonderfie.cache.CachedRequest;
import com.galnovio.wonderfie.cache.ResponseCache;
import com.galnovio.wonderfie.http.ApiClient;
import com.galnovio.wonderfie.http.ApiRequest;
import com.galnovio.wonderfie.loader.LoadResult;
import com.galnovio.wonderfie.member.MemberSession;
import com.galnovio.wonderfie.sync.PluginCacheUtil;
import com.galnovio.wonderfie.util.AssetReader;
import com.galnovio.wonderfie.util.FileStorage;
import com.galnovio.wonderfie.util.TableDictStore;
import com.galnovio.wonderfiedock.gui.DockListActivity;

import java.io.File;
import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stubserver.Server;

/** The plumbing of the Wonderfie apps against the server replacement, which Host.startServer points the app at. */
@RunWith(RobolectricTestRunner.class)
public class PlumbingTest {
    private final Host host = new Host();
    /**
     * Reassigned by tests that restart the server, and set to null while a test has it stopped.
     */
    private Server server;

    @Before
    public void startServer() throws Exception {
        // A new server starts with no seeded data, so each test seeds what it needs through admin
        // calls.
        server = Host.startServer();
        // the tables startup makes from db.json, as the launch screen's startup work does
        TableDictStore.getInstance().syncTables(AssetReader.readAsset("db.json"));
    }

    @After
    public void stopServer() {
        // The field is null when a test stopped the server and failed before starting a new one,
        // and stopping must be skipped then.
        if (server != null) {
            server.stop();
        }
    }

    /**
     * Clears VersionChecker's static instance by reflection, so the next getInstance makes a new
     * checker and each launch below runs its own check against the current server data.
     */
    private static void newVersionCheck() throws Exception {
        Field instance = VersionChecker.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @Test
    public void versionCheckInHomeModeOffersAndForcesUpdates() throws Exception {
        newVersionCheck();
        // No release is seeded yet, so the check finds nothing newer: no dialog, and the error
        // message is the latest-version string.
        host.launch(DockListActivity.class, new Intent());
        assertNull("up to date: no dialog", ShadowDialog.getLatestDialog());
        assertEquals(RuntimeEnvironment.getApplication().getString(com.galnovio.wonderfiebasic.R.string.wf_version_latest),
                VersionChecker.getInstance().getErrorMessage());

        // A kind 2 release gives a dialog that can be dismissed, with its cancel button labelled
        // "Not now".
        Host.admin("/admin/release", "version", "99", "displayVersion", "9.9", "versionInfo", "faster", "kind", "2",
                "upgradeUrl", "http://127.0.0.1:18480/app.apk");
        newVersionCheck();
        host.launch(DockListActivity.class, new Intent());
        Dialog offered = ShadowDialog.getLatestDialog();
        assertTrue(offered.isShowing());
        assertTrue(shadowOf(offered).isCancelable());
        Button notNow = offered.findViewById(com.galnovio.wonderfiebasic.R.id.confirm_button_cancel);
        assertEquals("Not now", notNow.getText().toString());
        // a recommended upgrade (kind 1) may be declined too
        Host.admin("/admin/release", "version", "99", "displayVersion", "9.9", "versionInfo", "faster", "kind", "1",
                "upgradeUrl", "http://127.0.0.1:18480/app.apk");
        newVersionCheck();
        host.launch(DockListActivity.class, new Intent());
        Dialog recommended = ShadowDialog.getLatestDialog();
        // Comparing with the earlier dialog proves this launch showed a new one rather than
        // finding the previous dialog still latest.
        assertTrue(recommended != offered && recommended.isShowing());
        assertTrue(shadowOf(recommended).isCancelable());

        // A kind 3 release of version 100 gives a dialog that can't be cancelled; its primary
        // button finishes the list and opens the upgrade URL in a VIEW intent.
        Host.admin("/admin/release", "version", "100", "displayVersion", "10", "versionInfo", "must", "kind", "3",
                "upgradeUrl", "http://127.0.0.1:18480/app.apk");
        newVersionCheck();
        Activity list = host.launch(DockListActivity.class, new Intent());
        Dialog forced = ShadowDialog.getLatestDialog();
        assertFalse(shadowOf(forced).isCancelable());
        forced.findViewById(com.galnovio.wonderfiebasic.R.id.confirm_button_primary).performClick();
        assertTrue(list.isFinishing());
        Intent upgrade = shadowOf(list).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, upgrade.getAction());
        assertEquals("http://127.0.0.1:18480/app.apk", upgrade.getDataString());
    }

    @Test
    public void crashReportSavedOfflineIsUploadedOnNextStart() throws Exception {
        // With the server down, the crash upload can't succeed and the report is kept as a file in
        // the log directory; the null keeps the tear-down from stopping it again.
        server.stop();
        server = null;
        WFApp app = (WFApp) RuntimeEnvironment.getApplication();
        app.reportCrash(new IllegalStateException("camera gone"));
        File logDir = new File(FileStorage.getLogDirPath());
        // The report is written off the test thread, so this polls up to 100 times 50 ms, 5 s in
        // all; listFiles is null while the directory doesn't exist yet.
        for (int i = 0; i < 100 && (logDir.listFiles() == null || logDir.listFiles().length == 0); i++) {
            Thread.sleep(50);
        }
        assertEquals(1, logDir.listFiles().length);

        server = Host.startServer();
        // Calling onCreate again acts as the next start, which is when the stored report is sent.
        app.onCreate();
        // The directory exists by now, so listFiles is not null; this waits up to 5 s for the
        // uploaded file to be removed.
        for (int i = 0; i < 100 && logDir.listFiles().length > 0; i++) {
            Thread.sleep(50);
        }
        assertEquals(0, logDir.listFiles().length);
        // The server's stored reports must include the exception's class name.
        String reports = Host.admin("/admin/bugreports");
        assertTrue(reports, reports.contains("java.lang.IllegalStateException"));
    }

    /**
     * Counts rows by advancing the result until moveNext returns false, leaving the result at its
     * end.
     */
    private static int count(CacheResult result) {
        int n = 0;
        while (result.moveNext()) {
            n++;
        }
        return n;
    }

    @Test
    public void pluginListIsFetchedCachedPagedAndRefreshedAfterAnInform() throws Exception {
        // Defines the "star" list plugin with one column, title; the loop seeds three rows keyed 1
        // to 3.
        Host.admin("/admin/dict", "plugin", "star", "cacheType", "list", "columns", "[[\"title\",\"Title\",\"text\"]]");
        for (int key = 1; key <= 3; key++) {
            Host.admin("/admin/rows", "plugin", "star", "cacheType", "list", "key", String.valueOf(key),
                    "data", "[\"star " + key + "\"]");
        }
        // The first fetch goes to the server: the state is requestSuccess and all three rows come
        // back.
        CacheResult fetched = PluginCacheUtil.getCachedPlugin(null, "list", "star");
        assertEquals(CacheResult.LoadState.requestSuccess, fetched.getState());
        assertEquals(3, count(fetched));

        // cached: the server is gone, the rows still come
        server.stop();
        // With the server stopped, the same fetch is answered from the cache, reported as
        // useCache.
        CacheResult cached = PluginCacheUtil.getCachedPlugin(null, "list", "star");
        assertEquals(CacheResult.LoadState.useCache, cached.getState());
        assertEquals(3, count(cached));
        // The new server starts empty, so the dictionary and rows are seeded again, now four of
        // them.
        server = Host.startServer();
        Host.admin("/admin/dict", "plugin", "star", "cacheType", "list", "columns", "[[\"title\",\"Title\",\"text\"]]");
        for (int key = 1; key <= 4; key++) {
            Host.admin("/admin/rows", "plugin", "star", "cacheType", "list", "key", String.valueOf(key),
                    "data", "[\"star " + key + "\"]");
        }

        // paged: a page of two
        CachedRequest paged = CachedRequest.forList(PluginCacheUtil.createPluginRequest("list", "star", false), "star", "list");
        paged.setPageSize(2);
        assertEquals(2, count(paged.load()));

        // an inform names the list; its checker expires it, and the next load brings the new row
        new CachedRequest().requestInform();
        assertTrue(ResponseCache.getInstance().getInforms().size() > 0);
        new CachedRequest().expireList("star", "list");
        CacheResult refreshed = PluginCacheUtil.getCachedPlugin(null, "list", "star");
        assertEquals(CacheResult.LoadState.requestSuccess, refreshed.getState());
        assertEquals(4, count(refreshed));
    }

    @Test
    public void answersOtherThanRetCodeOneAreErrorsAndAKickOutLogsOut() throws Exception {
        // An unknown cache operation gets an answer whose retCode is not 1; the message carried
        // back must be non-empty.
        LoadResult unknown = ApiClient.send(new ApiRequest("cache", "nothing-here"));
        assertTrue("error flag", unknown.isSuccess());
        assertTrue(unknown.getMessage(), unknown.getMessage().length() > 0);

        host.launch(DockListActivity.class, new Intent());
        // The admin call opens a session for member 7 and returns JSON; the regex pulls out the
        // logininfo value, and leaves the whole answer if that key is absent.
        String first = Host.admin("/admin/session", "member", "7");
        String loginInfo = first.replaceAll(".*\"logininfo\":\"([^\"]*)\".*", "$1");
        // The login info is saved as a system login and login() starts the session, after which an
        // authenticated inform call returns code 1.
        MemberSession.getInstance().saveLoginResult("system", "{\"logininfo\":\"" + loginInfo + "\"}");
        MemberSession.getInstance().login();
        assertTrue(ApiClient.send(new ApiRequest("cache", "inform", true)).getCode() == 1);

        // A second session for the same member replaces the first, so the next authenticated call
        // is answered as kicked out; settle runs the logout and the dialog it shows.
        Host.admin("/admin/session", "member", "7");   // signed in elsewhere
        LoadResult kicked = ApiClient.send(new ApiRequest("cache", "inform", true));
        assertTrue(kicked.isKickedOut());
        host.settle();
        assertFalse(MemberSession.getInstance().isLoggedIn());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }
}
