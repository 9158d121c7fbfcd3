package com.symevel.app;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Builds TIFF bytes in pure Java: a baseline, uncompressed, single-IFD,
 * single-strip TIFF with an RGB or CMYK PhotometricInterpretation and
 * 72 dpi resolution tags.
 *
 * <p>CMYK pixels go through Chroma.rgbToCmyk; each ink amount is clamped to
 * 0..1 and stored as 0..255. Every multi-byte value is written little-endian
 * by le16/le32 directly.
 */
public final class TiffWriter {
    private TiffWriter() {
    }

    /**
     * Writes the low 16 bits, low byte first, to match the "II" byte-order mark in the header.
     */
    static void le16(ByteArrayOutputStream o, int v) throws IOException {
        o.write(v & 0xFF);
        o.write((v >> 8) & 0xFF);
    }

    /**
     * Only the low 32 bits of v are written. Any higher bits are dropped without error.
     */
    static void le32(ByteArrayOutputStream o, long v) throws IOException {
        o.write((int) (v & 0xFF));
        o.write((int) ((v >> 8) & 0xFF));
        o.write((int) ((v >> 16) & 0xFF));
        o.write((int) ((v >> 24) & 0xFF));
    }

    /** One IFD entry. inline=true packs the value into the entry's 4-byte value
     *  field (SHORT/LONG); inline=false writes {@code value} as a file offset. */
    static void entry(ByteArrayOutputStream o, int tag, int type, long count, long value,
                      boolean inline) throws IOException {
        le16(o, tag);
        le16(o, type);
        le32(o, count);
        if (inline) {
            if (type == 3) {              // SHORT count (1) packs into the value's low 16 bits
                le16(o, (int) value);
            } else {                        // LONG inline value
                le32(o, value);
            }
            // Pads the SHORT out to the 4-byte value field so every entry is exactly 12 bytes,
            // which the offset arithmetic in write relies on.
            if (type == 3) {
                o.write(0);
                o.write(0);
            }
        } else {
            le32(o, value);                 // offset to out-of-line data
        }
    }

    /** Core writer. {@code packed} is 0xAARRGGBB; {@code cmyk} selects
     *  photometric 5 + 4 samples, else photometric 2 + 3 samples. */
    static byte[] write(int[] packed, int w, int h, boolean cmyk) throws IOException {
        final int spp = cmyk ? 4 : 3;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // ── header ──
        out.write('I');
        out.write('I');
        le16(out, 42);
        // The IFD starts right after the 8-byte header, and the out-of-line offsets below assume
        // this.
        final long ifdOffset = 8;
        le32(out, ifdOffset);

        // ── out-of-line data, laid out after the IFD ──
        final int entryCount = 12;
        // 2 + 12×12 + 4 = 150, so BitsPerSample sits at 158. For RGB, XResolution is at 164,
        // YResolution at 172 and the pixels at 180; for CMYK they are at 166, 174 and 182.
        // Changing entryCount or the entries means recomputing all of these.
        final int ifdSize = 2 + entryCount * 12 + 4;        // count + entries + next-IFD
        final int bpsOffset = 8 + ifdSize;                  // spp × SHORT
        final int xResOffset = bpsOffset + spp * 2;         // RATIONAL 72/1
        final int yResOffset = xResOffset + 8;
        final int stripOffset = yResOffset + 8;

        // ── IFD ──
        le16(out, entryCount);
        // TIFF requires IFD entries in ascending tag order, so any new tag must be inserted in
        // sorted position.
        entry(out, 256, 4, 1, w, true);                     // ImageWidth (LONG)
        entry(out, 257, 4, 1, h, true);                     // ImageLength
        // Three or four SHORTs take 6 or 8 bytes, more than the 4-byte value field holds, so the
        // values live out of line.
        entry(out, 258, 3, spp, bpsOffset, false);          // BitsPerSample = 8 each
        entry(out, 259, 3, 1, 1, true);                     // Compression = none
        entry(out, 262, 3, 1, cmyk ? 5 : 2, true);          // Photometric: 5=CMYK, 2=RGB
        entry(out, 273, 4, 1, stripOffset, true);           // StripOffsets (single strip)
        entry(out, 277, 3, 1, spp, true);                   // SamplesPerPixel
        entry(out, 278, 4, 1, h, true);                     // RowsPerStrip = whole image
        // Computed in long so w×h×spp cannot overflow int. For example, 100×50 RGB gives 15000.
        entry(out, 279, 4, 1, (long) w * h * spp, true);    // StripByteCounts
        entry(out, 282, 5, 1, xResOffset, false);           // XResolution (RATIONAL)
        entry(out, 283, 5, 1, yResOffset, false);           // YResolution
        entry(out, 296, 3, 1, 2, true);                     // ResolutionUnit = inch
        le32(out, 0);                                       // next IFD = none

        // ── overflow data ──
        for (int i = 0; i < spp; i++) {
            // This overflow block must be written in the same order as the offsets computed above.
            le16(out, 8);                                   // 8 bits per sample
        }
        le32(out, 72);
        le32(out, 1);                                       // XResolution = 72/1
        le32(out, 72);
        le32(out, 1);                                       // YResolution = 72/1

        // ── pixel data (single strip), top-to-bottom ──
        float[] rgb = new float[3];
        float[] k = new float[4];
        // packed must hold at least w×h pixels in row-major order.
        for (int i = 0, n = w * h; i < n; i++) {
            int p = packed[i];
            // The alpha byte is ignored. Colors are written as stored, neither premultiplied nor
            // composited.
            int r = (p >> 16) & 0xFF;
            int g = (p >> 8) & 0xFF;
            int b = p & 0xFF;
            rgb[0] = r / 255f;
            rgb[1] = g / 255f;
            rgb[2] = b / 255f;
            if (cmyk) {
                Chroma.rgbToCmyk(rgb, k);
                for (int c = 0; c < 4; c++) {
                    // ink amount 0..1 → 8-bit
                    out.write((int) (Chroma.clamp01(k[c]) * 255f + 0.5f));
                }
            } else {
                out.write(r);
                out.write(g);
                out.write(b);
            }
        }
        return out.toByteArray();
    }

    /** Uncompressed baseline RGB TIFF for packed 0xAARRGGBB pixels. */
    public static byte[] writeRgbTiff(int[] packedArgb, int w, int h) throws IOException {
        return write(packedArgb, w, h, false);
    }

    /** Uncompressed baseline CMYK TIFF (photometric 5). */
    public static byte[] writeCmykTiff(int[] packedArgb, int w, int h) throws IOException {
        return write(packedArgb, w, h, true);
    }
}
