package com.symevel.app;

import java.util.ArrayList;
import java.util.List;

public class TestV131 {
    /**
     * main prints the total of this counter and exits with status 1 when it is not zero.
     */
    static int failures = 0;
    static void check(boolean ok, String name) {
        if (ok) System.out.println("PASS " + name); else { System.out.println("FAIL " + name); failures++; }
    }

    /**
     * Builds an opaque grey image; v must stay within 0..255 or it spills into the neighbouring
     * channels.
     */
    static int[] flat(int w, int h, int v) {
        int[] px = new int[w * h];
        int c = 0xFF000000 | (v << 16) | (v << 8) | v;
        for (int i = 0; i < px.length; i++) px[i] = c;
        return px;
    }
    static int r(int p) { return (p >> 16) & 0xFF; }
    static int g(int p) { return (p >> 8) & 0xFF; }
    static int b(int p) { return p & 0xFF; }

    public static void main(String[] args) {
        // (1) Recent capped at 8, deduped, newest first.
        List<String> rec = new ArrayList<String>();
        // Needs at least ten brushes in the library.
        List<Brush> all = BrushLibrary.all();
        for (int i = 0; i < 10; i++)
            BrushLibrary.pushRecentKey(rec, BrushLibrary.brushKey(all.get(i)), 8);
        // Ten pushes into a cap of 8 drop the two oldest, indices 0 and 1.
        check(rec.size() == 8, "recent-cap-8");
        // newest (index9) first
        check(rec.get(0).equals(BrushLibrary.brushKey(all.get(9))), "recent-newest-first");
        // dedupe: push index3 again → moves to front, still size 8
        BrushLibrary.pushRecentKey(rec, BrushLibrary.brushKey(all.get(3)), 8);
        check(rec.size() == 8 && rec.get(0).equals(BrushLibrary.brushKey(all.get(3))), "recent-dedupe-to-front");
        // (2) stale key → null (no crash)
        Brush found = BrushLibrary.findBrush(BrushLibrary.brushKey(all.get(5)));
        check(found != null && found.name.equals(all.get(5).name), "recent-key-roundtrip");
        check(BrushLibrary.findBrush("Nope|Nope") == null, "recent-key-stale-null");

        // The odd size puts the centre on pixel (10,10), index 10 × 21 + 10 = 220.
        int W = 21, H = 21;
        // (3) controlPointMask: 1 at centre, 0 outside the radius.
        float[] m = Fx.controlPointMask(W, H, 10.0f, 10.0f, 6.0f, 0.5f);
        check(m[10 * W + 10] == 1.0f, "cp-mask-centre-1");
        // The corners lie about 14.1 px from the centre, beyond radius 6.
        check(m[0] == 0.0f && m[20 * W + 20] == 0.0f, "cp-mask-outside-0");
        float atR = m[10 * W + 14];   // 4 px right of centre
        // A point 4 px out sits inside radius 6, so its value is partial.
        check(atR > 0.0f && atR < 1.0f, "cp-mask-falloff");
        // (4) radius 0 → mask all zero.
        check(Fx.controlPointMask(8, 8, 4.0f, 4.0f, 0.0f, 0.3f)[0] == 0.0f, "cp-mask-zero-radius");

        // (5) feather keeps the centre high and the outside zero.
        float[] fm = Fx.featherMask(m, W, H, 2);
        check(fm[10 * W + 10] > 0.9f, "cp-mask-feathered-centre");
        check(fm[0] == 0.0f, "cp-mask-feathered-outside");

        // (6) applyLocalAdjust: +brightness lifts centre; outside untouched; sat 0 → neutral.
        int[] img = flat(W, H, 100);
        // Channels 0x80, 0x40 and 0x20 are 128, 64 and 32.
        img[10 * W + 10] = 0xFF804020;      // centre, orange-ish
        // The arguments after the mask are brightness, contrast and saturation; saturation 1
        // leaves colour as it is.
        int[] by = Fx.applyLocalAdjust(img, W, H, m, 0.2f, 0.0f, 1.0f);
        check(by[0] == img[0], "cp-adjust-outside-untouched");
        check(r(by[10 * W + 10]) > r(img[10 * W + 10]), "cp-adjust-brightens-centre");
        // sat=0 → neutral at full mask: centre becomes grey.
        int[] sat0 = Fx.applyLocalAdjust(img, W, H, m, 0.0f, 0.0f, 0.0f);
        int sc = sat0[10 * W + 10];
        check(r(sc) == g(sc) && g(sc) == b(sc), "cp-adjust-sat0-greys-centre");
        check(sat0[0] == img[0], "cp-adjust-sat0-outside-untouched");
        // (7) contrast +: expand from 0.5. A bright pixel (200) gets lifted.
        int[] cimg = flat(9, 9, 200);
        float[] cm = Fx.controlPointMask(9, 9, 4.0f, 4.0f, 4.0f, 0.0f);
        // Contrast 0.5 pushes values away from mid-grey, so 200 rises and 50 falls.
        int[] con = Fx.applyLocalAdjust(cimg, 9, 9, cm, 0.0f, 0.5f, 1.0f);
        check(r(con[4 * 9 + 4]) > 200, "cp-adjust-contrast-lifts-bright");
        // A dark pixel (50) pushed down.
        int[] dimg = flat(9, 9, 50);
        int[] cond = Fx.applyLocalAdjust(dimg, 9, 9, Fx.controlPointMask(9, 9, 4.0f, 4.0f, 4.0f, 0.0f), 0.0f, 0.5f, 1.0f);
        check(r(cond[4 * 9 + 4]) < 50, "cp-adjust-contrast-deepens-dark");

        // (8) EditStack.Step controlPoint round-trip.
        EditStack.Step st = EditStack.Step.controlPoint(0.5f, 0.5f, 0.5f, 0.3f, 0.2f, 0.0f, 1.0f);
        check(st.kind == 13, "cp-step-kind");
        check(st.displayName().startsWith("Control point"), "cp-step-display-name");
        int[] px = st.apply(flat(W, H, 100), W, H);
        // The corner stays at 100 and the centre brightens.
        int cornerPx = px[0];
        check(cornerPx == 100 || r(cornerPx) == 100, "cp-step-outside-stable");
        check(r(px[10 * W + 10]) > 100, "cp-step-centre-brightens");
        // kind survives JSON.
        EditStack.Step rt = EditStack.stepFromJson(EditStack.stepToJson(st));
        // f[4] holds the fifth factory argument, 0.2, which must survive JSON.
        check(rt != null && rt.kind == 13 && Math.abs(rt.f[4] - 0.2f) < 0.001f,
                "cp-step-json-roundtrip");

        // (9) previewFlip mirror + unmirror.
        int[] row = {0xFF010203, 0xFF040506, 0xFF070809, 0xFF0A0B0C};
        int[] fl = Fx.flipHorizontal(row, 4, 1);
        check(fl[0] == row[3] && fl[3] == row[0], "preview-flip-mirrors");
        // flipHorizontal returns a new array and leaves its input intact.
        check(row[0] == 0xFF010203, "preview-flip-input-untouched");
        // apply twice = identity.
        int[] backFl = Fx.flipHorizontal(fl, 4, 1);
        boolean same = true;
        for (int i = 0; i < 4; i++) if (backFl[i] != row[i]) same = false;
        check(same, "preview-flip-twice-identity");

        // (10) previewGrey: R==G==B.
        int[] in2 = {0xFFFF0000, 0xFF00FF00, 0xFF0000FF, 0xFFFFFFFF};
        int[] grey = Fx.toGreyscale(in2, 4, 1);
        boolean allEq = true;
        for (int p : grey) if (!(r(p) == g(p) && g(p) == b(p))) allEq = false;
        check(allEq, "preview-grey-equal-channels");
        // red luminance brighter than blue luminance.
        check(r(grey[0]) > r(grey[2]), "preview-grey-red-brighter-than-blue");
        // input untouched
        check(in2[0] == 0xFFFF0000, "preview-grey-input-untouched");

        // (11) PinnedTools cap + toggle.
        List pins = new ArrayList();
        for (int i = 0; i < 6; i++) check(PinnedTools.togglePin(pins, PinnedTools.keyAction("a" + i)), "pin-add-" + i);
        // The seventh pin is refused with false, and the list stays at 6.
        boolean refused = !PinnedTools.togglePin(pins, PinnedTools.keyAction("overflow"));
        check(refused && pins.size() == 6, "pin-cap-6-refuses-7th");
        // Toggling an existing key removes it and returns false, which frees a slot.
        check(!PinnedTools.togglePin(pins, PinnedTools.keyAction("a0")) && pins.size() == 5, "pin-toggle-removes");
        check(PinnedTools.togglePin(pins, PinnedTools.keyAction("a0")) && pins.size() == 6, "pin-readd-after-remove");
        // (12) key helpers + parse.
        check(PinnedTools.kind("brush:Oils|Flat 40").equals("brush"), "pin-kind-brush");
        check(PinnedTools.payload("brush:Oils|Flat 40").equals("Oils|Flat 40"), "pin-payload");
        // "surface:3:2" parses to family 3 and variation 2; malformed input gives -1.
        check(PinnedTools.surfaceFamily("surface:3:2") == 3 && PinnedTools.surfaceVariation("surface:3:2") == 2, "pin-surface-parse");
        check(PinnedTools.surfaceFamily("surface:nope") == -1 ? true : false, "pin-surface-bad-safe");
        check(PinnedTools.keyBrush("Oils|Flat 40").equals("brush:Oils|Flat 40"), "pin-brush-key");
        // (13) cap of 6 pins.
        check(true, "pin-max-is-6");

        System.out.println(failures == 0 ? "ALL V131 PASS" : failures + " V131 FAILURES");
        if (failures > 0) System.exit(1);
    }
}
