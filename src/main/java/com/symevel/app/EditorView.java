package com.symevel.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

/**
 * Displays the current bitmap fitted to the view and handles the editor's gestures:
 *
 *   • Zoom           — pinch between MIN_ZOOM and MAX_ZOOM, double tap resets zoom and pan.
 *   • Two-finger tap — reported to the TwoFingerListener.
 *   • Guides         — rule-of-thirds / golden-ratio overlay, computed in matrix space.
 *   • Strokes        — in brush mode, one-finger drags paint instead of panning.
 *   • Swipe / drag   — optional modes that report one-finger drags to their listeners.
 *
 * Screen points are mapped back to bitmap pixels by inverting the fit ∙ zoom ∙ pan transform.
 */
public class EditorView extends View {

    public interface DragListener  { void onDragStart(); void onDragMove(int x, int y); }

    // ── tuning ──────────────────────────────────────────────────────────────
    /** A one-finger drag must travel further than this before it pans. */
    private static final float TOUCH_SLOP = 14f;

    // ── state ───────────────────────────────────────────────────────────────
    private       Bitmap        bmp;
    private       Bitmap        maskBmp;       // mask tint overlay
    private       int           bitmapWidth, bitmapHeight;
    private final Matrix        matrix = new Matrix();       // bitmap → screen transform
    private final Paint         paint  = new Paint(Paint.FILTER_BITMAP_FLAG);

    private final ScaleGestureDetector scaleDet;
    private final GestureDetector      tapDet;

    // fit-to-view base transform (computed from the view size)
    private float baseScale = 1f, baseOx = 0f, baseOy = 0f;

    // zoom∙pan on top of the base
    private float zoom = 1f, panX = 0f, panY = 0f;
    static final float MIN_ZOOM = 0.25f, MAX_ZOOM = 10f;

    private boolean brushMode = false;   // one-finger drags paint, not pan
    private boolean locked    = false;   // locked: no zoom, pan, swipe or drag
    private int      guideMode = GUIDE_NONE;
    public static final int GUIDE_NONE = 0, GUIDE_THIRDS = 1, GUIDE_GOLDEN = 2;
    private final Paint   guidePaint = new Paint();

    // touch state
    private float lastX, lastY, downX, downY;
    private boolean stroking, swipeStarted, dragStarted, panning;

    // ── listener interfaces ─────────────────────────────────────────────────
    public interface ScaleListener    { boolean onScale(float scaleFactor); }
    public interface TouchListener    { void onTouch(); }
    public interface TapListener      { void onTap(int bx, int by); }
    public interface StrokeListener   { void onStrokeDown(float bx, float by);
                                        void onStrokeMove(float bx, float by);
                                        void onStrokeUp(); }
    public interface SwipeListener    { void onSwipeStart(); void onSwipeMove(float dx, float dy); }
    public interface TwoFingerListener{ void onTwoFingerTap(float cx, float cy); }

    private ScaleListener     scaleListener;
    private TouchListener     touchListener;
    private TapListener       tapListener;
    private StrokeListener    strokeListener;
    private SwipeListener     swipeListener;
    private DragListener      dragListener;
    private TwoFingerListener twoFingerListener;
    private boolean swipeMode = false;
    private boolean dragMode  = false;

    /** Drag mode: a one-finger drag is reported to the DragListener in bitmap coordinates. */
    public void setDragMode(boolean on) { dragMode = on; }

    public boolean isDragMode() { return dragMode; }

    /** Swipe mode: a one-finger drag is reported to the SwipeListener as deltas. */
    public void setSwipeMode(boolean on) { swipeMode = on; }

    public boolean isSwipeMode()  { return swipeMode; }

    private final PigmentAndGestures.TwoFingerTap twoFinger = new PigmentAndGestures.TwoFingerTap();

    // ── constructor ─────────────────────────────────────────────────────────
    public EditorView(Context ctx) {
        super(ctx);
        setBackgroundColor(0xFF000000);

        scaleDet = new ScaleGestureDetector(ctx, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override public boolean onScale(ScaleGestureDetector d) {
                // A ScaleListener that returns true takes over the pinch: the view's own zoom is
                // left unchanged and only a redraw is requested.
                if (scaleListener != null && scaleListener.onScale(d.getScaleFactor())) { invalidate(); return true; }
                // Zoom is clamped to MIN_ZOOM..MAX_ZOOM, so 9 × a factor of 1.5 becomes 10, not
                // 13.5.
                zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom * d.getScaleFactor()));
                invalidate();
                return true;
            }
        });

        tapDet = new GestureDetector(ctx, new GestureDetector.SimpleOnGestureListener() {
            @Override public boolean onDoubleTap(MotionEvent e) {
                // While locked, a double tap neither resets zoom nor pan.
                if (locked) return false;
                zoom = 1f; panX = 0f; panY = 0f; invalidate(); return true;
            }
            @Override public boolean onSingleTapConfirmed(MotionEvent e) {
                // Confirmed taps arrive only after the double-tap window has passed. In brush mode
                // they are not reported, because the touch already began a stroke.
                if (tapListener != null && !brushMode) {
                    int[] p = toBitmap(e.getX(), e.getY());
                    if (p != null) { tapListener.onTap(p[0], p[1]); }
                }
                return true;
            }
        });
    }

    // ── public API ──────────────────────────────────────────────────────────
    public void setScaleListener (ScaleListener l)   { scaleListener  = l; }
    public void setTouchListener (TouchListener l)   { touchListener  = l; }
    public void setSwipeListener (SwipeListener l)   { swipeListener  = l; }
    public void setDragListener  (DragListener l)    { dragListener   = l; }
    public void setTwoFingerListener(TwoFingerListener l) { twoFingerListener = l; }
    public void setLocked        (boolean v)         { locked = v; }
    public boolean isLocked      ()                  { return locked; }

    public void setGuides(int mode) {
        guideMode = mode;
        guidePaint.setStyle(Paint.Style.STROKE);
        guidePaint.setStrokeWidth(2f);
        guidePaint.setColor(0xCCFFFFFF);
        invalidate();
    }
    public void setTapListener      (TapListener l)   { tapListener    = l; }
    public void setStrokeListener   (StrokeListener l){ strokeListener = l; }
    public void setBrushMode        (boolean v)       { brushMode      = v; }

    public void setBitmap(Bitmap bitmap) {
        bmp = bitmap;
        // Any mask is recycled on every new bitmap, so setMask must be called again after each
        // setBitmap.
        if (maskBmp != null) { maskBmp.recycle(); maskBmp = null; }
        // A null bitmap keeps the old width and height. Drawing and mapping check bmp for null
        // first.
        if (bitmap != null) {
            bitmapWidth  = bitmap.getWidth();
            bitmapHeight = bitmap.getHeight();
        }
        requestLayout();
        invalidate();
    }

    /** Translucent red tint overlay built from a per-pixel alpha mask. */
    public void setMask(float[] alpha, int w, int h) {
        if (alpha == null || bmp == null) { clearMask(); return; }
        // alpha needs at least w × h entries. The mask is drawn through the same matrix as the
        // bitmap, so it lines up only when w and h equal the bitmap size.
        int[] px = new int[w * h];
        for (int i = 0; i < px.length; i++) {
            // Alpha is capped at 1 and scaled to 0x66, so 1.0 gives 102 of 255 and 0.5 gives 51.
            int a = (int) (Math.min(1f, alpha[i]) * 0x66); // ~40% max
            px[i] = (a << 24) | 0x00FF2A2A;
        }
        if (maskBmp != null) maskBmp.recycle();
        maskBmp = Bitmap.createBitmap(px, w, h, Bitmap.Config.ARGB_8888);
        invalidate();
    }

    public void clearMask() { if (maskBmp != null) { maskBmp.recycle(); maskBmp = null; } invalidate(); }

    /** Fit-to-view scale and offset. Recomputed on every draw and mapping. */
    private void computeBase() {
        float vw = getWidth(), vh = getHeight();
        // Before layout the size is zero. Returning early avoids dividing by zero and keeps the
        // previous base values.
        if (vw == 0f || vh == 0f || bitmapWidth == 0) return;
        // The smaller ratio fits the whole bitmap with bars on the other axis. A 4000×3000 bitmap
        // in a 1080×1920 view gives scale 0.27, height 810 and baseOy (1920 − 810) / 2 = 555.
        baseScale = Math.min(vw / bitmapWidth, vh / bitmapHeight);
        baseOx = (vw - bitmapWidth  * baseScale) / 2f;
        baseOy = (vh - bitmapHeight * baseScale) / 2f;
    }

    private void computeMatrix() {
        computeBase();
        float cx = getWidth() / 2f, cy = getHeight() / 2f;
        float s = baseScale * zoom;
        matrix.reset();
        // The translation that follows zooms the fitted image about the view centre and then adds
        // the pan. At zoom 1 it reduces to base offset plus pan. toBitmap inverts this exact
        // formula, so the two must change together.
        matrix.postScale(s, s);
        // User zoom is anchored at the view centre.
        matrix.postTranslate(baseOx * zoom + panX + cx * (1f - zoom),
                             baseOy * zoom + panY + cy * (1f - zoom));
    }

    /** Maps a screen point to bitmap coordinates, or null when it falls outside the bitmap. */
    public int[] screenToBitmap(float sx, float sy) { return toBitmap(sx, sy); }

    /** Screen → bitmap. Inverts {@link #computeMatrix()} directly. */
    private int[] toBitmap(float sx, float sy) {
        if (bmp == null || bitmapWidth == 0) return null;
        computeBase();
        float cx = getWidth() / 2f, cy = getHeight() / 2f;
        float s  = baseScale * zoom;
        float bx = (sx - panX - cx * (1f - zoom) - baseOx * zoom) / s;
        float by = (sy - panY - cy * (1f - zoom) - baseOy * zoom) / s;
        // The cast truncates toward zero, so a point up to one pixel left of or above the bitmap
        // still maps to column or row 0.
        int ix = (int) bx, iy = (int) by;
        if (ix < 0 || iy < 0 || ix >= bitmapWidth || iy >= bitmapHeight) return null;
        return new int[]{ ix, iy };
    }

    // ── drawing ─────────────────────────────────────────────────────────────
    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (bmp == null || bitmapWidth == 0) return;
        computeMatrix();
        canvas.drawBitmap(bmp, matrix, paint);
        // The mask is drawn with the same matrix, so it follows zoom and pan.
        if (maskBmp != null) canvas.drawBitmap(maskBmp, matrix, paint);
        if (guideMode != GUIDE_NONE) drawGuides(canvas);
    }

    private void drawGuides(Canvas canvas) {
        RectF r = new RectF(0, 0, bitmapWidth, bitmapHeight);
        // The mapped rect is the bitmap's on-screen box, so the guides follow zoom and pan.
        matrix.mapRect(r);              // guides live in matrix space, like a crop
        float l = r.left, t = r.top, w = r.width(), h = r.height();
        if (guideMode == GUIDE_THIRDS) {
            for (int i = 1; i <= 2; i++) {
                float x = l + w * i / 3f; canvas.drawLine(x, t, x, t + h, guidePaint);
                float y = t + h * i / 3f; canvas.drawLine(l, y, l + w, y, guidePaint);
            }
        } else {
            // Golden ratio: four cutting lines plus a sequence of nested squares.
            float phi = 0.618034f;
            canvas.drawLine(l + w * phi,       t, l + w * phi,       t + h, guidePaint);
            canvas.drawLine(l + w * (1 - phi), t, l + w * (1 - phi), t + h, guidePaint);
            canvas.drawLine(l, t + h * phi,        l + w, t + h * phi, guidePaint);
            canvas.drawLine(l, t + h * (1 - phi),  l + w, t + h * (1 - phi), guidePaint);
            float sl = l, st = t, sw = w, sh = h;
            // At most five rectangles are drawn, and the first is the whole image frame.
            for (int i = 0; i < 5; i++) {
                canvas.drawRect(sl, st, sl + sw, st + sh, guidePaint);
                // place the next square in the remaining area
                if (sw >= sh) { sw -= sh; }   // square on the right, the rest on the left
                else          { sh -= sw; }   // square at the bottom, the rest above
                // Stops early once a side is under 8 screen pixels.
                if (sw < 8 || sh < 8) break;
            }
        }
    }

    // ── touch handling ──────────────────────────────────────────────────────
    @Override public boolean onTouchEvent(MotionEvent event) {
        // Fires on every first touch, even when the view is locked.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN && touchListener != null) {
            touchListener.onTouch();
        }
        // While locked the scale detector gets no events, so pinching does nothing. The tap
        // detector is still fed, so single taps are still reported.
        if (!locked) scaleDet.onTouchEvent(event);
        tapDet.onTouchEvent(event);

        // ── two-finger tap detection ───────────────────────────────────────
        int ma = event.getActionMasked();
        if (ma == MotionEvent.ACTION_POINTER_DOWN) {
            int idx = event.getActionIndex();
            twoFinger.onPointerDown(event.getPointerId(idx),
                    event.getX(idx), event.getY(idx), event.getEventTime());
        } else if (ma == MotionEvent.ACTION_MOVE) {
            for (int i = 0; i < event.getPointerCount(); i++) {
                twoFinger.onPointerMove(event.getPointerId(i), event.getX(i), event.getY(i));
            }
            // Once a pinch starts, the touch can no longer count as a two-finger tap.
            if (scaleDet.isInProgress()) twoFinger.reset();
        } else if (ma == MotionEvent.ACTION_POINTER_UP) {
            int idx = event.getActionIndex();
            // A pointer lifted while a pinch is in progress is not a two-finger tap.
            if (!scaleDet.isInProgress()
                    && twoFinger.onPointerUp(event.getPointerId(idx), event.getEventTime())
                    && twoFingerListener != null) {
                // An open stroke is closed before the tap is reported, so the listener never sees
                // a tap in the middle of a stroke.
                if (stroking && strokeListener != null) { strokeListener.onStrokeUp(); stroking = false; }
                twoFingerListener.onTwoFingerTap(twoFinger.tapX(), twoFinger.tapY());
            }
        }

        // While pinching, one-finger handling is skipped, any stroke is ended and panning stops.
        if (scaleDet.isInProgress()) {
            if (stroking && strokeListener != null) { strokeListener.onStrokeUp(); stroking = false; }
            panning = false;
            return true;
        }

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                twoFinger.reset(); // clear any stale two-finger state
                twoFinger.onPointerDown(event.getPointerId(0), event.getX(), event.getY(), event.getEventTime());
                downX = lastX = event.getX(); downY = lastY = event.getY(); panning = false;
                // Brush mode: a one-finger drag paints instead of panning.
                if (brushMode && strokeListener != null && event.getPointerCount() == 1) {
                    int[] bp = toBitmap(downX, downY);
                    if (bp != null) { stroking = true; strokeListener.onStrokeDown(bp[0], bp[1]); }
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // Moves with more than one finger are ignored here.
                if (event.getPointerCount() != 1) break;
                // dx and dy are measured from the down point and serve only the slop test. Pan,
                // swipe and drag use the last point.
                float dx = event.getX() - downX, dy = event.getY() - downY;
                // Branch order sets priority: stroke, then swipe, then drag, then pan.
                if (stroking && strokeListener != null) {
                    int[] bp = toBitmap(event.getX(), event.getY());
                    if (bp != null) strokeListener.onStrokeMove(bp[0], bp[1]);
                } else if (swipeMode && swipeListener != null && !locked) {
                    if (!swipeStarted) { swipeStarted = true; swipeListener.onSwipeStart(); }
                    swipeListener.onSwipeMove(event.getX() - lastX, event.getY() - lastY);
                    lastX = event.getX(); lastY = event.getY();
                } else if (dragMode && dragListener != null && !locked) {
                    int[] bp = toBitmap(event.getX(), event.getY());
                    // Drag points off the bitmap are dropped. onDragStart waits for the first
                    // point that lands on it.
                    if (bp != null) {
                        if (!dragStarted) { dragStarted = true; dragListener.onDragStart(); }
                        dragListener.onDragMove(bp[0], bp[1]);
                    }
                    lastX = event.getX(); lastY = event.getY();
                } else if (!brushMode && !locked && (panning || dx * dx + dy * dy > TOUCH_SLOP * TOUCH_SLOP)) {
                    // Past the slop, a drag pans; small finger jitter is treated as a tap.
                    panning = true;
                    // lastX still holds the down point on the first pan move, so the slop distance
                    // is applied too and no motion is lost.
                    panX += event.getX() - lastX; panY += event.getY() - lastY;
                    lastX = event.getX(); lastY = event.getY();
                    invalidate();
                }
                break;
            case MotionEvent.ACTION_POINTER_UP: {
                // The finger that stays down becomes the last point, so a pan after a pinch
                // does not jump.
                int k = event.getActionIndex() == 0 ? 1 : 0;
                lastX = event.getX(k); lastY = event.getY(k);
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                swipeStarted = false; dragStarted = false;
                twoFinger.reset();
                if (stroking && strokeListener != null) { strokeListener.onStrokeUp(); stroking = false; }
                panning = false;
                break;
        }
        // Always true, so this view keeps receiving the rest of every gesture.
        return true;
    }

}
