/*
 * Opens generated photos through Driver, runs each photo effect and compares the preview in
 * a.shown with the untouched a.pixels. changed counts differing pixels between two arrays, and
 * sliders counts visible SeekBars under a view, so a test can check that an effect's panel shows
 * exactly its labelled sliders. Apply is checked by identity: the preview array itself becomes the
 * photo.
 */
package com.symevel.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Prism, Spin, Tracers, Artify, Wildcraft, Visual effects, driven as a user. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h760dp-xhdpi")
public class PhotoEffectsTest {

    /**
     * Runs over the length of a, so b must be at least as long.
     */
    static int changed(int[] a, int[] b) {
        int n = 0;
        for (int i = 0; i < a.length; i++) if (a[i] != b[i]) n++;
        return n;
    }

    /**
     * Recurses through view groups; isShown is false when the view or any ancestor is not visible,
     * so sliders in hidden panels count 0.
     */
    static int sliders(View v) {
        int n = v instanceof SeekBar && v.isShown() ? 1 : 0;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) n += sliders(((ViewGroup) v).getChildAt(i));
        return n;
    }

    @Test public void prismFoldsThePhotoIntoFacetsAndApplyKeepsThem() throws Exception {
        MainActivity a = Driver.startWithPhoto(120, 80);
        int[] in = a.pixels;
        Driver.press(a, "Prism");
        // With default settings more than half the pixels differ.
        assertTrue(changed(in, a.shown) > in.length / 2);
        Driver.slide(a, "Facet mix", 0);
        // At zero mix the preview is the input exactly.
        assertArrayEquals(in, a.shown);
        Driver.slide(a, "Facet mix", 1);
        int[] preview = a.shown;
        Driver.press(a, "Apply");
        // Apply keeps the very array previewed, not a copy.
        assertSame(preview, a.pixels);
    }

    @Test public void spinTurnsTheFrameAboutItsCentre() throws Exception {
        // With odd sides 121 × 81 the centre falls on pixel (60, 40), which a spin about the
        // centre leaves in place while both corners move.
        MainActivity a = Driver.startWithPhoto(121, 81);
        int[] in = a.pixels;
        Driver.press(a, "Spin");
        assertEquals(in[40 * 121 + 60], a.shown[40 * 121 + 60]);
        assertTrue(a.shown[0] != in[0] && a.shown[in.length - 1] != in[in.length - 1]);
        int[] clockwise = a.shown;
        Driver.press(a, "Anticlockwise");
        assertFalse(Arrays.equals(clockwise, a.shown));
    }

    /**
     * White tracers may only raise each of the three colour channels, and must change more than a
     * tenth of the pixels.
     */
    @Test public void tracersInWhiteInkOnlyLighten() throws Exception {
        MainActivity a = Driver.startWithPhoto(120, 80);
        int[] in = a.pixels;
        Driver.press(a, "Tracers");
        Driver.press(a, "White");
        int[] out = a.shown;
        for (int i = 0; i < in.length; i++)
            for (int sh = 0; sh < 24; sh += 8) assertTrue(((out[i] >> sh) & 0xFF) >= ((in[i] >> sh) & 0xFF));
        assertTrue(changed(in, out) > in.length / 10);
    }

    @Test public void artifyOneToOneOnALandscapeGivesASquareAndNewSeedReshuffles() throws Exception {
        MainActivity a = Driver.startWithPhoto(120, 80);
        Driver.press(a, "Artify");
        Driver.slide(a, "Tiles", 1);
        int[] before = a.shown;
        Driver.press(a, "New seed");
        assertFalse(Arrays.equals(before, a.shown));
        // On a 120 × 80 photo a 1:1 crop keeps the shorter side, giving 80 × 80 and 6400 pixels.
        Driver.press(a, "1:1");
        Driver.press(a, "Apply");
        assertEquals(80, a.w);
        assertEquals(80, a.h);
        assertEquals(80 * 80, a.pixels.length);
    }

    /**
     * screenToBitmap turns the tap into photo coordinates; every changed pixel must lie within 120
     * × 0.42 + 3, about 53.4 pixels, of that point. In Hides mode, pixels whose selection weight
     * is at most 0.001 must keep their input colour.
     */
    @Test public void wildcraftDrawsAWebAroundTheTapAndHidesOnlyTheSelection() throws Exception {
        MainActivity a = Driver.startWithPhoto(200, 120);
        int[] in = a.pixels;
        Driver.press(a, "Wildcraft");
        float sx = a.editor.getWidth() * 0.3f, sy = a.editor.getHeight() / 2f;
        int[] p = a.editor.screenToBitmap(sx, sy);
        Driver.tap(a.editor, sx, sy);
        int n = 0;
        for (int i = 0; i < in.length; i++) {
            if (a.shown[i] == in[i]) continue;
            n++;
            assertTrue(Math.hypot(i % 200 - p[0], i / 200 - p[1]) < 120 * 0.42 + 3);
        }
        assertTrue(n > 200);
        Driver.press(a, "Hides");
        Driver.tap(a.editor, a.editor.getWidth() * 0.7f, sy);
        assertTrue(a.selectedCount() > 0);
        for (int i = 0; i < in.length; i++) if (a.selection[i] <= 0.001f) assertEquals(in[i], a.shown[i]);
        assertTrue(changed(in, a.shown) > 0);
    }

    /**
     * In all three groups each style must show exactly the sliders VisualEffects.labels names for
     * it and change the preview; the last preview is the one Apply keeps.
     */
    @Test public void eachVisualEffectStyleShowsItsOwnSliders() throws Exception {
        MainActivity a = Driver.startWithPhoto(120, 80);
        int[] in = a.pixels;
        Driver.press(a, "Visual effects");
        String[][] styles = {VisualEffects.AUDIO_NAMES, VisualEffects.MIND_NAMES, VisualEffects.ANIMAL_NAMES};
        for (int g = 0; g < 3; g++) {
            Driver.press(a, VisualEffects.GROUP_NAMES[g]);
            for (int s = 0; s < styles[g].length; s++) {
                Driver.press(a, styles[g][s]);
                String[] names = VisualEffects.labels(g, s);
                for (String name : names) assertNotNull(name, Driver.find(a.panel, name));
                assertEquals(names.length, sliders(a.panel));
                assertTrue(changed(in, a.shown) > 0);
            }
        }
        int[] preview = a.shown;
        Driver.press(a, "Apply");
        assertSame(preview, a.pixels);
    }
}
