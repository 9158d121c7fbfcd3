/*
 * Memoizes four kinds of mask, one slot per kind. A call returns the stored array when width,
 * height and every parameter equal those of the last build for that kind; otherwise it counts a
 * miss, records the new key and rebuilds through Darkroom or Fx, overwriting the slot. Kinds never
 * evict one another, but alternating two parameter sets within one kind rebuilds on every call.
 * The -1 sizes together with the null mask check make the first call of each kind a miss.
 */
package com.symevel.app;

/** Keeps the last mask of each kind and rebuilds it only when its parameters change. */
public final class MaskCache {
    private float[] gMask; private int gW=-1,gH=-1; private float gAngle,gPos,gFeather;
    private float[] rMask; private int rW=-1,rH=-1; private float rCxF,rCyF,rSize,rFeather; private boolean rInvert;
    private float[] cMask; private int cW=-1,cH=-1; private float cCx,cCy,cRadius,cFeatherFrac; private int cFeatherPx;
    private float[] dMask; private int dW=-1,dH=-1; private float dCxF,dCyF,dReach;
    public long hits=0,misses=0;
    /**
     * Compares bit patterns rather than using ==, so a NaN parameter still matches itself and the
     * cache keeps hitting. 0.0f and -0.0f count as different keys.
     */
    private static boolean same(float a,float b){ return Float.floatToIntBits(a)==Float.floatToIntBits(b); }

    public float[] grad(int W,int H,float ang,float pos,float feath){
        // A hit hands back the very array held in the slot, so later hits see anything a caller
        // writes into it.
        if(gMask!=null&&gW==W&&gH==H&&same(gAngle,ang)&&same(gPos,pos)&&same(gFeather,feath)){hits++;return gMask;}
        misses++; gW=W;gH=H;gAngle=ang;gPos=pos;gFeather=feath;
        gMask=Darkroom.gradMask(W,H,ang,pos,feath); return gMask;
    }
    public float[] radial(int W,int H,float cxF,float cyF,float size,float feat,boolean invert){
        if(rMask!=null&&rW==W&&rH==H&&same(rCxF,cxF)&&same(rCyF,cyF)&&same(rSize,size)&&same(rFeather,feat)&&rInvert==invert){hits++;return rMask;}
        misses++; rW=W;rH=H;rCxF=cxF;rCyF=cyF;rSize=size;rFeather=feat;rInvert=invert;
        rMask=Darkroom.radialMask(W,H,cxF,cyF,size,feat,invert); return rMask;
    }
    public float[] control(int W,int H,float ccx,float ccy,float radius,float featherFrac,int featherPx){
        if(cMask!=null&&cW==W&&cH==H&&same(cCx,ccx)&&same(cCy,ccy)&&same(cRadius,radius)&&same(cFeatherFrac,featherFrac)&&cFeatherPx==featherPx){hits++;return cMask;}
        misses++; cW=W;cH=H;cCx=ccx;cCy=ccy;cRadius=radius;cFeatherFrac=featherFrac;cFeatherPx=featherPx;
        // Building and feathering are cached as one step, so a change to featherPx alone reruns
        // controlPointMask too.
        cMask=Fx.featherMask(Fx.controlPointMask(W,H,ccx,ccy,radius,featherFrac),W,H,featherPx); return cMask;
    }
    public float[] dim(int W,int H,float cxF,float cyF,float reach){
        if(dMask!=null&&dW==W&&dH==H&&same(dCxF,cxF)&&same(dCyF,cyF)&&same(dReach,reach)){hits++;return dMask;}
        misses++; dW=W;dH=H;dCxF=cxF;dCyF=cyF;dReach=reach;
        dMask=Darkroom.dimensionalizeMask(W,H,cxF,cyF,reach); return dMask;
    }
}
