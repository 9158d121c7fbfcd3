/*
 * Forwards a click to MainActivity.selectEnlargeScale, passing this button's fixed index, the
 * shared scale, button and refresh arrays, and the clicked view.
 */
package com.symevel.app;

import android.view.View;
import android.widget.Button;

public final class EnlargeScaleClick implements View.OnClickListener {
    private final MainActivity activity;
    private final int[] scale;
    private final int index;
    private final Button[] buttons;
    private final Runnable[] refresh;

    public EnlargeScaleClick(MainActivity activity, int[] scale, int index, Button[] buttons, Runnable[] refresh) {
        this.activity = activity;
        this.scale = scale;
        this.index = index;
        this.buttons = buttons;
        this.refresh = refresh;
    }

    @Override
    public void onClick(View view) {
        // The arrays go by reference, so whatever the activity writes into them is seen by every
        // holder of the same arrays.
        this.activity.selectEnlargeScale(this.scale, this.index, this.buttons, this.refresh, view);
    }
}
