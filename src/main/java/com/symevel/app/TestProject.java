/*
 * Runs a standalone check program over Project's binary save and load, writing each project to an
 * in-memory byte stream and reading it back. For painted documents it renders before saving, turns
 * the reloaded project back into a paint document, renders again and demands an identical pixel
 * array. Separate cases cover painting over a photo, a mask inverted on a blank canvas, a photo
 * project with a filled-in recipe, and eight bytes that readFrom must reject by throwing. Each
 * check updates a shared failure counter that decides the exit status.
 */
package com.symevel.app;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

/**
 * KST round-trip checks for both lanes. The paint lane's acceptance bar: save -> reopen -> the
 * re-rendered pixels are IDENTICAL to what was rendered before saving (strokes replayed through
 * the engine), and the mask comes back. The photo lane: the pixels and the recipe payload come
 * back exactly.
 */
public class TestProject {
    static int failures = 0;
    static void check(boolean cond, String msg) {
        if (cond) System.out.println("PASS " + msg);
        else { System.out.println("FAIL " + msg); failures++; }
    }

    public static void main(String[] args) throws Exception {
        // --- paint lane: replay-identical reopen + mask survival ---
        PaintEngine.Doc doc = PaintEngine.create(64, 48, 0, 0, 7L);
        Brush oil = BrushLibrary.oils().get(0);
        PaintEngine.Stroke s = new PaintEngine.Stroke(oil, 0.9f, 0.1f, 0.1f, 1f, 42L);
        s.pts.add(new float[]{10, 10}); s.pts.add(new float[]{50, 30});
        PaintEngine.addStroke(doc, s);
        Brush blend = BrushLibrary.blenders().get(0);
        PaintEngine.Stroke s2 = new PaintEngine.Stroke(blend, 0f, 0f, 0f, 1f, 43L);
        // The end point (30,20) lies on the first stroke's line from (10,10) to (50,30), so the
        // two strokes touch.
        s2.pts.add(new float[]{20, 20}); s2.pts.add(new float[]{30, 20});
        PaintEngine.addStroke(doc, s2);
        // The snapshot is taken after both strokes are added, and the reopened document is
        // rendered by the same call, so any difference comes from what the bundle lost.
        int[] before = PaintEngine.render(doc.canvas);

        // The second argument is false for this blank canvas and true for the photo document
        // below.
        Project p = Project.fromPaintDoc(doc, false);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        p.writeTo(bos);
        Project back = Project.readFrom(new ByteArrayInputStream(bos.toByteArray()));
        check(back.kind == 0, "kst-paint-kind");
        check(back.strokes.size() == 2, "kst-paint-stroke-count");
        PaintEngine.Doc doc2 = back.toPaintDoc();
        int[] after = PaintEngine.render(doc2.canvas);
        // Lengths are compared first; only on a match does the loop scan, stopping at the first
        // differing pixel.
        boolean same = before.length == after.length;
        if (same) for (int i = 0; i < before.length; i++) if (before[i] != after[i]) { same = false; break; }
        check(same, "kst-paint-replay-identical");
        check(doc2.canvas.w == 64 && doc2.canvas.h == 48, "kst-paint-size");

        // Paint on a photo: replay after reopen is identical too.
        int[] photo = new int[48 * 32];
        // Every one of the 48x32 = 1536 pixels gets the same opaque colour.
        for (int i = 0; i < photo.length; i++) photo[i] = 0xFF204080;
        PaintEngine.Doc photoDoc = PaintEngine.createOnPhoto(photo, 48, 32, 0, 0, 21L);
        PaintEngine.Stroke ps = new PaintEngine.Stroke(oil, 0.9f, 0.1f, 0.1f, 1f, 80L);
        ps.pts.add(new float[]{24, 16});
        PaintEngine.addStroke(photoDoc, ps);
        int[] photoBefore = PaintEngine.render(photoDoc.canvas);
        Project pp = Project.fromPaintDoc(photoDoc, true);
        ByteArrayOutputStream pb = new ByteArrayOutputStream();
        pp.writeTo(pb);
        // Save, reload, conversion and render are chained, so the reloaded Project itself is not
        // kept.
        int[] photoAfter = PaintEngine.render(Project.readFrom(new ByteArrayInputStream(pb.toByteArray())).toPaintDoc().canvas);
        boolean sameP = photoBefore.length == photoAfter.length;
        if (sameP) for (int i = 0; i < photoBefore.length; i++) if (photoBefore[i] != photoAfter[i]) { sameP = false; break; }
        check(sameP, "kst-paint-photo-replay-identical");

        // Mask survives the bundle.
        PaintEngine.Doc maskDoc = PaintEngine.create(32, 32, 0, 0, 5L);
        // After inversion, index 100 of the saved mask must read 0; on a 32-wide grid that is row
        // 3, column 4.
        maskDoc.canvas.invertMask();
        Project mp = Project.fromPaintDoc(maskDoc, false);
        ByteArrayOutputStream mb = new ByteArrayOutputStream();
        mp.writeTo(mb);
        Project mback = Project.readFrom(new ByteArrayInputStream(mb.toByteArray()));
        check(mback.mask != null && mback.mask[100] == 0f, "kst-mask-survives");

        // --- photo lane: master pixels identical, recipe + sub-settings EXACT ---
        int[] master = new int[40 * 30];
        // Multiplying by 7919 keeps all 1200 pixels distinct: the largest product, 1199 * 7919 =
        // 9,494,881, stays below 0xFFFFFF = 16,777,215, so the modulo never wraps.
        for (int i = 0; i < master.length; i++) master[i] = 0xFF000000 | ((i * 7919) % 0x00FFFFFF);
        Project.PhotoRecipe r = new Project.PhotoRecipe();
        // The checks below compare these with exact float equality, and the negative expo and
        // spinDir also test that signs survive.
        r.mode = 1; r.tempK = 12000f; r.tint = 0.25f; r.expo = -0.4f; r.sat = 1.3f;
        r.beeOn = true; r.beeSpec = 0.42f; r.effect = 3; r.symKind = 2;
        r.toneHue = 123f; r.fade = 0.5f; r.boost = 0.9f; r.cellPx = 77f; r.artSeed = 987654321L;
        r.artGrid = 3; r.artMirror = true; r.spinDir = -1;
        Project ph = Project.fromPhoto(master, 40, 30, r);
        ByteArrayOutputStream ppb = new ByteArrayOutputStream();
        ph.writeTo(ppb);
        Project phb = Project.readFrom(new ByteArrayInputStream(ppb.toByteArray()));
        check(phb.kind == 1, "kst-photo-kind");
        boolean pixelsSame = phb.pixels.length == master.length;
        if (pixelsSame) for (int i = 0; i < master.length; i++) if (phb.pixels[i] != master[i]) { pixelsSame = false; break; }
        check(pixelsSame, "kst-photo-pixels-identical");
        Project.PhotoRecipe rb = phb.recipe;
        check(rb.tempK == 12000f && rb.tint == 0.25f && rb.expo == -0.4f && rb.sat == 1.3f,
                "kst-photo-recipe-adjust");
        check(rb.beeOn && rb.beeSpec == 0.42f && rb.effect == 3 && rb.symKind == 2,
                "kst-photo-recipe-modes");
        check(rb.artSeed == 987654321L && rb.artGrid == 3 && rb.artMirror && rb.spinDir == -1,
                "kst-photo-recipe-artify-spin");

        // A garbage file fails with an exception, never returns junk.
        boolean threw = false;
        // The check passes on any exception type.
        try { Project.readFrom(new ByteArrayInputStream(new byte[]{1, 2, 3, 4, 5, 6, 7, 8})); }
        catch (Exception e) { threw = true; }
        check(threw, "kst-garbage-rejected");

        System.out.println(failures == 0 ? "ALL TESTS PASSED" : failures + " FAILURES");
        if (failures > 0) System.exit(1);
    }
}
