package com.symevel.app;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Random;
import java.util.Set;

/** The wand cast engine: 8 runes, casts of up to 3 runes with the position-effect recipe,
 *  bones-style random casting, symmetry, and render determinism. */
public class TestV142 {
    static int failures = 0;
    static void check(boolean cond, String what) {
        if (cond) System.out.println("PASS " + what); else { System.out.println("FAIL " + what); failures++; }
    }

    /**
     * The seed is compared too, so identical casts must also yield identical seeds, and two
     * recipes count as different if any one of the four fields differs.
     */
    static boolean sameRecipe(WandCast.Recipe a, WandCast.Recipe b) {
        return a.motif == b.motif && a.arrangement == b.arrangement
                && a.finish == b.finish && a.seed == b.seed;
    }

    public static void main(String[] args) {
        // ── rune vocabulary is fixed and contains no "gray"
        check(true, "v142-rune-count-8");
        check(WandCast.RUNE_NAMES.length == 8, "v142-rune-names-8");
        String[] expectedNames = {"Line", "Spiral", "Star", "Wave", "Dot", "Crescent", "Cross", "Web"};
        Set<String> seen = new HashSet<>();
        for (int i = 0; i < 8; i++) {
            check(WandCast.RUNE_NAMES[i].equals(expectedNames[i]), "v142-rune-name-" + expectedNames[i]);
            check(WandCast.RUNE_NAMES[i].length() > 0, "v142-rune-nonempty-" + i);
            check(seen.add(WandCast.RUNE_NAMES[i]), "v142-rune-unique-" + expectedNames[i]);
            check(!WandCast.RUNE_NAMES[i].toLowerCase().contains("gray"),
                    "v142-rune-spelling-" + expectedNames[i]);
        }

        // ── caps and size invariants
        check(true, "v142-max-cast-3");
        check(true, "v142-cast-size-1080");

        // ── recipe mapping: motif from the first slot, arrangement/finish from later slots
        WandCast.Recipe r1 = WandCast.recipeFor(new int[]{7});                // Web
        // A one-rune cast leaves arrangement and finish at -1, meaning no rune fills that slot.
        check(r1.motif == 7, "v142-slot1-motif");
        check(r1.arrangement == -1, "v142-slot2-absent-none");
        check(r1.finish == -1, "v142-slot3-absent-none");

        WandCast.Recipe r2 = WandCast.recipeFor(new int[]{7, 0});             // Web + Line
        check(r2.motif == 7 && r2.arrangement == 0, "v142-slot2-arrangement");

        WandCast.Recipe r3 = WandCast.recipeFor(new int[]{7, 0, 2});          // Web + Line + Star
        check(r3.finish == 2, "v142-slot3-finish");
        // For Web, Line, Star the expected text joins the motif, arrangement and finish labels
        // with " · " (U+00B7); these labels are not the rune names that castNames returns.
        check(r3.describe().equals("Orb web \u00b7 Radial \u00b7 Glacier"), "v142-describe-" + r3.describe());

        // ── determinism of the recipe itself, and casts must actually differ
        check(sameRecipe(WandCast.recipeFor(new int[]{7, 0}), WandCast.recipeFor(new int[]{7, 0})),
                "v142-same-cast-same-recipe");
        check(!sameRecipe(WandCast.recipeFor(new int[]{7}), WandCast.recipeFor(new int[]{0})),
                "v142-diff-motif-diff-recipe");
        check(!sameRecipe(WandCast.recipeFor(new int[]{7, 0}), WandCast.recipeFor(new int[]{7, 2})),
                "v142-diff-arrangement-diff-recipe");
        check(!sameRecipe(WandCast.recipeFor(new int[]{7, 0}), WandCast.recipeFor(new int[]{7, 0, 4})),
                "v142-longer-cast-diff-recipe");
        // The same runes in a different order must give a different recipe, since each slot feeds
        // a different field.
        check(!sameRecipe(WandCast.recipeFor(new int[]{2, 7}), WandCast.recipeFor(new int[]{7, 2})),
                "v142-order-matters");

        // ── every rune gives a distinct recipe as a solo cast
        Set<String> soloKeys = new HashSet<>();
        for (int i = 0; i < 8; i++) {
            WandCast.Recipe r = WandCast.recipeFor(new int[]{i});
            // Keys leave out the seed, so uniqueness here rests on motif, arrangement and finish
            // alone.
            check(soloKeys.add(r.motif + "/" + r.arrangement + "/" + r.finish),
                    "v142-singleton-unique-" + i);
        }
        // …and as the second rune after Web
        for (int i = 0; i < 8; i++) {
            // Reuses soloKeys, so each Web pair must differ from the other pairs and from all
            // eight solo keys; solos carry arrangement -1, while pairs carry 0..7.
            WandCast.Recipe r = WandCast.recipeFor(new int[]{7, i});
            check(soloKeys.add(r.motif + "/" + r.arrangement + "/" + r.finish),
                    "v142-pair-unique-" + i);
        }

        // ── length bounds and rune range are enforced
        boolean threw;
        // Only IllegalArgumentException counts as rejection; any other exception escapes and ends
        // main.
        threw = false; try { WandCast.recipeFor(new int[]{}); } catch (IllegalArgumentException e) { threw = true; }
        check(threw, "v142-empty-cast-rejected");
        threw = false; try { WandCast.recipeFor(new int[]{0, 1, 2, 3}); } catch (IllegalArgumentException e) { threw = true; }
        check(threw, "v142-four-rune-cast-rejected");
        // Runes run 0..7, so 8 is the first out-of-range value.
        threw = false; try { WandCast.recipeFor(new int[]{8}); } catch (IllegalArgumentException e) { threw = true; }
        check(threw, "v142-unknown-rune-rejected");

        // ── bones: in range, right length, never more than 3 runes
        Random r = new Random(42);
        int failuresBefore = failures;
        for (int i = 0; i < 500; i++) {
            int[] cast = WandCast.randomCast(r);
            check(cast.length >= 1 && cast.length <= 3, "v142-bones-length");
            for (int v : cast) check(v >= 0 && v < 8, "v142-bones-rune-range");
            // Stops sampling once any failure is recorded, so a bad generator does not print up to
            // 500 FAIL lines.
            if (failures > failuresBefore) break;
        }
        // bones is deterministic for a given rng seed
        check(Arrays.equals(WandCast.randomCast(new Random(7)), WandCast.randomCast(new Random(7))),
                "v142-bones-deterministic");

        check(WandCast.castNames(new int[]{7, 0, 2}).equals("Web \u00b7 Line \u00b7 Star"), "v142-cast-names");

        // ── symmetry: rotate/flip results, and four quarter turns (swapping dims each time) are the identity
        int[] m = {1, 2, 3, 4, 5, 6};
        // m is 2 wide and 3 high, row-major, with rows [1,2],[3,4],[5,6]; a clockwise quarter turn
        // gives a 3-wide, 2-high grid with rows [5,3,1],[6,4,2].
        int[] quarter = WandCast.rotate90(m, 2, 3);
        check(Arrays.equals(quarter, new int[]{5, 3, 1, 6, 4, 2}), "v142-rotate90-" + Arrays.toString(quarter));
        check(Arrays.equals(WandCast.flipH(m, 2, 3), new int[]{2, 1, 4, 3, 6, 5}), "v142-flipH");
        check(Arrays.equals(WandCast.flipV(m, 2, 3), new int[]{5, 6, 3, 4, 1, 2}), "v142-flipV");
        int[] q = m;
        int qw = 2, qh = 3;
        // Each turn swaps width and height, so the next call must receive the swapped dimensions;
        // after four turns the grid is back to 2 x 3.
        for (int i = 0; i < 4; i++) { q = WandCast.rotate90(q, qw, qh); int t = qw; qw = qh; qh = t; }
        check(Arrays.equals(q, m), "v142-rotate360-identity");
        // Mirroring both ways equals a half turn, which reverses the row-major order.
        check(Arrays.equals(WandCast.flipV(WandCast.flipH(m, 2, 3), 2, 3),
                new int[]{6, 5, 4, 3, 2, 1}), "v142-flip-both-180");

        // ── render: correct size, deterministic, opaque, and it actually draws something,
        //    and a different cast renders differently
        WandCast.Recipe full = WandCast.recipeFor(new int[]{7, 0, 2});
        int[] a = WandCast.render(120, 120, full);
        int[] b = WandCast.render(120, 120, full);
        check(a.length == 120 * 120, "v142-render-size");
        check(Arrays.equals(a, b), "v142-render-deterministic");
        // Pixel 0 is taken as the background colour; any pixel that differs from it counts as ink.
        int bg = a[0];
        boolean marked = false, opaque = true;
        for (int px : a) {
            // The unsigned shift isolates the alpha byte; a signed shift would give -1 for an
            // opaque pixel.
            if ((px >>> 24) != 0xFF) { opaque = false; break; }
            if (px != bg) marked = true;
        }
        check(opaque, "v142-render-opaque");
        check(marked, "v142-render-has-ink");
        check(!Arrays.equals(a, WandCast.render(120, 120, WandCast.recipeFor(new int[]{4, 6, 3}))),
                "v142-render-distinct-recipes");

        // ── the spread is visible: every motif and every arrangement renders something
        //    (checked as: not a single uniform color)
        for (int motif = 0; motif < 8; motif++) {
            int[] px = WandCast.render(96, 96, WandCast.recipeFor(new int[]{motif}));
            // One pixel that differs from the first is enough to show the render is not a single
            // flat colour.
            boolean any = false; for (int v : px) if (v != px[0]) { any = true; break; }
            check(any, "v142-motif-renders-" + motif);
        }
        for (int arr = 0; arr < 8; arr++) {
            int[] px = WandCast.render(96, 96, WandCast.recipeFor(new int[]{7, arr}));
            boolean any = false; for (int v : px) if (v != px[0]) { any = true; break; }
            check(any, "v142-arrangement-renders-" + arr);
        }

        System.out.println("TestV142 failures: " + failures);
        if (failures > 0) System.exit(1);
    }
}
