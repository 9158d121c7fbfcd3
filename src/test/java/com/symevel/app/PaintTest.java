package com.symevel.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Strokes, brushes, masking, rewind, paint on the photo, as touches on the paint stage. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h760dp-xhdpi")
public class PaintTest {

    /** Starts the app and makes a 300 × 250 paint canvas from the New image dialog. */
    static MainActivity canvas() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        Driver.press(a, "Ads");
        Driver.press(a, "Ad (medium rectangle)  300 × 250");
        Driver.layout(a);
        return a;
    }

    /** Where canvas pixel (x, y) sits on the paint view. */
    static float[] view(MainActivity a, float x, float y) {
        float s = Math.min((float) a.paintView.getWidth() / a.w, (float) a.paintView.getHeight() / a.h);
        return new float[]{(a.paintView.getWidth() - a.w * s) / 2 + (x + 0.5f) * s, (a.paintView.getHeight() - a.h * s) / 2 + (y + 0.5f) * s};
    }

    /** A drag on the paint view from canvas pixel (x0, y0) to (x1, y1). */
    static void stroke(MainActivity a, float x0, float y0, float x1, float y1) {
        float[] p = view(a, x0, y0), q = view(a, x1, y1), m = view(a, (x0 + x1) / 2, (y0 + y1) / 2);
        Driver.drag(a.paintView, p[0], p[1], m[0], m[1], q[0], q[1]);
    }

    /** What the paint view shows, one value per canvas pixel (read at its centre), row by row. */
    static int[] seen(MainActivity a) {
        Bitmap b = Bitmap.createBitmap(a.paintView.getWidth(), a.paintView.getHeight(), Bitmap.Config.ARGB_8888);
        a.paintView.draw(new Canvas(b));
        int[] out = new int[a.w * a.h];
        for (int i = 0; i < out.length; i++) {
            float[] p = view(a, i % a.w, i / a.w);
            out[i] = b.getPixel((int) p[0], (int) p[1]);
        }
        return out;
    }

    /** The most a row's pixels within 3 of i differ from before: a stroke's bristles leave gaps. */
    static int painted(int[] v, int[] before, int i) {
        int most = 0;
        for (int k = i - 3; k <= i + 3; k++) most = Math.max(most, diff(v[k], before[k]));
        return most;
    }

    static int diff(int c, int d) {
        return Math.abs((c >> 16 & 255) - (d >> 16 & 255)) + Math.abs((c >> 8 & 255) - (d >> 8 & 255)) + Math.abs((c & 255) - (d & 255));
    }

    /** The summed difference of rows y0..y1 (every 2nd pixel across 60..240) between two views. */
    static long change(int[] v, int[] u, int y0, int y1) {
        long d = 0;
        for (int y = y0; y <= y1; y++) for (int x = 60; x <= 240; x += 2) d += diff(v[y * 300 + x], u[y * 300 + x]);
        return d;
    }

    static void pick(MainActivity a, String category, String brush) {
        Driver.press(a, "Brush");
        Driver.press(a, category);
        Driver.press(a, brush);
    }

    static final int P = 125 * 300 + 150;   // the canvas centre
    static final String OIL = BrushLibrary.oils().get(0).name;

    @Test public void dragPaintsAlongItsPathAndTheEraserLiftsIt() {
        MainActivity a = canvas();
        int[] paper = seen(a);
        stroke(a, 40, 125, 260, 125);
        int[] paint = seen(a);
        assertTrue(diff(paint[P], paper[P]) > 200);                 // paint along the path
        assertEquals(0, change(paint, paper, 20, 60));               // the paper elsewhere
        assertArrayEquals(PaintEngine.render(a.doc.canvas), a.shown);
        pick(a, "Erasers", "Plastic eraser");
        stroke(a, 100, 125, 200, 125);
        int[] erased = seen(a);
        assertTrue(diff(erased[P], paper[P]) < 40);
        assertEquals(paint[P - 90], erased[P - 90]);                 // left of the eraser's drag
    }

    @Test public void brushPickerFinishAndARecentBrushAfterARestart() {
        MainActivity a = canvas();
        int[] paper = seen(a);
        pick(a, "Spray & effects", "Spray can fine");
        stroke(a, 40, 40, 260, 40);
        pick(a, "Watercolors", BrushLibrary.watercolors().get(0).name);
        stroke(a, 40, 210, 260, 210);
        int[] v = seen(a);
        assertTrue(change(v, paper, 30, 50) > 2000);
        assertTrue(change(v, paper, 200, 220) > 2000);
        pick(a, "Oils", OIL);
        Driver.press(a, "Size");
        Driver.slide(a, "Metallic", 1f);
        stroke(a, 40, 95, 260, 95);
        Driver.press(a, "Chrome");
        assertTrue(Driver.text(Driver.screen(a)).contains(Finish.HINTS[Finish.CHROME]));
        stroke(a, 40, 155, 260, 155);
        v = seen(a);
        int[] black = new int[v.length];
        assertTrue(change(v, black, 145, 165) > change(v, black, 85, 105) * 1.05);   // brighter highlights: 1.10 to 1.17 over the random stroke seeds

        MainActivity b = canvas();
        Driver.press(b, "Brush");
        Driver.press(b, "Spray can fine");                          // in the recent row
        assertEquals("Spray can fine", b.brush.name);
    }

    @Test public void aFlatInkWashKeepsToItsTipAcrossTheStroke() {
        MainActivity a = canvas();
        int[] paper = seen(a);
        pick(a, "Inks & pens", "Ink wash flat");
        stroke(a, 40, 125, 260, 125);
        int[] v = seen(a);
        assertTrue(change(v, paper, 120, 130) > 2000);
        assertEquals(0, change(v, paper, 100, 108) + change(v, paper, 142, 150));   // no scatter past the half-height tip
    }

    @Test public void tapeBlocksPaintAndAfterInvertPaintLandsOnlyThere() {
        MainActivity a = canvas();
        int[] paper = seen(a);
        Driver.press(a, "Tape");
        stroke(a, 10, 125, 290, 125);
        pick(a, "Oils", OIL);
        stroke(a, 150, 30, 150, 220);
        int[] v = seen(a);
        assertTrue(painted(v, paper, P - 65 * 300) > 200);  // paint off the tape
        assertEquals(paper[P], v[P]);                                 // none under it
        Driver.press(a, "Invert");
        stroke(a, 100, 30, 100, 220);
        v = seen(a);
        assertEquals(paper[P - 65 * 300 - 50], v[P - 65 * 300 - 50]);
        assertTrue(painted(v, paper, P - 50) > 200);
        Driver.press(a, "Tape");
        Driver.press(a, "Clear mask");
        Driver.press(a, "Brush");
        Driver.press(a, OIL);                                         // from the recent row
        stroke(a, 220, 30, 220, 220);
        v = seen(a);
        assertTrue(painted(v, paper, P + 70) > 200);
        assertTrue(painted(v, paper, P - 65 * 300 + 70) > 200);
        Driver.press(a, "Tape");
        float[] t = view(a, 150, 60);
        Driver.tap(a.paintView, t[0], t[1]);                          // a tap lays no tape and no paint
        assertArrayEquals(v, seen(a));
    }

    @Test public void rewindTwoRemovesTheLastTwoStrokes() {
        MainActivity a = canvas();
        stroke(a, 40, 50, 260, 50);
        int[] one = seen(a);
        stroke(a, 40, 125, 260, 125);
        stroke(a, 40, 200, 260, 200);
        Driver.press(a, "Rewind");
        Driver.press(a, "Rewind 2");
        assertArrayEquals(one, seen(a));
    }

    @Test public void paintOnAPhotoKeepsThePhotoUnderThePaint() throws Exception {
        MainActivity a = Driver.startWithPhoto(300, 200);
        int[] photo = a.pixels;
        Driver.press(a, "Paint");
        Driver.layout(a);
        stroke(a, 40, 150, 260, 150);
        int[] v = seen(a);
        int q = 20 * 300 + 20;
        for (int sh = 0; sh <= 16; sh += 8)                          // the photo, shaded by the grain
            assertEquals(photo[q] >> sh & 255, v[q] >> sh & 255, 0.2 * (photo[q] >> sh & 255) + 4);
        assertTrue(painted(v, photo, 150 * 300 + 150) > 150);   // paint over it
        assertNotNull(Project.fromPaintDoc(a.doc, a.hasPhotoBase).photoBase);
    }
}
