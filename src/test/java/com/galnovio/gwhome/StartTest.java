package com.galnovio.gwhome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.LinearLayout;

import com.galnovio.wonderfiedock.gui.DockAddActivity;
import com.galnovio.wonderfiedock.gui.DockListActivity;
import com.galnovio.wonderfiedock.gui.DockManageActivity;
import com.galnovio.wonderfiedock.gui.DockSwitchActivity;
import com.galnovio.wonderfiedock.model.DockManager;
import com.torrodor.util.ProductPrefs;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stubdevice.StandInDevice;

/** The program's start, as the host runs it: launch screen, then the dock screens. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    /**
     * JUnit makes a new test-class instance for each test, so each test gets its own Host and a
     * grant flag changed in one test never reaches another.
     */
    private final Host host = new Host();

    @Test
    public void grantedLaunchOpensTheDockListInHomeMode() throws Exception {
        // The grant flag is left at its default here, while the refused-storage test below sets it
        // false to take the other path.
        Activity launch = host.launch(MainActivity.class, new Intent(Intent.ACTION_MAIN));
        // follow returns the activity the launch screen started, so finishing the launch screen
        // and opening the list are checked as one step.
        Activity list = host.follow(launch);
        assertTrue(list instanceof DockListActivity);
        assertTrue(launch.isFinishing());
        // categories and docks come from the asset "dock"; home mode hides the back button
        String text = Host.visibleText(list.getWindow().getDecorView());
        // The newline-joined text fixes the order: the Gimbals heading, its docks Gimbal and
        // FieBot, then the Selfie sticks heading.
        assertTrue(text, text.contains("Gimbals\nGimbal\nFieBot\nSelfie sticks"));
        assertEquals(View.GONE, list.findViewById(com.galnovio.wonderfiebasic.R.id.title_back).getVisibility());
    }

    @Test
    public void aNewerReleaseIsOfferedOnTheDockListTheLauncherOpens() throws Exception {
        // The server is started inside the test and stopped in finally, so a failed assertion does
        // not leave it running for later tests.
        stubserver.Server server = Host.startServer();
        try {
            // A release numbered 99 with kind 2 is seeded; the plumbing tests show that kind 2
            // gives a cancelable offer.
            Host.admin("/admin/release", "version", "99", "displayVersion", "9.9", "versionInfo", "faster", "kind", "2");
            Activity list = host.follow(host.launch(MainActivity.class, new Intent(Intent.ACTION_MAIN)));
            assertTrue(list instanceof DockListActivity);
            // The newest dialog is the update offer; its text must carry the display version and
            // the release notes seeded above.
            String text = Host.visibleText(ShadowDialog.getLatestDialog().getWindow().getDecorView());
            assertTrue(text, text.contains("9.9") && text.contains("faster"));
        } finally {
            server.stop();
        }
    }

    @Test
    public void widgetAppButtonStartsTheLauncherScreen() throws Exception {
        android.app.Application app = RuntimeEnvironment.getApplication();
        // onReceive is called directly with the widget's go-to-main action, so no broadcast
        // dispatch is involved; the activity it starts is recorded on the application's shadow.
        new com.galnovio.wonderfie.appwidget.AppWidgetProvider_book().onReceive(app, new Intent("com.galnovio.album.gotomain"));
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        // the launch screen's startup work, then the dock list
        Activity launch = host.launch(MainActivity.class, started);
        assertTrue(host.follow(launch) instanceof DockListActivity);
    }

    @Test
    public void refusedStorageShowsTheRetryDialogAndCancelEnds() {
        // Set before launch so the permission request made while the launch screen starts is
        // refused.
        host.grant = false;
        Activity launch = host.launch(MainActivity.class, new Intent(Intent.ACTION_MAIN));
        // The retry prompt is read as an AlertDialog so its negative button can be found; a
        // missing dialog fails at the null check.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        assertFalse(launch.isFinishing());
        // The negative button closes the prompt; settle runs the posted work so the launch screen
        // is finishing before the check.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        host.settle();
        assertTrue(launch.isFinishing());
    }

    @Test
    public void myDocksRowKeepsPickedDocksAndLongPressDeletes() {
        // The list is launched directly, skipping the launch screen, so no version check or
        // permission prompt comes first.
        DockListActivity list = (DockListActivity) host.launch(DockListActivity.class, new Intent());
        LinearLayout categories = list.findViewById(com.galnovio.wonderfiedock.R.a.f);
        // Child 0 of the categories is the Gimbals category, and child 1 inside it is the FieBot
        // dock, as the saved key "fiebot" confirms.
        LinearLayout gimbals = ((View) categories.getChildAt(0)).findViewById(com.galnovio.wonderfiedock.R.a.h);
        gimbals.getChildAt(1).performClick();
        assertTrue(DockManager.getInstance().getMyModels().contains("fiebot"));

        // A second launch builds the screen afresh, so the saved-docks row reflects the pick made
        // above.
        Activity again = host.launch(DockListActivity.class, new Intent());
        LinearLayout mine = again.findViewById(com.galnovio.wonderfiedock.R.a.i);
        assertEquals(View.VISIBLE, again.findViewById(com.galnovio.wonderfiedock.R.a.j).getVisibility());
        // a spacer, then one view for each saved dock
        assertEquals(2, mine.getChildCount());
        // Child 1 is the one saved dock; item 0 of the long-press menu is the delete, as the empty
        // list afterwards proves.
        mine.getChildAt(1).performLongClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(dialog).clickOnItem(0);
        host.settle();
        assertTrue(DockManager.getInstance().getMyModels().isEmpty());
        assertEquals(View.GONE, again.findViewById(com.galnovio.wonderfiedock.R.a.j).getVisibility());
    }

    @Test
    public void aSingleDockIsLaunchedWithoutTheList() {
        Activity list = host.launch(DockListActivity.class, new Intent());
        // getKeyList hands back the manager's own list, so changing it changes what showDockList
        // sees; the copy is kept to restore it.
        java.util.List<String> keys = DockManager.getInstance().getKeyList();
        java.util.List<String> all = new java.util.ArrayList<>(keys);
        try {
            // a product with one dock only (the list is the manager's own, as its callers use it)
            keys.retainAll(java.util.Collections.singletonList("shutter"));
            // With "shutter" as the only key, showDockList starts that dock's screen directly
            // instead of showing a list.
            DockManager.getInstance().showDockList((com.galnovio.wonderfie.gui.BaseActivity) list);
            assertEquals("com.torrodor.shutter.Main", shadowOf(list).getNextStartedActivity().getComponent().getClassName());
        } finally {
            // Restores the keys in place, even after a failed assertion, so later code using the
            // same singleton sees every dock again.
            keys.clear();
            keys.addAll(all);
        }
    }

    @Test
    public void switchListShowsEveryDockAndConfirmSavesTheShownOne() {
        DockSwitchActivity screen = (DockSwitchActivity) host.launch(DockSwitchActivity.class, new Intent());
        androidx.viewpager.widget.ViewPager pager = screen.findViewById(com.galnovio.wonderfiedock.R.a.r);
        // One page for each of the four docks in the asset.
        assertEquals(4, pager.getAdapter().getCount());
        // Page 1 is the second dock, FieBot; the confirm button saves the dock on the shown page.
        pager.setCurrentItem(1);
        screen.findViewById(com.galnovio.wonderfiedock.R.a.a).performClick();
        assertEquals("fiebot", DockManager.getInstance().getMyModels().get(0));
        // the dock's class is started: Connect, for a FieBot dock
        assertEquals("com.torrodor.device.Connect", shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void addPageSavesADockAndManagePageDeletesIt() {
        Activity add = host.launch(DockAddActivity.class, new Intent());
        GridView grid = add.findViewById(com.galnovio.wonderfiedock.R.a.c);
        assertEquals(4, grid.getAdapter().getCount());
        // Position 2 and id 2 pick the third dock, "stick"; the item click both saves it and
        // finishes the add screen.
        grid.performItemClick(grid.getAdapter().getView(2, null, grid), 2, 2);
        assertTrue(add.isFinishing());
        assertEquals("stick", DockManager.getInstance().getMyModels().get(0));

        Activity manage = host.launch(DockManageActivity.class, new Intent());
        LinearLayout rows = manage.findViewById(com.galnovio.wonderfiedock.R.a.f);
        // The manage screen lists one row per saved dock, so the single pick gives a single row.
        assertEquals(1, rows.getChildCount());
        // The row's button deletes that dock; the saved list empties and the screen shows the view
        // checked next.
        rows.getChildAt(0).findViewById(com.galnovio.wonderfiedock.R.a.n).performClick();
        assertTrue(DockManager.getInstance().getMyModels().isEmpty());
        assertEquals(View.VISIBLE, manage.findViewById(com.galnovio.wonderfiedock.R.a.p).getVisibility());
    }

    @Test
    public void dockListConnectsTheOneKnownDockItHears() {
        Context app = RuntimeEnvironment.getApplication();
        // Both the BLE feature and an enabled adapter are needed before the list screen can scan.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()).setEnabled(true);
        // a new process: the built-in dock names, not those of an earlier pick
        ProductPrefs.setDeviceList(null);
        DockManager.getInstance().addMyModel("gimbal");
        StandInDevice gimbal = StandInDevice.dock("Gimbal-Dock", "11:22:33:44:77:01");
        StandInDevice fiebot = StandInDevice.dock("FieBot-Dock", "11:22:33:44:77:02");
        gimbal.startAdvertising();
        fiebot.startAdvertising();
        // two known docks heard in the 3 s scan: the user picks
        Activity list = host.launch(DockListActivity.class, new Intent());
        // Running the main looper for 3 s lets the scan window end so its result is acted on
        // before the check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // Two known docks were heard, so nothing is started and the choice is left to the user.
        assertNull(shadowOf(list).getNextStartedActivity());

        fiebot.stopAdvertising();
        // With only the gimbal advertising, a fresh list screen scans again; one known dock heard
        // means Connect is started and "Gimbal" is stored as the chosen product.
        list = host.launch(DockListActivity.class, new Intent());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals("com.torrodor.device.Connect", shadowOf(list).getNextStartedActivity().getComponent().getClassName());
        assertEquals("Gimbal", ProductPrefs.getChoiceProduct(list));
    }
}
