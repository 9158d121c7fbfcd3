/*
 * Keeps a painting as flat per-pixel layers (color, paint thickness, metal amount, finish id,
 * paper grain and a paint mask), changes them one brush dab at a time, and shades them into packed
 * ARGB pixels. A Doc pairs one Canvas with the ordered strokes applied to it. addStroke records a
 * stroke and paints it. Undo drops strokes from the end, resets the canvas to its base colors and
 * repaints the rest in order, and each stroke reseeds its own Random, so a replay gives the same
 * jitter and spray. paintStroke spaces dabs along the points and stamp picks the dab routine by
 * tool mode. renderRegion, with the rectangle from dirtyRect, turns the layers back into pixels.
 */
package com.symevel.app;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public final class PaintEngine {

    private PaintEngine() {}

    /**
     * All arrays are row-major: per-pixel fields use i = y * w + x, and rgb and base use i * 3
     * plus 0, 1 or 2 for red, green and blue. base holds the starting colors that reset, erase and
     * fade go back toward. No method here writes grain after construction. mask scales how much a
     * pixel accepts, 1 fully open and 0 closed.
     */
    public static final class Canvas {
        public final int w, h;
        public final float[] rgb, thick, metal, grain, mask;
        public final int[] fin;
        public final float[] base;
        public final int grainFamily;
        public final int grainVar;
        public final long seed;

        /**
         * base and grain are kept as given, not copied. The closing reset fills rgb from base and
         * sets every other layer to its empty state.
         */
        Canvas(int w, int h, float[] base, float[] grain, int grainFamily, int grainVar, long seed) {
            this.w = w;
            this.h = h;
            this.rgb = new float[w * 3 * h];
            int n = w * h;
            this.thick = new float[n];
            this.metal = new float[n];
            this.fin = new int[n];
            this.grain = grain;
            this.mask = new float[n];
            this.base = base;
            this.grainFamily = grainFamily;
            this.grainVar = grainVar;
            this.seed = seed;
            reset();
        }

        public void reset() {
            // Copies base.length values, which is w * 3 * h for canvases built by create and
            // createOnPhoto.
            System.arraycopy(base, 0, rgb, 0, base.length);
            for (int i = 0; i < w * h; i++) {
                // Setting mask to 1 here means a reset also removes any masking or tape.
                thick[i] = 0f; metal[i] = 0f; fin[i] = Finish.NONE; mask[i] = 1f;
            }
        }

        public void clearMask() {
            for (int i = 0; i < w * h; i++) mask[i] = 1f;
        }

        /**
         * Open pixels become closed and the reverse; a pixel at 0.3 becomes 0.7.
         */
        public void invertMask() {
            for (int i = 0; i < w * h; i++) mask[i] = 1f - mask[i];
        }
    }

    /**
     * Stores brush.copy() instead of the caller's brush. The caller adds points to pts after
     * construction, and paintStroke reads them in list order.
     */
    public static final class Stroke {
        public final Brush brush;
        public final float[] color = new float[3];
        public final float pressure;
        public final long seed;
        /**
         * Each entry holds x at index 0 and y at index 1.
         */
        public final List<float[]> pts = new ArrayList<>(); 

        public Stroke(Brush brush, float r, float g, float b, float pressure, long seed) {
            this.brush = brush.copy();
            color[0] = r; color[1] = g; color[2] = b;
            this.pressure = pressure; this.seed = seed;
        }
    }

    public static final class Doc {
        public final Canvas canvas;
        public final List<Stroke> strokes = new ArrayList<>();
        Doc(Canvas c) { this.canvas = c; }
    }

    public static Doc create(int w, int h, int grainFamily, int grainVar, long seed) {
        // Every pixel of base gets the same paper color.
        float[] col = Grain.paperColor(grainFamily, grainVar);
        float[] base = new float[w * 3 * h];
        for (int i = 0; i < w * h; i++) {
            int j = i * 3; base[j] = col[0]; base[j + 1] = col[1]; base[j + 2] = col[2];
        }
        return new Doc(new Canvas(w, h, base, tiledGrain(w, h, grainFamily, grainVar, seed), grainFamily, grainVar, seed));
    }

    /**
     * photo holds one packed 0xRRGGBB int per pixel in row-major order, and the top byte is
     * ignored. Each channel is scaled to 0..1, so 0xFF8000 becomes 1.0, about 0.502 and 0.
     */
    public static Doc createOnPhoto(int[] photo, int w, int h, int grainFamily, int grainVar, long seed) {
        float[] base = new float[w * 3 * h];
        for (int i = 0; i < w * h; i++) {
            int c = photo[i];
            int j = i * 3;
            base[j] = ((c >> 16) & 0xFF) / 255f;
            base[j + 1] = ((c >> 8) & 0xFF) / 255f;
            base[j + 2] = (c & 0xFF) / 255f;
        }
        return new Doc(new Canvas(w, h, base, tiledGrain(w, h, grainFamily, grainVar, seed), grainFamily, grainVar, seed));
    }

    // Repeats a 256x256 grain tile over the whole canvas.
    static float[] tiledGrain(int w, int h, int fam, int var, long seed) {
        // x % T and y % T wrap the tile, so pixel x = 300 reads tile column 44.
        int T = 256;
        float[] tile = Grain.generate(fam, var, T, seed);
        float[] g = new float[w * h];
        for (int y = 0; y < h; y++) {
            int ty = (y % T) * T;
            for (int x = 0; x < w; x++) g[y * w + x] = tile[ty + (x % T)];
        }
        return g;
    }

    /**
     * DRIP and TAPE are handled before the point walk. Tape uses only the first and last points.
     * All other modes share one Random seeded from the stroke, so replaying the stroke repeats
     * every random choice.
     */
    public static void paintStroke(Doc doc, Stroke st) {
        Canvas c = doc.canvas;
        if (st.brush.toolMode == Brush.DRIP) { dripStroke(doc, st); return; }
        if (st.brush.toolMode == Brush.TAPE && !st.pts.isEmpty()) {
            float[] a = st.pts.get(0);
            float[] b = st.pts.get(st.pts.size() - 1);
            tapeStrip(c, st.brush, a[0], a[1], b[0], b[1]);
            return;
        }
        Random r = new Random(st.seed);
        List<float[]> pts = st.pts;
        if (pts.isEmpty()) return;
        if (pts.size() == 1) {
            float[] pt = pts.get(0);
            stamp(c, st.brush, pt[0], pt[1], st.color, st.pressure, r); 
            return;
        }
        // Gap between dabs, at least one pixel. For example, size 20 and spacing 0.25 give 5 px.
        float step = Math.max(1f, st.brush.size * st.brush.spacing);
        // distance carries over from one segment to the next, which keeps the spacing even across
        // points. With step 5 and a first segment of length 12, dabs fall at 0, 5 and 10, distance
        // ends at 15 - 12 = 3, and the next segment's first dab lands 3 px along it.
        float distance = 0;
        int stamps = 0, i = 0;
        float[] a0 = pts.get(0);
        stamp(c, st.brush, a0[0], a0[1], st.color, st.pressure, r);
        i = 1; float ax = a0[0], ay = a0[1];
        while (i < pts.size()) {
            float[] p = pts.get(i);
            float dx = p[0] - ax, dy = p[1] - ay, seg = (float) Math.hypot(dx, dy);
            while (distance < seg) {
                float t = seg > 0 ? distance / seg : 0f;
                // splatter only stamps every third step
                if (st.brush.toolMode != Brush.SPLATTER || stamps % 3 == 0)
                    stamp(c, st.brush, ax + dx * t, ay + dy * t, st.color, st.pressure, r, dx, dy);
                // Counts skipped positions too, so splatter dabs fall on steps 0, 3, 6 and so on.
                stamps++; 
                distance += step;
            }
            distance -= seg; i++; ax = p[0]; ay = p[1];
        }
    }

    /**
     * The stroke is recorded before painting, so a later undo replays it with the others.
     */
    public static void addStroke(Doc doc, Stroke st) { doc.strokes.add(st); paintStroke(doc, st); }
    public static boolean undoStroke(Doc doc) { return undoStrokes(doc, 1) > 0; }
    /**
     * Removes up to n strokes from the end. If nothing is removed (n of zero or less, or an empty
     * list), it returns 0 and leaves the canvas alone. Otherwise it resets the canvas and repaints
     * every remaining stroke. Calls to clearMask or invertMask are not in the list, so their
     * effect does not survive this replay.
     */
    public static int undoStrokes(Doc doc, int n) {
        int removed = 0;
        while (removed < n && doc.strokes.size() > 0) {
            doc.strokes.remove(doc.strokes.size() - 1); removed++;
        }
        if (removed == 0) return 0;
        doc.canvas.reset();
        for (Stroke s : doc.strokes) paintStroke(doc, s);
        return removed;
    }

    /**
     * Passes a zero direction, which makes smearStamp sample along +x.
     */
    public static void stamp(Canvas c, Brush b, float cx, float cy, float[] color, float pressure, Random r) {
        stamp(c, b, cx, cy, color, pressure, r, 0, 0);
    }

    /**
     * Any mode not listed, DEPOSIT included, goes to depositStamp.
     */
    public static void stamp(Canvas c, Brush b, float cx, float cy, float[] color, float pressure, Random r, float dirX, float dirY) {
        switch (b.toolMode) {
            case Brush.SMEAR: smearStamp(c, b, cx, cy, pressure, r, dirX, dirY); return;
            case Brush.ERASE: eraseStamp(c, b, cx, cy, pressure, r); return;
            case Brush.SPRAY: sprayStamp(c, b, cx, cy, color, pressure, r); return;
            case Brush.SPLATTER: splatterStamp(c, b, cx, cy, color, pressure, r); return;
            case Brush.FADE: fadeStamp(c, b, cx, cy, pressure, r); return;
            case Brush.MASK: maskStamp(c, b, cx, cy, pressure, r); return;
            case Brush.WATERCOLOR: watercolorStamp(c, b, cx, cy, color, pressure, r); return;
            default: depositStamp(c, b, cx, cy, color, pressure, r); return;
        }
    }

    /**
     * Paints an elliptical dab. The center is jittered, the radius shrinks with low pressure, the
     * ellipse is turned by brush.angle and squashed by roundness, and the rim is softened by edge.
     * Sine stripes imitate bristles. The result is alpha-blended into color and metal, added to
     * thickness, and the finish id is overwritten.
     */
    public static void depositStamp(Canvas c, Brush b, float cx, float cy, float[] color, float pressure, Random r) {
        float js = b.jitter * b.size;
        // Moves the center by up to ±jitter * size on each axis.
        cx += (r.nextFloat() - 0.5f) * 2f * js; 
        cy += (r.nextFloat() - 0.5f) * 2f * js;
        // With pressureSize 1 and pressure 0 this is 1 - 0.7 = 0.3, so the dab shrinks to 30% of
        // full radius.
        float press = 1f - b.pressureSize * (1f - pressure) * 0.7f;
        float rad = Math.max(0.75f, b.size * 0.5f * press);
        float ph = (float) Math.toRadians(b.angle);
        float cos = (float) Math.cos(ph), sin = (float) Math.sin(ph);
        int x0 = Math.max(0, (int)(cx - rad)), x1 = Math.min(c.w - 1, (int)(cx + rad + 1f));
        int y0 = Math.max(0, (int)(cy - rad)), y1 = Math.min(c.h - 1, (int)(cy + rad + 1f));
        float phase = r.nextFloat() * 6.2831855f;
        // Stripe frequency per pixel. A dab spans about bristles * 3.2 / 2π, or roughly half as
        // many stripes as bristles.
        float freq = Math.max(1, b.bristles) * 1.6f / Math.max(1f, rad);
        for (int y = y0; y <= y1; y++) {
            for (int x = x0; x <= x1; x++) {
                float ex = (x - cx) / rad, ey = (y - cy) / rad;
                float dx = ex * cos + ey * sin, dy = (-ex * sin + ey * cos) / Math.max(0.15f, b.roundness);
                float d2 = dx * dx + dy * dy; if (d2 > 1f) continue;
                float d = (float) Math.sqrt(d2);
                // coverage is 1 inside radius 1 - edge and falls smoothly to 0 at the rim. For
                // example, edge 0.2 fades between d = 0.8 and 1.
                float coverage = 1f - smoothstep(1f - b.edge, 1f, d); if (coverage <= 0.003f) continue;
                float across = -dx * sin + dy * cos;
                // bris ranges from 1 - bristleStrength up to 1, then is floored at 0.25 below.
                float bris = 1f - b.bristleStrength * 0.5f * ((float) Math.sin(across * rad * freq + phase) + 1f);
                if (bris < 0.25f) bris = 0.25f;
                int i = c.w * y + x;
                float g = c.grain[i];
                // Where grain is low, a larger grainBite lets less paint through.
                float graMod = 1f - b.grainBite * (1f - g);
                float loadMod = 0.3f + 0.7f * b.loading;
                // Example: opacity, flow, coverage, bris, graMod, loading and mask all 1, and
                // pressure 0.5, give 0.725.
                float a = b.opacity * b.flow * coverage * bris * graMod * loadMod * (0.45f + 0.55f * pressure) * c.mask[i];
                if (a > 1f) a = 1f; if (a <= 0.004f) continue;
                float k = 1f - a;
                c.rgb[i * 3] = c.rgb[i * 3] * k + color[0] * a;
                c.rgb[i * 3 + 1] = c.rgb[i * 3 + 1] * k + color[1] * a;
                c.rgb[i * 3 + 2] = c.rgb[i * 3 + 2] * k + color[2] * a;
                // Thickness is added rather than blended, so repeated passes keep building relief.
                c.thick[i] += b.impasto * a * loadMod; 
                c.metal[i] = c.metal[i] * k + b.metallic * a;
                c.fin[i] = b.finish;
            }
        }
    }

    /**
     * When loading is at most 0.05 the dab drags: it pulls color, thickness, metal and finish from
     * a point 0.7 radius behind the motion. Otherwise it blends each pixel toward its 3x3 average.
     * Bounds stop one pixel short of the edges so the 3x3 reads stay in range. The loop reads rgb
     * it has already written in this dab, so rows done earlier feed the samples of later ones.
     */
    public static void smearStamp(Canvas c, Brush b, float cx, float cy, float pressure, Random r, float dirX, float dirY) {
        boolean drag = b.loading <= 0.05f;
        float rad = Math.max(1f, b.size * 0.5f);
        int x0 = Math.max(1, (int)(cx - rad)), x1 = Math.min(c.w - 2, (int)(cx + rad + 1f));
        int y0 = Math.max(1, (int)(cy - rad)), y1 = Math.min(c.h - 2, (int)(cy + rad + 1f));
        // With no direction, the unit vector defaults to (1, 0).
        float dlen = (float)Math.hypot(dirX, dirY), ndx = dlen > 1e-6f ? dirX / dlen : 1f, ndy = dlen > 1e-6f ? dirY / dlen : 0f;
        float[] sample = new float[3];
        for (int y = y0; y <= y1; y++) for (int x = x0; x <= x1; x++) {
            float d = ((float) Math.hypot(x - cx, y - cy)) / rad; if (d > 1f) continue;
            float coverage = 1f - smoothstep(1f - b.edge, 1f, d);
            int i = c.w * y + x;
            float a = b.opacity * coverage * (0.45f + 0.55f * pressure) * c.mask[i]; if (a <= 0.004f) continue;
            float k = 1f - a;
            // sample point behind the stroke direction
            float sx = x - ndx * rad * 0.7f, sy = y - ndy * rad * 0.7f;
            if (drag) {
                float sT = sampleField(c.thick, c.w, c.h, sx, sy);
                float sM = sampleField(c.metal, c.w, c.h, sx, sy);
                sampleRgb(c, sx, sy, sample);
                // Thickness and metal move only 75% of the way that color does. The thickness is
                // then thinned by up to half.
                float ri = 0.75f * a, rk = 1f - ri;
                c.thick[i] = c.thick[i] * rk + sT * ri;
                c.metal[i] = c.metal[i] * rk + sM * ri;
                // The finish is replaced by that of the nearest sampled pixel, whatever the value
                // of a.
                c.fin[i] = sampleFin(c, sx, sy);
                c.thick[i] *= (1f - a * 0.5f * coverage);
                c.rgb[i * 3] = c.rgb[i * 3] * k + sample[0] * a;
                c.rgb[i * 3 + 1] = c.rgb[i * 3 + 1] * k + sample[1] * a;
                c.rgb[i * 3 + 2] = c.rgb[i * 3 + 2] * k + sample[2] * a;
            } else {
                // This blur branch leaves the finish id unchanged.
                float rr = 0, gg = 0, bb = 0, tt = 0, mm = 0;
                for (int ky = -1; ky <= 1; ky++) for (int kx = -1; kx <= 1; kx++) {
                    int n = c.w * (y + ky) + (x + kx);
                    rr += c.rgb[n * 3]; gg += c.rgb[n * 3 + 1]; bb += c.rgb[n * 3 + 2];
                    tt += c.thick[n]; 
                    mm += c.metal[n];
                }
                float cR = rr / 9, cG = gg / 9, cB = bb / 9, cT = tt / 9, cM = mm / 9;
                c.rgb[i * 3] = c.rgb[i * 3] * k + cR * a; c.rgb[i * 3 + 1] = c.rgb[i * 3 + 1] * k + cG * a; c.rgb[i * 3 + 2] = c.rgb[i * 3 + 2] * k + cB * a;
                c.thick[i] = c.thick[i] * k + cT * a; 
                c.metal[i] = c.metal[i] * k + cM * a;
            }
        }
    }

    /**
     * Rounds to the nearest pixel and clamps it inside the canvas.
     */
    static int sampleFin(Canvas c, float sx, float sy) {
        int ix = Math.max(0, Math.min(c.w - 1, (int)(sx + 0.5f)));
        int iy = Math.max(0, Math.min(c.h - 1, (int)(sy + 0.5f)));
        return c.fin[iy * c.w + ix];
    }

    /**
     * Bilinear sample. The 1.001 clamp keeps x0 + 1 and y0 + 1 inside the array. For sx 2.25 and
     * sy 3.5, the four neighbors weigh 0.375, 0.125, 0.375 and 0.125.
     */
    static float sampleField(float[] f, int w, int h, float sx, float sy) {
        sx = Math.max(0, Math.min(w - 1.001f, sx)); sy = Math.max(0, Math.min(h - 1.001f, sy));
        int x0 = (int)sx, y0 = (int)sy; float tx = sx - x0, ty = sy - y0;
        int i = y0 * w + x0;
        return f[i] * (1f - tx) * (1f - ty) + f[i + 1] * tx * (1f - ty) + f[i + w] * (1f - tx) * ty + f[i + w + 1] * tx * ty;
    }

    /**
     * Same bilinear sample on interleaved rgb: +3 reaches the next pixel and +w * 3 the next row.
     * out needs at least three slots.
     */
    static void sampleRgb(Canvas c, float sx, float sy, float[] out) {
        sx = Math.max(0, Math.min(c.w - 1.001f, sx)); sy = Math.max(0, Math.min(c.h - 1.001f, sy));
        int x0 = (int)sx, y0 = (int)sy; float tx = sx - x0, ty = sy - y0;
        int o = (y0 * c.w + x0) * 3;
        for (int k = 0; k < 3; k++) {
            out[k] = c.rgb[o + k] * (1f - tx) * (1f - ty) + c.rgb[o + 3 + k] * tx * (1f - ty) + c.rgb[o + c.w * 3 + k] * (1f - tx) * ty
                    + c.rgb[o + c.w * 3 + 3 + k] * tx * ty;
        }
    }

    /**
     * Blends toward base, so erasing shows the paper or photo again. Thickness and metal decay by
     * up to 95%, which leaves 5% at a = 1. The finish is cleared only where a exceeds 0.5.
     */
    public static void eraseStamp(Canvas c, Brush b, float cx, float cy, float pressure, Random r) {
        float rad = Math.max(1f, b.size * 0.5f);
        int x0 = Math.max(0, (int)(cx - rad)), x1 = Math.min(c.w - 1, (int)(cx + rad + 1f)), y0 = Math.max(0, (int)(cy - rad)), y1 = Math.min(c.h - 1, (int)(cy + rad + 1f));
        for (int y = y0; y <= y1; y++) for (int x = x0; x <= x1; x++) {
            float d = ((float) Math.hypot(x - cx, y - cy)) / rad; 
            if(d > 1f) continue;
            float coverage = 1f - smoothstep(1f - b.edge, 1f, d); 
            int i = c.w * y + x;
            float a = b.opacity * coverage * (0.45f + 0.55f * pressure) * c.mask[i]; 
            if (a <= 0.004f) continue;
            float k = 1f - a;
            c.rgb[i * 3] = c.rgb[i * 3] * k + c.base[i * 3] * a; c.rgb[i * 3 + 1] = c.rgb[i * 3 + 1] * k + c.base[i * 3 + 1] * a; c.rgb[i * 3 + 2] = c.rgb[i * 3 + 2] * k + c.base[i * 3 + 2] * a;
            c.thick[i] *= (1f - 0.95f * a); 
            c.metal[i] *= (1f - 0.95f * a);
            if (a > 0.5f) c.fin[i] = Finish.NONE;
        }
    }

    /**
     * Scatters 60 dots over a disc whose radius is at least 4. The square root of a uniform value
     * spreads them evenly by area. Each dot fades quadratically toward the rim and tints a 3x3
     * patch.
     */
    public static void sprayStamp(Canvas c, Brush b, float cx, float cy, float[] color, float pressure, Random r) {
        float rad = Math.max(4f, b.size * 0.5f); int dots = 60;
        for (int n = 0; n < dots; n++) {
            float ang = r.nextFloat() * 6.2831855f, f = (float) Math.sqrt(r.nextFloat()) * rad, dx = cx + (float) Math.cos(ang) * f, dy = cy + (float) Math.sin(ang) * f;
            int ix = (int) dx, iy = (int) dy; 
            if (ix < 0 || ix >= c.w || iy < 0 || iy >= c.h) continue;
            float fall = 1f - f / rad, dotSize = r.nextFloat() * 1.8f + 0.8f;
            int cIdx = c.w * iy + ix;
            float coreA = b.opacity * 0.16f * fall * fall * (0.45f + 0.55f * pressure) * c.mask[cIdx];
            if (coreA <= 0.004f) continue;
            for (int yy = -1; yy <= 1; yy++) for (int xx = -1; xx <= 1; xx++) {
                int px = ix + xx, py = iy + yy; 
                if (px < 0 || px >= c.w || py < 0 || py >= c.h) continue;
                // dotSize + 1 is between 1.8 and 3.6 and the diagonal is 1.414, so all nine cells
                // are painted, each weighted by 1 - d.
                float d = (float) Math.hypot(xx, yy) / (dotSize + 1f); if (d > 1f) continue;
                int i = c.w * py + px; 
                float a = coreA * (1f - d) * c.mask[i]; 
                float k = 1f - a;
                c.rgb[i * 3] = c.rgb[i * 3] * k + color[0] * a; c.rgb[i * 3 + 1] = c.rgb[i * 3 + 1] * k + color[1] * a; c.rgb[i * 3 + 2] = c.rgb[i * 3 + 2] * k + color[2] * a;
                // Spray builds only 30% as much thickness as deposit does.
                c.thick[i] += b.impasto * a * 0.30f; 
                c.metal[i] = c.metal[i] * k + b.metallic * a;
                c.fin[i] = b.finish;
            }
        }
    }

    /**
     * Throws 26 drops up to 2.4 radii out, with the power 1.6 crowding them toward the center.
     * Drop size starts at 1.2 to 4.4 and shrinks to zero at 2.6 radii. For example, with rad 10
     * and f = 12 it is scaled by about 0.54. Drops under 0.7 are skipped, and a drop center must
     * be at least one pixel inside the canvas.
     */
    public static void splatterStamp(Canvas c, Brush b, float cx, float cy, float[] color, float pressure, Random r) {
        float rad = Math.max(6f, b.size * 0.5f); int drops = 26;
        for (int n = 0; n < drops; n++) {
            float ang = r.nextFloat() * 6.2831855f, f = 2.4f * rad * (float) Math.pow(r.nextFloat(), 1.6), dx = cx + (float) Math.cos(ang) * f, dy = cy + (float) Math.sin(ang) * f;
            int ix = (int) dx, iy = (int) dy; 
            if (ix < 1 || ix >= c.w - 1 || iy < 1 || iy >= c.h - 1) continue;
            float size = r.nextFloat() * 3.2f + 1.2f; size *= (1f - f / (rad * 2.6f)); if (size < 0.7f) continue;
            int splIdx = c.w * iy + ix;
            float coreA = b.opacity * (r.nextFloat() * 0.55f + 0.45f) * (0.45f + 0.55f * pressure) * c.mask[splIdx];
            int R = (int) size;
            for (int yy = -R; yy <= R; yy++) for (int xx = -R; xx <= R; xx++) {
                int px = ix + xx, py = iy + yy; if (px < 0 || px >= c.w || py < 0 || py >= c.h) continue;
                float d = (float) Math.hypot(xx, yy) / size; if (d > 1f) continue;
                int i = c.w * py + px; 
                // Falls off parabolically from coreA at the drop center to 0 at its rim.
                float a = coreA * (1f - d * d) * c.mask[i]; 
                float k = 1f - a;
                c.rgb[i * 3] = c.rgb[i * 3] * k + color[0] * a; c.rgb[i * 3 + 1] = c.rgb[i * 3 + 1] * k + color[1] * a; c.rgb[i * 3 + 2] = c.rgb[i * 3 + 2] * k + color[2] * a;
                c.thick[i] += b.impasto * a * 0.50f; 
                c.metal[i] = c.metal[i] * k + b.metallic * a;
                c.fin[i] = b.finish;
            }
        }
    }

    /**
     * Pulls color toward base brightened by 2%, plus a haze equal to 15% of the current luma, with
     * the sum divided by 1.15. On white paper, a black pixel fades toward about 0.887 and a white
     * one toward about 1.017, which cl8 clamps at render. Thickness is untouched and metal fades
     * by k.
     */
    public static void fadeStamp(Canvas c, Brush b, float cx, float cy, float pressure, Random r) {
        float rad = Math.max(1f, b.size * 0.5f); int x0 = Math.max(0, (int)(cx - rad)), x1 = Math.min(c.w - 1, (int)(cx + rad + 1f)), y0 = Math.max(0, (int)(cy - rad)), y1 = Math.min(c.h - 1, (int)(cy + rad + 1f));
        for (int y = y0; y <= y1; y++) for (int x = x0; x <= x1; x++) {
            float d = ((float) Math.hypot(x - cx, y - cy)) / rad; if(d > 1f) continue; float coverage = 1f - smoothstep(1f - b.edge, 1f, d); 
            // Scales the fade by grain, from 0.55 where grain is 0 up to 1 where it is 1.
            int i = c.w * y + x; float grainM = 0.55f + 0.45f * c.grain[i];
            float a = b.opacity * coverage * grainM * (0.45f + 0.55f * pressure) * c.mask[i]; 
            if (a <= 0.004f) continue;
            float k = 1f - a, er = c.rgb[i * 3], eg = c.rgb[i * 3 + 1], eb = c.rgb[i * 3 + 2];
            float br = c.base[i * 3] * 1.02f, bgc = c.base[i * 3 + 1] * 1.02f, bb = c.base[i * 3 + 2] * 1.02f;
            float haze = 0.15f * (0.299f * er + 0.587f * eg + 0.114f * eb);
            c.rgb[i * 3] = er * k + (br + haze) / 1.15f * a; c.rgb[i * 3 + 1] = eg * k + (bgc + haze) / 1.15f * a; c.rgb[i * 3 + 2] = eb * k + (bb + haze) / 1.15f * a;
            c.metal[i] *= k;
        }
    }

    /**
     * Multiplies mask by 1 - a, so dabs only close pixels further and never reopen them. Unlike
     * painting, the dab is not itself scaled by the mask.
     */
    public static void maskStamp(Canvas c, Brush b, float cx, float cy, float pressure, Random r) {
        float rad = Math.max(1f, b.size * 0.5f); int x0 = Math.max(0, (int)(cx - rad)), x1 = Math.min(c.w - 1, (int)(cx + rad + 1f)), y0 = Math.max(0, (int)(cy - rad)), y1 = Math.min(c.h - 1, (int)(cy + rad + 1f));
        for (int y = y0; y <= y1; y++) for (int x = x0; x <= x1; x++) {
            float d = ((float) Math.hypot(x - cx, y - cy)) / rad; if (d > 1f) continue; float coverage = 1f - smoothstep(1f - b.edge, 1f, d); int i = c.w * y + x;
            float a = b.opacity * coverage * (0.45f + 0.55f * pressure); c.mask[i] *= (1f - a);
        }
    }

    /**
     * Existing thickness boosts the wash through pooling, and the boost saturates once thickness
     * reaches 1/3. Grain bites half as hard as in deposit. A ring near the rim adds edgeDarken.
     * Each dab adds 0.12 * a of thickness, so overlapping washes pool more.
     */
    public static void watercolorStamp(Canvas c, Brush b, float cx, float cy, float[] color, float pressure, Random r) {
        float rad = Math.max(1f, b.size * 0.5f); int x0 = Math.max(0, (int)(cx - rad)), x1 = Math.min(c.w - 1, (int)(cx + rad + 1f)), y0 = Math.max(0, (int)(cy - rad)), y1 = Math.min(c.h - 1, (int)(cy + rad + 1f));
        for (int y = y0; y <= y1; y++) for (int x = x0; x <= x1; x++) {
            float d = ((float) Math.hypot(x - cx, y - cy)) / rad; if (d > 1f) continue; float coverage = 1f - smoothstep(1f - b.edge, 1f, d); int i = c.w * y + x;
            float puddled = Math.min(1f, c.thick[i] * 3.0f); float poolBoost = 1f + b.pooling * puddled;
            float grain = c.grain[i]; float graMod = 1f - b.grainBite * (1f - grain) * 0.5f;
            float covStroke = b.opacity * coverage * poolBoost * graMod; float press = 0.45f + 0.55f * pressure;
            // darker rim near the edge of the dab
            float ring = smoothstep(0.55f, 0.88f, d) * (1f - smoothstep(0.88f, 1f, d));
            float covRim = b.opacity * b.edgeDarken * ring * graMod * press;
            float a = Math.min(1f, covStroke * press + covRim) * c.mask[i]; if (a > 1f) a = 1f; if (a <= 0.004f) continue;
            float k = 1f - a;
            c.rgb[i * 3] = c.rgb[i * 3] * k + color[0] * a; c.rgb[i * 3 + 1] = c.rgb[i * 3 + 1] * k + color[1] * a; c.rgb[i * 3 + 2] = c.rgb[i * 3 + 2] * k + color[2] * a;
            c.thick[i] += 0.12f * a; 
            c.metal[i] = c.metal[i] * k + b.metallic * a * 0.3f;
            c.fin[i] = b.finish;
        }
    }

    /**
     * Uses only the first point. The run length is size * (3 * pressure + 4); size 20 at pressure
     * 0.5 gives 110 px and max(12, 36) = 36 steps. Deposit dabs follow a sine sway, shrinking from
     * 0.38 to about 0.13 of the brush size and fading to 60% opacity. The run stops at the bottom
     * row, but the end drop is still placed, clamped to h - 2.
     */
    public static void dripStroke(Doc doc, Stroke st) {
        Canvas c = doc.canvas; Random r = new Random(st.seed);
        float[] s = st.pts.get(0);
        float len = st.brush.size * (st.pressure * 3.0f + 4.0f), sway = (r.nextFloat() - 0.5f) * st.brush.size * 0.4f;
        int steps = Math.max(12, (int)(len / 3.0f));
        // db is a separate copy, so changing its size and opacity each step leaves the stroke's
        // own brush untouched.
        Brush db = st.brush.copy(); db.toolMode = Brush.DEPOSIT; db.edge = 0.5f;
        for (int i = 0; i <= steps; i++) {
            float t = (float) i / steps; float yy = s[1] + t * len, xx = s[0] + sway * (float) Math.sin(t * 5f + r.nextFloat());
            if (yy >= c.h - 1) break;
            db.size = st.brush.size * 0.38f * (1f - t * 0.65f); db.opacity = st.brush.opacity * (1f - t * 0.4f);
            stamp(c, db, xx, yy, st.color, st.pressure, r);
        }
        // drop at the end of the run
        Brush drop = st.brush.copy(); drop.toolMode = Brush.DEPOSIT; drop.size = st.brush.size * 0.85f;
        stamp(c, drop, s[0] + sway * (float) Math.sin(5f), Math.min(c.h - 2, s[1] + len), st.color, st.pressure, r);
    }

    /**
     * Closes the mask over a band of half-width rad along the segment, with square ends reaching
     * ed past both ends. Across the band, coverage fades linearly over ed pixels. For example,
     * with rad 10 a pixel 12 px off the line has cov 0.6, so its mask is multiplied by 0.4.
     * Segments shorter than 1 px do nothing.
     */
    public static void tapeStrip(Canvas c, Brush b, float x1, float y1, float x2, float y2) {
        float rad = Math.max(2f, b.size * 0.5f), ed = 5f;
        float dx = x2 - x1, dy = y2 - y1, ln = (float) Math.hypot(dx, dy); if (ln < 1f) return;
        float ux = dx / ln, uy = dy / ln;
        int xa = Math.max(0, (int)(Math.min(x1, x2) - rad - ed)), xb = Math.min(c.w - 1, (int)(Math.max(x1, x2) + rad + ed));
        int ya = Math.max(0, (int)(Math.min(y1, y2) - rad - ed)), yb = Math.min(c.h - 1, (int)(Math.max(y1, y2) + rad + ed));
        for (int y = ya; y <= yb; y++) for (int x = xa; x <= xb; x++) {
            float rx = x - x1, ry = y - y1, along = rx * ux + ry * uy; if (along < -ed || along > ln + ed) continue;
            float across = Math.abs(-rx * uy + ry * ux) - rad; if (across > ed) continue;
            float cov = across <= 0 ? 1f : (1f - across / ed); int i = c.w * y + x; c.mask[i] *= (1f - cov);
        }
    }

    /**
     * Returns one opaque ARGB int per pixel, row-major.
     */
    public static int[] render(Canvas c) {
        int[] out = new int[c.w * c.h];
        renderRegion(c, out, 0, 0, c.w, c.h);
        return out;
    }

    /**
     * out must be full-canvas sized, since pixels are written at y * c.w + x. The rectangle is
     * clamped to the canvas, and x1 and y1 are exclusive.
     */
    public static void renderRegion(Canvas c, int[] out, int rx0, int ry0, int rx1, int ry1) {
        int x0 = Math.max(0, rx0), y0 = Math.max(0, ry0), x1 = Math.min(c.w, rx1), y1 = Math.min(c.h, ry1);
        for (int y = y0; y < y1; y++) for (int x = x0; x < x1; x++) out[y * c.w + x] = renderPixel(c, x, y);
    }

    /**
     * Returns {x0, y0, x1, y1} with x1 and y1 exclusive, as renderRegion takes them. pressure is
     * the stroke's, so the margin below matches dripStroke's run; the extra size covers the end
     * drop.
     */
    public static int[] dirtyRect(Canvas c, Brush b, List<float[]> pts, float pressure) {
        // With no points the result has x0 greater than x1 and y0 greater than y1, so renderRegion
        // draws nothing.
        float minX = Float.MAX_VALUE, maxX = -Float.MAX_VALUE, minY = Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
        for (float[] p : pts) {
            if (p[0] < minX) minX = p[0];
            if (p[0] > maxX) maxX = p[0];
            if (p[1] < minY) minY = p[1];
            if (p[1] > maxY) maxY = p[1];
        }
        // m: margin left, right and top; my: margin below
        float m = b.size * (0.5f + b.jitter) + 4f, my = m;
        // For spray only the side and top margin is replaced; my keeps the default.
        if (b.toolMode == Brush.SPRAY) { m = b.size * 0.5f + 6f; }
        else if (b.toolMode == Brush.SPLATTER) { m = my = b.size * 1.2f + 10f; }
        else if (b.toolMode == Brush.DRIP) { my = b.size * (pressure * 3.0f + 4.0f) + b.size; }
        int x0 = Math.max(0, (int) Math.floor(minX - m)), y0 = Math.max(0, (int) Math.floor(minY - m));
        int x1 = Math.min(c.w, (int) Math.ceil(maxX + m)), y1 = Math.min(c.h, (int) Math.ceil(maxY + my));
        return new int[] { x0, y0, x1, y1 };
    }

    /**
     * Bare areas take shade from grain, from 0.8 to 1.2, and thicker paint moves shade toward 1:
     * depth is 1 - e^(-4t), about 0.632 at thickness 0.25. Central differences of thickness,
     * repeated at the borders, give a slope that tilts brightness, clamped to 0.55 to 1.5. For a
     * rise of 0.1 per pixel in x, gx = 0.44 and hl is about 1.092. Metal adds a half-vector
     * highlight with exponent 24, damped where the grain is rough. Finish.pixel combines these
     * terms into the final color.
     */
    static int renderPixel(Canvas c, int x, int y) {
        final float[] LIGHT = { -0.55f, -0.75f, 0.9f };
        int i = c.w * y + x; 
        float depth = 1f - (float) Math.exp(-c.thick[i] * 4f);
        float grainBump = c.grain[i]; 
        float shade = (1f - depth) * (0.8f + 0.4f * grainBump) + depth;
        int l = (x > 0) ? i - 1 : i, rr = (x < c.w - 1) ? i + 1 : i, u = (y > 0) ? i - c.w : i, d = (y < c.h - 1) ? i + c.w : i;
        float gx = (c.thick[rr] - c.thick[l]) * 2.2f, gy = (c.thick[d] - c.thick[u]) * 2.2f;
        float hl = 1f + 0.55f * (-gx * LIGHT[0] - gy * LIGHT[1]) / (1f + Math.abs(gx) + Math.abs(gy));
        if (hl < 0.55f) hl = 0.55f; 
        if (hl > 1.5f) hl = 1.5f;
        float spec = 0f;
        if (c.metal[i] > 0.003f) { 
            float il = 1f / (float) Math.sqrt(gx * gx + gy * gy + 1f);
            float norm = (float) Math.sqrt(LIGHT[0] * LIGHT[0] + LIGHT[1] * LIGHT[1] + LIGHT[2] * LIGHT[2]);
            // half vector between light and view direction
            float lx = LIGHT[0] / norm, ly = LIGHT[1] / norm, lz = LIGHT[2] / norm + 1f;
            float ln = (float) Math.sqrt(lx * lx + ly * ly + lz * lz);
            float dot = (-gx * il * (lx / ln) + -gy * il * (ly / ln) + il * (lz / ln));
            if (dot > 0) { 
                float gh = Math.min(1f, (Math.abs(c.grain[rr] - c.grain[l]) + Math.abs(c.grain[d] - c.grain[u])) * 2.5f);
                spec = (float) Math.pow(dot, 24) * c.metal[i] * (1f - gh * 0.65f) * (0.7f + 0.6f * grainBump);
            }
        }
        int fin = c.fin[i];
        float[] res = Finish.pixel(fin, c.rgb[i * 3], c.rgb[i * 3 + 1], c.rgb[i * 3 + 2], shade, hl, spec, gx, gy, grainBump, x, y);
        // Alpha is always 0xFF.
        return (cl8(res[0]) << 16) | 0xFF000000 | (cl8(res[1]) << 8) | cl8(res[2]);
    }

    /**
     * Hermite ease, for example 0.5 at the midpoint. With edge 0 both bounds are 1, and callers
     * skip d > 1, so every pixel inside the rim gets full coverage.
     */
    static float smoothstep(float e0, float e1, float x) {
        if (x <= e0) return 0f;
        if (x >= e1) return 1f;
        float t = (x - e0) / (e1 - e0);
        return t * t * (3f - 2f * t);
    }

    /**
     * Rounds to the nearest step and clamps, so 1.017 gives 255 and -0.1 gives 0.
     */
    static int cl8(float v) {
        int i = (int) (v * 255f + 0.5f);
        return i < 0 ? 0 : (i > 255 ? 255 : i);
    }
}
