package com.symevel.app;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Pure (android-free) typography model + vector export for the Type tool:
 * fonts, kerning, wrapping, stretch and the SVG text export.
 */
public final class Typography {

    private Typography() {}

    // ---- Font faces ------------------------------------------------------
    //
    // Index-parallel arrays; a style's font field indexes into them. An
    // imported font gets an index at or after the builtin count — see
    // {@link #usesImportedFont}.
    /** Builtin family names, index 0..9. */
    public static final String[] FONT_NAMES = {
            "Abril Fatface", "Dynalight", "Gerhaus", "Poppins", "Playfair Display",
            "Quicksand", "Space Grotesk", "Libre Baskerville", "Cinzel", "IBM Plex Mono"
    };

    /** Font resource names for {@link #FONT_NAMES}, same order. */
    public static final String[] FONT_RES = {
            "abril_fatface", "dynalight", "gerhaus", "poppins", "playfair_display",
            "quicksand", "space_grotesk", "libre_baskerville", "cinzel", "ibm_plex_mono"
    };

    /** License of each builtin family, same order. */
    public static final String[] FONT_LICENSES = {
            "SIL OFL", "SIL OFL", "SIL OFL", "SIL OFL", "SIL OFL",
            "SIL OFL", "SIL OFL", "SIL OFL", "SIL OFL", "SIL OFL"
    };

    /** Family name for a font index, clamping out-of-range to the first family
     *  so this never throws. */
    public static String fontName(int index) {
        if (index < 0 || index >= FONT_NAMES.length) return FONT_NAMES[0];
        return FONT_NAMES[index];
    }

    /**
     * Clamps the same way as fontName, so an index at or past the builtin count resolves to the
     * first builtin resource.
     */
    public static String fontRes(int index) {
        if (index < 0 || index >= FONT_RES.length) return FONT_RES[0];
        return FONT_RES[index];
    }

    /** Labels for the flat-copy formats offered on save. */
    public static final String[] FLAT_FORMATS = { "JPEG", "PNG", "TIFF (RGB)", "TIFF (CMYK)" };

    // ---- Styling params --------------------------------------------------

    /** Everything that shapes the rendered glyphs. */
    public static final class TextStyle {
        public String text = "";
        public int font = 0;                 // index into FONT_NAMES
        public float size = 64f;             // base point size
        public float kerning = 0f;           // letter-spacing (px) added per character
        /** Pixel width a wrapped line may reach before it breaks at the previous
         *  space. 0 or less = no wrap (single line). */
        public float wrapWidth = 800f;
        public float stretchX = 1f;          // horizontal stretch (1 = natural)
        public float stretchY = 1f;          // vertical stretch
        public boolean shadow = false;
        public boolean bevel = false;
        /** Drop-shadow offset in px (only used when {@link #shadow}). */
        public float shadowDx = 4f, shadowDy = 4f;

        // -- Per-letter pull -------------------------------------------------
        // Index-parallel to text chars; null ⇒ identity (all 1x, 0deg).
        /** Per-char scale multiplier, parallel to {@link #text}. */
        public float[] letterScale;
        /** Per-char twist angle in degrees, parallel to {@link #text}. */
        public float[] letterTwist;

        public TextStyle(String text, int font) {
            // A null text becomes "", so the length() and charAt() calls elsewhere never see null.
            this.text = text == null ? "" : text;
            this.font = font;
        }

        /** Per-char scale with identity fallback (length/bounds safe). */
        public float letterScaleAt(int i) {
            if (letterScale == null || i < 0 || i >= letterScale.length) return 1f;
            return letterScale[i];
        }

        /** Per-char twist in degrees with identity fallback. */
        public float letterTwistAt(int i) {
            if (letterTwist == null || i < 0 || i >= letterTwist.length) return 0f;
            return letterTwist[i];
        }
    }

    // ---- Advance ---------------------------------------------------------

    /**
     * Horizontal advance of {@code s} at {@code style}: a monospaced model of
     * {@code 0.55 × size} per character, scaled by the per-letter scale, plus
     * {@code kerning}, all multiplied by {@code stretchX}.
     */
    public static float advance(TextStyle style, String s) {
        if (s == null || s.isEmpty()) return 0f;
        float w = 0f;
        for (int i = 0; i < s.length(); i++) {
            // Example: size 64, scale 1 and kerning 2 give 37.2 px per character. Kerning is also
            // added after the last character. The scale index is the position within s.
            w += style.size * 0.55f * style.letterScaleAt(i) + style.kerning;
        }
        // stretchX scales the kerning as well as the glyph widths.
        return w * style.stretchX;
    }

    // ---- Word wrapping ---------------------------------------------------

    /**
     * Break {@code s} into display lines at {@link TextStyle#wrapWidth} using
     * {@link #advance}. Words are kept whole (break at spaces); a single word
     * wider than the wrap width overflows its own line rather than splitting
     * mid-word.
     *
     * <p>{@code wrapWidth <= 0} ⇒ no wrapping (returns the text as one line).
     */
    public static List<String> wrap(TextStyle style, String s) {
        List<String> lines = new ArrayList<>();
        if (s == null || s.isEmpty()) { lines.add(""); return lines; }
        if (style.wrapWidth <= 0f) { lines.add(s); return lines; }
        // split breaks only on single spaces. Newlines and tabs stay inside words, runs of spaces
        // leave empty words, and trailing spaces are dropped.
        String[] words = s.split(" ");
        StringBuilder line = new StringBuilder();
        for (String w : words) {
            String candidate = line.length() == 0 ? w : line + " " + w;
            // Checking line.length() first means the first word on a line is always taken. An
            // overlong word therefore sits alone instead of leaving an empty line before it.
            if (line.length() > 0 && advance(style, candidate) > style.wrapWidth) {
                lines.add(line.toString());
                line = new StringBuilder(w);
            } else {
                line = new StringBuilder(candidate);
            }
        }
        // The last partial line is always added, so the result is never empty.
        lines.add(line.toString());
        return lines;
    }

    // ---- Vector (SVG) export --------------------------------------------

    /** XML-escape attribute/text content. */
    static String esc(String s) {
        if (s == null) return "";
        // & is replaced first so the entities added afterwards are not escaped a second time.
        // Single quotes are left as they are, since the attributes built here use double quotes.
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;");
    }

    static String fmt(float v) {
        // Locale.US keeps '.' as the decimal separator whatever the device locale, as SVG numbers
        // require. Values are rounded to one decimal.
        return String.format(Locale.US, "%.1f", v);
    }

    /**
     * Emit the styled text block as SVG {@code <text>} elements, one per
     * wrapped line, with optional shadow and bevel copies and the stretch as a
     * scale transform.
     *
     * @param x     x anchor in the exporter's vector coordinate space
     * @param y     baseline of the first line
     * @param fill  fill color, or null for the default dark grey
     */
    public static String svgText(TextStyle style, float x, float y, String fill) {
        StringBuilder sb = new StringBuilder();
        List<String> lines = wrap(style, style.text);
        // Baselines are 1.25 × size × stretchY apart. Size 64 at stretchY 1 gives 80. The scale
        // transform also scales x and y, so the anchor is written divided by the stretch; the
        // shadow and bevel offsets are scaled with the glyphs, as the app draws them.
        float lineStep = style.size * style.stretchY * 1.25f;
        float lx = x / style.stretchX;
        for (int li = 0; li < lines.size(); li++) {
            float ly = (y + li * lineStep) / style.stretchY;
            String head = " font-family=\"" + esc(fontName(style.font))
                    + "\" font-size=\"" + fmt(style.size)
                    + "\" letter-spacing=\"" + fmt(style.kerning) + "\"";
            // Copies are emitted as shadow, then bevel, then main text. Later SVG elements paint
            // on top, so the filled text stays uppermost.
            if (style.shadow) {
                sb.append("<text x=\"").append(fmt(lx + style.shadowDx)).append("\" y=\"")
                        .append(fmt(ly + style.shadowDy)).append("\"").append(head)
                        .append(" fill=\"#222222\" opacity=\"0.55\" transform=\"scale(")
                        .append(fmt(style.stretchX)).append(" ").append(fmt(style.stretchY))
                        .append(")\">").append(esc(lines.get(li))).append("</text>\n");
            }
            if (style.bevel) {
                // The bevel highlight uses a fixed 2 px up-left offset, whatever the font size.
                sb.append("<text x=\"").append(fmt(lx - 2)).append("\" y=\"")
                        .append(fmt(ly - 2)).append("\"").append(head)
                        .append(" fill=\"#FFFFFF\" opacity=\"0.6\" transform=\"scale(")
                        .append(fmt(style.stretchX)).append(" ").append(fmt(style.stretchY))
                        .append(")\">").append(esc(lines.get(li))).append("</text>\n");
            }
            sb.append("<text x=\"").append(fmt(lx)).append("\" y=\"").append(fmt(ly))
                    .append("\"").append(head)
                    .append(" fill=\"").append(fill == null ? "#1A1A1A" : fill).append("\" transform=\"scale(")
                    .append(fmt(style.stretchX)).append(" ").append(fmt(style.stretchY))
                    .append(")\">").append(esc(lines.get(li))).append("</text>\n");
            // Per-letter pull is only noted here, not rendered.
            if (style.letterScale != null || style.letterTwist != null) {
                // This sits inside the line loop, so the note repeats once per wrapped line.
                sb.append("<!-- per-letter pull: scale/twist per letter, see letterScale/letterTwist -->\n");
            }
        }
        return sb.toString();
    }

    /**
     * Readable list of each letter's scale and twist, or "No per-letter pull"
     * when neither array holds values.
     */
    public static String letterSummary(TextStyle style) {
        // An array of length zero counts as absent, the same as null.
        if ((style.letterScale == null || style.letterScale.length == 0)
                && (style.letterTwist == null || style.letterTwist.length == 0)) {
            return "No per-letter pull";
        }
        StringBuilder sb = new StringBuilder("Per-letter: ");
        // Iterates over the text, not the arrays. Missing entries print as x1.0 and 0.0deg, and
        // extra entries are ignored.
        for (int i = 0, n = style.text.length(); i < n; i++) {
            if (i > 0) sb.append(", ");
            sb.append(style.text.charAt(i)).append(" x").append(fmt(style.letterScaleAt(i)))
                    .append(" ").append(fmt(style.letterTwistAt(i))).append("deg");
        }
        return sb.toString();
    }

    // ---- Imported-font / flat-copy policy --------------------------------

    /** True when {@code fontIndex} addresses an imported face, i.e. one at or
     *  after the builtin count. */
    public static boolean usesImportedFont(int fontIndex, int builtinCount) {
        // Negative indexes count as builtin here, while fontName clamps them to the first family.
        return fontIndex >= builtinCount;
    }

    /** Notice shown when a project uses an imported font. */
    public static String importedFontNotice(String fontLabel) {
        // A null or empty label drops the parentheses entirely.
        return "This project uses an imported font"
                + (fontLabel == null || fontLabel.isEmpty() ? "" : " (" + fontLabel + ")")
                + " — save a flat copy (JPEG, PNG, TIFF RGB, TIFF CMYK)"
                + " so the picture survives without the font file.";
    }
}
