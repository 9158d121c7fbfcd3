/*
 * Forwards a click to MainActivity.selectNewImageTab with this tab's fixed index, the shared tab
 * and kind arrays, the tab buttons and the clicked view.
 */
package com.symevel.app;

import android.view.View;
import android.widget.Button;

public final class NewImageTabClick implements View.OnClickListener {
    private final MainActivity activity;
    private final int[] tab;
    private final int[] kind;
    /**
     * Fixed per listener, while the tab and kind arrays are shared references whose contents may
     * change between clicks.
     */
    private final int index;
    private final Button[] tabButtons;

    public NewImageTabClick(MainActivity activity, int[] tab, int[] kind, int index, Button[] tabButtons) {
        this.activity = activity;
        this.tab = tab;
        this.kind = kind;
        this.index = index;
        this.tabButtons = tabButtons;
    }

    @Override
    public void onClick(View view) {
        this.activity.selectNewImageTab(this.tab, this.kind, this.index, this.tabButtons, view);
    }
}
