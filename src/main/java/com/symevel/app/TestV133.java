/*
 * A self-checking test driver whose main runs a fixed sequence of assertions against swipe
 * parameter cycling, two-finger tap detection, the Dimensionalizer image effect, pigment mixing
 * and the Dimensionalizer's edit-stack step. Each assertion goes through check, which prints PASS
 * or FAIL and counts failures in the shared static counter. Small helpers build flat gray ARGB
 * images and split packed pixels into channels and a weighted luma for brightness comparisons. A
 * summary is printed at the end, and the process exits with status 1 if any check failed.
 */
package com.symevel.app;

/** Tests for PigmentAndGestures: SwipeAdjust, TwoFingerTap, PigmentMix and the Dimensionalizer. */
public class TestV133 {
    /**
     * Shared across every check and read once at the end of main to choose the summary and exit
     * status.
     */
    static int failures = 0;
    /**
     * A failing check only records the failure and never throws, so every later check still runs.
     */
    static void check(boolean ok, String m) { if (ok) System.out.println("PASS " + m);
        else { System.out.println("FAIL " + m); failures++; } }
    static int[] flat(int w, int h, int c) {
        // The gray value c goes into red, green and blue under full alpha, so c=80 (0x50) gives
        // 0xFF505050, the value the focus-pixel checks compare against.
        int[] p = new int[w * h]; int gray = 0xFF000000 | (c << 16) | (c << 8) | c;
        for (int i = 0; i < p.length; i++) p[i] = gray; return p; }
    static int red(int o) { return (o >> 16) & 0xFF; }
    static int green(int o) { return (o >> 8) & 0xFF; }
    static int blue(int o) { return o & 0xFF; }
    /**
     * Weighted brightness with 0.299, 0.587 and 0.114 per channel, used where a single channel
     * would not show lightening.
     */
    static float luma(int o) { return red(o) * 0.299f + green(o) * 0.587f + blue(o) * 0.114f; }

    public static void main(String[] args) {
        // ===== SwipeAdjust =====
        PigmentAndGestures.SwipeState s = new PigmentAndGestures.SwipeState();
        check(s.index == 0, "swipe-starts-at-0");
        // A 56-unit move is expected to advance exactly one parameter.
        s.cycle(56f);
        check(s.index == 1, "swipe-down-one-param");
        s.cycle(55f);
        check(s.index == 1, "swipe-sub-threshold-no-cycle");
        // The 55 units from the previous call are expected to carry over, so this extra 1 brings
        // the total to 56 and advances once more.
        s.cycle(1f);
        check(s.index == 2, "swipe-threshold-accumulates");
        s.cycle(-56f);
        check(s.index == 1, "swipe-up-one-param");
        PigmentAndGestures.SwipeState s2 = new PigmentAndGestures.SwipeState();
        s2.cycle(-56f);
        // A fresh state moved upward wraps from 0 to the last index, count() - 1.
        check(s2.index == PigmentAndGestures.SwipeAdjust.count() - 1, "swipe-up-wraps-to-last");
        s2.cycle(56f);
        check(s2.index == 0, "swipe-down-wraps-to-first");
        // The change is dx / width * (max - min): 400/400 * 1 = 1 added to 0.5 gives 1.5, which
        // clamps to the maximum of 1.
        check(Math.abs(PigmentAndGestures.SwipeAdjust.adjust(0.5f, 0f, 1f, 400f, 400f) - 1f) < 0.001f,
                "swipe-full-width-full-range");
        // 200/400 * 1 = 0.5 added to 0.25 gives 0.75.
        check(Math.abs(PigmentAndGestures.SwipeAdjust.adjust(0.25f, 0f, 1f, 200f, 400f) - 0.75f) < 0.001f,
                "swipe-half-width-half-range");
        check(PigmentAndGestures.SwipeAdjust.adjust(0.9f, 0f, 1f, 400f, 400f) == 1f, "swipe-clamps-high");
        check(PigmentAndGestures.SwipeAdjust.adjust(0.1f, 0f, 1f, -400f, 400f) == 0f, "swipe-clamps-low");
        // A negative dx subtracts: 0.75 - 200/400 = 0.25.
        check(PigmentAndGestures.SwipeAdjust.adjust(0.75f, 0f, 1f, -200f, 400f) == 0.25f,
                "swipe-left-decreases");
        // Index 1 prints as a percentage, so 1.25 becomes 125%. Index 2 keeps two decimals, and
        // index 3 prints a whole number.
        check(PigmentAndGestures.SwipeAdjust.format(1, 1.25f).equals("Saturation 125%"),
                "swipe-format-pct");
        check(PigmentAndGestures.SwipeAdjust.format(2, 1.25f).equals("Gamma 1.25"),
                "swipe-format-gamma");
        check(PigmentAndGestures.SwipeAdjust.format(3, 12f).equals("Black point 12"),
                "swipe-format-black");

        // ===== TwoFingerTap =====
        PigmentAndGestures.TwoFingerTap tt = new PigmentAndGestures.TwoFingerTap();
        // The second finger lands 10 ms after the first, and both then move only 1 to 2 px.
        tt.onPointerDown(0, 100f, 100f, 1000);
        tt.onPointerDown(1, 140f, 100f, 1010);
        tt.onPointerMove(0, 102f, 101f);
        tt.onPointerMove(1, 141f, 101f);
        check(tt.onPointerUp(1, 1200), "twofinger-tap-fires");
        // The first lift already fired, so lifting the other finger must not fire again.
        check(!tt.onPointerUp(0, 1210), "twofinger-tap-fires-once");

        PigmentAndGestures.TwoFingerTap spread = new PigmentAndGestures.TwoFingerTap();
        spread.onPointerDown(0, 100f, 100f, 1000);
        spread.onPointerDown(1, 140f, 100f, 1010);
        spread.onPointerMove(1, 200f, 100f); // pinch-out: separation grows
        check(!spread.onPointerUp(1, 1200), "twofinger-pinch-spread-no-menu");

        PigmentAndGestures.TwoFingerTap slide = new PigmentAndGestures.TwoFingerTap();
        slide.onPointerDown(0, 100f, 100f, 1000);
        slide.onPointerDown(1, 140f, 100f, 1010);
        slide.onPointerMove(0, 150f, 100f); // both drift 50px
        slide.onPointerMove(1, 190f, 100f);
        check(!slide.onPointerUp(0, 1200), "twofinger-slide-no-menu");

        PigmentAndGestures.TwoFingerTap hold = new PigmentAndGestures.TwoFingerTap();
        hold.onPointerDown(0, 100f, 100f, 1000);
        hold.onPointerDown(1, 140f, 100f, 1010);
        // The lift comes 1000 ms after the first touch, which is expected to be too long for a
        // tap.
        check(!hold.onPointerUp(1, 2000), "twofinger-hold-no-menu");

        PigmentAndGestures.TwoFingerTap single = new PigmentAndGestures.TwoFingerTap();
        single.onPointerDown(0, 100f, 100f, 1000);
        check(!single.onPointerUp(0, 1100), "twofinger-single-no-menu");

        // The midpoint uses the fingers' last moved positions, (102,101) and (141,101): x =
        // (102+141)/2 = 121.5 and y = 101.
        check(Math.abs(tt.tapX() - 121.5f) < 0.01f && Math.abs(tt.tapY() - 101f) < 0.01f,
                "twofinger-tap-midpoint");

        // ===== Dimensionalizer =====
        int W = 41, H = 41; float cx = 0.5f, cy = 0.5f, focusD = 1.2f;
        int[] base = flat(W, H, 80);
        // Paint the bottom-right corner white.
        for (int y = H - 11; y < H; y++) for (int x = W - 11; x < W; x++)
            base[y * W + x] = 0xFFFFFFFF;
        // With cx = cy = 0.5 in a 41x41 image, the focus falls on pixel (20,20).
        float[] mask = Darkroom.dimensionalizeMask(W, H, cx, cy, focusD);
        check(mask[20 * W + 20] == 0f, "dim-mask-focus-zero");
        // The pixel 4 columns right of the focus must also be zero, so a zone around the focus
        // gets no effect.
        check(mask[20 * W + 24] == 0f, "dim-mask-foreground-zone-zero");
        check(mask[0] > 0.9f, "dim-mask-corner-near-full");
        // Monotone in distance from the focus:
        float mFar = mask[20 * W + 30], mNear = mask[20 * W + 25]; // y=20, x 25→30
        // Along row 20, x=25 and x=30 sit 5 and 10 pixels from the focus, so the farther one must
        // get the larger mask value.
        check(mFar > mNear && mNear > 0f, "dim-mask-monotone-with-distance");
        // Pixel: focus untouched, far corner lightened by the haze.
        int[] lake = Darkroom.dimensionalize(base, W, H, cx, cy, focusD, 0.6f, 210f, 0.5f);
        check(lake[20 * W + 20] == base[20 * W + 20], "dim-focus-pixel-untouched");
        // Pixel 0 is the top-left corner, still gray 80, because the white patch covers only the
        // bottom-right.
        check(luma(lake[0]) > luma(base[0]), "dim-far-corner-lightened-by-haze");
        // Softening: a far hard edge loses contrast.
        int[] bb = flat(W, H, 40);
        // A white band over columns 30 to 40 on gray 40 puts a hard vertical edge between x=29 and
        // x=30.
        for (int x = W - 11; x < W; x++) for (int y = 0; y < H; y++)
            bb[y * W + x] = 0xFFFFFFFF;
        int[] soft = Darkroom.dimensionalize(bb, W, H, cx, cy, focusD, 0f, 210f, 1f);
        // On the unprocessed image this difference is 255 - 40 = 215, and the processed one must
        // come out smaller.
        int hardEdge = red(bb[20 * W + 30]) - red(bb[20 * W + 29]);   // boundary at x=30
        int softEdge = red(soft[20 * W + 30]) - red(soft[20 * W + 29]);
        check(softEdge < hardEdge, "dim-soften-reduces-far-contrast");
        // strength 0 is a true identity; input is never mutated.
        int[] same = Darkroom.dimensionalize(base, W, H, cx, cy, focusD, 0f, 210f, 0f);
        boolean ident = true;
        for (int i = 0; i < base.length; i++) if (same[i] != base[i]) ident = false;
        check(ident, "dim-zero-identity");
        // The focus pixel still reads the original 0xFF505050, so none of the calls above wrote
        // into base.
        check(base[20 * W + 20] == 0xFF505050, "dim-input-untouched");

        // PigmentMix: pigment mixing, not an RGB crossfade.
        int bluePaint = 0xFF005AA8, yellowPaint = 0xFFFAC80A;
        int mix = PigmentAndGestures.PigmentMix.mix(bluePaint, yellowPaint, 0.5f);
        check(green(mix) > red(mix) && green(mix) > blue(mix),
                "pigment-blue-yellow-makes-green");
        // and it is NOT an RGB midpoint:
        int rgbMid = 0xFF000000 | (((red(bluePaint) + red(yellowPaint)) / 2) << 16)
                | (((green(bluePaint) + green(yellowPaint)) / 2) << 8) | ((blue(bluePaint) + blue(yellowPaint)) / 2);
        // A plain channel average of these two colours is what the pigment result must differ
        // from.
        check(mix != rgbMid, "pigment-not-an-rgb-crossfade");
        check(PigmentAndGestures.PigmentMix.mix(bluePaint, yellowPaint, 0f) == bluePaint, "pigment-t0-is-a");
        check(PigmentAndGestures.PigmentMix.mix(bluePaint, yellowPaint, 1f) == yellowPaint, "pigment-t1-is-b");
        // red + white tints:
        int tint = PigmentAndGestures.PigmentMix.mix(0xFFE6281E, 0xFFFFFFFF, 0.5f);
        // Mixing with white must raise green and overall luma above the pure red.
        check(green(tint) > green(0xFFE6281E) && luma(tint) > luma(0xFFE6281E),
                "pigment-red-white-tints");
        // symmetric:
        check(PigmentAndGestures.PigmentMix.mix(bluePaint, yellowPaint, 0.25f)
                == PigmentAndGestures.PigmentMix.mix(yellowPaint, bluePaint, 0.75f), "pigment-mix-symmetric");

        // the Dimensionalizer as an edit-stack step: round-trip + apply.
        EditStack.Step dz = EditStack.Step.dimensionalizer(0.5f, 0.5f, 1.2f, 0.6f, 210f, 0.5f);
        // Kind 14 is the kind number that the parser checks below accept for this step.
        check(dz.kind == 14, "dim-step-kind");
        check(dz.displayName().startsWith("Dimensionalizer"), "dim-step-display-name");
        // In a 21x21 image the 0.5/0.5 focus lands on (10,10).
        int[] applied = dz.apply(flat(21, 21, 80), 21, 21);
        check(applied[10 * 21 + 10] == 0xFF505050, "dim-step-focus-untouched");
        check(luma(applied[0]) > 80f, "dim-step-corner-hazed");
        // Indices 3 and 4 of f hold the fourth and fifth factory arguments, 0.6 and 210, which
        // must survive serialising and parsing back.
        EditStack.Step re = EditStack.stepFromJson(EditStack.stepToJson(dz));
        check(re != null && re.kind == 14 && Math.abs(re.f[3] - 0.6f) < 0.001f
                && Math.abs(re.f[4] - 210f) < 0.001f, "dim-step-json-roundtrip");
        // an unknown kind parses to null:
        check(EditStack.stepFromJson("{\"kind\":15,\"enabled\":true,\"f\":[0.5,0.5,1.2,0.6,210,0.5],\"i\":[]}") == null,
                "dim-parser-rejects-kind-15");
        check(EditStack.stepFromJson("{\"kind\":14,\"enabled\":true,\"f\":[0.5,0.5,1.2,0.6,210,0.5],\"i\":[]}") != null,
                "dim-parser-accepts-kind-14");
        // too-short float array fails safe (no crash):
        EditStack.Step shortStep = new EditStack.Step(14, new float[]{0.5f, 0.5f}, new int[0]);
        // The step has two floats where the factory supplies six, yet apply must still return an
        // 11*11 = 121 pixel array rather than throw.
        int[] safe = shortStep.apply(flat(11, 11, 80), 11, 11);
        check(safe != null && safe.length == 121, "dim-short-step-safe");

        System.out.println(failures == 0 ? "ALL V133 PASS" : failures + " V133 FAILURES");
        // A nonzero exit status lets a calling script detect failures without parsing the printed
        // lines.
        if (failures > 0) System.exit(1);
    }
}
