/*
 * Tracks whether a document needs a background save by hashing selected content fields into a long
 * and comparing that with the hash taken at the last successful save. The caller asks shouldSave,
 * writes the project, then passes the same project to markSaved so that later checks compare
 * against it; clear drops the baseline. The three public methods are synchronized on the instance,
 * so the baseline flag and stored hash change together. Equal hashes suppress a save even when
 * content differs, because only some fields, and sampled pixels, go into the hash.
 */
package com.symevel.app;

/**
 * Decides when an open document changed enough to be worth a background save.<p>
 * <p>
 * This fingerprints the document's content — the photo recipe, photo pixels,
 * the vector stroke list, paint-layer pixels, etc. — and compares it against
 * the last state known to be persisted; saving is skipped whenever nothing
 * meaningful has changed since the last save.
 */
public final class AutoSave {

    /**
     * hasBaseline, not the sentinel value, decides whether a baseline exists, so a real hash that
     * happens to equal Long.MIN_VALUE is still compared correctly.
     */
    private boolean hasBaseline = false;
    private long lastFingerprint = Long.MIN_VALUE;

    /**
     * True when {@code project} has changed since the last {@link #markSaved}
     * call (or has never been saved at all in this session). A null
     * {@code project} never needs saving.
     */
    public synchronized boolean shouldSave(Project project) {
        if (project == null) {
            return false;
        }
        // Without a baseline the answer is always true and the fingerprint is not computed at all.
        return !hasBaseline || fingerprint(project) != lastFingerprint;
    }

    /**
     * Record that {@code project} has just been successfully persisted. All
     * subsequent {@link #shouldSave} calls compare against this baseline.
     */
    public synchronized void markSaved(Project project) {
        if (project == null) {
            return;
        }
        // The hash reflects the project as it is at this call, so any edit made after the write
        // but before this call counts as saved.
        lastFingerprint = fingerprint(project);
        hasBaseline = true;
    }

    /** Forget any baseline, as if nothing was ever saved in this session. */
    public synchronized void clear() {
        // Resets both fields, so the next shouldSave returns true for any non-null project.
        hasBaseline = false;
        lastFingerprint = Long.MIN_VALUE;
    }

    /**
     * An order-sensitive hash over the fields that identify a document's
     * content. Not a cryptographic hash — collisions are possible.
     */
    static long fingerprint(Project p) {
        // Each field is folded in as h*31+value, so the order of the steps matters; the long
        // silently wraps on overflow.
        long h = 17;
        h = h * 31 + p.kind;
        h = h * 31 + p.w;
        h = h * 31 + p.h;
        // A paint project takes its own path: grain settings, seed, whether photoBase exists and a
        // stroke summary, then it returns before pixels and recipe are read.
        if (p.kind == Project.KIND_PAINT) {
            h = h * 31 + p.grainFamily;
            h = h * 31 + p.grainVar;
            // Folds the 64-bit seed into an int by XORing its high and low halves.
            h = h * 31 + (int) (p.seed ^ (p.seed >>> 32));
            h = h * 31 + (p.photoBase != null ? 1 : 0);
            // Strokes enter only as their count, total point count, and the last stroke's seed and
            // first three color channels; point positions and earlier strokes' other properties do
            // not affect the hash.
            h = h * 31 + p.strokes.size();
            long total = 0;
            for (Project.StrokeData st : p.strokes) {
                total += st.pts.size();
            }
            h = h * 31 + total;
            if (!p.strokes.isEmpty()) {
                Project.StrokeData last = p.strokes.get(p.strokes.size() - 1);
                h = h * 31 + (int) (last.seed ^ (last.seed >>> 32));
                h = h * 31 + Float.floatToIntBits(last.color[0]);
                h = h * 31 + Float.floatToIntBits(last.color[1]);
                h = h * 31 + Float.floatToIntBits(last.color[2]);
            }
            // Only whether mask and photoBase exist is hashed, not their contents.
            h = h * 31 + (p.mask != null ? 1 : 0);
            return h;
        }

        if (p.pixels != null) {
            h = h * 31 + p.pixels.length;
            // Sample at most ~20k pixels, plus the last one.
            int step = Math.max(1, p.pixels.length / 20000);
            for (int i = 0; i < p.pixels.length; i += step) {
                h = h * 31 + p.pixels[i];
            }
            // The last pixel is added even when the stride already visited it, so with step 1 it
            // is counted twice.
            h = h * 31 + p.pixels[p.pixels.length - 1];
        }
        Project.PhotoRecipe rc = p.recipe;
        if (rc != null) {
            h = h * 31 + rc.mode;
            // Floats enter through floatToIntBits, so any bit change, including 0.0 versus -0.0,
            // alters the hash; booleans enter as 1 or 0.
            h = h * 31 + Float.floatToIntBits(rc.tempK);
            h = h * 31 + Float.floatToIntBits(rc.tint);
            h = h * 31 + Float.floatToIntBits(rc.expo);
            h = h * 31 + Float.floatToIntBits(rc.sat);
            h = h * 31 + Float.floatToIntBits(rc.sharpness);
            h = h * 31 + (rc.beeOn ? 1 : 0);
            h = h * 31 + Float.floatToIntBits(rc.beeSpec);
            h = h * 31 + Float.floatToIntBits(rc.tol);
            h = h * 31 + Float.floatToIntBits(rc.feather);
            h = h * 31 + rc.effect;
            h = h * 31 + rc.symKind;
            h = h * 31 + Float.floatToIntBits(rc.toneHue);
            h = h * 31 + Float.floatToIntBits(rc.fade);
            h = h * 31 + Float.floatToIntBits(rc.boost);
            h = h * 31 + Float.floatToIntBits(rc.cellPx);
            h = h * 31 + Float.floatToIntBits(rc.cloakStrength);
            h = h * 31 + rc.brushTool;
            h = h * 31 + Float.floatToIntBits(rc.brushSize);
            h = h * 31 + Float.floatToIntBits(rc.brushStrength);
            h = h * 31 + Float.floatToIntBits(rc.motionAngle);
            h = h * 31 + rc.motionLen;
            h = h * 31 + Float.floatToIntBits(rc.facetSize);
            h = h * 31 + Float.floatToIntBits(rc.facetMix);
            h = h * 31 + Float.floatToIntBits(rc.spinSpeed);
            h = h * 31 + Float.floatToIntBits(rc.spinMix);
            h = h * 31 + rc.spinDir;
            h = h * 31 + rc.tracerSpacing;
            h = h * 31 + rc.tracerLen;
            h = h * 31 + rc.tracerInk;
            h = h * 31 + Float.floatToIntBits(rc.tracerProm);
            h = h * 31 + Float.floatToIntBits(rc.tracerTrans);
            h = h * 31 + Float.floatToIntBits(rc.tracerThick);
            h = h * 31 + Float.floatToIntBits(rc.tracerHue);
            h = h * 31 + rc.artGrid;
            h = h * 31 + (int) (rc.artSeed ^ (rc.artSeed >>> 32));
            h = h * 31 + (rc.artMirror ? 1 : 0);
            h = h * 31 + rc.artPalette;
            h = h * 31 + Float.floatToIntBits(rc.artHue);
            h = h * 31 + rc.artPoster;
            h = h * 31 + rc.artAspect;
            h = h * 31 + (rc.artGolden ? 1 : 0);
            h = h * 31 + (rc.artPaintify ? 1 : 0);
            h = h * 31 + Float.floatToIntBits(rc.artSmooth);
            h = h * 31 + Float.floatToIntBits(rc.artGrain);
            h = h * 31 + Float.floatToIntBits(rc.artVignette);
        }
        return h;
    }
}
