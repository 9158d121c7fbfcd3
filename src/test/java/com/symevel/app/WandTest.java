/*
 * Drives the Wand tool: runes pressed into a cast, Render draws a new 1080 by 1080 photo in the
 * cast's palette, and the rotate and flip tools are then checked pixel by pixel. cast() presses
 * Clear first, so each call starts a fresh cast.
 */
package com.symevel.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/** Wand, driven as a user. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h760dp-xhdpi")
public class WandTest {

    static void cast(MainActivity a, String... runes) {
        Driver.press(a, "Clear");
        for (String r : runes) Driver.press(a, r);
    }

    @Test public void castRendersANewPhotoThatRotatesAndFlips() {
        MainActivity a = Driver.start();
        Driver.press(a, "Wand");
        cast(a, "Spiral", "Star", "Spiral");
        // The panel shows the runes on one line and the names they resolve to on the next.
        assertTrue(Driver.text(a.panel).contains("Spiral · Star · Spiral\nSpiral web · Burst · Ember"));
        Driver.press(a, "Render");
        assertEquals(1080, a.w);
        assertEquals(1080, a.h);
        int[] ember = WandCast.PALETTES[2]; // paper, primary, accent of the Ember finish
        for (int p : a.pixels) assertTrue(p == ember[0] || p == ember[1] || p == ember[2]);
        int[] first = a.pixels;
        Driver.press(a, "Render");
        // Rendering the same cast twice gives identical pixels.
        assertArrayEquals(first, a.pixels);
        cast(a, "Star", "Spiral", "Spiral");
        Driver.press(a, "Render");
        // The same runes in another order give a different picture.
        assertFalse(Arrays.equals(first, a.pixels));

        // Pixel (x, y) sits at y * n + x. A clockwise quarter turn sends it to column n - 1 - y,
        // row x: here column 879, row 700.
        int n = 1080, x = 700, y = 200;
        int[] in = a.pixels;
        Driver.press(a, "Rotate 90°");
        assertEquals(in[y * n + x], a.pixels[x * n + (n - 1 - y)]);
        assertFalse(Arrays.equals(in, a.pixels));
        in = a.pixels;
        Driver.press(a, "Flip horizontally");
        // A horizontal flip sends column 700 to 1079 - 700 = 379 in the same row.
        assertEquals(in[y * n + x], a.pixels[y * n + (n - 1 - x)]);
        assertFalse(Arrays.equals(in, a.pixels));
        in = a.pixels;
        Driver.press(a, "Flip vertically");
        assertEquals(in[y * n + x], a.pixels[(n - 1 - y) * n + x]);
        assertFalse(Arrays.equals(in, a.pixels));

        Driver.press(a, "Random cast");
        String names = Driver.text(a.panel).split("\n")[1];
        // The first name must be a rune name, followed by at most two more words.
        assertTrue(names.matches("(Line|Spiral|Star|Wave|Dot|Crescent|Cross|Web)( · \\w+){0,2}"));
        Driver.press(a, "Render");
        assertEquals(1080, a.w);
    }

    @Test public void aFourthRuneIsRefused() {
        MainActivity a = Driver.start();
        Driver.press(a, "Wand");
        cast(a, "Line", "Wave", "Dot", "Web");
        // The fourth press is refused with a toast, and the panel keeps the first three runes.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("A cast holds three runes"));
        assertTrue(Driver.text(a.panel).contains("Line · Wave · Dot\n"));
    }
}
