package com.symevel.app;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

/** Host-side checks for the AutoSave limiter and for restoring autosaved
 *  paint and photo projects through the Project file format. */
public class TestAutoSave {
    /**
     * Count of failed checks. A failure is printed and counted but does not stop the run, so every
     * check reports.
     */
    static int failures = 0;

    static void check(boolean ok, String name) {
        if (ok) System.out.println("PASS " + name);
        else { System.out.println("FAIL " + name); failures++; }
    }

    public static void main(String[] args) throws Exception {
        AutoSave as = new AutoSave();

        // A freshly constructed limiter always warrants the first write.
        PaintEngine.Doc d1 = docWithStrokes(1);
        Project p1 = Project.fromPaintDoc(d1, false);
        check(as.shouldSave(p1), "autosave-first-is-dirty");
        as.markSaved(p1);

        // Identical content must not be rewritten.
        PaintEngine.Doc d1Copy = docWithStrokes(1);
        // A separately built document with the same strokes must count as unchanged, so the
        // limiter has to compare content rather than object identity.
        Project p1Copy = Project.fromPaintDoc(d1Copy, false);
        check(!as.shouldSave(p1Copy), "autosave-no-write-when-unchanged");

        // A real change must re-arm the limiter.
        PaintEngine.Doc d2 = docWithStrokes(2);
        Project p2 = Project.fromPaintDoc(d2, false);
        check(as.shouldSave(p2), "autosave-write-when-changed");
        as.markSaved(p2);
        // markSaved must record exactly this project's state; right after it, the same project is
        // no longer dirty.
        check(!as.shouldSave(p2), "autosave-clean-after-mark-saved");

        // Photo projects get the same treatment, with a fresh limiter.
        int[] photo = new int[40 * 30];
        for (int i = 0; i < photo.length; i++) photo[i] = 0xFF102030;
        Project.PhotoRecipe recipe = new Project.PhotoRecipe();
        Project pp1 = Project.fromPhoto(photo, 40, 30, recipe);
        // New limiter, because `as` still holds the last paint project's state and would make the
        // first photo check meaningless.
        AutoSave as2 = new AutoSave();
        check(as2.shouldSave(pp1), "autosave-photo-first-is-dirty");
        as2.markSaved(pp1);

        // clone gives a distinct array with equal values, so this tests equality of pixel content.
        int[] photoSame = photo.clone();
        Project pp1Copy = Project.fromPhoto(photoSame, 40, 30, recipe);
        check(!as2.shouldSave(pp1Copy), "autosave-photo-no-write-when-unchanged");

        int[] photoChanged = photo.clone();
        // Index 500 of 40*30 = 1200 pixels is row 12, column 20, inside the image.
        photoChanged[500] = 0xFF998877;
        Project pp2 = Project.fromPhoto(photoChanged, 40, 30, recipe);
        check(as2.shouldSave(pp2), "autosave-photo-write-when-pixels-change");

        // A recipe-only change must re-arm as well — same pixels, different recipe.
        Project.PhotoRecipe recipe2 = new Project.PhotoRecipe();
        recipe2.tempK = 9000f;
        // The pixels equal the saved ones and only tempK differs from a default recipe, so only
        // the recipe can make this dirty.
        Project pp3 = Project.fromPhoto(photo.clone(), 40, 30, recipe2);
        check(as2.shouldSave(pp3), "autosave-photo-write-when-recipe-changes");

        // clear() resets the limiter, so an already saved project is dirty again.
        as2.clear();
        // pp1 was marked saved earlier; after clear() the limiter treats it as unseen.
        check(as2.shouldSave(pp1), "autosave-dirty-after-manual-save-clear");

        // Round-trip through the Project file format: the restored document must
        // render to identical pixels.
        PaintEngine.Doc dOrig = docWithStrokes(2);
        // Rendered before writing, so the comparison covers everything the file format has to
        // carry.
        int[] origPixels = PaintEngine.render(dOrig.canvas);
        Project pOrig = Project.fromPaintDoc(dOrig, false);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        pOrig.writeTo(baos);
        byte[] savedBytes = baos.toByteArray();
        Project pReloaded = Project.readFrom(new ByteArrayInputStream(savedBytes));
        PaintEngine.Doc dReloaded = pReloaded.toPaintDoc();
        int[] reloadedPixels = PaintEngine.render(dReloaded.canvas);
        // Lengths are compared first so the loop below cannot index past the shorter array.
        boolean restoreOk = origPixels.length == reloadedPixels.length;
        if (restoreOk) {
            for (int i = 0; i < origPixels.length; i++) {
                if (origPixels[i] != reloadedPixels[i]) { restoreOk = false; break; }
            }
        }
        check(restoreOk, "autosave-restore-paint-identical");
        check(pReloaded.strokes.size() == 2, "autosave-restore-stroke-count");

        // Same round-trip for a photo project: exact pixels + recipe preserved.
        Project.PhotoRecipe edited = new Project.PhotoRecipe();
        edited.tempK = 12000f; edited.expo = -0.4f; edited.beeOn = true;
        Project pPhoto = Project.fromPhoto(photo, 40, 30, edited);
        ByteArrayOutputStream baos2 = new ByteArrayOutputStream();
        pPhoto.writeTo(baos2);
        Project pPhotoReloaded = Project.readFrom(new ByteArrayInputStream(baos2.toByteArray()));
        boolean photoOk = pPhotoReloaded.pixels.length == photo.length;
        if (photoOk) {
            for (int i = 0; i < photo.length; i++) {
                if (pPhotoReloaded.pixels[i] != photo[i]) { photoOk = false; break; }
            }
        }
        check(photoOk, "autosave-restore-photo-pixels-identical");
        // Exact == on floats means any rounding in the file format fails this check.
        check(pPhotoReloaded.recipe.tempK == 12000f
            && pPhotoReloaded.recipe.expo == -0.4f && pPhotoReloaded.recipe.beeOn,
            "autosave-restore-photo-recipe");

        System.out.println(failures == 0 ? "ALL TESTS PASSED" : (failures + " FAILURES"));
        if (failures > 0) System.exit(1);
    }

    static PaintEngine.Doc docWithStrokes(int n) {
        // Every call uses the same arguments, so equal n gives equal content. The unchanged checks
        // depend on this.
        PaintEngine.Doc d = PaintEngine.create(64, 48, 0, 0, 0x7L);
        Brush b = BrushLibrary.oils().get(0);
        for (int i = 0; i < n; i++) {
            PaintEngine.Stroke s = new PaintEngine.Stroke(b, 0.9f, 0.1f, 0.1f, 1f, i + 100);
            // The first point shifts by i so that each stroke in a document differs.
            s.pts.add(new float[]{10f + i, 10f});
            s.pts.add(new float[]{40f, 30f});
            PaintEngine.addStroke(d, s);
        }
        return d;
    }
}
