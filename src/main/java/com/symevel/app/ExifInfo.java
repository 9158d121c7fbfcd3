/*
 * Reads camera, lens, exposure, date, size and orientation metadata from a photo's bytes and turns
 * it into display text. parse recognises a JPEG by its FF D8 start or a bare TIFF by its II/MM
 * byte-order mark. For a JPEG it walks the marker segments to the first APP1 segment tagged Exif
 * and passes that segment's TIFF block to parseTiff. parseTiff reads IFD0 through parseIfd, which
 * fills Info fields and returns the Exif sub-IFD pointer, and then parses that sub-IFD. Every
 * offset is relative to the TIFF block held by Tiff, whose reads return 0 out of range, and any
 * exception leaves the fields filled so far.
 */
package com.symevel.app;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Extracts a practical subset of EXIF metadata directly from a photo's bytes
 * (JPEG or raw TIFF containers) — camera, lens, exposure, date taken,
 * dimensions, orientation. Zero dependencies; best-effort only (unknown or
 * missing tags come back null, NaN or -1 rather than throwing).
 */
public final class ExifInfo {

    private ExifInfo() {}

    /** Parsed EXIF facts. Any field may be null/NaN/-1 if absent from the file. */
    public static final class Info {
        public String make;
        public String model;
        public String lens;
        public String dateTaken;
        public double aperture = Double.NaN;     // f-number
        public double shutterSec = Double.NaN;
        public int iso = -1;
        public double focalMm = Double.NaN;
        public int exifW = -1;
        public int exifH = -1;
        public int orientation = -1;             // EXIF orientation code 1-8

        /**
         * Dimensions and orientation are not counted here, so a file carrying only those reports
         * no EXIF; iso must be positive to count.
         */
        public boolean hasExif() {
            return (make != null && !make.isEmpty())
                    || (model != null && !model.isEmpty())
                    || (lens != null && !lens.isEmpty())
                    || (dateTaken != null && !dateTaken.isEmpty())
                    || !Double.isNaN(aperture) || !Double.isNaN(shutterSec)
                    || iso > 0 || !Double.isNaN(focalMm);
        }

        public String orientationLabel() {
            switch (orientation) {
                case 1: return "Normal";
                case 2: return "Mirrored horizontally";
                case 3: return "Rotated 180°";
                case 4: return "Mirrored vertically";
                case 5: return "Mirrored + rotated 90° CW";
                case 6: return "Rotated 90° CW";
                case 7: return "Mirrored + rotated 90° CCW";
                case 8: return "Rotated 90° CCW";
                // Any code outside 1-8, including the unset -1 and the 0 that readShort returns
                // for odd types, falls through to a dash.
                default: return "—";
            }
        }

        /** Human-readable exposure line, e.g. "f/2.8 · 1/250 s · ISO 400 · 50 mm". */
        public String exposureLine() {
            // Present parts are joined with " · "; a shutter of 1 s or more prints in seconds with
            // one decimal, while shorter ones print as a rounded reciprocal, e.g. 0.004 → 1/250 s.
            StringBuilder sb = new StringBuilder();
            if (!Double.isNaN(aperture)) sb.append("f/").append(String.format(Locale.US, "%.1f", aperture));
            if (!Double.isNaN(shutterSec)) {
                if (sb.length() > 0) sb.append(" · ");
                if (shutterSec >= 1) sb.append(String.format(Locale.US, "%.1f s", shutterSec));
                else if (shutterSec > 0) sb.append("1/").append(Math.round(1.0 / shutterSec)).append(" s");
            }
            if (iso > 0) { if (sb.length() > 0) sb.append(" · "); sb.append("ISO ").append(iso); }
            if (!Double.isNaN(focalMm)) { if (sb.length() > 0) sb.append(" · "); sb.append(String.format(Locale.US, "%.0f mm", focalMm)); }
            return sb.length() == 0 ? "—" : sb.toString();
        }

        /** One preformatted row per displayable field, plus the working size. */
        public List<String> lines(int workingWidth, int workingHeight) {
            List<String> out = new ArrayList<String>();
            // Without EXIF the list holds only this note plus the working-size row.
            if (!hasExif()) {
                out.add("No EXIF data — screenshots and downloads often carry none.");
            } else {
                String cam = "";
                if (make != null && !make.isEmpty()) cam += make;
                // Model is appended after make with a single space, or stands alone when make is
                // missing.
                if (model != null && !model.isEmpty()) cam += (cam.isEmpty() ? "" : " ") + model;
                out.add("Camera: " + (cam.isEmpty() ? "—" : cam));
                out.add("Lens: " + ((lens != null && !lens.isEmpty()) ? lens : "—"));
                out.add("Exposure: " + exposureLine());
                out.add("Date taken: " + ((dateTaken != null && !dateTaken.isEmpty()) ? dateTaken : "—"));
                out.add("Dimensions: " + ((exifW > 0 && exifH > 0) ? (exifW + " × " + exifH) : "—"));
                out.add("Orientation: " + orientationLabel());
            }
            // Always appended, taken from the caller's arguments rather than from the file.
            out.add("Working size: " + workingWidth + " × " + workingHeight + " (this edit's resolution)");
            return out;
        }
    }

    public static Info parse(byte[] bytes) {
        Info info = new Info();
        // Fewer than 10 bytes cannot hold a useful header, so an empty Info comes back.
        if (bytes == null || bytes.length < 10) return info;
        try {
            int i = 0;
            if ((bytes[0] & 0xFF) == 0xFF && (bytes[1] & 0xFF) == 0xD8) {
                // JPEG: scan markers for APP1 Exif
                i = 2;
                // Each segment must start with 0xFF; the walk stops at end-of-image (D9) or
                // start-of-scan (DA), because entropy-coded data follows SOS without
                // length-prefixed segments.
                while (i + 4 <= bytes.length && (bytes[i] & 0xFF) == 0xFF) {
                    int marker = bytes[i + 1] & 0xFF;
                    if (marker == 0xD9 || marker == 0xDA || i + 4 > bytes.length) break;
                    // The big-endian length counts its own two bytes but not the marker, so the
                    // next marker sits at i+2+len; e.g. len 16 at i=2 gives i=20.
                    int len = ((bytes[i + 2] & 0xFF) << 8) | (bytes[i + 3] & 0xFF);
                    if (len < 2 || i + 2 + len > bytes.length) break;
                    if (marker == 0xE1 && len >= 8
                            && bytes[i + 4] == 'E' && bytes[i + 5] == 'x' && bytes[i + 6] == 'i' && bytes[i + 7] == 'f') {
                        // The TIFF header starts after "Exif" and two padding bytes (i+4+6), and
                        // the block ends at the segment end; only the first Exif APP1 is used.
                        parseTiff(info, bytes, i + 4 + 6, i + 2 + len);
                        return info;
                    }
                    i += 2 + len;
                }
            } else if ((bytes[0] == 'I' && bytes[1] == 'I') || (bytes[0] == 'M' && bytes[1] == 'M')) {
                // Raw TIFF
                parseTiff(info, bytes, 0, bytes.length);
            }
        } catch (Exception ignored) {
            // best-effort: malformed metadata keeps whatever was parsed so far
        }
        return info;
    }

    static void parseTiff(Info info, byte[] b, int start, int end) {
        // The TIFF header needs 8 bytes: byte order, magic, IFD0 offset.
        if (start + 8 > end || start + 8 > b.length) return;
        boolean little = (b[start] == 'I' && b[start + 1] == 'I');
        if (!little && !(b[start] == 'M' && b[start + 1] == 'M')) return;
        Tiff t = new Tiff(b, start, Math.min(end, b.length));
        // The magic value 42 is read in the block's own byte order.
        if (t.readUint16(2) != 42) return;
        long ifd0 = t.readUint32(4);
        long exifIfdPtr = parseIfd(info, t, (int) ifd0, true);
        // A missing pointer (-1) or an out-of-range read (0) skips the sub-IFD.
        if (exifIfdPtr > 0 && exifIfdPtr < Integer.MAX_VALUE) {
            parseIfd(info, t, (int) exifIfdPtr, false);
        }
    }

    /** @return pointer to the Exif sub-IFD if found in this IFD, else -1 */
    static long parseIfd(Info info, Tiff t, int offset, boolean top) {
        // An IFD is a 2-byte entry count followed by 12-byte entries holding tag, type, count and
        // a 4-byte value-or-offset.
        if (offset < 0 || t.base + offset + 2 > t.end) return -1;
        int n = t.readUint16(offset);
        long exifSubIfd = -1;
        for (int e = 0; e < n; e++) {
            int entry = offset + 2 + e * 12;
            if (t.base + entry + 12 > t.end) break;
            int tag = t.readUint16(entry);
            int type = t.readUint16(entry + 2);
            long count = t.readUint32(entry + 4);
            // For example, ASCII (size 1) with count 6 is 6 bytes and stored elsewhere, while one
            // SHORT is 2 bytes and stored inline.
            long byteSize = count * Tiff.typeSize(type);
            // Values that fit in 4 bytes are stored inline at entry+8
            int vOffset = (byteSize <= 4) ? (entry + 8) : (int) t.readUint32(entry + 8);
            if (top) {
                switch (tag) {
                    case 271: info.make = readAscii(t, vOffset, (int) count); break;
                    case 272: info.model = readAscii(t, vOffset, (int) count); break;
                    case 306: info.dateTaken = readAscii(t, vOffset, (int) count); break;
                    case 274: info.orientation = readShort(t, vOffset, type); break;
                    // Sub-IFD dimensions are parsed later and overwrite these when present.
                    case 256: info.exifW = readLong(t, vOffset, type); break;
                    case 257: info.exifH = readLong(t, vOffset, type); break;
                    // The raw 4-byte field is the sub-IFD pointer itself, not a value location.
                    case 34665: exifSubIfd = t.readUint32(entry + 8); break;
                    default: break;
                }
            } else {
                switch (tag) {
                    case 33434: info.shutterSec = readRational(t, vOffset); break;
                    case 33437: info.aperture = readRational(t, vOffset); break;
                    case 34855: info.iso = readLong(t, vOffset, type); break;
                    case 37386: info.focalMm = readRational(t, vOffset); break;
                    case 42036: info.lens = readAscii(t, vOffset, (int) count); break;
                    case 40962: info.exifW = readLong(t, vOffset, type); break;
                    case 40963: info.exifH = readLong(t, vOffset, type); break;
                    case 36867: {
                        // The sub-IFD date replaces the IFD0 date only when non-empty; readAscii
                        // returns null for blank strings.
                        String d = readAscii(t, vOffset, (int) count);
                        if (d != null && !d.isEmpty()) info.dateTaken = d;
                        break;
                    }
                    default: break;
                }
            }
        }
        return exifSubIfd;
    }

    static String readAscii(Tiff t, int offset, int count) {
        // Counts above 4096 are rejected; reading stops at the first NUL or the block end, and
        // each byte maps straight to a char 0-255.
        if (count <= 0 || count > 4096) return null;
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < count; i++) {
            int p = t.base + offset + i;
            if (p < 0 || p >= t.end) break;
            byte c = t.data[p];
            if (c == 0) break;
            sb.append((char) (c & 0xFF));
        }
        String s = sb.toString().trim();
        return s.isEmpty() ? null : s;
    }

    static int readShort(Tiff t, int offset, int type) {
        // Types other than SHORT (3) and LONG (4) yield 0 here but -1 from readLong, which leaves
        // iso unset.
        if (type == 3) return t.readUint16(offset);
        if (type == 4) return (int) t.readUint32(offset);
        return 0;
    }

    static int readLong(Tiff t, int offset, int type) {
        if (type == 3) return t.readUint16(offset);
        if (type == 4) return (int) t.readUint32(offset);
        return -1;
    }

    static double readRational(Tiff t, int offset) {
        // A RATIONAL is two unsigned 32-bit words, e.g. 1 and 250 give 0.004; a zero denominator
        // gives NaN.
        long num = t.readUint32(offset);
        long den = t.readUint32(offset + 4);
        return den == 0 ? Double.NaN : (double) num / den;
    }

    /** Minimal byte-order-aware reader over a TIFF block inside a larger buffer. */
    static final class Tiff {
        final byte[] data;
        final int base, end;
        final boolean littleEndian;
        Tiff(byte[] data, int base, int end) {
            this.data = data; this.base = base; this.end = end;
            // Byte order comes from the first header byte: 'I' is little-endian, anything else
            // big-endian.
            littleEndian = data[base] == 'I';
        }
        int readUint16(int offset) {
            int p = base + offset;
            // Reads past the block end or before its start return 0 instead of throwing, which
            // ends loops and yields empty values.
            if (p < 0 || p + 1 >= end) return 0;
            return littleEndian
                    ? ((data[p] & 0xFF) | ((data[p + 1] & 0xFF) << 8))
                    : (((data[p] & 0xFF) << 8) | (data[p + 1] & 0xFF));
        }
        long readUint32(int offset) {
            int p = base + offset;
            if (p < 0 || p + 3 >= end) return 0;
            return littleEndian
                    ? ((data[p] & 0xFFL) | ((data[p + 1] & 0xFFL) << 8)
                    | ((data[p + 2] & 0xFFL) << 16) | ((data[p + 3] & 0xFFL) << 24))
                    : (((data[p] & 0xFFL) << 24) | ((data[p + 1] & 0xFFL) << 16)
                    | ((data[p + 2] & 0xFFL) << 8) | (data[p + 3] & 0xFFL));
        }
        static int typeSize(int type) {
            switch (type) {
                case 1: case 2: case 6: case 7: return 1; // BYTE, ASCII, SBYTE, UNDEFINED
                case 3: case 8: return 2;                 // SHORT, SSHORT
                case 4: case 9: case 11: return 4;        // LONG, SLONG, FLOAT
                case 5: case 10: case 12: return 8;       // RATIONAL, SRATIONAL, DOUBLE
                // Unknown types count as 1 byte, so small counts are treated as inline.
                default: return 1;
            }
        }
    }
}
