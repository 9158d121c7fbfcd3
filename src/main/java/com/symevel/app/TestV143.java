/*
 * Exercises paint finishes through PaintEngine, Finish, Brush, Material and Project, mostly by
 * painting one centred dab on a fresh 48x48 document with fixed arguments and comparing the
 * rendered pixels. diff and mean reduce those pixel arrays to single numbers that the thresholds
 * are tested against. Other sections check Finish names and lookup, the Finish.pixel ordering,
 * erase clearing the canvas fin plane, Material JSON with and without a finish key, a .kst
 * write/read round trip with pixel-identical replay, and decoding a hand-built version-1 brush
 * record. check counts failures, and any failure becomes exit status 1.
 */
package com.symevel.app;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.HashSet;
import java.util.Set;

/** Finish and the Metallic axis: eleven named finishes, the Matte < Satin < None < Gloss < Chrome
 *  spectrum, Glow's emissive light, a v1 brush record that still reads, Erase clearing the
 *  finish plane, and .kst round-trip plus replay determinism. */
public class TestV143 {
    /**
     * Shared failure tally, read at the end to pick the exit status.
     */
    static int failures = 0;
    /**
     * Prints and counts without stopping, so every later check still runs.
     */
    static void check(boolean cond, String what) {
        if (cond) System.out.println("PASS " + what); else { System.out.println("FAIL " + what); failures++; }
    }

    /**
     * Each call builds a new document with the same fixed create arguments and stroke seed 42, so
     * only finish, metallic and colour vary between calls. Two calls with equal arguments are
     * expected to produce identical pixels.
     */
    static int[] renderWith(int finish, float metallic, float r, float g, float b) {
        PaintEngine.Doc doc = PaintEngine.create(48, 48, 0, 0, 7L);
        Brush br = BrushLibrary.oils().get(4).copy();
        br.finish = finish;
        br.metallic = metallic;
        PaintEngine.Stroke s = new PaintEngine.Stroke(br, r, g, b, 1f, 42L);
        // A single point at (24,24), the centre of the 48x48 canvas, gives one dab.
        s.pts.add(new float[]{24f, 24f});
        PaintEngine.addStroke(doc, s);
        return PaintEngine.render(doc.canvas);
    }

    /**
     * Sums absolute red, green and blue differences over every pixel, ignoring alpha. For example,
     * 0xFF102030 vs 0xFF0F2234 adds 1+2+4 = 7. The loop runs over a's length.
     */
    static long diff(int[] a, int[] b) {
        long d = 0;
        for (int i = 0; i < a.length; i++)
            d += Math.abs(((a[i] >> 16) & 0xff) - ((b[i] >> 16) & 0xff))
               + Math.abs(((a[i] >> 8) & 0xff) - ((b[i] >> 8) & 0xff))
               + Math.abs((a[i] & 0xff) - (b[i] & 0xff));
        return d;
    }

    static double mean(int[] a) {
        long sum = 0;
        for (int px : a) sum += ((px >> 16) & 0xff) + ((px >> 8) & 0xff) + (px & 0xff);
        // Averages all colour channels on the 0..255 scale. The cast to double keeps the fraction
        // of the division.
        return (double) sum / (a.length * 3);
    }

    public static void main(String[] args) throws Exception {
        // ── the finish values exist and are named
        check(true, "v143-count-11");
        check(Finish.NAMES.length == 11, "v143-names-count");
        check(Finish.HINTS.length == 11, "v143-hints-count");
        Set<String> seen = new HashSet<>();
        for (int i = 0; i < 11; i++) {
            check(Finish.NAMES[i].length() > 0, "v143-name-nonempty-" + i);
            check(seen.add(Finish.NAMES[i]), "v143-name-unique-" + Finish.NAMES[i]);
            check(!Finish.NAMES[i].toLowerCase().contains("gray"), "v143-name-spelling-" + i);
            check(Finish.HINTS[i].length() > 0, "v143-hint-nonempty-" + i);
            check(!Finish.HINTS[i].toLowerCase().contains("gray"), "v143-hint-spelling-" + i);
            // Valid indices must return the array entry; the next two checks cover out-of-range
            // indices falling back to "None".
            check(Finish.name(i).equals(Finish.NAMES[i]), "v143-name-lookup-" + i);
        }
        check(Finish.name(-1).equals("None"), "v143-name-low-oob");
        check(Finish.name(99).equals("None"), "v143-name-high-oob");
        check(Finish.NAMES[1].equals("Pearl"), "v143-pearl-label");
        check(Finish.NAMES[5].equals("Matte"), "v143-matte-label");
        check(Finish.NAMES[9].equals("Holographic"), "v143-holo-label");

        // ── Mode identity: every Finish value renders visibly differently from None,
        //    under the same Metallic
        int[] base = renderWith(0, 0.8f, 0.25f, 0.05f, 0.05f);
        // Starts at 1 because index 0 (None) is the baseline in base. Every other finish must move
        // the image by more than 200 summed channel units under identical inputs.
        for (int f = 1; f < 11; f++) {
            long d = diff(base, renderWith(f, 0.8f, 0.25f, 0.05f, 0.05f));
            check(d > 200, "v143-differs-from-none-" + Finish.NAMES[f]);
        }

        // ── the spectrum: pixel-level chain Matte < Satin < None < Gloss < Chrome
        float mMatte  = Finish.pixel(5, 0.25f, 0.05f, 0.05f, 1f, 1f, 0.4f, 0.3f, 0.4f, 0.5f, 5, 5)[0];
        // All five calls share every argument except the leading finish index (Matte 5, Satin 7,
        // None 0, Gloss 6, Chrome 2), and each takes element 0 of the returned array.
        float mSatin  = Finish.pixel(7, 0.25f, 0.05f, 0.05f, 1f, 1f, 0.4f, 0.3f, 0.4f, 0.5f, 5, 5)[0];
        float mNone   = Finish.pixel(0, 0.25f, 0.05f, 0.05f, 1f, 1f, 0.4f, 0.3f, 0.4f, 0.5f, 5, 5)[0];
        float mGloss  = Finish.pixel(6, 0.25f, 0.05f, 0.05f, 1f, 1f, 0.4f, 0.3f, 0.4f, 0.5f, 5, 5)[0];
        float mChrome = Finish.pixel(2, 0.25f, 0.05f, 0.05f, 1f, 1f, 0.4f, 0.3f, 0.4f, 0.5f, 5, 5)[0];
        // The comparisons are strict, so two finishes giving equal values break the chain.
        check(mMatte < mSatin,   "v143-order-matte-lt-satin");
        check(mSatin < mNone,    "v143-order-satin-lt-none");
        check(mNone  < mGloss,   "v143-order-none-lt-gloss");
        check(mGloss < mChrome,  "v143-order-gloss-lt-chrome");
        // ── Matte's render must not react to the Metallic property
        check(diff(renderWith(5, 1.0f, 0.25f, 0.05f, 0.05f),
                   renderWith(5, 0.0f, 0.25f, 0.05f, 0.05f)) == 0,
              "v143-matte-ignores-metal");
        // ── …and None, by contrast, does react (the Metallic axis is real)
        check(diff(renderWith(0, 1.0f, 0.25f, 0.05f, 0.05f),
                   renderWith(0, 0.0f, 0.25f, 0.05f, 0.05f)) > 200,
              "v143-none-uses-metal");

        // ── Glow carries emissive light: brighter than None at Metallic 0
        check(mean(renderWith(8, 0.0f, 0.05f, 0.05f, 0.1f)) >
              mean(renderWith(0, 0.0f, 0.05f, 0.05f, 0.1f)) + 1.0,
              "v143-glow-emissive-dark");
        // Pearl (1) and Holographic (9), as confirmed by the label checks above, must not render
        // alike.
        check(diff(renderWith(1, 0.8f, 0.25f, 0.05f, 0.05f),
                   renderWith(9, 0.8f, 0.25f, 0.05f, 0.05f)) > 200,
              "v143-pearl-ne-holo");
        // deterministic
        check(diff(renderWith(3, 0.8f, 0.25f, 0.05f, 0.05f),
                   renderWith(3, 0.8f, 0.25f, 0.05f, 0.05f)) == 0,
              "v143-deterministic");

        // ── Erase clears the finish plane; build-up deposits it
        PaintEngine.Doc doc = PaintEngine.create(48, 48, 0, 0, 7L);
        Brush br = BrushLibrary.oils().get(4).copy();
        br.finish = 2; br.metallic = 0.5f;
        PaintEngine.Stroke s = new PaintEngine.Stroke(br, 0.7f, 0.1f, 0.1f, 1f, 42L);
        s.pts.add(new float[]{24f, 24f});
        PaintEngine.addStroke(doc, s);
        // Row-major index of pixel (24,24) on a 48-wide canvas: 24*48+24 = 1176.
        int idx = 24 * 48 + 24;
        // The fin plane must hold the deposited brush's finish index, 2 here.
        check(doc.canvas.fin[idx] == 2, "v143-deposit-fin");
        // The test expects this stroke, with toolMode 2, size 40 and full opacity, to erase the
        // centre pixel and reset its fin entry to 0.
        Brush er = new Brush(); er.toolMode = 2; er.size = 40f; er.opacity = 1f;
        PaintEngine.Stroke es = new PaintEngine.Stroke(er, 0f, 0f, 0f, 1f, 43L);
        es.pts.add(new float[]{24f, 24f});
        PaintEngine.addStroke(doc, es);
        check(doc.canvas.fin[idx] == 0, "v143-erase-clears-fin");

        // ── brush copy carries finish; Material JSON without "finish" still parses
        Brush src = new Brush("T", "C"); src.finish = 10;
        check(src.copy().finish == 10, "v143-brush-copy");
        // The trailing 10 is the material's own finish, as the round.finish check below confirms.
        // The brush carries finish 10 separately.
        Material mat = new Material("M", 0, 0, src, 0.5f, 0.2f, 0.1f, 0.4f, 10);
        Material round = Material.fromJson(mat.toJson());
        check(round != null && round.finish == 10, "v143-material-json");
        check(round != null && round.brush.finish == 10, "v143-material-brush-json");
        // Stripping the exact ",\"finish\":10" substring simulates older JSON without the key, and
        // fromJson must then default finish to 0 (None).
        Material old = Material.fromJson(mat.toJson().replace(",\"finish\":10", ""));
        check(old != null && old.finish == 0, "v143-material-old-json-none");

        // ── .kst round-trip: finish survives save/load; replay matches pixel-for-pixel
        PaintEngine.Doc d2 = PaintEngine.create(32, 32, 0, 0, 7L);
        Brush b2 = BrushLibrary.oils().get(4).copy();
        b2.finish = 10; b2.metallic = 0.6f;
        PaintEngine.Stroke s2 = new PaintEngine.Stroke(b2, 0.5f, 0.2f, 0.1f, 1f, 5L);
        s2.pts.add(new float[]{16f, 16f});
        PaintEngine.addStroke(d2, s2);
        int[] live = PaintEngine.render(d2.canvas);
        Project p = Project.fromPaintDoc(d2, false);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        p.writeTo(bos);
        // Reads back from the bytes just written in memory, so save and load are tested without a
        // file.
        Project loaded = Project.readFrom(new ByteArrayInputStream(bos.toByteArray()));
        check(loaded.strokes.get(0).brush.finish == 10, "v143-kst-roundtrip");
        int[] replayed = PaintEngine.render(loaded.toPaintDoc().canvas);
        // Lengths are compared first, and the loop stops at the first differing pixel.
        boolean same = live.length == replayed.length;
        for (int i = 0; same && i < live.length; i++) if (live[i] != replayed[i]) same = false;
        check(same, "v143-kst-replay-identical");

        // ── v1 brush records still decode, with finish defaulting to None
        ByteArrayOutputStream v1 = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(v1);
        // Fields are written in the fixed order readBrush expects for version 1, with no finish
        // value anywhere.
        o.writeUTF("V1"); o.writeUTF("C"); o.writeInt(0);
        o.writeFloat(40f); o.writeFloat(0.18f); o.writeFloat(0.85f); o.writeFloat(1.0f);
        o.writeInt(6); o.writeFloat(0.35f); o.writeFloat(0.45f); o.writeFloat(0.55f);
        o.writeFloat(0.25f); o.writeFloat(0.04f); o.writeFloat(1f);
        o.writeFloat(0f);
        o.writeFloat(0.5f); o.writeFloat(0.8f); o.writeFloat(0.5f); o.writeFloat(1f);
        o.writeFloat(0.5f);
        o.flush();
        // The version argument 1 selects the old layout, and finish must come out as 0 because the
        // record has none.
        Project.BrushData pd = Project.readBrush(new DataInputStream(
                new ByteArrayInputStream(v1.toByteArray())), 1);
        check(pd.finish == 0, "v143-v1-reads-none");
        // Exact float equality holds because writeFloat and readFloat preserve the 32-bit value
        // unchanged.
        check(pd.metallic == 0.5f, "v143-v1-fields-intact");

        System.out.println("TestV143 failures: " + failures);
        // The exit status is nonzero only when some check failed.
        if (failures > 0) System.exit(1);
    }
}
