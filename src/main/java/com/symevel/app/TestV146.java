/*
 * Runs VisualEffects on a small synthetic image: for each audio, mind and animal-pattern variant
 * it checks the output size, that two identical calls give identical pixels, and that the result
 * differs from the input. It also checks the name tables of VisualEffects and Fx, the font
 * licences, routing through apply, label counts, and 1x1 and zero-knob inputs. Every assertion
 * feeds check, which prints PASS or FAIL and increments the shared failures count that decides the
 * exit status.
 */
package com.symevel.app;

/**
 * Headless tests: Audio (5) + Mind (5) + Wildcraft (4) + font licences.
 */
public class TestV146 {
    static int failures = 0;
    static void check(boolean ok, String name) {
        System.out.println((ok ? "PASS " : "FAIL ") + name);
        if (!ok) failures++;
    }
    static boolean noGray(String s) { return s != null && !s.toLowerCase().contains("gray"); }

    /**
     * Fills a row-major ARGB array with opaque pixels whose red, green and blue follow x and y,
     * wrapping at 256. For x=1, y=2 this gives red 40, green 80, blue 60, i.e. 0xFF28503C.
     * Neighbouring pixels differ, so any filter that moves or blends pixels changes the array.
     */
    static int[] testImg(int w, int h) {
        int[] p = new int[w * h];
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++)
                p[y * w + x] = 0xFF000000 | ((x * 40 % 256) << 16) | ((y * 40 % 256) << 8) | ((x + y) * 20 % 256);
        return p;
    }

    /**
     * Compares element by element; arrays of different lengths are never equal.
     */
    static boolean same(int[] a, int[] b) {
        if (a.length != b.length) return false;
        for (int i = 0; i < a.length; i++) if (a[i] != b[i]) return false;
        return true;
    }

    /**
     * This is also true when the lengths differ, so the change checks depend on the separate size
     * checks to catch output of the wrong length.
     */
    static boolean differs(int[] a, int[] b) { return !same(a, b); }

    public static void main(String[] args) {
        // --- 1. Count constants ---
        check(VisualEffects.AUDIO_NAMES.length == 5, "v146-audio-count-5");
        check(VisualEffects.MIND_NAMES.length  == 5, "v146-mind-count-5");
        check(VisualEffects.ANIMAL_NAMES.length == 4, "v146-animal-count-4");
        check(VisualEffects.GROUP_NAMES.length  == 3, "v146-group-count-3");

        // --- 2. No "gray" spelling ---
        for (String n : VisualEffects.AUDIO_NAMES)
            check(noGray(n), "v146-audio-spelling-" + n.replace(' ', '-'));
        for (String n : VisualEffects.MIND_NAMES)
            check(noGray(n), "v146-mind-spelling-" + n.replace(' ', '-'));

        // --- 3. Exact names and order ---
        check(VisualEffects.AUDIO_NAMES[0].equals("Echo Trails"),       "v146-audio-0-echo");
        check(VisualEffects.AUDIO_NAMES[1].equals("Halo Bloom"),        "v146-audio-1-halo");
        check(VisualEffects.AUDIO_NAMES[2].equals("Fuzz Crush"),        "v146-audio-2-fuzz");
        check(VisualEffects.AUDIO_NAMES[3].equals("Wah Sweep"),         "v146-audio-3-wah");
        check(VisualEffects.AUDIO_NAMES[4].equals("Shimmer Double"),    "v146-audio-4-shimmer");
        check(VisualEffects.MIND_NAMES[0].equals("Parasol Flat"),       "v146-mind-0-parasol");
        check(VisualEffects.MIND_NAMES[1].equals("Angel Fire"),         "v146-mind-1-angel");
        check(VisualEffects.MIND_NAMES[2].equals("Universe Scribble"),  "v146-mind-2-universe");
        check(VisualEffects.MIND_NAMES[3].equals("Violet Muse"),        "v146-mind-3-violet");
        check(VisualEffects.MIND_NAMES[4].equals("Mental Canvas"),      "v146-mind-4-mental");

        // --- 3b. Wildcraft names and counts ---
        check(Fx.WILDCRAFT_CATEGORIES.length == 4, "v146-wildcraft-categories-4");
        check(Fx.WEB_NAMES.length == 4,            "v146-wildcraft-webs-4");
        check(Fx.NEST_NAMES.length == 4,           "v146-wildcraft-nests-4");
        check(Fx.HIDE_NAMES.length == 4,           "v146-wildcraft-hides-4");
        check(Fx.FEATHER_NAMES.length == 3,        "v146-wildcraft-feathers-3");

        // --- 3c. Font licences and blocked fonts ---
        check(Typography.FONT_NAMES.length == 10, "v146-font-count-10");
        for (int fi = 0; fi < 10; fi++)
            check(Typography.FONT_LICENSES[fi].equals("SIL OFL"), "v146-font-ofl-" + fi);
        String[] blockedFonts = {"Champignon","Coco","Lofty Goals","Neues Bauen","Newtown","Oregon LDO","Steiner"};
        for (String bf : blockedFonts) {
            boolean found = false;
            for (String n : Typography.FONT_NAMES) if (n.equals(bf)) found = true;
            check(!found, "v146-blocked-absent-" + bf.replace(' ', '-'));
        }

        // --- 4. Audio produces changed deterministic output 16x12 ---
        int[] src = testImg(16, 12);
        // The clone is compared with src in section 7 to confirm that no effect call wrote into
        // its input array.
        int[] sourceCopy = src.clone();
        for (int i = 0; i < 5; i++) {
            // All four trailing floats are 0.5. Two calls with identical arguments must match, so
            // the output may carry no randomness or state left over from an earlier call.
            int[] out1 = VisualEffects.audio(src, 16, 12, i, 0.5f, 0.5f, 0.5f, 0.5f);
            int[] out2 = VisualEffects.audio(src, 16, 12, i, 0.5f, 0.5f, 0.5f, 0.5f);
            check(out1.length == 12 * 16,      "v146-audio-size-" + i);
            check(same(out1, out2),             "v146-audio-deterministic-" + i);
            check(differs(out1, src),           "v146-audio-changes-" + i);
        }

        // --- 5. Mind produces changed deterministic output 16x12 ---
        for (int i = 0; i < 5; i++) {
            // mind takes three floats where audio takes four.
            int[] out1 = VisualEffects.mind(src, 16, 12, i, 0.5f, 0.5f, 0.5f);
            int[] out2 = VisualEffects.mind(src, 16, 12, i, 0.5f, 0.5f, 0.5f);
            check(out1.length == 12 * 16,     "v146-mind-size-" + i);
            check(same(out1, out2),            "v146-mind-deterministic-" + i);
            check(differs(out1, src),          "v146-mind-changes-" + i);
        }

        // --- 6. Wildcraft animalPattern produces changed deterministic output ---
        for (int i = 0; i < 4; i++) {
            // animalPattern takes two floats here, 12 and 0.6, instead of the 0.5 values used
            // above.
            int[] out1 = VisualEffects.animalPattern(src, 16, 12, i, 12f, 0.6f);
            int[] out2 = VisualEffects.animalPattern(src, 16, 12, i, 12f, 0.6f);
            check(out1.length == 12 * 16,     "v146-animal-size-" + i);
            check(same(out1, out2),            "v146-animal-deterministic-" + i);
            check(differs(out1, src),          "v146-animal-changes-" + i);
        }

        // --- 7. Input not mutated ---
        check(same(src, sourceCopy), "v146-input-not-mutated");

        // --- 8. apply() routes correctly ---
        check(differs(VisualEffects.apply(src, 16, 12, 0, 0, 0.5f, 0.5f, 0.5f, 0.5f), src), "v146-apply-audio");
        check(differs(VisualEffects.apply(src, 16, 12, 1, 0, 0.5f, 0.5f, 0.5f, 0.5f), src), "v146-apply-mind");
        check(differs(VisualEffects.apply(src, 16, 12, 2, 0, 0.5f, 0.5f, 0.5f, 0.5f), src), "v146-apply-animal");

        // --- 9. labels() returns correct counts ---
        check(VisualEffects.labels(0, 0).length == 4, "v146-labels-echo-4");
        check(VisualEffects.labels(0, 0)[3].equals("Direction"), "v146-labels-echo-direction");
        check(VisualEffects.labels(1, 0).length == 3,  "v146-labels-parasol-3");
        check(VisualEffects.labels(2, 0).length == 2,  "v146-labels-animal-2");

        // --- 10. 1x1 image edge cases ---
        int[] one = new int[]{0xFF804020};
        check(VisualEffects.audio(one, 1, 1, 0, 0.5f, 0.5f, 0.5f, 0.5f).length == 1, "v146-edge-1x1-audio");
        check(VisualEffects.mind(one, 1, 1, 0, 0.5f, 0.5f, 0.5f).length == 1,        "v146-edge-1x1-mind");
        check(VisualEffects.animalPattern(one, 1, 1, 2, 8f, 0.5f).length == 1,        "v146-edge-1x1-animal");

        // --- 11. Zero knobs don't crash ---
        check(VisualEffects.audio(one, 1, 1, 3, 0f, 0f, 0f, 0f).length == 1, "v146-edge-zero-knobs");

        System.out.println(failures == 0 ? "ALL TESTS PASSED" : failures + " FAILURES");
        if (failures > 0) System.exit(1);
    }
}
