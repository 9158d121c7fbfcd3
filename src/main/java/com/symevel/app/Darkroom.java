package com.symevel.app;

/**
 * Post-crop development math for the edit lab.
 *
 * <p>Every operation here is pure math on tightly packed {@code int[]}
 * pixels — no {@code android.graphics} calls anywhere in this class. All
 * colors are {@code 0xAARRGGBB}; read channels via {@code >>16}/{@code >>8}
 * /{@code & 0xff}, and every output pixel is written with alpha forced to
 * {@code 0xFF}.
 */
public final class Darkroom {

    private Darkroom() { /* not instantiable */ }

    // ───────────────────────── Histogram ─────────────────────────

    /**
     * Per-channel 256-bin RGB histogram, sampled with a growing stride
     * when the image is large; returned length is always 768 — slots
     * 0-255 = R, 256-511 = G, 512-767 = B.
     */
    public static int[] histogram(int[] pixels, int width, int height) {
        int[] hist = new int[768]; // R bins 0-255, G 256-511, B 512-767
        int total = width * height;
        int stride = 1;
        while (total / (stride * stride) > 262144) stride++; // sample big images
        for (int y = 0; y < height; y += stride) {
            int row = y * width;
            for (int x = 0; x < width; x += stride) {
                int c = pixels[row + x];
                hist[(c >> 16) & 0xff]++;
                hist[256 + ((c >> 8) & 0xff)]++;
                hist[512 + (c & 0xff)]++;
            }
        }
        return hist;
    }

    // ───────────────────────── Curves ─────────────────────────

    public static final int CURVE_LINEAR   = 0;
    /**
     * These values index CURVE_POINTS directly, so the order of the presets there must match them.
     */
    public static final int CURVE_SOFT_S   = 1;
    public static final int CURVE_STRONG_S = 2;
    public static final int CURVE_LIFT     = 3;
    public static final int CURVE_CRUSH    = 4;

    // Five hand-shaped curve presets, each a list of {x, y} control
    // points. Linear uses only the two endpoints — interpolation between
    // them reduces to identity, so no special case is needed there.
    static final int[][][] CURVE_POINTS = {
            {{0, 0}, {255, 255}},                                             // 0 linear
            {{0, 0}, {64, 48}, {192, 208}, {255, 255}},                       // 1 soft S
            {{0, 0}, {64, 32}, {192, 224}, {255, 255}},                       // 2 strong S
            {{0, 32}, {128, 150}, {255, 255}},                               // 3 lifted blacks
            {{0, 0}, {128, 96}, {255, 255}},                                 // 4 crushed mids
    };

    /**
     * Builds a 256-entry lookup table for the named curve preset, blended
     * toward identity by {@code amount} (0 = linear, 1 = full preset).
     */
    public static int[] buildCurveLut(int preset, float amount) {
        // An out-of-range preset falls back to linear. Control points must be sorted by x, with
        // the first at 0 and the last at 255, because the segment search below never moves
        // backward.
        int p = (preset >= 0 && preset < CURVE_POINTS.length) ? preset : CURVE_LINEAR;
        int[][] pts = CURVE_POINTS[p];
        int[] lut = new int[256];
        int seg = 0;
        // Because x only increases, seg only moves forward. Capping it at length-2 keeps seg+1 a
        // valid point. Example, soft S at x=100: the segment is (64,48)-(192,208),
        // t=36/128=0.28125 and the curve gives 93. With amount 0.5 the blend gives 96.5.
        for (int x = 0; x < 256; x++) {
            while (seg < pts.length - 2 && x > pts[seg + 1][0]) seg++;
            int x0 = pts[seg][0], y0 = pts[seg][1];
            int x1 = pts[seg + 1][0], y1 = pts[seg + 1][1];
            // Guards a zero-width segment caused by duplicate x values.
            float t = (x1 == x0) ? 0f : (x - x0) / (float) (x1 - x0);
            float curveOut = y0 + t * (y1 - y0);
            // amount is not clamped. Values above 1 push past the preset, and values below 0 move
            // away from it.
            float blended = x * (1f - amount) + curveOut * amount; // identity blend
            lut[x] = Fx.clampToByte(blended);
        }
        return lut;
    }

    /**
     * Applies master plus per-channel tone curves via one precomputed
     * 256-entry LUT per channel. Any of {@code lutAll}, {@code lutR},
     * {@code lutG}, {@code lutB} may be null to skip it; a channel's own
     * LUT takes precedence over the master LUT.
     */
    public static int[] applyCurves(int[] pixels, int width, int height,
                                    int[] lutAll, int[] lutR, int[] lutG, int[] lutB) {
        int n = width * height;
        int[] out = new int[n];
        applyCurvesInto(pixels, width, height, lutAll, lutR, lutG, lutB, out);
        return out;
    }

    /** Zero-alloc sibling of {@link #applyCurves}. */
    public static void applyCurvesInto(int[] pixels, int width, int height,
                                       int[] lutAll, int[] lutR, int[] lutG, int[] lutB, int[] out) {
        int n = width * height;
        // Each pixel is read before its own out slot is written, and no neighbour is read, so out
        // may be the same array as pixels. out must hold at least width*height entries.
        for (int i = 0; i < n; i++) {
            int c = pixels[i];
            int r0 = (c >> 16) & 0xff, g0 = (c >> 8) & 0xff, b0 = c & 0xff;
            int r = r0, g = g0, b = b0;
            // A channel LUT replaces the master LUT for that channel; the two are never chained.
            if (lutR != null) r = lutR[r];
            else if (lutAll != null) r = lutAll[r];
            if (lutG != null) g = lutG[g];
            else if (lutAll != null) g = lutAll[g];
            if (lutB != null) b = lutB[b];
            else if (lutAll != null) b = lutAll[b];
            out[i] = 0xFF000000 | (r << 16) | (g << 8) | b;
        }
    }

    // ───────────────────────── Levels ─────────────────────────

    /**
     * Remaps {@code [black, white]} to the full 0-255 range, then applies
     * a gamma. {@code black <= 0}, {@code white >= 255} and a gamma of
     * ~1.0 is a pure identity (the method short-circuits before building
     * any LUT).
     */
    public static int[] levels(int[] pixels, int width, int height, int black, int white, float gamma) {
        int n = width * height;
        int[] out = new int[n];
        levelsInto(pixels, width, height, black, white, gamma, out);
        return out;
    }

    /** Zero-alloc sibling of {@link #levels}. */
    public static void levelsInto(int[] pixels, int width, int height, int black, int white, float gamma,
                                  int[] out) {
        int n = width * height;
        // The 0.01 tolerance means a gamma of 0.995 or 1.005 copies the input unchanged. Copied
        // pixels keep their original alpha.
        if (black <= 0 && white >= 255 && Math.abs(gamma - 1f) < 0.01f) {
            System.arraycopy(pixels, 0, out, 0, n);
            return;
        }
        // A white point at or below black collapses to a one-step range.
        float range = (white > black ? white : black + 1) - black;
        // Gamma is floored at 0.1, so the exponent never exceeds 10. A gamma above 1 brightens
        // midtones because the exponent 1/gamma is then below 1.
        float invG = 1f / Math.max(0.1f, gamma);
        int[] lut = new int[256];
        for (int v = 0; v < 256; v++) {
            // Example: black 16, white 235, gamma 1 gives range 219, so v=128 has t≈0.511 and maps
            // to about 130.
            float t = (v - black) / range;
            if (t < 0f) t = 0f; else if (t > 1f) t = 1f;
            float powered = (float) Math.pow(t, invG);
            lut[v] = Fx.clampToByte(powered * 255f);
        }
        // Only pixel i is read for out[i], so this may also run in place.
        for (int i = 0; i < n; i++) {
            int c = pixels[i];
            int r = lut[(c >> 16) & 0xff], g = lut[(c >> 8) & 0xff], b = lut[c & 0xff];
            out[i] = 0xFF000000 | (r << 16) | (g << 8) | b;
        }
    }

    // ───────────────────────── HSL mixer ─────────────────────────

    /** 8 bands: red, orange, yellow, green, aqua, blue, purple, magenta. */
    public static final String[] HSL_BAND_NAMES =
            {"Red", "Orange", "Yellow", "Green", "Aqua", "Blue", "Purple", "Magenta"};
    /**
     * Hues must stay ascending with exactly 8 entries, because bandInterp walks them in order and
     * wraps band 7 back to band 0 at 360. The spacing is uneven: 60° from yellow to green, 40°
     * among blue, purple and magenta.
     */
    public static final float[] HSL_BAND_HUES =
            {0f, 30f, 60f, 120f, 180f, 240f, 280f, 320f};

    static float bandInterp(float hue, float[] perBand) {
        // Normalizes any hue, including a negative one, into [0,360).
        float h = ((hue % 360f) + 360f) % 360f;
        for (int i = 0; i < 8; i++) {
            float h0 = HSL_BAND_HUES[i];
            // The last segment runs from 320 to 360 and blends magenta back toward red.
            float h1 = (i == 7) ? HSL_BAND_HUES[0] + 360f : HSL_BAND_HUES[i + 1];
            float v1 = (i == 7) ? perBand[0] : perBand[i + 1];
            // Example: hue 90 lies between yellow (60) and green (120), so t=0.5 and the result is
            // the mean of those two band values. perBand needs at least 8 entries.
            if (h >= h0 && h < h1) {
                float t = (h - h0) / (h1 - h0);
                return perBand[i] * (1f - t) + v1 * t;
            }
        }
        // Reached only when h falls in no segment, such as a NaN hue.
        return perBand[0];
    }

    /**
     * Per-hue-band hue/saturation/luminance adjust in HSL space. Each
     * position of {@code hueShiftDeg}/{@code satScaleArr}/{@code lumAddArr}
     * corresponds to one {@link #HSL_BAND_NAMES} band; all three are
     * looked up at the pixel's original hue. Saturation/luminance clamp
     * to [0,1] after scaling/adding.
     */
    public static int[] hslMixer(int[] pixels, int width, int height,
                                 float[] hueShiftDeg, float[] satScaleArr, float[] lumAddArr) {
        int n = width * height;
        int[] out = new int[n];
        hslMixerInto(pixels, width, height, hueShiftDeg, satScaleArr, lumAddArr, out);
        return out;
    }

    /** Zero-alloc sibling of {@link #hslMixer}. */
    public static void hslMixerInto(int[] pixels, int width, int height,
                                    float[] hueShiftDeg, float[] satScaleArr, float[] lumAddArr, int[] out) {
        int n = width * height;
        // Scratch arrays are reused for every pixel instead of being allocated per pixel.
        float[] rgb = new float[3], hsl = new float[3];
        for (int i = 0; i < n; i++) {
            int c = pixels[i];
            rgb[0] = ((c >> 16) & 0xff) / 255f;
            rgb[1] = ((c >> 8) & 0xff) / 255f;
            rgb[2] = (c & 0xff) / 255f;
            Chroma.rgbToHsl(rgb, hsl);
            float hue = hsl[0], sat = hsl[1], lum = hsl[2];
            // All three lookups use the original hue, so a large hue shift does not change which
            // band's saturation and luminance settings apply. Neutral settings are shift 0, scale
            // 1 and add 0.
            float newHue = hue + bandInterp(hue, hueShiftDeg);
            sat *= bandInterp(hue, satScaleArr);
            lum += bandInterp(hue, lumAddArr);
            sat = Chroma.clamp01(sat);
            lum = Chroma.clamp01(lum);
            hsl[0] = newHue; hsl[1] = sat; hsl[2] = lum;
            Chroma.hslToRgb(hsl, rgb);
            int r2 = Fx.clampToByte(rgb[0] * 255f);
            int g2 = Fx.clampToByte(rgb[1] * 255f);
            int b2 = Fx.clampToByte(rgb[2] * 255f);
            out[i] = 0xFF000000 | (r2 << 16) | (g2 << 8) | b2;
        }
    }

    // ───────────────────────── Saturation ─────────────────────────

    /**
     * Lerps each channel toward/away from its own luma by {@code amount}:
     * {@code < 1} desaturates, {@code > 1} boosts saturation,
     * {@code ~1} is identity.
     */
    public static int[] saturate(int[] pixels, int width, int height, float amount) {
        int n = width * height;
        int[] out = new int[n];
        saturateInto(pixels, width, height, amount, out);
        return out;
    }

    /** Zero-alloc sibling of {@link #saturate}. */
    public static void saturateInto(int[] pixels, int width, int height, float amount, int[] out) {
        int n = width * height;
        if (Math.abs(amount - 1f) < 0.01f) {
            System.arraycopy(pixels, 0, out, 0, n);
            return;
        }
        for (int i = 0; i < n; i++) {
            int c = pixels[i];
            float r = (c >> 16) & 0xff, g = (c >> 8) & 0xff, b = c & 0xff;
            // Rec.601 weights. Example: (200,100,50) gives lum 124.2. Amount 1.5 gives red 237.9
            // and blue 12.9, while amount 0 gives 124.2 on every channel.
            float lum = 0.299f * r + 0.587f * g + 0.114f * b;
            int r2 = Fx.clampToByte((r - lum) * amount + lum);
            int g2 = Fx.clampToByte((g - lum) * amount + lum);
            int b2 = Fx.clampToByte((b - lum) * amount + lum);
            out[i] = 0xFF000000 | (r2 << 16) | (g2 << 8) | b2;
        }
    }

    // ───────────────────────── Split tone ─────────────────────────

    /**
     * Classic shadow/highlight split toning: tints shadows toward
     * {@code shadowHue} and highlights toward {@code highHue}, weighted
     * by a smoothstep luminance mask centered at {@code 0.5 + balance * 0.25}.
     */
    public static int[] splitTone(int[] pixels, int width, int height,
                                  float shadowHue, float shadowAmt, float highHue, float highAmt, float balance) {
        int n = width * height;
        int[] out = new int[n];
        splitToneInto(pixels, width, height, shadowHue, shadowAmt, highHue, highAmt, balance, out);
        return out;
    }

    /** Zero-alloc sibling of {@link #splitTone}. */
    public static void splitToneInto(int[] pixels, int width, int height,
                                     float shadowHue, float shadowAmt, float highHue, float highAmt, float balance,
                                     int[] out) {
        int n = width * height;
        if (shadowAmt <= 0.001f && highAmt <= 0.001f) {
            System.arraycopy(pixels, 0, out, 0, n);
            return;
        }
        int shRgb = Fx.hsvToColor(shadowHue, 1f, 1f);
        int hiRgb = Fx.hsvToColor(highHue, 1f, 1f);
        float sr = ((shRgb >> 16) & 0xff) / 255f, sg = ((shRgb >> 8) & 0xff) / 255f, sb = (shRgb & 0xff) / 255f;
        float hr = ((hiRgb >> 16) & 0xff) / 255f, hg = ((hiRgb >> 8) & 0xff) / 255f, hb = (hiRgb & 0xff) / 255f;
        // balance moves the ramp. At 0 it runs from lum 0.25 to 0.75, at 1 from 0.5 to 1.0, and at
        // -1 from 0 to 0.5.
        float mid = 0.5f + balance * 0.25f;
        // Smoothstep mask: full shadow tint at lum < mid-0.25,
        // full highlight tint at lum > mid+0.25, blended through the middle.
        for (int i = 0; i < n; i++) {
            int c = pixels[i];
            float lum = Fx.luma(c) / 255f;
            float t = (lum - (mid - 0.25f)) / 0.5f;
            float s = smoothstep(t);
            float shW = (1f - s) * shadowAmt;
            float hiW = s * highAmt;
            // The tint target is shRgb or hiRgb scaled by the pixel's own lum, so dark pixels are
            // pulled toward a dark version of the tint.
            float L = lum * 255f;
            float r = (c >> 16) & 0xff, g = (c >> 8) & 0xff, b = c & 0xff;
            // The three weights always sum to 1. The original keeps a non-negative share only
            // while both amounts are at most 1.
            r = r * (1f - shW - hiW) + L * sr * shW + L * hr * hiW;
            g = g * (1f - shW - hiW) + L * sg * shW + L * hg * hiW;
            b = b * (1f - shW - hiW) + L * sb * shW + L * hb * hiW;
            out[i] = 0xFF000000 | (Fx.clampToByte(r) << 16)
                    | (Fx.clampToByte(g) << 8) | Fx.clampToByte(b);
        }
    }

    static float smoothstep(float t) {
        // Clamped ramp: 0 at or below 0, 1 at or above 1. t=0.25 gives 0.15625 and t=0.5 gives
        // 0.5.
        if (t < 0f) t = 0f; else if (t > 1f) t = 1f;
        return t * t * (3f - 2f * t);
    }

    // ───────────────────────── White balance ─────────────────────────

    /**
     * Per-channel gains {R, G, B} from a neutral-gray sample
     * packed as {@code 0xAARRGGBB}. Gains are normalized so their
     * largest entry is 1.0 — a pure scaling that never clips a channel
     * that's already at 255.
     */
    public static float[] wbGainsFromSample(int grayArgb) {
        // Each channel is floored at 1 so that a zero channel cannot cause a divide by zero.
        float r = Math.max(1, (grayArgb >> 16) & 0xff);
        float g = Math.max(1, (grayArgb >> 8) & 0xff);
        float b = Math.max(1, grayArgb & 0xff);
        float mean = (r + g + b) / 3f;
        float gr = mean / r, gg = mean / g, gb = mean / b;
        // Example: sample (200,180,160) has mean 180 and raw gains 0.9, 1.0 and 1.125. Dividing by
        // 1.125 gives 0.8, 0.889 and 1.0. No gain exceeds 1, so these gains can only darken
        // channels.
        float maxGain = Math.max(gr, Math.max(gg, gb));
        return new float[]{gr / maxGain, gg / maxGain, gb / maxGain};
    }

    /**
     * Applies per-channel gains (see {@link #wbGainsFromSample}),
     * clamped to 0..255 — a channel whose gain pushes it past 255
     * simply saturates, it does not wrap.
     */
    public static int[] applyWb(int[] pixels, int width, int height, float rGain, float gGain, float bGain) {
        int n = width * height;
        int[] out = new int[n];
        applyWbInto(pixels, width, height, rGain, gGain, bGain, out);
        return out;
    }

    /** Zero-alloc sibling of {@link #applyWb}. */
    public static void applyWbInto(int[] pixels, int width, int height,
                                   float rGain, float gGain, float bGain, int[] out) {
        int n = width * height;
        // Gains all within 0.01 of 1 copy the input.
        if (Math.abs(rGain - 1f) < 0.01f && Math.abs(gGain - 1f) < 0.01f && Math.abs(bGain - 1f) < 0.01f) {
            System.arraycopy(pixels, 0, out, 0, n);
            return;
        }
        for (int i = 0; i < n; i++) {
            int c = pixels[i];
            int r = Fx.clampToByte(((c >> 16) & 0xff) * rGain);
            int g = Fx.clampToByte(((c >> 8) & 0xff) * gGain);
            int b = Fx.clampToByte((c & 0xff) * bGain);
            out[i] = 0xFF000000 | (r << 16) | (g << 8) | b;
        }
    }

    // ───────────────────────── Graduated / radial filters ─────────────────────────

    /**
     * A linear gradient mask: 1 on one side of a split line, 0 on the
     * other, smoothstepped across {@code feather} of the frame's diagonal.
     * {@code angleDeg} rotates the gradient direction (0 = along x),
     * {@code offset} slides the split line along it.
     */
    public static float[] gradMask(int w, int h, float angleDeg, float offset, float feather) {
        float ang = (float) Math.toRadians(angleDeg);
        float cos = (float) Math.cos(ang), sin = (float) Math.sin(ang);
        float cx = (w - 1) / 2f, cy = (h - 1) / 2f;
        // dEdge is half the diagonal, floored at 1 so that span stays at least 2 for tiny frames.
        float dEdge = (float) Math.hypot(w, h) / 2f;
        if (dEdge < 1f) dEdge = 1f;
        float span = 2f * dEdge; // total bandwidth across which the ramp spreads
        float[] m = new float[w * h];
        float fb = Math.max(0.01f, feather);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // Distance from the centre along the gradient direction. It stays within ±dEdge,
                // so signed/span stays within ±0.5.
                float signed = (x - cx) * cos + (y - cy) * sin;
                // Map signed distance to 0..1 across the diagonal, shifted by offset.
                float t = 0.5f + signed / span - offset;
                // v is 0 where t <= 0 and 1 where t >= fb, so the transition lies between those t
                // values. Feather is floored at 0.01 to avoid dividing by zero.
                float v = smoothstep(t / fb); // 0 at "fully gone" side, 1 at "fully kept" side
                m[y * w + x] = 1f - v; // 1 = full strength, 0 = spared
            }
        }
        return m;
    }

    /**
     * A radial mask around ({@code cx},{@code cy}) (fractions 0..1) whose
     * radius is {@code radius} times half the frame's short axis: full
     * strength out to {@code 1 - feather} of that radius, fading to 0 at
     * the radius. {@code invert} flips it so the EDGE — not the spot —
     * receives the filter instead.
     */
    public static float[] radialMask(int w, int h, float cx, float cy, float radius, float feather, boolean invert) {
        float pcx = cx * (w - 1), pcy = cy * (h - 1);
        // Both axes share rPix, so the mask is a circle, not an ellipse. Example: 400x300 at
        // radius 1 gives rPix 150. With feather 0.3 the mask is full within 105 px and 0 from 150
        // px.
        float rPix = Math.max(1f, radius * Math.min(w, h) / 2f);
        float fb = Math.max(0.01f, feather);
        float[] m = new float[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                float dx = x - pcx, dy = y - pcy;
                float d = (float) Math.sqrt((dx * dx) / (rPix * rPix) + (dy * dy) / (rPix * rPix));
                // A feather above 1 makes inner negative, so even the centre falls below full
                // strength.
                float inner = 1f - fb; // full strength inside the feathered rim's inner edge
                float v = smoothstep((d - inner) / fb); // 0 inside, ramps to 1 at the rim
                float keep = 1f - v;
                // invert yields v itself: 0 at the spot and 1 beyond the radius.
                m[y * w + x] = invert ? 1f - keep : keep;
            }
        }
        return m;
    }

    /**
     * Applies a localized exposure + saturation adjust through a prebuilt
     * {@code mask}: pixels where the mask is near zero come back untouched.
     */
    public static int[] applyFilterAdjust(int[] pixels, int width, int height,
                                          float[] mask, float exposureStops, float saturation) {
        // +1 stop doubles the channels and -1 stop halves them.
        float gain = (float) Math.pow(2.0, exposureStops);
        final float lr = 0.299f, lg = 0.587f, lb = 0.114f; // Rec.601 luma weights
        int n = width * height;
        int[] out = new int[n];
        for (int i = 0; i < n; i++) {
            float k = mask[i];
            // Pixels with almost no mask weight are copied as they are, keeping their alpha. mask
            // must hold at least width*height entries.
            if (k <= 0.001f) { out[i] = pixels[i]; continue; }
            int c = pixels[i];
            float r = ((c >> 16) & 0xff) * gain;
            float g = ((c >> 8) & 0xff) * gain;
            float b = (c & 0xff) * gain;
            // Luma is taken after the gain, so saturation pivots around the brightened value.
            // Channels stay unclamped until the adjusted colour is packed.
            float l = lr * r + lg * g + lb * b;
            float r2 = (r - l) * saturation + l;
            float g2 = (g - l) * saturation + l;
            float b2 = (b - l) * saturation + l;
            int ar2 = Fx.clampToByte(r2);
            int ag2 = Fx.clampToByte(g2);
            int ab2 = Fx.clampToByte(b2);
            int adj = 0xFF000000 | (ar2 << 16) | (ag2 << 8) | ab2;
            out[i] = Fx.lerpColor(c, adj, k);
        }
        return out;
    }

    // ───────────────────────── Dimensionalize ─────────────────────────

    /**
     * Computes the dimensionalize mask for a spot at ({@code cx},{@code cy})
     * (fractions 0..1): zero within 20% of half the short axis, then
     * smoothstepped up to 1 over a {@code feather}-dependent width.
     */
    public static float[] dimensionalizeMask(int w, int h, float cx, float cy, float feather) {
        float pcx = cx * (w - 1), pcy = cy * (h - 1);
        float rPix = Math.max(1f, Math.min(w, h) / 2f);
        // d is measured in units of rPix, so 0.20 means 20% of half the short axis. Example:
        // 1000x800 gives rPix 400, so the mask is zero within 80 px of the spot.
        float innerFrac = 0.20f;
        // Feather is raised to at least 0.35 first, so fb is never below 0.15. Feather 0.6 gives
        // 0.4. In the example, a low feather reaches 1 at 140 px.
        float fb = Math.max(0.05f, Math.max(0.35f, feather) - 0.20f);
        float[] m = new float[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                float d = (float) Math.hypot(x - pcx, y - pcy) / rPix;
                float v = (d <= innerFrac) ? 0f : smoothstep((d - innerFrac) / fb);
                m[y * w + x] = v;
            }
        }
        return m;
    }

    // Blend blur (for depth) + tint, scaled by the mask from
    // {@link #dimensionalizeMask}, into a copy.
    public static int[] dimensionalize(int[] pixels, int w, int h,
                                       float cx, float cy, float feather, float tintAmt, float tintHue, float blur) {
        // A copy is returned, never the input array itself.
        if (tintAmt <= 0.001f && blur <= 0.001f) return pixels.clone();
        float[] mask = dimensionalizeMask(w, h, cx, cy, feather);
        return dimensionalizeWithMask(pixels, w, h, mask, tintAmt, tintHue, blur);
    }

    /**
     * Blend blur (for depth) + tint using a prebuilt mask (for example
     * one from {@link #dimensionalizeMask}).
     */
    public static int[] dimensionalizeWithMask(int[] pixels, int w, int h,
                                               float[] mask, float tintAmt, float tintHue, float blur) {
        // The check is repeated because this public method can be called without dimensionalize.
        if (tintAmt <= 0.001f && blur <= 0.001f) return pixels.clone();

        // The blurred copy is built only when it will be used.
        int[] blurred = blur > 0.001f ? Fx.boxBlur(pixels, w, h, 3) : null;
        int tint = Fx.hsvToColor(tintHue, 0.22f, 0.96f);
        int n = w * h;
        int[] out = new int[n];
        for (int i = 0; i < n; i++) {
            float weight = mask[i];
            // Unmasked pixels are copied untouched. mask needs w*h entries.
            if (weight <= 0.001f) { out[i] = pixels[i]; continue; }
            int base = pixels[i];
            if (blurred != null) {
                // Blur is applied first and the tint is blended over the blurred result. Blur
                // weight is at most 85% of the mask weight times blur.
                base = Fx.lerpColor(base, blurred[i], weight * blur * 0.85f);
            }
            base = Fx.lerpColor(base, tint, weight * tintAmt);
            out[i] = base;
        }
        return out;
    }

    // ───────────────────────── Denoise ─────────────────────────

    /**
     * Edge-aware luminance denoise: blur, then blend the blurred copy in
     * strongly on flat areas and weakly on strong edges, where luminance
     * detail matters most.
     */
    public static int[] denoise(int[] pixels, int w, int h, float amount) {
        if (amount <= 0.001f) return pixels.clone();
        int[] blurred = Fx.boxBlur(pixels, w, h, 2);
        int[] out = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int i = y * w + x;
                // Central-difference edge strength so flat areas blur hard,
                // edges keep their detail.
                int l = x > 0     ? i - 1 : i;
                int r = x < w-1   ? i + 1 : i;
                int u = y > 0     ? i - w : i;
                int d = y < h-1   ? i + w : i;
                // Edge strength comes from the original pixels, not the blurred copy. At the image
                // border the missing neighbour is the pixel itself, which gives a one-sided
                // difference.
                float gx = Fx.luma(pixels[r]) - Fx.luma(pixels[l]);
                float gy = Fx.luma(pixels[d]) - Fx.luma(pixels[u]);
                // A gradient sum of 45 gives edge 0.5 and so half the blend weight; a sum of 90 or
                // more leaves the pixel unblurred.
                float edge = Fx.clampFloat((Math.abs(gx) + Math.abs(gy)) / 90f, 0f, 1f);
                float blurWeight = 1f - edge;
                out[i] = Fx.lerpColor(pixels[i], blurred[i], blurWeight * amount);
            }
        }
        return out;
    }

    // ───────────────────────── Film grain ─────────────────────────

    /**
     * Grain strength 0..1 — uniform hashed noise per pixel, the same
     * offset on all three channels, scaled by {@code amount}.
     */
    public static int[] filmGrain(int[] pixels, int w, int h, float amount) {
        int[] out = new int[w * h];
        filmGrainInto(pixels, w, h, amount, out);
        return out;
    }

    /** Zero-alloc sibling of {@link #filmGrain}. */
    public static void filmGrainInto(int[] pixels, int w, int h, float amount, int[] out) {
        if (amount <= 0.001f) {
            System.arraycopy(pixels, 0, out, 0, w * h);
            return;
        }
        float scale = 22f * amount;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int i = y * w + x;
                // The hash input is only x, y and a fixed seed, so the grain pattern does not
                // depend on image content.
                long n = Fx.hash2(x, y, 987559L);
                // n>>>11 is non-negative, so the remainder is 0..1999 and rr lies in [-1, 0.999].
                // At amount 1, scale is 22 and delta runs from -22 to 21.
                float rr = (((n >>> 11) % 2000) / 1000f) - 1f;
                // The cast truncates toward zero. At amount 0.04, scale is 0.88, so every delta is
                // 0.
                int delta = (int) (rr * scale);
                int r = (pixels[i] >> 16) & 0xff;
                int g = (pixels[i] >> 8)  & 0xff;
                int b = pixels[i]         & 0xff;
                // The same delta goes on all three channels, adding brightness noise without
                // colour noise before clamping.
                r = Fx.clampToByte(r + delta);
                g = Fx.clampToByte(g + delta);
                b = Fx.clampToByte(b + delta);
                out[i] = 0xFF000000 | (r << 16) | (g << 8) | b;
            }
        }
    }

    // ───────────────────────── Paper finish ─────────────────────────

    public static final int PAPER_NONE     = 0;
    public static final int PAPER_GLOSSY   = 1;
    public static final int PAPER_MATTE    = 2;
    public static final int PAPER_FIBER    = 3;
    public static final int PAPER_TEXTURED = 4;

    /**
     * Indexed by the PAPER_* values, so the order must match them.
     */
    public static final String[] PAPER_NAMES = {
            "None", "Glossy", "Matte", "Fiber-based", "Textured"
    };

    public static int[] paperFinish(int[] pixels, int w, int h, int paper, float strength) {
        int[] out = new int[w * h];
        paperFinishInto(pixels, w, h, paper, strength, out);
        return out;
    }

    /** Zero-alloc sibling of {@link #paperFinish}. */
    public static void paperFinishInto(int[] pixels, int w, int h, int paper, float strength, int[] out) {
        // An unrecognised paper code matches no case below, so delta stays 0 and only the alpha
        // changes.
        if (paper == PAPER_NONE || strength <= 0.001f) {
            System.arraycopy(pixels, 0, out, 0, w * h);
            return;
        }
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int i = y * w + x;
                int c = pixels[i];
                float r = (c >> 16) & 0xff, g = (c >> 8) & 0xff, b = c & 0xff;

                float delta = 0f;
                switch (paper) {
                    case PAPER_GLOSSY: {
                        // Boost contrast + a slight highlight pop.
                        float contrast = 1f + strength * 0.10f;
                        float pivot = 128f;
                        r = (r - pivot) * contrast + pivot;
                        g = (g - pivot) * contrast + pivot;
                        b = (b - pivot) * contrast + pivot;
                        // Highlight shine — luminance over 200 nudges up.
                        float l = Fx.luma(c);
                        if (l > 200) {
                            float bright = (l - 200f) * 0.1f * strength;
                            r += bright; g += bright; b += bright;
                        }
                        break;
                    }
                    case PAPER_MATTE: {
                        // Lower contrast + faint noise.
                        float contrast = 1f - strength * 0.08f;
                        float pivot = 128f;
                        r = (r - pivot) * contrast + pivot;
                        g = (g - pivot) * contrast + pivot;
                        b = (b - pivot) * contrast + pivot;
                        // At strength 1, contrast drops to 0.92 and the noise spans about ±3.
                        long n = Fx.hash2(x, y, 698341L);
                        float gn = (((n >>> 11) % 2000) / 1000f) - 1f;
                        delta = gn * 3f * strength;
                        break;
                    }
                    case PAPER_FIBER: {
                        // Streaky fiber noise: runs of 8px vertically and horizontally.
                        long n = Fx.hash2(x, y / 8, 989413L);
                        // y / 8 keeps n constant over 8 rows of one column, and x / 8 keeps n2
                        // constant over 8 columns of one row. At strength 1 the offset spans about
                        // ±9.
                        long n2 = Fx.hash2(x / 8, y, 989414L);
                        float gn = (((n >>> 11) % 2000) / 1000f) - 1f;
                        float gn2 = (((n2 >>> 11) % 2000) / 1000f) - 1f;
                        float g1 = gn * 0.7f + gn2 * 0.3f;
                        delta = g1 * 9f * strength;
                        break;
                    }
                    case PAPER_TEXTURED: {
                        // Per-pixel noise + sinusoidal cloth texture.
                        float weave = (float) (
                                Math.sin(x * 0.45) * Math.sin(y * 0.45)
                        );
                        // The weave repeats about every 14 px (2π/0.45) on each axis. Combined
                        // with the noise, the offset is at most ±11 at strength 1.
                        long n = Fx.hash2(x, y, 8288237L);
                        float gn = (((n >>> 11) % 2000) / 1000f) - 1f;
                        delta = (weave * 0.7f + gn * 0.3f) * 11f * strength;
                        break;
                    }
                }

                // Every paper adds the same offset to all three channels; only glossy and matte
                // also change contrast.
                r += delta; g += delta; b += delta;
                int ar = Fx.clampToByte(r);
                int ag = Fx.clampToByte(g);
                int ab = Fx.clampToByte(b);
                out[i] = 0xFF000000 | (ar << 16) | (ag << 8) | ab;
            }
        }
    }

    // ───────────────────────── Alt-process looks ─────────────────────────

    public static final int LOOK_NONE       = 0;
    public static final int LOOK_CYANOTYPE  = 1;
    public static final int LOOK_SEPIA      = 2;
    public static final int LOOK_PLATINUM   = 3;
    public static final int LOOK_SALT       = 4;
    public static final int LOOK_ALBUMEN    = 5;
    public static final int LOOK_SILVER     = 6;
    public static final int LOOK_INFRARED   = 7;
    public static final int LOOK_AEROCHROME = 8;

    /**
     * Indexed by the LOOK_* values, so the order must match them.
     */
    public static final String[] LOOK_NAMES = {
            "None",
            "Cyanotype (sim.)",
            "Sepia (sim.)",
            "Platinum (sim.)",
            "Salt print (sim.)",
            "Albumen (sim.)",
            "Silver gelatin (sim.)",
            "Infrared (sim.)",
            "Aerochrome (sim.)",
    };

    // Shared gradient-mapping helper used by the stop-based alt-process looks.
    // Each look is a list of evenly spaced luminance stops → color.
    /** Maps luminance 0..1 to a position in the stop list and interpolates. */
    public static int[] remapLum(int[] pixels, int w, int h, int[] stopColors) {
        int n = w * h;
        int[] out = new int[n];
        for (int i = 0; i < n; i++) {
            float l = Fx.luma(pixels[i]) / 255f;
            // Stops are evenly spaced over 0..1. Example with 5 stops: l 0.6 gives pos 2.4, which
            // blends stops 2 and 3 at t 0.4.
            float pos = l * (stopColors.length - 1);
            int seg = (int) pos;
            // Catches l of 1 and above so that seg+1 never runs past the array. A single stop
            // gives that colour everywhere; at least one stop is required.
            if (seg >= stopColors.length - 1) {
                out[i] = stopColors[stopColors.length - 1];
            } else {
                float t = pos - seg;
                out[i] = Fx.lerpColor(stopColors[seg], stopColors[seg + 1], t);
            }
        }
        return out;
    }

    static int[] cyanotypeStops() {
        // Prussian-blue gradient, blueprint feel.
        return new int[]{
                0xFF0A2A4A, 0xFF14497A, 0xFF2A7AB8, 0xFF9CC8E8, 0xFFEAF6FF
        };
    }
    static int[] sepiaStops() {
        // Warm tobacco → cream.
        return new int[]{
                0xFF1A0F05, 0xFF4A2C12, 0xFF8A5A28, 0xFFC89A62, 0xFFF5E6CC
        };
    }
    static int[] platinumStops() {
        // Neutral black → slightly cool paper highlights.
        return new int[]{
                0xFF0D0D0F, 0xFF3A3A40, 0xFF7D7D88, 0xFFB9B9C0, 0xFFF2F2F4
        };
    }
    static int[] saltStops() {
        // Warm, brown-midtone salted paper.
        return new int[]{
                0xFF171009, 0xFF453522, 0xFF7D6242, 0xFFB89A72, 0xFFEFE0C4
        };
    }
    static int[] albumenStops() {
        // Warm brown → golden ivory.
        return new int[]{
                0xFF201205, 0xFF5A3A14, 0xFF9A6A28, 0xFFD0A050, 0xFFF8E8B8
        };
    }

    /**
     * Looks are blended toward the source by {@code amount} 0..1 so the
     * effect can be tuned. {@code silverToning} selects selenium toning
     * for {@link #LOOK_SILVER}.
     */
    public static int[] applyLook(int[] pixels, int w, int h, int look, float amount, boolean silverToning) {
        // A copy is returned for LOOK_NONE, for a near-zero amount and for unrecognised look
        // codes.
        if (look == LOOK_NONE || amount <= 0.001f) return pixels.clone();
        int[] mapped;
        switch (look) {
            case LOOK_CYANOTYPE:  mapped = remapLum(pixels, w, h, cyanotypeStops()); break;
            case LOOK_SEPIA:      mapped = remapLum(pixels, w, h, sepiaStops()); break;
            case LOOK_PLATINUM:   mapped = remapLum(pixels, w, h, platinumStops()); break;
            case LOOK_SALT:       mapped = remapLum(pixels, w, h, saltStops()); break;
            case LOOK_ALBUMEN:    mapped = remapLum(pixels, w, h, albumenStops()); break;
            case LOOK_SILVER:     mapped = silverGelatin(pixels, w, h, silverToning); break;
            case LOOK_INFRARED:   mapped = infrared(pixels, w, h, false); break;
            case LOOK_AEROCHROME: mapped = infrared(pixels, w, h, true); break;
            default: return pixels.clone();
        }
        int n = w * h;
        int[] out = new int[n];
        for (int i = 0; i < n; i++) {
            // amount is passed through unclamped.
            out[i] = Fx.lerpColor(pixels[i], mapped[i], amount);
        }
        return out;
    }

    public static int[] silverGelatin(int[] pixels, int w, int h, boolean selenium) {
        int n = w * h;
        // Apply S-curve first (classic B&W tonality), then paper finish, then selenium.
        int[] gray = new int[n];
        // The full strong S is used regardless of amount; amount is applied afterwards in
        // applyLook.
        int[] lut = buildCurveLut(CURVE_STRONG_S, 1f);
        for (int i = 0; i < n; i++) {
            // The output is neutral gray before the paper finish and toning.
            int v = lut[Fx.clampToByte(Fx.luma(pixels[i]))];
            gray[i] = (0xFF << 24) | (v << 16) | (v << 8) | v;
        }
        // Fiber texture at a fixed 0.35 strength.
        int[] finished = paperFinish(gray, w, h, PAPER_FIBER, 0.35f);
        if (!selenium) return finished;
        // Selenium: magenta-tinted shadows, neutral highlights.
        int[] out = new int[n];
        int tintRgb = Fx.hsvToColor(300f, 1f, 1f); // magenta tint
        float hr = ((tintRgb >> 16) & 0xff) / 255f, hg = ((tintRgb >> 8) & 0xff) / 255f, hb = (tintRgb & 0xff) / 255f;
        for (int i = 0; i < n; i++) {
            int c = finished[i];
            float lum = Fx.luma(c) / 255f;
            // Tint sits in shadows fading out by lum 0.6.
            float s = (1f - smoothstep(lum / 0.6f)) * 0.18f;
            float r = (c >> 16) & 0xff, g = (c >> 8) & 0xff, b = c & 0xff;
            float L = lum * 255f;
            r = r * (1f - s) + L * hr * s;
            g = g * (1f - s) + L * hg * s;
            b = b * (1f - s) + L * hb * s;
            out[i] = 0xFF000000 | (Fx.clampToByte(r) << 16) | (Fx.clampToByte(g) << 8) | Fx.clampToByte(b);
        }
        return out;
    }

    /**
     * Infrared sim: a monochrome render where green foliage brightens and
     * blue sky darkens, with a soft glow on bright areas. {@code aero}
     * selects the false-color variant with red foliage instead.
     */
    public static int[] infrared(int[] pixels, int w, int h, boolean aero) {
        int n = w * h;
        int[] out = new int[n];
        for (int i = 0; i < n; i++) {
            int c = pixels[i];
            float r = (c >> 16) & 0xff, g = (c >> 8) & 0xff, b = c & 0xff;
            float lum = Fx.luma(c);
            // Green foliage pushes way up; blue sky goes toward black.
            float foliage = Fx.clampFloat((g - Math.max(r, b)) / 255f, 0f, 1f);
            float sky = Fx.clampFloat((b - Math.max(r, g)) / 255f, 0f, 1f);
            if (aero) {
                // Aerochrome: foliage red, skies blue.
                float rIr = Fx.clampFloat(0.3f * lum + foliage * 230f + sky * 20f, 0f, 255f);
                float gIr = Fx.clampFloat(lum * 0.8f - foliage * 120f, 0f, 255f);
                float bIr = Fx.clampFloat(0.3f * lum + sky * 180f, 0f, 255f);
                out[i] = 0xFF000000 | (Fx.clampToByte(rIr) << 16)
                        | (Fx.clampToByte(gIr) << 8) | Fx.clampToByte(bIr);
            } else {
                int v = Fx.clampToByte(Fx.clampFloat(lum + foliage * 140f - sky * 90f, 0f, 255f));
                out[i] = 0xFF000000 | (v << 16) | (v << 8) | v;
            }
        }
        // The false-colour variant skips the glow.
        if (aero) return out;
        // Add the characteristic IR glow (bright areas blur).
        int[] glow = Fx.boxBlur(out, w, h, 3);
        for (int i = 0; i < n; i++) {
            int r = (out[i] >> 16) & 0xff;
            int rg = (glow[i] >> 16) & 0xff;
            if (rg > 180) {
                float add = (rg - 180) * 0.35f;
                r = Fx.clampToByte(r + add);
            }
            out[i] = 0xFF000000 | (r << 16) | ((r) << 8) | r;
        }
        return out;
    }

    // ───────────────────────── Crop / rotate ─────────────────────────

    /**
     * Crop to a sub-rectangle. Coordinates are in pixel space; out-of-range
     * values are clipped to the active image.
     */
    public static int[] cropRect(int[] pixels, int w, int h, int cx, int cy, int cw, int ch) {
        // Offsets are clamped into the frame and sizes to what remains, never below 1x1. Example:
        // w 100, cx 90, cw 50 gives rw 10, and cw 0 gives 1. The output is rw by rh, and callers
        // must compute those sizes the same way.
        int rx = Math.max(0, Math.min(w - 1, cx));
        int ry = Math.max(0, Math.min(h - 1, cy));
        int rw = Math.max(1, Math.min(w - rx, cw));
        int rh = Math.max(1, Math.min(h - ry, ch));
        int[] out = new int[rw * rh];
        for (int y = 0; y < rh; y++) {
            System.arraycopy(pixels, (ry + y) * w + rx, out, y * rw, rw);
        }
        return out;
    }

    /**
     * Rotate by {@code degrees} about the image center with bilinear
     * sampling. Returns the same dimensions as the input — samples outside
     * the frame mirror the edge so there's no transparent hole.
     */
    public static int[] rotate(int[] pixels, int w, int h, float degrees) {
        if (Math.abs(degrees) < 0.01f) return pixels.clone();
        // Inverse mapping: each output pixel samples the source rotated the opposite way, so every
        // output pixel receives exactly one sample.
        double a = Math.toRadians(-degrees);
        double cos = Math.cos(a), sin = Math.sin(a);
        double cx = (w - 1) / 2.0, cy = (h - 1) / 2.0;
        int[] out = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                double dx = x - cx, dy = y - cy;
                double xs = cx + dx * cos - dy * sin;
                double ys = cy + dx * sin + dy * cos;
                out[y * w + x] = Fx.sampleBilinearMirror(pixels, w, h, xs, ys);
            }
        }
        return out;
    }

    /**
     * Simulate what a 4:2:0 chroma-subsampled save looks like. Converts
     * to Y'CbCr, block-averages chroma over 2x2 and quantizes it,
     * quantizes luma lightly, converts back to RGB.
     */
    public static int[] socialProof(int[] pixels, int w, int h) {
        int n = w * h;
        float[] y = new float[n], cb = new float[n], cr = new float[n];
        for (int i = 0; i < n; i++) {
            int c = pixels[i];
            float r = (c >> 16) & 0xff, g = (c >> 8) & 0xff, b = c & 0xff;
            // Full-range Y'CbCr with Rec.601 coefficients centred on 128, matching the inverse
            // below.
            y[i] = 0.299f * r + 0.587f * g + 0.114f * b;
            cb[i] = 128f - 0.168736f * r - 0.331264f * g + 0.5f * b;
            cr[i] = 128f + 0.5f * r - 0.418688f * g - 0.081312f * b;
        }
        // 2x2 chroma block-average; quantize luma to even steps.
        for (int by = 0; by < h; by += 2) {
            for (int bx = 0; bx < w; bx += 2) {
                float avgCb = 0f, avgCr = 0f;
                int cnt = 0;
                // Odd sizes leave partial blocks at the right and bottom edges. cnt is 1 to 4 and
                // never 0, because the block's first pixel is always inside the frame.
                for (int oy = 0; oy < 2 && by + oy < h; oy++)
                    for (int ox = 0; ox < 2 && bx + ox < w; ox++) {
                        int i = (by + oy) * w + (bx + ox);
                        avgCb += cb[i]; avgCr += cr[i]; cnt++;
                    }
                avgCb /= cnt; avgCr /= cnt;
                // Quantize chroma to 8-step bins so faint nuances smudge.
                float q = 8f;
                // Example: Cb 130.5 becomes round(16.31) * 8 = 128.
                avgCb = Math.round(avgCb / q) * q;
                avgCr = Math.round(avgCr / q) * q;
                for (int oy = 0; oy < 2 && by + oy < h; oy++)
                    for (int ox = 0; ox < 2 && bx + ox < w; ox++) {
                        int i = (by + oy) * w + (bx + ox);
                        cb[i] = avgCb; cr[i] = avgCr;
                        // Luma rounds to an even value, so 127.4 becomes 128.
                        y[i] = Math.round(y[i] / 2f) * 2f; // 2-level luma step
                    }
            }
        }
        int[] out = new int[n];
        for (int i = 0; i < n; i++) {
            float yy = y[i], b = cb[i] - 128f, r2 = cr[i] - 128f;
            int R = Fx.clampToByte(yy + 1.402f * r2);
            int G = Fx.clampToByte(yy - 0.344136f * b - 0.714136f * r2);
            int B = Fx.clampToByte(yy + 1.772f * b);
            out[i] = (0xFF << 24) | (R << 16) | (G << 8) | B;
        }
        return out;
    }

    /**
     * Print-safe proof preview: pulls bright, strongly dominant reds
     * slightly toward their luma, then simulates 2x2 chroma averaging.
     */
    public static int[] proofSafe(int[] pixels, int w, int h) {
        int n = w * h;
        int[] out = new int[n];
        for (int i = 0; i < n; i++) {
            int c = pixels[i];
            float r = (c >> 16) & 0xff, g = (c >> 8) & 0xff, b = c & 0xff;
            float max = Math.max(r, Math.max(g, b));
            // Only bright pixels whose red leads both other channels by more than 60 are pulled.
            boolean pullRed = (max > 180f && (r > g + 60) && (r > b + 60));
            if (pullRed) {
                // Pull red toward the pixel's luma.
                float lum = 0.299f * r + 0.587f * g + 0.114f * b;
                // Example: (220,100,80) has luma 133.6, so red drops to about 209.6; green and
                // blue are unchanged.
                r = lum + (r - lum) * 0.88f;
            }
            out[i] = 0xFF000000 | (Fx.clampToByte(r) << 16) | (Fx.clampToByte(g) << 8) | Fx.clampToByte(b);
        }
        // Simulate 4:2:0 subsampling: 2x2 chroma average, luma untouched.
        float[] yp = new float[n], cb = new float[n], cr = new float[n];
        // This pass reads the packed first-pass results. Luma stays per pixel; chroma is averaged
        // without the quantization used in socialProof.
        for (int i = 0; i < n; i++) {
            int c = out[i];
            float r = (c >> 16) & 0xff, g = (c >> 8) & 0xff, b = c & 0xff;
            yp[i] = 0.299f * r + 0.587f * g + 0.114f * b;
            cb[i] = 128f - 0.168736f * r - 0.331264f * g + 0.5f * b;
            cr[i] = 128f + 0.5f * r - 0.418688f * g - 0.081312f * b;
        }
        for (int by = 0; by < h; by += 2) {
            for (int bx = 0; bx < w; bx += 2) {
                float cbAvg = 0f, crAvg = 0f; int cnt = 0;
                for (int oy = 0; oy < 2 && by + oy < h; oy++)
                    for (int ox = 0; ox < 2 && bx + ox < w; ox++) {
                        int i = (by + oy) * w + (bx + ox);
                        cbAvg += cb[i]; crAvg += cr[i]; cnt++;
                    }
                cbAvg /= cnt; crAvg /= cnt;
                for (int oy = 0; oy < 2 && by + oy < h; oy++)
                    for (int ox = 0; ox < 2 && bx + ox < w; ox++) {
                        int i = (by + oy) * w + (bx + ox);
                        cb[i] = cbAvg; cr[i] = crAvg;
                    }
            }
        }
        int[] out2 = new int[n];
        for (int i = 0; i < n; i++) {
            float yy = yp[i];
            float b = cb[i] - 128f, r2 = cr[i] - 128f;
            int R = Fx.clampToByte(yy + 1.402f * r2);
            int G = Fx.clampToByte(yy - 0.344136f * b - 0.714136f * r2);
            int B = Fx.clampToByte(yy + 1.772f * b);
            out2[i] = 0xFF000000 | (R << 16) | (G << 8) | B;
        }
        return out2;
    }

    // ───────────────────────── Film stocks ─────────────────────────

    public static final Stock[] STOCKS = {
            new Stock("Portra Warm", "Soft, warm, kind to skin \u2014 gentle S, warm tone",
                    CURVE_SOFT_S, 0.7f, 4, 252, 1.0f, 1.05f, 30f, 0.12f, 45f, 0.1f, 0.15f, 0.15f),
            new Stock("Tri-X Grain", "Classic B&W grain \u2014 no color, strong S, heavy grain",
                    CURVE_STRONG_S, 1.0f, 8, 250, 1.0f, 0f, 0f, 0f, 0f, 0f, 0.6f, 0.25f),
            new Stock("Velvia Pop", "Saturated slide-film color \u2014 strong S, punchy color",
                    CURVE_STRONG_S, 0.8f, 8, 252, 1.0f, 1.35f, 0f, 0f, 0f, 0f, 0.1f, 0.1f),
            new Stock("Kodachrome", "Warm archival color \u2014 soft S, warm tone, fine grain",
                    CURVE_SOFT_S, 0.8f, 2, 254, 1.0f, 1.2f, 35f, 0.14f, 50f, 0.08f, 0.2f, 0.12f),
            new Stock("Fuji Cool", "Cool, clean color \u2014 soft S, cool shadow tone",
                    CURVE_SOFT_S, 0.7f, 4, 252, 1.0f, 1.1f, 220f, 0.12f, 200f, 0.08f, 0.12f, 0.1f),
            new Stock("Gold Hour", "Lifted warm blacks \u2014 lift curve, strong warm tone",
                    CURVE_LIFT, 0.9f, 0, 255, 1.0f, 1.15f, 30f, 0.2f, 45f, 0.16f, 0.18f, 0.2f),
    };

    /**
     * A film-stock preset: curve preset and amount, levels, saturation,
     * shadow/highlight split tone, grain and vignette settings.
     */
    public static final class Stock {
        public final String name;
        public final String desc;
        public final int curvePreset;
        public final float curveAmt;
        public final int black;
        public final int white;
        public final float gamma;
        public final float sat;
        public final float shHue;
        public final float shSat;
        public final float hiHue;
        public final float hiSat;
        public final float grain;
        public final float vig;

        /**
         * Argument order matches each STOCKS row: curve preset (a CURVE_* index), curve amount,
         * black, white, gamma, sat, shadow hue and amount, highlight hue and amount, grain, vig.
         */
        Stock(String name, String desc, int curvePreset, float curveAmt, int black, int white, float gamma,
              float sat, float shHue, float shSat, float hiHue, float hiSat, float grain, float vig) {
            this.name = name;
            this.desc = desc;
            this.curvePreset = curvePreset;
            this.curveAmt = curveAmt;
            this.black = black;
            this.white = white;
            this.gamma = gamma;
            this.sat = sat;
            this.shHue = shHue;
            this.shSat = shSat;
            this.hiHue = hiHue;
            this.hiSat = hiSat;
            this.grain = grain;
            this.vig = vig;
        }
    }
}
