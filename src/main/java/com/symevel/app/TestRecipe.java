package com.symevel.app;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * RECIPES honesty suite: JSON round-trip fidelity, apply = deterministic render, destructive-edit
 * immunity (the SOURCE pixel array is never touched), the EXIF reader pinned to a synthetic JPEG
 * with known fields, and the enlarger.
 */
public class TestRecipe {
    static int failures = 0;
    static void check(boolean cond, String msg) {
        if (cond) System.out.println("PASS " + msg);
        else { System.out.println("FAIL " + msg); failures++; }
    }

    static boolean pxEq(int[] a, int[] b) {
        if (a.length != b.length) return false;
        for (int i = 0; i < a.length; i++) if (a[i] != b[i]) return false;
        return true;
    }

    static int[] gradient(int w, int h) {
        int[] p = new int[w * h];
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) {
            // Math.max(1, w - 1) avoids dividing by zero when w or h is 1. With w = 16, x = 15
            // gives red 255 and x = 1 gives 17.
            int r = (x * 255) / Math.max(1, w - 1);
            int g = (y * 255) / Math.max(1, h - 1);
            p[y * w + x] = 0xFF000000 | (r << 16) | (g << 8) | 0x80;
        }
        return p;
    }

    // ---- minimal synthetic JPEG builder (little-endian TIFF inside an APP1 Exif segment) ----
    static void put16(byte[] b, int o, int v) { b[o] = (byte) (v & 0xFF); b[o + 1] = (byte) ((v >> 8) & 0xFF); }
    /**
     * Writes are little-endian to match the "II" byte-order mark at the start of the TIFF block.
     */
    static void put32(byte[] b, int o, long v) {
        b[o] = (byte) (v & 0xFF); b[o + 1] = (byte) ((v >> 8) & 0xFF);
        b[o + 2] = (byte) ((v >> 16) & 0xFF); b[o + 3] = (byte) ((v >> 24) & 0xFF);
    }
    static void putEntry(byte[] b, int o, int tag, int type, long count, long value) {
        put16(b, o, tag); put16(b, o + 2, type); put32(b, o + 4, count); put32(b, o + 8, value);
    }
    /**
     * A NUL is written after the text, so the target needs length + 1 bytes free. "Canon" takes 6,
     * matching the count of 6 in its entry.
     */
    static void putAscii(byte[] b, int o, String s) {
        byte[] a = s.getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(a, 0, b, o, a.length); b[o + a.length] = 0;
    }

    static byte[] syntheticJpeg() {
        byte[] t = new byte[256];
        t[0] = 'I'; t[1] = 'I'; put16(t, 2, 42); put32(t, 4, 8);   // IFD0 @ 8
        // Three 12-byte entries follow the 2-byte count: 8 + 2 + 3 * 12 = 46, where the next-IFD
        // pointer goes. The strings start at 50.
        put16(t, 8, 3);
        putEntry(t, 10, 0x010F, 2, 6, 50);                         // Make -> "Canon"
        putEntry(t, 22, 0x0110, 2, 6, 56);                         // Model -> "EOS R"
        putEntry(t, 34, 0x8769, 4, 1, 62);                         // ExifIFD @ 62
        put32(t, 46, 0);                                           // no IFD1
        putAscii(t, 50, "Canon");
        putAscii(t, 56, "EOS R");
        // Eight entries: 64 + 8 * 12 = 160 for the terminating pointer, so rational data can start
        // at 164.
        put16(t, 62, 8);                                           // Exif sub-IFD
        putEntry(t, 64, 0x829D, 5, 1, 164);                        // FNumber n/d @164
        putEntry(t, 76, 0x829A, 5, 1, 172);                        // Shutter @172
        // A SHORT fits in the 4-byte value field, so ISO 400 is stored inline rather than as an
        // offset. The LONG pixel dimensions below are inline for the same reason.
        putEntry(t, 88, 0x8827, 3, 1, 400);                        // ISO
        // The date is 19 characters plus NUL, giving a count of 20 that occupies 188 to 207. The
        // lens then starts at 208.
        putEntry(t, 100, 0x9003, 2, 20, 188);                      // DateTimeOriginal
        putEntry(t, 112, 0x920A, 5, 1, 180);                       // Focal @180
        putEntry(t, 124, 0xA434, 2, 8, 208);                       // Lens "EF 50mm"
        putEntry(t, 136, 0xA002, 4, 1, 4000);                      // PixelXDim
        putEntry(t, 148, 0xA003, 4, 1, 3000);                      // PixelYDim
        put32(t, 160, 0);
        // RATIONAL values are numerator then denominator: 28 / 10 = 2.8.
        put32(t, 164, 28); put32(t, 168, 10);                      // f/2.8
        put32(t, 172, 1); put32(t, 176, 125);                      // 1/125 s
        put32(t, 180, 50); put32(t, 184, 1);                       // 50 mm
        putAscii(t, 188, "2024:05:01 10:00:00");
        // "EF 50mm" plus NUL ends at 216, the last byte used, which is why the segment carries
        // only 216 bytes.
        putAscii(t, 208, "EF 50mm");

        // Only the first 216 TIFF bytes go into the segment.
        byte[] j = new byte[12 + 216 + 2];
        j[0] = (byte) 0xFF; j[1] = (byte) 0xD8;
        j[2] = (byte) 0xFF; j[3] = (byte) 0xE1;
        // The JPEG segment length counts its own 2 bytes plus the 6-byte Exif header and the
        // payload: 2 + 6 + 216 = 224. That fits in the low byte, so the high byte is 0.
        j[4] = 0; j[5] = (byte) (216 + 8);                         // APP1 segment length
        j[6] = 'E'; j[7] = 'x'; j[8] = 'i'; j[9] = 'f'; j[10] = 0; j[11] = 0;
        System.arraycopy(t, 0, j, 12, 216);
        j[j.length - 2] = (byte) 0xFF; j[j.length - 1] = (byte) 0xD9;
        return j;
    }

    public static void main(String[] args) {
        int[] src = gradient(16, 12);
        // A copy kept so the last batch check can prove no render wrote into src.
        int[] copy = src.clone();

        // ---- 1. JSON round-trip with escape-hostile names, four steps ----
        List<EditStack.Step> steps = new ArrayList<>();
        steps.add(EditStack.Step.curves(2, 0, 0.8f));
        steps.add(EditStack.Step.levels(10, 250, 1.1f));
        steps.add(EditStack.Step.sat(1.25f));
        steps.add(EditStack.Step.look(2, 0.6f, false));
        Recipe rec = new Recipe("Warm \"test\" \\ recipe", steps);
        rec.favorite = true;
        Recipe round = Recipe.fromJson(rec.toJson());
        check(round != null, "recipe-json-parses");
        check(round != null && round.name.equals("Warm \"test\" \\ recipe"), "recipe-json-name-escapes");
        check(round != null && round.favorite, "recipe-json-favorite");
        check(round != null && round.steps.size() == 4, "recipe-json-step-count");
        // A tolerance is used here, so a step float only has to survive to about 1e-3. The pixel
        // comparisons stay exact.
        check(round != null && round.steps.get(0).kind == 0
                && round.steps.get(0).ii[0] == 2 && Math.abs(round.steps.get(0).f[0] - 0.8f) < 1e-3f,
                "recipe-json-step-params");
        // The round-tripped recipe renders byte-identically to the original.
        check(round != null && pxEq(round.toStack().render(src, 16, 12), rec.toStack().render(src, 16, 12)),
                "recipe-apply-round-trip-render-equal");

        // Shelf round-trip + corruption tolerance.
        List<Recipe> shelf = new ArrayList<>();
        // The second recipe has no steps, so an empty step list must round-trip as empty.
        shelf.add(rec); shelf.add(new Recipe("Second", new ArrayList<>()));
        List<Recipe> shelfBack = Recipe.listFromJson(Recipe.listToJson(shelf));
        check(shelfBack.size() == 2 && shelfBack.get(0).name.equals(rec.name)
                && shelfBack.get(1).steps.isEmpty(), "recipe-shelf-round-trip");
        check(Recipe.fromJson("not json") == null, "recipe-garbage-null");
        check(Recipe.listFromJson("garbage").isEmpty(), "recipe-garbage-shelf-empty");

        // ---- 2. toggling a step off equals the stack without it; on again restores ----
        EditStack.Stack st = new EditStack.Stack();
        st.steps.add(EditStack.Step.curves(2, 0, 1f));
        st.steps.add(EditStack.Step.sat(0f)); // desaturate
        int[] a1 = st.render(src, 16, 12);
        st.toggle(1); // disable sat
        EditStack.Stack onlyCurves = new EditStack.Stack();
        onlyCurves.steps.add(EditStack.Step.curves(2, 0, 1f));
        check(pxEq(st.render(src, 16, 12), onlyCurves.render(src, 16, 12)),
                "stack-toggle-off-equals-without");
        // Without this, a toggle that did nothing would still pass the equality check above
        // whenever the two renders happened to match.
        check(!pxEq(a1, st.render(src, 16, 12)), "stack-toggle-changes-result");
        st.toggle(1); // back on
        check(pxEq(st.render(src, 16, 12), a1), "stack-toggle-on-restores");

        // ---- 2c. remove drops the step, re-render equals the stack built without it ----
        EditStack.Stack rm = new EditStack.Stack();
        rm.steps.add(EditStack.Step.levels(20, 240, 1f));
        rm.steps.add(EditStack.Step.grain(0.5f));
        rm.steps.add(EditStack.Step.vignette(0.5f));
        int[] beforeRemove = rm.render(src, 16, 12);
        // Removal is by index; grain sits at index 1 here.
        rm.remove(1); // grain out
        EditStack.Stack withoutGrain = new EditStack.Stack();
        withoutGrain.steps.add(EditStack.Step.levels(20, 240, 1f));
        withoutGrain.steps.add(EditStack.Step.vignette(0.5f));
        check(pxEq(rm.render(src, 16, 12), withoutGrain.render(src, 16, 12)),
                "stack-remove-equals-without");
        // This guards the remove check the same way: the step removed must have mattered.
        check(!pxEq(beforeRemove, rm.render(src, 16, 12)), "stack-remove-changes-result");

        // ---- 2b. reorder: each order renders like the steps applied by hand in that order ----
        EditStack.Stack ord = new EditStack.Stack();
        ord.steps.add(EditStack.Step.levels(20, 240, 1f));
        ord.steps.add(EditStack.Step.curves(2, 0, 1f));
        int[] r1 = ord.render(src, 16, 12);
        ord.move(0, 1); // now curves-then-levels
        int[] r2 = ord.render(src, 16, 12);
        // This is the original order, levels then curves, built directly from Darkroom calls for
        // comparison with r1.
        int[] manualOld = Darkroom.applyCurves(Darkroom.levels(src, 16, 12, 20, 240, 1f), 16, 12,
                Darkroom.buildCurveLut(2, 1f), null, null, null);
        check(pxEq(r2, Darkroom.levels(Darkroom.applyCurves(src, 16, 12, Darkroom.buildCurveLut(2, 1f),
                null, null, null), 16, 12, 20, 240, 1f)), "stack-reorder-equals-manual-new-order");
        check(pxEq(r1, manualOld), "stack-original-order-equals-manual");

        // ---- 3. batch render: output sizes, changed images, untouched sources ----
        Recipe batchRec = new Recipe("Batch test", steps);
        int[] s1 = gradient(8, 8), s2 = gradient(10, 6);
        int[] s1c = s1.clone(), s2c = s2.clone();
        int[] o1 = batchRec.toStack().render(s1, 8, 8);
        int[] o2 = batchRec.toStack().render(s2, 10, 6);
        // 8 * 8 = 64 and 10 * 6 = 60. Each output matches its own source size.
        check(o1.length == 64 && o2.length == 60, "batch-output-sizes");
        // This ensures the recipe actually changes the images, so the untouched-source checks mean
        // something.
        check(!pxEq(o1, s1) && !pxEq(o2, s2), "batch-recipe-changes-images");
        check(pxEq(s1, s1c) && pxEq(s2, s2c), "batch-sources-untouched");
        check(pxEq(src, copy), "stack-render-source-untouched");

        // ---- 4. EXIF: pinned against the synthetic JPEG's known fields ----
        ExifInfo.Info ex = ExifInfo.parse(syntheticJpeg());
        check(ex.hasExif(), "exif-has-data");
        check("Canon".equals(ex.make), "exif-make");
        check("EOS R".equals(ex.model), "exif-model");
        check("EF 50mm".equals(ex.lens), "exif-lens");
        check(Math.abs(ex.aperture - 2.8) < 0.01, "exif-aperture");
        // 1 / 125 = 0.008 s, the shutter rational written above.
        check(Math.abs(ex.shutterSec - 1.0 / 125.0) < 1e-4, "exif-shutter");
        check(ex.iso == 400, "exif-iso");
        check(Math.abs(ex.focalMm - 50.0) < 0.01, "exif-focal");
        check("2024:05:01 10:00:00".equals(ex.dateTaken), "exif-date");
        check(ex.exifW == 4000 && ex.exifH == 3000, "exif-dimensions");
        check(ex.exposureLine().contains("f/2.8") && ex.exposureLine().contains("ISO 400"),
                "exif-exposure-line");
        // Graceful: no EXIF / garbage / null all return an Info without data, never throw.
        check(!ExifInfo.parse(new byte[]{(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xD9}).hasExif(),
                "exif-empty-jpeg-no-data");
        check(!ExifInfo.parse(new byte[]{1, 2, 3}).hasExif(), "exif-garbage-no-data");
        check(!ExifInfo.parse(null).hasExif(), "exif-null-no-data");

        // ---- 5. ENLARGER ----
        // src 2x2: TL red, TR green, BL blue, BR white -> dst 4x4; the corners keep their colours.
        int R = 0xFFFF0000, G = 0xFF00FF00, B = 0xFF0000FF, W = 0xFFFFFFFF;
        int[] quad = {R, G, B, W};
        // With a 4-wide output, indices 0, 3, 12 and 15 are the four corners in row-major order.
        int[] up = Enlarger.upscale(quad, 2, 2, 4, 4);
        check(up.length == 16, "enlarger-upscale-size");
        check(up[0] == R && up[3] == G && up[12] == B && up[15] == W,
                "enlarger-corners-exact");
        // Cap arithmetic: 4096x3000 asked at x2 = 8192x6000; long edge capped to 4096.
        int[] capped = Enlarger.targetSize(4096, 3000, 2f);
        check(capped[0] == 4096, "enlarger-cap-long-edge");
        // 1000x800 at x2 is 2000x1600, under the 4096 long-edge cap, so it must not report
        // capping.
        check(Enlarger.wasCapped(4096, 3000, 2f) && !Enlarger.wasCapped(1000, 800, 2f), "enlarger-capped-flag");
        // Print planning: 8x10 in at 300 DPI needs 2400x3000 px.
        Enlarger.PrintInfo pi = Enlarger.printInfo(1200, 900, 8f, 10f, 300);
        // Each need is inches times DPI: 8 * 300 = 2400 and 10 * 300 = 3000.
        check(pi.needW == 2400 && pi.needH == 3000, "enlarger-print-needs");
        check(pi.effectiveDpi > 100 && pi.effectiveDpi < 150, "enlarger-effective-dpi");
        check(pi.qualityNote.contains("Soft"), "enlarger-quality-note-soft");
        check(Enlarger.printInfo(4000, 3000, 8f, 10f, 300).qualityNote.contains("Print-sharp"),
                "enlarger-quality-note-sharp");
        // Glow: amount 0 is an exact identity; amount>0 actually changes pixels.
        check(pxEq(Enlarger.softGlow(src, 16, 12, 0f), src), "enlarger-glow-zero-identity");
        check(!pxEq(Enlarger.softGlow(src, 16, 12, 1f), src), "enlarger-glow-changes-image");
        // 16x12 at x2 should give 32 * 24 = 768 pixels.
        check(Enlarger.enlarge(src, 16, 12, 2f, 0.3f, 0.5f, 2, 0.5f).length == 32 * 24,
                "enlarger-chain-size");

        // Failures are counted and printed, not thrown, so this summary line is the overall
        // result.
        System.out.println(failures == 0 ? "ALL TESTS PASSED" : failures + " FAILURES");
        if (failures > 0) System.exit(1);
    }
}
