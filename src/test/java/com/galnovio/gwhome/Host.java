package com.galnovio.gwhome;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import com.galnovio.wonderfie.account.DatabaseHelper;
import com.galnovio.wonderfie.member.MemberSession;
import com.galnovio.wonderfie.util.ConfigManager;
import com.galnovio.wonderfie.util.TableDictStore;
import com.galnovio.wonderfie.util.WorkerThread;

import stubserver.Server;

/**
 * The host's part of a run under Robolectric, and nothing more: it answers the app's permission
 * requests (granting them, or refusing them when told to), starts each Activity the app asks for
 * as Android would, hands results back, and saves what each screen shows (a PNG and its visible
 * text) under target/screens.
 */
public final class Host {
    public boolean grant = true;
    public final List<Activity> screens = new ArrayList<>();
    private int saved;
    private ShadowActivity.PermissionsRequest answered;

    public Host() {
        Robolectric.setupContentProvider(MediaLibrary.class, MediaStore.AUTHORITY);
        newProcess();
        // the process starts for the launch screen: its task runs from the start, as the app's
        // worker threads read it (DeviceInfo.isAppInForeground)
        showOnTop(new ComponentName(RuntimeEnvironment.getApplication(), MainActivity.class));
    }

    /**
     * Each test is a new start of the app, as a new process would be: Robolectric gives it fresh
     * files and preferences, so the app's process-wide handles on the old ones (the database,
     * the table dictionary, the member session, the event log and its worker threads, the Bluetooth
     * clients and scan gap, the version check, the camera screen's HUD) are dropped too.
     */
    private static void newProcess() {
        try {
            // the old process's worker threads end with it
            java.lang.reflect.Field workers = WorkerThread.class.getDeclaredField("workers");
            workers.setAccessible(true);
            java.util.Map<?, ?> running = (java.util.Map<?, ?>) workers.get(WorkerThread.getInstance());
            if (running != null) {
                for (Object worker : new ArrayList<>(running.values())) {
                    ((WorkerThread) worker).terminate(true);
                    ((WorkerThread) worker).join(2000);
                }
            }
            forget(null, WorkerThread.class, "instance");
            // the system's handler behind the app's crash handler: on a device the process dies with
            // the crash; here the crashed thread ends and the test runner goes on
            java.lang.reflect.Field def = com.galnovio.wonderfie.util.CrashHandler.class.getDeclaredField("def");
            def.setAccessible(true);
            def.set(com.galnovio.wonderfie.util.CrashHandler.getInstance(), (Thread.UncaughtExceptionHandler) (thread, ex) -> {
                System.err.println("app process died: " + ex);
                throw new ThreadDeath();
            });
            forget(null, com.galnovio.wonderfie.applog.AppLog.class, "instance");
            forget(DatabaseHelper.getInstance(), DatabaseHelper.class, "database");
            forget(null, com.galnovio.wonderfie.account.VersionChecker.class, "instance");
            forget(null, com.torrodor.application.BluetoothHub.class, "instance");
            java.lang.reflect.Field lastStop = com.torrodor.analytics.BluetoothDeviceScanner.class.getDeclaredField("lastStopTime");
            lastStop.setAccessible(true);
            lastStop.set(null, 0L);
            com.torrodor.util.ProductPrefs.setDeviceList(null);
            com.torrodor.util.ProductPrefs.setRemoteList(null);
            forget(null, TableDictStore.class, "instance");
            forget(null, MemberSession.class, "instance");
            forget(null, com.torrodor.dialog.RotationHud.class, "instance");
            forget(null, com.zbar.lib.camera.CameraManager.class, "cameraManager");
        } catch (ReflectiveOperationException | InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void forget(Object owner, Class<?> type, String field) throws ReflectiveOperationException {
        java.lang.reflect.Field f = type.getDeclaredField(field);
        f.setAccessible(true);
        f.set(owner, null);
    }

    /**
     * The device's media library: rows kept in memory per table (images/media, video/media, their
     * thumbnails), filled in on insert as the media scanner would (id, bucket, name, dates from the
     * file). Queries answer the projection asked, for a row's own uri, a "column=?" or "column>n"
     * selection and a "column desc" order: the forms the app uses. As on a device, an app that
     * doesn't hold the storage permission it asks for gets no rows.
     */
    public static class MediaLibrary extends ContentProvider {
        private final Map<String, List<ContentValues>> tables = new HashMap<>();
        private long nextId = 1;

        @Override public boolean onCreate() { return true; }

        private List<ContentValues> table(Uri uri) {
            List<String> parts = uri.getPathSegments();
            return tables.computeIfAbsent(parts.get(1) + "/" + parts.get(2), k -> new ArrayList<>());
        }

        private static boolean matches(ContentValues row, Uri uri, String selection, String[] args) {
            List<String> parts = uri.getPathSegments();
            if (parts.size() > 3 && !parts.get(3).equals(row.getAsString("_id"))) {
                return false;
            }
            if (selection == null) {
                return true;
            }
            Matcher m = Pattern.compile("\\s*(\\w+)\\s*([=>])\\s*(\\S+)\\s*").matcher(selection);
            if (!m.matches()) {
                throw new IllegalArgumentException("selection not served: " + selection);
            }
            Object value = row.get(m.group(1));
            String wanted = m.group(3).equals("?") ? args[0] : m.group(3);
            if (m.group(2).equals("=")) {
                return value != null && String.valueOf(value).equals(wanted);
            }
            return value != null && Double.parseDouble(String.valueOf(value)) > Double.parseDouble(wanted);
        }

        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            boolean allowed = getContext().checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED;
            List<ContentValues> rows = new ArrayList<>();
            for (ContentValues row : table(uri)) {
                if (allowed && matches(row, uri, selection, args)) {
                    rows.add(row);
                }
            }
            if (order != null) {
                String[] by = order.trim().split("\\s+");
                Comparator<ContentValues> cmp = Comparator.comparingLong(r -> r.getAsLong(by[0]) == null ? 0 : r.getAsLong(by[0]));
                rows.sort(by.length > 1 && by[1].equalsIgnoreCase("desc") ? cmp.reversed() : cmp);
            }
            MatrixCursor cursor = new MatrixCursor(projection == null ? new String[0] : projection);
            for (ContentValues row : rows) {
                Object[] values = new Object[cursor.getColumnCount()];
                for (int i = 0; i < values.length; i++) {
                    values[i] = row.get(cursor.getColumnName(i));
                }
                cursor.addRow(values);
            }
            return cursor;
        }

        @Override public String getType(Uri uri) { return null; }

        @Override public Uri insert(Uri uri, ContentValues values) {
            // one row per file, as on a device: a path the library holds updates its row
            String data = values.getAsString("_data");
            ContentValues row = null;
            for (ContentValues held : table(uri)) {
                if (data != null && data.equals(held.getAsString("_data"))) {
                    row = held;
                }
            }
            if (row == null) {
                row = new ContentValues();
                row.put("_id", nextId++);
                table(uri).add(row);
            }
            row.putAll(values);
            long id = row.getAsLong("_id");
            if (data != null) {
                File file = new File(data);
                String parent = file.getParent();
                row.put("bucket_id", parent.toLowerCase(Locale.ROOT).hashCode());
                row.put("bucket_display_name", file.getParentFile().getName());
                row.put("_display_name", file.getName());
                row.put("_size", file.length());
                row.put("date_added", file.lastModified() / 1000);
                row.put("date_modified", file.lastModified() / 1000);
            }
            return ContentUris.withAppendedId(uri, id);
        }

        @Override public int delete(Uri uri, String selection, String[] args) {
            List<ContentValues> rows = table(uri);
            int before = rows.size();
            rows.removeIf(row -> matches(row, uri, selection, args));
            return before - rows.size();
        }

        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /**
     * A photo as a camera leaves it: a small real JPEG at path, dated time (ms), added to the
     * device's media library.
     */
    public static File addPhoto(String path, long time, int color) throws Exception {
        File file = new File(path);
        file.getParentFile().mkdirs();
        Bitmap bmp = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        file.setLastModified(time);
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DATA, file.getPath());
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        return file;
    }

    /**
     * Starts an Activity as the launcher would, and answers its permission requests. As on a
     * device, the screen is the running task's top from before its onCreate.
     */
    public Activity launch(Class<? extends Activity> cls, Intent intent) {
        showOnTop(new ComponentName(RuntimeEnvironment.getApplication(), cls));
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
        Activity activity = controller.get();
        screens.add(activity);
        answerPermissions(activity);
        settle();
        return activity;
    }

    /** Reports the screen as the top of the running task, as ActivityManager does on a device. */
    public void showOnTop(ComponentName screen) {
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = screen;
        task.baseActivity = screen;
        ActivityManager manager = (ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(manager).setTasks(Collections.singletonList(task));
    }

    /** The phone as one that scans for a dock has it: Bluetooth LE on, and its location on (Connect asks for it). */
    public static void bluetoothAndLocationOn() {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()).setEnabled(true);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
    }

    /** Answers the last permission request of the screen, as the user would in the system dialog. */
    public void answerPermissions(Activity activity) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request == null || request == answered) {
            return;
        }
        answered = request;
        Application app = RuntimeEnvironment.getApplication();
        int[] results = new int[request.requestedPermissions.length];
        for (int i = 0; i < results.length; i++) {
            results[i] = grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        }
        if (grant) {
            shadowOf(app).grantPermissions(request.requestedPermissions);
        } else {
            shadowOf(app).denyPermissions(request.requestedPermissions);
        }
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        settle();
    }

    /** The port of the server replacement this test JVM uses; kept so a restart comes back on it. */
    public static int serverPort;

    /**
     * Starts the server replacement on a free loopback port and points the app's settings
     * ([Domain] url, [BugReport] BugReportUrl, [Live], [Source] starListUrl) at it, so runs beside
     * each other don't clash; it publishes pushes to the broker at config.ini [Rabbitmq] port.
     */
    public static Server startServer() throws IOException {
        Server server = Server.start(serverPort);
        serverPort = server.port();
        String base = "http://127.0.0.1:" + serverPort + "/";
        ConfigManager.getInstance().getProperties("Domain").setProperty("url", base);
        ConfigManager.getInstance().getProperties("BugReport").setProperty("BugReportUrl", base + "bugreport.php");
        ConfigManager.getInstance().getProperties("Live").setProperty("graphUrl", base + "graph/v3.2/");
        ConfigManager.getInstance().getProperties("Live").setProperty("youtubeRootUrl", base);
        ConfigManager.getInstance().getProperties("Source").setProperty("starListUrl", base + "star/index.html");
        server.broker(Integer.parseInt(ConfigManager.getInstance().getString("Rabbitmq", "port")));
        return server;
    }

    /**
     * The push broker, Debian's rabbitmq-server, on loopback at the port config.ini [Rabbitmq] names:
     * started unless it already runs there.
     */
    public static void startBroker() throws Exception {
        int port = Integer.parseInt(ConfigManager.getInstance().getString("Rabbitmq", "port"));
        for (int i = 0; i < 120 && !listening(port); i++) {
            if (i == 0) {
                ProcessBuilder broker = new ProcessBuilder("/usr/sbin/rabbitmq-server", "-detached").inheritIO();
                broker.environment().put("RABBITMQ_NODE_IP_ADDRESS", "127.0.0.1");
                broker.environment().put("RABBITMQ_NODE_PORT", String.valueOf(port));
                broker.start().waitFor();
            }
            Thread.sleep(500);
        }
    }

    private static boolean listening(int port) {
        try (java.net.Socket socket = new java.net.Socket("127.0.0.1", port)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** A call to the server replacement's admin side, as a test's own setup: form fields in, answer text out. */
    public static String admin(String path, String... fields) throws Exception {
        StringBuilder body = new StringBuilder();
        for (int i = 0; i + 1 < fields.length; i += 2) {
            body.append(body.length() == 0 ? "" : "&").append(fields[i]).append('=')
                    .append(URLEncoder.encode(fields[i + 1], "UTF-8"));
        }
        HttpURLConnection http = (HttpURLConnection) new URL("http://127.0.0.1:" + serverPort + path).openConnection();
        http.setDoOutput(true);
        http.getOutputStream().write(body.toString().getBytes(StandardCharsets.UTF_8));
        try (InputStream in = http.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Lets the main looper and the app's own threads run for a while. */
    public void settle() {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /** Runs the action with System.exit turned into an exception, as a host that outlives the app; true when it was called. */
    @SuppressWarnings("removal")
    public static boolean callsExit(Runnable action) {
        SecurityManager before = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(java.security.Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new ExitCalled();
            }
        });
        try {
            action.run();
            return false;
        } catch (ExitCalled e) {
            return true;
        } finally {
            System.setSecurityManager(before);
        }
    }

    /** Thrown instead of ending the test's JVM when the app calls System.exit. */
    private static final class ExitCalled extends SecurityException {
        ExitCalled() {
            super("System.exit");
        }
    }

    /** Creates each service the app has started since the last call, as Android would. */
    public void startServices() throws ClassNotFoundException {
        for (Intent started; (started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            Robolectric.buildService(Class.forName(started.getComponent().getClassName())
                    .asSubclass(android.app.Service.class), started).create().startCommand(0, 1);
        }
    }

    /** The Activity that the screen asked to start, started; null when it asked for none. */
    @SuppressWarnings("unchecked")
    public Activity follow(Activity from) throws ClassNotFoundException {
        settle();
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null || intent.getComponent() == null) {
            return null;
        }
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        return launch(cls, intent);
    }

    /** Hands a finished screen's result back to the one that started it. */
    public void deliverResult(Activity from, Activity to, Intent startedWith) {
        shadowOf(to).receiveResult(startedWith, shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
        settle();
    }

    /** Saves the screen as target/screens/NN-Name.png and the text it shows as NN-Name.txt. */
    public File save(Activity activity) throws Exception {
        View root = activity.getWindow().getDecorView();
        String name = String.format("%02d-%s", ++saved, activity.getClass().getSimpleName());
        File dir = new File("target/screens");
        dir.mkdirs();
        File png = new File(dir, name + ".png");
        if (root.getWidth() > 0 && root.getHeight() > 0) {
            Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bmp));
            try (FileOutputStream out = new FileOutputStream(png)) {
                bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
        try (FileWriter out = new FileWriter(new File(dir, name + ".txt"))) {
            out.write(visibleText(root));
        }
        return png;
    }

    /** A user's tap on the view with this id that shows under root, laid out with a size; fails when none does. */
    public void tap(View root, int id) {
        View view = find(root, v -> v.getId() == id && v.isShown() && v.getWidth() > 0 && v.getHeight() > 0);
        if (view == null) {
            throw new AssertionError("not shown: " + root.getResources().getResourceEntryName(id));
        }
        view.performClick();
        settle();
    }

    /** How many views under view match. */
    public static int count(View view, java.util.function.Predicate<View> match) {
        int n = match.test(view) ? 1 : 0;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                n += count(((ViewGroup) view).getChildAt(i), match);
            }
        }
        return n;
    }

    /** The first view under view, depth first, that matches; null when none does. */
    public static View find(View view, java.util.function.Predicate<View> match) {
        if (match.test(view)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), match);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The texts of the shown TextViews, one a line, in layout order. */
    public static String visibleText(View view) {
        StringBuilder text = new StringBuilder();
        collect(view, text);
        return text.toString();
    }

    private static void collect(View view, StringBuilder text) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            text.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), text);
            }
        }
    }
}
