/*
 * Forwards a click to MainActivity.createNewImage with a preset width and height fixed at
 * construction, the shared kind and dialog arrays, and the clicked view.
 */
package com.symevel.app;

import android.app.AlertDialog;
import android.view.View;

public final class NewImageSizeClick implements View.OnClickListener {
    private final MainActivity activity;
    private final int width;
    private final int height;
    /**
     * The array itself is passed, so createNewImage sees whatever it holds when the click happens,
     * not what it held when this listener was built.
     */
    private final int[] kind;
    private final AlertDialog[] dialog;

    public NewImageSizeClick(MainActivity activity, int width, int height, int[] kind, AlertDialog[] dialog) {
        this.activity = activity;
        this.width = width;
        this.height = height;
        this.kind = kind;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {
        this.activity.createNewImage(this.width, this.height, this.kind, this.dialog, view);
    }
}
