/*
 * Exercises the photo browser, its full-screen gallery and the photo picker under Robolectric,
 * against three images that takePhotos puts into the shared media store. Each test starts with an
 * emptied album cache and storage granted. It launches an activity through Host, clicks views, and
 * lets host.settle run pending work before reading view text or counts. The thumbnails helpers
 * walk the view tree for grid cells, albumList opens the album drop-down and returns its text, and
 * mediaRows counts the rows the media provider still holds after a delete.
 */
package com.galnovio.wonderfie.photo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Message;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;

import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.galnovio.gwhome.Host;
import com.galnovio.pictureselector.R;
import com.galnovio.wonderfie.photo.gui.PhotoActivity;
import com.galnovio.wonderfie.photo.gui.PhotoGalleryActivity;
import com.galnovio.wonderfie.photo.gui.PhotoSelectActivity;
import com.galnovio.wonderfie.photo.gui.PhotoSelectFragment;
import com.galnovio.wonderfie.photo.object.AlbumLoader;
import com.galnovio.wonderfie.util.MessageHandler;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersBaseAdapter;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersBaseAdapterWrapper;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The photo browser and picker on photos made here: two in DCIM/Camera taken the same day, one in
 * DCIM/Trip taken years before. PhotoActivity is started as the shutter camera's gallery button
 * starts it (ActivityNavigator.createPhotoIntent: a plain intent for PhotoActivity).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PhotoTest {
    /**
     * JUnit builds a new test object for each test method, so each test gets its own Host for its
     * launch, follow, settle and save calls.
     */
    private final Host host = new Host();
    /**
     * takePhotos sets these; tests compare them with returned paths and check whether a delete
     * removed them from disk.
     */
    private File older, newer, trip;

    @Before
    public void freshProcessWithStorageGranted() {
        // a new process holds no album list yet; the launcher has been granted storage
        AlbumLoader.clearCache();
        // Granted here for every test; the empty-album test revokes it later to cover the refused
        // case.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    private void takePhotos() throws Exception {
        // The folder under DCIM sets each photo's album, so the asserted album names are Camera
        // and Trip.
        String dcim = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getPath();
        // Calendar months count from zero, so these are 14 November 2023 at 10:00 and 11:00 local
        // time and 13 September 2020 at 12:00; the two Camera photos share one day, and IMG_2 is
        // the newer by an hour.
        older = Host.addPhoto(dcim + "/Camera/IMG_1.jpg", at(2023, 10, 14, 10), Color.RED);
        newer = Host.addPhoto(dcim + "/Camera/IMG_2.jpg", at(2023, 10, 14, 11), Color.GREEN);
        trip = Host.addPhoto(dcim + "/Trip/IMG_3.jpg", at(2020, 8, 13, 12), Color.BLUE);
    }

    /**
     * Local-time epoch milliseconds. set(...) leaves the millisecond field as the current instant
     * had it, which moves the result by under a second and keeps the hour order of the photos.
     */
    private static long at(int year, int month, int day, int hour) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(year, month, day, hour, 0, 0);
        return calendar.getTimeInMillis();
    }

    private Activity openBrowser() {
        return host.launch(PhotoActivity.class, new Intent(RuntimeEnvironment.getApplication(), PhotoActivity.class));
    }

    /** The thumbnails the grid shows, in grid order. */
    private static List<View> thumbnails(View view, List<View> found) {
        // Pre-order walk, so views are collected in layout-tree order, which for a grid's children
        // is its cell order; views with id R.c.j are kept only when VISIBLE.
        if (view.getId() == R.c.j && view.getVisibility() == View.VISIBLE) {
            found.add(view);
        }
        // Recurses into every child of each ViewGroup; other views end the branch.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                thumbnails(((ViewGroup) view).getChildAt(i), found);
            }
        }
        return found;
    }

    private static List<View> thumbnails(Activity activity) {
        // Starts at R.c.i, the view the tests cast to GridView, so only cells the grid has
        // currently laid out are counted.
        return thumbnails(activity.findViewById(R.c.i), new ArrayList<View>());
    }

    private String albumList(Activity browser) {
        // Clicks R.b.m from the wonderfiebasic resources and settles, then requires R.c.t to be
        // visible before returning R.c.z's text, one line per row, for example "All
        // photos(3)\nCamera(2)\nTrip(1)\n".
        browser.findViewById(com.galnovio.wonderfiebasic.R.b.m).performClick();
        host.settle();
        assertEquals(View.VISIBLE, browser.findViewById(R.c.t).getVisibility());
        return Host.visibleText(browser.findViewById(R.c.z));
    }

    private int mediaRows() {
        // Only the DATA column is needed to count rows; a delete that removes the file but leaves
        // its row would keep this at 3.
        Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    @Test
    public void albumsAreListedByFolderWithCounts() throws Exception {
        takePhotos();
        Activity browser = openBrowser();
        assertTrue(Host.visibleText(browser.getWindow().getDecorView()).contains("All photos"));
        // The aggregate row counts all three photos, then there is one row per folder: Camera with
        // IMG_1 and IMG_2, Trip with IMG_3.
        assertEquals("All photos(3)\nCamera(2)\nTrip(1)\n", albumList(browser));
        host.save(browser);
    }

    @Test
    public void albumPhotosAreSectionedByDateAndTheColumnCountSwitches() throws Exception {
        takePhotos();
        Activity browser = openBrowser();
        GridView grid = browser.findViewById(R.c.i);
        // newest first: one section for the Camera day, one for the trip
        StickyGridHeadersBaseAdapter sections = ((StickyGridHeadersBaseAdapterWrapper) grid.getAdapter()).getWrappedAdapter();
        assertEquals(2, sections.getNumHeaders());
        // Header 0 is the 2023 Camera day with two photos and header 1 is the 2020 trip; the "1
        // photos" wording is what the header shows.
        assertTrue(Host.visibleText(sections.getHeaderView(0, null, grid)).endsWith("2 photos\n"));
        assertTrue(Host.visibleText(sections.getHeaderView(1, null, grid)).endsWith("1 photos\n"));
        assertEquals(3, thumbnails(browser).size());
        assertEquals(4, grid.getNumColumns());
        host.save(browser);

        // the date button opens the jump list: years, then each day's header
        ViewGroup buttons = browser.findViewById(com.galnovio.wonderfiebasic.R.b.o);
        // Child 2 of R.b.o opens the jump list R.c.x. The (?s) flag lets . match newlines, so the
        // check only needs 2023 to appear somewhere before 2020.
        buttons.getChildAt(2).performClick();
        host.settle();
        assertEquals(View.VISIBLE, browser.findViewById(R.c.x).getVisibility());
        String days = Host.visibleText(browser.findViewById(R.c.h));
        assertTrue(days, days.matches("(?s)2023.*2020.*"));
        host.save(browser);

        // the title bar's first button cycles 4 -> 6 columns and keeps the choice
        buttons.getChildAt(0).performClick();
        host.settle();
        assertEquals(6, grid.getNumColumns());
        assertEquals(6, browser.getSharedPreferences("data", Context.MODE_PRIVATE).getInt("photolist_display_cols", 0));

        // picking the Trip album shows its one photo under its date
        albumList(browser);
        ListView albums = browser.findViewById(R.c.z);
        // Row 2 is Trip, in the order asserted in albumsAreListedByFolderWithCounts; getChildAt(2)
        // needs all three rows laid out.
        albums.performItemClick(albums.getChildAt(2), 2, 0);
        host.settle();
        assertEquals("Trip", ((android.widget.TextView) browser.findViewById(com.galnovio.wonderfiebasic.R.b.E)).getText().toString());
        assertEquals(1, sections.getNumHeaders());
        assertEquals(1, sections.getCountForHeader(0));
        assertEquals(1, thumbnails(browser).size());
        host.save(browser);
    }

    @Test
    public void aTapOpensTheGalleryToSwipeShareEditAndDelete() throws Exception {
        takePhotos();
        Activity browser = openBrowser();
        // Newest first, so cell 0 is IMG_2 and the gallery opens at "1/3".
        thumbnails(browser).get(0).performClick();
        Activity gallery = host.follow(browser);
        assertTrue(gallery instanceof PhotoGalleryActivity);
        assertTrue(Host.visibleText(gallery.getWindow().getDecorView()).contains("1/3"));

        // swipe to the second photo of "All photos"
        ViewPager pager = gallery.findViewById(R.id.photo_gallery_pager);
        // Jumps without smooth scrolling to item 1, IMG_1 (older), the photo the share, edit and
        // delete checks below expect.
        pager.setCurrentItem(1, false);
        host.settle();
        assertTrue(Host.visibleText(gallery.getWindow().getDecorView()).contains("2/3"));
        host.save(gallery);

        gallery.findViewById(R.id.photo_gallery_share).performClick();
        // getNextStartedActivity removes the intent it returns, so the edit check below sees only
        // the edit intent.
        Intent chooser = shadowOf(gallery).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(Uri.fromFile(older), send.getParcelableExtra(Intent.EXTRA_STREAM));

        gallery.findViewById(R.id.photo_gallery_edit).performClick();
        Intent edit = shadowOf(gallery).getNextStartedActivity();
        assertEquals("com.galnovio.wonderfie.gui.EditActivity", edit.getComponent().getClassName());
        assertEquals(older.getPath(), edit.getStringExtra("filepath"));

        // Delete asks for confirmation first. After the primary button, item 1 of 3 is gone, so
        // the pager shows its new item 1 of 2, the trip photo, as "2/2".
        gallery.findViewById(R.id.photo_gallery_delete).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        confirm.findViewById(com.galnovio.wonderfiebasic.R.id.confirm_button_primary).performClick();
        host.settle();
        assertFalse(older.exists());
        assertEquals(2, mediaRows());
        assertTrue(Host.visibleText(gallery.getWindow().getDecorView()).contains("2/2"));
        // the browser behind reloads on the refresh the delete sends
        assertEquals(2, thumbnails(browser).size());
        host.save(gallery);
    }

    @Test
    public void pickModeReturnsThePathOrForwardsItToTheTarget() throws Exception {
        takePhotos();
        Activity picker = host.launch(PhotoSelectActivity.class, new Intent());
        host.save(picker);
        // Cell 2 is IMG_3, the oldest. With no extras the picker finishes at once and returns the
        // path under "filepath".
        thumbnails(picker).get(2).performClick();
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        assertEquals(trip.getPath(), shadowOf(picker).getResultIntent().getStringExtra("filepath"));

        // as the portrait page opens it: the pick goes on to the cut-out editor
        Intent forward = new Intent()
                .putExtra("TargetActivity", "com.galnovio.wonderfie.gui.GrabCutActivity")
                .putExtra("UseFor", "ChangeBackground");
        // With TargetActivity set, the pick starts that class by name, copies UseFor, and passes
        // the picked path; cell 0 here is IMG_2.
        Activity forwarding = host.launch(PhotoSelectActivity.class, forward);
        thumbnails(forwarding).get(0).performClick();
        Intent next = shadowOf(forwarding).getNextStartedActivity();
        assertEquals("com.galnovio.wonderfie.gui.GrabCutActivity", next.getComponent().getClassName());
        assertEquals(newer.getPath(), next.getStringExtra("filepath"));
        assertEquals("ChangeBackground", next.getStringExtra("UseFor"));
    }

    @Test
    public void multiPickAsTheBookMakerUsesIt() throws Exception {
        takePhotos();
        // With the book maker's TargetActivity, the picker stays open and reports each pick to the
        // listener instead of finishing. The fragment is looked up by its "photoselect" tag.
        FragmentActivity picker = (FragmentActivity) host.launch(PhotoSelectActivity.class,
                new Intent().putExtra("TargetActivity", "com.galnovio.wonderfie.book.gui.FreeCombMagMainActivity"));
        PhotoSelectFragment fragment = (PhotoSelectFragment) picker.getSupportFragmentManager().findFragmentByTag("photoselect");
        // the book's photo page keeps each picked photo and drops the ones deleted here
        final List<String> picked = new ArrayList<>();
        fragment.setPickListener(new PhotoSelectFragment.PhotoPickListener() {
            @Override
            public void onPhotoPicked(android.graphics.Bitmap thumbnail, String path) {
                picked.add(path);
            }
        });
        fragment.setResultListener(new MessageHandler() {
            @Override
            @SuppressWarnings("unchecked")
            public void handle(Message msg) {
                // msg.obj carries the paths deleted in the picker, so removing them keeps picked
                // in step with the files on disk.
                picked.removeAll((List<String>) msg.obj);
            }
        });
        // One click per cell adds each of the three paths once.
        for (View thumbnail : thumbnails(picker)) {
            thumbnail.performClick();
        }
        assertFalse(picker.isFinishing());
        assertEquals(3, picked.size());

        // a long press selects, the selection bar deletes
        thumbnails(picker).get(2).performLongClick();
        host.settle();
        assertTrue(fragment.isTitleBarShown());
        assertTrue(Host.visibleText(picker.getWindow().getDecorView()).contains("1 selected"));
        host.save(picker);
        // Clicking view 101 and confirming deletes IMG_3; the result listener then drops its path,
        // leaving two picks and two cells.
        picker.findViewById(101).performClick();
        ShadowDialog.getLatestDialog().findViewById(com.galnovio.wonderfiebasic.R.id.confirm_button_primary).performClick();
        host.settle();
        assertFalse(trip.exists());
        assertEquals(2, picked.size());
        assertFalse(picked.contains(trip.getPath()));
        assertEquals(2, thumbnails(picker).size());
    }

    @Test
    public void noPhotosOrNoPermissionShowAnEmptyAlbum() throws Exception {
        // takePhotos has not run yet, so the store is empty and the album list has only the
        // zero-count aggregate row.
        Activity empty = openBrowser();
        assertEquals(0, thumbnails(empty).size());
        assertEquals("All photos(0)\n", albumList(empty));
        host.save(empty);

        takePhotos();
        // The photos now exist, but with storage denied and the cache cleared again, the fresh
        // browser still lists none.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        AlbumLoader.clearCache();
        Activity refused = openBrowser();
        assertEquals(0, thumbnails(refused).size());
        assertEquals("All photos(0)\n", albumList(refused));
        // The refused case asserts that the browser started no activity.
        assertNull(shadowOf(refused).getNextStartedActivity());
    }
}
