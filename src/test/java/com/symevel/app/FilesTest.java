/*
 * Drives the app through Robolectric with native graphics on a fixed 360 × 760 dp screen to check
 * saving, exporting, sharing, restoring after the activity is destroyed, undo and redo, and the
 * About dialog. Tests start the activity through Driver, or through Robolectric directly when the
 * lifecycle matters. Driver then presses labelled controls and reads toasts and screen text, while
 * paintWithStrokes builds a paint document straight through PaintEngine for tests that need
 * strokes. Each check compares what the activity holds after a user action (pixels, recipe,
 * strokes, width and height, files written) against a copy taken before it.
 */
package com.symevel.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.EditText;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Save and Save as, Share, Autosave, Undo and redo, About, driven as a user. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h760dp-xhdpi")
public class FilesTest {

    /**
     * Replaces the started document with a 120 × 90 canvas and adds n two-point strokes in the
     * current brush, each running from x 10 to 100 and set 20 pixels lower than the last: with n =
     * 3 they sit at y 10–15, 30–35 and 50–55, so none overlap.
     */
    static MainActivity paintWithStrokes(int n) {
        MainActivity a = Driver.start();
        // The 120 × 90 size here is what the Save as test expects of the JPEG and PNG copies, and
        // doubles to the 240 × 180 the Enlarger shows.
        a.setPaintDoc(PaintEngine.create(120, 90, 0, 0, 7), false);
        for (int i = 0; i < n; i++) {
            PaintEngine.Stroke s = new PaintEngine.Stroke(a.brush, 0.8f, 0.1f, 0.1f, 1f, i);
            s.pts.add(new float[]{10, 10 + 20 * i}); s.pts.add(new float[]{100, 15 + 20 * i});
            PaintEngine.addStroke(a.doc, s);
        }
        return a;
    }

    /**
     * Save with no name given writes untitled.kst in the files directory; reopening it must bring
     * back the photo's pixels and its colour temperature, and for a paint document the stroke
     * count and the rendered canvas.
     */
    @Test public void savedPhotoAndPaintComeBackTheSame() throws Exception {
        MainActivity a = Driver.startWithPhoto(64, 48);
        a.recipe.tempK = 3900;
        // Cloned because opening may put a new array in a.pixels, and comparing a.pixels with
        // itself would pass whatever happened.
        int[] px = a.pixels.clone();
        Driver.press(a, "Save");
        Driver.open(a, new File(a.getFilesDir(), "untitled.kst"));
        assertArrayEquals(px, a.pixels);
        assertEquals(3900, a.recipe.tempK, 0);

        MainActivity b = paintWithStrokes(3);
        // Rendering before the save gives a reference that the reloaded strokes must reproduce
        // pixel for pixel.
        int[] render = PaintEngine.render(b.doc.canvas);
        Driver.press(b, "Save");
        Driver.open(b, new File(b.getFilesDir(), "untitled.kst"));
        assertEquals(3, b.doc.strokes.size());
        assertArrayEquals(render, PaintEngine.render(b.doc.canvas));
    }

    /**
     * A name of only spaces is refused with a toast and nothing is written; the name trip writes
     * JPEG and PNG copies at canvas size, an RGB and a CMYK TIFF, an SVG with one path per stroke,
     * and trip.kst.
     */
    @Test public void saveAsWritesFlatCopiesAndSvgAndRefusesAnEmptyName() throws Exception {
        MainActivity a = paintWithStrokes(3);
        Driver.press(a, "Save as");
        ((EditText) Driver.find(Driver.screen(a), "Name")).setText("  ");
        Driver.press(a, "Save");
        assertEquals("Give the project a name", ShadowToast.getTextOfLatestToast());
        // A blank name that got through would give a file called just .kst, so its absence shows
        // the save was stopped.
        assertFalse(new File(a.getFilesDir(), ".kst").exists());

        Driver.press(a, "Save as");
        ((EditText) Driver.find(Driver.screen(a), "Name")).setText("trip");
        Driver.press(a, "Save");
        File dir = a.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        for (String f : new String[]{"trip.jpg", "trip.png"}) {
            byte[] bytes = Files.readAllBytes(new File(dir, f).toPath());
            Bitmap bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            assertEquals(120, bmp.getWidth());
            assertEquals(90, bmp.getHeight());
        }
        // Three samples per pixel for the plain TIFF and four for the CMYK one, read from each
        // file's own header.
        assertEquals(3, tiffSamplesPerPixel(Files.readAllBytes(new File(dir, "trip.tif").toPath())));
        assertEquals(4, tiffSamplesPerPixel(Files.readAllBytes(new File(dir, "trip-cmyk.tif").toPath())));
        String svg = new String(Files.readAllBytes(new File(dir, "trip.svg").toPath()), StandardCharsets.UTF_8);
        // Splitting on "<path" gives one more piece than there are matches, so three strokes give
        // four pieces.
        assertEquals(3, svg.split("<path").length - 1);
        assertTrue(new File(a.getFilesDir(), "trip.kst").exists());
        assertTrue(Driver.text(Driver.screen(a)).contains("240 × 180"));   // the Enlarger opens at 2×
    }

    /** SamplesPerPixel (tag 277) of a little-endian or big-endian TIFF. */
    static int tiffSamplesPerPixel(byte[] t) {
        // The first byte sets the byte order: 'I' reads little-endian, anything else big-endian.
        boolean le = t[0] == 'I';
        java.nio.ByteBuffer b = java.nio.ByteBuffer.wrap(t).order(le ? java.nio.ByteOrder.LITTLE_ENDIAN : java.nio.ByteOrder.BIG_ENDIAN);
        // The int at offset 4 is where the first directory starts, and the short there is its
        // entry count.
        int ifd = b.getInt(4), n = b.getShort(ifd);
        // Entries are 12 bytes each after the 2-byte count, tag first and the value 8 bytes in:
        // with the directory at 8, entry 3 is at 10 + 36 = 46 and its value at 54.
        for (int i = 0; i < n; i++) if (b.getShort(ifd + 2 + 12 * i) == 277) return b.getShort(ifd + 2 + 12 * i + 8);
        // No entry with tag 277 gives -1, which fails both assertions above.
        return -1;
    }

    /**
     * Share must start a chooser wrapping an ACTION_SEND intent whose stream is a content URI; the
     * latest toast is the failure message, so a missing chooser shows what the app reported
     * instead.
     */
    @Test public void shareSendsAnImageUri() throws Exception {
        MainActivity a = Driver.startWithPhoto(40, 30);
        Driver.press(a, "Share");
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertNotNull(ShadowToast.getTextOfLatestToast(), chooser);
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
    }

    /**
     * A photo opened in one activity must survive pause, stop and destroy, showing the same pixels
     * in a freshly built activity that does not raise the New image dialog.
     */
    @Test public void leavingAndStartingAgainBringsTheDocumentBack() throws Exception {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = c.get();
        // A first start shows a dialog, dismissed here so the photo can be opened.
        ShadowDialog.getLatestDialog().dismiss();
        Driver.open(a, Driver.photoFile(50, 40));
        int[] px = a.pixels.clone();
        c.pause().stop().destroy();
        MainActivity b = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertArrayEquals(px, b.pixels);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());   // no New image dialog
    }

    /**
     * Undo with no history gives a toast. Enlarge at 2× takes the 300 × 200 photo to 600 × 400,
     * Undo restores both sides and Redo brings the enlargement back. Undo on a paint document
     * takes two strokes down to one.
     */
    @Test public void enlargeThenUndoAndRedo() throws Exception {
        MainActivity a = Driver.startWithPhoto(300, 200);
        Driver.press(a, "Undo");
        assertEquals("Nothing to undo", ShadowToast.getTextOfLatestToast());
        // The first Enlarge opens the tool, 2× picks the factor and the second Enlarge carries it
        // out.
        Driver.press(a, "Enlarge");
        Driver.press(a, "2×");
        Driver.press(a, "Enlarge");
        assertEquals(600, a.w);
        Driver.press(a, "Undo");
        assertEquals(300, a.w);
        assertEquals(200, a.h);
        Driver.press(a, "Redo");
        assertEquals(600, a.w);
        assertEquals(400, a.h);

        MainActivity p = paintWithStrokes(2);
        Driver.press(p, "Undo");
        assertEquals(1, p.doc.strokes.size());
    }

    /**
     * Flip changes the pixels; a two-finger tap on the editor must then undo it, bringing back the
     * pixels as opened.
     */
    @Test public void twoFingerTapOnThePhotoUndoes() throws Exception {
        MainActivity a = Driver.startWithPhoto(60, 40);
        int[] opened = a.pixels.clone();
        Driver.press(a, "Flip");
        assertFalse(java.util.Arrays.equals(opened, a.pixels));
        long t = SystemClock.uptimeMillis();
        // Two pointers with ids 0 and 1, at (200, 300) and (400, 300) on the editor, held still
        // for the whole gesture.
        MotionEvent.PointerProperties[] pp = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        pp[0].id = 0; pp[1].id = 1;
        MotionEvent.PointerCoords[] pc = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        pc[0].x = 200; pc[0].y = 300; pc[1].x = 400; pc[1].y = 300;
        // The pointer index shifted into the action makes POINTER_DOWN and POINTER_UP refer to the
        // second finger; the second value of each step is the pointer count obtain reads from the
        // arrays.
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        int[][] steps = {{MotionEvent.ACTION_DOWN, 1}, {MotionEvent.ACTION_POINTER_DOWN | second, 2},
                {MotionEvent.ACTION_POINTER_UP | second, 2}, {MotionEvent.ACTION_UP, 1}};
        // Steps are 40 ms apart, so the gesture lasts 120 ms from first down to last up.
        for (int i = 0; i < steps.length; i++)
            a.editor.dispatchTouchEvent(MotionEvent.obtain(t, t + 40 * i, steps[i][0], steps[i][1], pp, pc, 0, 0, 1, 1, 0, 0, 0, 0));
        Driver.idle();
        assertArrayEquals(opened, a.pixels);
    }

    /**
     * About must pair each of the first ten font names with its licence and say No EXIF data for a
     * generated photo; after a JPEG whose make, model and ISO were written with ExifInterface is
     * opened, it shows those values.
     */
    @Test public void aboutListsFontsAndTheExifOfAJpeg() throws Exception {
        MainActivity a = Driver.startWithPhoto(40, 30);
        Driver.press(a, "About");
        String text = Driver.text(Driver.screen(a));
        for (int i = 0; i < 10; i++) assertTrue(text.contains(Typography.FONT_NAMES[i] + " — " + Typography.FONT_LICENSES[i]));
        assertTrue(text, text.contains("No EXIF data"));
        ShadowDialog.getLatestDialog().dismiss();

        // A blank 40 × 30 JPEG in a temp file gives ExifInterface a real file to add tags to.
        File jpg = File.createTempFile("exif", ".jpg");
        try (FileOutputStream out = new FileOutputStream(jpg)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ExifInterface e = new ExifInterface(jpg.getPath());
        e.setAttribute(ExifInterface.TAG_MAKE, "Kestrel");
        e.setAttribute(ExifInterface.TAG_MODEL, "K1");
        e.setAttribute(ExifInterface.TAG_ISO_SPEED_RATINGS, "200");
        // saveAttributes writes the tags into the file before the app opens it.
        e.saveAttributes();
        Driver.open(a, jpg);
        Driver.press(a, "About");
        text = Driver.text(Driver.screen(a));
        assertTrue(text, text.contains("Camera: Kestrel K1"));
        assertTrue(text, text.contains("ISO 200"));
        assertNotNull(Driver.find(Driver.screen(a), "Photo Studio"));
    }
}
