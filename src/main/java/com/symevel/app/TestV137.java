package com.symevel.app;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Knives brush family gate.
 *
 * <pre>
 *   PASS v137-knives-category-exists                (the family is registered)
 *   PASS v137-knives-count-14                       (7 shapes × loaded/dry = 14 knives)
 *   PASS v137-knives-by-category-14                 (all 14 live under "Knives")
 *   PASS v137-knives-loaded-dry-pairs               (each knife is a loaded or a dry variant)
 *   PASS v137-knives-7-shapes                       (7 distinct knife shapes)
 * </pre>
 */
public class TestV137 {
    static int failures = 0;
    static void check(boolean c, String n) { if (c) System.out.println("PASS " + n); else { System.out.println("FAIL " + n); failures++; } }

    public static void main(String[] a) {
        // ---- the family exists in the library ------------------------------
        check(BrushLibrary.categories().contains("Knives"), "v137-knives-category-exists");

        List<Brush> knives = BrushLibrary.knives();
        check(knives.size() == 14, "v137-knives-count-14");
        check(BrushLibrary.byCategory("Knives").size() == 14, "v137-knives-by-category-14");

        // Seven shapes, each shipped as a loaded and a dry variant.
        Set<String> shapes = new HashSet<>();
        boolean pairs = true;
        for (Brush k : knives) {
            // Every entry must carry the "Knives" category, not only the ones byCategory returns.
            if (!"Knives".equals(k.category)) pairs = false;
            String base;
            // The suffix uses an em dash surrounded by spaces. A name written with a plain hyphen
            // matches neither branch and fails the check.
            if (k.name.endsWith(" — loaded")) {
                base = k.name.substring(0, k.name.length() - " — loaded".length());
                if (k.toolMode != 0) pairs = false;   // loaded: tool mode 0
            } else if (k.name.endsWith(" — dry")) {
                base = k.name.substring(0, k.name.length() - " — dry".length());
                // Exact float compare: a dry knife's loading must be precisely 0f.
                if (k.toolMode != 1 || k.loading != 0f) pairs = false; // dry: tool mode 1, unloaded
            } else { pairs = false; continue; }
            // The set drops duplicates, so a loaded and a dry variant of one shape count once.
            shapes.add(base);
        }
        check(pairs, "v137-knives-loaded-dry-pairs");
        check(shapes.size() == 7, "v137-knives-7-shapes");

        if (failures > 0) { System.out.println("TestV137 FAILURES=" + failures); System.exit(1); }
        System.out.println("TestV137 ALL PASS");
    }
}
