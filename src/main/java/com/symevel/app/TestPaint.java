package com.symevel.app;

import java.util.List;
import java.util.Map;

/** Headless tests for the painting engine: grains, brushes, strokes, canvas,
 *  undo. */
public class TestPaint {
    static int failures = 0;
    /**
     * Failures accumulate across the whole run and are reported once at the end.
     */
    static void check(boolean cond, String name) {
        if (cond) System.out.println("PASS " + name);
        else { System.out.println("FAIL " + name); failures++; }
    }

    public static void main(String[] args) {
        // 1. Grains — 2..5 variations per family
        for (int g = 0; g < 14; g++) {
            // Families are indexed 0 to 13. Index 13 is checked as "Special" near the end.
            int count = Grain.variationCount(g);
            check(count >= 2 && count <= 5, "grain-family" + g + "-varcount");
            for (int v = 0; v < count; v++) {
                float[] gr = Grain.generate(g, v, 64, 1234L);
                // Starting inverted means any value in [0, 1] updates both bounds.
                float mn = 1f, mx = 0f;
                for (float x : gr) { if (x < mn) mn = x; if (x > mx) mx = x; }
                check(mn >= 0f && mx <= 1f, "grain-" + g + "-" + v + "-range");
                // A spread of more than 0.15 rules out a flat variation.
                check(mx - mn > 0.15f, "grain-" + g + "-" + v + "-notflat");
                check(Grain.variationName(g, v).length() > 0, "grain-" + g + "-" + v + "-named");
            }
        }
        // determinism
        float[] ga = Grain.generate(0, 0, 64, 99);
        float[] gb = Grain.generate(0, 0, 64, 99);
        boolean det = true;
        for (int i = 0; i < ga.length; i++) if (ga[i] != gb[i]) det = false;
        check(det, "grain-deterministic");
        // variations differ meaningfully (over a quarter of pixels >0.05 apart)
        float[] v1 = Grain.generate(9, 0, 64, 99);
        float[] v2 = Grain.generate(9, 2, 64, 99);
        int diff = 0;
        // A pixel counts only if the two variations differ by more than 0.05 there. Over a quarter
        // of pixels must count.
        for (int i = 0; i < v1.length; i++) if (Math.abs(v1[i] - v2[i]) > 0.05f) diff++;
        check(diff > v1.length / 4, "grain-variations-differ");
        // paper color defined for every family, sane range
        for (int f = 0; f < 14; f++) {
            float[] pc = Grain.paperColor(f, 0);
            boolean pcOk = pc.length == 3
                    && pc[0] >= 0 && pc[0] <= 1 && pc[1] >= 0 && pc[1] <= 1 && pc[2] >= 0 && pc[2] <= 1;
            check(pcOk, "grain-" + f + "-papercolor");
        }

        // 2. Canvas & paint
        PaintEngine.Doc doc = PaintEngine.create(48, 48, 0, 0, 7);
        int[] blank = PaintEngine.render(doc.canvas);
        // corner pixel is far from center: pure paper
        float[] corner = Grain.paperColor(0, 0);
        // Index 100 on a 48-wide canvas is row 2, column 4, well outside the later stamp. The
        // tolerance of 30 allows for grain shading the paper.
        int r0 = (blank[100] >> 16) & 0xFF;
        check(Math.abs(r0 - corner[0] * 255) < 30.0f, "paint-blank-is-paper");

        // stamp deposits paint
        Brush flat = BrushLibrary.oils().get(4);
        PaintEngine.Stroke s1 = new PaintEngine.Stroke(flat, 0.8f, 0.1f, 0.1f, 1.0f, 42);
        s1.pts.add(new float[]{24, 24});
        PaintEngine.addStroke(doc, s1);
        int[] after = PaintEngine.render(doc.canvas);
        // Row 24, column 24, the exact stamp position.
        int idx = 24 * 48 + 24;
        // This sums the per-channel distance from the paper colour. For example, 80 + 10 + 5 = 95
        // passes, but a faint 20 + 20 + 15 = 55 does not.
        int diffStamp = Math.abs(((after[idx] >> 16) & 0xFF) - r0)
                + Math.abs(((after[idx] >> 8) & 0xFF) - (int)(corner[1] * 255))
                + Math.abs((after[idx] & 0xFF) - (int)(corner[2] * 255));
        check(diffStamp > 60, "paint-stamp-deposits");
        check(doc.canvas.thick[idx] > 0.01f, "paint-impasto-builds");

        // 3. Impasto + grain: stamp onto a fresh canvas and compare paint
        //    thickness at the grain's highest and lowest points in the footprint.
        PaintEngine.Doc gd = PaintEngine.create(64, 64, 11, 0, 7);
        Brush rock = BrushLibrary.oils().get(8);
        // find the grain extremes inside the footprint region
        int hi = -1, lo = -1; float hiV = -1f, loV = 2f;
        // The search covers a 24x24 window centred on the stamp at (32, 32), so both extremes lie
        // under the brush.
        for (int y = 20; y < 44; y++) for (int x = 20; x < 44; x++) {
            float v = gd.canvas.grain[y * 64 + x];
            if (v > hiV) { hiV = v; hi = y * 64 + x; }
            if (v < loV) { loV = v; lo = y * 64 + x; }
        }
        PaintEngine.Stroke s2 = new PaintEngine.Stroke(rock, 0.2f, 0.2f, 0.8f, 0.4f, 43);
        s2.pts.add(new float[]{32, 32});
        PaintEngine.addStroke(gd, s2);
        // residual paint thickness at grain extremes should follow the grain
        float tHi = gd.canvas.thick[hi], tLo = gd.canvas.thick[lo];
        // This guards the next check. On nearly flat grain, comparing peak against valley says
        // nothing.
        check(hiV - loV > 0.2f, "paint-test-grain-has-relief");
        // Equal thickness is allowed. Peaks must never hold less paint than valleys.
        check(tHi >= tLo, "paint-grain-bite-valleys-lighter");

        // 4. Stroke interpolation: two distant points must paint between them
        PaintEngine.Doc gd2 = PaintEngine.create(96, 32, 4, 0, 7);
        Brush soft = BrushLibrary.oils().get(0);
        PaintEngine.Stroke line = new PaintEngine.Stroke(soft, 0.1f, 0.5f, 0.1f, 1.0f, 44);
        line.pts.add(new float[]{8, 16}); line.pts.add(new float[]{88, 16});
        PaintEngine.addStroke(gd2, line);
        // midpoint and far end of the line must have paint
        int mid = 16 * 96 + 48;
        boolean midPainted = gd2.canvas.thick[mid] > 0.01f;
        int endPx = 16 * 96 + 84;
        boolean endPainted = gd2.canvas.thick[endPx] > 0.01f;
        check(midPainted && endPainted, "paint-stroke-interpolates");

        // 5. Undo replays identically
        int[] before = PaintEngine.render(gd2.canvas);
        PaintEngine.Stroke s3 = new PaintEngine.Stroke(soft, 0.9f, 0.1f, 0.1f, 1.0f, 45);
        s3.pts.add(new float[]{48, 8});
        PaintEngine.addStroke(gd2, s3);
        boolean undone = PaintEngine.undoStroke(gd2);
        check(undone, "paint-undo-returns-true");
        int[] afterUndo = PaintEngine.render(gd2.canvas);
        boolean replay = true;
        // Exact int equality: undo must rebuild the same colours, not just close ones.
        for (int i = 0; i < before.length; i++) if (before[i] != afterUndo[i]) replay = false;
        check(replay, "paint-undo-replays-identically");

        PaintEngine.Doc empty = PaintEngine.create(16, 16, 0, 0, 1);
        check(!PaintEngine.undoStroke(empty), "paint-undo-empty-false");

        // 6. Render is opaque and over paper (alpha = 255 everywhere)
        int[] finalPx = PaintEngine.render(doc.canvas);
        boolean opaque = true;
        // The unsigned shift matters: with a signed shift an alpha of 255 reads back as -1 and
        // every pixel would fail.
        for (int p : finalPx) if ((p >>> 24) != 255) opaque = false;
        check(opaque, "paint-render-opaque");

        // 7. Brush library
        check(BrushLibrary.oils().size() >= 10, "brushlib-oil-count");
        for (Brush b : BrushLibrary.oils())
            check(b.size > 0 && b.opacity > 0 && b.name.length() > 0, "brushlib-" + b.name);
        check(BrushLibrary.oils().size() >= 10, "brushlib-oil-count");
        for (Brush b : BrushLibrary.oils())
            check(b.size > 0 && b.opacity > 0 && b.name.length() > 0, "brushlib-" + b.name);

        // Library seed holds 203 entries.
        check(BrushLibrary.all().size() == 203, "brushlib-203-count");
        Map<String, List<Brush>> cats = BrushLibrary.byCategories();
        check(cats.size() >= 10, "brushlib-categories");
        for (Map.Entry<String, List<Brush>> c : cats.entrySet())
            check(!c.getValue().isEmpty(), "brushlib-cat-" + c.getKey());

        // 8. Smear tool drags paint
        PaintEngine.Doc sd = PaintEngine.create(48, 48, 0, 0, 11);
        Brush oil0 = BrushLibrary.oils().get(0);
        PaintEngine.Stroke s4 = new PaintEngine.Stroke(oil0, 0.9f, 0.1f, 0.1f, 1.0f, 50);
        s4.pts.add(new float[]{16, 24});
        PaintEngine.addStroke(sd, s4);
        int[] beforeSmear = PaintEngine.render(sd.canvas);
        Brush smudge = BrushLibrary.blenders().get(0);
        // The colour is all zeros because a smear only moves paint already on the canvas.
        PaintEngine.Stroke s5 = new PaintEngine.Stroke(smudge, 0.0f, 0.0f, 0.0f, 1.0f, 51);
        s5.pts.add(new float[]{20, 24}); s5.pts.add(new float[]{30, 24});
        PaintEngine.addStroke(sd, s5);
        int[] afterSmear = PaintEngine.render(sd.canvas);
        int changed = 0;
        for (int i = 0; i < beforeSmear.length; i++) if (beforeSmear[i] != afterSmear[i]) changed++;
        check(changed > 20, "paint-smear-drags");

        // 9. Erase removes paint
        Brush eraser = BrushLibrary.erasers().get(1);
        PaintEngine.Stroke s6 = new PaintEngine.Stroke(eraser, 0.0f, 0.0f, 0.0f, 1.0f, 52);
        s6.pts.add(new float[]{16, 24});
        PaintEngine.addStroke(sd, s6);
        int[] afterErase = PaintEngine.render(sd.canvas);
        // The centre of the s4 stamp at (16, 24).
        int ci = 24 * 48 + 16;
        int beforeR = (beforeSmear[ci] >> 16) & 0xFF;
        int erased = (afterErase[ci] >> 16) & 0xFF;
        // Compared with the stamped value from before the smear. The erased red must land closer
        // to 246 than the stamped red did.
        check(Math.abs(erased - 246) < Math.abs(beforeR - 246), "paint-erase-restores-paper");

        // 10. Spray deposits a scatter of dots
        PaintEngine.Doc sp = PaintEngine.create(64, 64, 0, 0, 12);
        int[] blankSpray = PaintEngine.render(sp.canvas);
        Brush airbrush = BrushLibrary.sprayEffects().get(0);
        PaintEngine.Stroke s7 = new PaintEngine.Stroke(airbrush, 0.1f, 0.1f, 0.9f, 1.0f, 53);
        s7.pts.add(new float[]{32, 32});
        PaintEngine.addStroke(sp, s7);
        int[] afterSpray = PaintEngine.render(sp.canvas);
        int sprayed = 0;
        for (int i = 0; i < blankSpray.length; i++) if (blankSpray[i] != afterSpray[i]) sprayed++;
        check(sprayed > 30, "paint-spray-deposits");

        // 11. Splatter flings paint further than the spray radius.
        Brush splatter = BrushLibrary.sprayEffects().get(4);
        PaintEngine.Stroke s7b = new PaintEngine.Stroke(splatter, 0.9f, 0.1f, 0.1f, 1.0f, 54);
        s7b.pts.add(new float[]{32, 32});
        // The spray from test 10 is already on this canvas. Only paint beyond 22 px from the
        // centre counts, so that spray does not satisfy the check.
        PaintEngine.addStroke(sp, s7b);
        // At least one flung droplet should land more than 22 px from the centre
        boolean flung = false;
        for (int y = 0; y < 64; y++) for (int x = 0; x < 64; x++) {
            double d = Math.hypot(x - 32, y - 32);
            if (d > 22.0 && sp.canvas.thick[y * 64 + x] > 0.01f) flung = true;
        }
        check(flung, "paint-splatter-flings");

        // Drip: a dab near the top must run down the canvas.
        PaintEngine.Doc dp = PaintEngine.create(64, 96, 0, 0, 13);
        Brush dripper = BrushLibrary.sprayEffects().get(7);
        PaintEngine.Stroke s8 = new PaintEngine.Stroke(dripper, 0.1f, 0.5f, 0.9f, 1.0f, 55);
        s8.pts.add(new float[]{32, 10});
        PaintEngine.addStroke(dp, s8);
        // Paint must show up well below the deposit point.
        boolean kept = false;
        // This scans column 32 from row 30 down, at least 20 rows below the dab at y = 10.
        for (int y = 30; y < 96; y++) if (dp.canvas.thick[y * 64 + 32] > 0.01f) kept = true;
        check(kept, "paint-drip-falls");

        // 11. Fade brush lifts paint toward paper
        PaintEngine.Doc fdoc = PaintEngine.create(48, 48, 0, 0, 14);
        // Deposit a dark stroke first
        PaintEngine.Stroke dark = new PaintEngine.Stroke(oil0, 0.05f, 0.05f, 0.4f, 1.0f, 56);
        // Two identical points give a zero-length stroke at (24, 24).
        dark.pts.add(new float[]{24, 24}); dark.pts.add(new float[]{24, 24});
        PaintEngine.addStroke(fdoc, dark);
        int[] beforeFade = PaintEngine.render(fdoc.canvas);
        Brush fadeTool = BrushLibrary.sprayEffects().get(10);
        PaintEngine.Stroke fs = new PaintEngine.Stroke(fadeTool, 0.0f, 0.0f, 0.0f, 1.0f, 57);
        fs.pts.add(new float[]{24, 24});
        PaintEngine.addStroke(fdoc, fs);
        int[] afterFade = PaintEngine.render(fdoc.canvas);
        int fi = 24 * 48 + 24;
        int brB = (beforeFade[fi] >> 16 & 0xFF) + (beforeFade[fi] >> 8 & 0xFF) + (beforeFade[fi] & 0xFF);
        int brA = (afterFade[fi] >> 16 & 0xFF) + (afterFade[fi] >> 8 & 0xFF) + (afterFade[fi] & 0xFF);
        // The integer average brightness must rise by more than 5 levels. For example, averages of
        // 60 then 70 pass, and 60 then 65 fail.
        check(brA / 3 > brB / 3 + 5, "paint-fade-bleaches");

        // Masking tape: strokes can't paint where mask ≈ 0.
        PaintEngine.Doc md = PaintEngine.create(64, 64, 0, 0, 15);
        Brush tape = null;
        // There is no break, so the last mask tool with toolMode 8 is the one used.
        for (Brush b : BrushLibrary.maskTools()) if (b.toolMode == 8) tape = b;
        check(tape != null, "brushlib-has-tape");
        // Lay the tape down crossing the canvas horizontally.
        PaintEngine.Stroke ts = new PaintEngine.Stroke(tape, 0f, 0f, 0f, 1f, 58);
        // The stroke runs the full width of the 64-wide canvas along row 32.
        ts.pts.add(new float[]{0, 32}); ts.pts.add(new float[]{63, 32});
        PaintEngine.addStroke(md, ts);
        int tapedIdx = 32 * 64 + 32;
        check(md.canvas.mask[tapedIdx] < 0.05f, "paint-tape-blocks");
        // Row 2, column 8, far above the taped band.
        check(md.canvas.mask[2 * 64 + 8] > 0.95f, "paint-tape-elsewhere-open");
        // A vertical stroke across the tape must NOT deposit inside the masked
        // band, but should deposit above it.
        PaintEngine.Stroke vs = new PaintEngine.Stroke(oil0, 0.9f, 0.1f, 0.1f, 1.0f, 59);
        vs.pts.add(new float[]{32, 10}); vs.pts.add(new float[]{32, 54});
        PaintEngine.addStroke(md, vs);
        // (32, 32) lies on both the tape and the vertical stroke.
        check(md.canvas.thick[tapedIdx] < 0.01f, "paint-mask-blocks-deposit");
        // the open area IS painted
        check(md.canvas.thick[4 * 64 + 32] > 0.01f, "paint-mask-open-deposits");

        // 13. Watercolor: a single stamp dries with a darker rim than its centre.
        PaintEngine.Doc wd = PaintEngine.create(64, 64, 3, 0, 16);
        Brush wc = BrushLibrary.watercolors().get(0);
        PaintEngine.Stroke ws = new PaintEngine.Stroke(wc, 0.15f, 0.25f, 0.7f, 1.0f, 60);
        ws.pts.add(new float[]{32, 32});
        PaintEngine.addStroke(wd, ws);
        int[] wp = PaintEngine.render(wd.canvas);
        int ci64 = 32 * 64 + 32;
        // Compare the centre with a sample near the rim.
        int nearOff = (int)(32 + wc.size * 0.42f);
        int rimIdx = 32 * 64 + nearOff;
        int lum = ((wp[ci64] >> 16) & 0xFF) + ((wp[ci64] >> 8) & 0xFF) + (wp[ci64] & 0xFF);
        int lumR = ((wp[rimIdx] >> 16) & 0xFF) + ((wp[rimIdx] >> 8) & 0xFF) + (wp[rimIdx] & 0xFF);
        // Integer averages of the summed channels, so the rim must be darker by at least one whole
        // level.
        check(lumR / 3 < lum / 3, "paint-watercolor-wet-ring");

        // 14. "Clear last 10": one action removes the most recent ten strokes.
        PaintEngine.Doc u10 = PaintEngine.create(48, 48, 0, 0, 17);
        for (int i = 0; i < 15; i++) {
            // A distinct seed per stroke, with each stamp shifted one pixel right.
            PaintEngine.Stroke s = new PaintEngine.Stroke(oil0, 0.9f, 0.1f, 0.1f, 1.0f, i + 70L);
            s.pts.add(new float[]{10 + i, 24});
            PaintEngine.addStroke(u10, s);
        }
        check(u10.strokes.size() == 15, "paint-undo10-setup");
        // The return value is the count actually removed, clamped to the strokes left.
        int removed = PaintEngine.undoStrokes(u10, 10);
        check(removed == 10 && u10.strokes.size() == 5, "paint-undo10-ten");
        // A second clear must not go past the remaining 5, and undoing a
        // single stroke afterward still works.
        removed = PaintEngine.undoStrokes(u10, 10);
        check(removed == 5 && u10.strokes.isEmpty(), "paint-undo10-clamped");
        check(PaintEngine.undoStrokes(u10, 10) == 0, "paint-undo10-empty");
        PaintEngine.Stroke solo = new PaintEngine.Stroke(oil0, 0.9f, 0.1f, 0.1f, 1.0f, 99);
        solo.pts.add(new float[]{24, 24});
        PaintEngine.addStroke(u10, solo);
        check(PaintEngine.undoStroke(u10) && u10.strokes.isEmpty(), "paint-undo-single");

        // 19. Custom Canvas: a photo imported as the base of the canvas.
        int[] photo = new int[64 * 48];
        // Alpha 0xFF with channels 0x20, 0x40, 0x80, which the next check expects as floats. For
        // example, 0x20 / 255 ≈ 0.125.
        for (int i = 0; i < photo.length; i++) photo[i] = 0xFF204080; // dark blue
        PaintEngine.Doc pd = PaintEngine.createOnPhoto(photo, 64, 48, 0, 0, 21);
        // Base pixel should match the photo, not the usual procedural paper.
        int r0u = 0x20, g0u = 0x40, b0u = 0x80;
        check(Math.abs(pd.canvas.base[0] - r0u / 255f) < 0.01f
                && Math.abs(pd.canvas.base[1] - g0u / 255f) < 0.01f
                && Math.abs(pd.canvas.base[2] - b0u / 255f) < 0.01f, "paint-photo-base");
        int[] photoBefore = PaintEngine.render(pd.canvas);
        // Paint a bright stroke and verify it shows up against the photo.
        Brush pBrush = BrushLibrary.oils().get(0);
        PaintEngine.Stroke ps = new PaintEngine.Stroke(pBrush, 0.9f, 0.1f, 0.1f, 1.0f, 80);
        ps.pts.add(new float[]{32, 24});
        PaintEngine.addStroke(pd, ps);
        check(pd.canvas.thick[24 * 64 + 32] > 0.05f, "paint-photo-deposit");
        int[] photoAfter = PaintEngine.render(pd.canvas);
        // Now erase that stroke — the erase must dig back toward the PHOTO,
        // not toward procedural paper: the erased colour must be closer to the
        // photo than the deposited colour was.
        Brush pEraser = BrushLibrary.erasers().get(1);
        PaintEngine.Stroke pe = new PaintEngine.Stroke(pEraser, 0.0f, 0.0f, 0.0f, 1.0f, 81);
        pe.pts.add(new float[]{32, 24});
        PaintEngine.addStroke(pd, pe);
        int[] photoErased = PaintEngine.render(pd.canvas);
        // The summed channel distance from the photo colour at (32, 24).
        int depositedDiff = Math.abs((photoAfter[24 * 64 + 32] >> 16 & 0xFF) - 0x20)
                + Math.abs((photoAfter[24 * 64 + 32] >> 8 & 0xFF) - 0x40)
                + Math.abs((photoAfter[24 * 64 + 32] & 0xFF) - 0x80);
        int erasedDiff = Math.abs((photoErased[24 * 64 + 32] >> 16 & 0xFF) - 0x20)
                + Math.abs((photoErased[24 * 64 + 32] >> 8 & 0xFF) - 0x40)
                + Math.abs((photoErased[24 * 64 + 32] & 0xFF) - 0x80);
        check(erasedDiff < depositedDiff, "paint-photo-erase-to-photo");
        // Undoing both strokes replays from the photo base and must reproduce
        // the untouched render exactly.
        PaintEngine.undoStrokes(pd, 10);
        int[] afterPhotoUndo = PaintEngine.render(pd.canvas);
        boolean replayed = true;
        for (int i = 0; i < afterPhotoUndo.length; i++) if (afterPhotoUndo[i] != photoBefore[i]) replayed = false;
        check(replayed, "paint-photo-undo-replays-photo");

        // 18. Dirty-rect partial compositing: rendering only the region
        //     returned by dirtyRect() must match a full re-render inside it.
        PaintEngine.Doc dr = PaintEngine.create(128, 128, 0, 0, 30);
        Brush drb = BrushLibrary.oils().get(0);
        PaintEngine.Stroke s = new PaintEngine.Stroke(drb, 0.9f, 0.1f, 0.1f, 1.0f, 90);
        s.pts.add(new float[]{40, 40}); s.pts.add(new float[]{80, 70});
        PaintEngine.addStroke(dr, s);
        int[] fullRender = PaintEngine.render(dr.canvas);
        // Only pixels inside the box are written or compared, so the rest of this buffer can stay
        // zero.
        int[] cached = new int[128 * 128];
        // The box comes back as {x0, y0, x1, y1}, exclusive on the right and bottom. The loop
        // below and coversPaint both read it that way.
        int[] box = PaintEngine.dirtyRect(dr.canvas, drb, s.pts, 1f);
        PaintEngine.renderRegion(dr.canvas, cached, box[0], box[1], box[2], box[3]);
        boolean seamFree = true;
        for (int y = box[1]; y < box[3]; y++) for (int x = box[0]; x < box[2]; x++) {
            if (cached[y * 128 + x] != fullRender[y * 128 + x]) seamFree = false;
        }
        check(seamFree, "paint-dirtyrect-matches");

        // The dirty rect must cover EVERY pixel that differs from the bare
        // base; anything it misses would be left stale by a partial render.
        check(coversPaint(dr, box), "paint-dirtyrect-covers");

        // Splatter lands droplets beyond the footprint (test 11 finds some over 22 px away), so
        // the rect has to reach them too.
        PaintEngine.Doc dr2 = PaintEngine.create(256, 256, 0, 0, 31);
        Brush spl = BrushLibrary.sprayEffects().get(4); // splatter: flings droplets
        PaintEngine.Stroke splStroke = new PaintEngine.Stroke(spl, 0.9f, 0.1f, 0.1f, 1.0f, 91);
        splStroke.pts.add(new float[]{128, 128});
        PaintEngine.addStroke(dr2, splStroke);
        int[] box2 = PaintEngine.dirtyRect(dr2.canvas, spl, splStroke.pts, 1f);
        check(coversPaint(dr2, box2), "paint-dirtyrect-splatter");

        // Drips must also be covered.
        PaintEngine.Doc dr3 = PaintEngine.create(128, 256, 0, 0, 32);
        Brush drip = BrushLibrary.sprayEffects().get(7);
        PaintEngine.Stroke s3d = new PaintEngine.Stroke(drip, 0.1f, 0.5f, 0.9f, 1.0f, 92);
        s3d.pts.add(new float[]{64, 20});
        PaintEngine.addStroke(dr3, s3d);
        int[] box3 = PaintEngine.dirtyRect(dr3.canvas, drip, s3d.pts, 1f);
        check(coversPaint(dr3, box3), "paint-dirtyrect-drip");

        // 15. Metallic: stamps carrying metallic fill the `metal` channel and
        //     brighten the render; undo clears the channel again.
        PaintEngine.Doc md2 = PaintEngine.create(48, 48, 0, 0, 60);
        // The flags are set on copy() rather than on the instance oils().get(0) returns, which
        // other tests paint with.
        Brush metBrush = BrushLibrary.oils().get(0).copy();
        metBrush.metallic = 1f; metBrush.impasto = 0.6f;
        PaintEngine.Stroke ms = new PaintEngine.Stroke(metBrush, 0.8f, 0.2f, 0.1f, 1.0f, 61);
        ms.pts.add(new float[]{24, 24});
        PaintEngine.addStroke(md2, ms);
        float mSum = 0f;
        for (float v : md2.canvas.metal) mSum += v;
        check(mSum > 0.5f, "paint-metal-channel-fills");
        int[] metPx = PaintEngine.render(md2.canvas);
        // Same stroke WITHOUT the metallic flag renders darker overall.
        PaintEngine.Doc md3 = PaintEngine.create(48, 48, 0, 0, 60);
        Brush plainBrush = BrushLibrary.oils().get(0).copy();
        plainBrush.impasto = 0.6f;
        PaintEngine.Stroke qs = new PaintEngine.Stroke(plainBrush, 0.8f, 0.2f, 0.1f, 1.0f, 61);
        qs.pts.add(new float[]{24, 24});
        PaintEngine.addStroke(md3, qs);
        int[] plainPx = PaintEngine.render(md3.canvas);
        long metBright = 0, plainBright = 0;
        for (int i = 0; i < metPx.length; i++) {
            metBright += ((metPx[i] >> 16) & 0xFF) + ((metPx[i] >> 8) & 0xFF) + (metPx[i] & 0xFF);
            plainBright += ((plainPx[i] >> 16) & 0xFF) + ((plainPx[i] >> 8) & 0xFF) + (plainPx[i] & 0xFF);
        }
        check(metBright > plainBright, "paint-metallic-adds-light");
        PaintEngine.undoStroke(md2);
        mSum = 0f;
        for (float v : md2.canvas.metal) mSum += v;
        // Exact zero: undo must leave no metal residue at all, however small.
        check(mSum == 0f, "paint-metal-undo-clean");

        // 16. A dry knife (loading 0) pushes the resident paint along as it
        //     is dragged.
        PaintEngine.Doc kd = PaintEngine.create(64, 64, 0, 0, 70);
        Brush loaded = BrushLibrary.oils().get(0).copy();
        loaded.impasto = 1.0f; loaded.size = 20;
        PaintEngine.Stroke kl = new PaintEngine.Stroke(loaded, 0.9f, 0.1f, 0.1f, 1.0f, 71);
        kl.pts.add(new float[]{20, 32});
        PaintEngine.addStroke(kd, kl);
        // Row 32 is the row both the loaded dab and the knife drag run along.
        float massBefore = thickCentroidX(kd.canvas, 32);
        Brush dryKnife = null;
        for (Brush b : BrushLibrary.knives())
            if (b.name.contains("dry") && b.loading == 0f) { dryKnife = b; break; }
        check(dryKnife != null, "paint-dryknife-loading-zero");
        PaintEngine.Stroke kp = new PaintEngine.Stroke(dryKnife, 0.0f, 0.0f, 0.0f, 1.0f, 72);
        kp.pts.add(new float[]{20, 32}); kp.pts.add(new float[]{44, 32});
        PaintEngine.addStroke(kd, kp);
        float massAfter = thickCentroidX(kd.canvas, 32);
        // The paint mass must move more than 1.5 px in the drag direction, +x.
        check(massAfter > massBefore + 1.5f, "paint-dryknife-pushes-volume");

        // 17. Exactly three tube presets among the oils, each fully loaded
        //     with heavy impasto.
        int tubePresets = 0;
        for (Brush b : BrushLibrary.oils())
            if (b.name.startsWith("Tube")) {
                tubePresets++;
                check(b.loading == 1f && b.impasto >= 0.9f, "paint-tube-body-" + b.name);
            }
        check(tubePresets == 3, "paint-tube-count");

        // 19. "Special" grain family: four variations, starting with Blackboard.
        check(Grain.FAMILY_NAMES[13].equals("Special"), "grain-special-named");
        check(Grain.variationCount(13) == 4, "grain-special-vars");
        check(Grain.variationName(13, 0).equals("Blackboard"), "grain-special-blackboard");
        check(Grain.variationName(13, 3).equals("Candy wrapper"), "grain-special-candy");
        float[] bb = Grain.paperColor(13, 0);
        // Blackboard paper is dark.
        check(bb[0] < 0.25f && bb[2] < 0.25f, "grain-special-blackboard-dark");

        System.out.println(failures == 0 ? "ALL TESTS PASSED" : failures + " FAILURES");
        if (failures > 0) System.exit(1);
    }

    /** Thickness-weighted mean x of the paint in row y; 0 if the row holds
     *  no paint. */
    static float thickCentroidX(PaintEngine.Canvas c, int y) {
        double sw = 0, sx = 0;
        for (int x = 0; x < c.w; x++) {
            float t = c.thick[y * c.w + x];
            sx += x * t; sw += t;
        }
        return sw > 0 ? (float)(sx / sw) : 0f;
    }

    /** Brute-force: every pixel whose color differs from the bare base by
     *  more than 0.0001 must lie inside the reported rect. */
    static boolean coversPaint(PaintEngine.Doc d, int[] rect) {
        int w = d.canvas.w, h = d.canvas.h;
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++) {
                // rgb and base hold three interleaved floats per pixel, so pixel (x, y) starts at
                // (y * w + x) * 3.
                int p = (y * w + x) * 3;
                float diff = Math.abs(d.canvas.rgb[p] - d.canvas.base[p])
                        + Math.abs(d.canvas.rgb[p + 1] - d.canvas.base[p + 1])
                        + Math.abs(d.canvas.rgb[p + 2] - d.canvas.base[p + 2]);
                // The rect is {x0, y0, x1, y1} with exclusive right and bottom edges. This matches
                // the loops that compare partial and full renders.
                if (diff > 1e-4f && (x < rect[0] || x >= rect[2] || y < rect[1] || y >= rect[3]))
                    return false;
            }
        return true;
    }
}
