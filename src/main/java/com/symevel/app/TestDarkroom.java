package com.symevel.app;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

public class TestDarkroom {

    /**
     * This counter is shared across all checks and decides the exit status.
     */
    static int failures = 0;

    static void check(boolean ok, String label) {
        if (ok) System.out.println("PASS " + label);
        else { System.out.println("FAIL " + label); failures++; }
    }

    /**
     * The tolerance is inclusive, so a difference equal to tol passes.
     */
    static boolean near(int a, int b, int tol) { return Math.abs(a - b) <= tol; }

    static int[] gray(int w, int h, int v) {
        int[] p = new int[w * h];
        // Packs v into R, G and B with opaque alpha. v must be 0..255, or it spills into the
        // neighbouring channel.
        int px = 0xFF000000 | (v << 16) | (v << 8) | v;
        for (int i = 0; i < p.length; i++) p[i] = px;
        return p;
    }

    /** A solid-colour image. */
    static int[] flat(int w, int h, int c) {
        int[] p = new int[w * h];
        for (int i = 0; i < p.length; i++) p[i] = c;
        return p;
    }

    public static void main(String[] args) {

        // --- histogram ---
        // 2x2: one red, one green, one blue, one white pixel.
        int[] hp = { 0xFFFF0000, 0xFF00FF00, 0xFF0000FF, 0xFFFFFFFF };
        // The bins are laid out as red 0..255, green 256..511 and blue 512..767. Each bin counts
        // pixels whose channel has that value.
        int[] h = Darkroom.histogram(hp, 2, 2);
        // Red channel (bins 0..255): red and white pixels at 255 => h[255] == 2
        check(h[255] == 2 && h[511] == 2 && h[767] == 2, "hist-counts");
        // Red bin 0: green + blue pixels => 2
        check(h[0] == 2 && h[256] == 2 && h[512] == 2, "hist-blacks");

        // --- curves ---
        int[] lin = Darkroom.buildCurveLut(0, 1f);
        boolean linear = true;
        for (int i = 0; i < 256; i++) if (lin[i] != i) linear = false;
        check(linear, "curve-linear-identity");

        int[] s = Darkroom.buildCurveLut(2, 1f);
        // S-curve: endpoints fixed, monotonic, darks darker, brights brighter.
        boolean mono = true;
        if (s[0] != 0 || s[255] != 255) mono = false;
        for (int i = 1; i < 256; i++) if (s[i] < s[i - 1]) mono = false;
        // Endpoints must stay fixed and the curve must never decrease. 64 must map lower and 192
        // higher.
        check(mono && s[64] < 64 && s[192] > 192, "curve-strongS-shape");

        // An amount of 0 must cancel even the strong preset 2.
        int[] none = Darkroom.buildCurveLut(2, 0f);
        boolean zeroId = true;
        for (int i = 0; i < 256; i++) if (none[i] != i) zeroId = false;
        check(zeroId, "curve-amount0-identity");

        int[] grey = gray(4, 4, 128);
        // Null channel curves are passed, so only the master curve acts on the grey pixel.
        int[] cm = Darkroom.applyCurves(grey, 4, 4, s, null, null, null);
        // Grey 128 through the master curve takes the curve's value at 128.
        check(((cm[0] >> 16) & 0xFF) == s[128], "curves-master-applies");

        // Per-channel isolation: red-channel curve only affects red.
        int[] cr = Darkroom.applyCurves(grey, 4, 4, null, s, null, null);
        // Green and blue must stay exactly 128 while red takes the curve's value.
        check(((cr[0] >> 16) & 0xFF) == s[128] && ((cr[0] >> 8) & 0xFF) == 128
                && (cr[0] & 0xFF) == 128, "curves-per-channel-isolated");

        // --- levels ---
        int[] ident = Darkroom.levels(grey, 4, 4, 0, 255, 1f);
        check(ident[0] == grey[0], "levels-identity");
        int[] crushed = Darkroom.levels(grey, 4, 4, 100, 255, 1f);  // raise black
        // A linear remap of 128 from [100, 255] to [0, 255] gives 28 / 155 * 255, about 46. The
        // bound of 60 leaves slack.
        check(((crushed[0] >> 16) & 0xFF) < 60, "levels-black-crushes");
        int[] blown = Darkroom.levels(grey, 4, 4, 0, 160, 1f);      // lower white
        // Mapping 128 from [0, 160] linearly gives 128 / 160 * 255, about 204, above the 190
        // bound.
        check(((blown[0] >> 16) & 0xFF) > 190, "levels-white-stretches");
        int[] lifted = Darkroom.levels(grey, 4, 4, 0, 255, 2f);     // gamma>1 lifts
        check(((lifted[0] >> 16) & 0xFF) > 128, "levels-gamma-brightens-mids");

        // --- hsl mixer ---
        int[] red = { 0xFFFF0000 };
        // There are eight hue bands. A saturation of 1 and a lightness of 0 leave a band
        // unchanged, so only band 0, where pure red lands, is altered.
        float[] h1 = new float[8], s1 = new float[8], l1 = new float[8];
        for (int i = 0; i < 8; i++) s1[i] = 1f;
        h1[0] = 40f;                                   // rotate reds 40 deg
        int[] rot = Darkroom.hslMixer(red, 1, 1, h1, s1, l1);
        int rr = (rot[0] >> 16) & 0xFF, rg = (rot[0] >> 8) & 0xFF;
        // Red hue + 40 deg lifts red AND green on the standard colour wheel.
        check(rr > 200 && rg > 100, "hsl-red-hue-shifts");

        float[] s2 = new float[8], l2 = new float[8];
        for (int i = 0; i < 8; i++) { s2[i] = 1f; l2[i] = 0f; }
        s2[0] = 0f;                                    // desaturate reds
        int[] desat = Darkroom.hslMixer(red, 1, 1, new float[8], s2, l2);
        check(near((desat[0]>>16)&0xFF, (desat[0]>>8)&0xFF, 3)
           && near((desat[0]>>8)&0xFF, desat[0]&0xFF, 3), "hsl-red-desat-greys");

        // A blue pixel must be untouched by a red-only mixer.
        int[] bluePx = { 0xFF0000FF };
        // This reuses the red-only rotation from above. The blue pixel must keep a strong blue
        // channel.
        int[] blu = Darkroom.hslMixer(bluePx, 1, 1, h1, s1, l1);
        check((blu[0] & 0xFF) > 200, "hsl-other-band-untouched");

        // --- split tone ---
        int[] tone = { 0xFF202020, 0xFF808080, 0xFFE0E0E0 };   // shadow, mid, highlight
        // Hue 240 is applied to shadows and hue 40 to highlights, both at strength 0.8.
        int[] spl = Darkroom.splitTone(tone, 3, 1, 240f, 0.8f, 40f, 0.8f, 0f);
        int shadow = spl[0], highl = spl[2];
        // Shadows pushed to blue (B > R), highlights to warm (R > B).
        check((shadow & 0xFF) > ((shadow >> 16) & 0xFF), "split-shadow-cool");
        check(((highl >> 16) & 0xFF) > (highl & 0xFF), "split-highlight-warm");
        // With both strengths at 0, the mid-grey pixel must come back bit-identical.
        int[] off = Darkroom.splitTone(tone, 3, 1, 240f, 0f, 40f, 0f, 0f);
        check(off[1] == tone[1], "split-zero-identity");

        // --- white balance: gains neutralise a sampled tint ---
        int[] cast = { 0xFF8090C0 };                   // bluish grey, B highest
        // The sample is R 128, G 144, B 192. One gain set meeting the check is 1, 0.89 and 0.67,
        // which brings every channel to about 128.
        float[] g = Darkroom.wbGainsFromSample(cast[0]);
        // The strongest channel (blue) gets a smaller gain than red, and the
        // largest gain is 1.
        check(g[2] < g[0] && Math.abs(Math.max(g[0], Math.max(g[1], g[2])) - 1f) < 0.01f, "wb-gains-neutralize");
        int[] applied = Darkroom.applyWb(cast, 1, 1, g[0], g[1], g[2]);
        int A = (applied[0] >> 16) & 0xFF, B = (applied[0] >> 8) & 0xFF, C = applied[0] & 0xFF;
        // The tolerance of 8 absorbs rounding in the gains and the per-channel multiply.
        check(near(A, B, 8) && near(B, C, 8), "wb-applied-grey");

        int[] idWb = Darkroom.applyWb(cast, 1, 1, 1f, 1f, 1f);
        check(idWb[0] == cast[0], "wb-identity");

        // --- gradient mask + mask-gated filter adjust ---
        float[] grad = Darkroom.gradMask(20, 10, 0f, 0.5f, 0.3f);
        // Angle 0 = left->right: left pixel ~1, right pixel ~0.
        check(grad[5 * 20 + 0] > 0.99f && grad[5 * 20 + 19] < 0.01f, "grad-mask-sides");
        // At least one value strictly between 0.05 and 0.95 shows the edge is feathered rather
        // than a hard step.
        boolean soft = false;
        for (float v : grad) if (v > 0.05f && v < 0.95f) soft = true;
        check(soft, "grad-mask-feather");

        // --- radial mask: bright at the centre, dim at the corner ---
        float[] rad = Darkroom.radialMask(20, 20, 0.5f, 0.5f, 0.5f, 0.3f, false);
        // Index 10 * 20 + 10 is the centre of the 20x20 image, and index 0 is the top-left corner.
        check(rad[(10) * 20 + 10] > 0.99f && rad[0 * 20 + 0] < 0.01f, "radial-mask-center-corner");
        float[] radInv = Darkroom.radialMask(20, 20, 0.5f, 0.5f, 0.5f, 0.3f, true);
        check(radInv[(10) * 20 + 10] < 0.01f && radInv[0 * 20 + 0] > 0.99f, "radial-mask-invert");

        // --- mask-driven EV adjust ---
        int[] gimg = gray(8, 8, 100);
        float[] all = new float[64];
        for (int i = 0; i < 64; i++) all[i] = 1f;
        // With a full mask, +1 EV roughly doubles 100 toward 200. The bound is 180.
        int[] up = Darkroom.applyFilterAdjust(gimg, 8, 8, all, +1f, 1f);
        check(((up[0] >> 16) & 0xFF) > 180, "filter-ev-brightens");
        // Zero mask = untouched even though EV set.
        int[] none2 = Darkroom.applyFilterAdjust(gimg, 8, 8, new float[64], +1f, 1f);
        // The mask gates the effect entirely: with all zeros, the EV setting must not change a
        // pixel.
        check(none2[0] == gimg[0], "filter-mask0-untouched");

        // --- denoise ---
        // Amount 0 leaves the image unchanged.
        check(Darkroom.denoise(gimg, 8, 8, 0f)[0] == gimg[0], "denoise-0-identity");
        // On a noisy image, full denoise reduces variance around the mean.
        int[] noisy = gray(16, 16, 100);
        long seed = 7;
        for (int i = 0; i < noisy.length; i++) {
            // crude deterministic +-20 noise
            seed = (seed * 1103515245L + 12345L) & 0x7fffffff;
            // The seed is masked to 31 bits, so it stays non-negative and seed % 41 is 0..40.
            // Adding 80 gives 80..120, which is 100 plus or minus 20.
            int n = (int)(seed % 41) + 100 - 20;
            noisy[i] = 0xFF000000 | (n << 16) | (n << 8) | n;
        }
        int[] dn = Darkroom.denoise(noisy, 16, 16, 1f);
        long varN = 0, varD = 0;
        for (int i = 0; i < noisy.length; i++) {
            // Squared deviation is measured from the nominal value 100, not the sample mean. Only
            // red is read because every pixel is grey.
            int a = ((noisy[i] >> 16) & 0xFF) - 100;
            int d = ((dn[i] >> 16) & 0xFF) - 100;
            varN += a * a; varD += d * d;
        }
        check(varD < varN, "denoise-reduces-variance");

        // --- film grain ---
        // amount 0 = untouched.
        check(Darkroom.filmGrain(gimg, 8, 8, 0f)[0] == gimg[0], "grain-0-identity");
        // Amount > 0 perturbs the image, and repeated calls give the same grain.
        int[] gA = Darkroom.filmGrain(gimg, 8, 8, 0.5f);
        // Identical inputs must give identical grain, so the grain must not depend on call order
        // or timing. More than 20 of 64 pixels must move.
        int[] gB = Darkroom.filmGrain(gimg, 8, 8, 0.5f);
        int moved = 0; boolean deterministic = true;
        for (int i = 0; i < 64; i++) {
            if (gA[i] != gB[i]) deterministic = false;
            if (gA[i] != gimg[i]) moved++;
        }
        check(deterministic && moved > 20, "grain-deterministic-textured");

        // --- paper finish ---
        // 0 = none = untouched; amount 0 = untouched.
        check(Darkroom.paperFinish(gimg, 8, 8, 0, 1f)[0] == gimg[0], "paper-none-identity");
        check(Darkroom.paperFinish(gimg, 8, 8, 1, 0f)[0] == gimg[0], "paper-amount0-identity");
        // Compare the tonal spread of a dark and a bright input under finishes 1 and 2.
        int[] darkPx = gray(4, 4, 60), brightPx = gray(4, 4, 200);
        int glossyDark = (Darkroom.paperFinish(darkPx, 4, 4, 1, 1f)[0] >> 16) & 0xFF;
        int glossyBright = (Darkroom.paperFinish(brightPx, 4, 4, 1, 1f)[0] >> 16) & 0xFF;
        int matteDark = (Darkroom.paperFinish(darkPx, 4, 4, 2, 1f)[0] >> 16) & 0xFF;
        int matteBright = (Darkroom.paperFinish(brightPx, 4, 4, 2, 1f)[0] >> 16) & 0xFF;
        // Finish 1 keeps a spread above the input's 140; finish 2 compresses it.
        int glossySpread = glossyBright - glossyDark, matteSpread = matteBright - matteDark;
        // The inputs differ by 200 - 60 = 140. Finish 1 must widen that spread, and finish 2 must
        // give less spread than finish 1.
        check(glossySpread > 140 && matteSpread < glossySpread, "paper-glossy-vs-matte-contrast");
        // Finishes 3 and 4 are textured: a flat image is perturbed.
        int[] fib = Darkroom.paperFinish(gimg, 8, 8, 3, 1f);
        int[] can = Darkroom.paperFinish(gimg, 8, 8, 4, 1f);
        int fMoved = 0, cMoved = 0;
        for (int i = 0; i < 64; i++) { if (fib[i] != gimg[i]) fMoved++; if (can[i] != gimg[i]) cMoved++; }
        check(fMoved > 20 && cMoved > 20, "paper-fiber-textured-texture");

        // --- cinematic looks ---
        // A 2-px black/white image.  The monochrome looks map the two pixels
        // toward their duotone endpoints.
        int[] pair = { 0xFF000000, 0xFFFFFFFF };
        // Look 1 (cyanotype): dark end deep blue (B well above R), light end bright.
        int[] cya = Darkroom.applyLook(pair, 2, 1, 1, 1f, false);
        // Index 0 is the black input and index 1 is the white input.
        int cHi = cya[1], cLo = cya[0];
        check((cLo & 0xFF) > ((cLo >> 16) & 0xFF) + 30 && ((cHi >> 16) & 0xFF) > 220, "look-cyanotype-endpoints");
        // Look 2 (sepia): warm dark end (R > B).
        int[] sep = Darkroom.applyLook(pair, 2, 1, 2, 1f, false);
        check(((sep[0] >> 16) & 0xFF) > (sep[0] & 0xFF), "look-sepia-warm-dark");
        // Look 3 (platinum): near-neutral, R ~ G ~ B within a few counts.
        int[] plat = Darkroom.applyLook(pair, 2, 1, 3, 1f, false);
        int pg = (plat[1] >> 8) & 0xFF, pr = (plat[1] >> 16) & 0xFF, pb = plat[1] & 0xFF;
        check(near(pr, pg, 4) && near(pg, pb, 4), "look-platinum-neutral");
        // Strength 0 = untouched.
        check(Darkroom.applyLook(pair, 2, 1, 1, 0f, false)[0] == pair[0], "look-strength0-identity");

        // --- silver gelatin ---
        // Output is grey (R==G==B).  Selenium toning tints the shadows: a dark
        // grey pixel ends with B >= R.
        int[] dg = gray(4, 4, 40);
        int slv = Darkroom.silverGelatin(gray(4, 4, 128), 4, 4, false)[0];
        int sl = (slv >> 16) & 0xFF;
        check(((slv >> 8) & 0xFF) == sl && (slv & 0xFF) == sl, "silver-is-grey");
        int dgv = Darkroom.silverGelatin(dg, 4, 4, false)[0];
        check(((dgv >> 16) & 0xFF) < 40, "silver-deep-blacks");   // blacks deepen
        int dgSel = Darkroom.silverGelatin(dg, 4, 4, true)[0];
        check((dgSel & 0xFF) >= ((dgSel >> 16) & 0xFF), "silver-selenium-tints-shadows");

        // --- infrared / aerochrome ---
        // A foliage-green pixel and a sky-blue pixel.  IR (non-aero) makes the
        // foliage BRIGHT and the sky DARK.
        int[] foliage = { 0xFF208020, 0xFF204080, 0xFF808080, 0xFF804020 };
        // The 2x2 image holds foliage, sky, grey and brown. Only index 0, foliage, and index 1,
        // sky, are checked.
        int[] irRes = Darkroom.infrared(foliage, 2, 2, false);
        int folLum = (irRes[0] >> 16) & 0xFF, skyLum = (irRes[1] >> 16) & 0xFF;
        // Foliage red starts at 0x20 = 32, so the output must exceed 62.
        check(folLum > (foliage[0] >> 16 & 0xFF) + 30, "ir-foliage-luminous");
        check(skyLum < 50, "ir-sky-dark");
        // Aerochrome: foliage maps toward RED (R > G).
        int[] aero = Darkroom.infrared(foliage, 2, 2, true);
        check(((aero[0] >> 16) & 0xFF) > ((aero[0] >> 8) & 0xFF) + 30, "aero-foliage-red");

        // --- social proof ---
        // A flat grey image stays near its value.
        check(near(((Darkroom.socialProof(gray(8, 8, 128), 8, 8)[0]) >> 16) & 0xFF, 128, 4), "proof-flat-grey-stable");
        // A pure-red/black checker changes noticeably.
        int[] rb = new int[64];
        // Pixels with even x + y are red, giving 32 red and 32 black pixels in alternation.
        for (int y = 0; y < 8; y++) for (int x = 0; x < 8; x++)
            rb[y * 8 + x] = ((x + y) % 2 == 0) ? 0xFFFF0000 : 0xFF000000;
        int[] rbp = Darkroom.socialProof(rb, 8, 8);
        int changed = 0;
        for (int i = 0; i < 64; i++) if (rbp[i] != rb[i]) changed++;
        check(changed > 10, "proof-red-checker-smears");
        // proofSafe tames a saturated red: R drops below full red and stays above G.
        int psv = Darkroom.proofSafe(new int[]{ 0xFFFF0000 }, 1, 1)[0];
        int psR = (psv >> 16) & 0xFF, psG = (psv >> 8) & 0xFF;
        check(psR < 255 && psR > psG, "proofsafe-tames-red");

        // --- rotate ---
        // 0 degrees is identity.
        int[] r0 = Darkroom.rotate(foliage, 2, 2, 0f);
        check(r0[0] == foliage[0] && r0[3] == foliage[3], "rotate-0-identity");
        // 90 degrees on a 2x2 keeps the total tone nearly the same.
        int[] r90 = Darkroom.rotate(foliage, 2, 2, 90f);
        long sum90 = 0, sumQ = 0;
        for (int i = 0; i < 4; i++) { sum90 += r90[i] & 0x00FFFFFF; sumQ += foliage[i] & 0x00FFFFFF; }
        check(Math.abs(sum90 - sumQ) < 200, "rotate-90-preserves-tones");

        // --- crop ---
        int[] strip = gray(10, 4, 70);
        // Sets the pixel at x 3, y 2 in a row width of 10.
        strip[3 + 2 * 10] = 0xFFFFFFFF;
        // The arguments are x 2, y 1, width 4 and height 2. The white pixel moves to (3 - 2, 2 -
        // 1) = (1, 1), which is index 5 of the 4-wide output.
        int[] crop = Darkroom.cropRect(strip, 10, 4, 2, 1, 4, 2);
        // 4x2 region at (2, 1); bright pixel at (3, 2) => cropped (1, 1) = white.
        check(crop.length == 8 && crop[1 * 4 + 1] == 0xFFFFFFFF, "cropRect-content");

        // --- stocks table ---
        check(Darkroom.STOCKS.length == 6, "stocks-count");
        boolean allValid = true;
        for (Darkroom.Stock sk : Darkroom.STOCKS) {
            // Every stock needs a non-empty name. Black must be 0..64, white 192..255, and sat
            // 0..2, with grain and vig in 0..1.
            if (sk.name == null || sk.name.isEmpty()
                || sk.black < 0 || sk.black > 64
                || sk.white < 192 || sk.white > 255
                || sk.sat < 0f || sk.sat > 2f
                || sk.grain < 0f || sk.grain > 1f
                || sk.vig < 0f || sk.vig > 1f) allValid = false;
        }
        check(allValid, "stocks-sane-ranges");

        // --- recipe round-trip through Project ---
        try {
            // The fields are set away from their defaults so a lost field shows up after the round
            // trip. Only a subset is compared below.
            Project.PhotoRecipe r = new Project.PhotoRecipe();
            r.curvePreset = 2; r.curveChannel = 1; r.curveAmt = 0.8f;
            r.levelsBlack = 10; r.levelsWhite = 240; r.levelsGamma = 1.2f;
            r.hslHue[3] = -20f; r.hslSat[3] = 1.3f; r.hslLight[3] = 0.1f;
            r.darkSat = 1.1f;
            r.splitShHue = 220f; r.splitShSat = 0.2f; r.splitHiHue = 45f; r.splitHiSat = 0.15f;
            r.wbOn = true; r.wbGr = 0.9f; r.wbGg = 1.0f; r.wbGb = 0.8f;
            r.gradOn = true; r.gradAngle = 90f; r.gradExpo = -0.5f;
            r.radialOn = true; r.radialInvert = true; r.radialSize = 0.6f;
            r.denoise = 0.4f; r.darkVig = 0.3f; r.filmGrainAmt = 0.25f;
            r.paperFinish = 3; r.paperAmtI = 70;
            r.darkLook = 6; r.darkLookAmt = 0.9f; r.selenium = true;
            r.cropAspect = 2; r.cropGuide = 1; r.cropAngle = 2.5f;
            int[] src = { 0xFF123456, 0xFF654321, 0xFFABCDEF, 0xFFFEDCBA };
            Project p = Project.fromPhoto(src, 2, 2, r);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            p.writeTo(bos);
            Project back = Project.readFrom(new ByteArrayInputStream(bos.toByteArray()));
            Project.PhotoRecipe q = back.recipe;
            check(q.curvePreset == 2 && q.curveChannel == 1
                && Math.abs(q.curveAmt - 0.8f) < 1e-3f
                && q.levelsBlack == 10 && q.levelsWhite == 240
                && Math.abs(q.levelsGamma - 1.2f) < 1e-3f
                && Math.abs(q.hslHue[3] - -20f) < 1e-3f && Math.abs(q.hslSat[3] - 1.3f) < 1e-3f
                && q.wbOn && Math.abs(q.wbGr - 0.9f) < 1e-3f
                && q.gradOn && Math.abs(q.gradAngle - 90f) < 1e-3f
                && q.radialOn && q.radialInvert
                && q.paperFinish == 3 && q.paperAmtI == 70
                && q.darkLook == 6 && q.selenium
                && q.cropAspect == 2 && Math.abs(q.cropAngle - 2.5f) < 1e-3f
                && back.pixels[0] == src[0],
                "recipe-darkroom-roundtrip");
        } catch (Exception ex) {
            // Any exception during build, write or read counts as a round-trip failure.
            check(false, "recipe-darkroom-roundtrip");
        }

        // --- saturation boundaries ---
        int[] satId = Darkroom.saturate(red, 1, 1, 1f);
        check(satId[0] == red[0], "saturate-1-identity");
        int[] desat0 = Darkroom.saturate(red, 1, 1, 0f);
        int d = desat0[0];
        check(near((d >> 16) & 0xFF, (d >> 8) & 0xFF, 2)
           && near((d >> 8) & 0xFF, d & 0xFF, 2), "saturate-0-greys");

        System.out.println(failures == 0 ? "ALL TESTS PASSED" : failures + " FAILURES");
        // A non-zero exit status lets a build script detect failures.
        if (failures > 0) System.exit(1);
    }
}
