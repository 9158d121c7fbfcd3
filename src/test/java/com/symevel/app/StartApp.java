package com.symevel.app;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start: runs MainActivity under Robolectric at a phone size and saves what the screen shows
 * (the window and any open dialog) to target/screen.png. -Dopen=FILE opens a photo or .kst first,
 * as the Open tool does; -Dpress="A,B" then presses the views whose text or name is A, then B.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h760dp-xhdpi")
public class StartApp {
    @Test public void start() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        String open = System.getProperty("open", "");
        if (!open.isEmpty()) {
            Dialog d = ShadowDialog.getLatestDialog();
            if (d != null) d.dismiss();
            a.openUri(Uri.fromFile(new File(open)));
        }
        for (String name : System.getProperty("press", "").split(",")) {
            if (name.trim().isEmpty()) continue;
            Driver.press(a, name.trim());
        }
        View root = a.getWindow().getDecorView();
        int sw = 720, sh = 1520;
        Driver.layout(a);
        Bitmap shot = Bitmap.createBitmap(sw, sh, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(shot);
        root.draw(c);
        Dialog d = ShadowDialog.getLatestDialog();
        if (d != null && d.isShowing()) {
            View dv = d.getWindow().getDecorView();
            dv.measure(View.MeasureSpec.makeMeasureSpec(sw - 80, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(sh - 200, View.MeasureSpec.AT_MOST));
            dv.layout(0, 0, dv.getMeasuredWidth(), dv.getMeasuredHeight());
            c.drawColor(0x88000000);
            c.save();
            c.translate(40, (sh - dv.getMeasuredHeight()) / 2f);
            dv.draw(c);
            c.restore();
        }
        new File("target").mkdirs();
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: target/screen.png");
    }
}
