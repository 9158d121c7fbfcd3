/*
 * Pixel-processing routines over row-major ARGB int arrays, where pixel (x, y) sits at index y*w+x
 * and the caller's width and height must match the array. Most routines read a source array and
 * return a newly allocated result. stampDisc, stampInk, drawThread, drawArc and vignetteInto
 * instead write into an array they are handed. Float masks in the same layout carry weights 0..1;
 * selectColor, controlPointMask, featherMask and stampDisc build them, and the selective,
 * local-adjust, brush, symbol, cloak, hide and feather passes blend by them. Shared helpers
 * (clampToByte, lerpColor, luma, hash2, mirrorEdge) give common rounding, blending and repeatable
 * pseudo-randomness, and artify runs its stages in one fixed order on the cropped size.
 */
package com.symevel.app;

import java.util.ArrayList;
import java.util.Random;

/**
 * Pure pixel-processing routines on ARGB int arrays: colour adjustments,
 * selection masks, selective effects, blur tools, art filters and the
 * wildcraft overlays.  Results are always opaque (alpha 0xff).
 */
public final class Fx {
    /**
     * The class only carries static routines, so it is never instantiated.
     */
    private Fx() {}

    /**
     * Pixel routines call this to round a float channel and pack it into 8 bits.
     */
    static int clampToByte(float v) {
        // Add 0.5 and truncate, then saturate to 0..255.
        int i = (int) (v + 0.5f);
        return i < 0 ? 0 : (i > 255 ? 255 : i);
    }

    /**
     * The range check assumes lo <= hi. A NaN fails both comparisons and comes back unchanged.
     */
    static float clampFloat(float v, float lo, float hi) {
        if (v < lo) return lo;
        if (v > hi) return hi;
        return v;
    }

    /**
     * Reflects an index into 0..n-1 without repeating the edge sample, using a period of 2(n-1).
     * Example with n=5: the period is 8; i=-1 gives -1 % 8 = -1, then 7, which is above 4, so the
     * result is 8-7 = 1. i=5 gives 3, and i=9 gives 1. n <= 1 returns 0 before the modulo could
     * divide by zero.
     */
    static int mirrorEdge(int i, int n) {
        if (n <= 1) return 0;
        int period = 2 * (n - 1);
        i = i % period;
        // Java's % keeps the sign of the dividend, so negative indices need this shift into
        // 0..period-1.
        if (i < 0) i += period;
        return i > n - 1 ? period - i : i;
    }

    /** Linear blend from colour a to colour b by t; the result is opaque. */
    static int lerpColor(int a, int b, float t) {
        // t is not clamped. Values outside 0..1 extrapolate and clampToByte saturates them. The
        // alpha of both inputs is discarded. Example: black to white at t=0.5 gives 127.5 per
        // channel, which rounds to 128.
        float inv = 1f - t;
        int r = clampToByte(((a >> 16) & 0xff) * inv + ((b >> 16) & 0xff) * t);
        int g = clampToByte(((a >> 8) & 0xff) * inv + ((b >> 8) & 0xff) * t);
        int bl = clampToByte((a & 0xff) * inv + (b & 0xff) * t);
        return (0xff << 24) | (r << 16) | (g << 8) | bl;
    }

    // === colour space =========================================================

    /** RGB (0..255) to HSV: hue 0..360, saturation and value 0..1. */
    static float[] rgbToHsv(float r, float g, float b) {
        // Channels are scaled to 0..1 first, so the returned value (index 2) is the largest
        // channel in that range.
        r /= 255f;
        g /= 255f;
        b /= 255f;
        float mx = Math.max(r, Math.max(g, b));
        float mn = Math.min(r, Math.min(g, b));
        float d = mx - mn;
        float h = 0f;
        // For greys, where max and min almost match, hue is left at 0 instead of dividing by a
        // near-zero spread.
        if (d > 1e-5f) {
            if (mx == r)      h = ((g - b) / d) % 6f * 60f;
            else if (mx == g) h = ((b - r) / d + 2f) * 60f;
            else              h = ((r - g) / d + 4f) * 60f;
            if (h < 0f) h += 360f;
        }
        // Black (max 0) gets saturation 0 to avoid 0/0.
        float s = mx == 0f ? 0f : d / mx;
        return new float[]{h, s, mx};
    }

    static int hsvToColor(float h, float s, float v) {
        // Wraps any hue, including negatives, into 0..360: -30 becomes -30 % 360 = -30, then 330.
        h = ((h % 360f) + 360f) % 360f;
        s = clampFloat(s, 0f, 1f);
        v = clampFloat(v, 0f, 1f);
        // Chroma c, second component x and offset m follow the usual sector method. Example h=330,
        // s=1, v=1: c=1, x=1-|5.5%2-1|=0.5, and the last sector gives (255, 0, 128) after
        // rounding.
        float c = v * s;
        float x = c * (1f - Math.abs((h / 60f) % 2f - 1f));
        float m = v - c;
        float r, g, b;
        if (h < 60f)       { r = c; g = x; b = 0f; }
        else if (h < 120f) { r = x; g = c; b = 0f; }
        else if (h < 180f) { r = 0f; g = c; b = x; }
        else if (h < 240f) { r = 0f; g = x; b = c; }
        else if (h < 300f) { r = x; g = 0f; b = c; }
        else               { r = c; g = 0f; b = x; }
        return (0xff << 24)
             | (clampToByte((r + m) * 255f) << 16)
             | (clampToByte((g + m) * 255f) << 8)
             |  clampToByte((b + m) * 255f);
    }

    /**
     * The Rec. 601 weights sum to 1, so the result stays in 0..255. Alpha is ignored.
     */
    static float luma(int argb) {
        return 0.299f * ((argb >> 16) & 0xff) + 0.587f * ((argb >> 8) & 0xff) + 0.114f * (argb & 0xff);
    }

    // === global colour adjustment ============================================

    /** Kelvin to RGB gains (0..255) from a blackbody curve fit. */
    public static float[] kelvinToRgb(float kelvin) {
        // t is the temperature in hundreds of kelvin. Up to t=66, red is full and green follows a
        // log fit. Example at 6500 K: t=65, so r=255, g=ln(65)*99.47-161.12 ≈ 254.1 and
        // b=ln(55)*138.52-305.04 ≈ 250.0. Kelvin 0 makes the log -Infinity, which the final clamp
        // turns into 0.
        float t = kelvin / 100f;
        float r, g, b;
        if (t <= 66f) {
            r = 255f;
            g = (float) Math.log(t) * 99.4708f - 161.11957f;
        } else {
            // Above t=66, red and green both follow power-law fits on t-60.
            double d = t - 60f;
            r = (float) Math.pow(d, -0.13320475816726685) * 329.69873f;
            g = (float) Math.pow(d, -0.07551484555006027) * 288.12216f;
        }
        // At exactly t=66 the red branch above still applies, while blue is already full.
        if (t >= 66f) b = 255f;
        else if (t <= 19f) b = 0f;
        else b = (float) Math.log(t - 10f) * 138.51773f - 305.0448f;
        return new float[]{clampFloat(r, 0f, 255f), clampFloat(g, 0f, 255f), clampFloat(b, 0f, 255f)};
    }

    /**
     * Applies temperature (kelvins, relative to 6500 K), tint (green/magenta),
     * exposure (stops) and saturation (applied last, around the luma) to the
     * whole frame.
     */
    public static int[] adjust(int[] px, int w, int h, float temperature, float tint,
                               float exposure, float saturation) {
        // Gains are taken relative to the 6500 K response, so 6500 leaves colours neutral.
        // Example: 3000 K gives curve values of about (255, 177, 110), and so gains of about 1,
        // 0.70 and 0.44, which warms the image.
        float[] k = kelvinToRgb(temperature);
        float[] white = kelvinToRgb(6500f);
        float gr = k[0] / white[0], gg = k[1] / white[1], gb = k[2] / white[2];
        // Exposure is in stops: +1 doubles every channel and -1 halves it.
        float expFactor = (float) Math.pow(2.0, exposure);
        // A positive tint adds half of tint to green and takes a quarter off red and blue. Tint 1
        // gives 0.75, 1.5 and 0.75.
        float tr = 1f - tint * 0.25f, tg = 1f + tint * 0.5f, tb = 1f - tint * 0.25f;
        // px must hold at least w*h pixels.
        int n = w * h;
        int[] out = new int[n];
        for (int i = 0; i < n; i++) {
            int p = px[i];
            float r = ((p >> 16) & 0xff) * gr * expFactor * tr;
            float g = ((p >> 8) & 0xff) * gg * expFactor * tg;
            float b = (p & 0xff) * gb * expFactor * tb;
            // The luma pivot is taken from the unclamped, already-gained values. Saturation 0
            // gives grey, 1 leaves colour as is, and above 1 pushes colour away from grey before
            // the final clamp.
            float l = 0.299f * r + 0.587f * g + 0.114f * b;
            r = l + (r - l) * saturation;
            g = l + (g - l) * saturation;
            b = l + (b - l) * saturation;
            out[i] = (0xff << 24) | (clampToByte(r) << 16) | (clampToByte(g) << 8) | clampToByte(b);
        }
        return out;
    }

    // === bee vision ==========================================================

    /**
     * Bee vision: maps luminance onto a false-colour hue ramp (shifted by
     * amount) and blends it over the original; amount 0..1.
     */
    public static int[] beeVision(int[] px, int w, int h, float amount) {
        // hueShift spans -80..+80 degrees as amount goes 0..1. The blend toward false colour rises
        // from 0.25 to 1.0.
        int[] out = new int[w * h];
        float hueShift = (amount - 0.5f) * 160f;
        float blend = 0.25f + 0.75f * amount;
        for (int i = 0; i < out.length; i++) {
            int p = px[i];
            float l = luma(p);
            // Dark pixels map to hue 300 and the brightest toward 0, plus the shift. Example at
            // amount 0.5: luma 127.5 gives hue 150 and a blend of 0.625. hsvToColor wraps hues
            // outside 0..360.
            float hue = 300f - l / 255f * 300f + hueShift;
            int falseColour = hsvToColor(hue, 1f, 1f);
            out[i] = lerpColor(p, falseColour, blend);
        }
        return out;
    }

    // === selection mask ======================================================

    /**
     * Selects the pixels whose RGB distance to targetColour is below
     * tolerance (a fraction of the RGB cube diagonal); mask values are 0 or 1.
     */
    public static float[] selectColor(int[] px, int w, int h, int targetColour, float tolerance) {
        // The mask is 0 outside the selection. Its 1s feed centroid, countMask and the masked
        // effects, usually after featherMask.
        int n = w * h;
        float[] mask = new float[n];
        float tr = (targetColour >> 16) & 0xff;
        float tg = (targetColour >> 8) & 0xff;
        float tb = targetColour & 0xff;
        // 441.673 is about sqrt(3)*255, the length of the RGB cube diagonal. Squared distances are
        // compared so that no square root is needed. Example: tolerance 0.1 gives a radius of
        // 44.17 (squared 1951), so a pixel off by 30 in each channel (2700) is not selected.
        float tolSq = tolerance * tolerance * 441.673f * 441.673f;
        for (int i = 0; i < n; i++) {
            int p = px[i];
            float dr = ((p >> 16) & 0xff) - tr;
            float dg = ((p >> 8) & 0xff) - tg;
            float db = (p & 0xff) - tb;
            // The strict less-than means a tolerance of 0 selects nothing, not even exact matches.
            if (dr * dr + dg * dg + db * db < tolSq) mask[i] = 1f;
        }
        return mask;
    }

    /** Centroid of all mask pixels above 0.5; (0, 0) when there are none. */
    public static float[] centroid(float[] mask, int w, int h) {
        // Sums are kept in double with a long counter. Mask values count as selected only above
        // 0.5, so a feathered mask is binarised here. The result is in pixel units, x first.
        double sx = 0, sy = 0;
        long hits = 0;
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++)
                if (mask[y * w + x] > 0.5f) { sx += x; sy += y; hits++; }
        return hits == 0 ? new float[]{0, 0} : new float[]{(float) (sx / hits), (float) (sy / hits)};
    }

    /**
     * This uses the same 0.5 threshold as centroid, so the count equals the number of pixels that
     * centroid averages.
     */
    public static int countMask(float[] mask) {
        int n = 0;
        for (float v : mask) if (v > 0.5f) n++;
        return n;
    }

    // === selective effect packs =============================================
    //
    // every effect maps (source pixel, effect params) to a target colour;
    // the caller blends that by strength times mask weight.

    public static final int EFFECT_BW   = 0;
    public static final int EFFECT_TONE = 1;
    public static final int EFFECT_RAYS = 2;
    public static final int EFFECT_STAR = 3;
    public static final int EFFECT_SYMBOLS = 4;

    /**
     * The grey level is the rounded Rec. 601 luma, and alpha is forced to opaque.
     */
    static int effectBW(int p) {
        int l = clampToByte(luma(p));
        return (0xff << 24) | (l << 16) | (l << 8) | l;
    }

    /**
     * Keeps the source's value (brightness), replaces its hue and scales its saturation by
     * sat+0.6. amount 0 gives 0.6x saturation and 0.4 leaves it unchanged. A grey source has
     * saturation 0, so it stays grey whatever the hue.
     */
    static int effectTone(int p, float hue, float sat) {
        float[] hsv = rgbToHsv((p >> 16) & 0xff, (p >> 8) & 0xff, p & 0xff);
        float s = clampFloat(hsv[1] * (sat + 0.6f), 0f, 1f);
        return hsvToColor(hue, s, hsv[2]);
    }

    /**
     * atan2 of the offset from the centre gives the angle. sin(angle*spokes) makes that many
     * bright lobes per turn, and squaring the wave narrows them. The glow is truncated to a whole
     * number and caps at 210 once strength reaches 2/3. The source is dimmed to 65%, and the glow
     * is warm because blue gets only 0.45 of it.
     */
    static int effectRays(int p, float x, float y, float cx, float cy, int spokes, float strength) {
        float ang = (float) Math.atan2(y - cy, x - cx);
        float wave = (float) (0.5 + 0.5 * Math.sin(ang * spokes));
        float glow = (int) (wave * wave * 210f * Math.min(1f, 1.5f * strength));
        int r = clampToByte(((p >> 16) & 0xff) * 0.65f + glow);
        int g = clampToByte(((p >> 8) & 0xff) * 0.65f + glow * 0.88f);
        int b = clampToByte((p & 0xff) * 0.65f + glow * 0.45f);
        return (0xff << 24) | (r << 16) | (g << 8) | b;
    }

    /**
     * Layers 48 fine rays (wave cubed), a radial ring modulation of 0.55..1 with a period of about
     * 21 px, and 12 sharp spikes from the positive half of a sine raised to the 8th power. The
     * intensity factor caps at 1.6 from strength 0.8, so the peak glow of (215+120)*1.6 saturates
     * through clampToByte.
     */
    static int effectStar(int p, float x, float y, float cx, float cy, float strength) {
        float dx = x - cx, dy = y - cy;
        float ang = (float) Math.atan2(dy, dx);
        float r = (float) Math.sqrt(dx * dx + dy * dy);
        float wave = (float) Math.pow((float) (0.5 + 0.5 * Math.sin(ang * 48)), 3);
        float ringF = 0.55f + 0.45f * (float) (0.5 + 0.5 * Math.sin(r * 0.3));
        float spike = (float) Math.pow(Math.max(0.0, Math.sin(ang * 12)), 8);
        float glow = (int) ((wave * 215f * ringF + spike * 120f) * Math.min(1.6f, 2f * strength));
        int rr = clampToByte(((p >> 16) & 0xff) * 0.6f + glow);
        int gg = clampToByte(((p >> 8) & 0xff) * 0.6f + glow * 0.92f);
        int bb = clampToByte((p & 0xff) * 0.6f + glow * 0.55f);
        return (0xff << 24) | (rr << 16) | (gg << 8) | bb;
    }

    /**
     * Applies one of the selective effects, weighting the blend by both the
     * effect strength and the mask.  amount is the tone saturation boost or
     * the ray/star intensity; (cx, cy) is the ray/star centre.
     */
    public static int[] applySelective(int[] src, int w, int h, float[] mask, int effect,
                                       float hue, float strength, float amount,
                                       float cx, float cy) {
        // x and y are pixel coordinates, so cx and cy must be in pixels too. The blend factor is
        // strength times mask weight; values above 1 extrapolate and are clamped by lerpColor.
        // Rays always use 24 spokes. Any effect code without a case here gets the black-and-white
        // target.
        int[] out = new int[w * h];
        for (int y = 0; y < h; y++) {
            int row = y * w;
            for (int x = 0; x < w; x++) {
                int i = row + x;
                int p = src[i];
                float m = mask[i];
                // Near-zero weights copy the source pixel and skip computing the effect.
                if (m <= 0.001f) { out[i] = p; continue; }
                int target;
                switch (effect) {
                    case EFFECT_TONE: target = effectTone(p, hue, amount); break;
                    case EFFECT_RAYS: target = effectRays(p, x, y, cx, cy, 24, amount); break;
                    case EFFECT_STAR: target = effectStar(p, x, y, cx, cy, amount); break;
                    default:          target = effectBW(p);
                }
                out[i] = lerpColor(p, target, strength * m);
            }
        }
        return out;
    }

    // === blur tools =========================================================

    /** Separable box blur with clamped edges. */
    public static int[] boxBlur(int[] src, int w, int h, int radius) {
        // Two passes: horizontal into tmp, then vertical from tmp into out. Each output is a plain
        // sum over d = 2r+1 taps with no running total, so the cost grows with radius.
        // Out-of-range taps repeat the edge pixel. Example with radius 1 at x=0: (2*p[0] + p[1]) /
        // 3. Long sums cannot overflow, and the integer division truncates. Radius 0 copies the
        // channels with alpha forced opaque.
        int[] tmp = new int[w * h];
        int[] out = new int[w * h];
        int d = radius * 2 + 1;
        // horizontal
        for (int y = 0; y < h; y++) {
            int row = y * w;
            for (int x = 0; x < w; x++) {
                long r = 0, g = 0, b = 0;
                for (int k = -radius; k <= radius; k++) {
                    int xx = x + k;
                    if (xx < 0) xx = 0; else if (xx >= w) xx = w - 1;
                    int p = src[row + xx];
                    r += (p >> 16) & 0xff; g += (p >> 8) & 0xff; b += p & 0xff;
                }
                tmp[row + x] = (0xff << 24) | ((int) (r / d) << 16) | ((int) (g / d) << 8) | (int) (b / d);
            }
        }
        // vertical
        for (int x = 0; x < w; x++) {
            for (int y = 0; y < h; y++) {
                long r = 0, g = 0, b = 0;
                for (int k = -radius; k <= radius; k++) {
                    int yy = y + k;
                    if (yy < 0) yy = 0; else if (yy >= h) yy = h - 1;
                    int p = tmp[yy * w + x];
                    r += (p >> 16) & 0xff; g += (p >> 8) & 0xff; b += p & 0xff;
                }
                out[y * w + x] = (0xff << 24) | ((int) (r / d) << 16) | ((int) (g / d) << 8) | (int) (b / d);
            }
        }
        return out;
    }

    /**
     * Cloak: inside the mask, blends each pixel toward the same pixel of
     * the replacement image backdrop, by mask weight times strength.
     * @param backdrop ARGB image of the same size as orig
     */
    public static int[] cloak(int[] orig, int[] backdrop, int w, int h, float[] mask, float strength) {
        int[] out = new int[w * h];
        // strength times mask weight above 1 extrapolates past the backdrop colour, and lerpColor
        // clamps the result.
        for (int i = 0; i < out.length; i++) {
            // backdrop must hold at least w×h pixels; pixels outside the mask keep orig.
            float m = mask[i];
            out[i] = m > 0.001f ? lerpColor(orig[i], backdrop[i], m * strength) : orig[i];
        }
        return out;
    }

    // === symbol overlays ====================================================

    static final class Symbol {
        /**
         * Flat geometry in unit-cell coordinates with y pointing down: seg holds groups of 4 (x0,
         * y0, x1, y1), circ groups of 3 (cx, cy, r) and dot groups of 2. applySymbols walks them
         * with strides 4, 3 and 2.
         */
        float[] seg, circ, dot;
        Symbol(float[] s, float[] c, float[] d) { seg = s; circ = c; dot = d; }
    }

    /** Collects line segments, circles and dots in unit-cell coordinates. */
    static final class SymbolBuilder {
        /**
         * Boxed lists grow while a glyph is assembled. build() unboxes them once into the
         * primitive arrays of Symbol.
         */
        final ArrayList<Float> seg = new ArrayList<>();
        final ArrayList<Float> circ = new ArrayList<>();
        final ArrayList<Float> dot = new ArrayList<>();

        /**
         * Each adder returns the builder, so glyph definitions chain calls.
         */
        SymbolBuilder segment(float x0, float y0, float x1, float y1) {
            seg.add(x0);
            seg.add(y0);
            seg.add(x1);
            seg.add(y1);
            return this;
        }

        SymbolBuilder circle(float cx, float cy, float r) {
            circ.add(cx);
            circ.add(cy);
            circ.add(r);
            return this;
        }

        SymbolBuilder dot(float x, float y) {
            dot.add(x);
            dot.add(y);
            return this;
        }

        Symbol build() {
            return new Symbol(toArr(seg), toArr(circ), toArr(dot));
        }

        /**
         * Copies into an exactly sized primitive array. An empty list gives a zero-length array,
         * so applySymbols skips that primitive kind for the glyph.
         */
        static float[] toArr(ArrayList<Float> list) {
            int size = list.size();
            float[] out = new float[size];
            for (int i = 0; i < size; i++) {
                out[i] = list.get(i);
            }
            return out;
        }
    }

    /**
     * Mixes three longs by multiplication and xor-shift rounds. Long overflow wraps by Java rules,
     * so the same inputs always give the same value. The result can be negative; callers take bits
     * with >>> or masks before using % on them.
     */
    static long hash2(long x, long y, long s) {
        long v = x * 0x8DA6B343L + y * 0xD8163841L + s * 0xCB1AB31FL;
        v = (v ^ (v >>> 16)) * 0x045D9F3BL;
        v = (v ^ (v >>> 16)) * 0x045D9F3BL;
        return v ^ (v >>> 16);
    }

    /** Twelve rune-like stroke glyphs. */
    static Symbol rune(int v) {
        // v % 12 picks the glyph. A negative v gives a negative remainder in Java and so lands on
        // the default glyph. Several glyphs share a vertical stave at x 0.35 from y 0.15 to 0.85.
        SymbolBuilder b = new SymbolBuilder();
        switch (v % 12) {
            case 0: b.segment(0.35f,.15f,.35f,.85f); b.segment(.35f,.25f,.65f,.15f); b.segment(.35f,.42f,.65f,.32f); break;
            case 1: b.segment(0.35f,.15f,.35f,.85f); b.segment(.35f,.15f,.65f,.45f); b.segment(.65f,.45f,.65f,.85f); break;
            case 2: b.segment(0.35f,.15f,.35f,.85f); b.segment(.35f,.35f,.65f,.5f); b.segment(.65f,.5f,.35f,.65f); break;
            case 3: b.segment(0.35f,.15f,.35f,.85f); b.segment(.35f,.15f,.65f,.35f); b.segment(.35f,.28f,.65f,.48f); break;
            case 4: b.segment(0.35f,.15f,.35f,.85f); b.segment(.35f,.15f,.6f,.27f); b.segment(.6f,.27f,.35f,.42f); b.segment(.35f,.42f,.65f,.85f); break;
            case 5: b.segment(0.65f,.35f,.35f,.5f); b.segment(.35f,.5f,.65f,.65f); break;
            case 6: b.segment(0.3f,.15f,.3f,.85f); b.segment(.7f,.15f,.7f,.85f); b.segment(.3f,.5f,.7f,.5f); break;
            case 7: b.segment(.5f,.15f,.5f,.85f); break;
            case 8: b.segment(.5f,.85f,.5f,.35f); b.segment(.5f,.35f,.25f,.15f); b.segment(.5f,.35f,.75f,.15f); break;
            case 9: b.segment(.5f,.15f,.5f,.85f); b.segment(.3f,.38f,.5f,.15f); b.segment(.7f,.38f,.5f,.15f); break;
            case 10: b.segment(.6f,.15f,.4f,.4f); b.segment(.4f,.4f,.6f,.6f); b.segment(.6f,.6f,.4f,.85f); break;
            default: b.segment(.5f,.15f,.7f,.42f); b.segment(.7f,.42f,.5f,.68f); b.segment(.5f,.68f,.3f,.42f); b.segment(.3f,.42f,.5f,.15f); b.segment(.3f,.42f,.22f,.85f); b.segment(.7f,.42f,.78f,.85f); break;
        }
        return b.build();
    }

    /** Ogham-like marks: 1..5 notches on a horizontal stem, in four notch styles. */
    static Symbol ogham(int v) {
        // v 0..19 covers every pairing of 1..5 notches with 4 styles. Example: v=13 gives 4
        // notches (1 + 13 % 5) in style 2, slanted. Notches start at x 0.2 and step 0.15, so the
        // fifth sits at 0.8, inside the 0.08..0.92 stem.
        int notches = 1 + v % 5;
        int style = (v / 5) % 4;
        SymbolBuilder b = new SymbolBuilder();
        b.segment(0.08f, 0.5f, 0.92f, 0.5f);          // stem
        for (int k = 0; k < notches; k++) {
            float x = 0.2f + k * 0.15f;
            if (style == 0) b.segment(x, 0.5f, x, 0.18f);        // up
            else if (style == 1) b.segment(x, 0.5f, x, 0.82f);   // down
            else if (style == 2) b.segment(x, 0.3f, x + 0.1f, 0.7f); // slanted
            else b.segment(x, 0.4f, x, 0.6f);                    // centred
        }
        return b.build();
    }

    /** Tifinagh-like glyphs built from lines, circles and dots. */
    static Symbol tifinagh(int v) {
        // Eight variants. Circles render as rings (distance to the circumference) and dots as
        // points, in applySymbols.
        SymbolBuilder b = new SymbolBuilder();
        switch (v % 8) {
            case 0: b.segment(.5f,.12f,.5f,.88f); break;
            case 1: b.segment(.5f,.12f,.5f,.88f); b.segment(.28f,.5f,.72f,.5f); break;
            case 2: b.circle(.5f,.5f,.26f); break;
            case 3: b.segment(.3f,.3f,.7f,.7f); b.segment(.7f,.3f,.3f,.7f); break;
            case 4: b.segment(.5f,.2f,.5f,.8f); b.dot(.5f,.08f); b.dot(.5f,.92f); break;
            case 5: b.segment(.3f,.3f,.7f,.3f); b.segment(.3f,.5f,.7f,.5f); b.segment(.3f,.7f,.7f,.7f); break;
            case 6: b.segment(.3f,.3f,.7f,.3f); b.segment(.7f,.3f,.7f,.7f); b.segment(.7f,.7f,.3f,.7f); b.segment(.3f,.7f,.3f,.3f); break;
            default: b.segment(.5f,.35f,.5f,.88f); b.circle(.5f,.22f,.12f); break;
        }
        return b.build();
    }

    /** Mayan numerals.  Bars = 5, dots = 1, up to 19. */
    static Symbol mayan(int n) {
        // Example n=13: 2 bars (at y 0.78 and 0.62) and 3 dots along y 0.2 at x 0.32, 0.44 and
        // 0.56. n is reduced mod 20 first, so 20 draws zero.
        n = n % 20;
        SymbolBuilder b = new SymbolBuilder();
        int bars = n / 5, dots = n % 5;
        for (int k = 0; k < bars; k++) {
            float y = 0.78f - k * 0.16f;
            b.segment(0.24f, y, 0.76f, y);
        }
        for (int k = 0; k < dots; k++) b.dot(0.32f + k * 0.12f, 0.2f);
        // Zero has no bars and no dots, so the shell circle is its only mark.
        if (n == 0) b.circle(.5f, .5f, .2f);           // zero shell
        return b.build();
    }

    /** Four Aztec-style glyphs. */
    static Symbol aztec(int v) {
        // Variant 0 is a stepped fret path, 1 a nested diamond with a centre dot, 2 a stepped
        // platform with a dot, and 3 a ring of radius 0.22 with 8 rays from 0.27 to 0.42 at
        // 45-degree steps.
        SymbolBuilder b = new SymbolBuilder();
        switch (v % 4) {
            case 0:
                b.segment(.15f,.85f,.15f,.15f); b.segment(.15f,.15f,.85f,.15f); b.segment(.85f,.15f,.85f,.55f);
                b.segment(.85f,.55f,.45f,.55f); b.segment(.45f,.55f,.45f,.35f); b.segment(.45f,.35f,.65f,.35f); break;
            case 1:
                b.segment(.5f,.12f,.88f,.5f); b.segment(.88f,.5f,.5f,.88f); b.segment(.5f,.88f,.12f,.5f);
                b.segment(.12f,.5f,.5f,.12f); b.segment(.5f,.3f,.7f,.5f); b.segment(.7f,.5f,.5f,.7f);
                b.segment(.5f,.7f,.3f,.5f); b.segment(.3f,.5f,.5f,.3f); b.dot(.5f,.5f); break;
            case 2:
                b.segment(.15f,.85f,.85f,.85f); b.segment(.25f,.85f,.25f,.6f); b.segment(.25f,.6f,.75f,.6f);
                b.segment(.75f,.6f,.75f,.85f); b.segment(.38f,.6f,.38f,.38f); b.segment(.38f,.38f,.62f,.38f);
                b.segment(.62f,.38f,.62f,.6f); b.dot(.5f,.24f); break;
            default: // circle with eight rays
                b.circle(.5f,.5f,.22f);
                for (int k = 0; k < 8; k++) {
                    double a = (float) (k * Math.PI / 4);
                    b.segment(.5f + 0.27f * (float) Math.cos(a), .5f + 0.27f * (float) Math.sin(a),
                              .5f + 0.42f * (float) Math.cos(a), .5f + 0.42f * (float) Math.sin(a));
                }
                break;
        }
        return b.build();
    }

    /** Seal: a square border with a hashed six-step right-angle path inside. */
    static Symbol seal(int seed) {
        // The border is fixed. The inner path depends only on the seed through hash2, so the same
        // seed always draws the same seal. Direction 0 is right, 1 is down (y grows), 2 is left
        // and 3 is up.
        SymbolBuilder b = new SymbolBuilder();
        b.segment(.12f,.12f,.88f,.12f); b.segment(.88f,.12f,.88f,.88f);
        b.segment(.88f,.88f,.12f,.88f); b.segment(.12f,.88f,.12f,.12f);
        long h = hash2(seed, 7, 0x5EEDL);
        // The starting direction comes from the low two bits. Each step below turns it first.
        int dir = (int) (h & 3);
        float px = .5f, py = .5f;
        for (int i = 0; i < 6; i++) {
            h = hash2(h, i, 99);
            // The step length runs from 0.12 to 0.2982 of the cell, from the hash modulo 100.
            float len = 0.12f + ((h >>> 8) % 100) / 100f * 0.18f;
            // The turn is -1, 0 or +1 quarter turn, and the +4 keeps the % result non-negative.
            dir = (dir + (int) ((h >>> 16) % 3) - 1 + 4) % 4;
            float nx = px + (dir == 0 ? len : dir == 2 ? -len : 0);
            float ny = py + (dir == 1 ? len : dir == 3 ? -len : 0);
            // keep interior
            nx = Math.max(.16f, Math.min(.84f, nx));
            ny = Math.max(.16f, Math.min(.84f, ny));
            b.segment(px, py, nx, ny);
            px = nx; py = ny;
        }
        b.dot(.5f, .5f);
        return b.build();
    }

    /** Hexfoil: six circles on a hex ring, or two stacked chevrons. */
    static Symbol hexfoil(int v) {
        // Even v draws six circles of radius 0.22 whose centres sit 0.22 from the middle, so each
        // passes through the cell centre. A negative odd v gives remainder -1, which also takes
        // the chevron branch.
        SymbolBuilder b = new SymbolBuilder();
        if (v % 2 == 0) {
            // six overlapping circles on a hex ring
            for (int k = 0; k < 6; k++) {
                double a = (float) (k * Math.PI / 3);
                b.circle(.5f + 0.22f * (float) Math.cos(a), .5f + 0.22f * (float) Math.sin(a), 0.22f);
            }
            b.dot(.5f, .5f);
        } else {
            // two stacked chevrons with a dot above
            b.segment(.2f,.35f,.5f,.62f); b.segment(.5f,.62f,.8f,.35f); b.segment(.2f,.55f,.5f,.82f);
            b.segment(.5f,.82f,.8f,.55f); b.dot(.5f,.2f);
        }
        return b.build();
    }

    /**
     * Set values outside 0..5 fall through to hexfoil. The SYM_ constants are compile-time
     * constants, so using them before their declaration compiles.
     */
    static Symbol buildSymbol(int set, int v) {
        switch (set) {
            case SYM_RUNES:    return rune(v);
            case SYM_OGHAM:    return ogham(v);
            case SYM_TIFINAGH: return tifinagh(v);
            case SYM_MAYAN:    return mayan(v);
            case SYM_AZTEC:    return aztec(v);
            case SYM_SEAL:     return seal(v);
            default:           return hexfoil(v);
        }
    }

    public static final int SYM_RUNES = 0;
    public static final int SYM_OGHAM = 1;
    public static final int SYM_TIFINAGH = 2;
    public static final int SYM_MAYAN = 3;
    public static final int SYM_AZTEC = 4;
    public static final int SYM_SEAL = 5;
    public static final int SYM_HEXFOIL = 6;

    /**
     * applySymbols picks a variant in 0..count-1 from this count. Runes (12) and tifinagh (8)
     * match the moduli in their builders, and mayan 20 covers 0..19. Seal turns the value into a
     * hash seed, so 4 gives four distinct seals.
     */
    static int numVariants(int set) {
        switch (set) {
            case SYM_RUNES:    return 12;
            case SYM_OGHAM:    return 20;
            case SYM_TIFINAGH: return 8;
            case SYM_MAYAN:    return 20;
            case SYM_AZTEC:    return 4;
            case SYM_SEAL:     return 4;
            default:           return 2;
        }
    }

    /**
     * Projects the point onto the segment and clamps the parameter to 0..1, so points beyond an
     * end measure to that endpoint. A zero-length segment forces t=0 and measures to a. Example:
     * point (0.5, 0.5) against (0,0)-(1,0) gives t=0.5 and distance 0.5.
     */
    static float distSeg(float px, float py, float ax, float ay, float bx, float by) {
        float dx = bx - ax, dy = by - ay;
        float t = dx * dx + dy * dy == 0 ? 0 : ((px - ax) * dx + (py - ay) * dy) / (dx * dx + dy * dy);
        t = t < 0 ? 0 : (t > 1 ? 1 : t);
        float cx = ax + t * dx - px, cy = ay + t * dy - py;
        return (float) Math.sqrt(cx * cx + cy * cy);
    }

    /**
     * Tiles glyphs of one symbol set over the masked area.  Only the mask's
     * bounding box is written; when the mask is empty the source is copied.
     * @param symbolSet one of the SYM_ constants
     * @param strength  blend strength, multiplied by the mask
     * @param weight    stroke glow weight
     * @param cellSize  glyph cell size in px
     */
    public static int[] applySymbols(int[] src, int w, int h, float[] mask, int symbolSet,
                                     float strength, float weight, float cellSize) {
        int n = w * h;
        int[] out = new int[n];
        // bbox
        int x0 = w, y0 = h, x1 = -1, y1 = -1;
        // The bounding box starts inverted (x0=w, x1=-1), so the first masked pixel sets all four
        // edges. x1 still below 0 afterwards means nothing exceeded 0.001.
        for (int y = 0; y < h; y++) {
            int row = y * w;
            for (int x = 0; x < w; x++) if (mask[row + x] > 0.001f) {
                if (x < x0) x0 = x;
                if (x > x1) x1 = x;
                if (y < y0) y0 = y;
                if (y > y1) y1 = y;
            }
        }
        if (x1 < 0) { System.arraycopy(src, 0, out, 0, n); return out; }

        // Mayan strokes are drawn thicker, 0.085 of a cell against 0.055.
        float lineW = symbolSet == SYM_MAYAN ? 0.085f : 0.055f;
        int nvar = numVariants(symbolSet);

        for (int y = y0; y <= y1; y++) {
            int row = y * w;
            for (int x = x0; x <= x1; x++) {
                int i = row + x;
                int p = src[i];
                float m = mask[i];
                if (m <= 0.001f) { out[i] = p; continue; }
                // Cell indices come from floor division, and lx, ly are the position inside the
                // cell in 0..1.
                long cellX = (long) Math.floor(x / cellSize);
                long cellY = (long) Math.floor(y / cellSize);
                float lx = (x - cellX * cellSize) / cellSize;
                float ly = (y - cellY * cellSize) / cellSize;
                // The hash is keyed on the cell and the set, so every pixel of one cell gets the
                // same variant and rotation and the glyph stays whole. Different sets tile
                // differently.
                long hv = hash2(cellX, cellY, symbolSet * 131L + 7L);
                int variant = (int) Long.remainderUnsigned(hv >>> 8, nvar);
                // Bits 24-25 give 0..3 quarter turns.
                int rot = (int) ((hv >>> 24) & 3);
                float fx = lx, fy = ly;
                for (int k = 0; k < rot; k++) {
                    // (fx, fy) -> (1-fy, fx) turns the sample point 90 degrees about the cell
                    // centre (0.5, 0.5), which maps to itself.
                    float t = fx; fx = 1f - fy; fy = t;           // rot90
                }
                // The glyph is rebuilt for each pixel. Its geometry depends only on set and
                // variant, so every pixel of a cell sees the same shape.
                Symbol sym = buildSymbol(symbolSet, variant);
                // 10 is larger than any distance inside a unit cell, so a glyph with no primitives
                // leaves d there and core stays 0.
                float d = 10f;
                for (int e = 0; e < sym.seg.length; e += 4)
                    d = Math.min(d, distSeg(fx, fy, sym.seg[e], sym.seg[e + 1], sym.seg[e + 2], sym.seg[e + 3]));
                for (int c = 0; c < sym.circ.length; c += 3) {
                    float rr = (float) Math.hypot(fx - sym.circ[c], fy - sym.circ[c + 1]);
                    // A circle counts as a ring: the distance is to the circumference, not the
                    // centre.
                    d = Math.min(d, Math.abs(rr - sym.circ[c + 2]));
                }
                for (int q = 0; q < sym.dot.length; q += 2)
                    d = Math.min(d, (float) Math.hypot(fx - sym.dot[q], fy - sym.dot[q + 1]));
                // core is 1 on the stroke centre, falling to 0 at lineW, plus a 0.35 halo reaching
                // 3*lineW. d=0 gives 1.35; d=lineW gives 0 + 0.35*(2/3) ≈ 0.23.
                float core = clampFloat(1f - d / lineW, 0f, 1f)
                        + 0.35f * clampFloat(1f - d / (lineW * 3f), 0f, 1f);
                // weight scales the glow and 1.3 caps it. Example: d=0 with weight 0.5 gives 1.35,
                // which the cap cuts to 1.3.
                float glow = Math.min(1.3f, core * (0.5f + weight));
                // ink pass: darken the ground under the stroke, then add a warm glow
                float keep = 1f - Math.min(1f, glow) * 0.5f;
                int ink;
                {
                    int ir = clampToByte(((p >> 16) & 0xff) * keep + 242f * glow);
                    int ig = clampToByte(((p >> 8) & 0xff) * keep + 194f * glow);
                    int ib = clampToByte((p & 0xff) * keep + 119f * glow);
                    ink = (0xff << 24) | (ir << 16) | (ig << 8) | ib;
                }
                out[i] = lerpColor(p, ink, strength * m);
            }
        }
        return out;
    }

    // === mask refine ========================================================

    /** Separable box blur of a float mask with clamped edges. */
    public static float[] featherMask(float[] mask, int w, int h, int radius) {
        // Radius <= 0 returns a copy, so callers always get their own array. The blur itself
        // mirrors boxBlur on floats with repeated edges. Example with radius 1: a lone 1 among
        // zeros becomes 1/9 ≈ 0.111 over its 3x3 block. A mask that is 1 along a border stays 1
        // there.
        if (radius <= 0) return mask.clone();
        int n = w * h;
        float[] tmp = new float[n];
        float[] out = new float[n];
        int d = radius * 2 + 1;
        for (int y = 0; y < h; y++) {
            int row = y * w;
            for (int x = 0; x < w; x++) {
                float sum = 0;
                for (int k = -radius; k <= radius; k++) {
                    int xx = x + k;
                    if (xx < 0) xx = 0; else if (xx >= w) xx = w - 1;
                    sum += mask[row + xx];
                }
                tmp[row + x] = sum / d;
            }
        }
        for (int x = 0; x < w; x++) {
            for (int y = 0; y < h; y++) {
                float sum = 0;
                for (int k = -radius; k <= radius; k++) {
                    int yy = y + k;
                    if (yy < 0) yy = 0; else if (yy >= h) yy = h - 1;
                    sum += tmp[yy * w + x];
                }
                out[y * w + x] = sum / d;
            }
        }
        return out;
    }

    /**
     * Control-point region mask: 1 inside radius×(1−feather), cosine
     * fall-off to 0 at radius.
     */
    public static float[] controlPointMask(int w, int h, float cx, float cy, float radius, float feather) {
        // The mask is computed for every pixel with no bounding box, so the cost is w*h per call.
        // Radius <= 0 returns all zeros.
        float[] mask = new float[w * h];
        if (radius <= 0) return mask;
        feather = feather < 0 ? 0 : (feather > 1 ? 1 : feather);
        // Example: radius 100 with feather 0.5 gives solid 50; at d=75 the cosine argument is
        // pi/2, so the weight is 0.5. With feather 0, solid equals radius and the fall-off branch
        // never runs.
        float solid = radius * (1f - feather);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                float d = (float) Math.hypot(x - cx, y - cy);
                float v;
                if (d <= solid) v = 1f;
                else if (d >= radius) v = 0f;
                else v = (float) Math.cos((d - solid) / Math.max(1f, radius - solid) * Math.PI) * 0.5f + 0.5f;
                mask[y * w + x] = v;
            }
        }
        return mask;
    }

    // === control-point local adjust =========================================

    /**
     * Masked brightness / contrast / saturation pass.  Brightness adds
     * brightness×255, contrast scales around mid-grey by (1 + contrast),
     * saturation scales around the luma; the result is blended in by mask.
     */
    public static int[] applyLocalAdjust(int[] src, int w, int h, float[] mask,
                                         float brightness, float contrast, float saturation) {
        // The order is brightness, then contrast, then saturation, all on unclamped floats until
        // the final pack. Example with brightness 0.1, contrast 0.5 and saturation 1 on grey 100:
        // 125.5, then (125.5-128)*1.5+128 = 124.25, which rounds to 124, then the blend by mask.
        // Contrast -1 collapses every channel to 128.
        int n = w * h;
        int[] out = new int[n];
        float addA = brightness * 255f;
        float cAmt = 1f + contrast;
        for (int i = 0; i < n; i++) {
            float m = mask[i];
            // Pixels the mask leaves out are copied without computing the adjustment.
            if (m <= 0.001f) { out[i] = src[i]; continue; }
            int p = src[i];
            float r = ((p >> 16) & 0xff) + addA;
            float g = ((p >> 8) & 0xff) + addA;
            float b = (p & 0xff) + addA;
            r = (r - 128f) * cAmt + 128f;
            g = (g - 128f) * cAmt + 128f;
            b = (b - 128f) * cAmt + 128f;
            float l = 0.299f * r + 0.587f * g + 0.114f * b;
            r = l + (r - l) * saturation;
            g = l + (g - l) * saturation;
            b = l + (b - l) * saturation;
            int adjusted = (0xff << 24) | (clampToByte(r) << 16) | (clampToByte(g) << 8) | clampToByte(b);
            out[i] = lerpColor(p, adjusted, m);
        }
        return out;
    }

    // === transforms =========================================================

    public static int[] flipHorizontal(int[] src, int w, int h) {
        // Copies whole ARGB ints, so the source alpha is kept rather than forced opaque.
        int[] out = new int[w * h];
        for (int y = 0; y < h; y++) {
            int row = y * w;
            for (int x = 0; x < w; x++) out[row + x] = src[row + (w - 1 - x)];
        }
        return out;
    }

    /** Desaturate with Rec. 601 luma weights. */
    public static int[] toGreyscale(int[] src, int w, int h) {
        int[] out = new int[w * h];
        for (int i = 0; i < src.length; i++) {
            int p = src[i];
            // Uses the same weights as luma, rounded through clampToByte.
            int l = clampToByte(0.299f * ((p >> 16) & 0xff) + 0.587f * ((p >> 8) & 0xff) + 0.114f * (p & 0xff));
            out[i] = (0xff << 24) | (l << 16) | (l << 8) | l;
        }
        return out;
    }

    /** Unsharp mask: out = src + amount×(src − blur), with a radius-2 box blur. */
    public static int[] unsharp(int[] src, int w, int h, float amount) {
        // Near-zero amounts return a copy. The blur is a 5x5 box (radius 2).
        if (amount <= 0.001f) return src.clone();
        int[] blur = boxBlur(src, w, h, 2);
        int n = w * h;
        int[] out = new int[n];
        for (int i = 0; i < n; i++) {
            int p = src[i], bPx = blur[i];
            int r = (p >> 16) & 0xff, g = (p >> 8) & 0xff, b = p & 0xff;
            int br = (bPx >> 16) & 0xff, bg = (bPx >> 8) & 0xff, bb = bPx & 0xff;
            // Example: a channel of 120 over a blur of 100 gives 140 at amount 1 and 130 at amount
            // 0.5. Flat regions, where src equals blur, are unchanged.
            r = clampToByte(r + (r - br) * amount);
            g = clampToByte(g + (g - bg) * amount);
            b = clampToByte(b + (b - bb) * amount);
            out[i] = (0xff << 24) | (r << 16) | (g << 8) | b;
        }
        return out;
    }

    /**
     * Red-eye reduction: inside the given disc, pixels where red dominates
     * green and blue are pulled toward a dark grey, with a centre-weighted
     * falloff.
     */
    public static int[] redEye(int[] src, int w, int h, float cx, float cy, float radius) {
        // Pixels outside the disc, or not red enough, are copied as they are.
        int[] out = new int[w * h];
        for (int y = 0; y < h; y++) {
            int row = y * w;
            for (int x = 0; x < w; x++) {
                int i = row + x;
                int p = src[i];
                float d = (float) Math.hypot(x - cx, y - cy);
                if (d < radius) {
                    float r = (p >> 16) & 0xff;
                    float g = (p >> 8) & 0xff;
                    float b = p & 0xff;
                    // Red must exceed 60 and be at least 35% above both green and blue. Example:
                    // (200, 80, 70) passes, since 200 > 108 and 200 > 94.5.
                    if (r > 60f && r > g * 1.35f && r > b * 1.35f) {
                        // The target grey is 45% of the green-blue mean. For (200, 80, 70) that is
                        // 34, and at half the radius (blend 0.5) the pixel becomes (117, 57, 52).
                        int grey = clampToByte(0.45f * ((g + b) * 0.5f));
                        float blend = 1f - d / radius;
                        out[i] = lerpColor(p, (0xff << 24) | (grey << 16) | (grey << 8) | grey, blend);
                        continue;
                    }
                }
                out[i] = p;
            }
        }
        return out;
    }

    // === brushes ============================================================

    /** Adds a soft cosine-falloff disc to a stroke mask, saturating at 1. */
    public static void stampDisc(float[] mask, int w, int h, float cx, float cy, float radius, float amount) {
        // Modifies mask in place, only within the disc's bounding box clipped to the frame. Radius
        // 0 makes d Infinity or NaN, so nothing is stamped.
        int x0 = Math.max(0, (int) (cx - radius)), x1 = Math.min(w - 1, (int) (cx + radius) + 1);
        int y0 = Math.max(0, (int) (cy - radius)), y1 = Math.min(h - 1, (int) (cy + radius) + 1);
        for (int y = y0; y <= y1; y++)
            for (int x = x0; x <= x1; x++) {
                float d = (float) Math.hypot(x - cx, y - cy) / radius;
                if (d < 1f) {
                    // The weight is amount at the centre with a cosine fall-off to 0 at the rim.
                    // Example: amount 0.5 at d=0.5 adds 0.25. Repeated stamps accumulate up to 1.
                    float f = amount * (0.5f + 0.5f * (float) Math.cos(Math.PI * d));
                    mask[y * w + x] = Math.min(1f, mask[y * w + x] + f);
                }
            }
    }

    public static final int BRUSH_DODGE = 0;   // lighten
    public static final int BRUSH_BURN  = 1;   // darken

    /**
     * Applies dodge (toward white) or burn (toward black) through a stroke
     * mask, scaled by amount 0..1.
     */
    public static int[] applyBrush(int[] src, int w, int h, float[] strokeMask, int mode, float amount) {
        // Every mode other than BRUSH_DODGE burns. Dodge moves each channel toward 255 by m and
        // burn scales it toward 0. Example: 100 with m=0.5 becomes 178 when dodged and 50 when
        // burned.
        int n = w * h;
        int[] out = new int[n];
        for (int i = 0; i < n; i++) {
            float m = strokeMask[i] * amount;
            if (m <= 0.001f) { out[i] = src[i]; continue; }
            int p = src[i];
            float r = (p >> 16) & 0xff, g = (p >> 8) & 0xff, b = p & 0xff;
            if (mode == BRUSH_DODGE) {
                r = r + (255f - r) * m;
                g = g + (255f - g) * m;
                b = b + (255f - b) * m;
            } else {
                r = r * (1f - m);
                g = g * (1f - m);
                b = b * (1f - m);
            }
            out[i] = (0xff << 24) | (clampToByte(r) << 16) | (clampToByte(g) << 8) | clampToByte(b);
        }
        return out;
    }

    /**
     * Motion blur: averages taps along angleDeg, length/2 on each side of the
     * pixel; taps outside the frame are skipped.
     */
    public static int[] motionBlur(int[] src, int w, int h, float angleDeg, int length) {
        // Each side gets length/2 taps, for 2*(length/2)+1 samples; length 6 gives 7. Length <= 1
        // returns a copy.
        if (length <= 1) return src.clone();
        float rad = (float) Math.toRadians(angleDeg);
        float dx = (float) Math.cos(rad), dy = (float) Math.sin(rad);
        int taps = length / 2;
        int[] out = new int[w * h];
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++) {
                float sr = 0, sg = 0, sb = 0;
                int cnt = 0;
                for (int t = -taps; t <= taps; t++) {
                    // Sample positions round to the nearest pixel along the unit direction.
                    int sx = Math.round(x + dx * t), sy = Math.round(y + dy * t);
                    // Skipping out-of-frame taps makes edge pixels average fewer samples instead
                    // of repeating the border. The t=0 tap is always inside, so cnt is at least 1
                    // and the division below is defined.
                    if (sx < 0 || sx >= w || sy < 0 || sy >= h) continue;
                    int p = src[sy * w + sx];
                    sr += (p >> 16) & 0xff; sg += (p >> 8) & 0xff; sb += p & 0xff; cnt++;
                }
                out[y * w + x] = (0xff << 24) | (clampToByte(sr / cnt) << 16)
                        | (clampToByte(sg / cnt) << 8) | clampToByte(sb / cnt);
            }
        return out;
    }

    // === kaleidoscope ======================================================

    /**
     * Faceted kaleidoscope: every pixel is folded into a 60° wedge of its
     * hexagonal lattice cell (cell size in px); samples outside the frame
     * are mirrored back in.  amount blends folded with original.
     */
    public static int[] facetKaleido(int[] src, int w, int h, float cellPx,
                                     float amount) {
        // Near-zero amounts return a copy. The lattice is a pointy-top hexagon grid with cells of
        // cellPx.
        if (amount <= 0.001f) return src.clone();
        int[] out = new int[w * h];
        double sq3 = Math.sqrt(3.0);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                double dx = x, dy = y;
                // pixel → fractional cube coords (axial)
                double frx = (sq3 / 3.0 * dx - 1.0 / 3.0 * dy) / cellPx;
                // These are fractional axial coordinates, and the third cube coordinate makes the
                // three sum to 0.
                double fry = (2.0 / 3.0 * dy) / cellPx;
                double frz = -frx - fry;
                long ix = Math.round(frx), iy = Math.round(fry),
                        iz = Math.round(frz);
                double dxr = Math.abs(ix - frx), dyr = Math.abs(iy - fry),
                        dzr = Math.abs(iz - frz);
                // Cube rounding recomputes the coordinate with the largest rounding error from the
                // other two. When z has the largest error, only x and y are used afterwards, so
                // nothing is corrected.
                if (dxr > dzr && dxr > dyr) ix = -iz - iy;
                else if (!(dzr > dyr)) iy = -ix - iz;
                // cell centre → pixel
                double ccx = cellPx * (ix * sq3 + sq3 / 2.0 * iy);
                // Axial to pixel: x = size*(sqrt3*q + sqrt3/2*r) and y = size*1.5*r give the
                // chosen cell's centre.
                double ccy = cellPx * (iy * 1.5);
                double rx = dx - ccx, ry = dy - ccy;
                double rad = Math.hypot(rx, ry);
                double ang = Math.atan2(ry, rx);
                // fold into one 60° wedge
                ang = ang % (Math.PI / 3.0);
                // Java's % keeps the sign, so negative angles are shifted into 0..60 degrees.
                // Angles above 30 are then reflected, giving 12-fold symmetry. Example: 50 becomes
                // 10; -100 gives -40, then 20.
                if (ang < 0) ang += Math.PI / 3.0;
                if (ang > Math.PI / 6.0) ang = Math.PI / 3.0 - ang;
                double sx = ccx + Math.cos(ang) * rad;
                double sy = ccy + Math.sin(ang) * rad;
                // mirrorEdge keeps samples inside the frame for cells whose folded points fall
                // outside it.
                int msx = mirrorEdge((int) Math.round(sx), w);
                int msy = mirrorEdge((int) Math.round(sy), h);
                int folded = src[msy * w + msx];
                // amount 1 shows the folded image fully. Larger values extrapolate, and lerpColor
                // clamps them.
                out[y * w + x] = lerpColor(src[y * w + x], folded, amount);
            }
        }
        return out;
    }

    // === flow strokes ======================================================

    /** In-place separable box blur of a float field with clamped edges. */
    static void blurField(float[] f, int w, int h, int radius) {
        // A running-sum box blur: each pixel costs O(1) whatever the radius. tmp holds the
        // horizontal pass, and f is overwritten by the vertical pass, so the input is consumed.
        if (radius <= 0) return;
        float[] tmp = new float[f.length];
        for (int y = 0; y < h; y++) {
            int row = y * w; float acc = 0;
            // The window starts as indices -r..r clamped into the row, so edge samples repeat.
            for (int x = -radius; x <= radius; x++) acc += f[row + Math.min(w - 1, Math.max(0, x))];
            for (int x = 0; x < w; x++) {
                tmp[row + x] = acc / (radius * 2 + 1);
                // After using the sum for x, it adds the entering index x+r+1 and drops the
                // leaving index x-r, both clamped. Example: row [0, 3, 6] with radius 1 gives [1,
                // 3, 5].
                acc += f[row + Math.min(w - 1, x + radius + 1)]
                        - f[row + Math.max(0, x - radius)];
            }
        }
        for (int x = 0; x < w; x++) {
            float acc = 0;
            for (int y = -radius; y <= radius; y++) acc += tmp[Math.min(h - 1, Math.max(0, y)) * w + x];
            for (int y = 0; y < h; y++) {
                f[y * w + x] = acc / (radius * 2 + 1);
                acc += tmp[Math.min(h - 1, y + radius + 1) * w + x]
                        - tmp[Math.max(0, y - radius) * w + x];
            }
        }
    }

    /**
     * The ink mode codes for tracers. Any value other than these four draws black.
     */
    public static final int INK_BLACK = 0;
    public static final int INK_WHITE = 1;
    public static final int INK_TINTED = 2;
    public static final int INK_HUE = 3;

    /**
     * Flow strokes: streamlines traced along the smoothed structure-tensor
     * direction of the luminance, one seed per unvisited grid cell of size
     * spacing, stamped into a coverage field and composited in the chosen
     * ink (black, white, darkened source, or a tint of the given hue).
     */
    public static int[] tracers(int[] src, int w, int h, int spacing, int length,
                                float weight, float opacity, float width, int mode, float hue) {
        int n = w * h;
        // With no visible weight or opacity the source is returned as a copy and nothing is
        // traced. cell is the seeding grid pitch, at least 3 px.
        if (weight <= 0.001f || opacity <= 0.001f) return src.clone();
        int cell = Math.max(3, spacing);

        // structure tensor on luminance
        float[] lum = new float[n];
        // Luminance is scaled to 0..1, so the gradient magnitudes below stay small.
        for (int i = 0; i < n; i++) lum[i] = luma(src[i]) / 255f;
        float[] gxx = new float[n], gyy = new float[n], gxy = new float[n];
        for (int y = 0; y < h; y++) {
            int ym = Math.max(0, y - 1) * w, yp = Math.min(h - 1, y + 1) * w, y0 = y * w;
            for (int x = 0; x < w; x++) {
                int xm = Math.max(0, x - 1), xp = Math.min(w - 1, x + 1);
                // A Sobel x-gradient with clamped neighbours. The vertical gradient follows, and
                // the three tensor products are stored for smoothing.
                float gx = lum[ym + xp] + 2f * lum[y0 + xp] + lum[yp + xp]
                         - (lum[ym + xm] + 2f * lum[y0 + xm] + lum[yp + xm]);
                float gy = lum[yp + xm] + 2f * lum[yp + x] + lum[yp + xp]
                         - (lum[ym + xm] + 2f * lum[ym + x] + lum[ym + xp]);
                gxx[y0 + x] = gx * gx; gyy[y0 + x] = gy * gy; gxy[y0 + x] = gx * gy;
            }
        }
        // The tensor is smoothed over at least radius 2 or the cell size, so stroke direction
        // follows the neighbourhood rather than single-pixel noise.
        int blurR = Math.max(2, cell);
        blurField(gxx, w, h, blurR);
        blurField(gyy, w, h, blurR);
        blurField(gxy, w, h, blurR);

        // per-pixel line direction (doubled angle, so opposite directions average) + coherence
        float[] tcx = new float[n], tcy = new float[n], coh = new float[n];
        for (int i = 0; i < n; i++) {
            // a = gxx-gyy and b = 2gxy. Half their atan2 is the dominant gradient angle. Coherence
            // is the eigenvalue spread over the trace, scaled 1.6 and capped at 1; 1e-6 avoids 0/0
            // in flat areas, which end near 0.
            double a = gxx[i] - gyy[i], b = 2.0 * gxy[i];
            double num = Math.sqrt(a * a + b * b);
            coh[i] = (float) Math.min(1.0, 1.6 * (num / (gxx[i] + gyy[i] + 1e-6)));
            double theta = 0.5 * Math.atan2(b, a);
            // The angle is turned a quarter turn, doubled again, and stored as cos/sin in tcx,
            // tcy. Those blurred components are the vector the tracing loop interpolates and steps
            // along.
            double ang = 2.0 * (theta + Math.PI / 2.0);
            tcx[i] = (float) Math.cos(ang);
            tcy[i] = (float) Math.sin(ang);
        }
        blurField(tcx, w, h, blurR);
        blurField(tcy, w, h, blurR);
        blurField(coh, w, h, 2);

        float[] cov = new float[n];
        // The grid dimensions round up, so a partial cell at the right or bottom edge still seeds.
        int gw = (w + cell - 1) / cell, gh = (h + cell - 1) / cell;
        boolean[] visited = new boolean[gw * gh];
        // Example: width 3 and length 40 give halfW 1.5, stepPx 1.5 and maxSteps 26. dabW is
        // (0.06+0.3*weight)*stepPx/2, so weight 1 gives 0.27.
        float halfW = Math.max(0.6f, width / 2f);
        float stepPx = Math.min(2f, Math.max(0.8f, halfW));
        int maxSteps = Math.max(8, (int) (length / stepPx));
        float dabStep = stepPx / 2f;
        float dabW = (0.06f + 0.3f * weight) * dabStep;

        for (int gridY = 0; gridY < gh; gridY++) {
            for (int gridX = 0; gridX < gw; gridX++) {
                // A cell already crossed by an earlier streamline seeds nothing, which thins
                // strokes to roughly one per cell.
                if (visited[gridY * gw + gridX]) continue;
                float seedX = gridX * cell + cell / 2f, seedY = gridY * cell + cell / 2f;
                // Each seed is traced twice from its cell centre, dirS -1 and +1, growing the line
                // both ways.
                for (int dirS = -1; dirS <= 1; dirS += 2) {
                    float px = seedX, py = seedY, lvx = 0, lvy = 0;
                    for (int step = 0; step < maxSteps; step++) {
                        int ix = (int) px, iy = (int) py;
                        if (ix < 0 || iy < 0 || ix >= w || iy >= h) break;
                        // The cell under the current point is marked visited, and the mins guard
                        // points on the last partial row or column.
                        visited[Math.min(gh - 1, iy / cell) * gw + Math.min(gw - 1, ix / cell)] = true;
                        // The bilinear base is clamped so that b00+w+1 stays inside the frame.
                        // This needs w and h of at least 2.
                        int x0 = Math.min(w - 2, Math.max(0, ix)), y0 = Math.min(h - 2, Math.max(0, iy));
                        float fx = clampFloat(px - x0, 0f, 1f), fy = clampFloat(py - y0, 0f, 1f);
                        int b00 = y0 * w + x0;
                        float invFx = 1f - fx, invFy = 1f - fy;
                        float vx = (tcx[b00] * invFx + tcx[b00 + 1] * fx) * invFy
                                 + (tcx[b00 + w] * invFx + tcx[b00 + w + 1] * fx) * fy;
                        float vy = (tcy[b00] * invFx + tcy[b00 + 1] * fx) * invFy
                                 + (tcy[b00 + w] * invFx + tcy[b00 + w + 1] * fx) * fy;
                        double mag = Math.sqrt(vx * vx + vy * vy);
                        // The trace stops where the smoothed field nearly cancels.
                        if (mag < 1e-4) break;
                        vx /= mag; vy /= mag;
                        // On the first step of the backward pass the heading is reversed, so the
                        // two passes leave the seed in opposite directions.
                        if (step == 0 && dirS < 0) { vx = -vx; vy = -vy; }
                        // The field's sign is arbitrary, so a vector pointing against the last
                        // heading is flipped, keeping the line from doubling back.
                        if (lvx * vx + lvy * vy < 0) { vx = -vx; vy = -vy; }
                        lvx = vx; lvy = vy;
                        float co = coh[iy * w + ix];
                        // Coherent regions lay darker dabs, from 0.3x to 1x of dabW.
                        float wgt = dabW * (0.3f + 0.7f * co);
                        int r = (int) Math.ceil(halfW);
                        for (int dy = -r; dy <= r; dy++) {
                            int yy = iy + dy;
                            if (yy < 0 || yy >= h) continue;
                            for (int dx = -r; dx <= r; dx++) {
                                int xx = ix + dx;
                                if (xx < 0 || xx >= w) continue;
                                // rr is the squared distance normalised by halfW^2. A dab adds 1x
                                // weight at its centre down to 0.3x at the rim, and coverage is
                                // capped at 1.
                                float rr = (dx * dx + dy * dy) / (halfW * halfW);
                                if (rr > 1f) continue;
                                int idx = yy * w + xx;
                                float nc = cov[idx] + (1f - 0.7f * rr) * wgt;
                                cov[idx] = nc > 1f ? 1f : nc;
                            }
                        }
                        px += vx * stepPx;
                        py += vy * stepPx;
                    }
                }
            }
        }

        // composite ink strokes
        int[] out = new int[n];
        // The hue ink is computed once, at saturation 0.75 and value 0.95.
        int tint = hsvToColor(hue, 0.75f, 0.95f);
        float lr = (tint >> 16) & 0xff, lg = (tint >> 8) & 0xff, lb = tint & 0xff;
        for (int i = 0; i < n; i++) {
            int p = src[i];
            // Coverage times opacity is the ink alpha. Pixels below 0.003 are copied unchanged.
            float a = cov[i] * opacity;
            if (a <= 0.003f) { out[i] = p; continue; }
            float r = (p >> 16) & 0xff, g = (p >> 8) & 0xff, b = p & 0xff;
            float dr, dg, db;
            switch (mode) {
                case INK_WHITE: dr = dg = db = 255f; break;
                // Tinted ink is the source pixel darkened to 22%.
                case INK_TINTED: { float sh = 0.22f; dr = r * sh; dg = g * sh; db = b * sh; break; }
                case INK_HUE: dr = lr; dg = lg; db = lb; break;
                default: dr = dg = db = 0f;                                  // black
            }
            // Each channel moves linearly toward the ink colour by the alpha.
            float outR = r + (dr - r) * a;
            float outG = g + (dg - g) * a;
            float outB = b + (db - b) * a;
            out[i] = (0xff << 24) | (clampToByte(outR) << 16) | (clampToByte(outG) << 8) | clampToByte(outB);
        }
        return out;
    }

    // === spin ==============================================================

    /**
     * Spin: each pixel averages up to 16 bilinear samples along an arc about
     * the centre; the arc length grows with radius and amount, and
     * direction (+1 or −1) picks the way it turns.  blend mixes the result over the original.
     */
    public static int[] spinArt(int[] src, int w, int h, float amount, float blend, int direction) {
        // The arc spans up to k radians, 1.5*pi (270 degrees) at amount 1. The centre is the
        // middle of the pixel grid. Near-zero amount or blend returns a copy.
        if (amount <= 0.001f || blend <= 0.001f) return src.clone();
        double k = amount * Math.PI * 1.5;
        double cx = (w - 1) / 2.0, cy = (h - 1) / 2.0;
        int[] out = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                double dx = x - cx, dy = y - cy;
                double rr = Math.hypot(dx, dy);
                double ang0 = Math.atan2(dy, dx);
                // about one tap per 3.5 px of arc, capped at 16
                int taps = 1 + (int) (rr * k / 3.5);
                // The tap count is the arc length rr*k divided by 3.5, plus 1. Example: amount 0.5
                // gives k ≈ 2.356, and at rr=20 the arc of 47.1 px gives 14 taps. At the exact
                // centre rr is 0, so one tap returns the pixel itself.
                if (taps < 1) taps = 1;
                if (taps > 16) taps = 16;
                float sr = 0, sg = 0, sb = 0;
                for (int t = 0; t < taps; t++) {
                    // Taps step backward from the pixel's own angle, and t = 0 samples the pixel
                    // itself. direction's sign sets which way the arc runs.
                    double ang = ang0 - direction * k * t / taps;
                    // Samples are bilinear and mirrored, so arcs reaching past the frame still
                    // read pixels inside it.
                    int p = sampleBilinearMirror(src, w, h, cx + rr * Math.cos(ang), cy + rr * Math.sin(ang));
                    sr += (p >> 16) & 0xff; sg += (p >> 8) & 0xff; sb += p & 0xff;
                }
                float avgR = sr / taps, avgG = sg / taps;
                float avgB = sb / taps;
                int spun = (0xff << 24) | (clampToByte(avgR) << 16)
                        | (clampToByte(avgG) << 8) | clampToByte(avgB);
                // blend mixes the averaged arc over the original. 1 shows only the spin.
                out[y * w + x] = lerpColor(src[y * w + x], spun, blend);
            }
        }
        return out;
    }

    static int sampleBilinearMirror(int[] src, int w, int h, double ox, double oy) {
        // floor, unlike a cast, rounds negative coordinates down, so fx and fy stay in [0, 1).
        int x = (int) Math.floor(ox), y = (int) Math.floor(oy);
        float fx = (float) (ox - x), fy = (float) (oy - y);
        // Neighbours are mirrored into the frame. Example ox=-0.25: x=-1 and fx=0.75, so x0=1 and
        // x1=0, giving 0.25*p[1] + 0.75*p[0].
        int x0 = mirrorEdge(x, w), y0 = mirrorEdge(y, h);
        int x1 = mirrorEdge(x + 1, w), y1 = mirrorEdge(y + 1, h);
        int p00 = src[y0 * w + x0], p10 = src[y0 * w + x1];
        int p01 = src[y1 * w + x0], p11 = src[y1 * w + x1];
        float topR = (1 - fx) * ((p00 >> 16) & 0xff) + fx * ((p10 >> 16) & 0xff);
        float topG = (1 - fx) * ((p00 >> 8) & 0xff) + fx * ((p10 >> 8) & 0xff);
        float topB = (1 - fx) * (p00 & 0xff) + fx * (p10 & 0xff);
        float outR = ((1 - fy) * topR + fy * ((1 - fx) * ((p01 >> 16) & 0xff) + fx * ((p11 >> 16) & 0xff)));
        float outG = ((1 - fy) * topG + fy * ((1 - fx) * ((p01 >> 8) & 0xff) + fx * ((p11 >> 8) & 0xff)));
        float outB = ((1 - fy) * topB + fy * ((1 - fx) * (p01 & 0xff) + fx * (p11 & 0xff)));
        return (0xff << 24) | (clampToByte(outR) << 16) | (clampToByte(outG) << 8) | clampToByte(outB);
    }

    // === toning · posterize · canvas ========================================

    public static final int ART_PALETTE_ORIGINAL = 0;
    /**
     * Palette codes index artPalettes and ART_PALETTE_NAMES. All three list five entries in the
     * same order.
     */
    public static final int ART_PALETTE_EMBER = 1;
    public static final int ART_PALETTE_GLACIER = 2;
    public static final int ART_PALETTE_ACID = 3;
    public static final int ART_PALETTE_NOIR = 4;
    public static final String[] ART_PALETTE_NAMES =
            {"Original", "Ember", "Glacier", "Acid", "Noir"};

    /** Palettes as stops from dark to light; index 0 keeps the original colours. */
    static int[][] artPalettes() {
        // A new array is built on each call. Row 0 is null, so paletteRemap rejects index 0 before
        // reading a row. Each other row has five stops from dark to light.
        return new int[][]{
                null,
                {0xFF140B06, 0xFF6E2A0C, 0xFFC85A1B, 0xFFF0A24A, 0xFFFAEBC8},
                {0xFF0A1626, 0xFF1D4E6B, 0xFF55A6C4, 0xFFBEE2EF, 0xFFF2FAFF},
                {0xFF0E2000, 0xFF3F7D00, 0xFFA5E10C, 0xFFE9FF47, 0xFFF6FFD2},
                {0xFF000000, 0xFF2B2B30, 0xFF6F6F78, 0xFFB8B8BE, 0xFFF4F4F6},
        };
    }

    /**
     * Cuts the image into tiles×tiles cells and reassembles them in an order
     * shuffled by seed, resampling each source cell to its destination.  With
     * flipTiles, a checkerboard of cells is mirrored horizontally and every
     * third cell vertically.
     */
    public static int[] tileShuffle(int[] src, int w, int h, int tiles, long seed, boolean flipTiles) {
        // Fewer than 2 tiles returns a copy.
        if (tiles < 2) return src.clone();
        int[] xs = new int[tiles + 1], ys = new int[tiles + 1];
        for (int k = 0; k <= tiles; k++) {
            // Integer boundaries let cell sizes differ by a pixel. Example: w=10 with 3 tiles
            // gives 0, 3, 6, 10. That is why each source cell is resampled to its destination size
            // below.
            xs[k] = k * w / tiles;
            ys[k] = k * h / tiles;
        }
        int cells = tiles * tiles;
        int[] order = new int[cells];
        for (int k = 0; k < cells; k++) order[k] = k;
        // A Fisher-Yates shuffle driven by java.util.Random, so the same seed always yields the
        // same order.
        Random random = new Random(seed);
        for (int k = cells - 1; k > 0; k--) {
            int j = random.nextInt(k + 1);
            int t = order[k];
            order[k] = order[j];
            order[j] = t;
        }
        int[] out = new int[w * h];
        // Destination cell k, in row-major order, takes source cell order[k].
        for (int k = 0; k < cells; k++) {
            int from = order[k];
            int dcx = k % tiles, dcy = k / tiles;
            int scx = from % tiles, scy = from / tiles;
            int dx0 = xs[dcx], dx1 = xs[dcx + 1], dy0 = ys[dcy], dy1 = ys[dcy + 1];
            int sx0 = xs[scx], sx1 = xs[scx + 1], sy0 = ys[scy], sy1 = ys[scy + 1];
            // The flip pattern depends only on the destination cell. Example with 3 tiles: cell
            // (0,0) flips vertically only, and (1,0) flips horizontally only.
            boolean flipX = flipTiles && (dcx + dcy) % 2 == 1;
            boolean flipY = flipTiles && (dcx * 2 + dcy) % 3 == 0;
            for (int y = dy0; y < dy1; y++) {
                for (int x = dx0; x < dx1; x++) {
                    // u and v run 0..1 across the destination cell (dividing by size-1, at least
                    // 1). They are then scaled to the source span and rounded, a nearest-neighbour
                    // resample that maps ends to ends. Example: destination width 4 from source
                    // width 3 gives offsets 0, 1, 1, 2.
                    float u = (float) (x - dx0) / Math.max(1, dx1 - dx0 - 1);
                    float v = (float) (y - dy0) / Math.max(1, dy1 - dy0 - 1);
                    if (flipX) u = 1f - u;
                    if (flipY) v = 1f - v;
                    int sx = sx0 + Math.round(u * (sx1 - sx0 - 1));
                    out[y * w + x] = src[(sy0 + Math.round(v * (sy1 - sy0 - 1))) * w + sx];
                }
            }
        }
        return out;
    }

    /** Maps each pixel's luma onto the stops of the chosen art palette. */
    public static int[] paletteRemap(int[] src, int w, int h, int palette) {
        int[][] palettes = artPalettes();
        // Out-of-range indices and ART_PALETTE_ORIGINAL return a copy.
        if (palette <= ART_PALETTE_ORIGINAL || palette >= palettes.length) return src.clone();
        int[] pal = palettes[palette];
        int n = w * h;
        int[] out = new int[n];
        for (int i = 0; i < n; i++) {
            // Luma is scaled to 0..stops-1. Example with 5 stops: luma 100 gives 1.57, a 57% blend
            // of stops 1 and 2. Luma 255 gives 4, which takes the last stop directly.
            float idx = luma(src[i]) / 255f * (pal.length - 1);
            int lo = (int) idx;
            if (lo >= pal.length - 1) out[i] = pal[pal.length - 1];
            else out[i] = lerpColor(pal[lo], pal[lo + 1], idx - lo);
        }
        return out;
    }

    /** Hue spin: rotate every pixel's hue by deg, preserving s/v. */
    public static int[] hueRotate(int[] src, int w, int h, float deg) {
        // Normalises into 0..360, including negative inputs. Rotations under half a degree return
        // a copy. Greys have saturation 0, so they are unaffected.
        deg = ((deg % 360f) + 360f) % 360f;
        if (deg < 0.5f) return src.clone();
        int[] out = new int[w * h];
        for (int i = 0; i < out.length; i++) {
            int p = src[i];
            float[] hsv = rgbToHsv((p >> 16) & 0xff, (p >> 8) & 0xff, p & 0xff);
            out[i] = hsvToColor(hsv[0] + deg, hsv[1], hsv[2]);
        }
        return out;
    }

    /** Posterize per channel to N levels. */
    public static int[] posterize(int[] src, int w, int h, int levels) {
        // Fewer than 2 levels returns a copy.
        if (levels < 2) return src.clone();
        int[] out = new int[w * h];
        float steps = levels - 1;
        for (int i = 0; i < out.length; i++) {
            int p = src[i];
            // Each channel snaps to the nearest of levels evenly spaced values. Example with 4
            // levels: 100 maps to 85 and 200 maps to 170.
            int r = Math.round(Math.round(((p >> 16) & 0xff) / 255f * steps) / steps * 255f);
            int g = Math.round(Math.round(((p >> 8) & 0xff) / 255f * steps) / steps * 255f);
            int b = Math.round(Math.round((p & 0xff) / 255f * steps) / steps * 255f);
            out[i] = (0xff << 24) | (r << 16) | (g << 8) | b;
        }
        return out;
    }

    /**
     * Edge-aware smoothing: blends toward a radius-3 box blur where the local
     * luma gradient is low, so contours survive.
     */
    public static int[] paintSmooth(int[] src, int w, int h, float amount) {
        // Near-zero amounts return a copy. The smoothing target is a 7x7 box blur.
        if (amount <= 0.001f) return src.clone();
        int[] blur = boxBlur(src, w, h, 3);
        int[] out = new int[w * h];
        for (int y = 0; y < h; y++) {
            int row = y * w;
            for (int x = 0; x < w; x++) {
                int i = row + x;
                // Border pixels use themselves as the missing neighbour, so the gradient there is
                // one-sided.
                int xm = x > 0 ? i - 1 : i, xp = x < w - 1 ? i + 1 : i;
                int ym = y > 0 ? i - w : i, yp = y < h - 1 ? i + w : i;
                float g = Math.abs(luma(src[xp]) - luma(src[xm]))
                        + Math.abs(luma(src[yp]) - luma(src[ym]));
                // A summed gradient of 90 or more stops smoothing. Example: g=45 gives edge 0.5,
                // halving the blend.
                float edge = clampFloat(g / 90f, 0f, 1f);
                out[i] = lerpColor(src[i], blur[i], amount * (1f - edge));
            }
        }
        return out;
    }

    /**
     * Canvas grain: additive hashed noise plus a faint wave pattern; amount
     * 0..1.  The field depends only on x and y, so results are repeatable.
     */
    public static int[] canvasGrain(int[] src, int w, int h, float amount) {
        // Near-zero amounts return a copy. At amount 1 the offset reaches up to about 16 levels.
        if (amount <= 0.001f) return src.clone();
        int[] out = new int[w * h];
        float strength = 16f * amount;
        for (int y = 0; y < h; y++) {
            int row = y * w;
            for (int x = 0; x < w; x++) {
                int i = row + x;
                long hh = hash2(x, y, 0x00C0FFAEL);
                // The hash gives a value in -1..0.999 in steps of 0.001. Its seed is fixed, so
                // every image gets the same noise field.
                float n = ((hh >>> 11) % 2000L) / 1000f - 1f;
                // Row stripes repeat about every 11.4 px, plus a slower diagonal term.
                float wave = (float) (0.6 * Math.sin(y * 0.55)
                        + 0.4 * Math.sin(x * 0.21 + y * 0.13));
                // The same offset goes to all three channels, so the grain is neutral grey.
                float g = (n * 0.7f + wave * 0.3f) * strength;
                int p = src[i];
                int r = clampToByte(((p >> 16) & 0xff) + g);
                int gr = clampToByte(((p >> 8) & 0xff) + g);
                int b = clampToByte((p & 0xff) + g);
                out[i] = (0xff << 24) | (r << 16) | (gr << 8) | b;
            }
        }
        return out;
    }

    /**
     * Vignette: darkens toward the corners with a smoothstep falloff starting
     * at 55% of the half-diagonal; amount 0..1.
     */
    public static int[] vignette(int[] src, int w, int h, float amount) {
        // Allocates the destination and defers to vignetteInto.
        if (amount <= 0.001f) return src.clone();
        int[] out = new int[w * h];
        vignetteInto(src, w, h, amount, out);
        return out;
    }

    /** Vignette into a caller-supplied destination of size {@code w*h}. */
    public static void vignetteInto(int[] src, int w, int h, float amount, int[] out) {
        int n = w * h;
        // Each pixel reads only src[i] before writing out[i], so src and out may be the same
        // array. out must hold w*h.
        if (amount <= 0.001f) { System.arraycopy(src, 0, out, 0, n); return; }
        float cx = (w - 1) / 2f, cy = (h - 1) / 2f;
        float maxR = (float) Math.sqrt(cx * cx + cy * cy);
        // Very small frames, such as 2x1 where the half-diagonal is 0.5, are copied unchanged.
        if (maxR < 1f) { System.arraycopy(src, 0, out, 0, n); return; }
        for (int y = 0; y < h; y++) {
            int row = y * w;
            for (int x = 0; x < w; x++) {
                int i = row + x;
                float dx = x - cx, dy = y - cy;
                float d = (float) Math.sqrt(dx * dx + dy * dy) / maxR;
                // t is 0 within 55% of the half-diagonal and reaches 1 at the corners. Example:
                // d=0.775 gives t=0.5, the smoothstep keeps 0.5, and f = 1 - 0.425*amount. At a
                // corner amount 1 leaves 15% brightness.
                float t = clampFloat((d - 0.55f) / 0.45f, 0f, 1f);
                t = t * t * (3f - 2f * t);                 // smoothstep
                float f = 1f - amount * t * 0.85f;
                int p = src[i];
                int r = clampToByte(((p >> 16) & 0xff) * f);
                int g = clampToByte(((p >> 8) & 0xff) * f);
                int b = clampToByte((p & 0xff) * f);
                out[i] = (0xff << 24) | (r << 16) | (g << 8) | b;
            }
        }
    }

    // === one-tap artify pipeline ===========================================

    /** Resulting image; px is the ARGB array of size w×h. */
    public static final class ArtifyResult {
        /**
         * w and h describe px, and the crop step can make them smaller than the input.
         */
        public final int[] px; public final int w, h;
        ArtifyResult(int[] p, int ww, int hh) { px = p; w = ww; h = hh; }
    }

    /**
     * Aspect crop.  aspect = w/h; ≤0 = no crop.  golden=true places the crop
     * with goldenOffset; false = centre crop.
     */
    public static ArtifyResult cropToAspect(int[] src, int w, int h, float aspect, boolean golden) {
        // A non-positive aspect returns a full-size copy.
        if (aspect <= 0) return new ArtifyResult(src.clone(), w, h);
        int cw, ch;
        // A wider source is cropped in width, a taller one in height. Example: 400x300 at aspect 1
        // gives a 300x300 crop with ox=50 and oy=0.
        if ((float) w / h > aspect) { cw = Math.round(h * aspect); ch = h; }
        else { ch = Math.round(w / aspect); cw = w; }
        // A crop that would not shrink either side returns a full copy.
        if (cw >= w && ch >= h) return new ArtifyResult(src.clone(), w, h);
        int ox = (w - cw) / 2, oy = (h - ch) / 2;
        if (golden) {
            int[] best = goldenOffset(src, w, h, cw, ch);
            // The golden offset is clamped so the window stays inside the frame.
            ox = Math.max(0, Math.min(w - cw, best[0]));
            oy = Math.max(0, Math.min(h - ch, best[1]));
        }
        int[] out = new int[cw * ch];
        for (int y = 0; y < ch; y++)
            System.arraycopy(src, (oy + y) * w + ox, out, y * cw, cw);
        return new ArtifyResult(out, cw, ch);
    }

    /** Slides the crop window over a coarse edge-density grid and keeps the
     *  position with the most detail, favouring centres near a
     *  rule-of-thirds point. */
    static int[] goldenOffset(int[] src, int w, int h, int cw, int ch) {
        // coarse luma edge-density grid (144 cells on the long side)
        int gs = 144;
        // The long side gets 144 cells and the short side scales, at least 1. Example: 400x300
        // gives a 144x108 grid.
        int gw = w >= h ? gs : Math.max(1, Math.round(gs * (float) w / h));
        int gh = w >= h ? Math.max(1, Math.round(gs * (float) h / w)) : gs;
        float[] l = new float[gw * gh];
        for (int y = 0; y < gh; y++)
            for (int x = 0; x < gw; x++)
                l[y * gw + x] = luma(src[(y * h / gh) * w + (x * w / gw)]);
        float[] edge = new float[gw * gh];
        // The edge strength is a central difference on interior cells only, so border cells score
        // 0.
        for (int y = 1; y < gh - 1; y++)
            for (int x = 1; x < gw - 1; x++) {
                int i = y * gw + x;
                edge[i] = Math.abs(l[i + 1] - l[i - 1]) + Math.abs(l[i + gw] - l[i - gw]);
            }
        // The crop window is converted into grid cells. Example: a 300x300 crop of 400x300 is
        // 108x108 cells.
        int cgw = Math.max(1, Math.round(cw / (float) w * gw));
        int cgh = Math.max(1, Math.round(ch / (float) h * gh));
        float tx2 = gw * 2f / 3f, ty1 = gh / 3f, ty2 = gh * 2f / 3f, tx1 = gw / 3f;
        float diag = (float) Math.hypot(gw, gh);
        float best = -1; int bx = 0, by = 0;
        // stride the window grid for speed; thirds-proximity weights the score
        int step = 3;
        // Window origins step by 3 cells, and the detail average samples every other cell.
        for (int oy = 0; oy <= gh - cgh; oy += step)
            for (int ox = 0; ox <= gw - cgw; ox += step) {
                float s = 0; int n = 0;
                for (int y = oy; y < oy + cgh; y += 2)
                    for (int x = ox; x < ox + cgw; x += 2) { s += edge[y * gw + x]; n++; }
                s /= Math.max(1, n);
                float ccx = ox + cgw / 2f, ccy = oy + cgh / 2f;
                float d = diag;
                for (float gx : new float[]{tx1, tx2})
                    for (float gy : new float[]{ty1, ty2})
                        d = Math.min(d, (float) Math.hypot(ccx - gx, ccy - gy));
                // The multiplier runs from 1.25 with the centre on a thirds point down to 0.75 at
                // a full diagonal away. The strict > keeps the first of equal scores. best starts
                // at -1, so the first window is always taken even with zero detail.
                float scored = s * (1.25f - d * 0.5f / diag);
                if (scored > best) { best = scored; bx = ox; by = oy; }
            }
        // Grid offsets are scaled back to pixels. cropToAspect clamps them afterwards.
        return new int[]{Math.round(bx / (float) gw * w), Math.round(by / (float) gh * h)};
    }

    /**
     * One-tap artify chain.  Stage order: crop → tile shuffle → palette
     * remap → hue → posterize → optional paintSmooth → canvasGrain →
     * vignette.
     */
    public static ArtifyResult artify(int[] src, int w, int h,
            int tileCols, long seed, boolean flipTiles,
            int palette, float hue, int levels,
            float aspect, boolean golden,
            boolean smooth, float smoothAmt, float grain, float vignette) {
        // Cropping runs first, so every later stage uses the cropped cw and ch. Each stage returns
        // a new array, and stages given neutral settings return copies.
        ArtifyResult c = cropToAspect(src, w, h, aspect, golden);
        int[] px = c.px;
        int cw = c.w, ch = c.h;

        // flipTiles switches on the per-cell flips.
        px = tileShuffle(px, cw, ch, tileCols, seed, flipTiles);
        px = paletteRemap(px, cw, ch, palette);
        px = hueRotate(px, cw, ch, hue);
        px = posterize(px, cw, ch, levels);
        if (smooth) px = paintSmooth(px, cw, ch, smoothAmt);
        px = canvasGrain(px, cw, ch, grain);
        px = vignette(px, cw, ch, vignette);

        return new ArtifyResult(px, cw, ch);
    }

    // === Wildcraft: web pack ================================================

    public static final String[] WILDCRAFT_CATEGORIES = {"Webs", "Nests", "Hides", "Feathers"};

    /**
     * Web kinds for wildcraftWeb, in the same order as WEB_NAMES. Out-of-range kinds are clamped
     * to 0..3.
     */
    public static final int WEB_ORB = 0;
    public static final int WEB_FUNNEL = 1;
    public static final int WEB_SHEET = 2;
    public static final int WEB_COBWEB = 3;
    public static final String[] WEB_NAMES = {"Orb", "Funnel", "Sheet", "Cobweb"};

    /**
     * Returns 0..0.999 in steps of 0.001. The >>> keeps the modulo non-negative.
     */
    static float hash01(long x, long y, long seed) {
        return ((hash2(x, y, seed) >>> 11) % 1000L) / 1000f;
    }

    /**
     * Value noise: hashed lattice corners are blended with smoothstep weights, written out as an
     * expanded bilinear form. At integer points it returns the corner hash, and results stay in
     * 0..0.999.
     */
    static float valueNoise(float x, float y, long seed) {
        int xi = (int) Math.floor(x), yi = (int) Math.floor(y);
        float tx = x - xi, ty = y - yi;
        float sx = tx * tx * (3 - 2 * tx), sy = ty * ty * (3 - 2 * ty);
        float a = hash01(xi, yi, seed), b = hash01(xi + 1, yi, seed);
        float c = hash01(xi, yi + 1, seed), d = hash01(xi + 1, yi + 1, seed);
        // Example: at tx=0.5 the smoothstep weight is 0.5, so that axis blends the corners
        // equally.
        return a + (b - a) * sx + (c - a) * sy + (a - b - c + d) * sx * sy;
    }

    /** Alpha-blends a soft disc of colour c onto px. */
    static void stampInk(int[] px, int w, int h, float cx, float cy,
                         float r, int c, float alpha) {
        // Writes into px in place. Near-zero alpha and radii under 0.4 draw nothing.
        if (alpha <= 0.001f || r < 0.4f) return;
        int r0 = (int) Math.ceil(r);
        int x0 = Math.max(0, (int) (cx - r0)), x1 = Math.min(w - 1, (int) (cx + r0));
        int y0 = Math.max(0, (int) (cy - r0)), y1 = Math.min(h - 1, (int) (cy + r0));
        for (int y = y0; y <= y1; y++) {
            for (int x = x0; x <= x1; x++) {
                float dx = x - cx, dy = y - cy;
                float rr = (dx * dx + dy * dy) / (r * r);
                if (rr > 1f) continue;
                int i = y * w + x;
                // Alpha is full at the centre and drops to 60% at the rim.
                px[i] = lerpColor(px[i], c, alpha * (1f - rr * 0.4f));
            }
        }
    }

    /** Line drawn as disc stamps every 0.75 px. */
    static void drawThread(int[] px, int w, int h, float x0, float y0,
                           float x1, float y1, float weight, int c, float alpha) {
        // Stamps fall every 0.75 px, and there are at least two, so a zero-length line still
        // leaves a dot. Overlapping stamps compound, so a thread ends more opaque than one stamp's
        // alpha.
        float dx = x1 - x0, dy = y1 - y0;
        int n = Math.max(1, (int) ((float) Math.hypot(dx, dy) / 0.75f));
        float r = Math.max(0.5f, weight / 2f);
        for (int i = 0; i <= n; i++) {
            float t = i / (float) n;
            stampInk(px, w, h, x0 + dx * t, y0 + dy * t, r, c, alpha);
        }
    }

    /** Elliptical arc stroke by stamping along (cx,cy,rx,ry) from a0 to a1. */
    static void drawArc(int[] px, int w, int h, float cx, float cy, float rx,
                        float ry, double a0, double a1, float weight, int c,
                        float alpha) {
        // The angle step of 1/span spaces stamps about 1 px apart along the larger radius. Spans
        // under 1 px, or a0 > a1, draw nothing.
        double span = Math.max(rx, ry);
        if (span < 1) return;
        double step = 1.0 / span;
        float r = Math.max(0.5f, weight / 2f);
        for (double a = a0; a <= a1; a += step)
            stampInk(px, w, h, cx + (float) Math.cos(a) * rx,
                    cy + (float) Math.sin(a) * ry, r, c, alpha);
    }

    /**
     * Samples a four-colour palette around (cx, cy): the tapped colour, one
     * to the right, one below, and a darkened copy of the tapped colour.
     */
    public static int[] samplePalette(int[] px, int w, int h, int cx, int cy) {
        // Neighbour offsets are at least 8 px or a twelfth of the shorter side; 600x480 gives 40.
        // All coordinates are clamped, so taps near an edge fall back onto the edge.
        int r = Math.max(8, Math.min(w, h) / 12);
        int tapped = px[Math.max(0, Math.min(h - 1, cy)) * w + Math.max(0, Math.min(w - 1, cx))];
        int accent = px[Math.max(0, Math.min(h - 1, cy)) * w + Math.max(0, Math.min(w - 1, cx + r))];
        return new int[]{tapped, accent, px[Math.max(0, Math.min(h - 1, cy + r)) * w + Math.max(0, Math.min(w - 1, cx))], lerpColor(tapped, 0xFF000000, 0.45f)};
    }

    /**
     * Palette from the frame average: the average itself, then variants
     * lerped toward white (30%), black (35%) and white (60%).
     */
    public static int[] averagePalette(int[] px, int w, int h) {
        int total = w * h;
        long r = 0, g = 0, b = 0;
        // The stride keeps the sample near 4096 pixels. Example: 1,000,000 pixels gives stride
        // 244, about 4099 samples.
        int step = Math.max(1, total / 4096);
        int n = 0;
        for (int i = 0; i < total; i += step) {
            int p = px[i];
            r += (p >> 16) & 0xff; g += (p >> 8) & 0xff; b += p & 0xff; n++;
        }
        // n is 0 only for an empty frame. It is forced to 1 to avoid dividing by zero.
        if (n == 0) n = 1;
        float count = n;
        int avg = 0xFF000000 | (clampToByte(r / count) << 16) | (clampToByte(g / count) << 8) | clampToByte(b / count);
        int light = lerpColor(avg, 0xFFFFFFFF, 0.30f);
        int shade = lerpColor(avg, 0xFF000000, 0.35f);
        int accent = lerpColor(avg, 0xFFFFFFFF, 0.60f);
        return new int[]{avg, light, shade, accent};
    }

    /**
     * Web generator: draws an orb, funnel, sheet or cobweb in colour ink
     * over the pixels, centred on (cx, cy), with optional white dew drops.
     */
    public static int[] wildcraftWeb(int[] px, int w, int h, int kind,
            int cx, int cy, int radials, int spirals, float sag,
            boolean dewdrops, int ink, float strength) {
        // Draws on a copy, so px is untouched. Near-zero strength returns the copy unchanged.
        int[] out = px.clone();
        if (strength <= 0.001f) return out;

        // Parameters are clamped into working ranges. sag doubles as the thread weight, the web
        // spans 42% of the shorter side, and threads use 92% of strength as alpha.
        kind = kind < 0 ? 0 : (kind > 3 ? 3 : kind);
        radials = Math.max(4, Math.min(32, radials));
        spirals = Math.max(2, Math.min(14, spirals));
        sag = clampFloat(sag, 0.5f, 6f);
        float webR = Math.min(w, h) * 0.42f;
        float weight = Math.max(0.5f, sag);
        float a = strength * 0.92f;
        if (kind == WEB_ORB) {
            // radials
            for (int i = 0; i < radials; i++) {
                // Radials are evenly spaced from the centre to the web radius.
                double ang = 2.0 * Math.PI * i / radials;
                drawThread(out, w, h, cx, cy, cx + (float) Math.cos(ang) * webR,
                        cy + (float) Math.sin(ang) * webR, weight, ink, a);
            }
            // capture spiral: Archimedean, drawn as segments
            double tMax = 2 * Math.PI * spirals;
            // The capture spiral turns spirals times, its radius growing linearly from 14% to 100%
            // of webR. It is drawn as short chords with a parameter step of 1/max(8, webR/2)
            // radians, 0.01 for webR 200.
            double innerR = webR * 0.14f;
            double prevT = 0, prevRad = innerR;
            for (double t = 0.1; t <= tMax; t += 1.0 / Math.max(8, webR * 0.5)) {
                double rad = innerR + (webR - innerR) * (t / tMax);
                drawThread(out, w, h, cx + (float) (Math.cos(prevT) * prevRad),
                        cy + (float) (Math.sin(prevT) * prevRad),
                        cx + (float) (Math.cos(t) * rad), cy + (float) (Math.sin(t) * rad),
                        weight * 0.85f, ink, a);
                prevT = t; prevRad = rad;
            }
            if (dewdrops) {
                // Dew-drop positions come from fixed-seed hashes, so the same radials count always
                // puts them in the same places, two per radial.
                for (int i = 0; i < radials * 2; i++) {
                    double ang = hash01(i, 3, 0x5EB1L) * 2.0 * Math.PI;
                    double rad = innerR + (webR - innerR) * hash01(i, 7, 0x5EB2L);
                    stampInk(out, w, h, cx + (float) (Math.cos(ang) * rad),
                            cy + (float) (Math.sin(ang) * rad),
                            Math.max(1f, weight * 0.9f), 0xFFFFFFFF, strength * 0.9f);
                }
            }
        } else if (kind == WEB_FUNNEL) {
            // tapered sheet with walls converging on an offset anchor
            float ax = cx + webR * 0.22f;
            // The funnel anchor sits right of and below the centre. Walls from each row converge
            // on it.
            float ay = cy + webR * 0.12f;
            // spirals+1 rows span webR vertically, their half-width shrinking to 45% at the
            // bottom. Each row wobbles ±3 px and is drawn in 4 px steps.
            for (int k = 0; k <= spirals; k++) {
                float u = k / (float) spirals;
                float y = cy - webR * 0.5f + u * webR;
                float half = webR * (1f - u * 0.55f);
                float prevX = cx - half, prevY = y;
                for (float s = cx - half; s <= cx + half; s += 4f) {
                    float sy = y + (float) Math.sin(s * 0.05f + k * 1.3f) * 3f;
                    drawThread(out, w, h, prevX, prevY, s, sy, weight, ink, a);
                    prevX = s; prevY = sy;
                }
                // tube walls converge toward the anchor
                drawThread(out, w, h, cx - half, y, ax, ay, weight, ink, a * 0.8f);
                drawThread(out, w, h, cx + half, y, ax, ay, weight, ink, a * 0.8f);
            }
            // A dark blob marks the funnel's retreat at the anchor.
            stampInk(out, w, h, ax, ay, Math.max(4f, webR * 0.14f),
                    0xFF101010, strength * 0.9f);
            if (dewdrops) {
                // Twelve drops, scattered over a webR square by fixed hashes.
                for (int i = 0; i < 12; i++) {
                    stampInk(out, w, h,
                            cx - webR * 0.5f + hash01(i, 11, 0x5EB3L) * webR,
                            cy - webR * 0.5f + hash01(i, 13, 0x5EB3L) * webR,
                            Math.max(1f, weight * 0.9f), 0xFFFFFFFF, strength * 0.9f);
                }
            }
        } else if (kind == WEB_SHEET) {
            // wavy horizontal threads crossed by straight vertical ones
            for (int k = 0; k <= spirals; k++) {
                // spirals+1 wavy rows spread over 70% of webR, wobbling ±4 px. Then radials+1
                // straight verticals cross them at lower alpha.
                float y = cy - webR * 0.35f + webR * 0.7f / spirals * k;
                float prevX = cx - webR, prevY = y;
                for (float s = cx - webR; s <= cx + webR; s += 4f) {
                    float sy = y + (float) Math.sin(s * 0.04f + k * 1.7f) * 4f;
                    drawThread(out, w, h, prevX, prevY, s, sy, weight, ink, a);
                    prevX = s; prevY = sy;
                }
            }
            for (int k = 0; k <= radials; k++) {
                float x = cx - webR + (2f * webR / radials) * k;
                drawThread(out, w, h, x, cy - webR * 0.55f, x, cy + webR * 0.35f,
                        weight * 0.8f, ink, a * 0.7f);
            }
            if (dewdrops) {
                // Fourteen drops over the sheet area.
                for (int i = 0; i < 14; i++) {
                    stampInk(out, w, h,
                            cx - webR + hash01(i, 17, 0x5EB4L) * webR * 2f,
                            cy - webR * 0.35f + hash01(i, 19, 0x5EB4L) * webR * 0.7f,
                            Math.max(1f, weight * 0.9f), 0xFFFFFFFF, strength * 0.9f);
                }
            }
        } else {
            // cobweb tangle: hashed anchors, each linked to its two nearest neighbours
            float[] ax = new float[26], ay = new float[26];
            // Twenty-six anchors at hashed angles and at 15%..100% of webR, the same for every
            // call with the same centre and size.
            for (int i = 0; i < ax.length; i++) {
                double ang = hash01(i, 23, 0x5EB5L) * 2.0 * Math.PI;
                double rad = webR * (0.15 + 0.85 * hash01(i, 29, 0x5EB5L));
                ax[i] = cx + (float) (Math.cos(ang) * rad);
                ay[i] = cy + (float) (Math.sin(ang) * rad);
            }
            for (int i = 0; i < ax.length; i++) {
                // Pass 0 finds the nearest anchor. Pass 1 excludes that one, giving the second
                // nearest.
                for (int pass = 0; pass < 2; pass++) {
                    float bd = Float.MAX_VALUE; int bi = -1;
                    for (int j = 0; j < ax.length; j++) {
                        if (j == i || pass == 1 && j == nearest(ax, ay, i, -1)) continue;
                        float d = (ax[j] - ax[i]) * (ax[j] - ax[i])
                                + (ay[j] - ay[i]) * (ay[j] - ay[i]);
                        if (d < bd) { bd = d; bi = j; }
                    }
                    // A link is drawn only toward a higher-indexed neighbour, so mutual neighbours
                    // are joined once.
                    if (bi < 0 || bi < i) continue;
                    float sx = (ax[i] + ax[bi]) / 2f;
                    // The midpoint drops by up to 5% of webR, so each link is drawn as two
                    // segments that sag.
                    float sy = (ay[i] + ay[bi]) / 2f + webR * 0.05f * hash01(i, bi, 0x5EB6L);
                    drawThread(out, w, h, ax[i], ay[i], sx, sy, weight * 0.9f, ink, a);
                    drawThread(out, w, h, sx, sy, ax[bi], ay[bi], weight * 0.9f, ink, a);
                }
            }
            if (dewdrops) {
                // Drops sit on the first ten anchors.
                for (int i = 0; i < 10; i++) {
                    stampInk(out, w, h, ax[i], ay[i], Math.max(1f, weight * 0.9f),
                            0xFFFFFFFF, strength * 0.9f);
                }
            }
        }
        return out;
    }

    /**
     * Returns -1 when no other point is eligible. Ties keep the lowest index, since only strictly
     * closer points replace it.
     */
    static int nearest(float[] ax, float[] ay, int i, int skip) {
        int bi = -1; float bd = Float.MAX_VALUE;
        for (int j = 0; j < ax.length; j++) {
            if (j == i || j == skip) continue;
            float d = (ax[j] - ax[i]) * (ax[j] - ax[i]) + (ay[j] - ay[i]) * (ay[j] - ay[i]);
            if (d < bd) { bd = d; bi = j; }
        }
        return bi;
    }

    // === Wildcraft: nest pack ===============================================

    public static final int NEST_CUP = 0;
    /**
     * Nest kinds for wildcraftNest, in the same order as NEST_NAMES. Out-of-range kinds are
     * clamped to 0..3.
     */
    public static final int NEST_DOME = 1;
    public static final int NEST_PLATFORM = 2;
    public static final int NEST_POUCH = 3;
    public static final String[] NEST_NAMES =
            {"Cup", "Dome", "Platform", "Hanging pouch"};

    /** Fibre colours for nest palettes 0..2. */
    static int[] nestPalette(int idx) {
        // Four fibre colours per palette. Any index other than 1 or 2 gets the brown set.
        if (idx == 1) return new int[]{0xFF7A8A3A, 0xFF5A6A28, 0xFF9AA84E, 0xFF3F4A1E};
        if (idx == 2) return new int[]{0xFF6A7A5A, 0xFF4A5A44, 0xFF8A9A72, 0xFF3A4436};
        return new int[]{0xFF6B4A2A, 0xFF8A5A30, 0xFF4A3018, 0xFFA67C52};
    }

    /**
     * Nest generator: a woven elliptical nest drawn over the pixels around
     * (cx, cy).  kind 0 cup / 1 dome / 2 platform / 3 hanging pouch; scale
     * 0..1 height; weave 2..14 fibre width; density 0..1 fibre count;
     * palette 0..2; bgBlend 0..1 mixes blurred background into the fibres.
     */
    public static int[] wildcraftNest(int[] px, int w, int h, int kindIn, int cx, int cy,
            float scale, float weave, float density, int palette, float bgBlend) {
        // Draws on a copy, with all inputs clamped first.
        int[] out = px.clone();
        int kind = kindIn < 0 ? 0 : (kindIn > 3 ? 3 : kindIn);
        scale = clampFloat(scale, 0f, 1f);
        float fibreW = clampFloat(weave, 2f, 14f);
        density = clampFloat(density, 0f, 1f);
        float bedMix = clampFloat(bgBlend, 0f, 1f);
        int[] pal = nestPalette(Math.max(0, Math.min(2, palette)));
        // Example: 800x600 at scale 1 gives rx 180 and ry 162. Platforms flatten ry to 45%, and
        // pouches are 25% taller and 20% narrower.
        float rx = Math.min(w, h) * 0.3f;
        float ry = (0.45f + 0.45f * scale) * rx;
        if (kind == NEST_PLATFORM) ry *= 0.45f;
        if (kind == NEST_POUCH) { ry *= 1.25f; rx *= 0.8f; }
        float top = cy - ry; float bottom = cy + ry;                 // top/bottom of the ellipse

        // blurred background mixed into the fibres
        int[] bed = bedMix > 0.001f ? boxBlur(px, w, h, 3) : null;
        // grainTile is read as a 128×128 tile; every lookup wraps both coordinates with
        // ((v % 128) + 128) % 128 so negative positions stay in range.
        float[] grainTile = Grain.generate(11, 0, 128, 0x9E57L);
        // Fibre count runs from 12 to 84; density 0.5 gives 48.
        int rings = 12 + (int) (density * 72);
        // Ring alpha falls from 0.78 to 0.43 as bgBlend rises, so more of the underlying pixels
        // show through the rings.
        float ringAlpha = 0.78f - bedMix * 0.35f;
        // (a) elliptical fibre rings, alpha-over
        for (int i = 0; i < rings / 2; i++) {
            // rings/2 rings sit at 90%..100% of the radius, cycling palette colours.
            float t = 0.9f + 0.1f * ((float) i / Math.max(1, rings / 2 - 1));
            float rxi = rx * t, ryi = t * ry;
            int color = pal[i % pal.length];
            // With y pointing down, angles pi..2pi have sin <= 0, so non-dome rings cover only the
            // part at or above cy.
            double a0 = kind == NEST_DOME ? 0 : Math.PI;          // dome: full ring, others: upper half
            double a1 = 2 * Math.PI;
            // The angle step is about 1 px along the larger radius.
            for (double ang = a0; ang <= a1; ang += 1.0 / Math.max(1.0, Math.max(rxi, ryi))) {
                float xx = cx + (float) Math.cos(ang) * rxi;
                float yy = cy + (float) Math.sin(ang) * ryi;
                int ix = (int) xx, iy = (int) yy;
                // Grain is read from the wrapped tile at the stamp's pixel and varies the stamp
                // alpha.
                float grain = grainTile[(iy % 128 + 128) % 128 * 128 + (ix % 128 + 128) % 128];
                // Each fibre moves up to half of bgBlend toward the blurred background at its own
                // clamped pixel.
                int fibreColor = bed != null ? lerpColor(color,
                        bed[Math.max(0, Math.min(h - 1, iy)) * w
                        + Math.max(0, Math.min(w - 1, ix))], bedMix * 0.5f) : color;
                // Fibre weight is at least 2, so the stamp radius runs 0.8..5.6 px.
                stampInk(out, w, h, xx, yy, Math.max(0.5f, fibreW / 2f) * 0.8f,
                        fibreColor, ringAlpha * (0.55f + 0.45f * grain));
            }
        }

        // (c) body: darken the ellipse, more toward the bottom
        for (int yy = Math.max(0, (int) top); yy <= Math.min(h - 1, (int) bottom); yy++) {
            // Scans the ellipse's bounding box clipped to the frame, skipping pixels outside the
            // ellipse.
            for (int xx = Math.max(0, (int) (cx - rx)); xx <= Math.min(w - 1, (int) (cx + rx)); xx++) {
                float dx = (xx - cx) / rx;
                float dy = (yy - cy) / ry;
                if (dx * dx + dy * dy > 1f) continue;
                if (kind == NEST_DOME) {
                    // The dome keeps an undarkened elliptical entrance right of the centre and
                    // slightly below it, 0.28rx by 0.32ry.
                    float hx = (xx - (cx + rx * 0.35f)) / (0.28f * rx);
                    float hy = (yy - (cy + 0.15f * ry)) / (0.32f * ry);
                    if (hx * hx + hy * hy <= 1f) continue;   // entrance hole
                }
                // Darkening is 14% at and above the centre line, growing to 44% at the bottom.
                float hgt = clampFloat((yy - cy) / Math.max(1f, ry), 0f, 1f);
                int idx = yy * w + xx;
                out[idx] = lerpColor(out[idx], 0xFF1A120A,
                        (0.14f + 0.30f * hgt));
            }
        }
        // (d) wavy horizontal fibres bowed above or below the centre line
        for (int i = 0; i < rings; i++) {
            // Row positions run evenly from top to bottom. yy sets only the start point and which
            // side of cy the bow falls on. The traced y comes from cy, a 0.35ry bow that peaks
            // mid-width, and a ±2 px wiggle.
            float yy = top + (float) i / Math.max(1, rings - 1) * 2f * ry;
            int color = pal[(i * 2 + 1) % pal.length];
            float prevX = cx - rx, prevY = yy;
            for (float xx = cx - rx; xx <= cx + rx; xx += 3f) {
                float u = (xx - cx) / rx;
                float hh = (float) Math.sqrt(Math.max(0f, 1f - u * u));
                if (yy < cy) hh = -hh;
                float cyy = hh * ry * 0.35f + cy
                        + 2f * (float) Math.sin(xx * 0.09f + i * 1.7f);
                float grain = grainTile[((int) cyy % 128 + 128) % 128 * 128
                        + ((int) xx % 128 + 128) % 128];
                drawThread(out, w, h, prevX, prevY, xx, cyy, Math.max(0.6f, fibreW * 0.45f),
                        color, 0.45f + 0.4f * grain);
                prevX = xx; prevY = cyy;
            }
        }
        // (e) hanging pouch: threads rising above the nest
        if (kind == NEST_POUCH) {
            // rings/2 threads spread across 90% of the width. Each rises from 0.8ry to 1.9ry above
            // the centre, leaning ±3 px in turn.
            for (int i = 0; i < rings / 2; i++) {
                float xx = cx - rx * 0.45f + i * (rx * 0.9f / Math.max(1, rings / 2 - 1));
                drawThread(out, w, h, xx, cy - ry * 0.8f,
                        xx + ((i % 2 == 0) ? 3f : -3f), cy - 1.9f * ry,
                        Math.max(0.6f, fibreW * 0.45f), pal[i % pal.length], 0.75f);
            }
        }
        // (f) platform: straight threads across the top
        if (kind == NEST_PLATFORM) {
            // rings/3 straight threads span the full width within the top 30% of ry.
            for (int i = 0; i < rings / 3; i++) {
                float yy = top + i * (ry * 0.3f / Math.max(1, rings / 3 - 1));
                drawThread(out, w, h, cx - rx, yy, cx + rx, yy,
                        Math.max(0.6f, fibreW * 0.5f), pal[i % pal.length], 0.8f);
            }
        }
        // Rim arcs last so they sit over the woven layers.
        for (int i = 0; i < rings / 2; i++) {
            // Arcs at 96%..104% of the radius run over angles 0..pi, which with y down is the
            // lower half, at full fibre weight.
            float t = 0.96f + 0.08f * (i / (float) Math.max(1, rings / 2 - 1));
            drawArc(out, w, h, cx, cy, rx * t, ry * t, 0, Math.PI,
                    fibreW, pal[(i + 1) % pal.length], 0.95f);
        }
        return out;
    }

    // === Wildcraft: hide pack ===============================================

    public static final int HIDE_BLOTCH = 0;
    /**
     * Hide pattern codes for hideCell, in the same order as HIDE_NAMES. Out-of-range codes are
     * clamped to 0..3.
     */
    public static final int HIDE_SPOTS = 1;
    public static final int HIDE_STRIPES = 2;
    public static final int HIDE_BARK = 3;
    public static final String[] HIDE_NAMES =
            {"Blotch", "Spots", "Stripes", "Bark"};

    /**
     * Palette index 0..3 for the hide pattern at (x, y).  pat 0 blotch /
     * 1 spots / 2 stripes / 3 bark; diameter in px (at least 6).
     */
    static int hideCell(int pat, float x, float y, float diameter, long seed) {
        // Diameters below 6 px are raised to 6, so cells never collapse.
        float dm = Math.max(6f, diameter);
        if (pat == HIDE_SPOTS) {
            // one jittered spot per cell: core, ring, background
            float cell = dm * 2.2f;
            // One spot per 2.2*dm cell, its centre jittered within the middle 60% of the cell.
            // Example: dm 10 gives 22 px cells, a core of radius 5.7 px and a ring out to 9.7 px.
            int gx = (int) Math.floor(x / cell), gy = (int) Math.floor(y / cell);
            float jx = gx + 0.2f + 0.6f * hash01(gx, gy, seed);
            float jy = gy + 0.2f + 0.6f * hash01(gx, gy, seed + 31L);
            float d = (float) Math.hypot(x - jx * cell, y - jy * cell) / cell;
            if (d < 0.26f) return 1;    // spot core
            if (d < 0.44f) return 2;    // ring
            return 0;                   // background
        }
        if (pat == HIDE_STRIPES) {
            float cell = dm * 3f;
            // The diagonal sine has a wavelength of about dm. Noise warps its phase by up to 2.2
            // radians, and the ±0.55 thresholds split it into three bands.
            float s = (float) Math.sin((0.86f * x + 0.5f * y) / dm * 2f * Math.PI
                    + valueNoise(x / cell, y / cell, seed) * 2.2f);
            if (s > 0.55f) return 2;     // stripe
            if (s < -0.55f) return 1;    // opposite band
            return 0;
        }
        if (pat == HIDE_BARK) {
            // Noise cells 0.5dm wide and 4dm tall stretch the pattern vertically. Seams come from
            // a warped sine across x and take priority over the noise bands.
            float cw = dm * 0.5f, ch = dm * 4f;
            float n = valueNoise(x / cw, y / ch, seed);
            float seam = (float) Math.sin((x / dm) * 2f * Math.PI + n * 4f);
            if (seam > 0.6f) return 3;   // bark seam
            if (n > 0.62f) return 2;
            if (n < 0.38f) return 1;
            return 0;
        }
        // blotch
        float v = valueNoise(x / dm, y / dm, seed) * 0.6f
                + valueNoise(x / (dm * 2.7f), y / (dm * 2.7f), seed + 7L) * 0.4f;
        // Two octaves (weights 0.6 and 0.4, scales dm and 2.7dm) are quantised into four palette
        // indices at 0.35, 0.55 and 0.75.
        if (v < 0.35f) return 0;
        if (v < 0.55f) return 1;
        if (v < 0.75f) return 2;
        return 3;
    }

    /**
     * Hide generator: paints a hide pattern from a 4-colour palette over the
     * masked pixels (null mask = whole frame).  Without a 4-colour palette
     * the frame's average palette is used.
     */
    public static int[] wildcraftHide(int[] px, int w, int h, float[] mask,
            int pat, float diameter, int[] palette, float strength) {
        // Draws on a copy, and near-zero strength returns it unchanged.
        int[] out = px.clone();
        if (strength <= 0.001f) return out;
        pat = pat < 0 ? 0 : (pat > 3 ? 3 : pat);
        // A missing or short palette is replaced by the frame's average palette.
        if (palette == null || palette.length < 4) palette = averagePalette(px, w, h);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int i = y * w + x;
                float m = mask == null ? 1f : mask[i];
                if (m <= 0.001f) continue;
                // The seed is fixed, so a given pattern and diameter always paint the same layout.
                int cell = hideCell(pat, x, y, diameter, 0x41DE1L);
                out[i] = lerpColor(px[i], palette[cell % palette.length], strength * m);
            }
        }
        return out;
    }

    // === Wildcraft: feather pack ============================================

    public static final int FEATHER_OWL_BARK = 0;
    /**
     * Feather shape codes, in the same order as FEATHER_NAMES. Out-of-range shapes are clamped to
     * 0..2.
     */
    public static final int FEATHER_BARRED = 1;
    public static final int FEATHER_MOTTLED = 2;
    public static final String[] FEATHER_NAMES =
            {"Owl bark", "Barred", "Mottled"};

    /**
     * Feather generator: rows of offset feather shapes patterned from a
     * 4-colour palette over the masked pixels (null mask = whole frame).
     * shape 0 owl-bark / 1 barred / 2 mottled; diameter sets the feather size.
     */
    public static int[] wildcraftFeather(int[] px, int w, int h, float[] mask,
            int shape, float diameter, int[] palette, float strength) {
        // Draws on a copy with the same palette fallback as wildcraftHide.
        int[] out = px.clone();
        if (strength <= 0.001f) return out;
        shape = shape < 0 ? 0 : (shape > 2 ? 2 : shape);
        if (palette == null || palette.length < 4) palette = averagePalette(px, w, h);
        // Example: diameter 10 gives a 16 px feather pitch and 32 px rows.
        float bw = Math.max(8f, 1.6f * diameter);     // feather pitch across a row
        float rw = Math.max(12f, 3.2f * diameter);    // row height
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int i = y * w + x;
                float m = mask == null ? 1f : mask[i];
                if (m <= 0.001f) continue;
                int row = (int) Math.floor(y / rw);
                // Odd rows shift by half a pitch, so feathers overlap like bricks.
                float off = row % 2 == 0 ? 0f : bw * 0.5f;
                // u is the position within the pitch, -0.5..0.5, via a floor-based modulo. v runs
                // 0..1 down the row.
                float u = ((x + off) - bw * (int) Math.floor((x + off) / bw)) / bw - 0.5f; // -.5...5 across
                float v = (y - row * rw) / rw;                            // 0..1 down the row
                // half-width grows from 0.15 at the top to 1 at the bottom
                float halfW = 0.85f * (float) Math.sin((v + 0.5f) * Math.PI * 0.5f) + 0.15f;
                // The sine profile gives a half-width of 0.751 at v=0, 1.0 at v=0.5 and 0.751 at
                // v=1. The outline reaches |u| = halfW/2, so mid-row feathers fill the whole
                // pitch.
                float d = Math.abs(u) / Math.max(0.05f, halfW * 0.5f);
                if (d > 1f) continue;                          // outside the feather
                // edge stays 1 up to d=0.75, then ramps to 0 at the outline. It scales the blend
                // between 0.35 and 1.
                float edge = 1f - clampFloat((d - 0.75f) / 0.25f, 0f, 1f); // soft edge
                int s;
                // A narrow centre strip of |u| < 0.035 takes palette colour 3 as the shaft.
                if (Math.abs(u) < 0.035f) s = 3;     // shaft
                else if (shape == FEATHER_BARRED) s = (int) (v * 6f) % 2 == 0 ? 1 : 2;
                else if (shape == FEATHER_MOTTLED) {
                    // Mottled takes a noise value at diameter scale, split into three colours at
                    // 0.4 and 0.65.
                    float nump = valueNoise((x) / diameter, y / diameter, 0xFEA7L);
                    s = nump < 0.4f ? 0 : (nump < 0.65f ? 1 : 2);
                } else {
                    // owl-bark: vertical streaks plus cross ticks
                    float z = valueNoise(x / (diameter * 0.5f), y / (diameter * 4f), 0xA11L);
                    // Owl bark checks in priority order: vertical streaks (colour 3), then cross
                    // ticks along the row (2), then high noise (1), then the base (0).
                    float zig = (float) Math.sin((x / diameter) * 2f * Math.PI + z * 4f);
                    float tick = (float) Math.sin((v * rw / Math.max(4f, diameter * 0.18f)) * 2f * Math.PI + u * 3f);
                    s = zig > 0.6f ? 3 : (tick > 0.4f ? 2 : (z > 0.6f ? 1 : 0));
                }
                // The blend is strength times mask weight, scaled by the soft-edge factor.
                out[i] = lerpColor(px[i], palette[s % palette.length], strength * m * (0.35f + 0.65f * edge));
            }
        }
        return out;
    }

    // === Wildcraft: stereo views ============================================

    /** One stereo view: each pixel samples {@code px} shifted horizontally by
     *  amount×depth×dir, mirrored at the frame edges. */
    static int[] shiftView(int[] px, int w, int h, float[] depth, float amount, int dir) {
        // Each pixel's offset of dir*amount*depth is rounded and mirrored into the row. depth must
        // hold w*h. Example: amount 10 and depth 0.5 at x=w-1 with dir +1 reads x=w-6.
        int[] out = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int i = y * w + x;
                float dx = (x + dir * amount * depth[i]);
                out[i] = px[y * w + mirrorEdge(Math.round(dx), w)];
            }
        }
        return out;
    }

    /**
     * Red/cyan anaglyph from one frame: red from the right-shifted view,
     * green and blue from the left-shifted view.
     */
    public static int[] wildcraftAnaglyph(int[] px, int w, int h, float cx, float cy, float radius,
                                          float amount) {
        // The depth field comes from Darkroom.dimensionalizeMask for the given centre and radius,
        // and both views shift by it in opposite directions.
        float[] depth = Darkroom.dimensionalizeMask(w, h, cx, cy, radius);
        int[] left = shiftView(px, w, h, depth, amount, +1);
        int[] right = shiftView(px, w, h, depth, amount, -1);
        int[] out = new int[w * h];
        // The red channel comes from the +1 view and green plus blue from the -1 view, with alpha
        // forced opaque.
        for (int i = 0; i < out.length; i++)
            out[i] = (left[i] & 0x00FF0000) | 0xFF000000 | (right[i] & 0x0000FFFF);
        return out;
    }

    /**
     * Side-by-side stereo pair on a 2w canvas: left half from the
     * right-shifted view, right half from the left-shifted view.
     */
    public static int[] wildcraftSideBySide(int[] px, int w, int h, float cx, float cy, float radius,
                                            float amount) {
        float[] depth = Darkroom.dimensionalizeMask(w, h, cx, cy, radius);
        int[] left = shiftView(px, w, h, depth, amount, +1);
        int[] right = shiftView(px, w, h, depth, amount, -1);
        // The canvas is 2w wide. Row y of the +1 view starts at y*2w and the -1 view follows it w
        // pixels later.
        int[] out = new int[w * 2 * h];
        for (int y = 0; y < h; y++) {
            System.arraycopy(left, y * w, out, y * w * 2, w);
            System.arraycopy(right, y * w, out, y * w * 2 + w, w);
        }
        return out;
    }
}
