package com.symevel.app;

import android.view.View;
import android.widget.Button;

/**
 * Click listener that passes both int arrays, the index and the buttons on to MainActivity. The
 * arrays are held by reference, not copied.
 */
public final class MainActivity$$ExternalSyntheticLambda369 implements View.OnClickListener {
    public final /* synthetic */ MainActivity f$0;
    public final /* synthetic */ int[] f$1;
    public final /* synthetic */ int[] f$2;
    public final /* synthetic */ int f$3;
    public final /* synthetic */ Button[] f$4;

    public /* synthetic */ MainActivity$$ExternalSyntheticLambda369(MainActivity mainActivity, int[] values, int[] otherValues, int i, Button[] buttons) {
        this.f$0 = mainActivity;
        this.f$1 = values;
        this.f$2 = otherValues;
        this.f$3 = i;
        this.f$4 = buttons;
    }

    @Override
    public final void onClick(View view) {
        this.f$0._lambda$showNewImageDialog$356$com_symevel_app_MainActivity(this.f$1, this.f$2, this.f$3, this.f$4, view);
    }
}
