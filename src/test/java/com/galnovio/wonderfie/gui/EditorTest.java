/*
 * Exercises the photo editing screens under Robolectric on a generated portrait. Before each test,
 * a JPEG with a skin-coloured oval on a blue field is written into the camera folder. Tests reach
 * the editors as a user does (browser, viewer, then an edit or cut-out button) or launch them
 * directly with a file path. Pixels are sampled at fractional positions with pixel and compared by
 * summed RGB with brightness. The centre (0.5, 0.5) stands for the face and (0.05, 0.05) for the
 * background. Results pass between screens through host.follow and host.deliverResult, and some
 * checks read private fields by reflection.
 */
package com.galnovio.wonderfie.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import com.galnovio.gwhome.Host;
import com.galnovio.wonderfie.photo.gui.PhotoActivity;
import com.galnovio.wonderfie.photo.gui.PhotoGalleryActivity;
import com.galnovio.wonderfie.photo.gui.PhotoPreviewActivity;
import com.galnovio.wonderfie.photo.object.AlbumLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The photo editors on a photo made here: a skin-toned face on a blue background, opened from the
 * photo browser as a user does (browser, viewer, "edit" or "cut out"), and from the camera. The
 * native routines run as the plain Java stand-ins of stubs/native.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class EditorTest {
    /**
     * Fully opaque (alpha ff). Its channels are red 224, green 160 and blue 128, so brightness
     * gives 512 and red exceeds blue.
     */
    static final int SKIN = 0xffe0a080;
    /**
     * Fully opaque, with channels red 32, green 80 and blue 192, so brightness gives 304 and blue
     * dominates. This is the colour the face is compared against everywhere.
     */
    static final int SKY = 0xff2050c0;
    private final Host host = new Host();
    /**
     * Rewritten before every test. Later tests decode it again with before to compare against.
     */
    private File photo;

    @Before
    public void aPortraitInTheLibrary() throws Exception {
        AlbumLoader.clearCache();
        // Both permissions are granted before any screen opens, so the storage writes and the
        // camera test pass the app's permission checks.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA);
        String dcim = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getPath();
        // Added with the current time and the sky colour. The drawn portrait below then overwrites
        // the file's content.
        photo = Host.addPhoto(dcim + "/Camera/IMG_1.jpg", System.currentTimeMillis(), SKY);
        // the face: a skin oval in the middle of the sky
        Bitmap bmp = Bitmap.createBitmap(120, 160, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(SKY);
        Paint paint = new Paint();
        paint.setColor(SKIN);
        // The oval spans x 30 to 90 and y 30 to 130 in the 120 by 160 picture. The centre pixel
        // (60, 80) lies inside it, and the corner sample (6, 8) lies outside.
        new Canvas(bmp).drawOval(30, 30, 90, 130, paint);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // JPEG at quality 95 is lossy, so decoded pixels are close to, not equal to, SKIN and
            // SKY. The tests therefore compare against the decoded source or allow a margin.
            bmp.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
    }

    /** The photo viewer as the browser opens it on a tap, then one of its buttons followed. */
    private Activity fromViewer(int button) throws Exception {
        Activity browser = host.launch(PhotoActivity.class, new Intent(RuntimeEnvironment.getApplication(), PhotoActivity.class));
        // Clicks the first view found with that id anywhere in the browser's window.
        views(browser.getWindow().getDecorView(), com.galnovio.pictureselector.R.c.j, new ArrayList<View>()).get(0).performClick();
        Activity viewer = host.follow(browser);
        assertTrue(viewer instanceof PhotoGalleryActivity);
        viewer.findViewById(button).performClick();
        // host.settle runs after the follow, so the editor's loading has run before the caller
        // checks its fields.
        Activity editor = host.follow(viewer);
        host.settle();
        return editor;
    }

    static List<View> views(View view, int id, List<View> found) {
        // The root itself is tested too, and the walk is depth first in child order, so index 0 is
        // the first match in layout order. With View.NO_ID it collects every view without an id.
        if (view.getId() == id) {
            found.add(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                views(((ViewGroup) view).getChildAt(i), id, found);
            }
        }
        return found;
    }

    static int pixel(Bitmap bmp, float fx, float fy) {
        // The fractions are scaled and truncated. For example, 0.05 on a width of 120 gives 6. A
        // fraction of 1 would point one past the edge and make getPixel throw.
        return bmp.getPixel((int) (bmp.getWidth() * fx), (int) (bmp.getHeight() * fy));
    }

    static Bitmap before(File file) {
        // Decodes the file as it is on disk now, so it shows the written portrait, not the colour
        // given to addPhoto.
        return BitmapFactory.decodeFile(file.getPath());
    }

    static int brightness(int c) {
        // Ranges from 0 to 765 and ignores alpha.
        return Color.red(c) + Color.green(c) + Color.blue(c);
    }

    @Test
    public void editorPresetsToneTheFaceAndSaveOpensThePreview() throws Exception {
        EditActivity editor = (EditActivity) fromViewer(com.galnovio.pictureselector.R.id.photo_gallery_edit);
        assertEquals(photo.getPath(), editor.filePath);
        // loading is over: the face was found, the scan overlay is gone
        assertTrue(editor.faceDetected);
        assertNull(editor.scanView);
        host.save(editor);
        // Kept before any preset is applied, so the comparisons below measure the preset's effect.
        Bitmap before = editor.sourceBitmap;
        int face = pixel(before, 0.5f, 0.5f);

        editor.findViewById(com.galnovio.wonderfiegraph.R.c.d).performClick();
        host.settle();
        ViewGroup panel = editor.findViewById(com.galnovio.wonderfiegraph.R.c.as);
        // The tag is compared with equals, so it must be the Integer 4; the String "4" would not
        // match.
        panel.findViewWithTag(Integer.valueOf(4)).performClick();
        host.settle();
        // These are the slider levels the preset is expected to set.
        assertEquals(30, editor.whitenLevel);
        assertEquals(60, editor.slimmingLevel);
        Bitmap toned = editor.beautyBitmap;
        assertNotNull(toned);
        assertTrue(brightness(pixel(toned, 0.5f, 0.5f)) > brightness(face));
        // the sky is no skin: left as it was
        assertEquals(pixel(before, 0.05f, 0.05f), pixel(toned, 0.05f, 0.05f));
        host.save(editor);

        shadowOf(editor).clickMenuItem(com.galnovio.wonderfiegraph.R.c.a);
        host.settle();
        Activity preview = host.follow(editor);
        assertTrue(preview instanceof PhotoPreviewActivity);
        String saved = preview.getIntent().getStringExtra("filepath");
        // The saved copy is a PNG even though the source is a JPEG.
        assertTrue(saved, saved.endsWith(".png"));
        Bitmap png = BitmapFactory.decodeFile(saved);
        // The saved width must equal the toned bitmap's width, so the save is not scaled.
        assertEquals(toned.getWidth(), png.getWidth());
        host.save(preview);
    }

    /** The editor opened from the viewer, loaded, with the tab tapped. */
    private EditActivity editorOnTab(int tab) throws Exception {
        EditActivity editor = (EditActivity) fromViewer(com.galnovio.pictureselector.R.id.photo_gallery_edit);
        editor.findViewById(tab).performClick();
        host.settle();
        return editor;
    }

    /** The colour and filter stage the editor shows on top of the beauty pass. */
    private static Bitmap filtered(EditActivity editor) {
        // Read by reflection because the field is private. It is null when no colour or filter
        // stage is active, as the reset check in colourRowsShiftBrightnessAndSaturation relies on.
        return org.robolectric.util.ReflectionHelpers.getField(editor, "filteredBitmap");
    }

    private static ViewGroup panel(Activity editor) {
        return editor.findViewById(com.galnovio.wonderfiegraph.R.c.as);
    }

    private void slide(EditActivity editor, SeekBar bar, int value) {
        // setProgress reports only onProgressChanged, with fromUser false, and never
        // onStopTrackingTouch. So the editor's handler is called directly, as a finished drag
        // would call it.
        bar.setProgress(value);
        editor.onStopTrackingTouch(bar);
        host.settle();
    }

    @Test
    public void whitenAndSmoothSlidersWorkOnTheSkinOnly() throws Exception {
        EditActivity editor = editorOnTab(com.galnovio.wonderfiegraph.R.c.I);
        int face = pixel(editor.sourceBitmap, 0.5f, 0.5f);
        slide(editor, (SeekBar) panel(editor).findViewWithTag("Whiten"), 80);
        assertEquals(80, editor.whitenLevel);
        // Requires a gain of more than 60 in summed RGB at the face. Against the drawn skin's 512,
        // the result must exceed 572.
        assertTrue(brightness(pixel(editor.beautyBitmap, 0.5f, 0.5f)) > brightness(face) + 60);
        // The background must again match the source exactly, so whitening is limited to skin.
        assertEquals(pixel(editor.sourceBitmap, 0.05f, 0.05f), pixel(editor.beautyBitmap, 0.05f, 0.05f));

        editor.findViewById(com.galnovio.wonderfiegraph.R.c.f).performClick();
        host.settle();
        slide(editor, (SeekBar) panel(editor).findViewWithTag("Blur"), 100);
        // The blur level is only checked to be stored and a beauty bitmap to exist, not compared
        // pixel by pixel.
        assertEquals(100, editor.blurLevel);
        assertNotNull(editor.beautyBitmap);
        host.save(editor);
    }

    @Test
    public void acneSlimAndEnlargeNeedTheFaceAndChangeIt() throws Exception {
        EditActivity editor = editorOnTab(com.galnovio.wonderfiegraph.R.c.D);
        Bitmap source = editor.sourceBitmap;
        slide(editor, (SeekBar) panel(editor).findViewWithTag("Slimming"), 100);
        // the cheeks are pulled in: the face's left edge shows sky now
        int row = source.getHeight() / 2;
        // (int) (120 * 0.27) = (int) 32.4 = 32, two pixels inside the oval's left edge at x 30. In
        // the source that pixel is skin, with red above blue.
        int edge = (int) (source.getWidth() * 0.27f);
        // The second alternative covers a source in which that pixel is already bluer than red.
        // For the drawn photo it is false, so the slimmed pixel itself must have turned bluer than
        // red.
        assertTrue(Color.blue(editor.beautyBitmap.getPixel(edge, row)) > Color.red(editor.beautyBitmap.getPixel(edge, row))
                || Color.red(source.getPixel(edge, row)) < Color.blue(source.getPixel(edge, row)));
        assertNotEquals(0, editor.slimmingLevel);

        editor.findViewById(com.galnovio.wonderfiegraph.R.c.q).performClick();
        host.settle();
        slide(editor, (SeekBar) panel(editor).findViewWithTag("Enlarger"), 100);
        assertEquals(100, editor.enlargerLevel);
        editor.findViewById(com.galnovio.wonderfiegraph.R.c.c).performClick();
        host.settle();
        slide(editor, (SeekBar) panel(editor).findViewWithTag("Acne"), 100);
        assertEquals(100, editor.acneLevel);
        host.save(editor);
    }

    @Test
    public void colourRowsShiftBrightnessAndSaturation() throws Exception {
        EditActivity editor = editorOnTab(com.galnovio.wonderfiegraph.R.c.E);
        int sky = pixel(editor.sourceBitmap, 0.05f, 0.05f);
        // Each colour row is a group whose second child is the slider. Row 0 is brightness and row
        // 2 is saturation.
        SeekBar lum = (SeekBar) ((ViewGroup) panel(editor).getChildAt(0)).getChildAt(1);
        slide(editor, lum, 187);
        assertNotNull(filtered(editor));
        // A gain of more than 120 in summed RGB on the background. From the sky's 304, the result
        // must exceed 424.
        assertTrue(brightness(pixel(filtered(editor), 0.05f, 0.05f)) > brightness(sky) + 120);
        SeekBar sat = (SeekBar) ((ViewGroup) panel(editor).getChildAt(2)).getChildAt(1);
        slide(editor, sat, 0);
        int gray = pixel(filtered(editor), 0.05f, 0.05f);
        // Red and blue must end within 8 of each other, where the sky starts 160 apart (32 against
        // 192).
        assertTrue(Math.abs(Color.red(gray) - Color.blue(gray)) < 8);
        host.save(editor);
        // the reset button puts all four back: no filter stage left
        editor.findViewById(com.galnovio.wonderfiegraph.R.c.aW).performClick();
        host.settle();
        assertNull(filtered(editor));
        // brightness at 12, then a preset: its pass closes the progress dialog
        slide(editor, lum, 12);
        editor.findViewById(com.galnovio.wonderfiegraph.R.c.d).performClick();
        host.settle();
        panel(editor).findViewWithTag(Integer.valueOf(4)).performClick();
        host.settle();
        // The dialog is the latest one shown, and it must be closed once the preset's pass has
        // finished.
        assertTrue(!org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void filterStripRendersEachListedFilter() throws Exception {
        EditActivity editor = editorOnTab(com.galnovio.wonderfiegraph.R.c.t);
        ViewGroup strip = (ViewGroup) ((ViewGroup) panel(editor).getChildAt(0)).getChildAt(0);
        // One cell per filter type that EffectFilters lists, so adding or removing a type changes
        // the expected count.
        assertEquals(com.galnovio.graphlibray.effect.EffectFilters.getFilterTypes().size(), strip.getChildCount());
        View original = strip.getChildAt(0);
        assertEquals(com.galnovio.graphlibray.effect.filter.FilterType.Original, original.getTag());
        // The first child of the Original cell is expected to be visible; other cells are not
        // checked.
        assertEquals(View.VISIBLE, ((ViewGroup) original).getChildAt(0).getVisibility());
        android.graphics.drawable.BitmapDrawable thumb = (android.graphics.drawable.BitmapDrawable)
                ((android.widget.ImageView) ((ViewGroup) original).getChildAt(1)).getDrawable();
        // Original: the face as it is, in the middle of the thumbnail
        int centre = thumb.getBitmap().getPixel(thumb.getBitmap().getWidth() / 2, thumb.getBitmap().getHeight() / 2);
        // Red above 180 and blue below 160 hold for the skin (224 and 128) and fail for the sky
        // (32 and 192). So the thumbnail centre must show the face.
        assertTrue(Color.red(centre) > 180 && Color.blue(centre) < 160);
        host.save(editor);
    }

    @Test
    public void forResultReturnsTheSavedPath() throws Exception {
        EditActivity editor = (EditActivity) host.launch(EditActivity.class, new Intent()
                .putExtra("filepath", photo.getPath()).putExtra("forResult", true));
        host.settle();
        shadowOf(editor).clickMenuItem(com.galnovio.wonderfiegraph.R.c.a);
        host.settle();
        assertTrue(editor.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        String saved = shadowOf(editor).getResultIntent().getStringExtra("filepath");
        // The returned path must name a file that exists on disk.
        assertTrue(new File(saved).exists());
    }

    @Test
    public void brushEditorPaintsStepsThatUndoAndRedo() throws Exception {
        EditActivity editor = editorOnTab(com.galnovio.wonderfiegraph.R.c.c);
        // The tag lookup is also the check that this tab's panel is the one shown.
        View hand = panel(editor).findViewWithTag("Acne");
        assertNotNull(hand);
        views(panel(editor), com.galnovio.wonderfiegraph.R.c.bb, new ArrayList<View>()).get(0).performClick();
        Activity brush = host.follow(editor);
        assertTrue(brush instanceof com.galnovio.wonderfie.gui.beauty.BeautyCommonActivity);
        host.save(brush);
        com.galnovio.graphlibray.view.beauty.BeautyView view = brush.findViewById(com.galnovio.wonderfiegraph.R.id.beauty_view);
        // Copied because getResultBitmap may return the live bitmap, so later strokes would also
        // change a kept reference.
        Bitmap first = view.getResultBitmap().copy(Bitmap.Config.ARGB_8888, false);
        // Start and end are the same point, so the stroke is a press with moves in place at the
        // view's centre.
        touch(view, view.getWidth() / 2f, view.getHeight() / 2f, view.getWidth() / 2f, view.getHeight() / 2f);
        Bitmap stepped = view.getResultBitmap().copy(Bitmap.Config.ARGB_8888, false);
        assertTrue(!stepped.sameAs(first));
        View undo = brush.findViewById(com.galnovio.wonderfiegraph.R.id.iv_undo);
        View redo = brush.findViewById(com.galnovio.wonderfiegraph.R.id.iv_redo);
        assertTrue(undo.isClickable());
        undo.performClick();
        host.settle();
        // Undo must restore the bitmap pixel for pixel, per sameAs.
        assertTrue(view.getResultBitmap().sameAs(first));
        assertTrue(redo.isClickable());
        redo.performClick();
        host.settle();
        assertTrue(view.getResultBitmap().sameAs(stepped));
        host.save(brush);
        brush.findViewById(com.galnovio.wonderfiegraph.R.id.iv_save).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(brush).getResultCode());
        // Hands the brush screen's result to the editor as if the editor's onActivityResult had
        // run. Its base bitmap must then equal the stroked result.
        host.deliverResult(brush, editor, brush.getIntent());
        assertTrue(editor.baseBitmap.sameAs(stepped));
    }

    /** A finger down at (x0, y0), moved and lifted at (x1, y1). */
    void touch(View view, float x0, float y0, float x1, float y1) {
        long t = android.os.SystemClock.uptimeMillis();
        // All events share one down time t and metaState 0, so the view sees them as a single
        // gesture.
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x0, y0, 0));
        for (int i = 1; i <= 4; i++) {
            // Four moves, 10 ms apart, at quarter steps of the line. For example, x0 = 0 and x1 =
            // 100 give 25, 50, 75 and 100, so the last move lands on the lift point.
            view.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + i * 10, android.view.MotionEvent.ACTION_MOVE,
                    x0 + (x1 - x0) * i / 4, y0 + (y1 - y0) * i / 4, 0));
        }
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 60, android.view.MotionEvent.ACTION_UP, x1, y1, 0));
        // Settles once after the lift, so the view's work for the stroke has run before the caller
        // checks.
        host.settle();
    }

    @Test
    public void heightenStretchesTheMarkedBand() throws Exception {
        EditActivity editor = editorOnTab(com.galnovio.wonderfiegraph.R.c.C);
        // Clicking this tab in editorOnTab has already started the heighten screen, so it is only
        // followed here.
        Activity heighten = host.follow(editor);
        assertTrue(heighten instanceof com.galnovio.wonderfie.gui.beauty.HeightenActivity);
        host.save(heighten);
        com.galnovio.graphlibray.view.HeightenView view = heighten.findViewById(com.galnovio.wonderfiegraph.R.id.heighten_view);
        SeekBar bar = heighten.findViewById(com.galnovio.wonderfiegraph.R.id.sb_heighten);
        int before = editor.sourceBitmap.getHeight();
        bar.setProgress(20);
        // setProgress has already reported the change with fromUser false. The listener is called
        // again with fromUser true, as a drag would report it.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 20, true);
        host.settle();
        assertTrue(view.getResultBitmap().getHeight() > before);
        host.save(heighten);
        shadowOf(heighten).clickMenuItem(com.galnovio.wonderfiegraph.R.id.menu_save);
        assertEquals(Activity.RESULT_OK, shadowOf(heighten).getResultCode());
        host.deliverResult(heighten, editor, heighten.getIntent());
        // The delivered result must leave the editor's base bitmap taller than the source.
        assertTrue(editor.baseBitmap.getHeight() > before);
    }

    @Test
    public void cutOutMarksTheFaceUndoesRedoesAndSavesThePortrait() throws Exception {
        GrabCutActivity cut = (GrabCutActivity) fromViewer(com.galnovio.pictureselector.R.id.photo_gallery_cutout);
        host.save(cut);
        com.galnovio.graphlibray.view.GrabCutView view = cut.findViewById(com.galnovio.wonderfiegraph.R.c.Q);
        android.graphics.Rect shown = view.getViewport();
        // the keep brush (the first tab) across the face
        touch(view, shown.centerX(), shown.top + shown.height() * 0.4f, shown.centerX(), shown.top + shown.height() * 0.6f);
        assertTrue(view.isFinished());
        Bitmap mask = view.getMaskBitmap();
        // the face is kept, the sky is not
        assertTrue(Color.alpha(pixel(mask, 0.5f, 0.5f)) > 0);
        // Zero alpha at the corner shows that the cut-out did not spread into the sky.
        assertEquals(0, Color.alpha(pixel(mask, 0.05f, 0.05f)));
        host.save(cut);
        View undo = cut.findViewById(com.galnovio.wonderfiegraph.R.c.aj);
        View redo = cut.findViewById(com.galnovio.wonderfiegraph.R.c.af);
        undo.performClick();
        host.settle();
        // After undo the face is no longer kept, and redo restores it.
        assertEquals(0, Color.alpha(pixel(view.getMaskBitmap(), 0.5f, 0.5f)));
        redo.performClick();
        host.settle();
        assertTrue(Color.alpha(pixel(view.getMaskBitmap(), 0.5f, 0.5f)) > 0);

        cut.findViewById(com.galnovio.wonderfiegraph.R.c.ac).performClick();
        host.settle();
        Activity preview = host.follow(cut);
        assertTrue(preview instanceof PhotoPreviewActivity);
        // The history extra is true on this path.
        assertTrue(preview.getIntent().getBooleanExtra("history", false));
        Bitmap portrait = BitmapFactory.decodeFile(preview.getIntent().getStringExtra("filepath"));
        // the oval's bounds, its corners clear
        assertTrue(portrait.getWidth() < before(photo).getWidth());
        assertEquals(0, Color.alpha(portrait.getPixel(0, 0)));
        // The face at the centre must be fully opaque (255), and the corner must be transparent.
        assertTrue(Color.alpha(portrait.getPixel(portrait.getWidth() / 2, portrait.getHeight() / 2)) == 255);
        host.save(preview);
    }

    @Test
    public void sessionUndoRedoRules() throws Exception {
        com.galnovio.graphlibray.view.GrabCutSession session = new com.galnovio.graphlibray.view.GrabCutSession(
                RuntimeEnvironment.getApplication().getFilesDir() + "/grubcut/test/");
        Bitmap one = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        assertTrue(!session.canUndo());
        session.saveResults(one, null, null);
        session.saveResults(one, null, null);
        // Each saved step raises the index by one, so two saves give 2.
        assertEquals(2, session.getIndex());
        session.undo();
        assertEquals(1, session.getIndex());
        assertTrue(session.canUndo());
        assertTrue(session.canRedo());
        // a new step after an undo drops the redo
        session.saveResults(one, null, null);
        // One undo leaves index 1. The new save gives 2 again, and the step that could have been
        // redone is gone.
        assertEquals(2, session.getIndex());
        assertTrue(!session.canRedo());
        session.undo();
        session.undo();
        // Two undos from 2 reach index 0, where canUndo is false.
        assertTrue(!session.canUndo());
        session.undo();
        // Undo at index 0 leaves it at 0 rather than going negative.
        assertEquals(0, session.getIndex());
    }

    @Test
    public void aShotGetsItsSkinPassInTheQueue() throws Exception {
        // Mode 0 is MODE_PRIVATE. commit writes synchronously, so the setting is in place before
        // enqueue runs.
        RuntimeEnvironment.getApplication().getSharedPreferences("settings", 0).edit()
                .putBoolean("graph_late_beauty", true).commit();
        Bitmap before = before(photo);
        com.galnovio.wonderfie.imageprocess.ImageProcessor.getInstance().enqueue(photo.getPath(), 100, 100);
        File dir = new File(com.galnovio.wonderfie.util.FileStorage.getAppImageDirPath());
        Bitmap skin = null;
        // Polls up to 50 settles until a file starting with fiebot_ appears and decodes. listFiles
        // returns null while the directory does not exist, and that counts as not yet.
        for (int i = 0; i < 50 && skin == null; i++) {
            host.settle();
            File[] found = dir.listFiles((d, name) -> name.startsWith("fiebot_"));
            skin = found != null && found.length > 0 ? BitmapFactory.decodeFile(found[0].getPath()) : null;
        }
        assertNotNull(skin);
        // decoded for 1.8 times the target (100) on the short side, which the loader never enlarges
        assertEquals(before.getWidth(), skin.getWidth());
        // The skin pass may darken the centre by at most 6 in summed RGB; it is not required to
        // brighten it.
        assertTrue(brightness(pixel(skin, 0.5f, 0.5f)) >= brightness(pixel(before, 0.5f, 0.5f)) - 6);
    }

    /** A portrait cut out of the photo from the viewer and saved: the preview it opens, then its "background" button. */
    private ChangeBackgroundActiviy portraitOnABackground() throws Exception {
        GrabCutActivity cut = (GrabCutActivity) fromViewer(com.galnovio.pictureselector.R.id.photo_gallery_cutout);
        com.galnovio.graphlibray.view.GrabCutView view = cut.findViewById(com.galnovio.wonderfiegraph.R.c.Q);
        android.graphics.Rect shown = view.getViewport();
        // The same stroke as in the cut-out test, so the portrait handed on is the kept oval.
        touch(view, shown.centerX(), shown.top + shown.height() * 0.4f, shown.centerX(), shown.top + shown.height() * 0.6f);
        cut.findViewById(com.galnovio.wonderfiegraph.R.c.ac).performClick();
        Activity preview = host.follow(cut);
        preview.findViewById(com.galnovio.pictureselector.R.id.photo_preview_background).performClick();
        Activity change = host.follow(preview);
        assertTrue(String.valueOf(change), change instanceof ChangeBackgroundActiviy);
        return (ChangeBackgroundActiviy) change;
    }

    private static com.galnovio.wonderfie.view.multiview.MultiTouchView layer(Activity change, int id) {
        return change.findViewById(id);
    }

    @Test
    public void backgroundChangeTakesTextWithFontAndColourAdjustsThePortraitAndSaves() throws Exception {
        // This test starts its own server. The finally block stops it, so a failing assertion
        // still stops it.
        stubserver.Server server = Host.startServer();
        // the tables the launcher's startup work makes
        com.galnovio.wonderfie.util.TableDictStore.getInstance().syncTables(com.galnovio.wonderfie.util.AssetReader.readAsset("db.json"));
        // The answer is not read.
        Host.admin("/admin/templates");
        new com.galnovio.wonderfie.cache.CachedRequest().requestInform();
        try {
            ChangeBackgroundActiviy change = portraitOnABackground();
            com.galnovio.wonderfie.view.multiview.PinchWidget portrait =
                    layer(change, com.galnovio.wonderfiegraph.R.c.aw).getWidgets().get(0);
            // a text, typed in the dialog
            change.findViewById(com.galnovio.wonderfiegraph.R.c.F).performClick();
            android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
            ((android.widget.EditText) views(dialog.getWindow().getDecorView(), View.NO_ID, new ArrayList<View>()).stream()
                    .filter(v -> v instanceof android.widget.EditText).findFirst().get()).setText("Hello");
            // The text is confirmed with the dialog's primary button, after which the new text
            // widget is the selected one.
            dialog.findViewById(com.galnovio.wonderfiebasic.R.id.confirm_button_primary).performClick();
            host.settle();
            com.galnovio.wonderfie.view.multiview.PinchTextWidget text = (com.galnovio.wonderfie.view.multiview.PinchTextWidget)
                    layer(change, com.galnovio.wonderfiegraph.R.c.ax).getSelectedWidget();
            assertEquals("Hello", text.getText());
            // a font from the list, then a colour from the strip
            change.findViewById(com.galnovio.wonderfiegraph.R.c.H).performClick();
            host.settle();
            com.galnovio.wonderfie.view.horizontallist.HListView fonts = (com.galnovio.wonderfie.view.horizontallist.HListView)
                    panel(change).getChildAt(0);
            com.galnovio.wonderfie.source.font.FontListAdapter adapter = (com.galnovio.wonderfie.source.font.FontListAdapter) fonts.getAdapter();
            // The last index of the font list, whose item the name bundled refers to.
            int bundled = adapter.getCount() - 1;
            // getView with no view to reuse builds a fresh row, and clicking it must set the
            // selected text's font to the item's final path.
            adapter.getView(bundled, null, fonts).performClick();
            assertEquals(((com.galnovio.wonderfie.source.font.Font) adapter.getItem(bundled)).getFinalPath(), text.getFontName());
            change.findViewById(com.galnovio.wonderfiegraph.R.c.G).performClick();
            host.settle();
            android.widget.GridView colours = (android.widget.GridView) panel(change).getChildAt(0);
            // The colour at position 5 of the grid is expected to give #CC0000.
            shadowOf(colours).performItemClick(5);
            assertEquals(Color.parseColor("#CC0000"), text.getTextColor());
            // the portrait made brighter
            change.findViewById(com.galnovio.wonderfiegraph.R.c.E).performClick();
            host.settle();
            // This slider is looked up by a numeric id rather than a resource constant.
            SeekBar lum = change.findViewById(2014070900);
            lum.setProgress(200);
            // As in the heighten test, the listener is called with fromUser true after
            // setProgress.
            shadowOf(lum).getOnSeekBarChangeListener().onProgressChanged(lum, 200, true);
            assertEquals(200, portrait.getBrightness());
            host.save(change);

            shadowOf(change).clickMenuItem(com.galnovio.wonderfiegraph.R.c.a);
            Activity preview = null;
            // follow is tried up to five times because the preview may start only after the save's
            // work has run. If it never starts, preview stays null and the message below prints
            // null.
            for (int i = 0; i < 5 && preview == null; i++) {
                preview = host.follow(change);
            }
            assertTrue(String.valueOf(preview), preview instanceof PhotoPreviewActivity);
            Bitmap png = BitmapFactory.decodeFile(preview.getIntent().getStringExtra("filepath"));
            View canvas = change.findViewById(com.galnovio.wonderfiegraph.R.c.aJ);
            // The saved PNG must be exactly the canvas view's size in both dimensions.
            assertEquals(canvas.getWidth(), png.getWidth());
            assertEquals(canvas.getHeight(), png.getHeight());
            // the face (skin, made brighter) on the scene: neither the scene, the text nor a front over it
            int[] all = new int[png.getWidth() * png.getHeight()];
            png.getPixels(all, 0, png.getWidth(), 0, 0, png.getWidth(), png.getHeight());
            int skin = 0;
            for (int p : all) {
                // A pixel counts when red is above blue + 30, green is above blue and blue is
                // above 100. The drawn skin (224, 160, 128) passes, and the sky (32, 80, 192)
                // fails on red.
                skin += Color.red(p) > Color.blue(p) + 30 && Color.green(p) > Color.blue(p) && Color.blue(p) > 100 ? 1 : 0;
            }
            // At least 1000 such pixels, so that a few stray skin-toned pixels cannot pass.
            assertTrue(String.valueOf(skin), skin > 1000);
            host.save(preview);
        } finally {
            server.stop();
        }
    }

    @Test
    public void cropRotatesFlipsAndCropsThePortraitForTheBackgroundScreen() throws Exception {
        ChangeBackgroundActiviy change = portraitOnABackground();
        com.galnovio.wonderfie.view.multiview.PinchWidget portrait =
                layer(change, com.galnovio.wonderfiegraph.R.c.aw).getWidgets().get(0);
        int w = portrait.getBitmap().getWidth();
        int h = portrait.getBitmap().getHeight();
        // The portrait is the trimmed oval, which is taller than it is wide.
        assertTrue(w < h);
        change.findViewById(com.galnovio.wonderfiegraph.R.c.l).performClick();
        // The request is read before following, so deliverResult can later answer with the same
        // intent the background screen sent.
        Intent asked = shadowOf(change).peekNextStartedActivityForResult().intent;
        Activity crop = host.follow(change);
        assertTrue(String.valueOf(crop), crop instanceof CropActivity);
        // turned right and flipped, then cropped square
        crop.findViewById(com.galnovio.wonderfiegraph.R.c.z).performClick();
        crop.findViewById(com.galnovio.wonderfiegraph.R.c.A).performClick();
        crop.findViewById(com.galnovio.wonderfiegraph.R.c.s).performClick();
        crop.findViewById(com.galnovio.wonderfiegraph.R.c.l).performClick();
        crop.findViewById(com.galnovio.wonderfiegraph.R.c.m).performClick();
        host.settle();
        host.save(crop);
        shadowOf(crop).clickMenuItem(com.galnovio.wonderfiegraph.R.c.a);
        host.settle();
        assertTrue(crop.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(crop).getResultCode());
        // The result key here is filePath, with a capital P, unlike the filepath extras elsewhere.
        assertTrue(shadowOf(crop).getResultIntent().getStringExtra("filePath").endsWith("cache_crop.png"));
        host.deliverResult(crop, change, asked);
        // After the crop the portrait must be square.
        assertEquals(portrait.getBitmap().getWidth(), portrait.getBitmap().getHeight());
        // Its side must stay within 1 pixel of the old width. The ints are widened to doubles for
        // the delta form of assertEquals.
        assertEquals(w, portrait.getBitmap().getWidth(), 1);
        host.save(change);

        // flagged for matting: the crop goes on to the cut-out
        Activity matting = host.launch(CropActivity.class, new Intent()
                .putExtra("filepath", photo.getPath()).putExtra("flag", 2014102401));
        shadowOf(matting).clickMenuItem(com.galnovio.wonderfiegraph.R.c.a);
        Activity cut = host.follow(matting);
        assertTrue(String.valueOf(cut), cut instanceof GrabCutActivity);
        assertTrue(cut.getIntent().getStringExtra("filepath").endsWith("cache_crop.png"));
    }

    @Test
    public void portraitHistoryOpensItsEntriesAndDeletesTheSelection() throws Exception {
        // two portraits as the cut-out leaves them
        String dir = com.galnovio.wonderfie.util.FileStorage.getAppPortraitDirPath();
        // The portrait files are copies of the test photo as decoded; only their names and count
        // matter below.
        Bitmap face = before(photo);
        for (String name : new String[]{"portrait_1.png", "portrait_2.png"}) {
            new File(dir).mkdirs();
            // mkdirs runs again on each pass, which does nothing once the directory exists.
            com.galnovio.wonderfie.util.BitmapUtils.saveAsPng(face, dir + name);
        }
        // the cut-out's session behind the first one
        File session = new File(RuntimeEnvironment.getApplication().getFilesDir(), "grubcut/portrait_1/");
        // Records the source photo's path in the session directory named after the first portrait,
        // which the delete at the end must empty.
        new com.galnovio.graphlibray.view.GrabCutSession(session.getPath() + "/").writeFilename(photo.getPath());
        // the portrait screen's own entry in the home screen's launcher
        Intent entry = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        Intent started = null;
        // The screen is started with the same intent the launcher would use. started stays null,
        // and the assertion fails, if no launcher entry resolves to PhotoCutActivity.
        for (android.content.pm.ResolveInfo info : RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(entry, 0)) {
            if (info.activityInfo.name.equals(PhotoCutActivity.class.getName())) {
                started = new Intent(entry).setClassName(info.activityInfo.packageName, info.activityInfo.name);
            }
        }
        assertNotNull(started);
        Activity history = host.launch(PhotoCutActivity.class, started);
        android.widget.GridView grid = history.findViewById(com.galnovio.wonderfiegraph.R.id.grid_view);
        // Two entries, one for each portrait file written above.
        assertEquals(2, grid.getAdapter().getCount());
        host.save(history);

        // a tap previews the portrait, offering a new background
        shadowOf(grid).performItemClick(0);
        // getNextStartedActivity removes the intent it returns, so each later call reads the next
        // start.
        Intent preview = shadowOf(history).getNextStartedActivity();
        assertEquals(PhotoPreviewActivity.class.getName(), preview.getComponent().getClassName());
        assertTrue(preview.getBooleanExtra("history", false));
        // the entries behind the grid
        history.findViewById(com.galnovio.wonderfiegraph.R.id.layout_camera).performClick();
        Intent camera = shadowOf(history).getNextStartedActivity();
        assertEquals(CameraActivity.class.getName(), camera.getComponent().getClassName());
        // The camera is told what the shot is for, and the cut-out receives the same extra in the
        // camera test.
        assertEquals("ChangeBackground", camera.getStringExtra("UseFor"));
        history.findViewById(com.galnovio.wonderfiegraph.R.id.layout_gallery).performClick();
        Intent gallery = shadowOf(history).getNextStartedActivity();
        // The gallery entry names the cut-out as the screen to continue to, rather than opening it
        // directly.
        assertEquals(GrabCutActivity.class.getName(), gallery.getStringExtra("TargetActivity"));
        history.findViewById(com.galnovio.wonderfiegraph.R.id.layout_star).performClick();
        assertEquals(com.galnovio.wonderfie.source.star.StarListActivity.class.getName(),
                shadowOf(history).getNextStartedActivity().getComponent().getClassName());

        // the grid slid open, a long press selects, "select all" and "delete" remove both
        history.findViewById(com.galnovio.wonderfiegraph.R.id.slide_layout).performClick();
        host.settle();
        // Long presses are possible only after the grid has been slid open.
        assertTrue(grid.isLongClickable());
        // The listener is called directly, with the first cell as position 0 and id 0.
        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(0), 0, 0);
        ViewGroup buttons = history.findViewById(com.galnovio.wonderfiebasic.R.b.k);
        // select all, a divider, delete
        buttons.getChildAt(0).performClick();
        // Index 2 because a divider sits at index 1 between select all and delete.
        buttons.getChildAt(2).performClick();
        android.app.Dialog confirm = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        confirm.findViewById(com.galnovio.wonderfiebasic.R.id.confirm_button_primary).performClick();
        host.settle();
        // Both entries are gone from the grid.
        assertEquals(0, grid.getAdapter().getCount());
        // Both portrait files are deleted from disk.
        assertEquals(0, new File(dir).list().length);
        // The session directory must still exist but be empty. If it were removed, list would
        // return null and this line would throw.
        assertEquals(0, session.list().length);
        host.save(history);
    }

    @Test
    public void cameraCountsDownOnASteadyFaceInItsFrameAndSendsTheShotToTheCutOut() throws Exception {
        RuntimeEnvironment.getApplication().getSharedPreferences("settings", 0).edit()
                .putBoolean("graph_late_beauty", true).commit();
        // the face in front of the phone's camera
        stubdevice.PhoneCamera.setScene(BitmapFactory.decodeFile(photo.getPath()));
        // the portrait history's camera entry
        Activity history = host.launch(PhotoCutActivity.class, new Intent());
        // The camera entry of the history screen, reached here by its launch rather than by
        // reading the intent it starts.
        history.findViewById(com.galnovio.wonderfiegraph.R.id.layout_camera).performClick();
        Activity camera = host.follow(history);
        assertTrue(String.valueOf(camera), camera instanceof CameraActivity);
        com.galnovio.graphlibray.view.CameraView view = camera.findViewById(com.galnovio.wonderfiegraph.R.c.P);
        // Robolectric's fake surface holder never reports a surface itself. So each registered
        // callback is told that one was created and then changed to the view's size.
        for (android.view.SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(view.getHolder());
            callback.surfaceChanged(view.getHolder(), 0, view.getWidth(), view.getHeight());
        }
        // the camera ready, it finds the face frame after frame: the frame shows, the countdown starts
        android.widget.TextView count = camera.findViewById(com.galnovio.wonderfiegraph.R.c.aS);
        // Up to 50 rounds. Each advances the main looper by 100 ms of virtual time and then sleeps
        // 40 ms of real time so background threads can run, ending once the countdown shows.
        for (int i = 0; i < 50 && count.getVisibility() != View.VISIBLE; i++) {
            org.robolectric.shadows.ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
            Thread.sleep(40);
        }
        assertEquals(View.GONE, camera.findViewById(com.galnovio.wonderfiegraph.R.c.ao).getVisibility());
        assertEquals(View.VISIBLE, count.getVisibility());
        // The private frame and face fields are read by reflection, and both must be set once the
        // face is found.
        assertNotNull(org.robolectric.util.ReflectionHelpers.getField(view, "frameBitmap"));
        assertNotNull(org.robolectric.util.ReflectionHelpers.getField(view, "faceRect"));
        host.save(camera);

        // at the end of the countdown the shot is taken and goes on to the cut-out
        Activity cut = null;
        // follow is tried up to five times while the countdown runs out and the shot is handed on.
        for (int i = 0; i < 5 && cut == null; i++) {
            cut = host.follow(camera);
        }
        assertTrue(String.valueOf(cut), cut instanceof GrabCutActivity);
        assertEquals("ChangeBackground", cut.getIntent().getStringExtra("UseFor"));
        // the shot is the camera's picture of the face
        Bitmap shot = BitmapFactory.decodeFile(cut.getIntent().getStringExtra("filepath"));
        // The shot's centre must be within 24 of the skin's red value of 224, so between 201 and
        // 247. The message prints the pixel in hex.
        assertTrue(Integer.toHexString(pixel(shot, 0.5f, 0.5f)), Math.abs(Color.red(pixel(shot, 0.5f, 0.5f)) - Color.red(SKIN)) < 24);
        host.save(cut);
    }

    @Test
    public void mattingEraserClearsTheMaskWhereItPasses() throws Exception {
        GrabCutActivity cut = (GrabCutActivity) fromViewer(com.galnovio.pictureselector.R.id.photo_gallery_cutout);
        com.galnovio.graphlibray.view.GrabCutView view = cut.findViewById(com.galnovio.wonderfiegraph.R.c.Q);
        android.graphics.Rect shown = view.getViewport();
        // The keep stroke gives the matting view a mask with the face in it.
        touch(view, shown.centerX(), shown.top + shown.height() * 0.4f, shown.centerX(), shown.top + shown.height() * 0.6f);
        cut.findViewById(com.galnovio.wonderfiegraph.R.c.h).performClick();
        host.settle();
        com.galnovio.graphlibray.view.MattingView matting = cut.findViewById(com.galnovio.wonderfiegraph.R.c.ay);
        // The matting view must be visible after the click above, and its mask must start with the
        // face kept.
        assertEquals(View.VISIBLE, matting.getVisibility());
        assertTrue(Color.alpha(pixel(matting.getMaskBitmap(), 0.5f, 0.5f)) > 0);
        android.graphics.Rect area = matting.getViewRect();
        // A horizontal stroke across the middle row of the view, from 20% to 80% of its width,
        // crosses the face's centre.
        touch(matting, area.left + area.width() * 0.2f, area.centerY(), area.left + area.width() * 0.8f, area.centerY());
        assertTrue(matting.hasChanges());
        // The mask is cleared at the centre, where the stroke passed.
        assertEquals(0, Color.alpha(pixel(matting.getMaskBitmap(), 0.5f, 0.5f)));
        // above the stroke the face is kept
        assertTrue(Color.alpha(pixel(matting.getMaskBitmap(), 0.5f, 0.3f)) > 0);
        host.save(cut);
    }
}
