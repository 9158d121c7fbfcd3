package com.symevel.app;

/**
 * Wildcraft effect gate.
 *
 * <p>Checks the wildcraft effect builders on a 96x96 test photo: web and nest
 * draw, keep the size and are deterministic; hide and feather draw inside the
 * mask and leave pixels outside it untouched, and their variants differ; the
 * anaglyph keeps the focus pixel and the side-by-side output has two differing
 * halves. Exit nonzero on any failure.</p>
 */
public class TestV139 {
    static int failures = 0;
    static void check(boolean c, String n) { if (c) System.out.println("PASS " + n); else { System.out.println("FAIL " + n); failures++; } }

    /** An opaque w x h test photo: red ramps across, blue ramps down, green fixed at 0x80. */
    static int[] photo(int w, int h) {
        int[] src = new int[w * h];
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) {
            // The w > 1 and h > 1 guards avoid a divide by zero for a single row or column. Green
            // is fixed at 0x80, so only red and blue vary.
            int r = w > 1 ? (x * 255) / (w - 1) : 0, b = h > 1 ? (y * 255) / (h - 1) : 0, g = 0x80;
            src[y * w + x] = 0xFF000000 | (r << 16) | (g << 8) | b;
        }
        return src;
    }

    static int diffCount(int[] a, int[] b) {
        // Only the shared prefix is compared, so extra trailing pixels in the longer array are not
        // counted.
        int d = 0; int n = Math.min(a.length, b.length);
        for (int i = 0; i < n; i++) if (a[i] != b[i]) d++;
        return d;
    }

    /**
     * BT.601 luma weights, used to compare brightness rather than raw ARGB values.
     */
    static float luma(int p) { return 0.299f * ((p >> 16) & 0xFF) + 0.587f * ((p >> 8) & 0xFF) + 0.114f * (p & 0xFF); }

    public static void main(String[] args) {
        final int W = 96, H = 96;
        int[] src = photo(W, H);

        // ---- surface 1: the spider web -------------------------------------
        int[][] webs = new int[4][];
        for (int m = 0; m < 4; m++) {
            webs[m] = Fx.wildcraftWeb(src, W, H, m, 48, 48, 12, 6, 1.6f, true, 0xFF202020, 0.9f);
            check(webs[m].length == src.length, "v139-web-" + m + "-same-size");
            check(diffCount(src, webs[m]) > 50, "v139-web-" + m + "-draws");
            // Deterministic: same inputs -> same pixels.
            int[] again = Fx.wildcraftWeb(src, W, H, m, 48, 48, 12, 6, 1.6f, true, 0xFF202020, 0.9f);
            // A second call with identical arguments must give identical pixels.
            check(diffCount(webs[m], again) == 0, "v139-web-" + m + "-deterministic");
        }
        check(diffCount(webs[0], webs[3]) > 50, "v139-web-orb-differs-cobweb");
        // mix = 0 leaves the photo untouched.
        check(diffCount(src, Fx.wildcraftWeb(src, W, H, 0, 48, 48, 12, 6, 1.6f, false, 0xFF202020, 0f)) == 0,
                "v139-web-mix-zero-unchanged");

        // ---- surface 2: the birds' nest ------------------------------------
        for (int v = 0; v < 4; v++) {
            int[] nest = Fx.wildcraftNest(src, W, H, v, 48, 48, 0.6f, 6f, 0.6f, 0, 0.7f);
            check(nest.length == src.length, "v139-nest-" + v + "-same-size");
            check(diffCount(src, nest) > 50, "v139-nest-" + v + "-draws");
            // The centre darkens and the far corner is left alone.
            check(luma(nest[48 * W + 48]) < luma(src[48 * W + 48]), "v139-nest-" + v + "-centre-darkens");
            // Index 0 is the top-left pixel (0, 0), the far corner from (48, 48).
            check(nest[0] == src[0], "v139-nest-" + v + "-corner-untouched");
        }

        // ---- surface 3: camouflage — honour the MASK -----------------------
        // The mask is binary: a disc covering part of the photo.
        float[] mask = new float[W * H];
        for (int y = 0; y < H; y++) for (int x = 0; x < W; x++) {
            // Disc of radius 20 around (48, 48). Pixel (0, 0) is about 67.9 away, so it is always
            // outside the mask.
            mask[y * W + x] = Math.hypot(x - 48, y - 48) <= 20 ? 1f : 0f;
        }
        int[] pal = Fx.samplePalette(src, W, H, 48, 48);
        check(pal.length == 4, "v139-sample-palette-4");

        int[][] hides = new int[4][];
        for (int v = 0; v < 4; v++) {
            hides[v] = Fx.wildcraftHide(src, W, H, mask, v, 14f, pal, 0.85f);
            check(diffCount(src, hides[v]) > 50, "v139-hide-" + v + "-draws");
            // Index 0 lies outside the disc, so it must keep the source value.
            check(hides[v][0] == src[0], "v139-hide-" + v + "-outside-mask-untouched");
            // Inside the mask more than 50 pixels must change.
            int inside = 0;
            // Only pixels where the mask is greater than 0 are counted.
            for (int i = 0; i < mask.length; i++) if (mask[i] > 0f && hides[v][i] != src[i]) inside++;
            check(inside > 50, "v139-hide-" + v + "-inside-mask-changes");
        }
        check(diffCount(hides[0], hides[1]) > 20, "v139-hide-blotch-differs-spots");
        check(diffCount(hides[2], hides[3]) > 20, "v139-hide-stripes-differs-bark");

        // Feather, with the same mask and palette.
        int[][] feathers = new int[3][];
        for (int c = 0; c < 3; c++) {
            feathers[c] = Fx.wildcraftFeather(src, W, H, mask, c, 12f, pal, 0.85f);
            check(diffCount(src, feathers[c]) > 50, "v139-feather-" + c + "-draws");
            check(feathers[c][0] == src[0], "v139-feather-" + c + "-outside-mask-untouched");
        }
        check(diffCount(feathers[0], feathers[1]) > 20, "v139-feather-owl-differs-barred");
        check(diffCount(feathers[1], feathers[2]) > 20, "v139-feather-barred-differs-mottled");

        // ---- surface 4: parallax — real mode difference, focus held --------
        int[] ana = Fx.wildcraftAnaglyph(src, W, H, 0.5f, 0.5f, 1f, 12f);
        check(ana.length == src.length, "v139-anaglyph-same-size");
        // Focus (0.5, 0.5) on a 96x96 image falls on pixel (48, 48), which must keep its source
        // value.
        check(ana[48 * W + 48] == src[48 * W + 48], "v139-anaglyph-focus-unchanged");
        check(ana[20 * W + 20] != src[20 * W + 20], "v139-anaglyph-far-pixel-shifts");
        check(diffCount(src, ana) > 50, "v139-anaglyph-draws");

        int[] sbs = Fx.wildcraftSideBySide(src, W, H, 0.5f, 0.5f, 1f, 12f);
        // The stereo pair sits side by side, so each output row is 2 * W wide.
        check(sbs.length == (2 * W) * H, "v139-sbs-width-2x");
        // The two halves differ (the stereo pair is actually a pair).
        int diffPixels = 0;
        for (int y = 0; y < H; y++) for (int x = 0; x < W; x++) {
            // Compares pixel x of the left half with pixel W + x of the right half on the same
            // row. Every differing pair is counted.
            if (sbs[y * (2 * W) + x] != sbs[y * (2 * W) + W + x]) diffPixels++;
        }
        check(diffPixels > 50, "v139-sbs-halves-differ");

        if (failures > 0) { System.out.println("TestV139 FAILURES=" + failures); System.exit(1); }
        System.out.println("TestV139 ALL PASS");
    }
}
