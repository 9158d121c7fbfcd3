/*
 * Builds one SVG document as a string from a stroke list and a paper colour. It writes the XML
 * header, an svg element whose viewBox matches its width and height, and a full-size rect filled
 * with the paper colour. It then adds one round-capped path per stroke, in list order, skipping
 * empty strokes and four tool modes.
 */
package com.symevel.app;

import java.util.List;
import java.util.Locale;

/** SVG export of the stroke model: a background rect, then one <path> per
 *  stroke with its brush width, colour and opacity. */
public final class SvgExport {
    private SvgExport() {}

    static String hex(float[] rgb) {
        return Chroma.toHex(rgb);
    }

    public static String export(List<PaintEngine.Stroke> strokes, int w, int h,
                                float[] paper) {
        StringBuilder s = new StringBuilder(64 * 1024);
        s.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        s.append("<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"").append(w)
         .append("\" height=\"").append(h).append("\" viewBox=\"0 0 ")
         .append(w).append(' ').append(h).append("\">\n");
        s.append("<rect width=\"").append(w).append("\" height=\"").append(h)
         .append("\" fill=\"").append(hex(paper)).append("\"/>\n");
        for (PaintEngine.Stroke st : strokes) {
            if (st.pts.size() < 1) continue;
            int tm = st.brush.toolMode;
            if (tm == Brush.ERASE || tm == Brush.SMEAR || tm == Brush.MASK || tm == Brush.TAPE) continue; // these tool modes are not exported as paths
            s.append("<path d=\"");
            boolean first = true;
            for (float[] p : st.pts) {
                // Locale.US keeps a decimal point in every coordinate whatever the default locale,
                // so the path data stays parseable; each point is written as M for the first and L
                // after.
                s.append(first ? 'M' : 'L').append(' ')
                 .append(String.format(Locale.US, "%.1f", p[0])).append(' ')
                 .append(String.format(Locale.US, "%.1f", p[1])).append(' ');
                first = false;
            }
            // Adds a second point 0.1 to the right so a lone dab has length; (10,20) becomes "M
            // 10.0 20.0 L 10.1 20.0".
            if (st.pts.size() == 1) {                     // a single dab: draw a tiny segment
                float[] p = st.pts.get(0);
                s.append('L').append(' ').append(String.format(Locale.US, "%.1f", p[0] + 0.1f))
                 .append(' ').append(String.format(Locale.US, "%.1f", p[1])).append(' ');
            }
            // A brush size of 0 or less still exports a 0.5-wide line.
            float sw = Math.max(0.5f, st.brush.size);
            s.append("\" fill=\"none\" stroke=\"").append(hex(st.color))
             .append("\" stroke-width=\"").append(String.format(Locale.US, "%.1f", sw))
             .append("\" stroke-linecap=\"round\" stroke-linejoin=\"round\"");
            // Fully opaque strokes omit the attribute; an opacity of 0.5 writes "0.50".
            if (st.brush.opacity < 0.999f)
                s.append(" opacity=\"").append(String.format(Locale.US, "%.2f", st.brush.opacity)).append('"');
            s.append("/>\n");
        }
        s.append("</svg>\n");
        return s.toString();
    }
}
