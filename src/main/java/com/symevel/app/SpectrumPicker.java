package com.symevel.app;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class SpectrumPicker {

    private SpectrumPicker() {}

    /**
     * Readout ids differ from the colorSys numbering used by readoutForPaint. Ids 0..6 index
     * SYSTEM_NAMES; the negative ids, pigment and grey, have no entry there.
     */
    public static final int SYS_PIGMENT = -1, SYS_RGB = 0, SYS_CMYK = 1,
            SYS_HSB = 2, SYS_HSL = 3, SYS_LAB = 4, SYS_RYB = 5,
            SYS_HEX = 6, SYS_GRAY = -2;

    public static final String[] SYSTEM_NAMES =
            { "RGB", "CMYK", "HSB", "HSL", "Lab", "RYB", "Hex" };

    /**
     * Rounds and does not clamp, so 0.125 gives "13%" and 1.2 gives "120%".
     */
    static String pct(float v) { return Math.round(v * 100) + "%"; }

    /* ---- popovers (mutually exclusive) ---- */

    public static final int POP_NONE = 0, POP_BRUSH = 1, POP_SURFACE = 2,
            POP_MATERIALS = 3, POP_COLOR = 4;

    /** Which flyout is open — at most one at a time (tapping another
     *  switches; tapping the same one closes). Pure state machine. */
    public static final class PopoverState {
        private int open = POP_NONE;
        public int openKind() { return open; }
        public boolean isOpen() { return open != POP_NONE; }
        public boolean isOpen(int kind) { return open == kind; }
        public boolean toggle(int kind) {
            // Toggling the open kind closes it; any other kind replaces it, so at most one is ever
            // open.
            open = (open == kind) ? POP_NONE : kind;
            return open != POP_NONE;
        }
        public void open(int kind) { open = kind; }
        public void close() { open = POP_NONE; }
        /** The kind that should act on a commit (pick a material/colour),
         *  then close. Returns POP_NONE if nothing was open. */
        public int pick() { int k = open; open = POP_NONE; return k; }
    }

    /** Readout for the drawing paint, given a colorSys value
     *  (0 pigment·1 RGB·2 CMYK·3 HSB·4 HSL·5 RYB·6 Lab·7 Gray·8 Hex).
     *  Pigment names the nearest material; Gray = luminance %. */
    public static String readoutForPaint(float[] rgb, int colorSys,
            String[] materialNames, float[][] materials) {
        // colorSys -> readout system id.
        int sys = systemForPaintColorSys(colorSys);
        if (sys == SYS_GRAY)
            return "Grey " + pct(Chroma.luminance(rgb));
        if (sys == SYS_PIGMENT) {
            // Nearest material by squared distance over the first three channels. The square root
            // is skipped because only the order matters. The strict < keeps the earlier material
            // on ties.
            float best = Float.MAX_VALUE; int bi = 0;
            for (int i = 0; i < materials.length; i++) {
                float d = 0f;
                for (int c = 0; c < 3; c++) {
                    float dl = rgb[c] - materials[i][c];
                    d += dl * dl;
                }
                if (d < best) { best = d; bi = i; }
            }
            // Falls back to "Pigment" when there are fewer names than materials.
            String n = (bi < materialNames.length)
                    ? materialNames[bi] : "Pigment";
            return n + " \u00b7 " + Chroma.toHex(rgb);
        }
        return readout(rgb, sys);
    }

    /**
     * Lab and RYB are swapped between the two numberings: colorSys 5 maps to SYS_RYB (5), and
     * colorSys 6 maps to SYS_LAB (4).
     */
    public static int systemForPaintColorSys(int colorSys) {
        switch (colorSys) {
            case 1: return SYS_RGB;
            case 2: return SYS_CMYK;
            case 3: return SYS_HSB;
            case 4: return SYS_HSL;
            case 5: return SYS_RYB;
            case 6: return SYS_LAB;
            case 7: return SYS_GRAY;
            case 8: return SYS_HEX;
            default: return SYS_PIGMENT;      // 0 and anything unknown
        }
    }

    /* ---- readouts ---- */

    /** Text readout of an sRGB colour in the given system. */
    public static String readout(float[] rgb, int system) {
        // Four slots because CMYK writes four values.
        float[] t = new float[4];
        switch (system) {
            case SYS_RGB:
                return "R " + Math.round(rgb[0] * 255)
                        + " \u00b7 G " + Math.round(rgb[1] * 255)
                        + " \u00b7 B " + Math.round(rgb[2] * 255);
            case SYS_CMYK:
                Chroma.rgbToCmyk(rgb, t);
                return "C " + pct(t[0]) + " \u00b7 M " + pct(t[1])
                        + " \u00b7 Y " + pct(t[2]) + " \u00b7 K " + pct(t[3]);
            case SYS_HSB:
                Chroma.rgbToHsv(rgb, t);
                return "H " + Math.round(t[0]) + "\u00b0 \u00b7 S " + pct(t[1])
                        + " \u00b7 B " + pct(t[2]);
            case SYS_HSL:
                Chroma.rgbToHsl(rgb, t);
                return "H " + Math.round(t[0]) + "\u00b0 \u00b7 S " + pct(t[1])
                        + " \u00b7 L " + pct(t[2]);
            case SYS_LAB:
                Chroma.rgbToLab(rgb, t);
                // Locale.US keeps '.' as the decimal separator whatever the device locale is.
                return String.format(Locale.US,
                        "L %.1f \u00b7 a %.1f \u00b7 b %.1f", t[0], t[1], t[2]);
            case SYS_RYB: {
                // Only the hue is moved onto the RYB wheel; S and B stay the HSV values.
                Chroma.rgbToHsv(rgb, t);
                float wheel = Chroma.rgbHueToRybHue(t[0]);
                return "Wheel " + Math.round(wheel) + "\u00b0 ("
                        + Chroma.rybName(wheel) + ") \u00b7 S " + pct(t[1])
                        + " \u00b7 B " + pct(t[2]);
            }
            case SYS_HEX:
                return Chroma.toHex(rgb);
            // SYS_PIGMENT and SYS_GRAY passed here directly also land in this branch and read as
            // hex.
            default: {
                return Chroma.toHex(rgb);
            }
        }
    }

    /* ---- coordinate mapping ---- */

    /** Hue strip (perimeter) position 0..1 -> hue degrees. */
    public static float hueFromStrip(float pos) { return clamp01(pos) * 360f; }

    /** Gradient-field position (nx right, ny down, 0..1) -> sat/bright for
     *  the current hue. */
    public static void satBrightFromField(float nx, float ny, float[] outSb) {
        outSb[0] = clamp01(nx);
        // ny grows downward, so it is inverted: the top edge (ny 0) is full brightness.
        outSb[1] = clamp01(1f - ny);
    }

    /** Field colour for (hueDeg, sat, bright). */
    public static void fieldColor(float hueDeg, float sat, float bright,
            float[] outRgb) {
        // Saturation and brightness are clamped, but the hue is passed through unchanged.
        Chroma.hsvToRgb(
                new float[] { hueDeg, clamp01(sat), clamp01(bright) }, outRgb);
    }

    /** The split-tone pair of a colour: out[0] its hue in degrees, out[1] its saturation. */
    public static void splitToneFromRgb(float[] rgb, float[] out) {
        float[] hsv = new float[3];
        Chroma.rgbToHsv(rgb, hsv);
        out[0] = hsv[0];
        out[1] = hsv[1];
    }

    static float clamp01(float v) { return v < 0 ? 0 : v > 1 ? 1 : v; }

    /* ---- fine drag ---- */

    /** ≤120 pt/s -> 0.12 (12 % sensitivity), ≥1200 -> 1.
        Linear in between so a dial's motion follows the finger smoothly. */
    public static float fineFactor(float ptPerSec) {
        if (ptPerSec <= 120f) return 0.12f;
        if (ptPerSec >= 1200f) return 1f;
        // Example: 660 pt/s gives t = 0.5, so the factor is 0.12 + 0.5 · 0.88 = 0.56.
        float t = (ptPerSec - 120f) / (1200f - 120f);
        return 0.12f + t * (1f - 0.12f);
    }

    public static float applyDrag(float current, float dValue, float ptPerSec) {
        return clamp01(current + dValue * fineFactor(ptPerSec));
    }

    /** Hue wraps instead of clamping (a dial is a circle). */
    public static float applyHueDrag(float currentDeg, float dDeg,
                                     float ptPerSec) {
        // Java % keeps the sign of the dividend. 350 + 20 gives 10, and -30 gives -30, which the
        // next line turns into 330.
        float v = (currentDeg + dDeg * fineFactor(ptPerSec)) % 360f;
        return v < 0 ? v + 360f : v;
    }

    /* ---- Display P3 persistence ----
     *
     * Pinned out-of-sRGB swatches store the P3 coordinates themselves,
     * flagged "P3:r,g,b" to distinguish them from sRGB hex.
     */

    // Display P3 -> XYZ, row by row.
    private static final float[] P3_TO_XYZ = {
        0.48657095f, 0.26566768f, 0.19859438f,   // X row
        0.22897457f, 0.69173855f, 0.07928691f,   // Y row
        0.00000000f, 0.04511338f, 1.0439446f,    // Z row
    };

    /** Gamma-encoded Display P3 -> sRGB (gamma-encoded, not clamped). */
    public static void p3ToSrgb(float[] p3, float[] out) {
        // Display P3 shares the sRGB transfer curve: decode it before the linear matrices.
        float[] rgb = new float[3];
        for (int i = 0; i < 3; i++)
            rgb[i] = p3[i] <= 0.04045f ? p3[i] / 12.92f : (float) Math.pow((p3[i] + 0.055f) / 1.055f, 2.4f);
        float x = P3_TO_XYZ[0] * rgb[0] + P3_TO_XYZ[1] * rgb[1] + P3_TO_XYZ[2] * rgb[2];
        float y = P3_TO_XYZ[3] * rgb[0] + P3_TO_XYZ[4] * rgb[1] + P3_TO_XYZ[5] * rgb[2];
        // The Z row's first coefficient is zero, so the red term is left out.
        float z = P3_TO_XYZ[7] * rgb[1] + P3_TO_XYZ[8] * rgb[2];
        // XYZ -> linear sRGB.
        float lr =  3.2404542f * x - 1.5371385f * y - 0.4985314f * z;
        float lg = -0.9692660f * x + 1.8760108f * y + 0.0415560f * z;
        float lb =  0.0556434f * x - 0.2040259f * y + 1.0572252f * z;
        float[] lin = new float[] { lr, lg, lb };
        // sRGB transfer curve.
        for (int i = 0; i < 3; i++) {
            float v = lin[i];
            // Negative values take the linear branch and stay negative, and values above 1 stay
            // above 1. Callers rely on this to detect gamut overflow.
            out[i] = v <= 0.0031308f
                ? 12.92f * v : 1.055f * (float) Math.pow(v, 1f / 2.4f) - 0.055f;
        }
    }

    /** True when the P3 value lies outside the sRGB gamut
     *  (pinned swatch must store coordinates). */
    public static boolean isOutOfSrgb(float[] p3) {
        float[] s = new float[3];
        p3ToSrgb(p3, s);
        // The 0.001 tolerance keeps float noise at the gamut edge from counting as out of gamut.
        for (float v : s) if (v < -0.001f || v > 1.001f) return true;
        return false;
    }

    /** The closest in-gamut sRGB equivalent of a P3 value. */
    public static void clampedSrgb(float[] p3, float[] out) {
        float[] s = new float[3];
        p3ToSrgb(p3, s);
        // Each channel is clamped on its own; there is no hue-preserving mapping.
        for (int i = 0; i < 3; i++) out[i] = clamp01(s[i]);
    }

    /* ---- swatch/pin encoding ---- */

    /** Encodes one swatch in a single line: sRGB hex, or clamped P3
     *  coordinates when wideGamut is set. */
    public static String encodeSwatch(float[] rgb, boolean wideGamut) {
        if (!wideGamut) return Chroma.toHex(rgb);
        // Three decimals with a '.' separator, so the commas can be split reliably when decoding.
        return String.format(Locale.US, "P3:%.3f,%.3f,%.3f",
                clamp01(rgb[0]), clamp01(rgb[1]), clamp01(rgb[2]));
    }

    public static boolean isP3Line(String s) {
        return s != null && s.startsWith("P3:");
    }

    /** Decode one line (hex or "P3:r,g,b") to sRGB; null if malformed. */
    public static float[] decodeSwatch(String s) {
        if (s == null) return null;
        // Trimming first lets lines with surrounding whitespace decode.
        s = s.trim();
        if (isP3Line(s)) {
            String[] p = s.substring(3).split(",");
            if (p.length != 3) return null;
            try {
                float[] vals = new float[3];
                for (int i = 0; i < 3; i++) vals[i] = Float.parseFloat(p[i]);
                float[] out = new float[3];
                // The result is clamped sRGB, so wide-gamut detail is lost; decodeP3 returns the
                // raw coordinates.
                clampedSrgb(vals, out);
                return out;
            } catch (NumberFormatException e) { return null; }
        }
        // A P3 line is never passed to parseHex; prefix detection decides the format.
        return Chroma.parseHex(s);   // null on malformed
    }

    /* ---- swatch line <-> P3 coordinates ---- */

    /** The stored P3 coordinates, or null for a plain sRGB hex line
     *  or a malformed P3 line. */
    public static float[] decodeP3(String line) {
        if (!isP3Line(line)) return null;
        // Values are not range-checked, so a stored coordinate outside 0..1 comes back as is.
        String[] p = line.trim().substring(3).split(",");
        if (p.length != 3) return null;
        try {
            float[] vals = new float[3];
            for (int i = 0; i < 3; i++) vals[i] = Float.parseFloat(p[i]);
            return vals;
        } catch (NumberFormatException e) { return null; }
    }

    /* ---- bounded recents / library parsing ---- */

    /** Push a swatch line to the front (de-duplicated, most-recent on
     *  top), bounded to `max`. Mutates `list` in place. */
    public static void pushEncoded(java.util.List<String> list, String line,
            int max) {
        if (line == null) return;
        // Equality is exact string equality, so the same colour written differently counts twice.
        // One remove suffices because this method keeps the list free of duplicates.
        list.remove(line);
        list.add(0, line);
        while (list.size() > max) list.remove(list.size() - 1);
    }

    /** Parse a stored newline-separated folio string into its valid
     *  swatch lines (hex or P3:), in file order. Blank and malformed
     *  lines are dropped. */
    public static java.util.List<String> parseStored(String stored) {
        java.util.List<String> out = new java.util.ArrayList<String>();
        if (stored == null) return out;
        for (String raw : stored.split("\n")) {
            // Trimming also strips a trailing '\r' from CRLF text.
            String line = raw.trim();
            if (line.isEmpty()) continue;
            boolean ok = isP3Line(line) ? decodeP3(line) != null
                : Chroma.parseHex(line) != null;
            // Valid lines are kept verbatim rather than re-encoded.
            if (ok) out.add(line);
        }
        return out;
    }
}
