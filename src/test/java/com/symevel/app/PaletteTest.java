/*
 * Drives the paint-side controls on the 300 × 250 canvas made by PaintTest.canvas. What the paint
 * view shows is read back with PaintTest.seen and compared by region with change and painted,
 * where P is the canvas centre. Several tests start a second activity to check that what the first
 * stored is found again: a saved material, recent swatches, and a pin list written directly under
 * the preference key pins. The helpers find views by label anywhere in the window, so a control is
 * found whichever panel or popover holds it.
 */
package com.symevel.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.symevel.app.PaintTest.P;

import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/** Surface, colour, materials, pins, popovers, as a user drives them on a paint canvas. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h760dp-xhdpi")
public class PaletteTest {

    /**
     * Searches the whole decor view, popovers included, so a null result is read as the control
     * not being on screen.
     */
    static View shown(MainActivity a, String name) { return Driver.find(a.getWindow().getDecorView(), name); }

    /**
     * Types into the hex field and presses Use hex; text that does not parse brings a Not a hex
     * colour toast and leaves the colour as it was.
     */
    static void hex(MainActivity a, String text) {
        ((EditText) shown(a, "Hex colour")).setText(text);
        Driver.press(a, "Use hex");
    }

    /**
     * Pressing a colour-system button rewrites the open popover, so its text then holds that
     * system's readout.
     */
    static String readout(MainActivity a, String system) {
        Driver.press(a, system);
        return Driver.text(a.pop);
    }

    /**
     * Walnut must change the paper far from the stroke by over 100000 summed units in rows 20–60.
     * Undo then takes away the stroke but not the surface, so the undone view matches the wood
     * view exactly there and differs only where the stroke was.
     */
    @Test public void aNewSurfaceChangesThePaperUnderTheSameStrokes() {
        MainActivity a = PaintTest.canvas();
        int[] paper = PaintTest.seen(a);
        PaintTest.stroke(a, 40, 125, 260, 125);
        Driver.press(a, "Surface");
        Driver.press(a, "Wood");
        Driver.press(a, "Walnut");
        int[] wood = PaintTest.seen(a);
        assertTrue(PaintTest.change(wood, paper, 20, 60) > 100000);     // the paper away from the stroke
        Driver.press(a, "Undo");
        int[] bare = PaintTest.seen(a);
        assertTrue(PaintTest.painted(wood, bare, P) > 150);             // the stroke, on the new paper
        assertEquals(0, PaintTest.change(wood, bare, 20, 60));
    }

    @Test public void aPickedColourPaintsAndReadsOutInRgbHexAndCmyk() {
        MainActivity a = PaintTest.canvas();
        Driver.press(a, "Colour");
        Driver.layout(a);
        View hues = shown(a, "Hue"), field = shown(a, "Saturation and brightness");
        // One third of the strip is a third of the hue circle; with the field's top-right corner
        // next, that is pure green.
        Driver.tap(hues, hues.getWidth() / 3f, 5);                      // hue 120
        Driver.tap(field, field.getWidth(), 0);                         // full saturation and brightness
        assertTrue(readout(a, "RGB").contains("R 0 · G 255 · B 0"));
        assertTrue(readout(a, "Hex").contains("#00ff00"));
        assertTrue(readout(a, "CMYK").contains("C 100% · M 0% · Y 100% · K 0%"));
        // "g" is not a hex digit, so the text is refused.
        hex(a, "#12345g");
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Not a hex colour"));
        assertArrayEquals(new float[]{0, 1, 0}, a.color, 1e-4f);        // a bad hex keeps the colour
        Driver.press(a, "Colour");
        int[] paper = PaintTest.seen(a);
        PaintTest.stroke(a, 40, 125, 260, 125);
        int c = PaintTest.seen(a)[P];
        // At the centre of the stroke green must exceed both red and blue by more than 100.
        assertTrue((c >> 8 & 255) - (c >> 16 & 255) > 100 && (c >> 8 & 255) - (c & 255) > 100);
        assertTrue(PaintTest.painted(PaintTest.seen(a), paper, P) > 150);

        Driver.press(a, "Colour");
        hex(a, "#e03020");
        Driver.press(a, "Mix with a swatch");
        Driver.press(a, "#00ff00");                                     // a recent swatch
        float[] mixed = a.color.clone();
        // The float triple is #e03020 divided by 255, so the mix of that red with the green swatch
        // must be darker than the red alone.
        assertTrue(Chroma.luminance(mixed) < Chroma.luminance(new float[]{.88f, .19f, .13f}));   // pigments darken
        Driver.press(a, "Wide gamut P3");
        Driver.layout(a);
        hues = shown(a, "Hue");
        field = shown(a, "Saturation and brightness");
        Driver.tap(hues, hues.getWidth() / 3f, 5);
        Driver.tap(field, field.getWidth(), 0);
        // The field's left edge halfway down is zero saturation at half brightness.
        Driver.tap(field, 0, field.getHeight() / 2f);
        assertArrayEquals(new float[]{.5f, .5f, .5f}, a.color, 2e-2f);  // a P3 grey is the same sRGB grey
        Driver.tap(field, field.getWidth(), 0);
        // Full P3 green lies outside sRGB, so its swatch is labelled with P3 values instead of a
        // hex code; the second canvas finds both swatches by these labels.
        String p3 = "P3:0.000,1.000,0.000";                            // out of sRGB: kept as P3
        MainActivity b = PaintTest.canvas();
        Driver.press(b, "Colour");
        Driver.press(b, "Pick a swatch");
        Driver.press(b, Chroma.toHex(mixed));
        assertArrayEquals(mixed, b.color, 1e-2f);
        Driver.press(b, p3);
        assertArrayEquals(new float[]{0, 1, 0}, b.color, 1e-4f);
    }

    /**
     * A watercolour, #804020 and Granite, saved as Dusk and starred, must all return in a second
     * activity: brush name, colour within 1e-4, stone grain and variant 1.
     */
    @Test public void aSavedMaterialRestoresBrushColourAndSurfaceAfterARestart() {
        MainActivity a = PaintTest.canvas();
        String wc = BrushLibrary.watercolors().get(0).name;
        PaintTest.pick(a, "Watercolors", wc);
        Driver.press(a, "Colour");
        hex(a, "#804020");
        Driver.press(a, "Surface");
        Driver.press(a, "Stone");
        Driver.press(a, "Granite");
        Driver.press(a, "Materials");
        ((EditText) shown(a, "Material name")).setText("Dusk");
        Driver.press(a, "Save material");
        // The star marks the material a favourite, which shows as ★ in the next activity.
        Driver.press(a, "☆");

        MainActivity b = PaintTest.canvas();
        Driver.press(b, "Materials");
        assertNotNull(shown(b, "★"));                                   // the favourite
        Driver.press(b, "Dusk");
        assertEquals(wc, b.brush.name);
        assertArrayEquals(new float[]{0x80 / 255f, 0x40 / 255f, 0x20 / 255f}, b.color, 1e-4f);
        assertEquals(Grain.STONE, b.doc.canvas.grainFamily);
        assertEquals(1, b.doc.canvas.grainVar);
    }

    /**
     * One brush pin and five tool pins fill six places; a seventh long-press is refused with a
     * toast and leaves Open out of the pin row, while the pinned Rewind still opens its popover.
     */
    @Test public void aPinnedBrushIsOneTapAwayAndASeventhPinIsRefused() {
        MainActivity a = PaintTest.canvas();
        PaintTest.pick(a, "Spray & effects", "Spray can fine");
        Driver.press(a, "Brush");
        Driver.press(a, "Pin Spray can fine");
        Driver.press(a, "Brush");
        PaintTest.pick(a, "Oils", PaintTest.OIL);
        Driver.press(a, "Spray can fine");                              // the pin
        assertEquals("Spray can fine", a.brush.name);
        // Five long-presses on the tool strip add to the brush pin already made, reaching six.
        for (String tool : new String[]{"Rewind", "Tape", "Flip", "Grey", "Share"}) Driver.find(a.strip, tool).performLongClick();
        Driver.find(a.strip, "Open").performLongClick();
        assertEquals("Six pins at most: unpin one first", ShadowToast.getTextOfLatestToast());
        assertEquals(6, a.pinRow.getChildCount());
        assertNull(Driver.find(a.pinRow, "Open"));
        Driver.find(a.pinRow, "Rewind").performClick();                 // a pinned tool
        assertNotNull(shown(a, "Rewind 2"));
    }

    /**
     * Three pins are planted straight in preferences; at start only the surface pin, whose target
     * exists, survives, and tapping it under its label Wood · Walnut sets wood grain.
     */
    @Test public void aPinWhoseTargetIsGoneIsPrunedAtStart() {
        MainActivity a = PaintTest.canvas();
        a.getPreferences(MainActivity.MODE_PRIVATE).edit().putString("pins", "material:Gone\nsurface:6:2\nbrush:Oils|Nothing").commit();
        MainActivity b = PaintTest.canvas();
        assertEquals(java.util.Arrays.asList("surface:6:2"), b.lines("pins"));
        Driver.find(b.pinRow, "Wood · Walnut").performClick();
        assertEquals(Grain.WOOD, b.doc.canvas.grainFamily);
    }

    /**
     * Opening Colour closes the Brush popover and records the colour kind as open; pressing Colour
     * again closes it, leaving pop null and no hue strip.
     */
    @Test public void openingTheColourPopoverClosesTheBrushPopover() {
        MainActivity a = PaintTest.canvas();
        Driver.press(a, "Brush");
        assertNotNull(shown(a, "Oils"));
        Driver.press(a, "Colour");
        assertNull(shown(a, "Oils"));
        assertEquals(SpectrumPicker.POP_COLOR, a.pops.openKind());
        Driver.layout(a);
        assertTrue(a.pop.getLeft() >= 0 && a.pop.getRight() <= a.stage.getWidth());   // the Colour button is off screen
        Driver.press(a, "Colour");
        assertNull(a.pop);
        assertNull(shown(a, "Hue"));
    }
}
