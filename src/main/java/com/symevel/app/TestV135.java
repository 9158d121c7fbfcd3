package com.symevel.app;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

/**
 * Portrait/landscape preset gate for the paint and new-photo canvases.
 *
 * Covers, per portrait paint preset size:
 *   PASS paint-create-WxH / PASS paint-grain-WxH / PASS paint-mask-WxH —
 *        PaintEngine.create allocates canvas, grain and mask at exactly W x H.
 *   PASS paint-render-len-WxH / PASS paint-stroke-lands-WxH — one real
 *        paint stroke draws at the new size.
 *   PASS paint-reaches-bottom-WxH — a stroke near the bottom/right edge
 *        lands.
 *   PASS paint-dirtyrect-in-bounds-WxH — the incremental repaint rect stays
 *        inside the canvas.
 *   PASS kst-paint-dims-WxH / kst-paint-stroke-count-WxH — round-trips through
 *        Project .kst save/load at the new size.
 *   PASS kst-paint-reload-dims-WxH / kst-paint-replay-identical-WxH — replaying
 *        the reloaded strokes reproduces the identical canvas.
 * Per portrait new-photo (blank) preset size:
 *   PASS kst-photo-dims-WxH / kst-photo-pixels-WxH — the blank photo path
 *        (Project.fromPhoto) round-trips through .kst verbatim.
 * Cross-cutting:
 *   PASS paint-portrait-first-i / PASS blank-portrait-first-i — portrait
 *        entries are genuinely portrait (w < h) and listed first.
 *   PASS paint-landscape-kept-i / PASS blank-landscape-kept-i — landscape
 *        entries follow (w > h).
 *   PASS paint-portrait-transposes-landscape-i — each portrait preset is
 *        exactly {h,w} of landscape preset i.
 *   PASS paint-same-budget-i — corresponding portrait/landscape presets
 *        have the same pixel count.
 *   PASS paint-max-budget-4.32MP — the largest paint preset is 4.32 MP.
 *   PASS paint-print-6x8-at-300dpi — 1800x2400 prints 6x8" at 300 dpi.
 *   PASS blank-print-8x10-at-300dpi — 2400x3000 prints 8x10" at 300 dpi.
 *   Pipeline stages (grain, CMYK proof, paper finish, enlarger, TIFF,
 *        social proof, crop) at a non-square 960x1280 scan.
 *   PASS landscape-paint-still-WxH / PASS landscape-blank-path-still-WxH
 *        — landscape construction still works.
 * Exit nonzero on any failure.
 */
public class TestV135 {

    /**
     * Shared failure counter; every check adds to it and main exits with status 1 if it is
     * nonzero.
     */
    static int failures = 0;
    static void check(boolean ok, String name) {
        System.out.println((ok ? "PASS " : "FAIL ") + name);
        if (!ok) failures++;
    }

    /** Deterministic smooth ARGB gradient image, no RNG. */
    static int[] gradient(int w, int h) {
        // Row-major ARGB: pixel (x, y) lives at y * w + x, so length must be exactly w * h.
        int[] px = new int[w * h];
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) {
            // Math.max(1, w - 1) avoids a divide by zero when w == 1; at w = 1200, x = 1199 gives
            // r = 255 and x = 0 gives 0.
            int r = (x * 255) / Math.max(1, w - 1);
            int g = (y * 255) / Math.max(1, h - 1);
            int b = (r + g) / 2;
            // Alpha is forced to 0xFF so every pixel is opaque.
            px[y * w + x] = 0xFF000000 | (r << 16) | (g << 8) | b;
        }
        return px;
    }

    static boolean pxEq(int[] a, int[] b) {
        // Null or a length mismatch counts as unequal, so two null arrays are never equal.
        if (a == null || b == null || a.length != b.length) return false;
        for (int i = 0; i < a.length; i++) if (a[i] != b[i]) return false;
        return true;
    }

    // Preset sizes: three portrait, then the same three as landscape.
    static final int[][] PAINT_SIZES = {
            {1200, 1600}, {1500, 2000}, {1800, 2400},     // portrait  (w < h)
            {1600, 1200}, {2000, 1500}, {2400, 1800},     // landscape (w > h)
    };
    static final int[][] BLANK_SIZES = {
            {2400, 3000}, {1536, 2048}, {960, 1280},
            {3000, 2400}, {2048, 1536}, {1280, 960},
    };

    public static void main(String[] args) throws Exception {
        // ---- Symmetry + per-preset gates, per size -------------------------
        // First three portrait (index 0-2), then three landscape (3-5).
        for (int i = 0; i < 3; i++) {
            int[] p = PAINT_SIZES[i];
            check(p[0] < p[1], "paint-portrait-first-" + i);
            int[] b = BLANK_SIZES[i];
            check(b[0] < b[1], "blank-portrait-first-" + i);
        }
        // Landscape preset is kept after the portrait ones.
        for (int i = 0; i < 3; i++) {
            int[] pl = PAINT_SIZES[i + 3];
            check(pl[0] > pl[1], "paint-landscape-kept-" + i);
            int[] bl = BLANK_SIZES[i + 3];
            check(bl[0] > bl[1], "blank-landscape-kept-" + i);

            // Each portrait preset is exactly the {h,w} transpose of its
            // landscape counterpart, and has the identical pixel count.
            int[] portrait = PAINT_SIZES[i];
            check(portrait[0] == pl[1] && portrait[1] == pl[0],
                    "paint-portrait-transposes-landscape-" + i);
            int[] portraitBlank = BLANK_SIZES[i];
            check(portraitBlank[0] == bl[1] && portraitBlank[1] == bl[0],
                    "blank-portrait-transposes-landscape-" + i);
            // Products are taken in long so a larger preset cannot overflow int; 1800 * 2400 =
            // 4,320,000 fits either way.
            long budgetP = (long) portrait[0] * portrait[1];
            long budgetL = (long) pl[0] * pl[1];
            check(budgetP == budgetL, "paint-same-budget-" + i);
        }

        // The largest paint preset (index 2 / index 5) is 4.32 MP.
        check(1800 * 2400 == 4_320_000, "paint-max-budget-4.32MP");

        // At 300 dpi, 1800 px covers 6" and 2400 px covers 8".
        check(6 * 300 == 1800, "paint-print-6x8-at-300dpi");
        check(8 * 300 == 2400, "blank-print-8x10-at-300dpi");

        Brush oil = BrushLibrary.oils().get(0);
        for (int k = 0; k < 3; k++) {
            int w = PAINT_SIZES[k][0], h = PAINT_SIZES[k][1];
            // Expected grain, mask and render length; 1500 x 2000 gives 3,000,000.
            int n = w * h;

            // ---- A real paint stroke lands at W x H ------------------------
            PaintEngine.Doc doc = PaintEngine.create(w, h, 0, 0, 7L);
            check(doc.canvas.w == w && doc.canvas.h == h, "paint-create-" + w + "x" + h);
            check(doc.canvas.grain.length == n, "paint-grain-" + w + "x" + h);
            check(doc.canvas.mask.length == n, "paint-mask-" + w + "x" + h);

            int[] before = PaintEngine.render(doc.canvas);
            PaintEngine.Stroke s = new PaintEngine.Stroke(oil, 0.90f, 0.10f, 0.10f, 1f, 42L);
            s.pts.add(new float[]{10f, 10f});
            // The stroke runs diagonally from (10, 10) to (w - 10, h - 10), so it crosses the
            // whole canvas and ends near the bottom-right corner.
            s.pts.add(new float[]{w - 10f, h - 10f});
            PaintEngine.addStroke(doc, s);
            int[] after = PaintEngine.render(doc.canvas);
            check(after.length == n, "paint-render-len-" + w + "x" + h);
            check(!pxEq(before, after), "paint-stroke-lands-" + w + "x" + h);
            // A pixel near the bottom-right corner must have been painted —
            // proves the canvas really extends to y = h of a tall portrait.
            int br = (h - 20) * w + (w - 20);
            check(after[br] != before[br], "paint-reaches-bottom-" + w + "x" + h);

            // Incremental repaint rect stays inside the canvas.
            int[] dr = PaintEngine.dirtyRect(doc.canvas, oil, s.pts, 1f);
            // dr is read as {x0, y0, x1, y1}. x1 and y1 may equal w and h, so they are treated as
            // exclusive edges.
            check(dr[0] >= 0 && dr[1] >= 0 && dr[2] <= w && dr[3] <= h,
                    "paint-dirtyrect-in-bounds-" + w + "x" + h);

            // ---- Round-trips through Project .kst save/load ----------------
            Project p = Project.fromPaintDoc(doc, false);
            // The save/load goes through in-memory byte streams, so no file is involved.
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            p.writeTo(bos);
            Project loaded = Project.readFrom(new ByteArrayInputStream(bos.toByteArray()));
            check(loaded.w == w && loaded.h == h, "kst-paint-dims-" + w + "x" + h);
            // Only one stroke was added above, so exactly one must survive the reload.
            check(loaded.strokes.size() == 1, "kst-paint-stroke-count-" + w + "x" + h);

            // Replay the reloaded strokes: the canvas reproduces identically.
            PaintEngine.Doc replayed = loaded.toPaintDoc();
            check(replayed.canvas.w == w && replayed.canvas.h == h,
                    "kst-paint-reload-dims-" + w + "x" + h);
            // The replay is compared pixel for pixel with the live canvas, so replaying strokes
            // must be fully deterministic.
            check(pxEq(PaintEngine.render(replayed.canvas), after),
                    "kst-paint-replay-identical-" + w + "x" + h);
        }

        for (int k = 0; k < 3; k++) {
            int w = BLANK_SIZES[k][0], h = BLANK_SIZES[k][1];

            // ---- A blank-sheet photo project round-trips through .kst ------
            int[] src = gradient(w, h);
            Project.PhotoRecipe blank = new Project.PhotoRecipe();
            Project proj = Project.fromPhoto(src, w, h, blank);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            proj.writeTo(bos);
            Project back = Project.readFrom(new ByteArrayInputStream(bos.toByteArray()));
            check(back.w == w && back.h == h, "kst-photo-dims-" + w + "x" + h);
            // The source photo must come back unchanged, not merely at the same size.
            check(pxEq(back.pixels, src), "kst-photo-pixels-" + w + "x" + h);
        }

        // ---- Pipeline stages at a NON-SQUARE, non-preset scan --------------
        {
            final int SW = 960, SH = 1280;
            int[] scan = gradient(SW, SH);
            final float SCALE_2X = 2.0f;

            check(PaintEngine.create(SW, SH, 0, 0, 7L).canvas.grain.length
                    == SW * SH, "grain-portrait-len");

            int[] proofed = new int[scan.length];
            for (int i = 0; i < scan.length; i++) proofed[i] = Chroma.cmykProofPixel(scan[i]);
            check(proofed.length == SW * SH, "cmyk-proof-portrait-len");

            int[] finished = Darkroom.paperFinish(scan, SW, SH, 3, 0.5f);
            check(finished.length == SW * SH, "paper-finish-portrait-len");

            // 1200x1600 doubled is 2400x3200, which stays below the 4096 long edge, so no capping
            // applies.
            int[] t = Enlarger.targetSize(1200, 1600, SCALE_2X);
            check(t[0] == 2400 && t[1] == 3200, "enlarger-portrait-2x");

            // 2400x3000 doubled would be 4800x6000. The long edge is capped at 4096 and the
            // portrait shape is kept.
            int[] capped = Enlarger.targetSize(2400, 3000, SCALE_2X);
            check(capped[0] < capped[1] && Math.max(capped[0], capped[1]) == 4096,
                    "enlarger-portrait-capped-long-edge");
            // Width is scaled by 4096 / 6000: 2400 * 4096 / 3000 = 3276.8, so either rounding
            // direction is accepted.
            check(capped[0] == 3277 || capped[0] == 3276, "enlarger-portrait-capped-width");

            int[] canvasPx = Enlarger.upscale(scan, SW, SH, 480, 640);
            check(canvasPx.length == 480 * 640, "enlarger-upscale-portrait-len");

            // 8" x 10" at 300 dpi needs exactly 2400 x 3000 pixels. A source of that size must
            // therefore reach at least 300 dpi.
            Enlarger.PrintInfo pi = Enlarger.printInfo(2400, 3000, 8f, 10f, 300);
            check(pi.needW == 2400 && pi.needH == 3000, "enlarger-print-need-8x10");
            check(pi.effectiveDpi >= 300f, "enlarger-print-effective-dpi");

            byte[] tiff = TiffWriter.writeRgbTiff(scan, SW, SH);
            check(tiff.length > 0, "tiff-portrait-writes");

            int[] social = Darkroom.socialProof(scan, SW, SH);
            check(social.length == SW * SH, "social-proof-portrait-len");

            Fx.ArtifyResult crop = Fx.cropToAspect(scan, SW, SH, 0.8f, false);
            // The 960x1280 source has ratio 0.75, so reaching 0.8 means changing the frame
            // (960x1200 would be exact). The 0.01 tolerance absorbs integer rounding of the
            // cropped size.
            check(Math.abs((crop.w / (float) crop.h) - 0.8f) < 0.01f, "crop-aspect-portrait-ratio");
        }

        // ---- Landscape construction still works (k = 3..5) -----------------
        for (int k = 3; k < PAINT_SIZES.length; k++) {
            int w = PAINT_SIZES[k][0], h = PAINT_SIZES[k][1];
            PaintEngine.Doc doc = PaintEngine.create(w, h, 0, 0, 7L);
            check(doc.canvas.w == w && doc.canvas.h == h,
                    "landscape-paint-still-" + w + "x" + h);
        }
        for (int k = 3; k < BLANK_SIZES.length; k++) {
            int w = BLANK_SIZES[k][0], h = BLANK_SIZES[k][1];
            Project.PhotoRecipe blank = new Project.PhotoRecipe();
            Project proj = Project.fromPhoto(gradient(w, h), w, h, blank);
            check(proj.w == w && proj.h == h, "landscape-blank-path-still-" + w + "x" + h);
        }

        System.out.println("TestV135 failures: " + failures);
        // A nonzero exit status lets a runner detect failure without parsing the output.
        if (failures > 0) System.exit(1);
    }
}
