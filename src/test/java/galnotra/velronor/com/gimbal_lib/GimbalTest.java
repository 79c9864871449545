package galnotra.velronor.com.gimbal_lib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.galnovio.gwhome.Host;
import com.torrodor.integration.GimbalScreen;
import com.torrodor.integration.Main;
import com.torrodor.integration.Setting;

import galnotra.velronor.com.gimbal_lib.activity.CalibrateActivity;
import galnotra.velronor.com.gimbal_lib.activity.SettingActivity;
import galnotra.velronor.com.gimbal_lib.activity.SettingMotorActivity;
import galnotra.velronor.com.gimbal_lib.activity.UpgradeActivity;
import galnotra.velronor.com.gimbal_lib.protocol.FrameParser;
import galnotra.velronor.com.gimbal_lib.protocol.FrameSender;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import stubdevice.StandInDevice;

/**
 * The gimbal menu and the gimbal_lib screens, reached from the program's start as a user reaches
 * them: the stand-in "GIMBAL_22" dock connected as Connect does it, the gimbal camera, its settings
 * button (the menu, config [Gw] gimbalSettingActivityClassName), a menu entry (commandSlot108 ->
 * commandSlot109, transparent mode), then the screen, which talks to the stand-in's gimbal.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "land", instrumentedPackages = {"com.galnovio.tracker", "com.galnovio.media.record"})
public class GimbalTest {
    private final GimbalScreen s = new GimbalScreen();
    private final Host host = s.host;
    private StandInDevice dock;
    private Main main;

    @Before
    public void device() {
        s.device();
        Environment.getExternalStorageDirectory().mkdirs();
    }

    /**
     * The screens' load and exit flags are statics that onPause clears: the screens still up when a
     * test ends are paused, as Android pauses them when the app goes away.
     */
    @After
    public void leave() {
        pauseScreens();
        // the upgrade header's timer runs on after an upgrade; the app's process would end with it
        if (UpgradeActivity.timer != null) {
            UpgradeActivity.timer.cancel();
            UpgradeActivity.timer = null;
        }
        // the polling threads end and the replies still on the way arrive
        for (int i = 0; i < 4; i++) {
            host.settle();
        }
        pauseScreens();
    }

    private void pauseScreens() {
        for (Activity a : host.screens) {
            if (a.getClass().getName().startsWith("galnotra.")) {
                androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnPause(a);
            }
        }
    }

    /** The gimbal dock picked and connected as Connect does it, the camera, and its settings button. */
    private Activity menu() throws Exception {
        s.dockName = "GIMBAL_22";
        s.open(null);
        dock = s.dock;
        main = s.main;
        main.findViewById(com.torrodor.ui.R.c.aq).performClick();
        host.settle();
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        Activity menu = host.launch((Class<? extends Activity>) Class.forName(intent.getComponent().getClassName()), intent);
        assertTrue(menu instanceof com.velronor.home.SettingActivity);
        return menu;
    }

    /** A menu entry: the app asks for transparent mode, and the screen opens once the dock agrees. */
    private Activity enter(Activity menu, int entry) throws Exception {
        View view = menu.findViewById(entry);
        assertEquals(View.VISIBLE, view.getVisibility());
        view.performClick();
        Activity screen = host.follow(menu);
        assertNotNull(screen);
        assertEquals(1, dock.getReceived("commandSlot108").size());
        return screen;
    }

    /** Runs the main looper (and lets the app's own threads run) until done, at most ms of real time. */
    private void until(BooleanSupplier done, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void framesHaveLengthChecksumAndGoOutIn18BytePieces() {
        // 4-byte packet: AA 55, length 8 (all after the header), packet, sum from the length on, FF
        byte[] f = FrameSender.buildFrameWithParams(0x81, 300, 2);
        assertArrayEquals(new byte[]{(byte) 0xAA, 0x55, 8, 0, (byte) 0x81, (byte) 0x81, 44, 2,
                (byte) (8 + 0x81 + 0x81 + 44 + 2), (byte) 0xFF}, f);
        final List<byte[]> out = new ArrayList<>();
        galnotra.velronor.com.gimbal_lib.data.GimbalDataManager.setSendListener(out::add);
        FrameSender.encodePacket(new byte[34]);
        galnotra.velronor.com.gimbal_lib.data.GimbalDataManager.setSendListener(null);
        assertEquals(3, out.size());
        assertEquals(18, out.get(0).length);
        assertEquals(18, out.get(1).length);
        assertEquals(4, out.get(2).length);
    }

    @Test
    public void framesInOneChunkOrSplitAfterAnFFByteAreEachRead() {
        final List<Integer> got = new ArrayList<>();
        android.os.Handler handler = new android.os.Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(android.os.Message m) {
                got.add(m.arg1);
            }
        };
        galnotra.velronor.com.gimbal_lib.data.GimbalDataManager.setSendListener(b -> { });
        // the pitch and roll answers (0x81, modes 1 and 2) in one notification
        byte[] pitch = FrameSender.encodePacket(new byte[]{1, (byte) 0x81, 10});
        byte[] roll = FrameSender.encodePacket(new byte[]{2, (byte) 0x81, 10});
        // a trim answer (0x91), roll trim -1: its first piece ends on that 0xFF byte
        byte[] trim = FrameSender.encodePacket(new byte[]{1, (byte) 0x91, 3, -1});
        galnotra.velronor.com.gimbal_lib.data.GimbalDataManager.setSendListener(null);
        byte[] both = java.util.Arrays.copyOf(pitch, pitch.length + roll.length);
        System.arraycopy(roll, 0, both, pitch.length, roll.length);
        FrameParser.onBytesReceived(both, handler);
        FrameParser.onBytesReceived(java.util.Arrays.copyOfRange(trim, 0, 8), handler);
        FrameParser.onBytesReceived(java.util.Arrays.copyOfRange(trim, 8, trim.length), handler);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(java.util.Arrays.asList(811, 812, 911), got);
        assertEquals(-1, SettingActivity.rollTrim);
    }

    @Test
    public void gimbalMenuOpensTheCameraSettings() throws Exception {
        Activity menu = menu();
        host.save(menu);
        for (int id : new int[]{com.velronor.home.R.a.b, com.velronor.home.R.a.c, com.velronor.home.R.a.d}) {
            assertEquals(View.VISIBLE, menu.findViewById(id).getVisibility());
        }
        menu.findViewById(com.velronor.home.R.a.a).performClick();
        Intent intent = shadowOf(menu).getNextStartedActivityForResult().intent;
        Activity setting = host.launch(Setting.class, intent);
        assertTrue(setting instanceof Setting);
        host.save(setting);
    }

    @Test
    public void axisValuesSpeedOffsetAndTrimAreReadAndWritten() throws Exception {
        Activity menu = menu();
        StandInDevice.Gimbal g = dock.gimbal();
        final SettingActivity s = (SettingActivity) enter(menu, com.velronor.home.R.a.c);
        until(() -> !((android.app.Dialog) field(SettingActivity.class, "loadingDialog")).isShowing()
                && SettingActivity.yawSpeedSeekBar.getProgress() > 0, 15000);
        // the device's values on the bars (value and speed less 10, trims plus 40)
        assertEquals(g.axis(0)[0] - 10, SettingActivity.pitchSeekBar.getProgress());
        assertEquals(g.axis(2)[1] - 10, SettingActivity.yawSpeedSeekBar.getProgress());
        assertEquals(g.axis(1)[2], SettingActivity.rollOffsetSeekBar.getProgress());
        assertEquals(40 + g.trim(0), SettingActivity.pitchTrimSeekBar.getProgress());
        assertEquals(g.axis(0)[0] + "°/s", text(s, R.a.aV));
        host.save(s);
        // the user moves four bars and lets go
        drag(s, SettingActivity.pitchSeekBar, 25);
        drag(s, SettingActivity.rollSpeedSeekBar, 55);
        drag(s, SettingActivity.yawOffsetSeekBar, 30);
        drag(s, SettingActivity.pitchTrimSeekBar, 35);
        until(() -> g.trim(0) == -5, 5000);
        assertEquals(35, g.axis(0)[0]);
        assertEquals(65, g.axis(1)[1]);
        assertEquals(30, g.axis(2)[2]);
        host.save(s);
        // leaving asks to save; saving writes F1
        s.onBackPressed();
        ((android.app.Dialog) field(SettingActivity.class, "confirmDialog")).findViewById(R.a.g).performClick();
        until(() -> g.saves() == 1, 5000);
        assertEquals(35, g.savedAxis(0)[0]);
    }

    private void drag(SettingActivity s, SeekBar bar, int progress) {
        bar.setProgress(progress);
        s.onStopTrackingTouch(bar);
        host.settle();
    }

    @Test
    public void restoreDefaultsPutsTheFactoryValuesBack() throws Exception {
        Activity menu = menu();
        StandInDevice.Gimbal g = dock.gimbal();
        final SettingActivity s = (SettingActivity) enter(menu, com.velronor.home.R.a.c);
        until(() -> !((android.app.Dialog) field(SettingActivity.class, "loadingDialog")).isShowing(), 15000);
        int factory = g.axis(0)[0];
        drag(s, SettingActivity.pitchSeekBar, 70);
        until(() -> g.axis(0)[0] == 80, 5000);
        s.onBtnClick(s.findViewById(R.a.j));
        ((android.app.Dialog) field(SettingActivity.class, "confirmDialog")).findViewById(R.a.g).performClick();
        until(() -> g.axis(0)[0] == factory && SettingActivity.pitchSeekBar.getProgress() == factory - 10, 10000);
    }

    @Test
    public void motorTargetAndModePerAxis() throws Exception {
        Activity menu = menu();
        StandInDevice.Gimbal g = dock.gimbal();
        SettingActivity s = (SettingActivity) enter(menu, com.velronor.home.R.a.c);
        until(() -> !((android.app.Dialog) field(SettingActivity.class, "loadingDialog")).isShowing(), 15000);
        s.findViewById(R.a.aQ).performClick();
        final SettingMotorActivity m = (SettingMotorActivity) host.follow(s);
        assertNotNull(m);
        until(() -> !isShowing(m), 10000);
        host.save(m);
        // roll to lock mode, then the pitch target by its bar
        SettingMotorActivity.rollLockBtn.setChecked(true);
        until(() -> g.mode(1) == 2, 5000);
        SettingMotorActivity.pitchSeekBar.setProgress(40);
        m.onStopTrackingTouch(SettingMotorActivity.pitchSeekBar);
        until(() -> g.target(0) == 60, 5000);
        assertEquals(60 + "°/s", ((TextView) m.findViewById(R.id.pitch_degree_text)).getText().toString());
        host.save(m);
        m.findViewById(R.id.back_btn).performClick();
        assertTrue(shadowOf(m).getResultIntent().getBooleanExtra("change", false));
    }

    private static boolean isShowing(SettingMotorActivity m) {
        return ((android.app.Dialog) field(SettingMotorActivity.class, "loadingDialog")).isShowing();
    }

    /** A screen's package-private static (its dialogs). */
    private static Object field(Class<?> type, String name) {
        try {
            java.lang.reflect.Field f = type.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void calibrationTakesTheSixSides() throws Exception {
        Activity menu = menu();
        StandInDevice.Gimbal g = dock.gimbal();
        menu.findViewById(com.velronor.home.R.a.d).performClick();
        host.settle();
        // the tip dialog's confirm button
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        final CalibrateActivity c = (CalibrateActivity) host.follow(menu);
        assertNotNull(c);
        host.save(c);
        int[][] sides = {{0, -1}, {0, 1}, {1, -1}, {1, 1}, {2, -1}, {2, 1}};
        for (int step = 0; step < 5; step++) {
            g.lay(sides[step][0], sides[step][1]);
            final int next = step + 1;
            until(() -> CalibrateActivity.calibStep == next, 10000);
        }
        g.lay(2, 1);
        until(() -> g.isCalibrated() && g.isRestarted(), 20000);
        until(() -> ((android.app.Dialog) field(CalibrateActivity.class, "saveDialog")).isShowing()
                && "Calibration done".equals(((TextView) field(CalibrateActivity.class, "saveText")).getText().toString()), 10000);
        host.save(c);
    }

    @Test
    public void firmwareOfAnotherMakeLeavesTheUpgradeOff() throws Exception {
        // a firmware file on the card whose header lacks the gimbal's marker
        java.io.File firmware = new java.io.File(Environment.getExternalStorageDirectory(), "MGS_V1.011_t6_20190110.3vast");
        java.nio.file.Files.write(firmware.toPath(), new byte[64]);
        Activity menu = menu();
        UpgradeActivity u = (UpgradeActivity) enter(menu, com.velronor.home.R.a.b);
        assertTrue(!u.isFinishing() && !u.findViewById(R.id.upgrade_button).isEnabled());
        firmware.delete();
    }

    @Test
    public void upgradeSendsTheFirmwareInPartsAndReportsFailureAndSuccess() throws Exception {
        Activity menu = menu();
        StandInDevice.Gimbal g = dock.gimbal();
        g.setSerial("GB22A0000042");
        final UpgradeActivity u = (UpgradeActivity) enter(menu, com.velronor.home.R.a.b);
        until(() -> text(u, R.id.sn_text).startsWith("GB22A0000042") && text(u, R.id.value_text).equals("1.009"), 10000);
        assertTrue(u.findViewById(R.id.upgrade_button).isEnabled());
        host.save(u);
        // a damaged transfer: the device refuses it and the app stops sending the header
        g.damageNextUpgrade();
        u.findViewById(R.id.upgrade_button).performClick();
        UpgradeActivity.warningDialog.findViewById(R.id.dialog_confirm).performClick();
        until(g::isUpgradeFailed, 20000);
        until(() -> UpgradeActivity.timer == null, 5000);
        // again, whole this time; confirm tapped twice: still one header every 2 s (the main looper
        // waits, so the app sends no data and the header repeats)
        java.util.function.LongSupplier headers = () -> g.getFrames().stream().filter(f -> (f[5] & 0xFF) == 0xE0 && (f[6] & 0xFF) == 0x93).count();
        u.findViewById(R.id.upgrade_button).performClick();
        UpgradeActivity.warningDialog.findViewById(R.id.dialog_confirm).performClick();
        UpgradeActivity.warningDialog.findViewById(R.id.dialog_confirm).performClick();
        Thread.sleep(1000);
        long before = headers.getAsLong();
        Thread.sleep(2000);
        assertEquals(before + 1, headers.getAsLong());
        until(() -> UpgradeActivity.successDialog.isShowing(), 30000);
        until(g::isUpgraded, 5000);
        assertEquals(750, g.firmwareBytes());
        host.save(u);
        // the user closes the success dialog: the screen ends and no header goes out any more
        host.tap(UpgradeActivity.successDialog.getWindow().getDecorView(), R.id.dialog_cancel);
        assertTrue(u.isFinishing());
        before = headers.getAsLong();
        Thread.sleep(2500);
        assertEquals(before, headers.getAsLong());
    }
}
