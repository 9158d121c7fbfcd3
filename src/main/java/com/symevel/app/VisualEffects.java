package com.symevel.app;

/**
 * Pure-function backdrop effects. Each effect takes the pixels plus a {@code (pixels,w,h,amount...)}
 * signature and returns a new int[].
 */
public final class VisualEffects {

    private VisualEffects() { }

    /** Preset names per group. */
    public static final String[] GROUP_NAMES = {"Audio", "Mind's Eye", "Animal"};
    /**
     * Order matches the audio switch. Index 0 and any unknown style fall to echoTrails.
     */
    public static final String[] AUDIO_NAMES =
            {"Echo Trails", "Halo Bloom", "Fuzz Crush", "Wah Sweep", "Shimmer Double"};
    /**
     * Order matches the mind switch. Index 0 and any unknown style fall to parasolFlat.
     */
    public static final String[] MIND_NAMES =
            {"Parasol Flat", "Angel Fire", "Universe Scribble", "Violet Muse", "Mental Canvas"};
    /**
     * Order matches the animalPattern cases: 0 stripes, 1 spots, 2 iridescence, and 3 or anything
     * else flocking.
     */
    public static final String[] ANIMAL_NAMES = {"Stripes", "Spots", "Iridescence", "Flocking"};

    // --- small shared helpers -------------------------------------------------------------------

    static int cl8(float v) {
        // Adding 0.5 before the int cast rounds to nearest for non-negative values. For example
        // 254.6 gives 255, 300 is clamped to 255 and -3 to 0.
        int i = (int) (v + 0.5f);
        if (i < 0) i = 0;
        if (i > 255) i = 255;
        return i;
    }

    static float clf(float v, float lo, float hi) {
        if (v < lo) v = lo;
        else if (v > hi) v = hi;
        return v;
    }

    static int lerpColor(int a, int b, float t) {
        // Alpha from either input is dropped and the result is always opaque. At t=0 the result is
        // a, at t=1 it is b. Red 255 against blue 255 at t=0.5 gives r=128 and b=128.
        float inv = 1f - t;
        int r = cl8(((a >> 16) & 0xff) * inv + ((b >> 16) & 0xff) * t);
        int g = cl8(((a >> 8) & 0xff) * inv + ((b >> 8) & 0xff) * t);
        int bl = cl8((a & 0xff) * inv + (b & 0xff) * t);
        return 0xFF000000 | (r << 16) | (g << 8) | bl;
    }

    /** Deterministic 2D hash → [0,1], seeded so the same image/param yields the same pattern. */
    static float hash2(int x, int y, int seed) {
        // Java int multiplication wraps on overflow, so large coordinates still give a value
        // without error. The same (x, y, seed) always gives the same result, which keeps patterns
        // stable from call to call.
        int h = x * 374761393 + y * 668265263 + seed * 1442695041;
        h = (h ^ (h >> 13)) * 1274126177;
        h = h ^ (h >> 16);
        // Masking off the sign bit keeps the value within 0..1 inclusive.
        return (h & 0x7fffffff) / 2147483647f;
    }

    static int sample(int[] px, int w, int h, int x, int y) {
        x = Fx.mirrorEdge(x, w);
        y = Fx.mirrorEdge(y, h);
        return px[y * w + x];
    }

    static void setPx(int[] out, int w, int h, int x, int y, int c) {
        // Off-canvas writes are dropped silently, so lines and ellipses may run past the frame
        // edge.
        if (x < 0 || x >= w || y < 0 || y >= h) return;
        out[y * w + x] = c;
    }

    /** Draw a thick integer line (Bresenham-ish via simple step) into the canvas. */
    static void drawLine(int[] out, int w, int h, int x0, int y0, int x1, int y1, int color, int thickness) {
        int dx = Math.abs(x1 - x0), sx = x0 < x1 ? 1 : -1;
        // dy is kept negative, as the error-term stepping below expects.
        int dy = -Math.abs(y1 - y0), sy = y0 < y1 ? 1 : -1;
        int err = dx + dy;
        // The stamp is a (2*half+1) square. Thickness 1 gives 1 px, and thickness 2 or 3 gives
        // 3x3.
        int half = Math.max(0, thickness / 2);
        int guard = 0;
        // Caps a segment at 10000 steps. A longer segment stops partway instead of looping without
        // end.
        while (guard++ < 10000) {
            for (int oy = -half; oy <= half; oy++) {
                for (int ox = -half; ox <= half; ox++) {
                    setPx(out, w, h, x0 + ox, y0 + oy, color);
                }
            }
            if (x0 == x1 && y0 == y1) break;
            int e2 = 2 * err;
            if (e2 >= dy) { err += dy; x0 += sx; }
            if (e2 <= dx) { err += dx; y0 += sy; }
        }
    }

    /** Draw a (thick) ellipse outline into the canvas. */
    static void drawEllipse(int[] out, int w, int h, int cx, int cy, int a, int b, int color, int thickness) {
        if (a <= 0 || b <= 0) return;
        // There are at least 24 segments; a=10 and b=6 give 32. Because i runs up to steps
        // inclusive, the last point lands back on the first and closes the outline.
        int steps = Math.max(24, (a + b) * 2);
        // The first point only seeds the polyline; no segment is drawn until a second point
        // exists.
        int lx = -1, ly = -1;
        for (int i = 0; i <= steps; i++) {
            double t = 2.0 * Math.PI * i / steps;
            int x = cx + (int) (a * Math.cos(t));
            int y = cy + (int) (b * Math.sin(t));
            if (i > 0) drawLine(out, w, h, lx, ly, x, y, color, thickness);
            lx = x;
            ly = y;
        }
    }

    // =============================================================================================
    // GROUP A — Audio
    // =============================================================================================

    /** "Echo Trails": a few ghosted copies of the screen scrolled along an angle, blended
     *  back over the frame. params: trail count, trail length, trail fade, trail angle. */
    public static int[] echoTrails(int[] px, int w, int h,
                                   float count, float length, float fade, float angle) {
        // count 0..1 maps to 1..5 ghosts. Length maps to a step of 4..32 px, and fade maps to a
        // decay of 0.3..0.9.
        int trails = Math.round(clf(count, 0f, 1f) * 4f) + 1;          // 1..5 ghosts
        int len = Math.round(clf(length, 0f, 1f) * 28f) + 4;           // px offset per ghost
        float decay = clf(fade, 0f, 1f) * 0.6f + 0.3f;                 // per-ghost strength decay
        // Angles 0 and 1 give the same direction, one full turn apart.
        double ang = clf(angle, 0f, 1f) * Math.PI * 2.0;
        int dx = (int) Math.round(Math.cos(ang) * len);
        int dy = (int) Math.round(Math.sin(ang) * len);

        int[] out = px.clone();
        for (int t = 1; t <= trails; t++) {
            // Each ghost is weaker than the one before. With decay 0.9, ghost 2 blends at
            // 0.81*0.55 ≈ 0.45.
            float alpha = (float) Math.pow(decay, t) * 0.55f;
            // The offset grows with the ghost index, up to 5*32 = 160 px. Points beyond the frame
            // are read through sample.
            int ox = dx * t, oy = dy * t;
            for (int y = 0; y < h; y++)
                for (int x = 0; x < w; x++) {
                    // Ghosts are read from the untouched source, but each one blends into the
                    // running output.
                    int src = sample(px, w, h, x - ox, y - oy);
                    int idx = y * w + x;
                    out[idx] = lerpColor(out[idx], src, alpha);
                }
        }
        return out;
    }

    /** "Halo Bloom": a blurred glow layer added over the source.
     *  params: bloom size, glow strength, wash. */
    public static int[] haloBloom(int[] px, int w, int h, float size, float glow, float wash) {
        // Blur radius is 1..7.
        int radius = Math.round(clf(size, 0f, 1f) * 6f) + 1;
        int[] blur = Fx.boxBlur(px, w, h, radius);
        float strength = clf(glow, 0f, 1f);
        float wsh = clf(wash, 0f, 1f);
        int[] out = new int[w * h];
        for (int i = 0; i < out.length; i++) {
            int s = px[i];
            int b = blur[i];
            // additive glow: source plus a share of the blurred layer
            int r = cl8(((s >> 16) & 0xff) + ((b >> 16) & 0xff) * strength * 0.6f);
            int g = cl8(((s >> 8) & 0xff) + ((b >> 8) & 0xff) * strength * 0.6f);
            int bl = cl8((s & 0xff) + (b & 0xff) * strength * 0.6f);
            int glowed = 0xFF000000 | (r << 16) | (g << 8) | bl;
            // The glow share runs from 0.4 at wash 0 to 1.0 at wash 1.
            out[i] = lerpColor(s, glowed, 0.6f * wsh + 0.4f); // wash pushes further toward the glow
        }
        return out;
    }

    /** "Fuzz Crush": a saturation boost, contrast crush and grain.
     *  params: fuzz crush, grain, saturation. */
    public static int[] fuzzCrush(int[] px, int w, int h, float crush, float grain, float saturation) {
        float c = clf(crush, 0f, 1f) * 2.5f + 1f;          // contrast 1..3.5
        float gr = clf(grain, 0f, 1f);
        // Saturation is applied before contrast, so colours pushed apart by sat are then stretched
        // further.
        float sat = clf(saturation, 0f, 1f) * 1.2f + 0.8f; // 0.8..2.0
        int[] out = new int[w * h];
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++) {
                int i = y * w + x;
                int s = px[i];
                float r = (s >> 16) & 0xff, g = (s >> 8) & 0xff, b = s & 0xff;
                float luma = 0.299f * r + 0.587f * g + 0.114f * b;
                // saturate
                float rr = luma + (r - luma) * sat;
                float gg = luma + (g - luma) * sat;
                float bb = luma + (b - luma) * sat;
                // contrast about mid-grey
                rr = clf(((rr / 255f) - 0.5f) * c + 0.5f, 0f, 1f) * 255f;
                gg = clf(((gg / 255f) - 0.5f) * c + 0.5f, 0f, 1f) * 255f;
                bb = clf(((bb / 255f) - 0.5f) * c + 0.5f, 0f, 1f) * 255f;
                // grain
                float n = (hash2(x, y, 7) - 0.5f) * 2f * gr * 28f;
                out[i] = 0xFF000000 | (cl8(rr + n) << 16)
                        | (cl8(gg + n) << 8) | cl8(bb + n);
            }
        return out;
    }

    /** "Wah Sweep": a band sweeps across horizontally; pixels inside the band get a
     *  chroma emphasis (anchor chroma pushed away from a blurred copy) while the rest of the frame
     *  is muted. params: sweep, band width, intensity. */
    public static int[] wahSweep(int[] px, int w, int h, float sweep, float bandWidth, float intensity) {
        int[] soft = Fx.boxBlur(px, w, h, 2);             // the dulled rest-of-frame mid/high
        float pos = clf(sweep, 0f, 1f);
        // The band is measured in normalised x (0..1), so its width is independent of image size.
        float bw = clf(bandWidth, 0f, 1f) * 0.30f + 0.08f; // band half-width 0.08..0.38
        float inten = clf(intensity, 0f, 1f);
        int[] out = new int[w * h];
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++) {
                int i = y * w + x;
                // A width of 1 would divide by zero, so it is pinned to the band centre.
                float u = w <= 1 ? 0.5f : x / (float) (w - 1);
                float dpos = (u - pos) / bw;
                // The bell is 1 at the sweep position and about 0.37 one half-width away (e^-1).
                float bell = (float) Math.exp(-dpos * dpos);      // Gaussian-ish bell on u

                int s = px[i];      // anchor (full chroma)
                int m = soft[i];    // mid/high
                float ar = (s >> 16) & 0xff, ag = (s >> 8) & 0xff, ab = s & 0xff;
                float mr = (m >> 16) & 0xff, mg = (m >> 8) & 0xff, mb = m & 0xff;
                // chroma emphasis inside the band: push anchor chroma out, damp mid/high.
                float lr = ar + (ar - mr) * inten * bell * 1.5f;
                float lg = ag + (ag - mg) * inten * bell * 1.5f;
                float lb = ab + (ab - mb) * inten * bell * 1.5f;
                // base chroma elsewhere: gently mute toward luma outside the band.
                float luma = 0.299f * lr + 0.587f * lg + 0.114f * lb;
                // Outside the band (bell 0) mix is 0.6, which mutes chroma. At the band centre
                // with intensity 1 it is 1.8, which boosts chroma.
                float mix = bell * inten * 0.8f + 1f - (1f - bell) * 0.4f;
                lr = luma + (lr - luma) * mix;
                lg = luma + (lg - luma) * mix;
                lb = luma + (lb - luma) * mix;
                out[i] = 0xFF000000 | (cl8(lr) << 16) | (cl8(lg) << 8) | cl8(lb);
            }
        return out;
    }

    /** "Shimmer Double": a delayed, hue-rotated (wet) copy of the frame blended over the dry frame.
     *  params: offset, shimmer, mix. */
    public static int[] shimmerDouble(int[] px, int w, int h, float offset, float shimmer, float mix) {
        // The wet copy is shifted 2..16 px to the left-hand side source, so it appears displaced
        // right.
        int shift = Math.round(clf(offset, 0f, 1f) * 14f) + 2;     // wet delay/spread in px
        float sh = clf(shimmer, 0f, 1f);
        float blend = clf(mix, 0f, 1f);
        int[] out = new int[w * h];
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++) {
                // wet layer: the delayed + chroma-rotated (shimmer) copy
                int wetS = sample(px, w, h, x - shift, y);
                float hsv[] = Fx.rgbToHsv((wetS >> 16) & 0xff, (wetS >> 8) & 0xff, wetS & 0xff);
                // Hue is rotated by up to 30 at shimmer 1.
                float wetHue = hsv[0] + sh * 30f;
                int wetRgb = Fx.hsvToColor(wetHue, hsv[1], hsv[2]);
                // blend the wet layer over the dry frame
                int idx = y * w + x;
                // The wet share is capped at 0.7, so some dry frame always remains.
                out[idx] = lerpColor(px[idx], wetRgb, blend * 0.7f);
            }
        return out;
    }

    /** Dispatch the audio group. */
    public static int[] audio(int[] px, int w, int h, int style, float amount1, float amount2, float amount3,
                              float amount4) {
        switch (style) {
            case 1: return haloBloom(px, w, h, amount1, amount2, amount3);
            case 2: return fuzzCrush(px, w, h, amount1, amount2, amount3);
            case 3: return wahSweep(px, w, h, amount1, amount2, amount3);
            case 4: return shimmerDouble(px, w, h, amount1, amount2, amount3);
            // Only echoTrails uses amount4.
            default: return echoTrails(px, w, h, amount1, amount2, amount3, amount4);
        }
    }

    // =============================================================================================
    // GROUP B — Mind's Eye
    // =============================================================================================

    /** "Parasol Flat": posterise into flat, restricted value zones + black outline strokes.
     *  params: levels, edge weight, colour saturation. */
    public static int[] parasolFlat(int[] px, int w, int h, float levels, float edge, float saturation) {
        // Levels maps to 3..8 value zones. With 3 zones, v=0.3 rounds to 1/2 = 0.5.
        int lv = Math.round(clf(levels, 0f, 1f) * 5f) + 3;            // 3..8 posterise level
        float sat = clf(saturation, 0f, 1f) * 1.1f + 0.9f;             // gentle saturation
        // A higher edge weight lowers the threshold from 30 to 10, so more outlines appear.
        float edgeThresh = 30f - clf(edge, 0f, 1f) * 20f;              // edge sensitivity 10..30
        int[] out = new int[w * h];

        // 1) posterise every pixel into flat zones (a value quantise).
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++) {
                int i = y * w + x;
                int s = px[i];
                float hsv[] = Fx.rgbToHsv((s >> 16) & 0xff, (s >> 8) & 0xff, s & 0xff);
                float v = hsv[2];
                float q = Math.round(v * (lv - 1)) / (float) (lv - 1);        // restricted value zones
                hsv[1] = clf(hsv[1] * sat, 0f, 1f);                    // push saturation a touch
                out[i] = Fx.hsvToColor(hsv[0], hsv[1], q);
            }

        // 2) outline strokes: blacken pixels whose luma differs from a neighbour's by more than the threshold.
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++) {
                int i = y * w + x;
                // Edges are measured on the source rather than the posterised output, so outlines
                // follow the original detail. This pass must run after posterising so the black
                // overwrites it.
                float L = Fx.luma(px[i]);
                // Only the right and lower neighbours are compared. At the last column and row,
                // sample supplies the neighbour.
                float Lr = Fx.luma(sample(px, w, h, x + 1, y));
                float Lb = Fx.luma(sample(px, w, h, x, y + 1));
                if (Math.abs(L - Lr) > edgeThresh || Math.abs(L - Lb) > edgeThresh) {
                    out[i] = 0xFF000000; // black outline
                }
            }
        return out;
    }

    /** "Angel Fire": warms the image with per-cell red jitter and chars dark areas in the lower
     *  part of the frame. params: shard size, heat, knot depth. */
    public static int[] angelFire(int[] px, int w, int h, float shard, float heat, float knot) {
        // Integer division by cell gives one jitter value per 8..48 px block.
        int cell = Math.round(clf(shard, 0f, 1f) * 40f) + 8;     // jitter grid 8..48
        float hz = clf(heat, 0f, 1f);
        float kd = clf(knot, 0f, 1f);
        int[] out = new int[w * h];
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++) {
                int i = y * w + x;
                int s = px[i];
                float r = (s >> 16) & 0xff, g = (s >> 8) & 0xff, b = s & 0xff;
                // heat: warm the image (push toward orange/red)
                float warm = 1f + hz * 0.5f;
                // Red may exceed 255 here; cl8 clamps it when the pixel is packed.
                r = r * (warm + hash2(x / cell, y / cell, 11) * 0.2f);
                g = g * (1f + hz * 0.15f);
                b = b * (1f - hz * 0.4f);
                // char: knot-depth gated darkening of dark pixels in the lower part of the frame
                float L = Fx.luma(s);
                // Charring applies only below 60% of the height and to pixels darker than 120. At
                // L=0 with knot 1 the channels keep 30%.
                if (y > h * 0.6f && L < 120f) {
                    float ch = 1f - kd * 0.7f * (1f - L / 120f);
                    r *= ch; g *= ch; b *= ch;
                }
                out[i] = 0xFF000000 | (cl8(r) << 16) | (cl8(g) << 8) | cl8(b);
            }
        return out;
    }

    /** "Universe Scribble": doodles (pen ellipses) over a saturated base field. params: doodle
     *  count, pen thickness, palette vividness. */
    public static int[] universeScribble(int[] px, int w, int h, float doodles, float thickness, float saturation) {
        float sat = clf(saturation, 0f, 1f) * 1.1f + 0.9f;
        int[] out = new int[w * h];
        // 1) saturate everything (vivid bias) as the base field.
        for (int i = 0; i < out.length; i++) {
            int s = px[i];
            float hsv[] = Fx.rgbToHsv((s >> 16) & 0xff, (s >> 8) & 0xff, s & 0xff);
            out[i] = Fx.hsvToColor(hsv[0], clf(hsv[1] * sat, 0f, 1f), hsv[2]);
        }
        // 2) scribble doodle ellipses.
        int n = Math.round(clf(doodles, 0f, 1f) * 20f) + 4;
        int thick = Math.round(clf(thickness, 0f, 1f) * 3f) + 1;
        for (int k = 0; k < n; k++) {
            // Seed 3 is fixed, so doodle placement depends only on the index and frame size, not
            // on the image.
            int cx = (int) (hash2(k, 1, 3) * w);
            int cy = (int) (hash2(k, 2, 3) * h);
            // Radii are at least 8, so the half-size inner ellipse still has radii of at least 4
            // and gets drawn.
            int a = (int) (hash2(k, 3, 3) * Math.max(8, w / 3)) + 8;
            int b = (int) (hash2(k, 4, 3) * Math.max(8, h / 3)) + 8;
            drawEllipse(out, w, h, cx, cy, a, b, 0xFF0B2A6B, thick); // ink-blue scribble
            drawEllipse(out, w, h, cx, cy, a / 2, b / 2, 0xFF0B2A6B, thick);
        }
        return out;
    }

    /** "Violet Muse": a violet tint in the shadows + warm ochre tint in the highlights, on a loose
     *  (blurred) copy. params: violet depth, ochre warmth, stroke looseness. */
    public static int[] violetMuse(int[] px, int w, int h, float violet, float ochre, float gestureLoose) {
        // Radius is 0..3.
        int radius = Math.round(clf(gestureLoose, 0f, 1f) * 3f);        // brush grain spread
        int[] soft = Fx.boxBlur(px, w, h, radius);                     // gestural loosen
        float vc = clf(violet, 0f, 1f);
        float oc = clf(ochre, 0f, 1f);
        int[] out = new int[w * h];
        for (int i = 0; i < out.length; i++) {
            float L = Fx.luma(soft[i]) / 255f;
            // violet in the shadows, warm ochre toward the highlights.
            int toned;
            // Both tints reach zero at L=0.5, so shadows and highlights meet without a step. Each
            // peaks at 0.8 at the extremes.
            if (L < 0.5f) {
                toned = lerpColor(soft[i], 0xFF7850B4, (1f - L * 2f) * vc * 0.8f); // deep violet
            } else {
                toned = lerpColor(soft[i], 0xFFDCA850, (L * 2f - 1f) * oc * 0.8f); // warm ochre
            }
            // Keeps a quarter of the unblurred source for detail.
            out[i] = lerpColor(px[i], toned, 0.75f);
        }
        return out;
    }

    /** "Mental Canvas": a pale canvas, loose gesture ellipses and short hatch marks on dark zones.
     *  params: mark density, hatch spacing, airiness. */
    public static int[] mentalCanvas(int[] px, int w, int h, float density, float hatch, float airiness) {
        float air = clf(airiness, 0f, 1f);
        // 1) a pale canvas blended toward the greyscale image by airiness.
        int[] out = new int[w * h];
        for (int i = 0; i < out.length; i++) {
            float L = Fx.luma(px[i]) / 255f;
            int grey = cl8(L * 255f);
            // At airiness 0 every pixel is the flat paper colour. At airiness 1 the pixel moves
            // 85% toward its grey value.
            out[i] = lerpColor(0xFFF5F0E6, 0xFF000000 | (grey << 16) | (grey << 8) | grey, 0.85f * air);
        }
        // 2) loose gesture ellipses; fewer as density rises.
        int marks = Math.round((1f - clf(density, 0f, 1f)) * 10f) + 3;  // mark count
        for (int k = 0; k < marks; k++) {
            float fx = hash2(k, 5, 5), fy = hash2(k, 6, 5);
            int cx = (int) (fx * w), cy = (int) (fy * h);
            int a = (int) (hash2(k, 7, 5) * w / 4f) + 10;
            int b = (int) (hash2(k, 8, 5) * h / 4f) + 8;
            drawEllipse(out, w, h, cx, cy, a, b, 0xFF3A3A4A, 1);
        }
        // 3) hatch marks along dark zones, every `step` rows — hatch governs the spacing.
        int step = Math.max(3, 10 - Math.round(clf(hatch, 0f, 1f) * 7f));
        for (int y = 0; y < h; y += step)
            for (int x = 0; x < w; x++) {
                int s = px[y * w + x];
                // Hashing on x/step makes runs of step pixels share one decision, which turns
                // single dots into short dashes.
                if (Fx.luma(s) < 140f && hash2(x / step, y / step, 9) < 0.6f) {
                    setPx(out, w, h, x, y, 0xFF3A3A4A);
                }
            }
        return out;
    }

    /** Dispatch the Mind's Eye group. */
    public static int[] mind(int[] px, int w, int h, int style, float amount1, float amount2, float amount3) {
        switch (style) {
            case 1: return angelFire(px, w, h, amount1, amount2, amount3);
            case 2: return universeScribble(px, w, h, amount1, amount2, amount3);
            case 3: return violetMuse(px, w, h, amount1, amount2, amount3);
            case 4: return mentalCanvas(px, w, h, amount1, amount2, amount3);
            default: return parasolFlat(px, w, h, amount1, amount2, amount3);
        }
    }

    // =============================================================================================
    // GROUP C — Animal pattern generators
    // =============================================================================================

    /** Shared generator dispatch — returns a pattern mask colour blended onto the frame. */
    public static int[] animalPattern(int[] px, int w, int h, int pattern, float scale, float blend) {
        // The floor of 4 keeps (int) sc at least 4, so the modulo below never divides by zero.
        float sc = Math.max(4f, scale);
        int[] out = new int[w * h];
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++) {
                int i = y * w + x;
                int s = px[i];
                float mask; // 0..1 pattern coverage
                switch (pattern) {
                    case 1: { // spots: a jittered dot per grid cell
                        int cxi = (int) (x / sc), cyi = (int) (y / sc);
                        float fx = hash2(cxi, cyi, 13), fy = hash2(cxi, cyi, 14);
                        float dx = (x % (int) sc) / sc - fx, dy = (y % (int) sc) / sc - fy;
                        // A dot covers a radius of 0.3 cell widths (0.09 = 0.3²).
                        mask = (dx * dx + dy * dy < 0.09f) ? 1f : 0.15f;
                        break;
                    }
                    case 2: { // iridescence: a diagonal hue wash
                        float hue = ((x + y) / sc * 30f) % 360f;
                        int irid = Fx.hsvToColor(hue, 0.8f, 0.9f);
                        out[i] = lerpColor(s, irid, 0.6f * blend);
                        // Iridescence writes its own blend and skips the dark-ink overlay below.
                        continue;
                    }
                    case 0: { // stripes: full-coverage parallel bands
                        // Bands depend on x only, giving vertical stripes with a period of sc px.
                        mask = (float) (Math.sin((x) * 2.0 * Math.PI / sc) > 0 ? 1.0 : 0.25);
                        break;
                    }
                    default: { // flocking: random cells of full coverage
                        float n = hash2((int) (x / sc), (int) (y / sc), 15);
                        mask = n < 0.35f ? 1f : 0.1f;
                        break;
                    }
                }
                // overlay: a dark pattern raised by the mask coverage onto the pixel under it.
                int pat = 0xFF2E1F14; // dark pattern ink
                out[i] = lerpColor(s, pat, mask * blend * 0.7f);
            }
        return out;
    }

    // =============================================================================================
    // Dispatch
    // =============================================================================================

    /** Apply the chosen effect/style. {@code group}: 0 Audio, 1 Mind's Eye, 2 Animal. {@code style}
     *  indexes that group's preset list. {@code amount1..amount4} are the effect amounts. */
    public static int[] apply(int[] px, int w, int h, int group, int style,
                              float amount1, float amount2, float amount3, float amount4) {
        if (group == 1) return mind(px, w, h, style, amount1, amount2, amount3);
        // Scale maps amount1 0..1 to 6..36 px. Neither amount is clamped here, and negative scales
        // fall to the floor of 4 in animalPattern.
        if (group == 2) return animalPattern(px, w, h, style, 6f + amount1 * 30f, amount2);
        // Group 0 and any unknown group go to the audio presets.
        return audio(px, w, h, style, amount1, amount2, amount3, amount4);
    }

    /** Human-readable parameter names for the UI, keyed by group + style. */
    public static String[] labels(int group, int style) {
        if (group == 1) {
            switch (style) {
                case 1: return new String[]{"Shard size", "Heat", "Knot depth"};
                case 2: return new String[]{"Scribble density", "Line weight", "Field saturation"};
                case 3: return new String[]{"Violet depth", "Ochre warmth", "Stroke looseness"};
                case 4: return new String[]{"Gesture airiness", "Hatch density", "Resolution"};
                default: return new String[]{"Zone count", "Outline weight", "Saturation"};
            }
        }
        // Animal presets take only scale and blend.
        if (group == 2) return new String[]{"Pattern scale", "Blend"};
        switch (style) {
            case 1: return new String[]{"Bloom size", "Glow strength", "Wash"};
            case 2: return new String[]{"Crush", "Grain", "Saturation"};
            case 3: return new String[]{"Sweep position", "Band width", "Intensity"};
            case 4: return new String[]{"Offset", "Shimmer", "Mix"};
            // This is the only four-label set, matching the four amounts of echoTrails.
            default: return new String[]{"Repeats", "Spacing", "Fade", "Direction"};
        }
    }
}
