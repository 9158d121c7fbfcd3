/*
 * Robolectric tests that drive MainActivity through Driver as a user would, on a fixed phone-sized
 * screen in native graphics mode. They cover the New image dialog at launch, blank photos, opening
 * pictures, rejecting non-images and reading projects, pinch-then-pan on the editor, and Enlarge.
 * Most tests start from Driver.startWithPhoto. That helper writes a ramp PNG, opens it through
 * openUri, and lays the window out at 720 × 1520 so the editor has a real size for touch mapping.
 */
package com.symevel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Start, New image, Open, viewing, Enlarge, driven as a user. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h760dp-xhdpi")
public class AppShellTest {

    /**
     * Driver.start is not used here because it dismisses the dialog that launch opens, and this
     * test needs that dialog still showing.
     */
    @Test public void startOpensNewImageDialogAndSquarePostMakesAPaintCanvas() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        assertNotNull(Driver.find(a.getWindow().getDecorView(), "Open"));
        Driver.press(a, "Social");
        Driver.press(a, "Square post  1080 × 1080");
        // Choosing a size closes the dialog, so the canvas sizes below come from that one press.
        assertTrue(!d.isShowing());
        assertNotNull(a.doc);
        assertEquals(1080, a.doc.canvas.w);
        assertEquals(1080, a.doc.canvas.h);
        assertEquals(View.VISIBLE, a.paintView.getVisibility());
    }

    @Test public void blankPhotoKindGivesWhitePixels() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The kind is switched before a size is picked, so the 192 × 192 result is a plain picture
        // with no doc. Index 100 lies in its first row.
        Driver.press(a, "Blank photo");
        Driver.press(a, "Icons");
        Driver.press(a, "App icon (launcher)  192 × 192");
        assertNull(a.doc);
        assertEquals(192, a.w);
        assertEquals(0xFFFFFFFF, a.pixels[100]);
    }

    @Test public void openShowsAPhotoAndRefusesOtherFiles() throws Exception {
        MainActivity a = Driver.startWithPhoto(300, 200);
        assertEquals(300, a.w);
        assertEquals(200, a.h);
        assertEquals(View.VISIBLE, a.editor.getVisibility());
        // With no edits, shown is the very same array as pixels, not a copy.
        assertSame(a.pixels, a.shown);
        // The view maps its centre to the photo's centre pixel.
        int[] p = a.editor.screenToBitmap(a.editor.getWidth() / 2f, a.editor.getHeight() / 2f);
        // A tolerance of 1 absorbs rounding, and 150 is half of the 300-pixel width.
        assertEquals(150, p[0], 1);
        int[] before = a.pixels;
        File junk = File.createTempFile("junk", ".txt");
        try (FileOutputStream out = new FileOutputStream(junk)) { out.write("hello, not a picture".getBytes()); }
        // A text file must be refused without replacing the pixel array, which assertSame checks
        // by reference.
        Driver.open(a, junk);
        assertSame(before, a.pixels);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Not an image"));
    }

    @Test public void aPanAfterAPinchFollowsTheFingerLeftDown() throws Exception {
        MainActivity a = Driver.startWithPhoto(300, 200);
        long t = SystemClock.uptimeMillis();
        MotionEvent.PointerProperties[] pp = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        pp[1].id = 1;
        MotionEvent.PointerCoords[] pc = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        // This value puts pointer index 1 into the action's index bits, so POINTER_DOWN and
        // POINTER_UP refer to the second finger.
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        // {action, pointers, first finger's x, second finger's x}: spread to zoom, lift the second, drag the first.
        float[][] steps = {{MotionEvent.ACTION_DOWN, 1, 300, 0}, {MotionEvent.ACTION_POINTER_DOWN | second, 2, 300, 420},
                {MotionEvent.ACTION_MOVE, 2, 250, 480}, {MotionEvent.ACTION_MOVE, 2, 200, 540}, {MotionEvent.ACTION_MOVE, 2, 150, 600},
                {MotionEvent.ACTION_POINTER_UP | second, 2, 150, 600}, {MotionEvent.ACTION_MOVE, 1, 170, 0}, {MotionEvent.ACTION_MOVE, 1, 190, 0}};
        int[] under = null;
        for (int i = 0; i < steps.length; i++) {
            pc[0].x = steps[i][2]; pc[1].x = steps[i][3]; pc[0].y = pc[1].y = 400;
            // The reading is taken before step 6 is sent, just after the second finger lifted with
            // the first at x 150. Two further moves take the first finger to 190, where the same
            // photo column must now lie.
            if (i == 6) under = a.editor.screenToBitmap(150, 400);
            // Each event is 30 ms after the previous one. On single-pointer moves only pc[0] is
            // read, since the pointer count is 1.
            a.editor.dispatchTouchEvent(MotionEvent.obtain(t, t + 30 * i, (int) steps[i][0], (int) steps[i][1], pp, pc, 0, 0, 1, 1, 0, 0, 0, 0));
        }
        int[] now = a.editor.screenToBitmap(190, 400);
        assertEquals(under[0], now[0], 1);                           // the photo moved with the finger, no jump
    }

    @Test public void openReadsAProjectBack() throws Exception {
        MainActivity a = Driver.start();
        int[] px = {0xFF102030, 0xFF405060, 0xFF708090, 0xFFA0B0C0, 0xFFD0E0F0, 0xFF000000};
        Project.PhotoRecipe r = new Project.PhotoRecipe();
        r.tempK = 4200;
        File f = File.createTempFile("doc", ".kst");
        // A 3 × 2 project carrying a 4200 temperature is written with Project's own writer and
        // then read back through Open.
        try (FileOutputStream out = new FileOutputStream(f)) { Project.fromPhoto(px, 3, 2, r).writeTo(out); }
        Driver.open(a, f);
        assertEquals(3, a.w);
        assertEquals(0xFF708090, a.pixels[2]);
        assertEquals(4200, a.recipe.tempK, 0);
    }

    @Test public void enlargeDoublesAPhotoWithItsPrintNote() throws Exception {
        MainActivity a = Driver.startWithPhoto(1200, 800);
        Driver.press(a, "Enlarge");
        Driver.press(a, "2×");
        String text = Driver.text(Driver.screen(a));
        assertTrue(text, text.contains("2400 × 1600"));
        // The preview must show the same quality note that Enlarger.printInfo gives for these
        // arguments.
        assertTrue(text, text.contains(Enlarger.printInfo(2400, 1600, 8, 10, 300).qualityNote));
        // press searches any showing dialog first, so this second Enlarge commits the 2× choice
        // rather than reopening the tool.
        Driver.press(a, "Enlarge");
        assertEquals(2400, a.w);
        assertEquals(1600, a.h);
        assertEquals(2400 * 1600, a.pixels.length);
    }
}
