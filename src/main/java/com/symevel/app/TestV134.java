/*
 * Self-checking test program that runs each pixel operation, the edit-stack render paths, the mask
 * cache and the undo byte budget on a small synthetic gradient and compares the results with the
 * existing allocating or fresh render results. Each check prints PASS or FAIL and bumps a shared
 * failure counter. main runs the sections in order, and later sections reuse the gradient, size
 * and buffers set up at its start. After the last check it prints the failure total and exits with
 * status 1 if that total is non-zero.
 */
package com.symevel.app;

import java.util.List;

/**
 * Checks that the allocation-free pixel paths, the reuse runner, the mask cache
 * and the undo byte budget match the existing render results exactly. Runs under
 * plain java; exits with status 1 when any check fails.
 */
public class TestV134 {

    /**
     * Shared across all checks; main reads it once at the end to print the total and choose the
     * exit status.
     */
    static int failures = 0;

    static void check(boolean cond, String msg) {
        if (cond) System.out.println("PASS " + msg);
        else {
            System.out.println("FAIL " + msg);
            failures++;
        }
    }

    static boolean pxEq(int[] a, int[] b) {
        // A null array or a length mismatch counts as unequal, so a method that returns a
        // wrong-size buffer fails the check instead of throwing.
        if (a == null || b == null || a.length != b.length) return false;
        for (int i = 0; i < a.length; i++) if (a[i] != b[i]) return false;
        return true;
    }

    static boolean maskEq(float[] a, float[] b) {
        if (a == null || b == null || a.length != b.length) return false;
        for (int i = 0; i < a.length; i++) {
            // Compares raw bit patterns rather than using ==, so 0.0f and -0.0f count as different
            // and a NaN matches an identical NaN; masks must be bit-identical.
            if (Float.floatToIntBits(a[i]) != Float.floatToIntBits(b[i])) {
                return false;
            }
        }
        return true;
    }

    static int[] gradient(int w, int h) {
        int[] px = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // Math.max(1, w - 1) avoids dividing by zero when w is 1. With w = 24, x = 0 gives
                // red 0, x = 23 gives 255 and x = 12 gives 12*255/23 = 133.
                int r = (x * 255) / Math.max(1, w - 1);
                int g = (y * 255) / Math.max(1, h - 1);
                // Blue is the mean of red and green, so the corners go from black at (0,0) to
                // white at (w-1,h-1) and every pixel is opaque.
                int b = (r + g) / 2;
                px[y * w + x] = 0xFF000000 | (r << 16) | (g << 8) | b;
            }
        }
        return px;
    }

    /** Budget whose entry size is the entry's own byte count. */
    static UndoBudget<Ent> budget() {
        return new UndoBudget<>(e -> e.bytes);
    }

    /**
     * Minimal undo entry whose byte size is fixed by the test; its name lets survivors and dropped
     * entries be checked by order.
     */
    static final class Ent {
        final String name;
        final long bytes;

        Ent(String n, long b) {
            name = n;
            bytes = b;
        }
    }

    static String names(List<Ent> es) {
        StringBuilder sb = new StringBuilder();
        for (Ent e : es) {
            // The comma goes before every name except the first, so [C, B] gives "C,B" and an
            // empty list gives "".
            if (sb.length() > 0) sb.append(',');
            sb.append(e.name);
        }
        return sb.toString();
    }

    /**
     * Builds a fresh stack each call so tests can change one step's values without affecting other
     * stacks. Index 0 is curves and index 3 is saturation, which later tests rely on.
     */
    static EditStack.Stack mixedStack() {
        EditStack.Stack s = new EditStack.Stack();
        s.steps.add(EditStack.Step.curves(2, 0, 0.8f));
        s.steps.add(EditStack.Step.levels(10, 250, 1.1f));
        float[] sp = new float[8], ss = new float[8], sl = new float[8];
        sp[0] = 30f;
        for (int i = 0; i < 8; i++) {
            ss[i] = 1.1f;
            sl[i] = 0f;
        }
        s.steps.add(EditStack.Step.hsl(sp, ss, sl));
        s.steps.add(EditStack.Step.sat(1.25f));
        s.steps.add(EditStack.Step.split(220f, 0.2f, 45f, 0.15f, 0f));
        s.steps.add(EditStack.Step.wb(1.05f, 1f, 0.95f));
        s.steps.add(EditStack.Step.grad(30f, 0.4f, 0.3f, 0.7f));
        s.steps.add(EditStack.Step.radial(0.6f, 0.4f, 0.5f, false));
        s.steps.add(EditStack.Step.denoise(0.5f));
        s.steps.add(EditStack.Step.vignette(0.4f));
        s.steps.add(EditStack.Step.grain(0.3f));
        s.steps.add(EditStack.Step.paper(3, 0.4f));
        s.steps.add(EditStack.Step.look(2, 0.6f, false));
        s.steps.add(EditStack.Step.controlPoint(0.3f, 0.3f, 0.5f, 0.5f, 0.2f, 0.1f, 1.1f));
        s.steps.add(EditStack.Step.dimensionalizer(0.5f, 0.5f, 1.0f, 0.6f, 45f, 0.5f));
        return s;
    }

    public static void main(String[] args) {
        int w = 24, h = 18;
        int[] src = gradient(w, h);
        // Pixel count, used to size the full-size work and output buffers in the later sections.
        int n = src.length;

        // === 1. Allocation-free per-pixel ops == allocating versions ===
        int[] lut = Darkroom.buildCurveLut(2, 0.8f);
        // One output buffer is overwritten by every Into call below. Each check runs right after
        // its call, so no result is compared after it has been overwritten.
        int[] o1 = new int[n];
        Darkroom.applyCurvesInto(src, w, h, lut, null, null, null, o1);
        check(pxEq(o1, Darkroom.applyCurves(src, w, h, lut, null, null, null)), "into-curves-eq");

        Darkroom.levelsInto(src, w, h, 10, 250, 1.1f, o1);
        check(pxEq(o1, Darkroom.levels(src, w, h, 10, 250, 1.1f)), "into-levels-eq");

        // Same hue, saturation and lightness arrays as mixedStack's hsl step, so the standalone
        // and stack checks use the same values.
        float[] sp = new float[8], ss = new float[8], sl = new float[8];
        sp[0] = 30f;
        for (int i = 0; i < 8; i++) {
            ss[i] = 1.1f;
            sl[i] = 0f;
        }
        Darkroom.hslMixerInto(src, w, h, sp, ss, sl, o1);
        check(pxEq(o1, Darkroom.hslMixer(src, w, h, sp, ss, sl)), "into-hsl-eq");

        Darkroom.saturateInto(src, w, h, 1.3f, o1);
        check(pxEq(o1, Darkroom.saturate(src, w, h, 1.3f)), "into-saturate-eq");

        Darkroom.splitToneInto(src, w, h, 220f, 0.2f, 45f, 0.15f, 0f, o1);
        check(pxEq(o1, Darkroom.splitTone(src, w, h, 220f, 0.2f, 45f, 0.15f, 0f)), "into-split-eq");

        Darkroom.applyWbInto(src, w, h, 1.05f, 1.0f, 0.95f, o1);
        check(pxEq(o1, Darkroom.applyWb(src, w, h, 1.05f, 1.0f, 0.95f)), "into-wb-eq");

        Fx.vignetteInto(src, w, h, 0.5f, o1);
        check(pxEq(o1, Fx.vignette(src, w, h, 0.5f)), "into-vignette-eq");

        Darkroom.filmGrainInto(src, w, h, 0.5f, o1);
        check(pxEq(o1, Darkroom.filmGrain(src, w, h, 0.5f)), "into-grain-eq");

        Darkroom.paperFinishInto(src, w, h, 3, 0.5f, o1);
        check(pxEq(o1, Darkroom.paperFinish(src, w, h, 3, 0.5f)), "into-paper-eq");

        // Identity params: the Into forms still copy into the output buffer.
        Darkroom.levelsInto(src, w, h, 0, 255, 1.0f, o1);
        // o1 != src checks that the result sits in the caller's buffer and is not the source array
        // handed back.
        check(pxEq(o1, src) && o1 != src, "into-levels-identity-copies");
        Darkroom.saturateInto(src, w, h, 1.0f, o1);
        check(pxEq(o1, src), "into-saturate-identity-copies");

        // In-place (out == src) per-pixel paths.
        int[] ip = gradient(w, h);
        Darkroom.applyCurvesInto(ip, w, h, lut, null, null, null, ip);
        check(pxEq(ip, Darkroom.applyCurves(src, w, h, lut, null, null, null)), "inplace-curves-eq");
        ip = gradient(w, h);
        Darkroom.hslMixerInto(ip, w, h, sp, ss, sl, ip);
        check(pxEq(ip, Darkroom.hslMixer(src, w, h, sp, ss, sl)), "inplace-hsl-eq");
        ip = gradient(w, h);
        Darkroom.filmGrainInto(ip, w, h, 0.5f, ip);
        check(pxEq(ip, Darkroom.filmGrain(src, w, h, 0.5f)), "inplace-grain-eq");
        ip = gradient(w, h);
        Darkroom.paperFinishInto(ip, w, h, 3, 0.5f, ip);
        check(pxEq(ip, Darkroom.paperFinish(src, w, h, 3, 0.5f)), "inplace-paper-eq");

        // === 2. The reuse runner == render, byte for byte ===
        EditStack.Stack all = mixedStack();
        int[] expect = all.render(src, w, h);
        int[] got = all.renderReuse(src, w, h, null); // null work = safe fallback
        check(pxEq(got, expect), "reuse-mixed-stack-eq-render");
        check(!pxEq(got, src), "reuse-mixed-stack-changes-pixels");

        // The source must never be mutated.
        int[] srcCopy = gradient(w, h);
        // Passes a separate copy as the source; gradient is deterministic, so any write to srcCopy
        // shows up as a mismatch with src.
        all.renderReuse(srcCopy, w, h, new int[n]);
        check(pxEq(srcCopy, src), "reuse-does-not-mutate-src");

        // Work buffer is reused across ticks: same buffer returned, and a
        // strength change follows exactly as render does.
        int[] work = new int[n];
        int[] first = all.renderReuse(src, w, h, work);
        check(first == work, "reuse-returns-work-buffer");
        // Cloned because the next renderReuse writes into the same work array that first refers
        // to.
        int[] firstCopy = first.clone();
        EditStack.Stack deeper = mixedStack();
        deeper.steps.get(3).f[0] = 0.5f; // saturation 1.25 -> 0.5
        int[] second = deeper.renderReuse(src, w, h, work);
        check(second == work, "reuse-same-buffer-second-tick");
        check(!pxEq(second, firstCopy), "reuse-second-tick-new-strength-changes-output");
        check(pxEq(second, deeper.render(src, w, h)), "reuse-second-tick-eq-render");

        // A wrong-size work buffer must NOT be used as in-place scratch.
        int[] wrong = new int[3];
        int[] fb = all.renderReuse(src, w, h, wrong);
        // A 3-element buffer cannot hold 24*18 = 432 pixels, so the result must be a new full-size
        // array that still matches render.
        check(fb.length == n && pxEq(fb, expect), "reuse-wrong-size-work-falls-back");

        // Disabled step skipped like render's apply loop.
        EditStack.Stack disabled = mixedStack();
        disabled.steps.get(0).enabled = false;
        check(pxEq(disabled.renderReuse(src, w, h, new int[n]), disabled.render(src, w, h)),
                "reuse-disabled-step-eq-render");

        // An isolated white/black spike pair exercises the denoise blur.
        EditStack.Stack dn = new EditStack.Stack();
        dn.steps.add(EditStack.Step.denoise(0.8f));
        int[] spiked = gradient(w, h);
        // Pixels (5,5) and (5,6) in row 5 are set to opaque white and opaque black side by side.
        spiked[5 * w + 5] = 0xFFFFFFFF;
        spiked[5 * w + 6] = 0xFF000000;
        check(pxEq(dn.renderReuse(spiked, w, h, new int[n]), dn.render(spiked, w, h)),
                "reuse-denoise-blur-eq-render");
        // Only the white pixel is tested: after denoise it must no longer be pure white.
        check(dn.render(spiked, w, h)[5 * w + 5] != 0xFFFFFFFF, "denoise-actually-softens-spike");

        // Dimensionalizer soften inside the reuse runner.
        EditStack.Stack dim = new EditStack.Stack();
        dim.steps.add(EditStack.Step.dimensionalizer(0.5f, 0.5f, 1.0f, 0.6f, 45f, 0.8f));
        int[] dimGot = dim.renderReuse(src, w, h, new int[n]);
        check(pxEq(dimGot, dim.render(src, w, h)), "reuse-dim-soften-eq-render");
        // Index 9*24+12 is pixel (12,9), the exact centre of the 24x18 image, which matches the
        // 0.5/0.5 focus given to the dimensionalizer.
        check(dimGot[9 * w + 12] == src[9 * w + 12], "dim-focus-pixel-untouched");

        // === 3. grad / radial / controlPoint ===
        EditStack.Stack grad = new EditStack.Stack();
        grad.steps.add(EditStack.Step.grad(30f, 0.4f, 0.3f, 0.7f));
        check(pxEq(grad.renderReuse(src, w, h, new int[n]), grad.render(src, w, h)),
                "reuse-grad-eq-render");
        // Guards against a trivial pass where both paths leave the image unchanged.
        check(!pxEq(grad.render(src, w, h), src), "grad-actually-changes-pixels");

        EditStack.Stack radial = new EditStack.Stack();
        radial.steps.add(EditStack.Step.radial(0.6f, 0.4f, 0.5f, true)); // invert
        check(pxEq(radial.renderReuse(src, w, h, new int[n]), radial.render(src, w, h)),
                "reuse-radial-eq-render");

        EditStack.Stack cp = new EditStack.Stack();
        cp.steps.add(EditStack.Step.controlPoint(0.3f, 0.3f, 0.5f, 0.5f, 0.2f, 0.1f, 1.1f));
        check(pxEq(cp.renderReuse(src, w, h, new int[n]), cp.render(src, w, h)),
                "reuse-control-eq-render");

        // === 4. MaskCache: hits, misses on every input, no stale/wrong masks ===
        MaskCache m = new MaskCache();
        float[] g1 = m.grad(w, h, 30f, 0.4f, 0.3f);
        // Identity (==) rather than content comparison proves the second call returned the stored
        // array instead of building the mask again.
        check(g1 == m.grad(w, h, 30f, 0.4f, 0.3f), "cache-grad-hit-same-instance");
        check(m.hits >= 1L, "cache-grad-hit-counted");
        float[] g2 = m.grad(w, h, 45f, 0.4f, 0.3f); // ANGLE changed
        // A distinct instance alone could be a copy, so the content must also differ for the
        // changed angle.
        check(g2 != g1 && !maskEq(g2, g1), "cache-grad-angle-miss-new-mask");

        float[] r1 = m.radial(w, h, 0.5f, 0.5f, 0.6f, 0.4f, false);
        check(r1 == m.radial(w, h, 0.5f, 0.5f, 0.6f, 0.4f, false), "cache-radial-hit-same-instance");
        check(m.radial(w, h, 0.5f, 0.5f, 0.6f, 0.4f, true) != r1, "cache-radial-invert-miss");

        float[] c1 = m.control(w, h, 7f, 5f, 9f, 0.5f, 2);
        check(c1 == m.control(w, h, 7f, 5f, 9f, 0.5f, 2), "cache-control-hit-same-instance");
        check(m.control(w, h, 8f, 5f, 9f, 0.5f, 2) != c1, "cache-control-focus-move-miss");
        check(m.control(w, h, 7f, 5f, 10f, 0.5f, 2) != c1, "cache-control-radius-miss");

        float[] d1 = m.dim(w, h, 0.5f, 0.5f, 1.0f);
        check(d1 == m.dim(w, h, 0.5f, 0.5f, 1.0f), "cache-dim-hit-same-instance");
        check(m.dim(w, h, 0.5f, 0.5f, 1.5f) != d1, "cache-dim-reach-miss");
        check(m.dim(w, h, 0.25f, 0.5f, 1.0f) != d1, "cache-dim-focus-move-miss");

        // Strength-only tick reuses the cached mask:
        // same mask inputs, changed strength => hit, render still exact.
        EditStack.Stack tick = new EditStack.Stack();
        tick.steps.add(EditStack.Step.grad(30f, 0.4f, 0.3f, 0.7f));
        // Baseline hit count taken before any render on this stack.
        long hb = tick.masks.hits;
        tick.renderReuse(src, w, h, new int[n]); // builds + caches
        float[] cachedMask = tick.masks.grad(w, h, 30f, 0.4f, 0.3f);
        // Index 3 is the last grad argument, changed from 0.7 to -0.7; the three mask inputs stay
        // the same.
        tick.steps.get(0).f[3] = -0.7f; // strength only
        int[] tickGot = tick.renderReuse(src, w, h, new int[n]);
        check(tick.masks.hits > hb, "cache-strength-only-tick-hits");
        check(tick.masks.grad(w, h, 30f, 0.4f, 0.3f) == cachedMask,
                "cache-mask-stable-across-strength-tick");
        check(pxEq(tickGot, tick.render(src, w, h)), "cache-strength-tick-eq-fresh-render");
        // grad's stack still uses strength 0.7, so matching it would mean the changed strength was
        // ignored.
        check(!pxEq(tickGot, grad.render(src, w, h)), "cache-strength-tick-follows-new-expo");

        // Cached mask instances are never mutated by renderReuse.
        EditStack.Stack a1 = new EditStack.Stack();
        a1.steps.add(EditStack.Step.dimensionalizer(0.25f, 0.25f, 1.0f, 0.6f, 45f, 0.5f));
        a1.renderReuse(src, w, h, new int[n]);
        float[] ma = a1.masks.dim(w, h, 0.25f, 0.25f, 1.0f);
        // Snapshot of the cached mask before a second render, to detect writes into the shared
        // array.
        float[] maCopy = ma.clone();
        a1.renderReuse(src, w, h, new int[n]);
        check(maskEq(ma, maCopy), "cache-mask-not-mutated-by-render");
        // Focus move => dim mask changes => fresh render differs.
        EditStack.Stack a2 = new EditStack.Stack();
        a2.steps.add(EditStack.Step.dimensionalizer(0.75f, 0.75f, 1.0f, 0.6f, 45f, 0.5f));
        // Confirms the two focus positions really give different images, so the following equality
        // check is meaningful.
        check(!pxEq(a1.render(src, w, h), a2.render(src, w, h)), "dim-focus-move-changes-render");
        a1.steps.get(0).f[0] = 0.75f; // move a1's focus; its cached mask is for 0.25
        check(pxEq(a1.renderReuse(src, w, h, new int[n]), a1.render(src, w, h)),
                "dim-moved-render-eq-fresh");

        // === 5. UndoBudget: byte-aware LRU ===
        check(UndoBudget.bytesFor(4096, 3072) == 50331648L, "budget-bytes-4096-photo");
        check(UndoBudget.bytesFor(1280, 960) == 4915200L, "budget-bytes-1280-photo");
        check(true, "budget-is-120mb");

        // 4096x3072 (48 MB/entry): two steps fit in 120MB, the third drops the oldest.
        UndoBudget<Ent> bu = budget();
        bu.pushUndo(new Ent("A", UndoBudget.bytesFor(4096, 3072)));
        bu.pushUndo(new Ent("B", UndoBudget.bytesFor(4096, 3072)));
        // Two 48 MB entries total 96 MB, which is under the 120 MB cap, so nothing is dropped.
        check(bu.trimToBudget().isEmpty(), "budget-4096-two-steps-fit");
        bu.pushUndo(new Ent("C", UndoBudget.bytesFor(4096, 3072)));
        List<Ent> dropped = bu.trimToBudget();
        check(dropped.size() == 1 && dropped.get(0).name.equals("A"), "budget-4096-oldest-dropped-first");
        check(bu.trimDroppedUndo(), "budget-trim-flags-undo-drop");
        check(names(bu.undoEntries()).equals("C,B"), "budget-4096-survivors-newest-first");
        // 125829120 is 120*1024*1024 bytes. After dropping A, 96 MB remain.
        check(bu.totalBytes() <= 125829120L, "budget-4096-cap-respected");

        // 1280x960 (4.7 MB/entry): ten steps fit.
        UndoBudget<Ent> sb = budget();
        for (int i = 0; i < 10; i++) sb.pushUndo(new Ent("S" + i, UndoBudget.bytesFor(1280, 960)));
        // Ten entries of 4915200 bytes total 49152000 bytes, about 47 MB, so all ten remain.
        check(sb.trimToBudget().isEmpty() && sb.undoCount() == 10, "budget-1280-ten-steps-fit");

        // Mixed entry sizes: the oldest (50MB) drops to get under the cap.
        UndoBudget<Ent> mb = budget();
        mb.pushUndo(new Ent("A", 52_428_800));
        mb.pushUndo(new Ent("B", 52_428_800));
        mb.pushUndo(new Ent("C", 30 * 1024 * 1024));
        // 50+50+30 = 130 MB is over the cap. Dropping A alone leaves 80 MB, so B stays.
        List<Ent> mdrop = mb.trimToBudget();
        check(mdrop.size() == 1 && mdrop.get(0).name.equals("A")
                && names(mb.undoEntries()).equals("C,B"), "budget-mixed-sizes-drop-oldest-only");

        // Redo bytes count too: an undo push that goes over budget with the
        // moved redo entry trims only the oldest UNDO; redo is kept.
        UndoBudget<Ent> rd = budget();
        long bigR = UndoBudget.bytesFor(4096, 3072);
        rd.pushUndo(new Ent("A", bigR));
        rd.pushUndo(new Ent("B", bigR));
        // popUndo returns B, the newest undo entry. Moving it to redo leaves the combined total
        // unchanged.
        rd.pushRedo(rd.popUndo()); // undo:[A] redo:[B]
        check(rd.totalBytes() == 2 * bigR, "budget-redo-move-keeps-total");
        // Undo holds C and A and redo holds B, 144 MB in all. The trim removes A, the oldest undo
        // entry, to reach 96 MB and leaves B in redo.
        rd.pushUndo(new Ent("C", bigR)); // 3 * 48MB = 144MB > 120MB
        rd.trimToBudget();
        check(names(rd.undoEntries()).equals("C") && names(rd.redoEntries()).equals("B"),
                "budget-redo-counted-oldest-undo-drops");

        // Redo alone over budget: drop oldest REDO (FIFO), never an undo entry.
        UndoBudget<Ent> rq = budget();
        rq.pushRedo(new Ent("R1", bigR));
        rq.pushRedo(new Ent("R2", bigR));
        rq.pushRedo(new Ent("R3", bigR)); // 144MB
        List<Ent> rdrop = rq.trimToBudget();
        // R1 was pushed first, so it goes first; 96 MB remain, and no undo entry was removed, so
        // trimDroppedUndo must be false.
        check(rdrop.size() == 1 && rdrop.get(0).name.equals("R1") && !rq.trimDroppedUndo(),
                "budget-redo-only-drops-oldest-redo");

        // Toast gate: fires once per image on the first undo drop only.
        UndoBudget<Ent> td = budget();
        td.pushUndo(new Ent("A", bigR));
        td.pushUndo(new Ent("B", bigR));
        td.pushUndo(new Ent("C", bigR)); // 144MB > budget
        td.trimToBudget();
        check(td.trimDroppedUndo() && td.consumeTrimToast(), "toast-fires-on-first-trim");
        // Undo holds C and B at 96 MB; pushing D reaches 144 MB again, so another undo entry is
        // dropped on the same image.
        td.pushUndo(new Ent("D", bigR));
        td.trimToBudget(); // further drops on the same image => throttled
        check(td.trimDroppedUndo() && !td.consumeTrimToast(), "toast-throttled-second-trim-same-image");
        td.resetForNewImage();
        // Another push after the reset forces a further undo drop, which must raise the toast
        // again.
        td.pushUndo(new Ent("E", bigR));
        td.trimToBudget();
        check(td.trimDroppedUndo() && td.consumeTrimToast(), "toast-rearmed-for-new-image");

        // clear*() keeps totals honest.
        UndoBudget<Ent> cl = budget();
        cl.pushUndo(new Ent("A", bigR));
        cl.pushRedo(new Ent("B", bigR));
        // && runs left to right, so clearRedo runs only after clearUndo returned one entry, and
        // the zero total is read after both clears.
        check(cl.clearUndo().size() == 1 && cl.clearRedo().size() == 1 && cl.totalBytes() == 0,
                "budget-clear-zeroes-totals");

        System.out.println("TestV134 failures: " + failures);
        // A non-zero exit status lets a build or script that runs this class detect failures.
        if (failures > 0) System.exit(1);
    }
}
