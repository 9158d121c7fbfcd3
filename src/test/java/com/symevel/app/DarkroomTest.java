/*
 * Robolectric tests of the darkroom, driven through Driver on small ramp photos. In these tests
 * pixels keeps the source picture and shown holds the render of stack.steps. Added steps change
 * only shown until Bake writes them into pixels and empties the stack. The tests check white
 * balance, layer moves and re-edits, disabling and deleting steps, film stocks, saved recipes,
 * swipe adjust, and crop with rotate. Many start from greyStep, which leaves exactly one
 * saturation-zero step.
 */
package com.symevel.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/** Darkroom steps, layers, film stocks, recipes, swipe adjust, crop and rotate. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h760dp-xhdpi")
public class DarkroomTest {

    /**
     * True when the red, green and blue bytes are equal, with alpha ignored. For example,
     * 0xFF808080 is grey and 0xFF808081 is not.
     */
    static boolean grey(int c) { return ((c >> 16) & 0xFF) == (c & 0xFF) && ((c >> 8) & 0xFF) == (c & 0xFF); }

    /** Darkroom, Saturation at 0, Add: a grey picture. */
    static MainActivity greyStep() throws Exception {
        MainActivity a = Driver.startWithPhoto(60, 40);
        Driver.press(a, "Darkroom");
        Driver.press(a, "Saturation");
        // slide finds the slider in the panel when no dialog is showing, and 0 puts it at the low
        // end of its range.
        Driver.slide(a, "Amount", 0f);
        Driver.press(a, "Add");
        return a;
    }

    @Test public void whiteBalanceTapGreysThatPixelAndSaturationZeroBakesGrey() throws Exception {
        MainActivity a = Driver.startWithPhoto(60, 40);
        Driver.press(a, "Darkroom");
        Driver.press(a, "White balance");
        // A quarter of the way across, the ramp's red and blue differ, so the source pixel there
        // is not grey.
        Driver.tap(a.editor, a.editor.getWidth() / 4f, a.editor.getHeight() / 2f);
        int[] p = a.editor.screenToBitmap(a.editor.getWidth() / 4f, a.editor.getHeight() / 2f);
        // The photo is 60 wide, so row × 60 + column indexes the tapped pixel.
        int c = a.shown[p[1] * 60 + p[0]];
        assertFalse(grey(a.pixels[p[1] * 60 + p[0]]));
        assertEquals((c >> 16) & 0xFF, c & 0xFF, 1);
        Driver.press(a, "Saturation");
        Driver.slide(a, "Amount", 0f);
        Driver.press(a, "Add");
        assertEquals(1, a.stack.steps.size());
        // One added step greys the render while the source stays coloured.
        assertTrue(grey(a.shown[7]) && !grey(a.pixels[7]));
        Driver.press(a, "Bake");
        assertTrue(grey(a.pixels[7]));
        assertTrue(a.stack.steps.isEmpty());
    }

    @Test public void layersMoveReEditAndDeleteSteps() throws Exception {
        MainActivity a = greyStep();
        Driver.press(a, "Vignette");
        Driver.slide(a, "Amount", 1f);
        Driver.press(a, "Add");
        Driver.press(a, "Layers");
        String sat = a.stack.steps.get(0).displayName();
        assertTrue(Driver.text(a.panel).contains(sat));
        // find returns the first shown match, and this Down moves the saturation step below the
        // vignette.
        Driver.press(a, "Down");
        assertEquals(EditStack.VIGNETTE, a.stack.steps.get(0).kind);
        // Pressing the step's own label reopens it for editing. Moving its slider to the end sets
        // its first value to 2 and brings colour back to the render.
        Driver.press(a, sat);
        Driver.slide(a, "Amount", 1f);
        assertEquals(2f, a.stack.steps.get(1).f[0], 1e-3);
        assertFalse(grey(a.shown[7]));
        Driver.press(a, "Done");
        Driver.press(a, "Layers");
        Driver.press(a, "Delete");
        Driver.press(a, "Delete");
        assertTrue(a.stack.steps.isEmpty());
        // After both deletes, the render equals the source by content, which assertArrayEquals
        // checks.
        assertArrayEquals(a.pixels, a.shown);
    }

    @Test public void aDisabledStepLeavesTheRenderUnchanged() throws Exception {
        MainActivity a = greyStep();
        Driver.press(a, "Layers");
        // Toggling On disables the step without removing it.
        Driver.press(a, "On");
        assertFalse(a.stack.steps.get(0).enabled);
        assertArrayEquals(a.pixels, a.shown);
    }

    @Test public void aFilmStockAddsItsSteps() throws Exception {
        MainActivity a = Driver.startWithPhoto(60, 40);
        Driver.press(a, "Darkroom");
        Driver.press(a, "Tri-X Grain");
        assertEquals(6, a.stack.steps.size());
        assertEquals(EditStack.CURVES, a.stack.steps.get(0).kind);
        assertTrue(grey(a.shown[7]) && !grey(a.pixels[7]));
    }

    @Test public void aSavedRecipeGivesTheSameStepsOnAnotherPhoto() throws Exception {
        MainActivity a = greyStep();
        // The steps are kept as JSON so the applied recipe can be compared exactly later.
        String steps = EditStack.stepsToJson(a.stack.steps);
        ((EditText) Driver.find(a.panel, "Recipe name")).setText("Mono");
        Driver.press(a, "Save recipe");
        Driver.press(a, "☆");
        // Opening a new photo clears the stack, so any steps seen afterwards come only from the
        // recipe.
        Driver.open(a, Driver.photoFile(30, 30));
        assertTrue(a.stack.steps.isEmpty());
        Driver.press(a, "Darkroom");
        assertTrue(Driver.text(a.panel).contains("★"));
        Driver.press(a, "Mono");
        assertEquals(steps, EditStack.stepsToJson(a.stack.steps));
        assertTrue(grey(a.shown[7]));
    }

    @Test public void aRecipeWithNoNameIsNotSaved() throws Exception {
        MainActivity a = greyStep();
        Driver.press(a, "Save recipe");
        assertTrue(a.recipes().isEmpty());
        assertEquals("Name the recipe to save it", ShadowToast.getTextOfLatestToast());
    }

    @Test public void swipeStepsToSaturationAndDragsItDown() throws Exception {
        MainActivity a = Driver.startWithPhoto(60, 40);
        Driver.press(a, "Darkroom");
        Driver.press(a, "Swipe");
        // The drag goes 70 px down and then 240 px left. The expectation matches SwipeAdjust: 70
        // px passes one 56 px cycle, from index 0 to Saturation, and adjust on 1 with range 0..2
        // and a −240 px drag gives 1 − 240/width × 2.
        Driver.drag(a.editor, 300, 300, 300, 370, 60, 370);
        assertEquals(1f - 240f / a.editor.getWidth() * 2f, a.recipe.darkSat, 1e-3);
        assertTrue(a.hud.getText().toString().startsWith("Saturation "));
        assertNotEquals(a.pixels[7], a.shown[7]);
    }

    @Test public void cropOneToOneAndRotateGiveARotatedSquare() throws Exception {
        MainActivity a = Driver.startWithPhoto(300, 200);
        int[] before = a.pixels;
        Driver.press(a, "Darkroom");
        Driver.press(a, "1:1");
        Driver.press(a, "Golden");
        Driver.slide(a, "Rotate", 0.75f);
        // A 1:1 crop of a 300 × 200 photo keeps the shorter side, so the preview is 200 wide.
        assertEquals(200, a.shownW);
        Driver.press(a, "Apply");
        assertEquals(200, a.w);
        assertEquals(200, a.h);
        assertNotEquals(before[50], a.pixels[0]);
        // Apply bakes the crop and rotation into pixels and resets the crop aspect to 0.
        assertEquals(0, a.recipe.cropAspect);
    }
}
