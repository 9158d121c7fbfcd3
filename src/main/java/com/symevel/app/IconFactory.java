/*
 * Renders single-colour line icons into bitmaps sized for the current screen. make picks a drawing
 * routine by integer id, creates a square bitmap 24dp wide, and scales its canvas so that every
 * routine can draw in plain 24x24 grid units. The bitmap is then wrapped in a BitmapDrawable. Each
 * call builds one Paints pair from the requested colour and passes it to the routine: a
 * round-capped stroke for outlines and a fill for dots and solid halves. Ids that no case matches
 * fall back to the info glyph.
 */
package com.symevel.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

/**
 * Builds the app's icon set by drawing outline glyphs on a 24-unit grid onto a
 * bitmap sized 24dp for the current display density.
 */
public final class IconFactory {

    /**
     * Icon ids run densely from 0 to 43, and the switch in make has one case per constant. Adding
     * an icon means a new constant here plus a matching case there; otherwise the new id falls
     * through to drawAbout.
     */
    public static final int OPEN = 0, UNDO = 1, SAVE = 2, SAVE_AS = 3, SHARE = 4, ADJUST = 5,
            BEE = 6, CLOAK = 7, RECOLOR = 8, BRUSH = 9, MOTION = 10, PRISM = 11, ABOUT = 12,
            COFFEE = 13, SPIN = 14, PAINT = 15, ARTIFY = 16, COLOR_DROP = 17, TOOL_SIZE = 18,
            SURFACE = 19, LAYERS = 20, REWIND = 21, NEW_CANVAS = 22, TAPE = 23, PROOF = 24,
            INVERT = 25, CHEV_UP = 26, CHEV_DOWN = 27, SPARKLE = 28, TRACERS = 29,
            DARKROOM = 30, FLIP = 31, GREY = 32, WILDCRAFT = 33, WAND = 34,
            WAND_RUNE_LINE = 35, WAND_RUNE_SPIRAL = 36, WAND_RUNE_STAR = 37,
            WAND_RUNE_WAVE = 38, WAND_RUNE_DOT = 39, WAND_RUNE_CRESCENT = 40,
            WAND_RUNE_CROSS = 41, WAND_RUNE_WEB = 42, TYPE = 43;

    /**
     * All members are static, so the class is never instantiated.
     */
    private IconFactory() {}

    public static Drawable make(Context ctx, int id) {
        // The default colour 0xFFFFFFFF is opaque white in ARGB.
        return make(ctx, id, 0xFFFFFFFF);
    }

    public static Drawable make(Context ctx, int id, int color) {
        // The size is 24dp converted to pixels, e.g. density 2.625 gives 63px, and density 1.33
        // gives 31.92, which rounds to 32. Math.max keeps the bitmap at least 1px, because
        // createBitmap rejects a zero size.
        int px = Math.max(1, Math.round(24 * ctx.getResources().getDisplayMetrics().density));
        Bitmap bmp = Bitmap.createBitmap(px, px, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bmp);
        // Scaling by px/24 (63/24 = 2.625 in the example above) maps the 24-unit grid onto the
        // whole bitmap. All coordinates below are therefore in grid units, and the stroke width
        // scales along with them.
        float s = px / 24f;
        c.scale(s, s);
        // A fresh Paints per call lets each icon carry its own colour without shared mutable paint
        // state.
        Paints p = new Paints(color);
        switch (id) {
            case OPEN:      drawOpen(c, p); break;
            case UNDO:      drawUndo(c, p); break;
            case SAVE:      drawSave(c, p); break;
            case SAVE_AS:   drawSaveAs(c, p); break;
            case SHARE:     drawShare(c, p); break;
            case ADJUST:    drawAdjust(c, p); break;
            case BEE:       drawBee(c, p); break;
            case CLOAK:     drawCloak(c, p); break;
            case RECOLOR:   drawRecolor(c, p); break;
            case BRUSH:     drawBrush(c, p); break;
            case MOTION:    drawMotion(c, p); break;
            case PRISM:     drawPrism(c, p); break;
            case ABOUT:     drawAbout(c, p); break;
            case COFFEE:    drawCoffee(c, p); break;
            case SPIN:      drawSpin(c, p); break;
            case PAINT:     drawPaint(c, p); break;
            case ARTIFY:    drawArtify(c, p); break;
            case COLOR_DROP: drawColorDrop(c, p); break;
            case TOOL_SIZE: drawToolSize(c, p); break;
            case SURFACE:   drawSurface(c, p); break;
            case LAYERS:    drawLayers(c, p); break;
            case REWIND:    drawRewind(c, p); break;
            case NEW_CANVAS: drawNewCanvas(c, p); break;
            case TAPE:      drawTape(c, p); break;
            case PROOF:     drawProof(c, p); break;
            case INVERT:    drawInvert(c, p); break;
            case CHEV_UP:   drawChev(c, p, true); break;
            case CHEV_DOWN: drawChev(c, p, false); break;
            case SPARKLE:   drawSparkle(c, p); break;
            case TRACERS:   drawTracers(c, p); break;
            case DARKROOM:  drawDarkroom(c, p); break;
            case FLIP:      drawFlip(c, p); break;
            case GREY:      drawGrey(c, p); break;
            case WILDCRAFT: drawWildcraft(c, p); break;
            case WAND:           drawWand(c, p); break;
            case WAND_RUNE_LINE:    drawRuneLine(c, p); break;
            case WAND_RUNE_SPIRAL:  drawRuneSpiral(c, p); break;
            case WAND_RUNE_STAR:    drawRuneStar(c, p); break;
            case WAND_RUNE_WAVE:    drawRuneWave(c, p); break;
            case WAND_RUNE_DOT:     drawRuneDot(c, p); break;
            case WAND_RUNE_CRESCENT: drawRuneCrescent(c, p); break;
            case WAND_RUNE_CROSS:   drawRuneCross(c, p); break;
            case WAND_RUNE_WEB:     drawRuneWeb(c, p); break;
            case TYPE:      drawType(c, p); break;
            default:        drawAbout(c, p); break;
        }
        // Passing the Resources gives the drawable the display's density, so it reports its
        // intrinsic size as 24dp rather than as raw pixels.
        return new BitmapDrawable(ctx.getResources(), bmp);
    }

    // ---- drawing primitives ----

    static final class Paints {
        /**
         * stroke draws every outline and line; fill is used only for solid dots and the filled
         * half-disks.
         */
        final Paint stroke, fill;
        Paints(int color) {
            stroke = new Paint(Paint.ANTI_ALIAS_FLAG);
            stroke.setStyle(Paint.Style.STROKE);
            // The width of 1.9 is in grid units, so after scaling it is 1.9*s pixels. Round caps
            // extend each line end by half that width, which is why glyphs keep a margin from the
            // 0 and 24 edges.
            stroke.setStrokeWidth(1.9f);
            stroke.setStrokeCap(Paint.Cap.ROUND);
            stroke.setStrokeJoin(Paint.Join.ROUND);
            stroke.setColor(color);
            fill = new Paint(Paint.ANTI_ALIAS_FLAG);
            fill.setStyle(Paint.Style.FILL);
            fill.setColor(color);
        }
    }

    static void line(Canvas c, Paints p, float x1, float y1, float x2, float y2) {
        c.drawLine(x1, y1, x2, y2, p.stroke);
    }

    static void circle(Canvas c, Paints p, float cx, float cy, float r) {
        c.drawCircle(cx, cy, r, p.stroke);
    }

    static void dot(Canvas c, Paints p, float cx, float cy, float r) {
        c.drawCircle(cx, cy, r, p.fill);
    }

    static void rrect(Canvas c, Paints p, float left, float top, float right, float bottom, float radius) {
        c.drawRoundRect(new RectF(left, top, right, bottom), radius, radius, p.stroke);
    }

    /**
     * Draws a horizontal track from x=4 to x=20 with a hollow knob. The track stops 2.1 units
     * either side of the knob centre, equal to the knob radius, so the line meets the ring instead
     * of crossing it. For example, knobX 9.5 gives track pieces 4 to 7.4 and 11.6 to 20.
     */
    static void slider(Canvas c, Paints p, float y, float knobX) {
        line(c, p, 4, y, knobX - 2.1f, y);
        line(c, p, knobX + 2.1f, y, 20, y);
        circle(c, p, knobX, y, 2.1f);
    }

    /** A 'T' glyph: top bar and stem with round dots at the three ends. */
    static void drawType(Canvas c, Paints p) {
        line(c, p, 6, 6, 18, 6);   // top bar
        line(c, p, 12, 6, 12, 18); // stem
        // Filled dots of radius 2 mark the two ends of the bar and the foot of the stem.
        dot(c, p, 6, 6, 2);
        dot(c, p, 18, 6, 2);
        dot(c, p, 12, 18, 2);
    }

    static void drawOpen(Canvas c, Paints p) {
        // picture frame, sun circle and mountain peaks
        c.drawRoundRect(new RectF(3.5f, 5f, 20.5f, 19f), 2.5f, 2.5f, p.stroke);
        // The sun ring sits in the upper left of the frame, and the peak polyline stays within the
        // frame's x range of 3.5 to 20.5.
        circle(c, p, 8.6f, 10f, 1.7f);
        Path peaks = new Path();
        peaks.moveTo(4f, 17f); peaks.lineTo(9.5f, 11.5f); peaks.lineTo(13f, 15f);
        peaks.lineTo(16f, 11.5f); peaks.lineTo(20f, 16f);
        c.drawPath(peaks, p.stroke);
    }

    static void drawUndo(Canvas c, Paints p) {
        RectF r = new RectF(5f, 6f, 19f, 20f);
        Path arc = new Path();
        // The arc has centre (12,13) and radius 7. It starts at -50° and sweeps 300° clockwise,
        // ending at 250°, which is (12-7*0.342, 13-7*0.940) ≈ (9.6, 6.4). Because the path is
        // empty, it begins at the arc's start point.
        arc.arcTo(r, -50f, 300f, false);
        c.drawPath(arc, p.stroke);
        // Both arrowhead strokes start at the arc's end point (9.6, 6.4), so the head sits exactly
        // on the tail of the arc.
        line(c, p, 9.6f, 6.4f, 6.6f, 7.4f);
        line(c, p, 9.6f, 6.4f, 8.8f, 9.6f);
    }

    static void drawSave(Canvas c, Paints p) {
        c.drawRoundRect(new RectF(5f, 3.5f, 19f, 20.5f), 2f, 2f, p.stroke);
        // The shutter rectangle shares the body's top edge at y=3.5, and the short line inside it
        // is the shutter slot. The line at y=17 is the label.
        c.drawRect(8.5f, 3.5f, 15.5f, 9f, p.stroke);
        line(c, p, 11f, 5.5f, 13f, 5.5f);
        line(c, p, 9.5f, 17f, 14.5f, 17f);
    }

    static void drawSaveAs(Canvas c, Paints p) {
        // disk with plus badge
        c.drawRoundRect(new RectF(3.5f, 5.5f, 15.5f, 19.5f), 2f, 2f, p.stroke);
        c.drawRect(6.8f, 5.5f, 11.8f, 10f, p.stroke);
        line(c, p, 7.5f, 16f, 11.5f, 16f);
        // The badge circle at (18,18) has radius 4.2, and each plus arm is 2.1 long, half the
        // radius.
        circle(c, p, 18f, 18f, 4.2f);
        line(c, p, 18f, 15.9f, 18f, 20.1f);
        line(c, p, 15.9f, 18f, 20.1f, 18f);
    }

    static void drawShare(Canvas c, Paints p) {
        // The connectors start about 2.4 units from each node centre, on its rim; from (6.5,12) to
        // (8.7,10.9) is about 2.46. This keeps the hollow circles from being crossed by the lines.
        line(c, p, 8.7f, 10.9f, 15.3f, 7.1f);
        line(c, p, 8.7f, 13.1f, 15.3f, 16.9f);
        circle(c, p, 6.5f, 12f, 2.4f);
        circle(c, p, 17.5f, 6f, 2.4f);
        circle(c, p, 17.5f, 18f, 2.4f);
    }

    static void drawAdjust(Canvas c, Paints p) {
        // The three sliders are 5 units apart with knobs at different x positions, giving the
        // usual adjustment-panel look.
        slider(c, p, 7f, 9.5f);
        slider(c, p, 12f, 14.5f);
        slider(c, p, 17f, 8f);
    }

    static void drawBee(Canvas c, Paints p) {
        Path eye = new Path();
        eye.moveTo(2.5f, 12f);
        // The two cubics mirror each other about y=12 and share both end points, giving an almond
        // outline around a radius-3 iris.
        eye.cubicTo(7f, 5.5f, 17f, 5.5f, 21.5f, 12f);
        eye.cubicTo(17f, 18.5f, 7f, 18.5f, 2.5f, 12f);
        eye.close();
        c.drawPath(eye, p.stroke);
        circle(c, p, 12f, 12f, 3f);
    }

    static void drawCloak(Canvas c, Paints p) {
        Path cloak = new Path();
        cloak.moveTo(5.5f, 18f);
        cloak.lineTo(5.5f, 11f);
        cloak.cubicTo(5.5f, 7f, 8f, 3.5f, 12f, 3.5f);
        cloak.cubicTo(16f, 3.5f, 18.5f, 7f, 18.5f, 11f);
        cloak.lineTo(18.5f, 18f);
        // The hem zigzags between y=18 and y=16 every 2.3 units from x=18.5 back to x=7, and close
        // returns to (5.5,18).
        cloak.lineTo(16.2f, 16f);
        cloak.lineTo(13.9f, 18f);
        cloak.lineTo(11.6f, 16f);
        cloak.lineTo(9.3f, 18f);
        cloak.lineTo(7f, 16f);
        cloak.close();
        c.drawPath(cloak, p.stroke);
        dot(c, p, 9.8f, 10.5f, 1.1f);
        dot(c, p, 14.2f, 10.5f, 1.1f);
    }

    static void drawRecolor(Canvas c, Paints p) {
        circle(c, p, 12f, 12f, 8f);
        dot(c, p, 9f, 9.5f, 1.2f);
        dot(c, p, 13.5f, 8.5f, 1.2f);
        dot(c, p, 15.5f, 12.5f, 1.2f);
    }

    static void drawBrush(Canvas c, Paints p) {
        // save and restore bracket the rotation so that only this glyph is drawn rotated, while
        // the grid scale set up in make is preserved.
        c.save();
        // The handle, ferrule and tip are drawn upright around (12,12). The -45° (anticlockwise)
        // rotation then tilts the tip, which is at the top, towards the upper left.
        c.rotate(-45f, 12f, 12f);
        c.drawRoundRect(new RectF(10.6f, 10f, 13.4f, 20f), 1.4f, 1.4f, p.stroke);
        c.drawRect(10.2f, 7f, 13.8f, 10f, p.stroke);
        Path tip = new Path();
        tip.moveTo(10.2f, 7f); tip.lineTo(13.8f, 7f); tip.lineTo(12f, 3f); tip.close();
        c.drawPath(tip, p.stroke);
        c.restore();
    }

    static void drawMotion(Canvas c, Paints p) {
        wave(c, p, 8f);
        wave(c, p, 12f);
        wave(c, p, 16f);
    }

    /**
     * Three cubic segments, each 6 units wide, alternate up and down with control points 2.5 units
     * off the baseline, running from x=3 to x=21 at the given y.
     */
    static void wave(Canvas c, Paints p, float y) {
        Path w = new Path();
        w.moveTo(3f, y);
        w.cubicTo(5f, y - 2.5f, 7f, y - 2.5f, 9f, y);
        w.cubicTo(11f, y + 2.5f, 13f, y + 2.5f, 15f, y);
        w.cubicTo(17f, y - 2.5f, 19f, y - 2.5f, 21f, y);
        c.drawPath(w, p.stroke);
    }

    static void drawPrism(Canvas c, Paints p) {
        Path prism = new Path();
        float cx = 12f, cy = 12f, r = 8f;
        float[] vx = new float[6], vy = new float[6];
        // Hexagon vertices lie at -90°+60°*i on radius 8. Vertex 0 is at the top, (12,4); vertex 2
        // at 30° is about (18.93,16); vertex 4 at 150° is about (5.07,16).
        for (int i = 0; i < 6; i++) {
            double a = Math.toRadians(-90 + 60 * i);
            vx[i] = cx + (float) (r * Math.cos(a));
            vy[i] = cy + (float) (r * Math.sin(a));
            if (i == 0) prism.moveTo(vx[i], vy[i]); else prism.lineTo(vx[i], vy[i]);
        }
        prism.close();
        c.drawPath(prism, p.stroke);
        // spokes from the centre to alternate vertices
        line(c, p, cx, cy, vx[0], vy[0]);
        line(c, p, cx, cy, vx[2], vy[2]);
        line(c, p, cx, cy, vx[4], vy[4]);
    }

    static void drawAbout(Canvas c, Paints p) {
        // A ring, a dot at the upper middle, and a stem below it form an information mark. make
        // also uses this glyph for unknown ids.
        circle(c, p, 12f, 12f, 8.5f);
        dot(c, p, 12f, 8.7f, 1.2f);
        line(c, p, 12f, 11.5f, 12f, 16.3f);
    }

    static void drawCoffee(Canvas c, Paints p) {
        c.drawRoundRect(new RectF(6f, 9f, 17f, 19f), 2f, 2f, p.stroke);
        Path handle = new Path();
        handle.moveTo(17f, 11.5f);
        handle.cubicTo(21f, 11.5f, 21f, 15.5f, 17f, 15.5f);
        c.drawPath(handle, p.stroke);
        line(c, p, 5f, 21f, 18f, 21f);
        // The two wisps are offset by 4 units in x and by 0.5 in height so that they do not look
        // identical.
        steam(c, p, 10f, 3f, 7f);
        steam(c, p, 14f, 3.5f, 7.5f);
    }

    /**
     * Draws an S-shaped wisp from bottom to top. The control points sit 1.5 units either side of
     * x, around the midpoint. For example, x=10, top=3 and bot=7 give the midpoint 5 and control
     * points (8.5,6) and (11.5,4).
     */
    static void steam(Canvas c, Paints p, float x, float top, float bot) {
        Path s = new Path();
        s.moveTo(x, bot);
        s.cubicTo(x - 1.5f, (bot + top) / 2 + 1f, x + 1.5f, (bot + top) / 2 - 1f, x, top);
        c.drawPath(s, p.stroke);
    }

    static void drawSpin(Canvas c, Paints p) {
        Path spiral = new Path();
        float cx = 12f, cy = 12f;
        // 91 samples cover three full turns, with a step of 6π/90, which is 12° per point. The
        // radius grows linearly from 1.5 to 8, so after one turn (i=30) it is 1.5+30*6.5/90 ≈
        // 3.67.
        for (int i = 0; i <= 90; i++) {
            double a = (i / 90.0) * Math.PI * 2 * 3;
            double rr = 1.5 + (i * 6.5 / 90.0);
            float x = cx + (float) (rr * Math.cos(a));
            float y = cy + (float) (rr * Math.sin(a));
            if (i == 0) spiral.moveTo(x, y); else spiral.lineTo(x, y);
        }
        c.drawPath(spiral, p.stroke);
        dot(c, p, cx, cy, 1.1f);
    }

    // A brush handle with a four-point star and two small dots.
    static void drawArtify(Canvas c, Paints p) {
        line(c, p, 5f, 19f, 13.5f, 10.5f);          // brush handle
        // The star is just two crossing 6-unit strokes centred at (16.5,7.5), clear of the
        // handle's upper end at (13.5,10.5).
        line(c, p, 16.5f, 4.5f, 16.5f, 10.5f);      // star
        line(c, p, 13.5f, 7.5f, 19.5f, 7.5f);
        dot(c, p, 8.5f, 5.5f, 1f);
        dot(c, p, 20f, 13f, 1f);
    }

    static void drawPaint(Canvas c, Paints p) {
        // The handle is two collinear segments along one diagonal. The second ends at (15,9),
        // where the triangular tip begins.
        line(c, p, 4f, 20f, 12f, 12f);
        line(c, p, 12f, 12f, 15f, 9f);
        Path tip = new Path();
        tip.moveTo(15f, 9f); tip.lineTo(20.5f, 3.5f); tip.lineTo(17.5f, 11f); tip.close();
        c.drawPath(tip, p.stroke);
    }

    static void drawColorDrop(Canvas c, Paints p) {
        Path drop = new Path();
        drop.moveTo(12f, 3.5f);
        // The first and last cubics each place a control point on the tip (12,3.5), which keeps
        // the top a sharp point while the bottom is rounded.
        drop.cubicTo(12f, 3.5f, 5.5f, 11.5f, 5.5f, 15f);
        drop.cubicTo(5.5f, 18.6f, 8.4f, 21f, 12f, 21f);
        drop.cubicTo(15.6f, 21f, 18.5f, 18.6f, 18.5f, 15f);
        drop.cubicTo(18.5f, 11.5f, 12f, 3.5f, 12f, 3.5f);
        drop.close();
        c.drawPath(drop, p.stroke);
    }

    static void drawToolSize(Canvas c, Paints p) {
        // a ring with outward arrows on the left and right
        circle(c, p, 12f, 12f, 5.5f);
        // Each side gets a short shaft and two 45° barbs meeting at x=3 and x=21, outside the
        // radius-5.5 ring.
        line(c, p, 3f, 12f, 5f, 12f);
        line(c, p, 19f, 12f, 21f, 12f);
        line(c, p, 3f, 12f, 5.2f, 9.8f);
        line(c, p, 3f, 12f, 5.2f, 14.2f);
        line(c, p, 21f, 12f, 18.8f, 9.8f);
        line(c, p, 21f, 12f, 18.8f, 14.2f);
    }

    static void drawSurface(Canvas c, Paints p) {
        // a rounded square split into a 3x3 tile grid
        c.drawRoundRect(new RectF(4f, 4f, 20f, 20f), 2f, 2f, p.stroke);
        // The grid lines at 9.3 and 14.6 sit near the thirds of the 4-to-20 span (9.33 and 14.67).
        line(c, p, 9.3f, 4f, 9.3f, 20f);
        line(c, p, 14.6f, 4f, 14.6f, 20f);
        line(c, p, 4f, 9.3f, 20f, 9.3f);
        line(c, p, 4f, 14.6f, 20f, 14.6f);
    }

    static void drawLayers(Canvas c, Paints p) {
        Path top = new Path();
        // The top layer is a closed diamond. The two lower layers are open chevrons of the same
        // width, stepped 4 units down, so only their visible front edges are drawn.
        top.moveTo(12f, 4f); top.lineTo(20f, 8.5f); top.lineTo(12f, 13f); top.lineTo(4f, 8.5f); top.close();
        c.drawPath(top, p.stroke);
        Path mid = new Path();
        mid.moveTo(4f, 12.5f); mid.lineTo(12f, 17f); mid.lineTo(20f, 12.5f);
        c.drawPath(mid, p.stroke);
        Path bot = new Path();
        bot.moveTo(4f, 16.5f); bot.lineTo(12f, 21f); bot.lineTo(20f, 16.5f);
        c.drawPath(bot, p.stroke);
    }

    // Two side-by-side chevrons pointing left.
    static void drawRewind(Canvas c, Paints p) {
        Path back = new Path();
        back.moveTo(13f, 6f); back.lineTo(6f, 12f); back.lineTo(13f, 18f);
        c.drawPath(back, p.stroke);
        Path turn = new Path();
        // The second chevron starts at x=20 and its apex lands at x=13, where the first one
        // starts, so the two touch without overlapping.
        turn.moveTo(20f, 6f); turn.lineTo(13f, 12f); turn.lineTo(20f, 18f);
        c.drawPath(turn, p.stroke);
    }

    static void drawNewCanvas(Canvas c, Paints p) {
        c.drawRoundRect(new RectF(3.5f, 5f, 17f, 19f), 2f, 2f, p.stroke);
        // The plus centred at (19,13) sits just right of the frame's right edge at x=17, with arms
        // 3 units long.
        line(c, p, 19f, 10f, 19f, 16f);
        line(c, p, 16f, 13f, 22f, 13f);
    }

    static void drawTape(Canvas c, Paints p) {
        c.save();
        // Rotating by -18° about the centre tilts the strip. save and restore keep the rotation
        // from outliving this glyph.
        c.rotate(-18f, 12f, 12f);
        c.drawRoundRect(new RectF(3f, 9f, 21f, 15f), 1.5f, 1.5f, p.stroke);
        // The two lines form an open tab rising from the strip's top edge between x=17 and x=21,
        // in the rotated frame.
        line(c, p, 17f, 9f, 19.5f, 5.5f);
        line(c, p, 19.5f, 5.5f, 21f, 9f);
        c.restore();
    }

    static void drawProof(Canvas c, Paints p) {
        circle(c, p, 12f, 12f, 8f);
        Path half = new Path();
        half.moveTo(12f, 4f);
        // The arc starts at -90°, which is the current point (12,4), so no joining line is added.
        // It sweeps 180° clockwise through the right side to (12,20), and close draws the diameter
        // back. Filling that shape paints the right half-disk inside the radius-8 ring.
        half.arcTo(new RectF(4f, 4f, 20f, 20f), -90f, 180f);
        half.close();
        c.drawPath(half, p.fill);
    }

    static void drawInvert(Canvas c, Paints p) {
        // The upper arrow points right along y=9 and the lower one points left along y=15. Each
        // head is two 3.5-unit diagonal barbs.
        line(c, p, 4f, 9f, 17f, 9f);
        line(c, p, 17f, 9f, 13.5f, 5.5f);
        line(c, p, 17f, 9f, 13.5f, 12.5f);
        line(c, p, 20f, 15f, 7f, 15f);
        line(c, p, 7f, 15f, 10.5f, 11.5f);
        line(c, p, 7f, 15f, 10.5f, 18.5f);
    }

    static void drawChev(Canvas c, Paints p, boolean up) {
        Path chev = new Path();
        if (up) {
            // The up and down chevrons mirror each other about y=12: the apex 8 becomes 16, and
            // the flanks 14.5 become 9.5.
            chev.moveTo(5f, 14.5f); chev.lineTo(12f, 8f); chev.lineTo(19f, 14.5f);
        } else {
            chev.moveTo(5f, 9.5f); chev.lineTo(12f, 16f); chev.lineTo(19f, 9.5f);
        }
        c.drawPath(chev, p.stroke);
    }

    static void drawSparkle(Canvas c, Paints p) {
        Path s = new Path();
        s.moveTo(12f, 3f);
        // Each cubic bows inwards towards the centre between two axis points (3 and 21 on both
        // axes), giving a four-point star with concave sides.
        s.cubicTo(13f, 8f, 16f, 11f, 21f, 12f);
        s.cubicTo(16f, 13f, 13f, 16f, 12f, 21f);
        s.cubicTo(11f, 16f, 8f, 13f, 3f, 12f);
        s.cubicTo(8f, 11f, 11f, 8f, 12f, 3f);
        s.close();
        c.drawPath(s, p.stroke);
        dot(c, p, 18.5f, 18f, 1.1f);
    }

    static void drawTracers(Canvas c, Paints p) {
        Path t = new Path();
        // The three curves are the same S shape shifted down by 5.5 units each time.
        t.moveTo(3f, 6.5f); t.cubicTo(8f, 3.5f, 16f, 9.5f, 21f, 6.5f);
        c.drawPath(t, p.stroke);
        Path u = new Path();
        u.moveTo(3f, 12f); u.cubicTo(8f, 9f, 16f, 15f, 21f, 12f);
        c.drawPath(u, p.stroke);
        Path v = new Path();
        v.moveTo(3f, 17.5f); v.cubicTo(8f, 14.5f, 16f, 20.5f, 21f, 17.5f);
        c.drawPath(v, p.stroke);
    }

    static void drawDarkroom(Canvas c, Paints p) {
        c.drawCircle(12, 12, 8.5f, p.stroke);
        c.drawCircle(12, 12, 3, p.stroke);
        // Six spokes run every 60° starting at 0°, which points right. They go from the inner ring
        // (radius 3) to the outer ring (radius 8.5), leaving the centre open.
        for (int i = 0; i < 6; i++) {
            double a = Math.PI * i / 3;
            c.drawLine(12 + (float) Math.cos(a) * 3, 12 + (float) Math.sin(a) * 3,
                    12 + (float) Math.cos(a) * 8.5f, 12 + (float) Math.sin(a) * 8.5f, p.stroke);
        }
    }

    static void drawFlip(Canvas c, Paints p) {
        line(c, p, 12, 3.5f, 12, 20.5f);
        Path l = new Path();
        l.moveTo(9.5f, 8); l.lineTo(4.5f, 12); l.lineTo(9.5f, 16);
        c.drawPath(l, p.stroke);
        Path r = new Path();
        r.moveTo(14.5f, 8); r.lineTo(19.5f, 12); r.lineTo(14.5f, 16);
        c.drawPath(r, p.stroke);
    }

    static void drawGrey(Canvas c, Paints p) {
        c.drawCircle(12, 12, 8.5f, p.stroke);
        Path half = new Path();
        half.moveTo(12, 3.5f);
        // This is the same half-disk construction as drawProof, on radius 8.5 instead of 8.
        half.arcTo(new RectF(3.5f, 3.5f, 20.5f, 20.5f), -90, 180, false);
        half.close();
        c.drawPath(half, p.fill);
    }

    static void drawWildcraft(Canvas c, Paints p) {
        // a ring, 8 cardinal/diagonal spokes, an inner ring and a centre dot
        circle(c, p, 12f, 12f, 8.5f);
        // Eight spokes every 45° run from the centre to the radius-8.5 ring. The inner ring and
        // the dot are drawn after them, on top of the spoke crossings.
        for (int i = 0; i < 8; i++) {
            double a = Math.PI * i / 4;
            line(c, p, 12f, 12f, 12f + (float) Math.cos(a) * 8.5f,
                    12f + (float) Math.sin(a) * 8.5f);
        }
        circle(c, p, 12f, 12f, 4f);
        dot(c, p, 12f, 12f, 1.1f);
    }

    // Wand: a diagonal stick with a four-point star at its tip.
    static void drawWand(Canvas c, Paints p) {
        line(c, p, 5f, 19f, 15f, 9f);                 // the wand, lower-left to upper-right
        Path star = new Path();                        // the star at the tip
        // The star is centred at (17,9) with points 6 units out: (17,3), (23,9), (17,15) and
        // (11,9). Its inner corners sit 1.4 units off the centre on both axes.
        star.moveTo(17f, 3f);
        star.lineTo(18.4f, 7.6f);
        star.lineTo(23f, 9f);
        star.lineTo(18.4f, 10.4f);
        star.lineTo(17f, 15f);
        star.lineTo(15.6f, 10.4f);
        star.lineTo(11f, 9f);
        star.lineTo(15.6f, 7.6f);
        star.close();
        c.drawPath(star, p.stroke);
    }

    // ── Wand rune glyphs, 24x24: line → segment, spiral → nested arcs,
    // star → four-point, wave → sine, dot → three pearls, crescent → moon,
    // cross → +, web → 8-pointed. ──

    static void drawRuneLine(Canvas c, Paints p) {
        line(c, p, 4f, 12f, 20f, 12f);
    }

    static void drawRuneSpiral(Canvas c, Paints p) {
        // Three nested 270° arcs centred at (12,12) with radii 3, 5.5 and 8,
        // each starting 90° further round, joined into one open path.
        Path spiral = new Path();
        spiral.moveTo(12f, 12f);
        // moveTo at the centre plus forceMoveTo=false adds a line to the first arc's start,
        // (15,12). Each arc ends where the next arc's line begins. Radius 3 runs from 0° to 270°,
        // ending at (12,9). Radius 5.5 runs from 270° to 540°, ending at (6.5,12). Radius 8 runs
        // from 180° to 450°, ending at (12,20).
        spiral.arcTo(new RectF(9f, 9f, 15f, 15f), 0f, 270f, false);
        spiral.arcTo(new RectF(6.5f, 6.5f, 17.5f, 17.5f), 270f, 270f, false);
        spiral.arcTo(new RectF(4f, 4f, 20f, 20f), 180f, 270f, false);
        c.drawPath(spiral, p.stroke);
    }

    static void drawRuneStar(Canvas c, Paints p) {
        // Four-pointed star.
        Path star = new Path();
        // The points lie 9 units out from (12,12) on both axes, and the inner corners sit 1.8
        // units off the centre, which makes the arms slimmer than the tip star in drawWand.
        star.moveTo(12f, 3f);
        star.lineTo(13.8f, 10.2f);
        star.lineTo(21f, 12f);
        star.lineTo(13.8f, 13.8f);
        star.lineTo(12f, 21f);
        star.lineTo(10.2f, 13.8f);
        star.lineTo(3f, 12f);
        star.lineTo(10.2f, 10.2f);
        star.close();
        c.drawPath(star, p.stroke);
    }

    static void drawRuneWave(Canvas c, Paints p) {
        // A single wave across the glyph: one tall swing, then a shallower one.
        Path wave = new Path();
        wave.moveTo(3f, 12f);
        // The first cubic spans 12 units with control points 6 units above and below the baseline.
        // The second spans 6 units with both control points 3 above it, so the tail is a single
        // shallow hump.
        wave.cubicTo(7f, 6f, 11f, 18f, 15f, 12f);
        wave.cubicTo(17f, 9f, 19f, 9f, 21f, 12f);
        c.drawPath(wave, p.stroke);
    }

    static void drawRuneDot(Canvas c, Paints p) {
        // Three pearls: a large centre with two smaller satellites.
        dot(c, p, 12f, 12f, 3.4f);
        // The two satellites sit on roughly opposite diagonals of the centre pearl, at radius 1.4
        // against its 3.4.
        dot(c, p, 19f, 6.5f, 1.4f);
        dot(c, p, 6f, 18.5f, 1.4f);
    }

    static void drawRuneCrescent(Canvas c, Paints p) {
        // Crescent: an outer arc and a smaller offset inner arc swept back the
        // other way, closed into one outline.
        Path crescent = new Path();
        // The outer ellipse has centre (12.75,12) and radii 7.75 by 8.5. On the empty path the arc
        // begins at its start point, at -110° ≈ (10.10,4.01), and sweeps clockwise through the
        // right side to 110° ≈ (10.10,19.99).
        crescent.arcTo(new RectF(5f, 3.5f, 20.5f, 20.5f), -110f, 220f, false);
        // The inner ellipse has centre (14.25,12) and radii 6.25 by 6.5, and it is traced
        // backwards from 110°. forceMoveTo=false adds a short line from the outer end to
        // (12.11,18.11), and close joins the inner end back to the outer start. The horns
        // therefore open to the left.
        crescent.arcTo(new RectF(8f, 5.5f, 20.5f, 18.5f), 110f, -220f, false);
        crescent.close();
        c.drawPath(crescent, p.stroke);
    }

    static void drawRuneCross(Canvas c, Paints p) {
        // Plus.
        line(c, p, 12f, 4f, 12f, 20f);
        line(c, p, 4f, 12f, 20f, 12f);
    }

    static void drawRuneWeb(Canvas c, Paints p) {
        // 8-pointed web: vertical, horizontal and both diagonal lines.
        line(c, p, 12f, 3f, 12f, 21f);
        line(c, p, 3f, 12f, 21f, 12f);
        // The diagonals span 6.4 units on each axis, which is about 9.05 along the line, so all
        // eight arms are nearly the 9-unit length of the axis lines.
        line(c, p, 5.6f, 5.6f, 18.4f, 18.4f);
        line(c, p, 18.4f, 5.6f, 5.6f, 18.4f);
    }
}
