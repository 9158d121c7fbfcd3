package com.symevel.app;

import android.view.View;
import android.widget.Button;

/**
 * Click listener that passes its stored values and the clicked view on to MainActivity. The arrays
 * are not copied, so every holder of them sees changes.
 */
public final class MainActivity$$ExternalSyntheticLambda325 implements View.OnClickListener {
    public final /* synthetic */ MainActivity f$0;
    public final /* synthetic */ int[] f$1;
    public final /* synthetic */ int f$2;
    public final /* synthetic */ Button[] f$3;
    public final /* synthetic */ Runnable[] f$4;

    public /* synthetic */ MainActivity$$ExternalSyntheticLambda325(MainActivity mainActivity, int[] values, int i, Button[] buttons, Runnable[] runnables) {
        this.f$0 = mainActivity;
        this.f$1 = values;
        this.f$2 = i;
        this.f$3 = buttons;
        this.f$4 = runnables;
    }

    @Override
    public final void onClick(View view) {
        this.f$0._lambda$showEnlargerDialog$390$com_symevel_app_MainActivity(this.f$1, this.f$2, this.f$3, this.f$4, view);
    }
}
