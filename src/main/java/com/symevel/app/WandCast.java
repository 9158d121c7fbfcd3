package com.symevel.app;

import java.util.Random;

/**
 * Runes to artwork. A cast of one to three runes resolves to a three-layer recipe:
 *
 * <pre>
 *   MOTIF        the first rune picks the drawing on a 256 x 256 tile
 *   ARRANGEMENT  the second rune sets how that tile is placed: radial, spiral, burst...
 *   FINISH       the third rune picks the palette: ink, ember, glacier...
 * </pre>
 *
 * The seed is derived from the whole ordered cast, so the same runes in a different
 * order give a different piece, and every cast renders deterministically.
 */
public class WandCast {

    public static final int CAST_SIZE = 1080;
    public static final int NONE = -1;

    public static final int RUNE_COUNT = 8;
    public static final int MAX_CAST = 3;

    /**
     * These values select cases in motifTile and must match the order of RUNE_NAMES.
     */
    public static final int LINE = 0, SPIRAL = 1, STAR = 2, WAVE = 3,
            DOT = 4, CRESCENT = 5, CROSS = 6, WEB = 7;

    public static final String[] RUNE_NAMES = {
            "Line", "Spiral", "Star", "Wave", "Dot", "Crescent", "Cross", "Web"};

    public static final String[] MOTIF_NAMES = {
            "Threads", "Spiral web", "Starburst", "Wave bands",
            "Dot scatter", "Crescent bowl", "Cross-hatch", "Orb web"};

    public static final String[] ARRANGEMENT_NAMES = {
            "Radial", "Spiral", "Burst", "Flow", "Scatter", "Cup", "Lattice", "Rings"};

    public static final String[] FINISH_NAMES = {
            "Ink", "Ember", "Glacier", "Acid", "Noir", "Sepia", "Moss", "Dusk"};

    // Palettes: {paper, primary, accent}. Paper is the canvas base fill.
    // Row 0 is used when the cast has no finish rune; row n + 1 belongs to finish n.
    static final int[][] PALETTES = {
            {-659747, -13950696, -7710165},   // no finish
            {-856087, -15066598, -12303292},  // Ink
            {-3104, -5029862, -2061794},      // Ember
            {-1379080, -14787974, -8406831},  // Glacier
            {-15723248, -3738302, -12659003}, // Acid
            {-328969, -15658735, -8947849},   // Noir
            {-1055800, -10864102, -6653366},  // Sepia
            {-1183518, -12953046, -8742326},  // Moss
            {-14410189, -3557136, -8754504},  // Dusk
    };

    /** The resolved recipe a cast maps to. */
    public static class Recipe {
        public final int motif;       // 0..7
        public final int arrangement; // placement of the tile, NONE for centered
        public final int finish;      // palette, NONE for paper
        public final long seed;       // seeds the random motif and placement variance

        public Recipe(int motif, int arrangement, int finish, long seed) {
            this.motif = motif;
            this.arrangement = arrangement;
            this.finish = finish;
            this.seed = seed;
        }

        public String describe() {
            // Only NONE is treated as missing. Any other value indexes the name arrays directly.
            return MOTIF_NAMES[motif] + " · "
                    + (arrangement == NONE ? "Centered" : ARRANGEMENT_NAMES[arrangement]) + " · "
                    + (finish == NONE ? "Paper" : FINISH_NAMES[finish]);
        }
    }

    /** Map a rune cast (1..3 runes, order-significant) to a deterministic recipe. */
    public static Recipe recipeFor(int[] runes) {
        // A null array, an empty array or more than MAX_CAST runes is rejected before any rune is
        // read.
        if (runes == null || runes.length < 1 || runes.length > MAX_CAST) {
            throw new IllegalArgumentException("cast holds 1-" + MAX_CAST + " runes");
        }
        for (int r : runes) {
            if (r < 0 || r >= RUNE_COUNT) {
                throw new IllegalArgumentException("unknown rune " + r);
            }
        }
        // The rune index is reused directly as the motif, arrangement and finish index, so all
        // name arrays and PALETTES rows must follow RUNE_COUNT order.
        int motif = runes[0];
        int arrangement = runes.length > 1 ? runes[1] : NONE;
        int finish = runes.length > 2 ? runes[2] : NONE;
        long seed = 0;
        for (int r : runes) {
            // Adding one makes rune 0 count. Without it, {0} and {0, 0} would both seed 0. With
            // it, {0} gives 1, {0, 0} gives 32, {0, 1} gives 33 and {1, 0} gives 63, so order
            // matters. Three runes give at most 8 * 961 + 8 * 31 + 8 = 7944, which cannot
            // overflow.
            seed = seed * 31L + (r + 1);
        }
        return new Recipe(motif, arrangement, finish, seed);
    }

    /** A uniformly random cast, 1..3 runes deep. */
    public static int[] randomCast(Random random) {
        // The depth is uniform over 1..3, then each rune is uniform over all RUNE_COUNT runes.
        // Repeats are allowed.
        int depth = 1 + random.nextInt(MAX_CAST);
        int[] runes = new int[depth];
        for (int i = 0; i < depth; i++) {
            runes[i] = random.nextInt(RUNE_COUNT);
        }
        return runes;
    }

    /** Display names of a cast, e.g. "Spiral · Web". */
    public static String castNames(int[] runes) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < runes.length; i++) {
            if (i > 0) sb.append(" · ");
            // Runes are not checked here, so an out-of-range rune throws
            // ArrayIndexOutOfBoundsException. An empty cast gives "".
            sb.append(RUNE_NAMES[runes[i]]);
        }
        return sb.toString();
    }

    // ---- Tile symmetry transforms ------------------------------------------

    public static int[] rotate90(int[] src, int w, int h) {
        // w x h -> h x w, clockwise; result has width h.
        int[] dst = new int[src.length];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // Source (x, y) goes to row x, column h - 1 - y of a result h wide. With w = 3 and
                // h = 2, source (0, 0) lands at index 1, the top-right. src must hold exactly w *
                // h pixels.
                dst[x * h + (h - 1 - y)] = src[y * w + x];
            }
        }
        return dst;
    }

    public static int[] flipH(int[] src, int w, int h) {
        int[] dst = new int[src.length];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                dst[y * w + (w - 1 - x)] = src[y * w + x];
            }
        }
        return dst;
    }

    public static int[] flipV(int[] src, int w, int h) {
        int[] dst = new int[src.length];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                dst[(h - 1 - y) * w + x] = src[y * w + x];
            }
        }
        return dst;
    }

    /**
     * Render a cast of {@code w} x {@code h} ARGB pixels. Deterministic: the same
     * size and recipe always produce the same pixels.
     */
    public static int[] render(int w, int h, Recipe recipe) {
        // Finish n uses row n + 1, because row 0 belongs to casts with no finish rune (NONE).
        int[] pal = PALETTES[recipe.finish == NONE ? 0 : recipe.finish + 1];
        // A zero width or height gives an empty pixel array.
        int[] pixels = new int[w * h];
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = pal[0]; // paper
        }

        // One Random feeds the motif first and then the placement. A motif that changes how many
        // values it draws also moves every Scatter placement drawn after it.
        Random rnd = new Random(recipe.seed);
        int[] tile = motifTile(recipe.motif, pal, rnd);
        stampArrangement(pixels, w, h, tile, recipe.arrangement, rnd);
        return pixels;
    }

    /**
     * Draw a motif onto a 256 x 256 tile; transparent (0) pixels are left where
     * nothing is drawn. The seeded random varies some motifs.
     */
    static int[] motifTile(int motif, int[] pal, Random rnd) {
        // The tile is square. stampArrangement assumes this same size.
        int t = 256;
        int[] tile = new int[t * t];
        int c1 = pal[1];
        int c2 = pal[2];

        switch (motif) {
            case LINE -> { // waving threads
                for (int k = 0; k < 5; k++) {
                    double phase = rnd.nextDouble() * Math.PI * 2;
                    double amp = 12 + rnd.nextDouble() * 22;
                    int y0 = 30 + k * 40;
                    int col = (k % 2 == 0) ? c1 : c2;
                    for (int x = 0; x < t; x++) {
                        // y0 reaches at most 190 and amp at most 34, so threads span about
                        // -4..224. The few pixels above the top are clipped.
                        int y = y0 + (int) Math.round(Math.sin(x / 34.0 + phase) * amp);
                        plotDisc(tile, t, t, x, y, 2, col);
                    }
                }
            }
            case SPIRAL -> { // outward spiral
                int cx = t / 2, cy = t / 2;
                int steps = 220;
                double prevX = cx, prevY = cy;
                for (int i = 1; i <= steps; i++) {
                    double a = i * 3.0 * 2 * Math.PI / steps;
                    // The radius grows from about 8.5 to 116 over three full turns. With the 2 px
                    // pen, the spiral stays inside the 128 px half-tile.
                    double r = 8 + (i * 108.0) / steps;
                    double x = cx + Math.cos(a) * r;
                    double y = cy + Math.sin(a) * r;
                    drawLine(tile, t, t, (int) prevX, (int) prevY, (int) x, (int) y, 2, c1);
                    prevX = x;
                    prevY = y;
                }
                plotDisc(tile, t, t, cx, cy, 4, c2);
            }
            case STAR -> { // radiating spokes with sparkles
                int cx = t / 2, cy = t / 2;
                for (int k = 0; k < 12; k++) {
                    double a = k * Math.PI / 6.0;
                    int r = 118;
                    int x = (int) (cx + Math.cos(a) * r);
                    int y = (int) (cy + Math.sin(a) * r);
                    drawLine(tile, t, t, cx, cy, x, y, 2, c1);
                    plotSparkle(tile, t, t, x, y, 10, c2);
                }
                plotDisc(tile, t, t, cx, cy, 5, c2);
            }
            case WAVE -> { // horizontal wave bands
                for (int k = 0; k < 6; k++) {
                    double phase = k * 0.9;
                    double amp = 14 + (k % 3) * 6;
                    int y0 = 22 + k * 38;
                    int col = (k % 2 == 0) ? c1 : c2;
                    for (int x = 0; x < t; x++) {
                        int y = y0 + (int) Math.round(Math.sin(x / 26.0 + phase) * amp);
                        plotDisc(tile, t, t, x, y, 2, col);
                    }
                }
            }
            case DOT -> { // seeded scatter
                for (int i = 0; i < 90; i++) {
                    // Centres fall in 14..241 and radii are at most 7, so dots never touch the
                    // tile edge.
                    int x = 14 + rnd.nextInt(t - 28);
                    int y = 14 + rnd.nextInt(t - 28);
                    int r = 2 + rnd.nextInt(6);
                    plotDisc(tile, t, t, x, y, r, (rnd.nextBoolean()) ? c1 : c2);
                }
            }
            case CRESCENT -> { // crescent bowls
                int cx = t / 2;
                for (int k = 0; k < 3; k++) {
                    double r = 34 + k * 30;
                    arc(tile, t, t, cx, 108 + k * 14, r, -30.0, 210.0, 2, c1);
                    arc(tile, t, t, cx, 108 + k * 14, r, -30.0, 210.0, 1, c2);
                }
            }
            case CROSS -> { // lattice
                // Starting at -256 lets the 45-degree diagonals also cover the left and right
                // corners of the tile. Parts outside the tile are clipped. With a step of 26, that
                // makes 20 lines per direction.
                for (int x = -256; x <= 256; x += 26) {
                    drawLine(tile, t, t, x, 0, x + 256, 256, 2, c1);
                    drawLine(tile, t, t, x + 256, 0, x, 256, 2, c2);
                }
            }
            default -> { // orb web
                int cx = t / 2, cy = t / 2;
                for (int k = 0; k < 10; k++) {
                    double a = k * Math.PI * 2 / 10;
                    int x = (int) (cx + Math.cos(a) * 118);
                    int y = (int) (cy + Math.sin(a) * 118);
                    drawLine(tile, t, t, cx, cy, x, y, 2, c1);
                }
                for (int r = 1; r <= 4; r++) {
                    circle(tile, t, t, cx, cy, r * 28, 2, c1);
                }
                for (int k = 0; k < 12; k++) {
                    double a = rnd.nextDouble() * Math.PI * 2;
                    // The radius is one of 28, 56, 84 or 112, which are the ring radii drawn
                    // above, so every dew disc sits on a ring.
                    double r = 28 + rnd.nextInt(4) * 28;
                    plotDisc(tile, t, t, (int) (cx + Math.cos(a) * r),
                            (int) (cy + Math.sin(a) * r), 3, c2);
                }
                plotDisc(tile, t, t, cx, cy, 3, c2);
            }
        }
        return tile;
    }

    /** Stamp the 256 x 256 tile across the canvas according to the arrangement. */
    static void stampArrangement(int[] pixels, int w, int h, int[] tile,
            int arrangement, Random rnd) {
        // This must equal the tile size built in motifTile.
        int ts = 256;
        int cx = w / 2, cy = h / 2;
        switch (arrangement) {
            case 0 -> { // radial
                for (int k = 0; k < 8; k++) {
                    double a = k * Math.PI / 4;
                    // 0.28 of the shorter side is about 302 px on a 1080 canvas.
                    int sx = (int) (cx + Math.cos(a) * Math.min(w, h) * 0.28);
                    int sy = (int) (cy + Math.sin(a) * Math.min(w, h) * 0.28);
                    stamp(pixels, w, h, tile, ts, sx, sy, 0.95f, (float) Math.toDegrees(a));
                }
            }
            case 1 -> { // spiral
                for (int k = 0; k < 7; k++) {
                    double a = k * 0.9;
                    // The radius grows from 70 to 382 px while the scale shrinks from 1.0 to 0.58,
                    // so outer tiles get smaller.
                    double r = 70 + k * 52;
                    int sx = (int) (cx + Math.cos(a) * r);
                    int sy = (int) (cy + Math.sin(a) * r);
                    stamp(pixels, w, h, tile, ts, sx, sy, 1.0f - k * 0.07f,
                            (float) Math.toDegrees(a));
                }
            }
            case 2 -> { // burst
                for (int k = 0; k < 12; k++) {
                    double a = k * Math.PI / 6;
                    int sx = (int) (cx + Math.cos(a) * Math.min(w, h) * 0.33);
                    int sy = (int) (cy + Math.sin(a) * Math.min(w, h) * 0.33);
                    stamp(pixels, w, h, tile, ts, sx, sy, 0.8f, (float) Math.toDegrees(a));
                }
            }
            case 3 -> { // flow
                for (int k = 0; k < 6; k++) {
                    int sx = (int) (w * (0.12 + 0.15 * k));
                    int sy = (int) (cy + Math.sin(k * 1.1) * h * 0.22);
                    stamp(pixels, w, h, tile, ts, sx, sy, 0.9f, (k % 2 == 0) ? 0 : 180);
                }
            }
            case 4 -> { // scatter
                for (int i = 0; i < 14; i++) {
                    // Math.max(1, ...) keeps the nextInt bound positive on canvases 20 px or
                    // smaller, since nextInt throws for a bound of 0 or less. Otherwise centres
                    // fall in 10..w-11.
                    int sx = 10 + rnd.nextInt(Math.max(1, w - 20));
                    int sy = 10 + rnd.nextInt(Math.max(1, h - 20));
                    stamp(pixels, w, h, tile, ts, sx, sy, 0.5f + rnd.nextFloat() * 0.6f,
                            rnd.nextFloat() * 360);
                }
            }
            case 5 -> { // cup
                for (int k = 0; k < 7; k++) {
                    // The angles run from 0.2π to 0.8π. Their sines are positive, and y grows
                    // downward, so the seven tiles form a bowl below the centre.
                    double a = Math.PI * (0.2 + 0.1 * k);
                    int sx = (int) (cx + Math.cos(a) * Math.min(w, h) * 0.34);
                    int sy = (int) (cy + Math.sin(a) * Math.min(w, h) * 0.30);
                    stamp(pixels, w, h, tile, ts, sx, sy, 0.9f, 0);
                }
            }
            case 6 -> { // lattice
                for (int iy = 0; iy < 3; iy++) {
                    for (int ix = 0; ix < 3; ix++) {
                        stamp(pixels, w, h, tile, ts,
                                (int) (w * (0.2 + ix * 0.3)), (int) (h * (0.2 + iy * 0.3)),
                                0.85f, ((ix + iy) % 2 == 0) ? 0 : 90);
                    }
                }
            }
            case 7 -> { // rings
                int[] counts = {4, 8, 12};
                for (int ring = 0; ring < 3; ring++) {
                    for (int k = 0; k < counts[ring]; k++) {
                        double a = k * 2 * Math.PI / counts[ring];
                        // Ring radii are 0.14, 0.27 and 0.40 of the shorter side. On a 1080 canvas
                        // that is about 151, 291 and 432 px.
                        double r = Math.min(w, h) * (0.14 + ring * 0.13);
                        int sx = (int) (cx + Math.cos(a) * r);
                        int sy = (int) (cy + Math.sin(a) * r);
                        stamp(pixels, w, h, tile, ts, sx, sy, 0.8f,
                                (float) Math.toDegrees(a) + 90);
                    }
                }
            }
            // Arrangement NONE (no second rune) lands here: one tile at scale 3.2, about 819 px
            // wide.
            default -> stamp(pixels, w, h, tile, ts, cx, cy, 3.2f, 0); // centered
        }
    }

    // ---- Drawing primitives -------------------------------------------------

    static void setPx(int[] px, int w, int h, int x, int y, int c) {
        // Clipping here lets every primitive take coordinates off the tile or canvas, which the
        // lattice and spoke motifs rely on.
        if (x < 0 || y < 0 || x >= w || y >= h) {
            return;
        }
        px[y * w + x] = c;
    }

    static void plotDisc(int[] px, int w, int h, int cx, int cy, int r, int c) {
        for (int y = cy - r; y <= cy + r; y++) {
            for (int x = cx - r; x <= cx + r; x++) {
                if ((x - cx) * (x - cx) + (y - cy) * (y - cy) <= r * r) {
                    setPx(px, w, h, x, y, c);
                }
            }
        }
    }

    static void drawLine(int[] px, int w, int h, int x0, int y0, int x1, int y1, int thickness, int c) {
        int dx = Math.abs(x1 - x0), sx = x0 < x1 ? 1 : -1;
        int dy = -Math.abs(y1 - y0), sy = y0 < y1 ? 1 : -1;
        int err = dx + dy;
        while (true) {
            // A thickness of 2 gives radius 2 discs and a thickness of 1 gives radius 1.
            plotDisc(px, w, h, x0, y0, thickness / 2 + 1, c);
            if (x0 == x1 && y0 == y1) {
                break;
            }
            // This is the all-octant integer Bresenham step. The loop ends only at the exact
            // endpoint, so both ends are always drawn.
            int e2 = 2 * err;
            if (e2 >= dy) {
                err += dy;
                x0 += sx;
            }
            if (e2 <= dx) {
                err += dx;
                y0 += sy;
            }
        }
    }

    static void circle(int[] px, int w, int h, int cx, int cy, int r, int t, int c) {
        for (int a = 0; a < 360; a += 2) {
            double rad = Math.toRadians(a);
            int x = (int) (cx + Math.cos(rad) * r);
            int y = (int) (cy + Math.sin(rad) * r);
            plotDisc(px, w, h, x, y, t / 2 + 1, c);
        }
    }

    static void arc(int[] px, int w, int h, double cx, double cy, double r,
            double a0, double a1, int t, int c) {
        double px0 = cx + Math.cos(Math.toRadians(a0)) * r;
        double py0 = cy + Math.sin(Math.toRadians(a0)) * r;
        // The arc is built from 4-degree chords. Any remainder of (a1 - a0) that is not a multiple
        // of 4 is not drawn. The crescents span -30..210, which is 60 whole chords.
        for (double a = a0 + 4; a <= a1; a += 4) {
            double x1 = cx + Math.cos(Math.toRadians(a)) * r;
            double y1 = cy + Math.sin(Math.toRadians(a)) * r;
            drawLine(px, w, h, (int) px0, (int) py0, (int) x1, (int) y1, t, c);
            px0 = x1;
            py0 = y1;
        }
    }

    static void plotSparkle(int[] px, int w, int h, int cx, int cy, int r, int c) {
        drawLine(px, w, h, cx, cy - r, cx, cy + r, 1, c);
        drawLine(px, w, h, cx - r, cy, cx + r, cy, 1, c);
        drawLine(px, w, h, cx - r / 2, cy - r / 2, cx + r / 2, cy + r / 2, 1, c);
        drawLine(px, w, h, cx + r / 2, cy - r / 2, cx - r / 2, cy + r / 2, 1, c);
    }

    /**
     * Stamp a ts x ts tile onto the target at a position, rotated and scaled,
     * using inverse mapping with nearest-neighbour sampling around the centre of
     * the tile. Transparent (0) tile pixels are skipped.
     */
    static void stamp(int[] px, int w, int h, int[] tile, int ts,
            int cx, int cy, float scale, float rotationDeg) {
        double a = Math.toRadians(rotationDeg);
        double cosA = Math.cos(a), sinA = Math.sin(a);
        // The search box is an axis-aligned square ts * scale wide. At the centered scale of 3.2,
        // half is 409.6, so roughly 820 px are scanned on each axis.
        double half = ts * scale / 2.0;
        int minX = (int) Math.floor(cx - half), maxX = (int) Math.ceil(cx + half);
        int minY = (int) Math.floor(cy - half), maxY = (int) Math.ceil(cy + half);
        for (int y = Math.max(0, minY); y <= Math.min(h - 1, maxY); y++) {
            for (int x = Math.max(0, minX); x <= Math.min(w - 1, maxX); x++) {
                // Inverse-map the canvas pixel into tile space (tile centred).
                double rx = (x - cx) / scale;
                double ry = (y - cy) / scale;
                // This applies the inverse rotation to the canvas offset and then shifts it by
                // half a tile. The canvas pixel at (cx, cy) therefore samples the tile centre
                // (128, 128).
                double sourceX = rx * cosA + ry * sinA + ts / 2.0;
                double sourceY = -rx * sinA + ry * cosA + ts / 2.0;
                int tx = (int) Math.round(sourceX);
                int ty = (int) Math.round(sourceY);
                if (tx < 0 || ty < 0 || tx >= ts || ty >= ts) {
                    continue;
                }
                int argb = tile[ty * ts + tx];
                // Zero is the transparency marker, so a tile colour of exactly 0 would never be
                // stamped. Every palette entry is negative (opaque ARGB), so no drawn pixel is 0.
                if (argb != 0) {
                    px[y * w + x] = argb;
                }
            }
        }
    }
}
