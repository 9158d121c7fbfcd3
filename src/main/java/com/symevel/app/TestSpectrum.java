/*
 * Runs headless pass/fail checks on the static helpers of SpectrumPicker and Chroma. It covers
 * colour readouts in several models, Lab conversion, paint-system mapping, picker geometry,
 * speed-scaled dragging, P3 gamut handling, swatch encoding and parsing, the recent list and
 * PopoverState. Each check prints PASS or FAIL with a name and bumps the shared failures counter.
 * Checks run in order, and some reuse mutable lists, output arrays or the popover object, so later
 * assertions depend on earlier calls.
 */
package com.symevel.app;

import java.util.ArrayList;
import java.util.List;

/** Headless pins for Spectrum grammar. */
public class TestSpectrum {
    /**
     * Only check increments this; main reads it at the end to choose the summary line and exit
     * status.
     */
    static int failures = 0;

    /**
     * Records a failure without throwing, so one failed check never stops the later ones.
     */
    static void check(boolean ok, String name) {
        System.out.println((ok ? "PASS " : "FAIL ") + name);
        if (!ok) failures++;
    }

    /**
     * Null or length mismatch gives false instead of an exception; otherwise each element must
     * differ by at most eps, e.g. 0.5 vs 0.5004 passes at 0.001.
     */
    static boolean near(float[] a, float[] b, float eps) {
        if (a == null || b == null || a.length != b.length) return false;
        for (int i = 0; i < a.length; i++) if (Math.abs(a[i] - b[i]) > eps) return false;
        return true;
    }

    public static void main(String[] args) {
        // Colours are float channels in the 0..1 range, the form readout, rgbToLab and fieldColor
        // take.
        float[] RED = {1f, 0f, 0f};
        float[] GREY = {0.5f, 0.5f, 0.5f};
        float[] BLACK = {0f, 0f, 0f};
        float[] WHITE = {1f, 1f, 1f};

        // ===== readout(rgb, model) =====
        check(SpectrumPicker.readout(RED, 0).equals("R 255 \u00b7 G 0 \u00b7 B 0"),
                "readout-rgb-red");
        // The expected strings pin the model index: 0 RGB, 1 CMYK, 2 HSB, 3 HSL, 4 Lab, 5 RYB, 6
        // hex.
        check(SpectrumPicker.readout(RED, 1).contains("C 0%") && SpectrumPicker.readout(RED, 1).contains("M 100%"),
                "readout-cmyk-red");
        check(SpectrumPicker.readout(RED, 2).startsWith("H 0\u00b0"),
                "readout-hsb-red");
        check(SpectrumPicker.readout(RED, 3).contains("L 50%"),
                "readout-hsl-red");
        check(SpectrumPicker.readout(RED, 6).equals("#ff0000"),
                "readout-hex-red");
        check(SpectrumPicker.readout(RED, 5).contains("Red"),
                "readout-ryb-red");
        String lab = SpectrumPicker.readout(RED, 4);
        // sRGB red is about L 53.2, a 80.1 in CIELAB; matching only the integer parts leaves room
        // for decimal rounding.
        check(lab.startsWith("L 53.") && lab.contains("a 80."),
                "readout-lab-red:" + lab);
        // One output array is reused; each rgbToLab call overwrites all three slots.
        float[] labOut = new float[3];
        Chroma.rgbToLab(BLACK, labOut);
        check(Math.abs(labOut[0]) < 0.5f && Math.abs(labOut[1]) < 0.5f && Math.abs(labOut[2]) < 0.5f,
                "lab-black-zero");
        Chroma.rgbToLab(WHITE, labOut);
        check(Math.abs(labOut[0] - 100f) < 0.5f, "lab-white-L100");
        Chroma.rgbToLab(GREY, labOut);
        check(Math.abs(labOut[1]) < 0.5f && Math.abs(labOut[2]) < 0.5f, "lab-grey-neutral");
        // Grey: hue undefined, sat = 0.
        check(SpectrumPicker.readout(GREY, 2).contains("S 0%"),
                "readout-grey-nohue");
        // RYB hue wraps at 360.
        float hueWrap = Chroma.rgbHueToRybHue(360f);
        // Hue 0 and 360 must give the same RYB hue within 0.001, so the mapping treats the circle
        // as closed.
        float hueZero = Chroma.rgbHueToRybHue(0f);
        check(Math.abs(hueWrap - hueZero) < 0.001f, "ryb-wrap-360");
        check(SpectrumPicker.readout(new float[] {0f, 0f, 1f}, 5).contains("Blue"),
                "readout-ryb-blue");

        // ===== systemForPaintColorSys(int) =====
        check(SpectrumPicker.systemForPaintColorSys(0) == -1, "map-pigment");
        check(SpectrumPicker.systemForPaintColorSys(7) == -2, "map-gray");
        // System 6 maps to the Lab readout index 4, while 0 and 7 map to distinct negative codes.
        check(SpectrumPicker.systemForPaintColorSys(6) == 4, "map-lab");

        // ===== readoutForPaint (nearest material) =====
        float[][] palSoft = {
                {1f, 0f, 0f},
                {0f, 0f, 1f},
        };
        String[] names = {"Red tube", "Blue tube"};
        // names and palSoft are parallel arrays; RED exactly equals the first palette entry, so
        // the nearest name is "Red tube".
        String pigR = SpectrumPicker.readoutForPaint(RED, 0,
                names, palSoft);
        check(pigR.startsWith("Red tube"), "readout-pigment-nearest");
        // With system 7 and an empty name array, the result must still start with "Grey ".
        String greyR = SpectrumPicker.readoutForPaint(GREY, 7,
                new String[0], palSoft);
        check(greyR.startsWith("Grey "), "readout-grey");

        // ===== splitToneFromRgb round-trip =====
        float[] split = new float[2];
        // For red the first output must be within 1.0 of zero and the second exactly 1 within
        // 0.001.
        SpectrumPicker.splitToneFromRgb(RED, split);
        check(Math.abs(split[0]) < 1.0f && Math.abs(split[1] - 1f) < 0.001f, "split-red");

        // ===== hueFromStrip / satBrightFromField =====
        check(Math.abs(SpectrumPicker.hueFromStrip(0f)) < 0.001f, "strip-left");
        // The mapping is linear: 0 gives 0, 0.5 gives 180, and the right edge gives 360 rather
        // than wrapping to 0.
        check(Math.abs(SpectrumPicker.hueFromStrip(1f) - 360f) < 0.001f, "strip-right");
        check(Math.abs(SpectrumPicker.hueFromStrip(0.5f) - 180f) < 0.001f, "strip-mid");

        float[] satBright = new float[2];
        // Field x drives saturation and y drives 1 minus brightness, as the two corner checks
        // show.
        SpectrumPicker.satBrightFromField(0f, 0f, satBright);
        // Top-left: sat 0, bright 1 → white.
        check(satBright[0] == 0f && satBright[1] == 1f, "field-top-left");
        SpectrumPicker.satBrightFromField(1f, 1f, satBright);
        // Bottom-right: sat 1, bright 0 → black.
        check(satBright[0] == 1f && satBright[1] == 0f, "field-bottom-right");

        // ===== fieldColor: bright 1, sat 1, hue 0 → red =====
        float[] fc = new float[3];
        SpectrumPicker.fieldColor(0f, 1f, 1f, fc);
        check(near(fc, RED, 0.001f), "field-pure-red");
        // bright 0.5 sat 0 → grey.
        SpectrumPicker.fieldColor(120f, 0f, 0.5f, fc);
        check(near(fc, GREY, 0.001f), "field-desat-grey");

        // ===== fineFactor + applyDrag / applyHueDrag =====
        // fineFactor: slow→0.12, fast→1.0.
        check(Math.abs(SpectrumPicker.fineFactor(0f) - 0.12f) < 1e-4f, "fine-still");
        // Speeds up to 120 give the floor 0.12, 1200 gives 1, and 660 falls strictly between.
        check(Math.abs(SpectrumPicker.fineFactor(120f) - 0.12f) < 1e-4f, "fine-slow");
        check(Math.abs(SpectrumPicker.fineFactor(1200f) - 1f) < 1e-4f, "fine-fast");
        float fineMid = SpectrumPicker.fineFactor(660f);
        check(fineMid > 0.12f && fineMid < 1f, "fine-mid");
        // monotonic in speed.
        check(SpectrumPicker.fineFactor(300f) < SpectrumPicker.fineFactor(900f),
                "fine-monotonic");

        // applyDrag: a slow drag moves less than a fast one.
        float slow = SpectrumPicker.applyDrag(0.5f, 0.4f, 60f);
        float fast = SpectrumPicker.applyDrag(0.5f, 0.4f, 2000f);
        check(slow < fast && Math.abs(slow - 0.548f) < 0.01f
                        && Math.abs(fast - 0.9f) < 0.01f,
                "drag-slow-vs-fast");
        // 0.9 + 0.5 = 1.4 must clamp to exactly 1.
        check(SpectrumPicker.applyDrag(0.9f, 0.5f, 2000f) == 1f, "drag-clamps");
        // applyHueDrag wraps.
        check(Math.abs(SpectrumPicker.applyHueDrag(350f, 30f, 2000f) - 20f) < 0.001f,
                "hue-drag-wraps");
        // 10 - 30 = -20 wraps to 340, just as 350 + 30 = 380 wraps to 20.
        check(Math.abs(SpectrumPicker.applyHueDrag(10f, -30f, 2000f) - 340f) < 0.001f,
                "hue-drag-wraps-neg");

        // ===== P3 gamut =====
        check(!SpectrumPicker.isOutOfSrgb(new float[] {1f, 1f, 1f}), "p3-white-in");
        check(!SpectrumPicker.isOutOfSrgb(new float[] {0.5f, 0.5f, 0.5f}), "p3-grey-in");
        // Inputs are read as Display P3: white and grey land inside sRGB, while pure P3 red and
        // green lie outside it.
        check(SpectrumPicker.isOutOfSrgb(new float[] {1f, 0f, 0f}), "p3-red-out");
        check(SpectrumPicker.isOutOfSrgb(new float[] {0f, 1f, 0f}), "p3-green-out");
        float[] clamp = new float[3];
        // P3 red must come out exactly as (1, 0, 0), so out-of-range channels are clamped to 0..1.
        SpectrumPicker.clampedSrgb(new float[] {1.0f, 0.0f, 0.0f}, clamp);
        check(clamp[0] == 1.0f && clamp[1] == 0.0f && clamp[2] == 0.0f, "p3-red-clamped");
        // Round-trip P3 white: within 0.01.
        float[] rt = new float[3];
        SpectrumPicker.p3ToSrgb(new float[] {1f, 1f, 1f}, rt);
        check(near(rt, WHITE, 0.01f), "p3-white-roundtrip");

        // ===== encodeSwatch / decodeSwatch =====
        check(SpectrumPicker.encodeSwatch(RED, false).equals("#ff0000"),
                "swatch-encode-srgb");
        // The P3 flag switches the output to a line that isP3Line accepts; decodeP3 must return
        // the input within 0.001.
        String p3Enc = SpectrumPicker.encodeSwatch(new float[] {1.0f, 0.0f, 0.0f}, true);
        check(SpectrumPicker.isP3Line(p3Enc), "swatch-encode-p3");
        float[] dec = SpectrumPicker.decodeP3(p3Enc);
        // Decoded P3 values match the encoded input.
        check(near(dec, new float[] {1.0f, 0.0f, 0.0f}, 0.001f), "swatch-p3-roundtrip");
        // A hex swatch decodes to 0..1 floats; an unparseable string such as "nope" yields null.
        check(SpectrumPicker.decodeSwatch("#ff0000") != null
                        && near(SpectrumPicker.decodeSwatch("#ff0000"), RED, 0.001f),
                "swatch-decode-hex");
        // Malformed hex returns null.
        check(SpectrumPicker.decodeSwatch("nope") == null, "swatch-decode-bad");

        // ===== parseStored =====
        String parseRaw = "#ff0000\njunk\nP3:1.000,0.000,0.000\n\n";
        // The raw text holds a hex line, a junk line, a P3 line and empty lines; only the two
        // valid entries survive.
        List<String> parsed = SpectrumPicker.parseStored(parseRaw);
        // junk dropped; blanks dropped; valid entries kept.
        check(parsed.size() == 2, "swatch-parse-skips-junk");

        // ===== Recent strip =====
        List<String> recent = new ArrayList<String>();
        // pushEncoded mutates the list in place with cap 3; the list goes from [ff0000] to
        // [00ff00, ff0000] and then [ff0000, 00ff00].
        SpectrumPicker.pushEncoded(recent, "#ff0000", 3);
        SpectrumPicker.pushEncoded(recent, "#00ff00", 3);
        SpectrumPicker.pushEncoded(recent, "#ff0000", 3);  // dedupe + move to front
        check(recent.size() == 2 && recent.get(0).equals("#ff0000"),
                "recent-dedupe-front");
        SpectrumPicker.pushEncoded(recent, "#0000ff", 3);
        // After 0000ff the list is [0000ff, ff0000, 00ff00]; adding ffff00 exceeds the cap and
        // drops the oldest, 00ff00.
        SpectrumPicker.pushEncoded(recent, "#ffff00", 3);   // fills cap
        check(recent.size() == 3 && !recent.contains("#00ff00"), "recent-cap");

        // ===== PopoverState invariant: one open =====
        SpectrumPicker.PopoverState pop = new SpectrumPicker.PopoverState();
        check(!pop.isOpen(), "pop-start-closed");
        // toggle returns whether the target is open after the call.
        boolean openBrush = pop.toggle(1);
        check(openBrush && pop.isOpen(1),
                "pop-open-brush");
        boolean closedBrush = pop.toggle(1);
        check(!closedBrush && !pop.isOpen(), "pop-toggle-closes");
        // Open target 1, then tap target 2: it swaps.
        pop.toggle(1);
        // Opening a second target closes the first, so at most one target is open at a time.
        boolean bgOpen = pop.toggle(2);
        check(bgOpen && pop.isOpen(2), "pop-swap");
        // Pick closes all.
        int picked = pop.pick();
        check(picked == 2 && !pop.isOpen(),
                "pop-pick-closes");
        // Pick while closed returns no target.
        check(pop.pick() == 0,
                "pop-pick-when-closed");

        System.out.println(failures == 0 ? "ALL SPECTRUM TESTS PASS" : failures + " FAILURES");
        // A non-zero exit status lets a build script detect failures without parsing the output.
        if (failures > 0) System.exit(1);
    }
}
