/*
 * Drives the Type tool and the vector kit through Driver presses, slides and taps on a
 * MainActivity started with a photo, then checks the activity's pixels, its vector document and
 * the SVG it writes. Export writes into the app's external Pictures directory, where exported()
 * expects exactly one .svg. pick() answers the file picker that a tool like Import font or Import
 * SVG has just started. Each helper calls Driver.idle() after acting, before the test reads state.
 */
package com.symevel.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.EditText;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/** Type and the vector kit, driven as a user. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h760dp-xhdpi")
public class TypeTest {

    /** Answers the file picker the last button started with the file. */
    static void pick(MainActivity a, File f) {
        // The result is sent back against the intent the picker was started with, so the activity
        // sees RESULT_OK with the file's URI as data for that request.
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
        Driver.idle();
    }

    /**
     * The filter keeps only .svg names, and the assertion requires exactly one, so the test fails
     * if nothing was exported or if several files are there.
     */
    static File exported(MainActivity a) {
        File[] fs = a.getExternalFilesDir(Environment.DIRECTORY_PICTURES).listFiles((d, n) -> n.endsWith(".svg"));
        assertEquals(1, fs.length);
        return fs[0];
    }

    /**
     * The view labelled "Text" is cast to EditText and filled directly, without key events.
     */
    static void type(MainActivity a, String text) {
        ((EditText) Driver.find(Driver.screen(a), "Text")).setText(text);
        Driver.idle();
    }

    @Test public void typedTextWrapsWhereTappedInTheChosenFaceAndExportsItsFamily() throws Exception {
        MainActivity a = Driver.startWithPhoto(400, 300);
        // Kept so changed pixels can be found after Place; this works only because placing leaves
        // a.pixels as a different array with the text drawn in.
        int[] before = a.pixels;
        Driver.press(a, "Type");
        type(a, "Hi there");
        Driver.slide(a, "Wrap width", 0.05f);
        Driver.tap(a.editor, a.editor.getWidth() / 2f, a.editor.getHeight() / 2f);
        // at is the tapped image point; abril holds the preview in the face chosen before IBM Plex
        // Mono, so the next assertion shows that picking a face redraws the preview.
        int[] at = a.typeAt, abril = a.shown;
        Driver.press(a, "IBM Plex Mono");
        assertFalse(Arrays.equals(abril, a.shown));
        Driver.press(a, "Place");
        // These bounds start past the far edges so any changed pixel moves them; index i maps to x
        // = i % 400 and y = i / 400, for example i = 1205 gives x 5, y 3.
        int minX = 400, minY = 300, maxY = 0;
        for (int i = 0; i < before.length; i++)
            if (a.pixels[i] != before[i]) { minX = Math.min(minX, i % 400); minY = Math.min(minY, i / 400); maxY = Math.max(maxY, i / 400); }
        // Text may start at most 2 px left of the tap, with its top within 64 px above it.
        assertTrue(minX >= at[0] - 2 && minY > at[1] - 64);
        // Rows changed more than 40 px below the tap show that the 0.05 wrap width broke the text
        // onto a second line, which the SVG below also shows as two text elements.
        assertTrue("two lines", maxY > at[1] + 40);
        assertFalse(a.showsImportedFont());
        Driver.press(a, "Export SVG");
        String svg = new String(Files.readAllBytes(exported(a).toPath()), StandardCharsets.UTF_8);
        assertTrue(svg, svg.contains("font-family=\"IBM Plex Mono\"") && svg.contains(">Hi</text>") && svg.contains(">there</text>"));
        // An imported face joins the font list; text placed in it is what Save warns about.
        Driver.press(a, "Import font");
        pick(a, new File("src/main/res/font/quicksand.ttf"));
        // The imported face is listed under the file's base name.
        Driver.press(a, "quicksand");
        Driver.tap(a.editor, a.editor.getWidth() / 3f, a.editor.getHeight() / 3f);
        Driver.press(a, "Place");
        assertTrue(a.showsImportedFont());
        Driver.press(a, "Save");
        assertTrue(ShadowToast.showedToast(Typography.importedFontNotice("quicksand")));
    }

    @Test public void aMoonAndAStarComeBackFromExportedSvg() throws Exception {
        MainActivity a = Driver.startWithPhoto(300, 200);
        Driver.press(a, "Type");
        Driver.press(a, "Full moon");
        Driver.press(a, "Star");
        Driver.slide(a, "Rotation", 0.75f);
        Driver.press(a, "Move down");
        // The slider at three quarters reads as 90 degrees, within half a degree, on element 0,
        // where Move down has put the star.
        assertEquals(90, a.vec.elements.get(0).rotation, 0.5f);
        Driver.press(a, "Export SVG");
        // A circle added after export makes the document differ from the file, so finding two
        // elements after import shows the import replaced the document.
        Driver.press(a, "Circle");
        Driver.press(a, "Import SVG");
        pick(a, exported(a));
        assertEquals(2, a.vec.elements.size());
        assertArrayEquals(new int[]{SvgKit.KIND_SHAPE, 5, SvgKit.KIND_MOON, 4},
                new int[]{a.vec.elements.get(0).kind, a.vec.elements.get(0).variant, a.vec.elements.get(1).kind, a.vec.elements.get(1).variant});
        assertNotNull(Driver.find(Driver.screen(a), "2. Moon — Full moon"));
    }

    /**
     * The German locale writes decimals with a comma; parsing with Float.parseFloat shows the SVG
     * numbers still use a dot. The old locale is restored in finally.
     */
    @Test public void stretchedTextAndGibbousMoonsExportAsShownInACommaLocale() throws Exception {
        MainActivity a = Driver.startWithPhoto(400, 300);
        java.util.Locale locale = java.util.Locale.getDefault();
        java.util.Locale.setDefault(java.util.Locale.GERMANY);
        try {
            Driver.press(a, "Type");
            type(a, "Hi");
            Driver.slide(a, "Stretch X", 1f);
            Driver.slide(a, "Stretch Y", 1f);
            Driver.tap(a.editor, a.editor.getWidth() / 2f, a.editor.getHeight() / 2f);
            int[] at = a.typeAt;
            Driver.press(a, "Place");
            Driver.press(a, "Waxing crescent");
            Driver.press(a, "Waxing gibbous");
            Driver.press(a, "Export SVG");
            String svg = new String(Files.readAllBytes(exported(a).toPath()), StandardCharsets.UTF_8);
            java.util.regex.Matcher m = java.util.regex.Pattern.compile("<text x=\"([^\"]*)\" y=\"([^\"]*)\"").matcher(svg);
            assertTrue(svg, m.find());
            assertEquals(at[0], 2 * Float.parseFloat(m.group(1)), 0.2f);   // scale(2 2) takes it back to the tap
            assertEquals(at[1], 2 * Float.parseFloat(m.group(2)), 0.2f);
            assertTrue(svg, svg.contains("scale(1.0)"));
            m = java.util.regex.Pattern.compile("<path d=\"([^\"]*)\"").matcher(svg);
            assertTrue(m.find());
            String crescent = m.group(1);
            assertTrue(m.find());
            // The crescent and the gibbous moon must export as different path data.
            assertFalse(crescent.equals(m.group(1)));
        } finally {
            java.util.Locale.setDefault(locale);
        }
    }

    @Test public void emptyTextPlacesNothingAndAFileThatIsNoSvgImportsNothing() throws Exception {
        MainActivity a = Driver.startWithPhoto(200, 100);
        int[] before = a.pixels;
        Driver.press(a, "Type");
        Driver.tap(a.editor, a.editor.getWidth() / 2f, a.editor.getHeight() / 2f);
        Driver.press(a, "Place");
        // assertSame shows Place left the very same pixel array when no text was typed.
        assertSame(before, a.pixels);
        assertEquals("Type some text first", ShadowToast.getTextOfLatestToast());
        Driver.press(a, "Star");
        SvgKit.Doc doc = a.vec;
        File junk = File.createTempFile("junk", ".svg");
        Files.write(junk.toPath(), "hello, no vectors".getBytes(StandardCharsets.UTF_8));
        Driver.press(a, "Import SVG");
        pick(a, junk);
        // A file with no SVG elements leaves the same document object in place and only toasts.
        assertSame(doc, a.vec);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("No SVG elements"));
    }
}
