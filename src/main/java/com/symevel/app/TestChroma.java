/*
 * Every assertion in main goes through check, which prints PASS or FAIL and bumps the shared
 * failures counter that decides the exit status at the end. Colour conversions are tested against
 * fixed anchor colours and round trips, each colour space with its own absolute tolerance. The
 * TIFF bytes are parsed back by hand with the little-endian readers u16, u32 and ifdValue, so
 * header tags and raw strip bytes can be compared with the input pixels. The SVG output is checked
 * only by searching for substrings.
 */
package com.symevel.app;

import java.util.ArrayList;
import java.util.List;

/** Host-side checks for the Chroma colour conversions (CMYK/HSV/HSL/LAB/RYB,
 *  hex), the uncompressed RGB and CMYK TIFF output of TiffWriter, and the
 *  SVG produced by SvgExport. Exits with status 1 on any failure. */
public class TestChroma {
    /**
     * Shared by every check call; any nonzero value makes main exit with status 1.
     */
    static int failures = 0;
    static void check(boolean ok, String id) {
        if (ok) System.out.println("PASS " + id);
        else { System.out.println("FAIL " + id); failures++; }
    }
    /**
     * Loops over a's length only, so b must be at least as long; the tolerance is absolute per
     * channel, not relative.
     */
    static boolean near(float[] a, float[] b, float tol) {
        for (int i = 0; i < a.length; i++) {
            if (Math.abs(a[i] - b[i]) > tol) return false;
        }
        return true;
    }
    /**
     * Little-endian: bytes 0x2A then 0x00 give 42. Masking with 0xFF stops Java's signed bytes
     * from sign-extending.
     */
    static int u16(byte[] d, int o) { return (d[o] & 0xFF) | ((d[o + 1] & 0xFF) << 8); }
    /**
     * Returns a long so that offsets or counts at or above 2^31 stay positive.
     */
    static long u32(byte[] d, int o) {
        return ((long) (d[o] & 0xFF))
                | ((long) (d[o + 1] & 0xFF) << 8)
                | ((long) (d[o + 2] & 0xFF) << 16)
                | ((long) (d[o + 3] & 0xFF) << 24);
    }
    /** Value of `tag` in the single IFD at `ifd` (-1 if absent). A single SHORT
     *  is read from the value field as 16 bits, anything else as 32 bits. */
    static long ifdValue(byte[] d, int ifd, int tag) {
        // An IFD is a 2-byte entry count followed by 12-byte entries (tag, type, count, value or
        // offset), so entry 3 starts at ifd + 38.
        int count = u16(d, ifd);
        for (int i = 0; i < count; i++) {
            int e = ifd + 2 + i * 12;
            if (u16(d, e) == tag) {
                int type = u16(d, e + 2);
                long n = u32(d, e + 4);
                // TIFF type 3 is SHORT; a single SHORT sits in the low two bytes of the value
                // field, so reading 32 bits there could pick up padding.
                if (type == 3 && n == 1) return u16(d, e + 8);
                return u32(d, e + 8);
            }
        }
        return -1;
    }

    public static void main(String[] args) throws Exception {
        float[] c = new float[4];
        float[] rgb = new float[3];

        // --- CMYK: anchors, total ink, round trip, proof ---
        Chroma.rgbToCmyk(new float[]{1f, 1f, 1f}, c);
        check(near(c, new float[]{0f, 0f, 0f, 0f}, 1e-4f), "cmyk-white");
        Chroma.rgbToCmyk(new float[]{0f, 0f, 0f}, c);
        check(near(c, new float[]{0f, 0f, 0f, 1f}, 1e-4f), "cmyk-black");
        Chroma.rgbToCmyk(new float[]{1f, 0f, 0f}, c);
        check(near(c, new float[]{0f, 1f, 1f, 0f}, 1e-4f), "cmyk-red");
        Chroma.rgbToCmyk(new float[]{0f, 0.5f, 1f}, c);
        // The expected ink sum is 1.5, for example C 1 plus M 0.5 with no yellow or black.
        check(Math.abs(Chroma.totalInk(c) - 1.5f) < 0.01f, "cmyk-totalink");
        float[][] samples = {
            {0.9f, 0.2f, 0.35f}, {0.1f, 0.7f, 0.4f}, {0.25f, 0.25f, 0.8f},
            {0.6f, 0.55f, 0.5f}, {1f, 0.85f, 0.1f},
        };
        for (int i = 0; i < samples.length; i++) {
            Chroma.rgbToCmyk(samples[i], c);
            Chroma.cmykToRgb(c, rgb);
            // CMYK round trips allow 0.02 per channel, looser than the 0.01 used for HSV and HSL.
            check(near(samples[i], rgb, 0.02f), "cmyk-roundtrip-" + i);
        }
        // proof: white stays white; saturated red stays strongly red with little blue.
        check(Chroma.cmykProofPixel(0xFFFFFFFF) == 0xFFFFFFFF, "proof-white");
        int proofRed = Chroma.cmykProofPixel(0xFFFF0000);
        // Pixels are packed ARGB, so blue is the low byte and red is bits 16 to 23.
        int pb = proofRed & 0xFF;
        int pr = (proofRed >> 16) & 0xFF;
        check(pb < 40 && pr > 200, "proof-red-printable");

        // --- RGB <-> HSV / HSL ---
        float[] hsv = new float[3];
        for (int i = 0; i < samples.length; i++) {
            Chroma.rgbToHsv(samples[i], hsv);
            Chroma.hsvToRgb(hsv, rgb);
            check(near(samples[i], rgb, 0.01f), "hsv-roundtrip-" + i);
        }
        Chroma.hsvToRgb(new float[]{0f, 1f, 1f}, rgb);  // hue 0 = red
        check(near(rgb, new float[]{1f, 0f, 0f}, 1e-4f), "hsv-red");
        float[] hsl = new float[3];
        for (int i = 0; i < samples.length; i++) {
            Chroma.rgbToHsl(samples[i], hsl);
            Chroma.hslToRgb(hsl, rgb);
            check(near(samples[i], rgb, 0.01f), "hsl-roundtrip-" + i);
        }

        // --- CIELAB ---
        float[] lab = new float[3];
        for (int i = 0; i < samples.length; i++) {
            Chroma.rgbToLab(samples[i], lab);
            Chroma.labToRgb(lab, rgb);
            // LAB is given the widest tolerance, 0.04, of all the round trips.
            check(near(samples[i], rgb, 0.04f), "lab-roundtrip-" + i);
        }
        Chroma.rgbToLab(new float[]{1f, 1f, 1f}, lab);
        check(Math.abs(lab[0] - 100f) < 0.5f, "lab-white-L");

        // --- RYB anchors + invertibility of the hue mapping ---
        check(Math.abs(Chroma.rybHueToRgbHue(0f) - 0f) < 1e-3f, "ryb-red-anchor");
        check(Math.abs(Chroma.rybHueToRgbHue(60f) - 60f) < 1e-3f, "ryb-yellow-anchor");
        check(Math.abs(Chroma.rybHueToRgbHue(180f) - 240f) < 1e-3f, "ryb-blue-anchor");
        // The sweep covers 24 hues from 0 to 345. One PASS line is printed on reaching 345, and
        // the first failure reports its hue and stops the loop. Taking min(d, 360 - d) treats
        // 359.8 and 0 as 0.2 apart.
        for (float h = 0f; h < 360f; h += 15f) {
            float back = Chroma.rgbHueToRybHue(Chroma.rybHueToRgbHue(h));
            float d = Math.abs(back - h);
            if (Math.min(d, 360f - d) > 0.5f) {
                check(false, "ryb-invert-" + h);
                break;
            }
            if (h == 345f) check(true, "ryb-invertible");
        }
        check(Chroma.rybName(58f).equals("Yellow"), "ryb-name");
        check(Chroma.toHex(new float[]{1f, 0f, 0f}).equals("#ff0000"), "hex-format");
        // The three-digit short form is expected to expand to full green.
        float[] hx = Chroma.parseHex("#0f0");
        check(hx != null && near(hx, new float[]{0f, 1f, 0f}, 1e-4f), "hex-parse-short");
        check(Chroma.parseHex("nope") == null, "hex-parse-bad");

        // --- TIFF: 4x3 RGB ---
        int w = 4, h = 3;
        int[] px = new int[w * h];
        for (int i = 0; i < px.length; i++) {
            // A different multiplier per channel keeps the channels distinct; for i = 3 this gives
            // R 111, G 17 (273 mod 256) and B 159.
            px[i] = 0xFF000000 | ((i * 37 % 256) << 16) | ((i * 91 % 256) << 8) | (i * 53 % 256);
        }
        byte[] rgbTiff = TiffWriter.writeRgbTiff(px, w, h);
        // 'II' marks little-endian byte order, which u16 and u32 assume.
        check(rgbTiff[0] == 'I' && rgbTiff[1] == 'I', "tiff-endian");
        check(u16(rgbTiff, 2) == 42, "tiff-magic");
        // Bytes 4 to 7 of the header hold the offset of the first IFD.
        int ifdRgb = (int) u32(rgbTiff, 4);
        // Standard TIFF tags: 256 width, 257 height, 262 photometric (2 = RGB), 277 samples per
        // pixel, 259 compression (1 = none), 273 strip offsets, 279 strip byte counts.
        check(ifdValue(rgbTiff, ifdRgb, 256) == w, "tiff-width");
        check(ifdValue(rgbTiff, ifdRgb, 257) == h, "tiff-height");
        check(ifdValue(rgbTiff, ifdRgb, 262) == 2, "tiff-rgb-photo");
        check(ifdValue(rgbTiff, ifdRgb, 277) == 3, "tiff-rgb-spp");
        check(ifdValue(rgbTiff, ifdRgb, 259) == 1, "tiff-uncompressed");
        // Read as a single value, so the pixel loop treats it as the start of one contiguous
        // strip.
        long strip = ifdValue(rgbTiff, ifdRgb, 273);
        // 4 × 3 pixels at 3 bytes each gives 36.
        check(ifdValue(rgbTiff, ifdRgb, 279) == (long) w * h * 3, "tiff-rgb-bytecount");
        boolean pixelsOk = true;
        for (int i = 0; i < px.length; i++) {
            // Each pixel takes 3 bytes in R, G, B order, counted from the start of the strip.
            int off = (int) strip + i * 3;
            int r = rgbTiff[off] & 0xFF, gr = rgbTiff[off + 1] & 0xFF, b = rgbTiff[off + 2] & 0xFF;
            int expect = px[i];
            if (r != ((expect >> 16) & 0xFF) || gr != ((expect >> 8) & 0xFF) || b != (expect & 0xFF)) {
                pixelsOk = false;
                break;
            }
        }
        check(pixelsOk, "tiff-rgb-pixels");

        // --- TIFF: CMYK ---
        int[] cmykPx = {0xFFFF0000, 0xFF00FF00, 0xFF0000FF, 0xFFFFFFFF};
        // Photometric 5 is separated (CMYK) data; 4 pixels at 4 bytes each gives the expected byte
        // count of 16.
        byte[] cmykTiff = TiffWriter.writeCmykTiff(cmykPx, 4, 1);
        int ifdC = (int) u32(cmykTiff, 4);
        check(ifdValue(cmykTiff, ifdC, 262) == 5, "tiff-cmyk-photo");
        check(ifdValue(cmykTiff, ifdC, 277) == 4, "tiff-cmyk-spp");
        check(ifdValue(cmykTiff, ifdC, 279) == 16, "tiff-cmyk-bytecount");
        int sc = (int) ifdValue(cmykTiff, ifdC, 273);
        // red pixel = C0 M255 Y255 K0 ; the white pixel (4th) has no cyan and no black
        check((cmykTiff[sc] & 0xFF) == 0 && (cmykTiff[sc + 1] & 0xFF) == 255
                && (cmykTiff[sc + 2] & 0xFF) == 255 && (cmykTiff[sc + 3] & 0xFF) == 0,
                "tiff-cmyk-red-inks");
        // The white pixel is the fourth, so its bytes start at sc + 12; sc + 12 is its cyan byte
        // and sc + 15 is its black byte.
        check((cmykTiff[sc + 4 + 8] & 0xFF) == 0 && (cmykTiff[sc + 4 + 11] & 0xFF) == 0,
                "tiff-cmyk-white-noink");

        // --- SVG export ---
        List<PaintEngine.Stroke> strokes = new ArrayList<>();
        Brush b = new Brush();
        b.size = 24f;
        b.opacity = 0.9f;
        PaintEngine.Stroke s1 = new PaintEngine.Stroke(b, 1f, 0.2f, 0.1f, 1f, 7);
        s1.pts.add(new float[]{10f, 20f});
        s1.pts.add(new float[]{30f, 40f});
        strokes.add(s1);
        Brush er = new Brush();
        er.toolMode = 2;
        PaintEngine.Stroke se = new PaintEngine.Stroke(er, 0f, 0f, 0f, 1f, 8);
        se.pts.add(new float[]{5f, 5f});
        strokes.add(se);
        // 0.1 × 255 = 25.5, so the expected "1a" (26) requires rounding rather than truncation;
        // 0.2 × 255 = 51 gives "33".
        String svg = SvgExport.export(strokes, 100, 80, new float[]{1f, 1f, 1f});
        check(svg.contains("<svg") && svg.contains("</svg>"), "svg-framed");
        check(svg.contains("stroke=\"#ff331a\""), "svg-stroke-color");
        check(svg.contains("stroke-width=\"24.0\""), "svg-stroke-width");
        // The stroke whose brush has toolMode 2 is expected to emit no path, so the first and last
        // "<path" indices coincide.
        check(svg.indexOf("<path") == svg.lastIndexOf("<path"), "svg-eraser-skipped");

        System.out.println(failures == 0 ? "ALL CHROMA TESTS PASS" : failures + " FAILURES");
        if (failures > 0) System.exit(1);
    }
}
