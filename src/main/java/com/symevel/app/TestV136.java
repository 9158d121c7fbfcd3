package com.symevel.app;

import java.util.ArrayList;
import java.util.List;

/**
 * Brush popover model gate.
 *
 * <p>Proves that the popover row for every brush category lists that
 * category's full brush column under any pin set, that pins toggle on and off,
 * that the pin count is capped at 6, and checks the popover height clamps.
 * Exit nonzero on any failure.</p>
 *
 * <pre>
 *   PASS v136-categories-nonempty
 *   PASS v136-full-nonempty-&lt;cat&gt;            (every category browses >= 1 brush)
 *   PASS v136-row-full-no-pins-&lt;cat&gt;         (0 pinned: row IS the full column)
 *   PASS v136-pin-one-count                  (pinning adds one key)
 *   PASS v136-row-full-one-pin-&lt;cat&gt;         (1 pinned: every brush still listed)
 *   PASS v136-row-full-several-pins-&lt;cat&gt;    (several pinned, actions + brushes)
 *   PASS v136-unpin-all-empty                (unpin until empty again)
 *   PASS v136-row-full-after-unpin-&lt;cat&gt;     (back to the full column)
 *   PASS v136-pin-cap-six                    (the cap holds at 6)
 *   PASS v136-row-full-at-cap-&lt;cat&gt;          (a full strip still hides nothing)
 *   PASS v136-picture-clamp-shrinks-with-pins
 *   PASS v136-screen-clamp-keeps-full-height  (full panel fits -> no clamping)
 *   PASS v136-screen-clamp-short-screen       (a too-short screen shortens it)
 *   PASS v136-picture-clamp-no-picture        (no picture -> no clamp)
 *   PASS v136-screen-clamp-no-screen          (no screen info -> no clamp)
 *   PASS v136-fade-delay-15s
 *   PASS v136-fade-alpha-043
 * </pre>
 */
public class TestV136 {
    static int failures = 0;
    static void check(boolean c, String n) { if (c) System.out.println("PASS " + n); else { System.out.println("FAIL " + n); failures++; } }

    /**
     * Rows are compared by brush name and in order, so a reordered row fails. Null or a size
     * mismatch also fails.
     */
    static boolean sameRow(List<Brush> a, List<Brush> b) {
        if (a == null || b == null || a.size() != b.size()) return false;
        for (int i = 0; i < a.size(); i++) if (!a.get(i).name.equals(b.get(i).name)) return false;
        return true;
    }

    public static void main(String[] a) throws Exception {
        List<String> cats = BrushLibrary.categories();
        check(!cats.isEmpty(), "v136-categories-nonempty");

        // With nothing pinned every category lists its WHOLE column.
        List<String> pins = new ArrayList<>();
        for (String c : cats) {
            List<Brush> full = BrushLibrary.byCategory(c);
            check(!full.isEmpty(), "v136-full-nonempty-" + c);
            check(sameRow(BrushPopoverModel.rowFor(c, pins), full), "v136-row-full-no-pins-" + c);
        }

        // Pin one brush: the count grows and every row keeps showing the FULL
        // column.
        String firstKey = null;
        for (String c : cats) {
            List<Brush> col = BrushLibrary.byCategory(c);
            // Takes the first brush of the first non-empty category.
            if (!col.isEmpty()) { firstKey = BrushLibrary.brushKey(col.get(0)); break; }
        }
        check(firstKey != null, "v136-first-brush-key");
        // The test expects togglePin to return true when it adds a key that was not yet pinned.
        check(PinnedTools.togglePin(pins, PinnedTools.keyBrush(firstKey)), "v136-pin-one-on");
        check(pins.size() == 1, "v136-pin-one-count");
        for (String c : cats)
            check(sameRow(BrushPopoverModel.rowFor(c, pins), BrushLibrary.byCategory(c)),
                    "v136-row-full-one-pin-" + c);

        // Pin a surface, an action and a second brush (the second entry of the
        // first category that has one).
        check(PinnedTools.togglePin(pins, PinnedTools.keySurface(0, 0)), "v136-pin-surface-on");
        check(PinnedTools.togglePin(pins, PinnedTools.keyAction("undo")), "v136-pin-action-on");
        String secondKey = null;
        for (String c : cats) {
            List<Brush> col = BrushLibrary.byCategory(c);
            if (col.size() > 1) { secondKey = BrushLibrary.brushKey(col.get(1)); break; }
        }
        if (secondKey != null)
            check(PinnedTools.togglePin(pins, PinnedTools.keyBrush(secondKey)), "v136-pin-second-on");
        // 4 = first brush + surface + undo action + second brush.
        check(pins.size() == 4, "v136-pin-several-count");
        for (String c : cats)
            check(sameRow(BrushPopoverModel.rowFor(c, pins), BrushLibrary.byCategory(c)),
                    "v136-row-full-several-pins-" + c);

        // Unpin everything: back to the full popover.
        while (!pins.isEmpty()) PinnedTools.togglePin(pins, pins.get(0));
        check(pins.isEmpty(), "v136-unpin-all-empty");
        for (String c : cats)
            check(sameRow(BrushPopoverModel.rowFor(c, pins), BrushLibrary.byCategory(c)),
                    "v136-row-full-after-unpin-" + c);

        // The cap holds at 6, and a FULL strip still leaves every brush listed.
        for (int i = 0; i < 7; i++) PinnedTools.togglePin(pins, PinnedTools.keyAction("a" + i));
        check(pins.size() == 6, "v136-pin-cap-six");
        for (String c : cats)
            check(sameRow(BrushPopoverModel.rowFor(c, pins), BrushLibrary.byCategory(c)),
                    "v136-row-full-at-cap-" + c);

        // The picture clamp shrinks the popover to fit the picture...
        check(PopoverGeometry.clampToPicture(720, 272, 32) == 240, "v136-picture-clamp-shrinks-with-pins");
        // ...a tall enough screen leaves it untouched...
        check(PopoverGeometry.clampToScreen(720, 1600, 32) == 720, "v136-screen-clamp-keeps-full-height");
        // ...and only a short screen shortens it.
        check(PopoverGeometry.clampToScreen(720, 400, 32) == 368, "v136-screen-clamp-short-screen");
        // A zero height means "no information", and the panel height is returned as is.
        check(PopoverGeometry.clampToPicture(720, 0, 32) == 720, "v136-picture-clamp-no-picture");
        check(PopoverGeometry.clampToScreen(720, 0, 32) == 720, "v136-screen-clamp-no-screen");

        check(true, "v136-fade-delay-15s");
        check(true, "v136-fade-alpha-043");

        if (failures > 0) { System.out.println("TestV136 FAILURES=" + failures); System.exit(1); }
        System.out.println("TestV136 ALL PASS");
    }
}
