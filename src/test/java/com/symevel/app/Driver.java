package com.symevel.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** Drives MainActivity as a user does: presses, sliders, taps and drags on its views. */
final class Driver {
    private Driver() {}

    /** Starts the app and closes the New image dialog it opens. */
    static MainActivity start() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        Dialog d = ShadowDialog.getLatestDialog();
        if (d != null) d.dismiss();
        layout(a);
        return a;
    }

    /** Lays the window out at a phone size, so the stage maps touches to pixels. */
    static void layout(MainActivity a) {
        View root = a.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1520, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 720, 1520);
    }

    /** A w × h test photo: a red-to-blue ramp across, green down, saved as PNG. */
    static File photoFile(int w, int h) throws Exception {
        int[] px = new int[w * h];
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++)
                px[y * w + x] = 0xFF000000 | (255 * x / w) << 16 | (255 * y / h) << 8 | (255 - 255 * x / w);
        File f = File.createTempFile("photo", ".png");
        try (FileOutputStream out = new FileOutputStream(f)) {
            Bitmap.createBitmap(px, w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return f;
    }

    /** Opens a file as the Open tool's picker result does. */
    static void open(MainActivity a, File f) {
        a.openUri(Uri.fromFile(f));
        idle();
        layout(a);
    }

    static MainActivity startWithPhoto(int w, int h) throws Exception {
        MainActivity a = start();
        open(a, photoFile(w, h));
        return a;
    }

    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /** The root of the open dialog, or else of the window. */
    static View screen(MainActivity a) {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? d.getWindow().getDecorView() : a.getWindow().getDecorView();
    }

    /** Presses the view named so (text or content description), in the dialog or the window. */
    static void press(MainActivity a, String name) {
        View v = find(screen(a), name);
        if (v == null) v = find(a.getWindow().getDecorView(), name);
        if (v == null) throw new AssertionError("nothing named " + name);
        v.performClick();
        idle();
    }

    /** Moves the slider named so (in the open dialog, or else in the panel) to a fraction of its range. */
    static void slide(MainActivity a, String name, float fraction) {
        View root = screen(a);
        View v = find(root == a.getWindow().getDecorView() ? a.panel : root, name);
        if (!(v instanceof SeekBar)) throw new AssertionError("no slider " + name);
        SeekBar s = (SeekBar) v;
        s.setProgress(Math.round(fraction * s.getMax()));
        idle();
    }

    /** The first shown view whose text or content description is the name. */
    static View find(View v, String name) {
        CharSequence cd = v.getContentDescription();
        if (v.isShown() && ((cd != null && name.contentEquals(cd))
                || (v instanceof TextView && name.contentEquals(((TextView) v).getText())))) return v;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View f = find(g.getChildAt(i), name);
                if (f != null) return f;
            }
        }
        return null;
    }

    /** All text shown under a view, one line per TextView. */
    static String text(View v) {
        StringBuilder sb = new StringBuilder();
        if (v instanceof TextView && v.isShown()) sb.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) sb.append(text(((ViewGroup) v).getChildAt(i)));
        return sb.toString();
    }

    /** A one-finger tap at view coordinates, let through the double-tap wait. */
    static void tap(View v, float x, float y) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /** A one-finger drag through the points {x0, y0, x1, y1, ...} in view coordinates. */
    static void drag(View v, float... xy) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, xy[0], xy[1], 0));
        for (int i = 2; i < xy.length; i += 2)
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, xy[i], xy[i + 1], 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * xy.length, MotionEvent.ACTION_UP, xy[xy.length - 2], xy[xy.length - 1], 0));
        idle();
    }
}
