/*
 * Runs a headless console check of Typography font tables, text measurement, wrapping and SVG
 * text, then of SvgKit catalogs, element rendering, path smoothing, colour shading, document
 * export, z-order moves and SVG re-import. Each assertion goes through check, which prints PASS or
 * FAIL with a label and increments the shared static failures counter. main runs the sections in
 * order and exits with status 1 if any check failed. Later sections reuse earlier results: the
 * string exported in section 10 is parsed again in section 12.
 */
package com.symevel.app;

/**
 * Headless tests for fonts, typography helpers and SvgKit.
 */
public class TestV144 {
    /**
     * Shared by every check in one run and read only at the end of main to choose the exit status.
     */
    static int failures = 0;
    static void check(boolean ok, String name) {
        System.out.println((ok ? "PASS " : "FAIL ") + name);
        if (!ok) failures++;
    }
    /**
     * Null counts as a failure, and the match ignores case, so "Gray" or "GRAY" anywhere in the
     * string also fails.
     */
    static boolean noGray(String s) { return s != null && !s.toLowerCase().contains("gray"); }

    public static void main(String[] args) {
        // --- 1. fonts: count + uniqueness ---
        check(Typography.FONT_NAMES.length == 10, "v144-font-count-10");
        check(Typography.FONT_RES.length == 10, "v144-font-res-count-10");
        // HashSet.add returns false for a value already present, so the uniqueness check fails on
        // the second copy of any duplicated name.
        java.util.Set<String> fonts = new java.util.HashSet<String>();
        for (int i = 0; i < 10; i++) {
            check(Typography.FONT_NAMES[i].length() > 0, "v144-font-name-" + i);
            check(fonts.add(Typography.FONT_NAMES[i]), "v144-font-unique-" + i);
            check(noGray(Typography.FONT_NAMES[i]), "v144-font-spelling-" + i);
            check(Typography.fontName(i).equals(Typography.FONT_NAMES[i]), "v144-font-lookup-" + i);
            check(Typography.fontRes(i).equals(Typography.FONT_RES[i]), "v144-font-res-lookup-" + i);
        }
        // Both out-of-range indices are expected to fall back to the name at index 0 rather than
        // throw.
        check(Typography.fontName(-1).equals("Abril Fatface"), "v144-font-low-oob");
        check(Typography.fontName(99).equals("Abril Fatface"), "v144-font-high-oob");
        check(Typography.FONT_NAMES[0].equals("Abril Fatface"), "v144-abril-first");
        check(Typography.FONT_NAMES[9].equals("IBM Plex Mono"), "v144-ibm-last");

        // --- 2. typography helpers ---
        Typography.TextStyle st = new Typography.TextStyle("hello world", 0);
        st.size = 100f; st.kerning = 0f;
        // a0 is the baseline advance with zero kerning; the next two measurements each change one
        // field from this baseline.
        float a0 = Typography.advance(st, "hello");
        st.kerning = 10f;
        float a1 = Typography.advance(st, "hello");
        // With kerning 10 over the five letters of "hello", the advance must grow by more than 40,
        // so the kerning has to apply to at least four letter gaps.
        check(a1 > a0 + 40, "v144-kerning-widens");
        st.kerning = 0f; st.stretchX = 2f;
        float a2 = Typography.advance(st, "hello");
        // Doubling stretchX must double the kerning-free advance, within one unit.
        check(Math.abs(a2 - a0 * 2) < 1f, "v144-stretch-scales");
        st.stretchX = 1f; st.wrapWidth = 200f;
        java.util.List<String> lines = Typography.wrap(st, "hello world this is a wrap test");
        check(lines.size() > 1, "v144-wrap-breaks");
        // A wrap width of 0 is expected to turn wrapping off and return the text as one line.
        st.wrapWidth = 0f;
        check(Typography.wrap(st, "hello world").size() == 1, "v144-wrap-zero-single");

        // --- 3. svgText with shadow and bevel ---
        Typography.TextStyle sv = new Typography.TextStyle("Hello", 1);
        sv.size = 48f; sv.shadow = true; sv.bevel = true;
        String svg = Typography.svgText(sv, 10, 100, "#111111");
        check(svg.contains("<text"), "v144-svgtext-is-text");
        check(svg.contains("Dynalight"), "v144-svgtext-font");
        check(svg.contains("font-size=\"48.0\""), "v144-svgtext-size");
        // shadow and bevel together yield exactly three <text> elements
        check(svg.split("<text").length - 1 == 3, "v144-svgtext-shadow-bevel-copies");
        check(noGray(svg), "v144-svgtext-spelling");

        // --- 4. per-letter arrays + imported-font wiring ---
        Typography.TextStyle lp = new Typography.TextStyle("AB", 0);
        lp.letterScale = new float[] { 1.5f, 0.5f };
        lp.letterTwist = new float[] { -20f, 30f };
        check(Math.abs(lp.letterScaleAt(0) - 1.5f) < 0.01f, "v144-letter-scale-0");
        check(Math.abs(lp.letterTwistAt(1) - 30f) < 0.01f, "v144-letter-twist-1");
        // Index 9 is past the two-element array, so the expected fallback is the neutral scale 1.
        check(lp.letterScaleAt(9) == 1f, "v144-letter-scale-oob");
        check(Typography.letterSummary(lp).contains("x1.5"), "v144-letter-summary");
        String notice = Typography.importedFontNotice("My Font");
        check(notice.contains("My Font"), "v144-notice-names-font");
        check(notice.contains("JPEG") && notice.contains("TIFF CMYK"), "v144-notice-flat-formats");
        // Bundled fonts must NOT be flagged as imported
        check(Typography.usesImportedFont(10, 10), "v144-imported-detected");
        check(!Typography.usesImportedFont(3, 10), "v144-bundled-not-imported");
        check(Typography.FLAT_FORMATS.length == 4, "v144-flat-formats-4");

        // --- 5. SvgKit names ---
        check(SvgKit.SHAPE_NAMES.length == 6, "v144-shapes-6");
        check(SvgKit.CONE_NAMES.length == 3, "v144-cones-3");
        check(SvgKit.MOON_NAMES.length == 8, "v144-moons-8");
        check(SvgKit.RANGE_NAMES.length == 7, "v144-ranges-7");
        check(SvgKit.ITEM_NAMES.length == 6, "v144-items-6");
        for (String n : SvgKit.SHAPE_NAMES) check(noGray(n), "v144-shape-spelling-" + n);
        for (String n : SvgKit.RANGE_NAMES) check(noGray(n), "v144-range-spelling-" + n);

        // label hints, exact strings
        check(SvgKit.rangeHint(3).equals("Stylized profile, inspired by Himalayas"),
              "v144-range-hint");
        check(SvgKit.itemHint().equals("Pseudo-3-D vector"), "v144-item-hint");

        // --- 6. elementSvg: 5 kinds produce distinct wellformed-ish SVG ---
        java.util.Set<String> shapes = new java.util.HashSet<String>();
        java.util.Set<String> cones = new java.util.HashSet<String>();
        java.util.Set<String> moons = new java.util.HashSet<String>();
        java.util.Set<String> ranges = new java.util.HashSet<String>();
        java.util.Set<String> items = new java.util.HashSet<String>();
        // Kinds 0 to 4 select the shape, cone, moon, range and item catalogs, and each loop bound
        // matches that catalog's length as checked above. Identical SVG strings would collapse in
        // a set, so each size check below requires every variant to render differently.
        for (int i = 0; i < 6; i++) shapes.add(SvgKit.elementSvg(new SvgKit.Element(0, i)));
        for (int i = 0; i < 3; i++) cones.add(SvgKit.elementSvg(new SvgKit.Element(1, i)));
        for (int i = 0; i < 8; i++) moons.add(SvgKit.elementSvg(new SvgKit.Element(2, i)));
        for (int i = 0; i < 7; i++) ranges.add(SvgKit.elementSvg(new SvgKit.Element(3, i)));
        for (int i = 0; i < 6; i++) items.add(SvgKit.elementSvg(new SvgKit.Element(4, i)));
        check(shapes.size() == 6, "v144-shapes-distinct");
        check(cones.size() == 3, "v144-cones-distinct");
        check(moons.size() == 8, "v144-moons-distinct");
        check(ranges.size() == 7, "v144-ranges-distinct");
        check(items.size() == 6, "v144-items-distinct");
        // labels appear inside the SVG body; name() carries a tag
        SvgKit.Element reElem = new SvgKit.Element(3, 3);
        check(SvgKit.elementSvg(reElem).contains("Stylized profile, inspired by Himalayas"),
              "v144-range-label-in-svg");
        SvgKit.Element ieElem = new SvgKit.Element(4, 4);
        check(SvgKit.elementSvg(ieElem).contains("Pseudo-3-D vector"), "v144-item-label-in-svg");
        check(ieElem.name().contains("pseudo-3-D"), "v144-item-name-label");
        check(reElem.name().contains("stylized"), "v144-range-name-label");

        // --- 7. transforms in output ---
        SvgKit.Element el = new SvgKit.Element(0, 0);
        // Each transform field gets a distinct value so the substring checks below can find each
        // one in the markup.
        el.x = 120; el.y = 80; el.scale = 1.5f; el.rotation = 45f; el.opacity = 0.5f;
        String es = SvgKit.elementSvg(el);
        check(es.contains("translate(120.0 80.0)"), "v144-transform-translate");
        check(es.contains("rotate(45.0"), "v144-transform-rotate");
        check(es.contains("scale(1.5)"), "v144-transform-scale");
        check(es.contains("opacity=\"0.5\""), "v144-transform-opacity");

        // --- 8. smoothPath ---
        String sp = SvgKit.smoothPath(new float[][] { {0, 0}, {50, 50}, {100, 0} });
        check(sp.startsWith("M 0.0 0.0"), "v144-smooth-starts");
        check(sp.contains("100.0 0.0"), "v144-smooth-ends");
        check(sp.split(" L ").length > 3, "v144-smooth-more-points");
        // A single point must still yield a path that begins with a move command.
        check(SvgKit.smoothPath(new float[][] { {5, 5} }).startsWith("M"), "v144-smooth-single");

        // --- 9. shade helper ---
        check(SvgKit.shade("#808080", 0.5f).equals("#404040"), "v144-shade-dark");
        check(SvgKit.shade("#808080", 1.5f).equals("#C0C0C0"), "v144-shade-light");
        check(SvgKit.shade("bad", 0.5f).equals("#333333"), "v144-shade-bad");

        // --- 10. export: one connected <svg> with both groups ---
        SvgKit.Doc doc = new SvgKit.Doc();
        // Elements from three catalogs plus one text fragment, so the export has to emit both the
        // kit group and the text group.
        doc.elements.add(new SvgKit.Element(0, 0));
        doc.elements.add(new SvgKit.Element(3, 3));
        doc.elements.add(new SvgKit.Element(4, 4));
        Typography.TextStyle ds = new Typography.TextStyle("Test", 0);
        doc.textFragments.add(Typography.svgText(ds, 10, 50, "#111111"));
        String out = doc.export(800, 600);
        check(out.contains("<g id=\"svg-kit\">"), "v144-doc-kit-group");
        check(out.contains("<g id=\"svg-text\">"), "v144-doc-text-group");
        check(out.contains("<text"), "v144-doc-text-element");
        check(out.contains("viewBox=\"0 0 800 600\""), "v144-doc-viewbox");

        // --- 11. z-order ---
        doc.moveUp(0);
        check(doc.elements.get(1).kind == 0, "v144-move-up");
        doc.moveDown(1);
        check(doc.elements.get(0).kind == 0, "v144-move-down");

        // --- 12. import the export ---
        SvgKit.Doc back = SvgKit.parseSvg(out);
        check(back.elements.size() == 3, "v144-import-count");
        check(back.elements.get(1).kind == 3 && back.elements.get(1).variant == 3,
              "v144-import-range");
        check(back.textFragments.size() >= 1, "v144-import-text");
        // A bare path that SvgKit did not produce must import as one element of kind 5, outside
        // the five catalog kinds.
        SvgKit.Doc foreign = SvgKit.parseSvg("<svg><path d=\"M 0 0 L 10 10\"/></svg>");
        check(foreign.elements.size() == 1 && foreign.elements.get(0).kind == 5, "v144-import-foreign-path");

        System.out.println("TestV144 failures: " + failures);
        // A nonzero exit status reports failure to the calling process.
        if (failures > 0) System.exit(1);
    }
}
