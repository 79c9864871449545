/*
 * Tests push delivery over GCM, FCM and the broker-based push service, device registration, the
 * event log upload and the album home-screen widget, each entered as Android would enter it: a
 * broadcast, a service intent or a widget action. Before each test a fresh server is started, the
 * "applog" worker is ended and the MemberSession, DeviceRegistrar and AppLog singletons are
 * cleared by reflection, so every test starts like a new process; then the db.json tables are
 * synced. Pushes are seeded on the server with admin calls, and the notification text comes from
 * those seeded pushes, not from the delivered intent's extras. Work done on the app's own threads
 * is waited for with await, which alternates host.settle with a check.
 */
package com.galnovio.wonderfie.apn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RemoteViewsService;

import com.galnovio.gwhome.Host;
import com.galnovio.gwhome.RabbitmqService;
import com.galnovio.wonderfie.apn.fcm.MyFirebaseMessagingService;
import com.galnovio.wonderfie.apn.gcm.GcmIntentService;
import com.galnovio.wonderfie.appwidget.AppWidgetPrefs;
import com.galnovio.wonderfie.appwidget.AppWidgetProvider_book;
import com.galnovio.wonderfie.appwidget.AppWidgetService_book;
import com.galnovio.wonderfie.appwidget.AppWidgetSettingActivity;
import com.galnovio.wonderfie.book.cache.BookDao;
import com.galnovio.wonderfie.book.gui.BookActivity;
import com.galnovio.wonderfie.book.gui.BookMsgListActivity;
import com.galnovio.wonderfie.book.gui.BookSingleSelectActivity;
import com.galnovio.wonderfie.apn.gui.ApnListActivity;
import com.galnovio.wonderfie.applog.AppLog;
import com.galnovio.wonderfie.applog.LogRecord;
import com.galnovio.wonderfie.member.MemberApi;
import com.galnovio.wonderfie.member.MemberSession;
import com.galnovio.wonderfie.util.AssetReader;
import com.galnovio.wonderfie.util.DeviceInfo;
import com.galnovio.wonderfie.util.DeviceRegistrar;
import com.galnovio.wonderfie.util.TableDictStore;
import com.galnovio.wonderfie.util.WorkerThread;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

import stubserver.Server;

/** Push messages, device registration and the event log, each through the app's own entry point. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PushTest {
    private final Host host = new Host();
    /**
     * Reassigned by the event-log test, which stops the server and starts a new one.
     */
    private Server server;

    @Before
    public void startServer() throws Exception {
        server = Host.startServer();
        WorkerThread.getOrCreateWorker("applog").terminate(false);    // a fresh process: no log worker yet
        // Each of these classes keeps a static instance field; setting it to null makes the next
        // getInstance build a new one with no state from earlier tests.
        for (Class<?> c : new Class<?>[]{MemberSession.class, DeviceRegistrar.class, AppLog.class}) {
            Field instance = c.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        TableDictStore.getInstance().syncTables(AssetReader.readAsset("db.json"));
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Waits (the app's own threads run meanwhile) until the condition holds. */
    private void await(BooleanSupplier condition) {
        // Up to 50 settle rounds; the final assert fails the test if the condition never held.
        for (int i = 0; i < 50 && !condition.getAsBoolean(); i++) {
            host.settle();
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Registers a member through the server's api.php call, logs in with the same password and
     * starts the session; the returned member number is the recipient the pushes are addressed to.
     */
    private static String loggedIn(String email) throws Exception {
        JSONObject registered = new JSONObject(Host.admin("/api.php", "Fun", "mem", "op", "register",
                "userid", email, "passwd", "secret", "name", "Ann"));
        MemberApi.login(email, "secret");
        MemberSession.getInstance().login();
        return registered.getJSONObject("meminfo").getString("UserNbr");
    }

    @Test
    public void pushMessageShowsNotificationAndFillsTheList() throws Exception {
        String nbr = loggedIn("ann@example.org");
        // Two pushes go to this member, under T values Main and wfAlbum, and one to another member
        // that must never appear.
        Host.admin("/admin/push", "member", nbr, "T", "Main", "alert", "Your storage was renewed");
        Host.admin("/admin/push", "member", "someone-else", "T", "Main", "alert", "Not for Ann");
        Host.admin("/admin/push", "member", nbr, "T", "wfAlbum", "alert", "Bob liked your album");
        Activity list = host.launch(ApnListActivity.class, new Intent());
        // Before any delivery the list lacks the message, so its later presence comes from the
        // push path.
        assertTrue(!Host.visibleText(list.getWindow().getDecorView()).contains("Your storage was renewed"));

        // GCM delivers the push to the receiver the manifest registers; it hands over to GcmIntentService.
        Application app = RuntimeEnvironment.getApplication();
        // The receive action with the package as category is what the manifest's receiver matches;
        // message_type gcm marks it as a message rather than a control event.
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName());
        push.putExtra("message_type", "gcm");
        app.sendBroadcast(push);
        host.settle();
        // The receiver hands over to GcmIntentService, which is then built and run on this thread
        // with handleIntent.
        Intent started = shadowOf(app).getNextStartedService();
        assertNotNull(started);
        assertEquals(GcmIntentService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildIntentService(GcmIntentService.class, started).create().handleIntent();

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        await(() -> shadowOf(nm).getAllNotifications().size() == 2);   // the Main message, and BookTrigger's
        List<String> texts = new ArrayList<>();
        for (Notification shown : shadowOf(nm).getAllNotifications()) {
            texts.add(shadowOf(shown).getContentText().toString());
        }
        // Both of this member's pushes are shown; the one for another member gets no notification.
        assertTrue(texts.toString(), texts.contains("Your storage was renewed") && texts.contains("Bob liked your album"));
        // Only the Main message's tap intent is checked.
        for (Notification shown : shadowOf(nm).getAllNotifications()) {     // a tap opens the message list
            if (shadowOf(shown).getContentText().toString().equals("Your storage was renewed")) {
                assertEquals(ApnListActivity.class.getName(),
                        shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());
            }
        }

        // A new list screen is opened so it reads the messages stored by the delivery.
        Activity again = host.launch(ApnListActivity.class, new Intent());
        host.save(again);
        String text = Host.visibleText(again.getWindow().getDecorView());
        assertTrue(text, text.contains("Your storage was renewed"));
        assertTrue(text, text.contains("Bob liked your album"));
        assertTrue(text, !text.contains("Not for Ann"));

        ListView rows = (ListView) again.findViewById(com.galnovio.wonderfieapn.R.a.c);
        rows.performItemClick(null, 0, 0);                  // the album message row opens the album messages
        assertTrue(host.follow(again) instanceof BookMsgListActivity);
    }

    @Test
    public void fcmMessageShowsANotificationThatOpensTheList() throws Exception {
        host.launch(ApnListActivity.class, new Intent());
        String nbr = loggedIn("ann@example.org");
        Host.admin("/admin/push", "member", nbr, "T", "Main", "alert", "Your storage was renewed");
        // FCM starts the service the manifest registers for its message event, the message's data as extras
        Application app = RuntimeEnvironment.getApplication();
        // Setting the package limits resolution to this app's service; the T extra stands in for
        // the message data FCM passes as extras.
        Intent event = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName()).putExtra("T", "Main");
        assertEquals(MyFirebaseMessagingService.class.getName(), app.getPackageManager().resolveService(event, 0).serviceInfo.name);
        // startCommand with flags 0 and start id 1 delivers the event intent to the service.
        Robolectric.buildService(MyFirebaseMessagingService.class, event).create().startCommand(0, 1);

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        await(() -> shadowOf(nm).getAllNotifications().size() == 1);
        Notification shown = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("Your storage was renewed", shadowOf(shown).getContentText().toString());
        // The tap intent saved in the PendingIntent is launched as is, so the list opens exactly
        // as a tap would open it.
        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(ApnListActivity.class.getName(), tap.getComponent().getClassName());
        Activity list = host.launch(ApnListActivity.class, tap);
        host.save(list);
        assertTrue(Host.visibleText(list.getWindow().getDecorView()).contains("Your storage was renewed"));
    }

    @Test
    public void pushServiceStartsWithTheAppRegistersAndReceivesOverTheBroker() throws Exception {
        Host.startBroker();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        String nbr = loggedIn("ann@example.org");
        host.launch(com.galnovio.gwhome.MainActivity.class, new Intent(Intent.ACTION_MAIN));
        Application app = RuntimeEnvironment.getApplication();
        Intent started = null;
        // The startup work runs asynchronously, so this polls up to 50 settle rounds for the
        // service start.
        for (int i = 0; i < 50 && started == null; i++) {   // the startup work starts the push service
            host.settle();
            started = shadowOf(app).getNextStartedService();
        }
        // The service is registered under the package name plus ".RabbitmqService".
        assertEquals(app.getPackageName() + ".RabbitmqService", started.getComponent().getClassName());
        org.robolectric.android.controller.ServiceController<RabbitmqService> controller =
                Robolectric.buildService(RabbitmqService.class, started).create();
        SharedPreferences apn = app.getSharedPreferences("apn", Context.MODE_PRIVATE);
        // The registration id is read from the "apn" preferences, and the wait holds until a flag
        // stored under that id is true.
        String registration = apn.getString("rabbitmq_clientID_reg", "");
        await(() -> apn.getBoolean(registration, false));
        // The server's record for this device must show the broker device type and the same
        // registration id as its push token.
        JSONObject device = new JSONObject(Host.admin("/admin/device", "devCode", DeviceInfo.getOrCreateDeviceId()));
        assertEquals("android_rabbitmq", device.getString("devType"));
        assertEquals(registration, device.getString("apnToken"));

        // The server publishes the stored push over the broker to the queue the service consumes.
        Host.admin("/admin/push", "member", nbr, "T", "Main", "alert", "Your storage was renewed");
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        await(() -> shadowOf(nm).getAllNotifications().size() == 1);
        assertEquals("Your storage was renewed", shadowOf(shadowOf(nm).getAllNotifications().get(0)).getContentText().toString());
        controller.destroy();                                   // the consumer is cancelled; the service asks to be restarted
    }

    @Test
    public void eventLogUploadsAndRetriesAfterAFailure() throws Exception {
        new LogRecord();                                     // its table, before the app's log worker and this test's reads race to make it
        host.launch(ApnListActivity.class, new Intent());
        server.stop();                                       // the server is down: the event stays queued
        // Logged as category book, op view, number 12, ref shelf; the server stores these as cg,
        // op, nbr and ref.
        AppLog.getInstance().log("book", "view", "12", "shelf");
        // loadAll returns null while the table holds no rows, so a non-null result means the event
        // was queued.
        await(() -> new LogRecord().loadAll() != null);
        host.settle();
        List<String> queued = new ArrayList<>();
        for (LogRecord row : new LogRecord().loadAll()) {
            queued.add(row.getCategory() + "/" + row.getOp() + "/" + row.getNbr());
        }
        assertTrue(queued.toString(), queued.contains("book/view/12"));

        server = Host.startServer();                         // back on the same port
        // A new event after the restart makes the worker send the queue; the wait ends when
        // loadAll is null again.
        AppLog.getInstance().log("book", "like", "12", "reader");
        await(() -> new LogRecord().loadAll() == null);
        JSONArray rows = new JSONObject(Host.admin("/admin/logs")).getJSONArray("Rows");
        List<String> uploaded = new ArrayList<>();
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.getJSONObject(i);
            assertEquals(DeviceInfo.getOrCreateDeviceId(), row.getString("dev"));
            uploaded.add(row.getString("cg") + "/" + row.getString("op") + "/" + row.getString("nbr") + "/" + row.getString("ref"));
        }
        // The queued view event must be uploaded, and before the later like event; the first check
        // also rules out indexOf returning -1.
        assertTrue(uploaded.toString(), uploaded.indexOf("book/view/12/shelf") >= 0
                && uploaded.indexOf("book/view/12/shelf") < uploaded.indexOf("book/like/12/reader"));
    }

    /** A page image as the book maker leaves it: a small JPEG of one colour. */
    private static String page(String name, int color) throws Exception {
        // A 60 by 40 bitmap filled with one colour, saved as JPEG at quality 90 in the app's files
        // directory.
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
        Bitmap bmp = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file.getPath();
    }

    @Test
    public void widgetShowsTheAlbumsAndOpensABookAndItsSettings() throws Exception {
        host.launch(ApnListActivity.class, new Intent());
        Application app = RuntimeEnvironment.getApplication();
        BookDao books = new BookDao();
        String red = page("red.jpg", 0xffff0000), green = page("green.jpg", 0xff00ff00), blue = page("blue.jpg", 0xff0000ff);
        // Trip has a red cover and two pages, red and green; Party has a blue cover and one page;
        // the returned numbers identify each album.
        int trip = books.insertBook("Trip", red, Arrays.asList(red, green), "", "", 0, 0, true);
        int party = books.insertBook("Party", blue, Arrays.asList(blue), "", "", 0, 0, true);
        // a book change refreshes the widget
        assertTrue(shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(i -> AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(i.getAction())));

        // the home screen adds the widget: the provider binds its stack to AppWidgetService_book
        AppWidgetManager manager = AppWidgetManager.getInstance(app);
        // Creates a widget instance for the provider with the album layout; a view being present
        // shows the provider filled it.
        int widgetId = shadowOf(manager).createWidget(AppWidgetProvider_book.class, com.galnovio.wonderfiebook.R.layout.appwidget_book);
        assertNotNull(shadowOf(manager).getViewFor(widgetId));
        Intent bind = new Intent(app, AppWidgetService_book.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        // The factory is fetched from the service with the widget id in the intent, then onCreate
        // and onDataSetChanged load its data.
        RemoteViewsService.RemoteViewsFactory stack = Robolectric.buildService(AppWidgetService_book.class, bind)
                .create().get().onGetViewFactory(bind);
        stack.onCreate();
        stack.onDataSetChanged();                             // all albums: one cover each, newest first
        assertEquals(2, stack.getCount());
        View cover = stack.getViewAt(0).apply(app, null);
        assertNotNull(cover.findViewById(com.galnovio.wonderfiebook.R.id.iv_image));

        // a tap on an album opens it in BookActivity
        app.sendBroadcast(new Intent(app, AppWidgetProvider_book.class).setAction("com.galnovio.album.itemclick")
                .putExtra("album_seq", party).putExtra("position", 0));
        host.settle();
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(BookActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(party, open.getIntExtra("album_seq", -1));

        // the settings button opens the settings screen; one album is chosen there
        app.sendBroadcast(new Intent(app, AppWidgetProvider_book.class).setAction("com.heimavistat.album.settings"));
        host.settle();
        Intent settingsIntent = shadowOf(app).getNextStartedActivity();
        assertEquals(AppWidgetSettingActivity.class.getName(), settingsIntent.getComponent().getClassName());
        Activity settings = host.launch(AppWidgetSettingActivity.class, settingsIntent);
        host.save(settings);
        settings.findViewById(com.galnovio.wonderfiebook.R.id.layout_single).performClick();
        // The intent is read before follow consumes it, since deliverResult needs it to route the
        // result back.
        Intent pickIntent = shadowOf(settings).peekNextStartedActivityForResult().intent;
        Activity pick = host.follow(settings);
        assertTrue(pick instanceof BookSingleSelectActivity);
        host.save(pick);
        String names = Host.visibleText(pick.getWindow().getDecorView());
        assertTrue(names, names.contains("Trip") && names.contains("Party"));
        ListView list = (ListView) ((ViewGroup) pick.findViewById(android.R.id.content)).getChildAt(0);
        // Position 1 is Trip, because albums are listed newest first and Party was inserted last.
        list.performItemClick(null, 1, 1);                  // "Trip", the older one
        // Returns the pick screen's result to the settings screen, which saves the choice and
        // finishes.
        host.deliverResult(pick, settings, pickIntent);
        assertTrue(settings.isFinishing());
        assertEquals(0, AppWidgetPrefs.getMode());
        assertEquals(trip, AppWidgetPrefs.getAlbumSeq());

        stack.onDataSetChanged();                             // one album: its pages
        // Now only Trip is shown, so the stack holds its two pages, red and green.
        assertEquals(2, stack.getCount());
    }
}
