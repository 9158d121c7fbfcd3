package com.symevel.app;

/**
 * Enlargement and print prep — pure math on ARGB buffers. Upscaling uses a bilinear
 * filter plus optional soft glow, sharpening and paper finish; {@link #printInfo}
 * reports the effective print DPI for a given output size.
 */
public final class Enlarger {
    /** Upper bound on the long edge of an enlarged image, in pixels. */
    public static final int MAX_LONG_EDGE = 4096;

    /**
     * Indexes run parallel to PAPER_SIZE_INCHES.
     */
    public static final String[] PAPER_SIZE_NAMES = {"4×6″", "5×7″", "8×10″", "10×8″", "A4"};
    /** Width × height in inches per paper size. */
    public static final float[][] PAPER_SIZE_INCHES = {
            {4, 6}, {5, 7}, {8, 10}, {10, 8}, {8.27f, 11.69f}};
    public static final int[] DPI_CHOICES = {150, 300};

    private Enlarger() {}

    /** Target pixel size {w, h} for a scale factor, capped at MAX_LONG_EDGE. */
    public static int[] targetSize(int srcW, int srcH, float scale) {
        // Math.max(1, …) keeps a tiny scale from giving a zero size. 3000×2000 at scale 2 is
        // 6000×4000; k = 4096 / 6000 then yields 4096×2731.
        int w = Math.max(1, Math.round(srcW * scale));
        int h = Math.max(1, Math.round(srcH * scale));
        int longEdge = Math.max(w, h);
        if (longEdge > MAX_LONG_EDGE) {
            float k = MAX_LONG_EDGE / (float) longEdge;
            w = Math.max(1, Math.round(w * k));
            h = Math.max(1, Math.round(h * k));
        }
        return new int[]{w, h};
    }

    /** True when targetSize() had to cap the result. */
    public static boolean wasCapped(int srcW, int srcH, float scale) {
        // Uses the same rounding as targetSize before its cap, so the two always agree.
        return Math.max(Math.round(srcW * scale), Math.round(srcH * scale)) > MAX_LONG_EDGE;
    }

    /** Bilinear upscale of an ARGB buffer to an opaque dstW × dstH buffer. */
    public static int[] upscale(int[] src, int srcW, int srcH, int dstW, int dstH) {
        // When the size is unchanged this returns a copy that keeps the source alpha. Every other
        // path is opaque.
        if (dstW == srcW && dstH == srcH) return src.clone();
        int[] dst = new int[dstW * dstH];
        for (int y = 0; y < dstH; y++) {
            // Corners are aligned, so the first and last rows sample the first and last source
            // rows exactly. srcH 3 to dstH 5 samples 0, 0.5, 1, 1.5, 2. dstH 1 avoids division by
            // zero.
            float sy = dstH == 1 ? 0 : y * (float) (srcH - 1) / (dstH - 1);
            // On the last row y1 clamps to y0, where fy is 0.
            int y0 = (int) sy, y1 = Math.min(srcH - 1, y0 + 1);
            float fy = sy - y0;
            for (int x = 0; x < dstW; x++) {
                float sx = dstW == 1 ? 0 : x * (float) (srcW - 1) / (dstW - 1);
                int x0 = (int) sx, x1 = Math.min(srcW - 1, x0 + 1);
                float fx = sx - x0;
                int c00 = src[y0 * srcW + x0], c01 = src[y0 * srcW + x1];
                int c10 = src[y1 * srcW + x0], c11 = src[y1 * srcW + x1];
                // Source alpha is dropped.
                int a = 0xFF;
                int r = bilin(c00, c01, c10, c11, fx, fy, 16);
                int g = bilin(c00, c01, c10, c11, fx, fy, 8);
                int b = bilin(c00, c01, c10, c11, fx, fy, 0);
                dst[y * dstW + x] = (a << 24) | (r << 16) | (g << 8) | b;
            }
        }
        return dst;
    }

    static int bilin(int c00, int c01, int c10, int c11, float fx, float fy, int shift) {
        float top = ((c00 >> shift) & 0xFF) * (1 - fx) + ((c01 >> shift) & 0xFF) * fx;
        float bot = ((c10 >> shift) & 0xFF) * (1 - fx) + ((c11 >> shift) & 0xFF) * fx;
        // Adding 0.5 rounds to nearest.
        int v = (int) (top * (1 - fy) + bot * fy + 0.5f);
        return v < 0 ? 0 : (v > 255 ? 255 : v);
    }

    /**
     * Soft glow: screen-blend the image over a blurred copy of itself.
     */
    public static int[] softGlow(int[] src, int w, int h, float amount) {
        // A near-zero amount returns a copy, so the caller always owns the result.
        if (amount <= 0.001f) return src.clone();
        int[] blur = Fx.boxBlur(src, w, h, 3);
        int[] dst = new int[w * h];
        for (int i = 0; i < dst.length; i++) {
            int s = src[i], b = blur[i];
            int r = screen((s >> 16) & 0xFF, (b >> 16) & 0xFF, amount);
            int g = screen((s >> 8) & 0xFF, (b >> 8) & 0xFF, amount);
            int bl = screen(s & 0xFF, b & 0xFF, amount);
            dst[i] = (0xFF << 24) | (r << 16) | (g << 8) | bl;
        }
        return dst;
    }

    /** Screen blend of a base channel by a blur channel, mixed by amount. */
    static int screen(int a, int b, float amount) {
        // Screen blend of a = 100 and b = 200 is about 221.6. With amount 0.5 the result is 161.
        float s = 255f - (255f - a) * (255f - b) / 255f;
        int v = (int) (a * (1 - amount) + s * amount + 0.5f);
        return v < 0 ? 0 : (v > 255 ? 255 : v);
    }

    /**
     * The enlargement pipeline: upscale → optional soft glow → optional unsharp →
     * optional paper finish.
     */
    public static int[] enlarge(int[] src, int srcW, int srcH, float scale,
                                float glow, float sharpen, int paper, float paperAmount) {
        // Every later step runs at the capped size.
        int[] sz = targetSize(srcW, srcH, scale);
        int[] out = upscale(src, srcW, srcH, sz[0], sz[1]);
        if (glow > 0.001f) out = softGlow(out, sz[0], sz[1], glow);
        if (sharpen > 0.001f) out = Fx.unsharp(out, sz[0], sz[1], sharpen);
        if (paper != Darkroom.PAPER_NONE && paperAmount > 0.001f) {
            out = Darkroom.paperFinish(out, sz[0], sz[1], paper, paperAmount);
        }
        return out;
    }

    public static final class PrintInfo {
        public int needW, needH;
        public float effectiveDpi;
        public String qualityNote;
    }

    /** Effective print quality for an output of pixelW × pixelH at printW × printH inches. */
    public static PrintInfo printInfo(int pixelW, int pixelH,
                                      float printWIn, float printHIn, int dpi) {
        PrintInfo info = new PrintInfo();
        // Pixels needed at the chosen DPI. 8×10 inches at 300 DPI needs 2400×3000.
        info.needW = Math.round(printWIn * dpi);
        info.needH = Math.round(printHIn * dpi);
        // Take the best fit over both orientations.
        float dpiFit = Math.max(
                Math.min(pixelW / printWIn, pixelH / printHIn),
                Math.min(pixelW / printHIn, pixelH / printWIn));
        // 3000×2400 pixels for 8×10 inches gives 240 DPI upright and 300 DPI rotated, so 300 is
        // reported.
        info.effectiveDpi = dpiFit;
        if (dpiFit >= 300f) info.qualityNote = "Print-sharp at this size.";
        else if (dpiFit >= 150f) info.qualityNote = "Good — fine at normal viewing distance.";
        else if (dpiFit >= 100f) info.qualityNote = "Soft — best viewed from a step back.";
        else info.qualityNote = "Will look soft — pick a smaller print, or enlarge first.";
        return info;
    }
}
