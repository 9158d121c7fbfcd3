/*
 * Runs a standalone check program over Material's JSON serialization: one material built from a
 * modified oil brush is round-tripped alone, then inside a two-item list. Each named check prints
 * PASS or FAIL and bumps a shared static counter, which main reads at the end to pick the exit
 * status. It also feeds malformed text to both parsers and mutates a copy to see whether the
 * original changes.
 */
package com.symevel.app;

import java.util.ArrayList;
import java.util.List;

/**
 * Materials round-trip checks: JSON fidelity (names with quotes/backslashes survive), the brush
 * snapshot comes back field-exact, the whole shelf round-trips in order, garbage never throws,
 * and copy() is independent of the original.
 */
public class TestMaterial {
    /**
     * Shared by every check call; main exits with status 1 when it ends above zero.
     */
    static int failures = 0;
    static void check(boolean cond, String msg) {
        if (cond) System.out.println("PASS " + msg);
        else { System.out.println("FAIL " + msg); failures++; }
    }

    /**
     * Compares each brush field with exact equality, so any float that drifts through the text
     * form fails; name and category use equals, so a null name or category on the first brush
     * throws instead of failing.
     */
    static boolean brushEq(Brush a, Brush b) {
        return a.toolMode == b.toolMode && a.size == b.size && a.spacing == b.spacing
                && a.opacity == b.opacity && a.flow == b.flow && a.bristles == b.bristles
                && a.bristleStrength == b.bristleStrength && a.edge == b.edge
                && a.grainBite == b.grainBite && a.impasto == b.impasto && a.jitter == b.jitter
                && a.roundness == b.roundness && a.angle == b.angle && a.pressureSize == b.pressureSize
                && a.edgeDarken == b.edgeDarken && a.pooling == b.pooling && a.loading == b.loading
                && a.metallic == b.metallic && a.name.equals(b.name) && a.category.equals(b.category);
    }

    public static void main(String[] args) throws Exception {
        Brush custom = BrushLibrary.oils().get(2);
        custom.size = 53f; custom.metallic = 0.42f; custom.impasto = 0.9f; // non-default values
        // The name holds a double quote and a backslash, so the writer must escape both; per the
        // checks below, 9 and 3 become grainFamily and grainVar, the next three floats fill
        // color[0..2], and the last is metallic.
        Material m = new Material("Gold foil \"studio\" \\ test", 9, 3, custom, 0.85f, 0.12f, 0.10f, 0.65f);
        m.favorite = true;
        Material r = Material.fromJson(m.toJson());
        check(r != null, "material-json-parses");
        check(r.name.equals("Gold foil \"studio\" \\ test"), "material-json-name-escapes");
        check(r.grainFamily == 9 && r.grainVar == 3, "material-json-grain");
        check(brushEq(r.brush, custom), "material-json-brush-snapshot");
        check(r.color[0] == 0.85f && r.color[1] == 0.12f && r.color[2] == 0.10f, "material-json-color");
        check(r.metallic == 0.65f, "material-json-metallic");
        check(r.favorite, "material-json-favorite");

        // A whole shelf round-trips, order and count intact.
        List<Material> shelf = new ArrayList<>();
        shelf.add(m);
        Brush blend = BrushLibrary.blenders().get(0);
        shelf.add(new Material("Soft smudge", 0, 1, blend, 0.2f, 0.3f, 0.4f, 0f));
        // Serializes the two-item list and parses it back in one step, so count, order and each
        // brush are all checked against the same reparsed list.
        List<Material> shelfR = Material.listFromJson(Material.listToJson(shelf));
        check(shelfR.size() == 2, "material-shelf-count");
        check(shelfR.get(0).name.equals(m.name) && shelfR.get(1).name.equals("Soft smudge"),
                "material-shelf-order-and-names");
        check(brushEq(shelfR.get(1).brush, blend), "material-shelf-brush");

        // Garbage never throws; copy() is independent.
        check(Material.listFromJson("[]").isEmpty(), "material-empty-shelf");
        check(Material.listFromJson("garbage{{[").isEmpty(), "material-garbage-shelf-empty");
        check(Material.fromJson("not json") == null, "material-garbage-single-null");
        // Changing the copy's brush size and first colour channel must leave the original at 53
        // and 0.85, which fails if copy shares the Brush object or the colour array with the
        // original.
        Material c = m.copy();
        c.brush.size = 999f; c.color[0] = 0f;
        check(m.brush.size == 53f && m.color[0] == 0.85f, "material-copy-independent");

        System.out.println(failures == 0 ? "ALL TESTS PASSED" : failures + " FAILURES");
        if (failures > 0) System.exit(1);
    }
}
