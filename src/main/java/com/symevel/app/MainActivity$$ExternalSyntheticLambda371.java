package com.symevel.app;

import android.app.AlertDialog;
import android.view.View;

/**
 * Click listener that passes two ints, the values array and the dialog holder on to MainActivity.
 * The dialogs array is shared by reference with its creator.
 */
public final class MainActivity$$ExternalSyntheticLambda371 implements View.OnClickListener {
    public final /* synthetic */ MainActivity f$0;
    public final /* synthetic */ int f$1;
    public final /* synthetic */ int f$2;
    public final /* synthetic */ int[] f$3;
    public final /* synthetic */ AlertDialog[] f$4;

    public /* synthetic */ MainActivity$$ExternalSyntheticLambda371(MainActivity mainActivity, int first, int second, int[] values, AlertDialog[] dialogs) {
        this.f$0 = mainActivity;
        this.f$1 = first;
        this.f$2 = second;
        this.f$3 = values;
        this.f$4 = dialogs;
    }

    @Override
    public final void onClick(View view) {
        this.f$0._lambda$showNewImageDialog$358$com_symevel_app_MainActivity(this.f$1, this.f$2, this.f$3, this.f$4, view);
    }
}
