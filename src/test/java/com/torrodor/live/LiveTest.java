package com.torrodor.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.galnovio.gwhome.Host;
import com.galnovio.wonderfie.account.DatabaseHelper;
import com.galnovio.wonderfie.member.MemberApi;
import com.galnovio.wonderfie.member.MemberSession;
import com.galnovio.wonderfie.member.live.LiveRecord;
import com.galnovio.wonderfie.member.live.MyLiveActivity;
import com.galnovio.wonderfie.member.social.LiveCache;

import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

import stubserver.Server;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.SurfaceHolder;

import com.galnovio.wonderfie.util.ConfigManager;
import com.torrodor.ble.BleDeviceController;
import com.torrodor.ble.CommandBytes;
import com.torrodor.integration.GimbalScreen;
import com.torrodor.camera.CameraView;
import com.torrodor.dialog.RotationHud;
import com.torrodor.gui.BroadcastLiveActivity;
import com.torrodor.gui.CreateYtLiveActivity;
import com.torrodor.integration.Main;
import com.torrodor.ui.R;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowStatFs;

import stubdevice.StandInDevice;

import android.widget.EditText;
import android.widget.LinearLayout;
import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.Session;
import com.facebook.model.GraphObject;
import com.facebook.model.GraphUser;
import com.galnovio.wonderfie.member.social2.FacebookSharer;
import java.util.Arrays;

/**
 * Live streaming's jobs from the gimbal camera: Facebook and YouTube lives on the platforms'
 * stand-ins (stubs/server LivePlatforms), a lost stream, the live record a finished live publishes
 * (LiveAction.publishStream -> LiveCache.addLive -> the server replacement) and the member's live
 * records screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LiveTest {
    private final Host host = new Host();
    private Server server;

    @Before
    public void serverAndStorage() throws Exception {
        server = Host.startServer();
        // a new process: no database handle open yet, no member session held
        Field database = DatabaseHelper.class.getDeclaredField("database");
        database.setAccessible(true);
        database.set(DatabaseHelper.getInstance(), null);
        Field session = MemberSession.class.getDeclaredField("instance");
        session.setAccessible(true);
        session.set(null, null);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @After
    public void stopServer() {
        server.stop();
        // the Facebook SDK's session and the signed-in user end with the process
        Session.setActiveSession(null);
        FacebookSharer.currentUser = null;
    }

    private void until(java.util.function.BooleanSupplier condition) {
        for (int i = 0; i < 10 && !condition.getAsBoolean(); i++) {
            host.settle();
        }
    }

    private void logIn(String mail) throws Exception {
        Host.admin("/api.php", "Fun", "mem", "op", "register", "userid", mail, "passwd", "secret", "name", "Di");
        MemberApi.login(mail, "secret");
        MemberSession.getInstance().login();
        host.settle();
    }

    /** A YouTube live as CreateYtLiveActivity fills it in and Main's timer counts it, then published as Main's publish button does. */
    private static LiveActionYt endedLive(String title, long seconds) {
        LiveActionYt live = new LiveActionYt();
        live.setBroadcastId(title);
        live.setTitle("https://www.youtube.com/watch?v=yt" + seconds);
        live.setStartTime(seconds);
        return live;
    }

    private void publish(LiveAction live) throws Exception {
        // the first frame the recorder saved
        Host.addPhoto(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getPath() + "/firstFrame.jpeg", 1700000000000L, Color.BLUE);
        final AtomicInteger result = new AtomicInteger();
        live.publishStream(new LiveCache.AddLiveCallback() {
            @Override
            public void onSuccess() {
                result.set(1);
            }

            @Override
            public void onFailure() {
                result.set(-1);
            }
        });
        until(() -> result.get() != 0);
        assertEquals(1, result.get());
    }

    private static TextView byText(View view, String text) {
        return (TextView) Host.find(view, v -> v instanceof TextView && v.getVisibility() == View.VISIBLE && text.contentEquals(((TextView) v).getText()));
    }

    @Test
    public void anEndedLiveIsPublishedAsALiveRecordThenListedAndDeleted() throws Exception {
        logIn("di@example.org");
        publish(endedLive("Morning walk", 65));
        JSONObject list = new JSONObject(Host.admin("/api.php", "Fun", "live", "op", "myLiveList",
                "logininfo", MemberSession.getInstance().getLoginInfo()));
        JSONObject saved = list.getJSONArray("Data").getJSONObject(0);
        assertEquals("Morning walk", saved.getString("name"));
        assertEquals(65, saved.getInt("duration"));
        assertEquals(1, saved.getInt("type"));
        assertEquals("https://www.youtube.com/watch?vyt65".replace("vyt", "v=yt"), saved.getString("liveUrl"));

        Activity screen = host.launch(MyLiveActivity.class, new Intent());
        ListView listView = screen.findViewById(android.R.id.list);
        until(() -> listView.getAdapter().getCount() == 1);
        assertEquals(1, listView.getAdapter().getCount());
        assertEquals("Morning walk", ((LiveRecord) listView.getAdapter().getItem(0)).getTitle());
        host.save(screen);

        // a tap plays the live where it was broadcast
        listView.performItemClick(listView.getChildAt(0), 0, listView.getAdapter().getItemId(0));
        Intent play = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals("https://www.youtube.com/watch?v=yt65", play.getDataString());

        // a long press selects the record; the title bar's delete removes it here and on the server
        listView.getOnItemLongClickListener().onItemLongClick(listView, listView.getChildAt(0), 0, 0);
        host.settle();
        TextView delete = byText(screen.getWindow().getDecorView(), screen.getString(com.galnovio.wonderfiemember.R.string.wf_basic_delete));
        delete.performClick();
        until(() -> listView.getAdapter().getCount() == 0);
        assertEquals(0, listView.getAdapter().getCount());
        list = new JSONObject(Host.admin("/api.php", "Fun", "live", "op", "myLiveList",
                "logininfo", MemberSession.getInstance().getLoginInfo()));
        assertEquals(0, list.getJSONArray("Data").length());
        assertEquals(1, list.getJSONArray("Deleted").length());
    }

    /** The gimbal camera, started as device.Connect starts it once the stand-in dock has acked (as in MainTest). */
    private Main openMain() throws Exception {
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 262144, 262144, 262144);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(((BluetoothManager) RuntimeEnvironment.getApplication().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()).setEnabled(true);
        shadowOf((SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE))
                .addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);

        Activity connect = Robolectric.buildActivity(Activity.class).setup().get();
        CommandBytes.loadCommandTables(ConfigManager.getInstance().getProperties("Blecommand"));
        BleDeviceController controller = new BleDeviceController(connect);
        assertTrue(controller.initBluetooth());
        controller.setDockStateCallback((op, data) -> { });
        StandInDevice dock = StandInDevice.dock("Gimbal-Dock", "11:22:33:44:57:01");
        controller.connectDock(GimbalScreen.found(host, controller, dock, false), null);
        host.settle();
        Intent intent = new Intent(connect, Main.class).setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        Main main = (Main) host.launch(Main.class, intent);
        CameraView cameraView = main.findViewById(R.id.camera_view);
        for (SurfaceHolder.Callback callback : shadowOf(cameraView).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(cameraView.getHolder());
        }
        host.settle();
        return main;
    }

    /** The live button's menu, then one platform's button: its setup screen as Main started it. */
    private Activity setupScreen(Main main, int button, int request) throws Exception {
        host.tap(main.getWindow().getDecorView(), R.id.live_icon);
        host.tap(main.getWindow().getDecorView(), button);
        org.robolectric.shadows.ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(request, started.requestCode);
        @SuppressWarnings("unchecked")
        Activity setup = host.launch((Class<? extends Activity>) Class.forName(started.intent.getComponent().getClassName()), started.intent);
        host.save(setup);
        return setup;
    }

    @Test
    @Config(qualifiers = "land", instrumentedPackages = {"com.galnovio.tracker", "com.galnovio.media.record"})
    public void theLiveButtonsOpenTheFacebookAndYouTubeSetupScreens() throws Exception {
        Main main = openMain();
        Activity facebook = setupScreen(main, R.id.broadcast_live, 101);
        assertTrue(facebook instanceof BroadcastLiveActivity);
        facebook.findViewById(R.id.close_button).performClick();
        host.settle();
        assertTrue(facebook.isFinishing());
        host.deliverResult(facebook, main, facebook.getIntent());
        Activity youtube = setupScreen(main, R.id.youtube_live, 102);
        assertTrue(youtube instanceof CreateYtLiveActivity);
    }

    /** What the live platform's stand-in holds, read as a viewer's app would (a plain GET). */
    private JSONObject graph(String path) throws Exception {
        try (java.io.InputStream in = new java.net.URL("http://127.0.0.1:" + server.port() + "/graph/v3.2/" + path).openStream()) {
            return new JSONObject(new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8));
        }
    }

    /** The live setup screen's result handed back to the camera, which then opens the camera again and shows the live bar. */
    private void backToMain(Main main, Activity setup) {
        until(setup::isFinishing);
        assertTrue(setup.isFinishing());
        host.deliverResult(setup, main, setup.getIntent());
    }

    private Main goLiveOnFacebook() throws Exception {
        return goLiveOnFacebook(0);
    }

    /** Di, signed in to Facebook, goes live on her page from the gimbal camera; the ingest loses that share (in 100) of her stream's pushes. */
    private Main goLiveOnFacebook(int lost) throws Exception {
        return goLiveOnFacebook(lost, "page");
    }

    /** Di's live video on her page (or group) made from the setup screen; the camera shows the live bar's go-live button. */
    private Main readyToGoLiveOnFacebook(String kind) throws Exception {
        logIn("di@example.org");
        // the Facebook side: Di with her page, and a viewer; Di signed in as the SDK holds it (stand-in sign-in)
        Host.admin("/graph/admin/user", "id", "100", "name", "Di", "token", "di-token");
        Host.admin("/graph/admin/target", "user", "100", "kind", kind, "id", "200", "name", "Di's Cafe", "token", "cafe-token", "privacy", "OPEN");
        // 25 more, so the list takes a second page
        for (int i = 1; i <= 25; i++) {
            Host.admin("/graph/admin/target", "user", "100", "kind", kind, "id", String.valueOf(200 + i), "name", "Di's Shop " + i, "token", "shop-token-" + i, "privacy", "OPEN");
        }
        Host.admin("/graph/admin/user", "id", "300", "name", "Ann", "token", "ann-token");
        Session.openActiveSessionWithAccessToken(RuntimeEnvironment.getApplication(), AccessToken.createFromExistingAccessToken("di-token", null, null,
                AccessTokenSource.TEST_USER, Arrays.asList("publish_video", "manage_pages", "publish_pages", "publish_to_groups", "groups_access_member_info")), null);
        GraphUser di = GraphObject.Factory.create(GraphUser.class);
        di.setId("100");
        di.setName("Di");
        FacebookSharer.currentUser = di;

        Main main = openMain();
        Activity setup = setupScreen(main, R.id.broadcast_live, 101);
        if (kind.equals("group")) {
            setup.findViewById(R.id.groups_tab).performClick();
        }
        LinearLayout pages = setup.findViewById(kind.equals("group") ? R.id.account_list : R.id.group_list);
        until(() -> pages.getChildCount() == 26);
        assertEquals(26, pages.getChildCount());
        assertEquals("Di's Cafe", ((TextView) pages.getChildAt(0).findViewById(android.R.id.title)).getText().toString());
        pages.getChildAt(0).performClick();
        ((EditText) setup.findViewById(R.id.broadcast_title)).setText("Opening day");
        setup.findViewById(R.id.broadcast_button).performClick();
        backToMain(main, setup);
        until(() -> main.findViewById(R.id.effect_button).isShown());
        host.save(main);
        return main;
    }

    private Main goLiveOnFacebook(int lost, String kind) throws Exception {
        Main main = readyToGoLiveOnFacebook(kind);
        Host.admin("/rtmp/lossy", "key", "fb1", "share", String.valueOf(lost));
        // go live: the stream starts, the ingest receives the frames, Facebook reports the video live
        main.findViewById(R.id.effect_button).performClick();
        host.settle();
        for (int i = 0; i < 10 && !main.getString(R.string.gw_live_connected).contentEquals(((TextView) main.findViewById(R.id.connecting_text)).getText()); i++) {
            host.settle();
        }
        assertEquals(main.getString(R.string.gw_live_connected), ((TextView) main.findViewById(R.id.connecting_text)).getText().toString());
        JSONObject video = graph("1?access_token=" + (kind.equals("group") ? "di-token" : "cafe-token"));
        assertEquals("LIVE", video.getString("status"));
        assertEquals("Opening day", video.getString("description"));
        return main;
    }

    @Test
    @Config(qualifiers = "land", instrumentedPackages = {"com.galnovio.tracker", "com.galnovio.media.record"})
    public void aFacebookLiveOnAPageGoesLiveShowsCommentsAndReactionsChangesPrivacyEndsAndIsPublished() throws Exception {
        Main main = goLiveOnFacebook();

        // a viewer comments and reacts; the comment list and the reaction bubbles show them
        Host.admin("/graph/v3.2/1/reactions", "access_token", "ann-token", "type", "LOVE");
        ViewGroup bubbles = main.findViewById(R.id.bottom_overlay);
        final List<View> shown = new ArrayList<>();
        bubbles.setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
            @Override
            public void onChildViewAdded(View parent, View child) {
                shown.add(child);
            }

            @Override
            public void onChildViewRemoved(View parent, View child) {
            }
        });
        until(() -> !shown.isEmpty());
        assertEquals(1, shown.size());
        assertEquals(main.getResources().getDrawable(R.drawable.fb_emot_bigheart).getConstantState(),
                ((android.widget.ImageView) shown.get(0)).getDrawable().getConstantState());
        Host.admin("/graph/v3.2/1/comments", "access_token", "ann-token", "message", "Congratulations!");
        ListView comments = main.findViewById(R.id.comment_list);
        until(() -> comments.getAdapter().getCount() == 1);
        String row = Host.visibleText(comments.getAdapter().getView(0, null, comments));
        assertTrue(row, row.contains("Ann") && row.contains("Congratulations!"));
        host.save(main);

        // privacy: friends only
        privacy(main, R.id.live_privacy_friends);
        assertEquals("ALL_FRIENDS", graph("1?access_token=cafe-token").getJSONObject("privacy").getString("value"));

        // end, then publish: the live record names the live and links its Facebook page
        JSONObject saved = endAndPublish(main);
        assertEquals("VOD", graph("1?access_token=cafe-token").getString("status"));
        assertEquals("Opening day", saved.getString("name"));
        assertEquals("https://www.facebook.com/200/videos/1/", saved.getString("liveUrl"));
        host.save(main);
        // the live-end panel leads to the live records
        TextView records = byText(main.getWindow().getDecorView(), main.getString(R.string.gw_live_end_records));
        ((View) records.getParent()).performClick();
        assertEquals(MyLiveActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    @Config(qualifiers = "land", instrumentedPackages = {"com.galnovio.tracker", "com.galnovio.media.record"})
    public void aFacebookLiveDeletedOnTheSiteBeforeItGoesLiveEndsTheConnecting() throws Exception {
        Main main = readyToGoLiveOnFacebook("page");
        // Di deletes the new live video on Facebook's site, with her own token, then goes live:
        // the stream starts, but Facebook no longer knows the video
        java.net.HttpURLConnection http = (java.net.HttpURLConnection) new java.net.URL("http://127.0.0.1:" + server.port() + "/graph/v3.2/1?access_token=di-token").openConnection();
        http.setRequestMethod("DELETE");
        assertEquals(200, http.getResponseCode());
        main.findViewById(R.id.effect_button).performClick();
        host.settle();
        View connecting = main.findViewById(R.id.connecting_text);
        until(() -> !connecting.isShown());
        // the live bar's connecting closes and the camera's own bar, with its live button, shows again
        assertTrue(((TextView) connecting).getText().toString(), !connecting.isShown());
        assertTrue(main.findViewById(R.id.live_icon).isShown());
        host.save(main);
    }

    @Test
    @Config(qualifiers = "land", instrumentedPackages = {"com.galnovio.tracker", "com.galnovio.media.record"})
    public void aGroupLiveMadePrivateEndsWithItsPublishButtonShown() throws Exception {
        Main main = goLiveOnFacebook(0, "group");
        // privacy: only me; the end panel's publish button shows and keeps the live record
        privacy(main, R.id.live_privacy_self);
        assertEquals("SELF", graph("1?access_token=di-token").getJSONObject("privacy").getString("value"));
        assertEquals("Opening day", endAndPublish(main).getString("name"));
    }

    /** The live bar's privacy choice. */
    private void privacy(Main main, int choice) {
        main.findViewById(R.id.live_option).performClick();
        main.findViewById(choice).performClick();
        until(() -> main.findViewById(R.id.live_privacy_layout).getVisibility() == View.GONE);
    }

    /** The live ended from the live bar, then the end panel's publish button (which shows); the live record kept. */
    private JSONObject endAndPublish(Main main) throws Exception {
        main.findViewById(R.id.connecting_icon).performClick();
        until(() -> main.findViewById(R.id.emoticon_one).isShown());
        host.save(main);
        assertTrue(main.findViewById(R.id.emoticon_one).isShown());
        main.findViewById(R.id.emoticon_one).performClick();
        until(() -> Host.visibleText(main.getWindow().getDecorView()).contains(main.getString(R.string.gw_live_end_records)));
        return new JSONObject(Host.admin("/api.php", "Fun", "live", "op", "myLiveList",
                "logininfo", MemberSession.getInstance().getLoginInfo())).getJSONArray("Data").getJSONObject(0);
    }

    /** A YouTube Data API call as another viewer's app makes it (JSON in, JSON out, signed in by its token). */
    private JSONObject youtube(String method, String path, String json, String token) throws Exception {
        java.net.HttpURLConnection http = (java.net.HttpURLConnection) new java.net.URL("http://127.0.0.1:" + server.port() + "/youtube/v3/" + path).openConnection();
        http.setRequestMethod(method);
        http.setRequestProperty("Authorization", "Bearer " + token);
        if (json != null) {
            http.setDoOutput(true);
            http.setRequestProperty("Content-Type", "application/json");
            http.getOutputStream().write(json.getBytes(java.nio.charset.StandardCharsets.UTF_8));
        }
        try (java.io.InputStream in = http.getInputStream()) {
            return new JSONObject(new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8));
        }
    }

    @Test
    @Config(qualifiers = "land", instrumentedPackages = {"com.galnovio.tracker", "com.galnovio.media.record"})
    public void aYouTubeLiveIsCreatedGoesLiveShowsTheChatEndsAndIsDeleted() throws Exception {
        logIn("di@example.org");
        // the Google account on the device and its Google+ identity (stand-in sign-in)
        shadowOf(android.accounts.AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(new android.accounts.Account("di@gmail.com", "com.google"));
        com.google.android.gms.plus.Plus.setTestIdentity("G1", "Di", "di@gmail.com");

        Main main = openMain();
        Activity setup = setupScreen(main, R.id.youtube_live, 102);
        setup.findViewById(android.R.id.button1).performClick();
        host.answerPermissions(setup);
        host.settle();
        EditText title = setup.findViewById(android.R.id.edit);
        title.setText("Harbour at dusk");
        ((View) byText(setup.getWindow().getDecorView(), "Unlisted").getParent()).performClick();
        ((View) title.getParent()).findViewById(android.R.id.button1).performClick();
        backToMain(main, setup);
        until(() -> main.findViewById(R.id.effect_button).isShown());

        // go live: the stream becomes active at the ingest, the broadcast goes through testing to live
        main.findViewById(R.id.effect_button).performClick();
        host.settle();
        for (int i = 0; i < 15 && !main.getString(R.string.gw_live_connected).contentEquals(((TextView) main.findViewById(R.id.connecting_text)).getText()); i++) {
            host.settle();
        }
        assertEquals(main.getString(R.string.gw_live_connected), ((TextView) main.findViewById(R.id.connecting_text)).getText().toString());
        JSONObject broadcast = youtube("GET", "liveBroadcasts?part=id,snippet,status&id=b1", null, "ann").getJSONArray("items").getJSONObject(0);
        assertEquals("live", broadcast.getJSONObject("status").getString("lifeCycleStatus"));
        assertEquals("Harbour at dusk", broadcast.getJSONObject("snippet").getString("title"));
        assertEquals("unlisted", broadcast.getJSONObject("status").getString("privacyStatus"));

        // a viewer writes in the chat; the comment list shows it
        youtube("POST", "liveChat/messages?part=snippet", "{\"snippet\":{\"liveChatId\":\"" + broadcast.getJSONObject("snippet").getString("liveChatId")
                + "\",\"type\":\"textMessageEvent\",\"textMessageDetails\":{\"messageText\":\"Lovely light\"}}}", "Ann");
        ListView comments = main.findViewById(R.id.comment_list);
        until(() -> comments.getAdapter().getCount() == 1);
        String row = Host.visibleText(comments.getAdapter().getView(0, null, comments));
        assertTrue(row, row.contains("Ann") && row.contains("Lovely light"));
        host.save(main);

        // end, then delete the broadcast
        main.findViewById(R.id.connecting_icon).performClick();
        until(() -> main.findViewById(R.id.emoticon_two).isShown());
        until(() -> {
            try {
                return "complete".equals(youtube("GET", "liveBroadcasts?part=id,status&id=b1", null, "ann").getJSONArray("items").getJSONObject(0).getJSONObject("status").getString("lifeCycleStatus"));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        main.findViewById(R.id.emoticon_two).performClick();
        until(() -> Host.visibleText(main.getWindow().getDecorView()).contains(main.getString(R.string.gw_live_end_records)));
        assertEquals(0, youtube("GET", "liveBroadcasts?part=id,status&id=b1", null, "ann").getJSONArray("items").length());
    }

    @Test
    @Config(qualifiers = "land", instrumentedPackages = {"com.galnovio.tracker", "com.galnovio.media.record"})
    public void whenTheIngestLosesTheStreamTheLiveRestartsThenEndsWithANetworkError() throws Exception {
        Main main = goLiveOnFacebook();
        Host.admin("/rtmp/drop", "key", "fb1");
        // the encoder's pushes fail; the stream's 10 s check restarts it and asks Facebook, which reports the live stopped
        String unavailable = main.getString(R.string.gw_live_netwrokUnavailable);
        for (int i = 0; i < 25 && !Host.visibleText(main.getWindow().getDecorView()).contains(unavailable); i++) {
            host.settle();
        }
        assertTrue(Host.visibleText(main.getWindow().getDecorView()).contains(unavailable));
        host.save(main);
        // confirming ends the live on Facebook
        byText(main.getWindow().getDecorView(), main.getString(R.string.wf_basic_confirm)).performClick();
        until(() -> {
            try {
                return "VOD".equals(graph("1?access_token=cafe-token").getString("status"));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        assertEquals("VOD", graph("1?access_token=cafe-token").getString("status"));
    }

    /** What the camera's HUD shows (its text stays once it has timed out). */
    private static String hud() {
        return RotationHud.getDialog() == null ? "" : Host.visibleText(RotationHud.getDialog().getWindow().getDecorView());
    }

    @Test
    @Config(qualifiers = "land", instrumentedPackages = {"com.galnovio.tracker", "com.galnovio.media.record"})
    public void onALossyIngestTheLiveWarnsOfAnUnstableNetworkAndGoesOn() throws Exception {
        // the ingest loses three pushes in ten: those frames reach it only after their frame time,
        // and the camera's frames meanwhile are dropped
        Main main = goLiveOnFacebook(30);
        // at the end of the stream's first 10 s window the camera warns
        String warning = main.getString(R.string.gw_live_networkAbnormal);
        for (int i = 0; i < 60 && !hud().contains(warning); i++) {
            host.settle();
        }
        assertTrue(hud().contains(warning));
        // a warning only: the live goes on
        assertEquals(main.getString(R.string.gw_live_connected), ((TextView) main.findViewById(R.id.connecting_text)).getText().toString());
        assertEquals("LIVE", graph("1?access_token=cafe-token").getString("status"));
    }
}
