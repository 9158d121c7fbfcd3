package com.symevel.app;

/** Headless tests for Fx. */
public class TestFx {
    /**
     * Counts failed checks. A nonzero count makes main exit with status 1.
     */
    static int failed = 0;
    static void check(boolean ok, String name) {
        if (ok) System.out.println("PASS " + name);
        else { System.out.println("FAIL " + name); failed++; }
    }
    /**
     * The tolerance is inclusive: a difference equal to tol passes.
     */
    static boolean near(int a, int b, int tol) { return Math.abs(a - b) <= tol; }
    static int[] solid(int w, int h, int gray) {
        int[] px = new int[w * h];
        // Gray is packed into all three channels with opaque alpha. It must stay within 0..255, or
        // it spills into the neighbouring channel.
        for (int i = 0; i < px.length; i++) px[i] = 0xFF000000 | (gray << 16) | (gray << 8) | gray;
        return px;
    }

    public static void main(String[] args) {
        // 1. adjust: neutral settings are identity within a small tolerance
        int[] base = solid(8, 8, 128);
        // A temperature of 6500 with zero tint and exposure and saturation 1 is expected to leave
        // gray 128 within 3.
        int[] id = Fx.adjust(base, 8, 8, 6500, 0, 0, 1f);
        check(near((id[0] >> 16) & 0xff, 128, 3) && near(id[0] & 0xff, 128, 3), "adjust-neutral-identity");

        // 2. adjust: temperature moves channels the right way
        int hot = Fx.adjust(base, 8, 8, 20000, 0, 0, 1f)[0];
        check((hot & 0xff) > ((hot >> 16) & 0xff), "adjust-hot-bluer");
        int cool = Fx.adjust(base, 8, 8, 1500, 0, 0, 1f)[0];
        check(((cool >> 16) & 0xff) > (cool & 0xff), "adjust-cold-warmer");

        // 3. adjust: positive exposure brightens
        int ex = Fx.adjust(base, 8, 8, 6500, 0, 1, 1f)[0];
        check(((ex >> 16) & 0xff) > 180, "adjust-exposure-brightens");

        // 4. adjust: sat=0 yields gray (r==g==b within tolerance)
        int[] cols = new int[] {0xFFFF0000, 0xFF00FF00, 0xFF0000FF, 0xFFFFFF00};
        int[] desat = Fx.adjust(cols, 2, 2, 6500, 0, 0, 0f);
        boolean allGray = true;
        for (int c : desat) {
            int r = (c >> 16) & 0xff, g = (c >> 8) & 0xff, b = c & 0xff;
            if (!(near(r, g, 2) && near(g, b, 2))) allGray = false;
        }
        check(allGray, "adjust-sat0-grayscale");

        // 5. beeVision: remaps the input; different amounts -> different output
        int[] bee2 = Fx.beeVision(base, 8, 8, 0.2f);
        int[] bee3 = Fx.beeVision(base, 8, 8, 1f);
        check(bee2[0] != base[0] && bee3[0] != base[0] && bee2[0] != bee3[0], "beeVision-remaps");

        // 6. selectColor: mask lights up on the target color, not others
        int[] sc = new int[] {0xFFFF0000, 0xFF00FF00, 0xFF0000FF, 0xFFFF0000};
        float[] mask = Fx.selectColor(sc, 2, 2, 0xFFFF0000, 0.05f);
        check(mask[0] > 0.5f && mask[1] < 0.5f && mask[2] < 0.5f && mask[3] > 0.5f, "selectColor-finds-target");
        check(Fx.countMask(mask) == 2, "selectColor-count");
        // The centroid is reused below as the burst center for every applySelective call on sc.
        float[] cxy = Fx.centroid(mask, 2, 2);
        // Mask pixels 0 and 3 of the 2x2 sit at (0,0) and (1,1), so the expected centroid is (0.5,
        // 0.5). Scaled by 10, that is 5 with tolerance 1.
        check(near((int) (cxy[0] * 10), 5, 1) && near((int) (cxy[1] * 10), 5, 1), "centroid");

        // 7. applySelective: black&white mode turns the target gray; the green pixel is unaffected
        int[] bw = Fx.applySelective(sc, 2, 2, mask, 0, 0, 1f, 0.5f, cxy[0], cxy[1]);
        int p0 = bw[0]; int g0 = (p0 >> 8) & 0xff;
        check(near((p0 >> 16) & 0xff, g0, 1) && near(g0, p0 & 0xff, 1) && bw[1] == sc[1], "selective-bw");

        // 8. applySelective: tone mode pushes hue toward the shift (red->bluer)
        int[] tone = Fx.applySelective(sc, 2, 2, mask, 1, 240, 1f, 1f, cxy[0], cxy[1]);
        check(((tone[0] & 0xff)) > (((tone[0] >> 16) & 0xff)), "selective-tone-shifts-hue");

        // 9. applySelective: rays adds luminance near burst
        int[] dark = solid(16, 16, 40);
        // A full mask selects every pixel, so any brightening comes only from the rays around
        // (8,8).
        float[] fullMask = new float[256]; for (int i = 0; i < 256; i++) fullMask[i] = 1f;
        int[] rays = Fx.applySelective(dark, 16, 16, fullMask, 2, 0, 1f, 1f, 8, 8);
        long sumIn = 0, sumOut = 0;
        for (int i = 0; i < 256; i++) { sumIn += Fx.luma(dark[i]); sumOut += Fx.luma(rays[i]); }
        check(sumOut > sumIn, "selective-rays-brighten");

        // 10. fade=0 leaves the pixel untouched
        int[] faded = Fx.applySelective(sc, 2, 2, mask, 0, 0, 0f, 1f, cxy[0], cxy[1]);
        check(faded[0] == sc[0], "selective-fade0-identity");

        // 11. boxBlur: softens a hard edge
        int[] hard = new int[25];
        for (int i = 0; i < 25; i++) hard[i] = 0xFF000000;
        hard[12] = 0xFFFFFFFF; // white center
        int[] sm = Fx.boxBlur(hard, 5, 5, 1);
        // The center averages one white pixel with eight black neighbours at radius 1, so it must
        // land strictly between 0 and 255. A neighbour must pick up some white.
        int smc = (sm[12] >> 16) & 0xff;
        int nbr = (sm[11] >> 16) & 0xff;
        check(smc < 255 && smc > 0 && nbr > 0, "boxBlur-softens");

        // 12. cloak: full strength outputs the blurred source exactly where the mask is set
        float[] cm = centerMask(hard);
        int[] cloaked = Fx.cloak(hard, sm, 5, 5, cm, 1f);
        check(cloaked[12] == sm[12] && cloaked[0] == hard[0], "cloak-replaces");

        // 13. cloak: strength 0 is identity
        check(Fx.cloak(hard, sm, 5, 5, centerMask(hard), 0f)[12] == hard[12], "cloak-strength0-identity");

        // 14. kelvinToRgb midpoint sanity
        float[] rgbNeutral = Fx.kelvinToRgb(6500);
        float[] rgbWarm = Fx.kelvinToRgb(1500);
        check(rgbNeutral[0] > 240 && rgbNeutral[2] > 240, "kelvin-6500-neutral");
        // Warm light needs red above blue by a margin of more than 100.
        check(rgbWarm[0] > rgbWarm[2] + 100, "kelvin-1500-warm");

        // 15–16. procedural geometric overlays
        symbolTests();

        // 17. featherMask: softens a hard edge
        float[] hardMask = new float[100];
        for (int i = 0; i < 100; i++) hardMask[i] = (i < 50) ? 1f : 0f; // hard top/bottom edge
        float[] feathered = Fx.featherMask(hardMask, 10, 10, 2);
        boolean soft = false; for (float v : feathered) if (v > 0.05f && v < 0.95f) soft = true;
        check(soft, "feather-softens-edge");
        // Pixel 0 is five rows above the edge and pixel 99 four rows below, both beyond feather
        // radius 2.
        check(feathered[0] > 0.99f && feathered[99] < 0.01f, "feather-keeps-interior");

        // 18. unsharp: 0 amount is identity
        int[] pair = new int[] {0xFF646464, 0xFF646464, 0xFFC8C8C8, 0xFFC8C8C8}; // 4x1 dark|light
        // Pixel 1 is the dark pixel right next to the dark/light edge, the one sharpening would
        // change first.
        check(Fx.unsharp(pair, 4, 1, 0f)[1] == pair[1], "unsharp-zero-identity");
        // 19. unsharp: sharpening darkens the dark side of an edge
        int[] e2 = Fx.unsharp(pair, 4, 1, 1f);
        // The dark side starts at 0x64 = 100, so any value below 100 means it was darkened.
        check(((e2[1] >> 16) & 0xff) < 100, "unsharp-darkens-dark-side");

        // 20. redEye: darkens reds inside the eye radius, leaves normal pixels alone
        int[] faceEye = solid(5, 5, 0x80); faceEye[12] = 0xFFC82828; // one red pixel
        float rad = 3f;
        // The corner pixel at (0,0) lies about 2.83 from the eye center (2,2), inside radius 3. So
        // the "leaves-normal" check shows that non-red pixels stay unchanged even inside the
        // radius.
        int[] fixed = Fx.redEye(faceEye, 5, 5, 2f, 2f, rad);
        // The red pixel starts with red 0xC8 = 200.
        check(((fixed[12] >> 16) & 0xff) < 90, "redeye-darkens-red");
        check(fixed[0] == faceEye[0], "redeye-leaves-normal");

        // 21. motionBlur length 1 is identity; blur smears off the line
        int[] strk = new int[100];
        for (int i = 0; i < 100; i++) strk[i] = 0xFF000000;
        for (int x = 0; x < 10; x++) strk[5 * 10 + x] = 0xFFFFFFFF; // white line row 5
        check(Fx.motionBlur(strk, 10, 10, 0, 1)[5 * 10 + 5] == strk[5 * 10 + 5], "motion-length1-identity");
        int[] mb = Fx.motionBlur(strk, 10, 10, 0, 9);   // horizontal blur
        int[] mbv = Fx.motionBlur(strk, 10, 10, 90, 9); // vertical blur
        int atLine = (mb[5 * 10 + 5] >> 16) & 0xff;
        int offAxis = (mbv[5 * 10 + 5] >> 16) & 0xff;
        // Length 9 along the white row keeps that row white. Blurring vertically mixes in eight
        // black rows, which is about 255 / 9 ≈ 28 on red, well under 150.
        check(atLine > 200 && offAxis < 150, "motion-directional");

        // 22. facetKaleido: mix 0 identity; mix 1 changes pixels
        int[] prism = new int[16 * 16]; long rs = 12345;
        // A fixed-seed linear congruential sequence masked to 31 bits keeps the sum non-negative,
        // so rs % 256 is a valid byte. The same noise image appears on every run.
        for (int i = 0; i < prism.length; i++) { rs = (rs * 1103515245 + 12345) & 0x7fffffff;
            // (v * 7) % 256 keeps blue within one byte.
            int v = (int) (rs % 256); prism[i] = 0xFF000000 | (v << 16) | ((255 - v) << 8) | ((v * 7) % 256); }
        check(Fx.facetKaleido(prism, 16, 16, 10, 0f)[100] == prism[100], "prism-mix0-identity");
        int[] k = Fx.facetKaleido(prism, 16, 16, 10, 1f);
        int diff = 0; for (int i = 0; i < prism.length; i++) if (k[i] != prism[i]) diff++;
        check(diff > 100, "prism-remaps");

        // 23. applyBrush: dodge lightens, burn darkens, unstamped pixels untouched
        int w = 16, h = 16;
        int[] base16 = solid(w, h, 100);
        float[] bmask = new float[w * h];
        // A radius 5 disc centered at (8,8) does not reach (0,0), about 11.3 away.
        Fx.stampDisc(bmask, w, h, 8, 8, 5f, 1f); // full-strength disc at center
        check(bmask[8 * 16 + 8] > 0.9f && bmask[0] < 0.01f, "stampDisc-shape");
        int[] dodged = Fx.applyBrush(base16, w, h, bmask, 0, 1f);
        int[] burned = Fx.applyBrush(base16, w, h, bmask, 1, 1f);
        // Base gray is 100, so dodge must push above 150 and burn below 60.
        check(((dodged[8 * 16 + 8] >> 16) & 0xff) > 150, "brush-dodge-lightens");
        check(((burned[8 * 16 + 8] >> 16) & 0xff) < 60, "brush-burn-darkens");
        check(dodged[0] == base16[0], "brush-leaves-unpainted");

        // 24. spinArt: speed 0 is identity (no motion); mix 0 is identity
        int[] spinBase = solid(16, 16, 110);
        check(Fx.spinArt(spinBase, 16, 16, 0f, 1f, 1)[77] == spinBase[77], "spin-speed0-identity");
        check(Fx.spinArt(spinBase, 16, 16, 1f, 0f, 1)[77] == spinBase[77], "spin-mix0-identity");

        // 25. spinArt: a bright splat off-center gets remapped
        int[] splat = solid(24, 24, 30);
        int splatX = 20, splatY = 12; // off-center (center is ~12,12) so it actually rotates
        splat[splatY * 24 + splatX] = 0xFFFF0000; // saturated red dot at radius ~8 from center
        int[] spun = Fx.spinArt(splat, 24, 24, 1f, 1f, 1);
        int movedPix = 0; for (int i = 0; i < splat.length; i++) if (spun[i] != splat[i]) movedPix++;
        check(movedPix > 30, "spin-remaps");
        // red is still present at the source position after the spin
        int rAtSrc = (spun[splatY * 24 + splatX] >> 16) & 0xff;
        // The background red is 30. Anything above 35 means some red remains at the dot's original
        // spot.
        check(rAtSrc > 35, "spin-arc-pulls-red-along");
        // direction flips the arc
        int[] spunRev = Fx.spinArt(splat, 24, 24, 1f, 1f, -1);
        int dirDiff = 0; for (int i = 0; i < splat.length; i++) if (spunRev[i] != spun[i]) dirDiff++;
        check(dirDiff > 10, "spin-direction-differs");
        // tiny canvas: must not crash and returns a full-size output
        check(Fx.spinArt(new int[] {0xFF123456}, 1, 1, 1f, 1f, 1).length == 1, "spin-tiny-no-crash");
        // center stays calm
        int[] calm = solid(16, 16, 90);
        int[] calmSpun = Fx.spinArt(calm, 16, 16, 1f, 1f, 1);
        // Pixels (7,7) and (8,7) straddle the center of the 16x16 and must come out bit-identical.
        check(calmSpun[7 * 16 + 7] == calm[7 * 16 + 7] && calmSpun[7 * 16 + 8] == calm[7 * 16 + 8],
            "spin-center-calm");

        // 26. tileShuffle: dims preserved, DETERMINISTIC for (grid,seed), seed actually matters,
        //     and it's a true permutation (sum of pixels preserved).
        int[] tiles = new int[8 * 8]; for (int i = 0; i < tiles.length; i++) tiles[i] = 0xFF000000 | (i * 4);
        // Each blue value i * 4 is at most 252, so every pixel is distinct and fits one byte. An
        // equal color sum then points to a rearrangement rather than new values.
        int[] shA = Fx.tileShuffle(tiles, 8, 8, 2, 42L, false);
        int[] shB = Fx.tileShuffle(tiles, 8, 8, 2, 42L, false);
        int[] shC = Fx.tileShuffle(tiles, 8, 8, 2, 99L, false);
        check(shA.length == 64 && shB.length == 64, "shuffle-dims");
        boolean det = true, seedDiff = false;
        long tileSumIn = 0, tileSumOut = 0;
        for (int i = 0; i < 64; i++) {
            if (shA[i] != shB[i]) det = false;
            if (shA[i] != shC[i]) seedDiff = true;
            // Alpha is masked off so the sums compare color only and stay non-negative.
            tileSumIn += tiles[i] & 0x00FFFFFF; tileSumOut += shA[i] & 0x00FFFFFF;
        }
        check(det && tileSumIn == tileSumOut, "shuffle-deterministic-preserving");
        check(seedDiff, "shuffle-seed-matters");
        // grid 3 / mirror path runs without crashing on a non-multiple canvas
        check(Fx.tileShuffle(tiles, 8, 8, 3, 7L, true).length == 64, "shuffle-3x3-mirror-ok");
        // A 1x1 grid is a single tile, so the output must match the input.
        check(Fx.tileShuffle(tiles, 8, 8, 1, 7L, false)[10] == tiles[10], "shuffle-grid1-identity");

        // 27. paletteRemap: 0 identity; map 1 black/white endpoints; map 2 dark end
        int[] bw2 = new int[] {0xFF000000, 0xFFFFFFFF};
        int[] pal0 = Fx.paletteRemap(bw2, 2, 1, 0);
        check(pal0[0] == bw2[0] && pal0[1] == bw2[1], "palette-0-identity");
        int[] ember = Fx.paletteRemap(bw2, 2, 1, 1);
        // Exact palette endpoint colors are asserted, so changing the palette tables breaks these
        // checks.
        check(ember[0] == 0xFF140B06 && ember[1] == 0xFFFAEBC8, "palette-ember-endpoints");
        check(Fx.paletteRemap(bw2, 2, 1, 2)[0] == 0xFF0A1626, "palette-glacier-dark");

        // 28. hueRotate: 0 identity; 120 maps pure red to green
        int[] red = new int[] {0xFFFF0000};
        check(Fx.hueRotate(red, 1, 1, 0)[0] == red[0], "hue-0-identity");
        int[] rotg = Fx.hueRotate(red, 1, 1, 120);
        // Green must beat red by more than 100, not just edge past it.
        check(((rotg[0] >> 8) & 0xff) > ((rotg[0] >> 16) & 0xff) + 100, "hue-120-red-to-green");

        // 29. posterize: 1 level = identity; 2 levels leaves only pure black/white
        int[] ramp = new int[16]; for (int i = 0; i < 16; i++) { int gg = i * 17; ramp[i] = 0xFF000000 | (gg << 16) | (gg << 8) | gg; }
        check(Fx.posterize(ramp, 16, 1, 1)[7] == ramp[7], "posterize-1-identity");
        int[] post2 = Fx.posterize(ramp, 16, 1, 2);
        boolean binary = true;
        for (int c : post2) { int rr = (c >> 16) & 0xff; if (rr != 0 && rr != 255) binary = false; }
        check(binary, "posterize-2-binary");

        // 30. paintSmooth: 0 identity; flat areas stay flat (stable fixed point)
        int[] flat = solid(16, 16, 100);
        check(Fx.paintSmooth(flat, 16, 16, 0f)[77] == flat[77], "paintsmooth-0-identity");
        // Shift binds tighter than &, so this reads the red channel as (x >> 16) & 0xff without
        // extra parentheses.
        check(near(Fx.paintSmooth(flat, 16, 16, 1f)[77] >> 16 & 0xff, 100, 2), "paintsmooth-flat-stable");

        // 31. canvasGrain: 0 identity; deterministic; actually textures a flat canvas
        check(Fx.canvasGrain(flat, 16, 16, 0f)[77] == flat[77], "grain-0-identity");
        int[] g1 = Fx.canvasGrain(flat, 16, 16, 0.5f);
        int[] g2 = Fx.canvasGrain(flat, 16, 16, 0.5f);
        boolean detG = true; int moved = 0;
        for (int i = 0; i < 256; i++) { if (g1[i] != g2[i]) detG = false; if (g1[i] != flat[i]) moved++; }
        check(detG && moved > 100, "grain-deterministic-textured");

        // 32. vignette: 0 identity; corners darker than center
        check(Fx.vignette(flat, 16, 16, 0f)[77] == flat[77], "vignette-0-identity");
        int[] vig = Fx.vignette(flat, 16, 16, 1f);
        int corner = (vig[0] >> 16) & 0xff;
        int center = (vig[7 * 16 + 7] >> 16) & 0xff;
        // The center must stay within 3 of the original 100 while the corner drops at least 10
        // below it.
        check(corner < center - 10 && near(center, 100, 3), "vignette-corners-darker");

        // 33. cropToAspect: square of a 200x100 is 100x100
        int[] wide = solid(200, 100, 50);
        Fx.ArtifyResult sq = Fx.cropToAspect(wide, 200, 100, 1f, false);
        // On 200x100 a square crop keeps the full height of 100.
        check(sq.w == 100 && sq.h == 100 && sq.px.length == 100 * 100, "crop-square-dims");
        // aspect<=0: identity
        Fx.ArtifyResult idc = Fx.cropToAspect(wide, 200, 100, 0f, false);
        check(idc.w == 200 && idc.h == 100, "crop-free-identity");
        // golden crop picks the region holding the bright patch
        int[] hot2 = solid(120, 80, 20);
        for (int y = 50; y < 70; y++) for (int x = 90; x < 110; x++) hot2[y * 120 + x] = 0xFFFFFFFF;
        // On a 120x80 image a square crop is 80x80. The white patch holds 20 * 20 = 400 pixels,
        // and more than 100 of them must survive.
        Fx.ArtifyResult gold = Fx.cropToAspect(hot2, 120, 80, 1f, true);
        int hotCount = 0; for (int c : gold.px) if (((c >> 16) & 0xff) > 200) hotCount++;
        check(gold.w == 80 && gold.h == 80 && hotCount > 100, "golden-crop-finds-interest");

        // 34. artify chain: dims follow the aspect crop
        Fx.ArtifyResult big = Fx.artify(wide, 200, 100, 2, 7L, true, 3, 30, 4, 16f / 9f, true, true, 0.7f, 0.3f, 0.4f);
        // A 16:9 crop of 200x100 keeps the full height, and 100 * 16 / 9 = 177.8 gives the
        // expected width of 178. This requires rounding, not truncation.
        check(big.w == 178 && big.h == 100 && big.px.length == big.w * big.h, "artify-chain-dims");
        // identity artify (interp 1, no effects) is the source pixels
        Fx.ArtifyResult neutral = Fx.artify(wide, 200, 100, 1, 0L, false, 0, 0, 0, 0f, false, false, 0f, 0f, 0f);
        // Index 5000 is row 25, column 0 of the 200-wide image.
        check(neutral.px[5000] == wide[5000], "artify-neutral-identity");

        // 36. tracers: rim ink — prominence 0 or transparency 0 leaves pixels untouched
        int[] tSolid = solid(48, 48, 160);
        int[] t0 = Fx.tracers(tSolid, 48, 48, 8, 120, 0f, 1f, 1.6f, 0, 0f);
        check(t0[100] == tSolid[100] && t0[2000] == tSolid[2000], "tracers-zero-prominence-identity");
        check(Fx.tracers(tSolid, 48, 48, 8, 120, 0.8f, 0f, 1.6f, 0, 0f)[100] == tSolid[100],
                "tracers-zero-transparency-identity");

        // synthetic subject: bright disc fading to opaque black
        int tw = 64, th = 64;
        int[] tDisc = new int[tw * th];
        for (int y = 0; y < th; y++) for (int x = 0; x < tw; x++) {
            double d = Math.hypot(x - 32, y - 32);
            // Brightness falls by 9 per pixel of distance and reaches 0 at about 28.3, so the
            // corners are opaque black.
            int v = (int) Math.max(0, 255 - d * 9);
            tDisc[y * tw + x] = 0xFF000000 | (v << 16) | (v << 8) | v;
        }
        int[] tOut = Fx.tracers(tDisc, tw, th, 8, 120, 0.8f, 1f, 1.6f, 0, 0f);
        long darkIn = 0, darkOut = 0;
        for (int i = 0; i < tw * th; i++) { darkIn += (tDisc[i] >> 16) & 0xff; darkOut += (tOut[i] >> 16) & 0xff; }
        // black ink: total subject brightness drops
        check(darkOut < darkIn, "tracers-black-ink-darkens");
        // dims preserved
        check(tOut.length == tw * th, "tracers-dims");
        // white ink brightens instead
        int[] tWhite = Fx.tracers(tDisc, tw, th, 8, 120, 0.8f, 1f, 1.6f, 1, 0f);
        long lightOut = 0;
        for (int i = 0; i < tw * th; i++) lightOut += (tWhite[i] >> 16) & 0xff;
        check(lightOut > darkIn, "tracers-white-ink-brightens");
        // deterministic
        int[] tAgain = Fx.tracers(tDisc, tw, th, 8, 120, 0.8f, 1f, 1.6f, 0, 0f);
        boolean same = true;
        for (int i = 0; i < tw * th; i++) if (tOut[i] != tAgain[i]) same = false;
        check(same, "tracers-deterministic");
        // hue ink with a 240 shift comes out bluer than red
        int[] tHue = Fx.tracers(tDisc, tw, th, 8, 120, 0.9f, 1f, 2.5f, 3, 240f);
        long rSum = 0, bSum = 0;
        for (int i = 0; i < tw * th; i++) { rSum += (tHue[i] >> 16) & 0xff; bSum += tHue[i] & 0xff; }
        check(bSum > rSum, "tracers-hue-ink-colors");
        // tiny canvas edge case still fine
        check(Fx.tracers(new int[] {0xFF804020}, 1, 1, 8, 120, 0.8f, 1f, 1.6f, 0, 0f).length == 1,
                "tracers-tiny-no-crash");

        System.out.println(failed == 0 ? "ALL TESTS PASSED" : failed + " FAILURES");
        // A nonzero exit status lets scripts detect failures without parsing the output.
        if (failed > 0) System.exit(1);
    }

    static void symbolTests() {
        int w = 48, h = 48;
        int[] canvas = new int[w * h];
        for (int i = 0; i < canvas.length; i++) canvas[i] = 0xFF404040;
        float[] mask = new float[w * h]; java.util.Arrays.fill(mask, 1f);
        int[] kinds = {0, 1, 2, 3, 4, 5, 6};
        for (int kind : kinds) {
            int[] out = Fx.applySymbols(canvas, w, h, mask, kind, 1f, 1f, 16f);
            int changed = 0; for (int i = 0; i < out.length; i++) if (out[i] != canvas[i]) changed++;
            check(changed > 200, "symbols-kind" + kind + "-draws");
            // the same inputs draw the same output
            int[] out2 = Fx.applySymbols(canvas, w, h, mask, kind, 1f, 1f, 16f);
            boolean same = true; for (int i = 0; i < out.length; i++) if (out[i] != out2[i]) same = false;
            check(same, "symbols-kind" + kind + "-deterministic");
            // fade 0 is identity
            check(Fx.applySymbols(canvas, w, h, mask, kind, 0f, 1f, 16f)[100] == canvas[100],
                "symbols-kind" + kind + "-fade0-identity");
        }
        // buildSymbol returns real geometry for every kind
        for (int kind : kinds) {
            Fx.Symbol s = Fx.buildSymbol(kind, 0);
            // Every kind must yield at least one segment, circle or dot.
            int total = s.seg.length + s.circ.length + s.dot.length;
            check(total > 0, "symbols-kind" + kind + "-has-geometry");
        }
    }

    /** A mask covering only the center pixel of a 5x5 image. */
    static float[] centerMask(int[] px) {
        float[] m = new float[px.length];
        m[12] = 1f; // only the center pixel
        return m;
    }
}
