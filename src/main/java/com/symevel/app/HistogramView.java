/*
 * Shows an RGB histogram as three translucent bar layers on a dark background. setHistogram takes
 * a 768-entry array laid out as R, G, then B counts for 256 levels, finds the peak and redraws.
 * onDraw scales every bar by that one peak.
 */
package com.symevel.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

/** RGB histogram — draws R/G/B channel bars as overlapping translucent fills. */
public class HistogramView extends View {
    private int[] hist;   // [R×256, G×256, B×256]
    private int peak=1;
    private final Paint pr=new Paint(),pg=new Paint(),pb=new Paint(),bg=new Paint();

    public HistogramView(Context c){
        super(c);
        pr.setColor(0xCCFF5040); pg.setColor(0xCC40C060); pb.setColor(0xCC5080FF);
        bg.setColor(0xFF1A1A1A);
    }
    public void setHistogram(int[] h){
        hist=h; peak=1;
        // One peak across all channels keeps them on a common scale; starting at 1 avoids division
        // by zero.
        if(h!=null) for(int v:h) if(v>peak)peak=v;
        invalidate();
    }
    @Override protected void onMeasure(int w,int h){
        setMeasuredDimension(MeasureSpec.getSize(w),(int)(72*getResources().getDisplayMetrics().density));
    }
    @Override protected void onDraw(Canvas c){
        super.onDraw(c);
        c.drawRect(0,0,getWidth(),getHeight(),bg);
        if(hist==null) return;
        float w=getWidth(), h=getHeight(), bw=w/256f;
        for(int i=0;i<256;i++){
            float x=i*bw;
            // Heights are relative to the peak; e.g. h=144, peak 1000, count 500 gives 72 pixels.
            float rh=hist[i]*h/peak, gh=hist[i+256]*h/peak, bh=hist[i+512]*h/peak;
            if(rh>0) c.drawRect(x,h-rh,x+bw,h,pr);
            if(gh>0) c.drawRect(x,h-gh,x+bw,h,pg);
            if(bh>0) c.drawRect(x,h-bh,x+bw,h,pb);
        }
    }
}
