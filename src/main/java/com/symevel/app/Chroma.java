/*
 * Static color conversions: RGB to and from CMYK, HSV, HSL and CIE Lab (through linear XYZ with a
 * D65 white), a piecewise hue warp between a paint wheel and display hue, and hex parsing and
 * formatting. Most conversions write into caller-supplied arrays and read their inputs first, so
 * input and output can be the same array, as cmykProofPixel does.
 */
package com.symevel.app;

/** Color conversions and hue helpers.
 *  All channels are 0..1 where noted; hues are degrees 0..360. */
public final class Chroma {
    private Chroma() {}

    static float clamp01(float v) { return v < 0f ? 0f : v > 1f ? 1f : v; }

    // ---- CMYK display proof ----
    public static void rgbToCmyk(float[] rgb, float[] out) {
        // K is one minus the brightest channel; black gives k=1 and returns early, before 1/(1-k)
        // would divide by zero. Example: rgb (1, 0.5, 0) gives k=0, C=0, M=0.5, Y=1.
        float k = 1f - Math.max(rgb[0], Math.max(rgb[1], rgb[2]));
        if (k >= 1f) { out[0] = out[1] = out[2] = 0f; out[3] = 1f; return; }
        float s = 1f / (1f - k);
        out[0] = (1f - rgb[0] - k) * s;
        out[1] = (1f - rgb[1] - k) * s;
        out[2] = (1f - rgb[2] - k) * s;
        out[3] = k;
    }

    public static void cmykToRgb(float[] cmyk, float[] out) {
        // Each channel is 1 minus (ink*(1-k)+k), capped at 1 so heavy ink gives 0 rather than a
        // negative value.
        float k = cmyk[3], s = 1f - k;
        out[0] = 1f - Math.min(1f, cmyk[0] * s + k);
        out[1] = 1f - Math.min(1f, cmyk[1] * s + k);
        out[2] = 1f - Math.min(1f, cmyk[2] * s + k);
    }

    /** Sum of ink fractions C+M+Y+K. */
    public static float totalInk(float[] cmyk) {
        return cmyk[0] + cmyk[1] + cmyk[2] + cmyk[3];
    }

    /** Round-trip an ARGB pixel through the CMYK proof; the result is opaque. */
    public static int cmykProofPixel(int argb) {
        // Only the RGB bytes are read; the rgb array is reused to hold the round-tripped result,
        // which is rounded to bytes with +0.5.
        float[] rgb = {((argb >> 16) & 0xFF) / 255f, ((argb >> 8) & 0xFF) / 255f,
                (argb & 0xFF) / 255f};
        float[] cmyk = new float[4];
        rgbToCmyk(rgb, cmyk);
        cmykToRgb(cmyk, rgb);
        int r = (int) (clamp01(rgb[0]) * 255f + 0.5f);
        int g = (int) (clamp01(rgb[1]) * 255f + 0.5f);
        int b = (int) (clamp01(rgb[2]) * 255f + 0.5f);
        return 0xFF000000 | (r << 16) | (g << 8) | b;
    }

    // ---- RGB HSV ----
    public static void rgbToHsv(float[] rgb, float[] hsv) {
        float r = rgb[0], g = rgb[1], b = rgb[2];
        float max = Math.max(r, Math.max(g, b)), min = Math.min(r, Math.min(g, b));
        float d = max - min, h = 0f;
        if (d > 0f) {
            // The sector follows whichever channel is the maximum, with red winning ties, then
            // green. Example: rgb (1, 0, 0.5) gives (0-0.5)/1 = -0.5, times 60 is -30, and the
            // +360 below makes it 330.
            if (max == r) h = ((g - b) / d) % 6f;
            else if (max == g) h = ((b - r) / d) + 2f;
            else h = ((r - g) / d) + 4f;
            h *= 60f;
            if (h < 0f) h += 360f;
        }
        // Black (max 0) gets saturation 0 instead of dividing by zero.
        hsv[0] = h; hsv[1] = max == 0f ? 0f : d / max; hsv[2] = max;
    }

    public static void hsvToRgb(float[] hsv, float[] rgb) {
        // Hue is wrapped into 0..360 even when negative (-30 becomes 330), and s and v are clamped
        // before use.
        float h = ((hsv[0] % 360f) + 360f) % 360f, s = clamp01(hsv[1]), v = clamp01(hsv[2]);
        float c = v * s, x = c * (1f - Math.abs((h / 60f) % 2f - 1f)), m = v - c;
        float r, g, b;
        if (h < 60f) { r = c; g = x; b = 0f; }
        else if (h < 120f) { r = x; g = c; b = 0f; }
        else if (h < 180f) { r = 0f; g = c; b = x; }
        else if (h < 240f) { r = 0f; g = x; b = c; }
        else if (h < 300f) { r = x; g = 0f; b = c; }
        else { r = c; g = 0f; b = x; }
        rgb[0] = r + m; rgb[1] = g + m; rgb[2] = b + m;
    }

    // ---- RGB HSL ----
    public static void rgbToHsl(float[] rgb, float[] hsl) {
        float r = rgb[0], g = rgb[1], b = rgb[2];
        float max = Math.max(r, Math.max(g, b)), min = Math.min(r, Math.min(g, b));
        float l = (max + min) / 2f, d = max - min, h = 0f, s = 0f;
        if (d > 0f) {
            // The denominator is zero only when l is 0 or 1, which needs d to be 0, so the d > 0
            // guard covers it.
            s = d / (1f - Math.abs(2f * l - 1f));
            if (max == r) h = ((g - b) / d) % 6f;
            else if (max == g) h = ((b - r) / d) + 2f;
            else h = ((r - g) / d) + 4f;
            h *= 60f;
            if (h < 0f) h += 360f;
        }
        hsl[0] = h; hsl[1] = clamp01(s); hsl[2] = clamp01(l);
    }

    public static void hslToRgb(float[] hsl, float[] rgb) {
        float h = ((hsl[0] % 360f) + 360f) % 360f, s = clamp01(hsl[1]), l = clamp01(hsl[2]);
        float c = (1f - Math.abs(2f * l - 1f)) * s;
        float x = c * (1f - Math.abs((h / 60f) % 2f - 1f)), m = l - c / 2f;
        float r, g, b;
        if (h < 60f) { r = c; g = x; b = 0f; }
        else if (h < 120f) { r = x; g = c; b = 0f; }
        else if (h < 180f) { r = 0f; g = c; b = x; }
        else if (h < 240f) { r = 0f; g = x; b = c; }
        else if (h < 300f) { r = x; g = 0f; b = c; }
        else { r = c; g = 0f; b = x; }
        rgb[0] = r + m; rgb[1] = g + m; rgb[2] = b + m;
    }

    // ---- RGB CIE XYZ D65 CIE Lab ----
    static float[] rgbToXyz(float[] rgb) {
        float[] lin = new float[3];
        for (int i = 0; i < 3; i++) {
            float u = clamp01(rgb[i]);
            // sRGB decoding to linear light, then the sRGB-to-XYZ matrix, whose middle row gives
            // luminance Y.
            lin[i] = u <= 0.04045f ? u / 12.92f : (float) Math.pow((u + 0.055f) / 1.055f, 2.4);
        }
        return new float[]{
                0.4124564f * lin[0] + 0.3575761f * lin[1] + 0.1804375f * lin[2],
                0.2126729f * lin[0] + 0.7151522f * lin[1] + 0.0721750f * lin[2],
                0.0193339f * lin[0] + 0.1191920f * lin[1] + 0.9503041f * lin[2]};
    }

    static float labF(float t) {
        // Below (6/29)^3 a linear segment replaces the cube root, whose slope is unbounded at
        // zero; 0.12841856 is 3*(6/29)^2.
        return t > 0.008856452f ? (float) Math.cbrt(t) : (t / 0.12841856f + 16f / 116f);
    }

    public static void rgbToLab(float[] rgb, float[] lab) {
        float[] xyz = rgbToXyz(rgb);
        // X and Z are divided by the D65 white point; Y is already relative to a white of 1.
        float fx = labF(xyz[0] / 0.95047f), fy = labF(xyz[1]), fz = labF(xyz[2] / 1.08883f);
        lab[0] = 116f * fy - 16f;
        lab[1] = 500f * (fx - fy);
        lab[2] = 200f * (fy - fz);
    }

    static float labFInv(float t) {
        // Inverse of labF; it switches at 6/29, the value labF gives at its own threshold.
        return t > 6f / 29f ? t * t * t : (t - 16f / 116f) * 0.12841856f;
    }

    public static void labToRgb(float[] lab, float[] rgb) {
        float fy = (lab[0] + 16f) / 116f, fx = fy + lab[1] / 500f, fz = fy - lab[2] / 200f;
        float x = 0.95047f * labFInv(fx), y = labFInv(fy), z = 1.08883f * labFInv(fz);
        // XYZ back to linear sRGB and then sRGB encoding; out-of-gamut Lab colors are clamped per
        // channel, not mapped into gamut.
        float r = 3.2404542f * x - 1.5371385f * y - 0.4985314f * z;
        float g = -0.9692660f * x + 1.8760108f * y + 0.0415560f * z;
        float b = 0.0556434f * x - 0.2040259f * y + 1.0572252f * z;
        float[] out = {r, g, b};
        for (int i = 0; i < 3; i++) {
            float u = out[i];
            rgb[i] = clamp01(u <= 0.0031308f ? 12.92f * u : 1.055f * (float) Math.pow(u, 1f / 2.4f) - 0.055f);
        }
    }

    // ---- Paint RYB RGB display hue ----
    // Anchor hues of the paint wheel and their display-hue counterparts.
    static final float[] RYB_H = {0f, 30f, 60f, 120f, 180f, 240f, 360f};
    /**
     * Both tables must have the same length, ascend, start at 0 and end at 360, so every wrapped
     * hue lands in some segment.
     */
    static final float[] RGB_H = {0f, 30f, 60f, 140f, 240f, 280f, 360f};
    /** Warp a hue through the remap curve (piecewise-linear between anchors). */
    static float remap(float h, float[] from, float[] to) {
        h = ((h % 360f) + 360f) % 360f;
        for (int i = 0; i < from.length - 1; i++) {
            if (h <= from[i + 1]) {
                // Example: RYB hue 150 lies between 120 and 180, t=0.5, giving display hue 140 +
                // 0.5*100 = 190.
                float t = (h - from[i]) / (from[i + 1] - from[i]);
                return to[i] + t * (to[i + 1] - to[i]);
            }
        }
        // Fallback for a hue beyond the last anchor.
        return to[to.length - 1];
    }
    public static float rybHueToRgbHue(float hRyb) { return remap(hRyb, RYB_H, RGB_H); }
    public static float rgbHueToRybHue(float hRgb) { return remap(hRgb, RGB_H, RYB_H); }

    static final String[] RYB_NAMES = {"Red", "Orange", "Yellow", "Green", "Blue", "Violet"};
    /** Nearest of the six paint-wheel names to a hue. */
    public static String rybName(float hRyb) {
        hRyb = ((hRyb % 360f) + 360f) % 360f;
        float[] ref = {0f, 30f, 60f, 120f, 180f, 240f};
        int best = 0; float bd = 1e9f;
        for (int i = 0; i < ref.length; i++) {
            // Distance is measured around the circle, so 350 is 10 from Red, not 350; on ties the
            // earlier name is kept.
            float d = Math.abs(hRyb - ref[i]); d = Math.min(d, 360f - d);
            if (d < bd) { bd = d; best = i; }
        }
        return RYB_NAMES[best];
    }

    public static float luminance(float[] rgb) {
        // Uses the Y weights of the XYZ matrix, but on the given channels directly, without
        // linearizing.
        return 0.2126f * rgb[0] + 0.7152f * rgb[1] + 0.0722f * rgb[2];
    }

    public static float[] parseHex(String s) {
        if (s == null) return null;
        s = s.trim();
        if (s.startsWith("#")) s = s.substring(1);
        // Three-digit shorthand doubles each digit, so "f0a" becomes "ff00aa".
        if (s.length() == 3) {
            StringBuilder sb = new StringBuilder();
            for (char c : s.toCharArray()) sb.append(c).append(c);
            s = sb.toString();
        }
        // After trimming and removing one leading #, any length other than 3 or 6 returns null,
        // and so does text that parseInt rejects.
        if (s.length() != 6) return null;
        try {
            int rgb = Integer.parseInt(s, 16);
            return new float[]{((rgb >> 16) & 0xFF) / 255f, ((rgb >> 8) & 0xFF) / 255f, (rgb & 0xFF) / 255f};
        } catch (NumberFormatException e) { return null; }
    }

    public static String toHex(float[] rgb) {
        // Channels are clamped and rounded to the nearest byte; output is lowercase with a leading
        // #.
        int r = (int) (clamp01(rgb[0]) * 255f + 0.5f), g = (int) (clamp01(rgb[1]) * 255f + 0.5f),
                b = (int) (clamp01(rgb[2]) * 255f + 0.5f);
        return String.format("#%02x%02x%02x", r, g, b);
    }
}
