/*
 * Checks the photo tools by their effect on pixels. patchPhoto writes a grey 120 × 80 PNG with a
 * red square and opens it through Driver, and over maps photo pixels to editor coordinates so taps
 * and drags land on chosen pixels. Tools are pressed, tuned with sliders and applied, then r, g
 * and b read channels from a.pixels, and grey away from the change must stay exactly GREY.
 * Preview-only steps are checked to leave a.pixels the same array.
 */
package com.symevel.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/** The photo tools, driven as a user: pixels out against the photo that went in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h760dp-xhdpi")
public class PhotoToolsTest {
    /**
     * Both opaque; PNG is lossless, which lets tests expect GREY exactly after opening.
     */
    static final int GREY = 0xFF808080, RED = 0xFFE01010;

    /** A 120 × 80 grey photo with a 24 × 24 red square at its centre, opened as a user does. */
    static MainActivity patchPhoto() throws Exception {
        int[] px = new int[120 * 80];
        for (int i = 0; i < px.length; i++)
            px[i] = Math.abs(i % 120 - 60 + .5f) < 12 && Math.abs(i / 120 - 40 + .5f) < 12 ? RED : GREY;
        File f = File.createTempFile("patch", ".png");
        try (FileOutputStream out = new FileOutputStream(f)) {
            Bitmap.createBitmap(px, 120, 80, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        MainActivity a = Driver.start();
        Driver.open(a, f);
        return a;
    }

    /** The stage point over photo pixel (x, y), the photo fitted and centred. */
    static float[] over(MainActivity a, float x, float y) {
        // s fits the whole photo in the editor and the +.5 aims at the pixel centre: at s = 3, x
        // 60 of a 120-wide photo is 1.5 right of the view centre.
        float vw = a.editor.getWidth(), vh = a.editor.getHeight(), s = Math.min(vw / a.w, vh / a.h);
        return new float[]{vw / 2 + (x + .5f - a.w / 2f) * s, vh / 2 + (y + .5f - a.h / 2f) * s};
    }

    static void tapPhoto(MainActivity a, int x, int y) { float[] p = over(a, x, y); Driver.tap(a.editor, p[0], p[1]); }

    static void strokeRow(MainActivity a, int y) {
        // A three-point drag across x 10 to 110 on row y, passing x 60.
        float[] p0 = over(a, 10, y), p1 = over(a, 60, y), p2 = over(a, 110, y);
        Driver.drag(a.editor, p0[0], p0[1], p1[0], p1[1], p2[0], p2[1]);
    }

    static int r(int c) { return c >> 16 & 0xFF; }
    static int g(int c) { return c >> 8 & 0xFF; }
    static int b(int c) { return c & 0xFF; }

    /**
     * The slider only previews, so a.pixels is still the input until Apply; then red minus blue at
     * the centre must rise by over 50.
     */
    @Test public void adjustPreviewsWarmerAtAHigherTemperatureAndApplyKeepsIt() throws Exception {
        MainActivity a = Driver.startWithPhoto(60, 40);
        int[] in = a.pixels;
        Driver.press(a, "Adjust");
        Driver.slide(a, "Temperature", 1f);
        assertSame(in, a.pixels);
        Driver.press(a, "Apply");
        int i = 20 * 60 + 30;
        assertTrue(r(a.pixels[i]) - b(a.pixels[i]) > r(in[i]) - b(in[i]) + 50);
        assertEquals(IconFactory.ADJUST, a.recipe.mode);
    }

    @Test public void beeVisionTurnsGreyIntoFalseColour() throws Exception {
        MainActivity a = Driver.startWithPhoto(60, 40);
        // The generated photo is near grey at the centre, red and blue within 4; bee vision must
        // spread the channels by over 100.
        int i = 20 * 60 + 30, in = a.pixels[i];
        assertTrue(Math.abs(r(in) - b(in)) < 4);
        Driver.press(a, "Bee vision");
        Driver.press(a, "On");
        Driver.press(a, "Apply");
        int c = a.pixels[i];
        assertTrue(Math.max(r(c), Math.max(g(c), b(c))) - Math.min(r(c), Math.min(g(c), b(c))) > 100);
    }

    /**
     * A tap on the square's centre selects the red; after Apply red there falls below 180 with
     * green above 60, and the grey corner stays as it was.
     */
    @Test public void cloakHidesTheTappedColour() throws Exception {
        MainActivity a = patchPhoto();
        Driver.press(a, "Cloak");
        tapPhoto(a, 60, 40);
        assertTrue(Driver.text(a.panel).contains(" pixels selected"));
        Driver.press(a, "Apply");
        int c = a.pixels[40 * 120 + 60];
        assertTrue(r(c) < 180 && g(c) > 60);
        assertEquals(GREY, a.pixels[0]);
    }

    /**
     * With no tap, Recolor shows NO_SELECTION and Apply toasts it, leaving the same pixels array.
     */
    @Test public void withNothingSelectedApplySaysSoAndChangesNothing() throws Exception {
        MainActivity a = patchPhoto();
        int[] in = a.pixels;
        Driver.press(a, "Recolor");
        assertTrue(Driver.text(a.panel).contains(MainActivity.NO_SELECTION));
        Driver.press(a, "Apply");
        assertEquals(MainActivity.NO_SELECTION, ShadowToast.getTextOfLatestToast());
        assertSame(in, a.pixels);
    }

    @Test public void recolorTurnsTheTappedColourGrey() throws Exception {
        MainActivity a = patchPhoto();
        Driver.press(a, "Recolor");
        tapPhoto(a, 60, 40);
        Driver.press(a, "Apply");
        int c = a.pixels[40 * 120 + 60];
        // The red patch must end with red less than 60 above green.
        assertTrue(r(c) - g(c) < 60);
        assertEquals(GREY, a.pixels[0]);
    }

    /**
     * At size 0.1 the first stroke, along row 8 in the default mode, must lift green above 160
     * from grey's 128; Burn on row 72 drops it below 100; Red eye on the square drops red below
     * 60. Pixel (2, 40) is on no stroke and far from the tap.
     */
    @Test public void brushDodgesBurnsAndTakesOutRedEye() throws Exception {
        MainActivity a = patchPhoto();
        Driver.press(a, "Brush");
        Driver.slide(a, "Size", .1f);
        strokeRow(a, 8);
        Driver.press(a, "Burn");
        strokeRow(a, 72);
        Driver.press(a, "Red eye");
        tapPhoto(a, 60, 40);
        Driver.press(a, "Apply");
        assertTrue(g(a.pixels[8 * 120 + 60]) > 160);
        assertTrue(g(a.pixels[72 * 120 + 60]) < 100);
        assertTrue(r(a.pixels[40 * 120 + 60]) < 60);
        assertEquals(GREY, a.pixels[40 * 120 + 2]);
    }

    @Test public void motionStreaksAlongTheAngle() throws Exception {
        MainActivity a = patchPhoto();
        Driver.press(a, "Motion");
        Driver.slide(a, "Length", 1f);
        Driver.press(a, "Apply");
        int c = a.pixels[40 * 120 + 40];
        // x 40 is 8 columns left of the square's first column 48, so red left above green there
        // comes from the streak; row 10 is 18 rows above its top row 28.
        assertTrue(r(c) - g(c) > 30);
        assertEquals(GREY, a.pixels[10 * 120 + 40]);
    }

    @Test public void flipMirrorsAndGreyDesaturatesInOneTap() throws Exception {
        MainActivity a = Driver.startWithPhoto(60, 40);
        int[] in = a.pixels;
        Driver.press(a, "Flip");
        // Flip mirrors each row: column x takes what was at 59 − x.
        for (int x = 0; x < 60; x += 7) assertEquals(in[5 * 60 + 59 - x], a.pixels[5 * 60 + x]);
        Driver.press(a, "Grey");
        int c = a.pixels[5 * 60 + 3];
        // Column 3 held, before the flip, the pixel from column 56, whose red and blue differed,
        // so equal channels show Grey desaturated it.
        assertTrue(r(c) == g(c) && g(c) == b(c) && r(in[5 * 60 + 56]) != b(in[5 * 60 + 56]));
    }

    /**
     * Proof renders into a separate shown array and leaves the photo array and its contents as
     * they were.
     */
    @Test public void proofChangesOnlyWhatIsShown() throws Exception {
        MainActivity a = Driver.startWithPhoto(60, 40);
        int[] in = a.pixels, copy = in.clone();
        Driver.press(a, "Proof");
        assertNotSame(in, a.shown);
        Driver.press(a, "Social");
        assertFalse(Arrays.equals(in, a.shown));
        assertSame(in, a.pixels);
        assertArrayEquals(copy, a.pixels);
    }
}
