/*
 * Builds, reorders, exports and re-imports simple SVG drawings. A Doc holds Elements in stacking
 * order plus raw text markup; export wraps each element's drawing from elementSvg in a group
 * tagged with data-kind and data-variant. Each element is drawn in a 100x100 local box and placed
 * by that group's transform. parseSvg reads those tags back but recovers only kind, variant and
 * path data. When no tagged groups are found, it turns every path in the input into a freehand
 * element.
 */
package com.symevel.app;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * SVG primitives, parsing and export for the SVG toolkit.
 * Editable objects are held as shape elements (geometric shapes, named cones,
 * moon phases, stylized mountain ranges, and pseudo-3-D items); other paths
 * survive as {@code <path>}, and {@code <text>} is preserved untouched.
 */
public final class SvgKit {

    private SvgKit() {}

    // Element kinds
    public static final int KIND_SHAPE = 0;
    public static final int KIND_CONE  = 1;
    public static final int KIND_MOON  = 2;
    public static final int KIND_RANGE = 3;
    public static final int KIND_ITEM  = 4;
    /**
     * These numbers are written to data-kind on export and read back by parseSvg, so renumbering a
     * kind changes how saved files reload. A kind outside 0..5 is drawn as a path by elementSvg
     * and named "Freehand path".
     */
    public static final int KIND_PATH  = 5;

    /**
     * An entry's index is the variant number; name() looks it up through nameAt, which falls back
     * to the first entry, so shape variant 9 is labelled "Circle".
     */
    public static final String[] SHAPE_NAMES = {
        "Circle", "Ellipse", "Rectangle", "Line", "Polygon", "Star"};
    public static final String[] CONE_NAMES = {
        "Geometric cone", "Light cone", "Volcano cone"};
    public static final String[] MOON_NAMES = {
        "New moon", "Waxing crescent", "First quarter", "Waxing gibbous",
        "Full moon", "Waning gibbous", "Last quarter", "Waning crescent"};

    /** Real ranges that inspire the stylized profiles in RANGE_PROFILES. */
    public static final String[] RANGE_NAMES = {
        "Grand Tetons", "Adirondacks", "Andes", "Himalayas",
        "Alps", "Rockies", "Appalachians"};

    /**
     * Order matches the cases in itemSvg: variants 0..4 draw frame to chair, and 5 or any other
     * value falls to the bench drawing.
     */
    public static final String[] ITEM_NAMES = {
        "Frame", "Window", "Box", "Cylinder", "Chair", "Bench"};

    // ---------------- model ----------------

    /** One editable vector element (a shape-tool object). */
    public static final class Element {
        /**
         * Selects which label table name() uses and which branch elementSvg draws; variant is only
         * meaningful within its kind.
         */
        public int kind;
        public int variant;
        /**
         * Emitted as the group's translate, in the parent SVG's user units.
         */
        public float x, y;        // placement offset
        /**
         * Emitted as scale(s); it applies before the rotation in the transform list, so it scales
         * the 100x100 drawing itself.
         */
        public float scale = 1f;
        /**
         * Degrees, emitted as rotate(r 50 50), which is the centre of the 100x100 drawing box.
         */
        public float rotation = 0f;
        public float opacity = 1f;
        /**
         * Matches the fallback elementSvg uses when fill is null, so a null fill and an untouched
         * fill draw alike.
         */
        public String fill = "#333333";
        public String stroke = "#111111";
        /** For KIND_PATH imports: the preserved path data. */
        public String rawPath = null;

        /**
         * All other fields keep their declared defaults; parseSvg relies on this because it sets
         * only kind, variant and rawPath.
         */
        public Element(int kind, int variant) {
            this.kind = kind;
            this.variant = variant;
        }

        /**
         * Example: kind 3, variant 2 gives "Range — Andes (stylized)"; any kind not listed,
         * including KIND_PATH, gives "Freehand path".
         */
        public String name() {
            switch (kind) {
                case KIND_SHAPE: return "Shape — " + nameAt(SHAPE_NAMES, variant);
                case KIND_CONE:  return "Cone — " + nameAt(CONE_NAMES, variant);
                case KIND_MOON:  return "Moon — " + nameAt(MOON_NAMES, variant);
                case KIND_RANGE: return "Range — " + nameAt(RANGE_NAMES, variant)
                            + " (stylized)";
                case KIND_ITEM:  return "3-D item — " + nameAt(ITEM_NAMES, variant)
                            + " (pseudo-3-D)";
                default:         return "Freehand path";
            }
        }

        /** Editing hint for ranges and 3-D items; empty for other kinds. */
        public String hint() {
            if (kind == KIND_RANGE) return rangeHint(variant);
            if (kind == KIND_ITEM) return itemHint();
            return "";
        }
    }

    /** Ordered element list (stacking order, first = back). */
    public static final class Doc {
        /**
         * Index 0 is drawn first and so lies behind everything after it; export writes them in
         * list order.
         */
        public final List<Element> elements = new ArrayList<Element>();
        /**
         * Complete <text> elements as found by parseSvg, each ending in a newline; export writes
         * them back verbatim without escaping.
         */
        public final List<String> textFragments = new ArrayList<String>();

        public void moveUp(int index) {
            // Swaps the element one step toward the end of the list, i.e. the front; the last
            // index and out-of-range indexes are ignored.
            if (index < 0 || index >= elements.size() - 1) return;
            Element e = elements.remove(index);
            elements.add(index + 1, e);
        }

        public void moveDown(int index) {
            // Swaps the element one step toward index 0, the back; index 0 and out-of-range
            // indexes are ignored.
            if (index <= 0 || index >= elements.size()) return;
            Element e = elements.remove(index);
            elements.add(index - 1, e);
        }

        /**
         * width and height set both the root size and a viewBox starting at 0 0, so one user unit
         * equals one output unit.
         */
        public String export(int width, int height) {
            StringBuilder out = new StringBuilder();
            out.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
            out.append("<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"")
               .append(width).append("\" height=\"").append(height)
               .append("\" viewBox=\"0 0 ").append(width).append(" ")
               .append(height).append("\">\n");
            out.append("<g id=\"svg-kit\">\n");
            for (Element e : elements) out.append(elementSvg(e));
            out.append("</g>\n");
            out.append("<g id=\"svg-text\">\n");
            // Text goes in its own group after every element, so it always renders above all
            // shapes regardless of their order.
            for (String t : textFragments) out.append(t);
            out.append("</g>\n</svg>\n");
            return out.toString();
        }

    }

    // ---------------- label tables ----------------

    static String nameAt(String[] names, int variant) {
        // Clamping to index 0 keeps labels defined for any stored variant, including negative ones
        // from hand-made input.
        if (variant < 0 || variant >= names.length) return names[0];
        return names[variant];
    }

    /** Fidelity labels for stylized ranges and pseudo-3-D items. */
    public static String rangeHint(int variant) {
        // Out-of-range variants get a generic label here, while elementSvg clamps the profile
        // index, so the drawing and its label can name different ranges.
        if (variant < 0 || variant >= RANGE_NAMES.length) {
            return "Stylized profile, inspired by a real range";
        }
        return "Stylized profile, inspired by " + RANGE_NAMES[variant];
    }

    public static String itemHint() {
        return "Pseudo-3-D vector";
    }

    // ---------------- SVG emission ----------------

    static String fmt(float v) {
        // Locale.US forces a dot decimal separator whatever the default locale, keeping numbers
        // valid in SVG; values round to one decimal, so 12.34 gives "12.3" and 0.25 gives "0.3".
        return String.format(Locale.US, "%.1f", v);
    }

    static String esc(String s) {
        if (s == null) return "";
        // The ampersand is replaced first so the entities produced by later replacements are not
        // escaped again; null becomes an empty string.
        return s.replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;");
    }

    /** Hex color → a darker/lighter shade (brightness multiplier). */
    public static String shade(String hex, float factor) {
        // Only #RRGGBB is accepted; named colours, #RGB or null give "#333333".
        if (hex == null || hex.length() != 7 || hex.charAt(0) != '#') return "#333333";
        try {
            int r = Integer.parseInt(hex.substring(1, 3), 16);
            int gr = Integer.parseInt(hex.substring(3, 5), 16);
            int b = Integer.parseInt(hex.substring(5, 7), 16);
            // Each channel is scaled and clamped to 0..255; for #336699 with factor 0.6, 51→31,
            // 102→61 and 153→92, giving "#1F3D5C". With factor 1.3, FF gives 331.5, which rounds
            // to 332 and clamps to FF.
            r = Math.max(0, Math.min(255, Math.round(r * factor)));
            gr = Math.max(0, Math.min(255, Math.round(gr * factor)));
            b = Math.max(0, Math.min(255, Math.round(b * factor)));
            return String.format("#%02X%02X%02X", r, gr, b);
        } catch (Exception e) {
            return "#333333";
        }
    }

    // ---------------- freehand smoothing ----------------

    /**
     * Gently smooth a sampled polyline: two rounds of quad-midpoint
     * refinement that round the corners between input samples without
     * wandering across them. Endpoints are preserved; straight input stays
     * colinear. Fewer than 3 points: returned as-is.
     */
    public static float[][] smoothPoints(float[][] p) {
        // Each round turns n points into 2n, two new points per segment plus both endpoints, so
        // two rounds give 4n; 3 points become 12. Null and short input return the very same array.
        if (p == null || p.length < 3) return p;
        float[][] cur = p;
        for (int round = 0; round < 2; round++) {
            List<float[]> next = new ArrayList<float[]>();
            // The first and last inputs are kept as the same array objects, not copies, which is
            // what pins the endpoints.
            next.add(cur[0]);
            for (int i = 0; i < cur.length - 1; i++) {
                float ax = cur[i][0], ay = cur[i][1];
                float bx = cur[i + 1][0], by = cur[i + 1][1];
                // Cuts each segment at 1/4 and 3/4. For (0,0)→(4,0) that adds (1,0) and (3,0); for
                // (4,0)→(4,4) it adds (4,1) and (4,3), so the corner at (4,0) is replaced by a
                // short diagonal.
                next.add(new float[] {0.75f * ax + 0.25f * bx, 0.75f * ay + 0.25f * by});
                next.add(new float[] {0.25f * ax + 0.75f * bx, 0.25f * ay + 0.75f * by});
            }
            next.add(cur[cur.length - 1]);
            cur = next.toArray(new float[0][]);
        }
        return cur;
    }

    /** Smoothed polyline as an SVG path `d` ("M x y L x y …"). */
    public static String smoothPath(float[][] p) {
        float[][] pts = smoothPoints(p);
        // Null or empty input yields ""; a one- or two-point input skips smoothing, so (0,0),(4,0)
        // gives "M 0.0 0.0 L 4.0 0.0".
        if (pts == null || pts.length == 0) return "";
        StringBuilder d = new StringBuilder();
        d.append("M ").append(fmt(pts[0][0])).append(" ").append(fmt(pts[0][1]));
        for (int i = 1; i < pts.length; i++) {
            d.append(" L ").append(fmt(pts[i][0])).append(" ").append(fmt(pts[i][1]));
        }
        return d.toString();
    }

    /**
     * Moon phase path in a 100x100 viewBox: filled light region over a dark
     * disc. variant 0..7 (0 new, 4 full, above 4 waning).
     */
    static String moonPath(int variant) {
        // terminator ellipse half-width: 50 at new/full, 0 at quarter
        float frac = (variant <= 4) ? variant / 4f : (8 - variant) / 4f;
        // Gives 25 for variants 1, 3, 5 and 7, and 0 for the quarters 2 and 6, where the second
        // arc flattens to a straight line.
        float rx = Math.abs((1f - 2f * frac) * 50f);
        boolean right = variant > 4;       // waning phases flip the arc sweeps
        boolean gibbous = frac > 0.5f;     // past the quarter the terminator bulges the other way
        // New and full use the same full-disc outline; elementSvg tells them apart by the fill
        // colour it gives the lit region.
        if (variant == 0 || variant == 4) {
            // full disc, no terminator
            return "M 50 0 A 50 50 0 1 1 50 100 A 50 50 0 1 1 50 0 Z";
        }
        // The first arc traces the outer limb on one side; the second returns along the
        // terminator, its sweep flag set when exactly one of waning or gibbous holds. Variant 1
        // gives flags 1 and 0; variant 5 gives 0 and 0.
        return "M 50 0 A 50 50 0 1 " + (right ? "0" : "1") + " 50 100 A "
                + fmt(rx) + " 50 0 1 " + (right != gibbous ? "1" : "0") + " 50 0 Z";
    }

    /** 5-point star polygon points in a 100x100 viewBox. */
    static String starPoints() {
        StringBuilder pts = new StringBuilder();
        // Ten vertices starting straight up (-90°, since SVG y grows downward) and stepping 36°,
        // alternating radius 50 and 20. The first two are "50.0,0.0" and "61.8,33.8".
        for (int i = 0; i < 10; i++) {
            double ang = -Math.PI / 2 + i * Math.PI / 5;
            double r = (i % 2 == 0) ? 50 : 20;
            if (i > 0) pts.append(" ");
            pts.append(fmt((float) (50 + r * Math.cos(ang)))).append(",")
               .append(fmt((float) (50 + r * Math.sin(ang))));
        }
        return pts.toString();
    }

    public static String elementSvg(Element e) {
        StringBuilder body = new StringBuilder();
        // Null colours fall back to the Element defaults; the values are otherwise inserted as
        // given, so they must already be valid attribute text.
        String f = e.fill == null ? "#333333" : e.fill;
        String st = e.stroke == null ? "#111111" : e.stroke;

        switch (e.kind) {
            case KIND_MOON:
                // The dark disc (radius 48) is drawn first and the lit path (radius 50) over it.
                // Moons ignore the fill; for the new moon the lit region is dark too, so the whole
                // disc reads as unlit.
                String lit = (e.variant == 0) ? "#222222" : "#F5EEDF";
                body.append("<circle cx=\"50\" cy=\"50\" r=\"48\" fill=\"#222222\" stroke=\"")
                    .append(st).append("\"/>\n");
                body.append("<path d=\"").append(moonPath(e.variant)).append("\" fill=\"")
                    .append(lit).append("\" stroke=\"").append(st).append("\"/>\n");
                break;
            case KIND_RANGE:
                // The variant is clamped into the profile table, so -1 draws the first profile and
                // 99 the last.
                int rv = Math.max(0, Math.min(RANGE_PROFILES.length - 1, e.variant));
                float[][] prof = RANGE_PROFILES[rv];
                StringBuilder d = new StringBuilder("0,100 ");
                for (float[] pt : prof) {
                    // Profile heights count upward, but SVG y counts downward, so each y is 100
                    // minus the height. The first Tetons point {0, 8} becomes "0.0,92.0", and the
                    // polygon is closed along the bottom edge from (0,100) to (100,100).
                    d.append(fmt(pt[0])).append(",").append(fmt(100 - pt[1])).append(" ");
                }
                d.append("100,100");
                body.append("<polygon points=\"").append(d.toString().trim())
                    .append("\" fill=\"").append(f).append("\" stroke=\"").append(st)
                    .append("\"/>\n");
                // The label is escaped and placed in an XML comment beside the drawing; it does
                // not affect rendering.
                body.append("<!-- ").append(esc(rangeHint(e.variant))).append(" -->\n");
                break;
            case KIND_ITEM:
                body.append(itemSvg(e, f, st));
                break;
            case KIND_CONE:
                // Variant 1 is a translucent beam with a source dot at its apex; variant 2 is a
                // narrow cone with a crater ellipse shaded to 60%. Every other variant, including
                // 0, is a cone with a base ellipse at 70%.
                if (e.variant == 1) {
                    body.append("<polygon points=\"50,5 92,95 8,95\" fill=\"").append(f)
                        .append("\" opacity=\"0.35\" stroke=\"").append(st).append("\"/>\n");
                    body.append("<circle cx=\"50\" cy=\"5\" r=\"6\" fill=\"").append(f).append("\"/>\n");
                } else if (e.variant == 2) {
                    body.append("<polygon points=\"28,95 50,15 72,95\" fill=\"").append(f)
                        .append("\" stroke=\"").append(st).append("\"/>\n");
                    body.append("<ellipse cx=\"50\" cy=\"15\" rx=\"14\" ry=\"5\" fill=\"")
                        .append(shade(f, 0.6f)).append("\"/>\n");
                } else {
                    body.append("<polygon points=\"50,5 88,82 12,82\" fill=\"").append(f)
                        .append("\" stroke=\"").append(st).append("\"/>\n");
                    body.append("<ellipse cx=\"50\" cy=\"82\" rx=\"38\" ry=\"9\" fill=\"")
                        .append(shade(f, 0.7f)).append("\" stroke=\"").append(st).append("\"/>\n");
                }
                break;
            case KIND_SHAPE:
                // Because the default branch comes before case 0, variant 5 and every value
                // outside 0..4 draw the star. The line (3) uses only the stroke colour.
                switch (e.variant) {
                    case 1:
                        body.append("<ellipse cx=\"50\" cy=\"50\" rx=\"48\" ry=\"32\" fill=\"")
                            .append(f).append("\" stroke=\"").append(st).append("\"/>\n");
                        break;
                    case 2:
                        body.append("<rect x=\"8\" y=\"8\" width=\"84\" height=\"84\" fill=\"")
                            .append(f).append("\" stroke=\"").append(st).append("\"/>\n");
                        break;
                    case 3:
                        body.append("<line x1=\"5\" y1=\"50\" x2=\"95\" y2=\"50\" stroke=\"")
                            .append(st).append("\" stroke-width=\"4\"/>\n");
                        break;
                    case 4:
                        body.append("<polygon points=\"50,5 95,95 5,95\" fill=\"").append(f)
                            .append("\" stroke=\"").append(st).append("\"/>\n");
                        break;
                    default:
                        body.append("<polygon points=\"").append(starPoints())
                            .append("\" fill=\"").append(f).append("\" stroke=\"")
                            .append(st).append("\"/>\n");
                        break;
                    case 0:
                        body.append("<circle cx=\"50\" cy=\"50\" r=\"45\" fill=\"").append(f)
                            .append("\" stroke=\"").append(st).append("\"/>\n");
                        break;
                }
                break;
            case KIND_PATH:
            default:
                // Only this branch reads rawPath, so path data parsed into other kinds is kept but
                // never drawn. The data is escaped for the attribute and drawn unfilled with a
                // 3-unit round-capped stroke.
                body.append("<path d=\"")
                    .append(e.rawPath == null ? "" : esc(e.rawPath))
                    .append("\" fill=\"none\" stroke=\"").append(st)
                    .append("\" stroke-width=\"3\" stroke-linecap=\"round\"/>\n");
                break;
        }

        StringBuilder out = new StringBuilder();
        // data-kind and data-variant are what parseSvg reads back. The transform list applies
        // right to left: scale, then rotation about (50,50), then translation by x,y.
        out.append("<g data-kind=\"").append(e.kind).append("\" data-variant=\"")
           .append(e.variant).append("\" transform=\"translate(")
           .append(fmt(e.x)).append(" ").append(fmt(e.y)).append(") rotate(")
           .append(fmt(e.rotation)).append(" 50 50) scale(").append(fmt(e.scale))
           .append(")\" opacity=\"").append(fmt(e.opacity)).append("\">\n");
        out.append(body);
        out.append("</g>\n");
        return out.toString();
    }

    /** Stylized mountain profiles: x,height pairs in a 100-wide box. */
    static final float[][][] RANGE_PROFILES = {
        // Grand Tetons
        {{0, 8}, {14, 62}, {28, 38}, {42, 88}, {55, 52}, {68, 78}, {82, 40}, {100, 12}},
        // Adirondacks
        {{0, 10}, {18, 44}, {34, 30}, {50, 58}, {66, 36}, {84, 50}, {100, 8}},
        // Andes
        {{0, 12}, {16, 70}, {30, 48}, {46, 92}, {60, 58}, {76, 84}, {90, 44}, {100, 10}},
        // Himalayas
        {{0, 6}, {12, 78}, {26, 52}, {40, 96}, {54, 66}, {70, 90}, {86, 48}, {100, 8}},
        // Alps
        {{0, 10}, {15, 66}, {30, 42}, {45, 84}, {58, 50}, {74, 72}, {88, 38}, {100, 10}},
        // Rockies
        {{0, 8}, {17, 58}, {33, 36}, {48, 74}, {64, 46}, {80, 64}, {100, 10}},
        // Appalachians
        {{0, 10}, {20, 38}, {38, 28}, {55, 46}, {72, 32}, {88, 40}, {100, 8}},
    };

    /**
     * Editable pseudo-3-D item: the front face drawn with the element's colors
     * plus depth cues (lighter top + darker side). Not true 3-D.
     * Viewbox: x,y in 0..100.
     */
    static String itemSvg(Element e, String f, String st) {
        // Two derived shades give the depth cue: 60% brightness for side faces and 130% for top
        // faces, each channel clamped at 255.
        String side = shade(f, 0.6f);
        String top = shade(f, 1.3f);
        StringBuilder s = new StringBuilder();
        // Every item starts with this XML comment ahead of its shapes, so exported files carry the
        // pseudo-3-D label.
        s.append("<!-- ").append(itemHint()).append(" -->\n");
        // In each case the drawing order places later shapes on top: the box's two faces overlap
        // its top along the shared edge, and the chair's legs sit under the seat.
        switch (e.variant) {
            case 0: // frame — outer rectangle with light inner panel
                s.append("<rect x=\"8\" y=\"8\" width=\"84\" height=\"84\" fill=\"")
                 .append(f).append("\" stroke=\"").append(st).append("\"/>\n");
                s.append("<rect x=\"26\" y=\"26\" width=\"48\" height=\"48\" fill=\"#F5EEDF\" stroke=\"")
                 .append(st).append("\"/>\n");
                break;
            case 1: // window — pane, muntins, sill
                s.append("<rect x=\"18\" y=\"8\" width=\"64\" height=\"80\" fill=\"")
                 .append(top).append("\" stroke=\"").append(st).append("\"/>\n");
                s.append("<line x1=\"50\" y1=\"8\" x2=\"50\" y2=\"88\" stroke=\"")
                 .append(st).append("\" stroke-width=\"3\"/>\n");
                s.append("<line x1=\"18\" y1=\"48\" x2=\"82\" y2=\"48\" stroke=\"")
                 .append(st).append("\" stroke-width=\"3\"/>\n");
                s.append("<rect x=\"10\" y=\"88\" width=\"80\" height=\"6\" fill=\"")
                 .append(side).append("\" stroke=\"").append(st).append("\"/>\n");
                break;
            case 2: // box — isometric top and two faces
                s.append("<polygon points=\"50,8 90,28 50,48 10,28\" fill=\"")
                 .append(top).append("\" stroke=\"").append(st).append("\"/>\n");
                s.append("<polygon points=\"10,28 50,48 50,92 10,72\" fill=\"")
                 .append(f).append("\" stroke=\"").append(st).append("\"/>\n");
                s.append("<polygon points=\"90,28 50,48 50,92 90,72\" fill=\"")
                 .append(side).append("\" stroke=\"").append(st).append("\"/>\n");
                break;
            case 3: // cylinder — body, with end ellipses
                s.append("<rect x=\"25\" y=\"20\" width=\"50\" height=\"68\" fill=\"")
                 .append(f).append("\" stroke=\"").append(st).append("\"/>\n");
                s.append("<ellipse cx=\"50\" cy=\"20\" rx=\"25\" ry=\"9\" fill=\"")
                 .append(top).append("\" stroke=\"").append(st).append("\"/>\n");
                s.append("<ellipse cx=\"50\" cy=\"88\" rx=\"25\" ry=\"9\" fill=\"")
                 .append(side).append("\" stroke=\"").append(st).append("\"/>\n");
                break;
            case 4: // chair — back, seat, legs
                s.append("<rect x=\"28\" y=\"8\" width=\"44\" height=\"44\" fill=\"")
                 .append(f).append("\" stroke=\"").append(st).append("\"/>\n");
                s.append("<rect x=\"20\" y=\"52\" width=\"60\" height=\"10\" fill=\"")
                 .append(top).append("\" stroke=\"").append(st).append("\"/>\n");
                s.append("<rect x=\"24\" y=\"62\" width=\"6\" height=\"30\" fill=\"")
                 .append(side).append("\"/>\n");
                s.append("<rect x=\"70\" y=\"62\" width=\"6\" height=\"30\" fill=\"")
                 .append(side).append("\"/>\n");
                break;
            default: // bench — seat, legs, back rail
                s.append("<rect x=\"8\" y=\"48\" width=\"84\" height=\"12\" fill=\"")
                 .append(top).append("\" stroke=\"").append(st).append("\"/>\n");
                s.append("<rect x=\"16\" y=\"60\" width=\"8\" height=\"32\" fill=\"")
                 .append(side).append("\"/>\n");
                s.append("<rect x=\"76\" y=\"60\" width=\"8\" height=\"32\" fill=\"")
                 .append(side).append("\"/>\n");
                s.append("<rect x=\"8\" y=\"36\" width=\"84\" height=\"6\" fill=\"")
                 .append(f).append("\" stroke=\"").append(st).append("\"/>\n");
                break;
        }
        return s.toString();
    }

    // ---------------- SVG parsing (preservation, not property recovery) -----

    static int attrInt(String tag, String name, int def) {
        // Only unsigned digit runs match, so negative or decimal values return def. A digit run
        // beyond int range makes parseInt throw NumberFormatException to the caller.
        Matcher m = Pattern
                .compile(name + "\\s*=\\s*\"(\\d+)\"").matcher(tag);
        return m.find() ? Integer.parseInt(m.group(1)) : def;
    }

    /**
     * Null input gives an empty Doc. Only kind, variant and the first path's d are recovered;
     * position, rotation, scale, opacity and colours come back as Element defaults.
     */
    public static Doc parseSvg(String svg) {
        Doc doc = new Doc();
        if (svg == null) return doc;
        // The tag part must contain data-kind before its closing bracket, so plain wrapper groups
        // such as svg-kit are skipped. The lazy body match ends at the first </g>, which suits the
        // flat groups export writes.
        Matcher g = Pattern
                .compile("<g[^>]*data-kind\\s*=\\s*\"(\\d+)\"[^>]*>(.*?)</g>",
                        Pattern.DOTALL).matcher(svg);
        while (g.find()) {
            int kind = Integer.parseInt(g.group(1));
            // Searching the whole match finds the group's own data-variant first, because the
            // opening tag comes before the body.
            int variant = attrInt(g.group(0), "data-variant", 0);
            Element e = new Element(kind, variant);
            Matcher p = Pattern
                    .compile("<path[^>]*d\\s*=\\s*\"([^\"]*)\"").matcher(g.group(2));
            // Only the first path in the group is kept, for every kind; a moon's terminator path
            // is captured too, even though elementSvg redraws moons from the variant.
            if (p.find()) e.rawPath = p.group(1);
            doc.elements.add(e);
        }
        // Text is collected from the whole input, in document order, including any text nested
        // inside tagged groups.
        Matcher t = Pattern
                .compile("<text[^>]*>.*?</text>", Pattern.DOTALL)
                .matcher(svg);
        while (t.find()) doc.textFragments.add(t.group(0) + "\n");
        // Untagged SVG falls back to one freehand element per path, in document order, with
        // default placement and colours; other shapes in it are not imported.
        if (doc.elements.isEmpty()) {
            Matcher p = Pattern
                    .compile("<path[^>]*d\\s*=\\s*\"([^\"]*)\"").matcher(svg);
            while (p.find()) {
                Element e = new Element(KIND_PATH, 0);
                e.rawPath = p.group(1);
                doc.elements.add(e);
            }
        }
        return doc;
    }
}
