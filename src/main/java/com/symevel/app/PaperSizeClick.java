/*
 * Forwards a click to MainActivity.selectPaperSize with this button's fixed index, the shared
 * paper, button and refresh arrays, and the clicked view.
 */
package com.symevel.app;

import android.view.View;
import android.widget.Button;

public final class PaperSizeClick implements View.OnClickListener {
    private final MainActivity activity;
    private final int[] paper;
    private final int index;
    private final Button[] buttons;
    /**
     * Held as an array rather than a Runnable, so an element stored there after construction still
     * reaches selectPaperSize.
     */
    private final Runnable[] refresh;

    public PaperSizeClick(MainActivity activity, int[] paper, int index, Button[] buttons, Runnable[] refresh) {
        this.activity = activity;
        this.paper = paper;
        this.index = index;
        this.buttons = buttons;
        this.refresh = refresh;
    }

    @Override
    public void onClick(View view) {
        this.activity.selectPaperSize(this.paper, this.index, this.buttons, this.refresh, view);
    }
}
