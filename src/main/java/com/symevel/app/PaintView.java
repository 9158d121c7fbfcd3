package com.symevel.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;

/**
 * Dead-simple paint canvas: large zoomed-to-fit view of an int[] pixel buffer, with touch events
 * reported in canvas-pixel coords. Stylus and finger input.
 */
public class PaintView extends View {
    public interface StrokeListener {
        void onDown(float x, float y, float pressure);
        void onMove(float x, float y, float pressure);
        void onUp();
    }

    private Bitmap bmp;
    private int cw, ch;
    private float scale = 1f, ox, oy;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG), bgPaint = new Paint();
    private StrokeListener listener;
    private long lastVT; private float lastVX, lastVY;   // finger-speed proxy state

    public PaintView(Context c) { super(c); bgPaint.setColor(0xFF111111); }

    public void setStrokeListener(StrokeListener l) { listener = l; }

    public void setPixels(int[] argb, int w, int h) {
        cw = w; ch = h;
        // The existing bitmap is reused when the size matches. It is recreated only when the size
        // changes.
        if (bmp == null || bmp.getWidth() != w || bmp.getHeight() != h)
            bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bmp.setPixels(argb, 0, w, 0, 0, w, h);
        computeTransform(); invalidate();
    }

    /** Re-blit only a changed region — cheap during brush drags. */
    public void updateRegion(int[] buf, int w, int h, int x0, int y0, int x1, int y1) {
        if (bmp == null || bmp.getWidth() != w || bmp.getHeight() != h) { setPixels(buf, w, h); return; }
        int rw = x1 - x0, rh = y1 - y0;
        if (rw <= 0 || rh <= 0) return;
        // x1 and y1 are exclusive. The offset reads the region from its own position in the
        // full-size buffer: w=100 and (x0,y0)=(10,20) give offset 2010.
        bmp.setPixels(buf, y0 * w + x0, w, x0, y0, rw, rh);
        invalidate();
    }

    /** Blit a small packed patch into the full-size bitmap. */
    public void updateRegionPacked(int[] patch, int px, int py, int pw, int ph) {
        if (bmp == null || pw <= 0 || ph <= 0) return;
        // The patch's row stride is pw, not the canvas width. There is no size check here, so the
        // patch must fit inside the bitmap or setPixels throws.
        bmp.setPixels(patch, 0, pw, px, py, pw, ph);
        invalidate();
    }

    private void computeTransform() {
        // Before layout the view width is 0. onSizeChanged calls this again once the view has a
        // size.
        if (cw == 0 || ch == 0 || getWidth() == 0) return;
        // Scale to fit the whole canvas and centre it on the other axis. Example: a 1080x2400 view
        // showing a 1000x1000 canvas gives scale 1.08, ox 0 and oy (2400 - 1080) / 2 = 660.
        scale = Math.min((float) getWidth() / cw, (float) getHeight() / ch);
        ox = (getWidth() - cw * scale) / 2f;
        oy = (getHeight() - ch * scale) / 2f;
    }

    @Override protected void onSizeChanged(int w, int h, int ow, int oh) { computeTransform(); }

    @Override protected void onDraw(Canvas canvas) {
        canvas.drawRect(0, 0, getWidth(), getHeight(), bgPaint);
        if (bmp != null) {
            Rect dst = new Rect((int) ox, (int) oy, (int) (ox + cw * scale), (int) (oy + ch * scale));
            canvas.drawBitmap(bmp, null, dst, paint);
        }
    }

    private float[] toCanvas(float sx, float sy) {
        return new float[]{(sx - ox) / scale, (sy - oy) / scale};
    }

    static float clamp01(float v) { return v < 0f ? 0f : (v > 1f ? 1f : v); }

    /** Contact area normalized to 0..1: TOUCH_MAJOR in px when it is reported, otherwise the
     *  normalized SIZE axis mapped to roughly the same band. */
    private float areaProxy(MotionEvent ev) {
        float major = ev.getTouchMajor();
        // A 15 px major axis maps to 0 and 105 px maps to 1. In the SIZE fallback, 0.02 maps to 0
        // and 0.27 maps to 1.
        if (major > 1f) return clamp01((major - 15f) / 90f);
        return clamp01((ev.getSize() - 0.02f) / 0.25f);
    }

    /** Pressure for one sample. Styli: the digitizer's pressure, clamped to 0.05..1. Fingers:
     *  estimated from contact area and speed. Updates the velocity state per call, so call once
     *  per sample. */
    private float eventPressure(MotionEvent ev, boolean isDown) {
        if (ev.getToolType(0) == MotionEvent.TOOL_TYPE_STYLUS) {
            float p = ev.getPressure();
            return p < 0.05f ? 0.05f : (p > 1f ? 1f : p);
        }
        float area = areaProxy(ev);
        float speedTerm;                       // 1 = slow = fully "on", 0 = very fast = grazing
        if (isDown) speedTerm = 0.75f;
        else {
            // dt is floored at 1 ms, so two samples with the same timestamp cannot divide by zero.
            float dt = Math.max(1f, ev.getEventTime() - lastVT);
            float v = (float) Math.hypot(ev.getX() - lastVX, ev.getY() - lastVY) / dt;  // px per ms
            // Speeds up to 0.15 px/ms give 1 and speeds from 3.15 up give 0. For example, 1.65
            // px/ms gives 0.5.
            speedTerm = clamp01(1f - (v - 0.15f) / 3f);
        }
        lastVX = ev.getX(); lastVY = ev.getY(); lastVT = ev.getEventTime();
        // Weighted blend of contact area and speed, scaled onto a floor.
        float blend = 0.6f * area + 0.4f * speedTerm;
        float floor = 0.3f;                    // never so light the stroke vanishes
        // Example: area 0.5 and speed term 1 give blend 0.7, so pressure is 0.7 * 0.7 + 0.3 =
        // 0.79.
        return Math.max(0.12f, Math.min(1f, blend * 0.7f + floor));
    }

    @Override public boolean onTouchEvent(MotionEvent ev) {
        // Returning false on ACTION_DOWN means Android sends no further events for that gesture.
        if (listener == null || bmp == null) return false;
        float[] p = toCanvas(ev.getX(), ev.getY());
        // Touches in the letterbox margin are pinned to the nearest edge pixel, so coordinates
        // stay in 0..cw-1 and 0..ch-1.
        float cx = Math.max(0, Math.min(cw - 1, p[0])), cy = Math.max(0, Math.min(ch - 1, p[1]));
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                listener.onDown(cx, cy, eventPressure(ev, true)); return true;
            case MotionEvent.ACTION_MOVE:
                // One pressure estimate for the whole batch, historical samples included.
                float pr = eventPressure(ev, false);
                int hist = ev.getHistorySize();
                // Historical samples are replayed oldest first, before the current position, so
                // the listener sees points in time order.
                for (int h = 0; h < hist; h++) {
                    float[] hp = toCanvas(ev.getHistoricalX(h), ev.getHistoricalY(h));
                    listener.onMove(Math.max(0, Math.min(cw - 1, hp[0])),
                                    Math.max(0, Math.min(ch - 1, hp[1])), pr);
                }
                listener.onMove(cx, cy, pr);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // CANCEL is treated like UP, so the listener always sees the stroke end.
                listener.onUp(); return true;
        }
        return false;
    }
}
