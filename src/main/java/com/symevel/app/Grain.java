/*
 * Builds square, seeded grayscale texture maps for fourteen surface families, and gives each
 * family and variation a flat base colour. generate seeds a Noise from the caller's seed, family
 * and variation, then picks one of the gen* primitives with parameters chosen per variation. It
 * finishes with normalize, so each result spans 0..1, or is all 0.5 when flat. The primitives
 * write into a size*size row-major array by combining sine patterns with Noise.fbm layers.
 * genFibers is the only one that adds into the zero-filled array instead of assigning each cell.
 */
package com.symevel.app;

/**
 * Procedural surface ("grain") families. Everything is computed from value-noise.
 * A family is a <i>pattern primitive</i>; variations within it are
 * parameter presets over that primitive. Produces a grain intensity map normalised to 0..1.
 */
public final class Grain {
  private Grain() {}

  public static final int CANVAS=0, RICE_PAPER=1, CONCRETE=2, COLD_PRESS=3, HOT_PRESS=4,
      LINEN=5, WOOD=6, SAND=7, PLASTER=8, METAL=9, STONE=10, BURLAP=11, DENIM=12, SPECIAL=13;
  /**
   * Matches the constants 0..13 and the length of the name tables.
   */
  public static final int FAMILY_COUNT=14;
  /**
   * Indexed by the family constants, so its order must follow them.
   */
  public static final String[] FAMILY_NAMES={
      "Canvas","Rice paper","Concrete","Cold press","Hot press","Linen","Wood",
      "Sand","Plaster","Metal","Stone","Burlap","Denim","Special"};

  /** Number of variations per family. */
  static final int[] VAR_COUNTS={4,3,4,3,2,3,4,3,3,4,3,4,3,4};

  /** Variation names per family (UI + tuning reference). */
  static final String[][] VAR_NAMES={
      {"Medium weave","Fine weave","Coarse weave","Primed smooth"},
      {"Natural","Heavy fiber","Sized"},
      {"Poured","Board-formed","Weathered","Polished"},
      {"Rough","Medium","Extra rough"},
      {"Smooth","Satin"},
      {"Fine linen","Coarse linen","Raw"},
      {"Oak","Pine","Walnut","Driftwood"},
      {"Fine","Coarse","Dune ripple"},
      {"Smooth","Trowelled","Orange-peel"},
      {"Brushed steel","Hammered","Rusted iron","Copper"},
      {"Slate","Granite","Limestone"},
      {"Coarse weave","Fine weave","Open weave","Jute"},
      {"Indigo twill","Black denim","Stonewashed"},
      {"Blackboard","Gold foil","Silver foil","Candy wrapper"}};

  /**
   * No bounds check: a family outside 0..13 throws ArrayIndexOutOfBoundsException.
   */
  public static int variationCount(int family){return VAR_COUNTS[family];}
  public static String variationName(int family,int variation){return VAR_NAMES[family][variation];}

  /** base paper colour (rgb 0..1) for a family+variation — the "blank sheet" you print
   *  onto. Grains are naturally white (paper), grey (concrete/metal) or dark (denim/foil). */
  public static float[] paperColor(int family,int variation){
    // Single-colour families ignore variation. In the ternary chains any unmatched variation,
    // including an out-of-range one, gets the final colour, and an unknown family gets the default
    // near-white.
    switch(family){
      case CANVAS:     return new float[]{0.965f,0.945f,0.905f};
      case RICE_PAPER: return variation==2?new float[]{0.975f,0.965f,0.940f}:new float[]{0.955f,0.935f,0.885f};
      case CONCRETE:   return variation==3?new float[]{0.78f,0.78f,0.775f}:new float[]{0.700f,0.695f,0.685f};
      case COLD_PRESS: return new float[]{0.970f,0.958f,0.930f};
      case HOT_PRESS:  return new float[]{0.978f,0.970f,0.950f};
      case LINEN:      return new float[]{0.940f,0.915f,0.865f};
      case WOOD:       return variation==0?new float[]{0.760f,0.600f,0.430f}:variation==1?new float[]{0.830f,0.700f,0.520f}:variation==2?new float[]{0.420f,0.300f,0.210f}:new float[]{0.720f,0.660f,0.580f};
      case SAND:       return new float[]{0.900f,0.820f,0.680f};
      case PLASTER:    return new float[]{0.940f,0.935f,0.920f};
      case METAL:      return variation==0?new float[]{0.720f,0.730f,0.745f}:variation==1?new float[]{0.640f,0.645f,0.655f}:variation==2?new float[]{0.520f,0.360f,0.240f}:new float[]{0.760f,0.520f,0.360f};
      case STONE:      return variation==0?new float[]{0.420f,0.430f,0.450f}:variation==1?new float[]{0.620f,0.620f,0.625f}:new float[]{0.800f,0.785f,0.750f};
      case BURLAP:     return new float[]{0.760f,0.660f,0.520f};
      case DENIM:      return variation==1?new float[]{0.180f,0.190f,0.210f}:variation==2?new float[]{0.420f,0.500f,0.620f}:new float[]{0.230f,0.310f,0.480f};
      case SPECIAL:    return variation==0?new float[]{0.160f,0.170f,0.190f}:variation==1?new float[]{0.830f,0.620f,0.250f}:variation==2?new float[]{0.780f,0.790f,0.810f}:new float[]{0.850f,0.300f,0.450f};
      default:         return new float[]{0.96f,0.95f,0.92f};
    }
  }

  /** Generate the grain map for a family+variation. Deterministic for a given seed. */
  public static float[] generate(int family,int variation,int size,long seed){
    // Mixes family and variation into the seed, so one user seed gives different noise per preset;
    // e.g. seed 0, CONCRETE, variation 1 gives 0+202+7+1=210.
    Noise n=new Noise(seed*31+family*101+variation*7+1);
    float[] r=new float[size*size];
    switch(family){
      // Primed smooth reuses frequency 26 but drops irregularity to 0.25 and depth to 0.15,
      // flattening the weave.
      case CANVAS:     genWeave(r,size,n,variation==0?26:variation==1?44:variation==2?15:26, variation==3?0.25f:1f, variation==3?0.15f:0.55f); break;
      case LINEN:      genWeave(r,size,n,variation==0?40:variation==1?20:30, 1f, 0.45f); break;
      case BURLAP:     genWeave(r,size,n,variation==0?12:variation==1?22:variation==2?8:16, 1.6f, 0.8f); break;
      case DENIM:      genTwill(r,size,n,variation==0?34:variation==1?40:28); break;
      case RICE_PAPER: genFibers(r,size,n,variation==0?260:variation==1?520:120, 0.5f); break;
      case CONCRETE:   genBlotch(r,size,n,variation==0?5:variation==1?4:variation==2?6:3, variation==3?0.25f:0.6f, 0.35f); break;
      case PLASTER:    genBlotch(r,size,n,variation==0?3:5, variation==0?0.2f:0.45f, variation==2?0.5f:0.2f); break;
      case COLD_PRESS: genBlotch(r,size,n,14, 0.5f, 0.35f); break;
      case HOT_PRESS:  genBlotch(r,size,n,10, 0.18f, 0.1f); break;
      case SAND:       genSand(r,size,n, variation==0?90:variation==1?45:60, variation==2); break;
      case WOOD:       genWood(r,size,n,variation); break;
      case STONE:      genBlotch(r,size,n, variation==0?7:variation==1?9:5, 0.55f, 0.3f); break;
      case METAL:      genMetal(r,size,n,variation); break;
      case SPECIAL:    genSpecial(r,size,n,variation); break;
      default:         genBlotch(r,size,n,6, 0.4f, 0.25f); break;
    }
    // Min-max normalisation cancels each primitive's 0.5 offset and overall scale, so only the
    // relative weights of its terms shape the output.
    normalize(r); return r;
  }

  // --- primitives ---

  static void genWeave(float[] r,int size,Noise n,float freq,float irregular,float depth){
    for(int y=0;y<size;y++)for(int x=0;x<size;x++){
      // Scaling by 2π makes freq the number of sine cycles across the tile; with integer freq,
      // x=size lands on the same phase as x=0, so edges match.
      double wx=(float)x/size*freq*6.283185307179586, wy=(float)y/size*freq*6.283185307179586;
      // fbm is 0..1, so each jitter lies within ±2*irregular radians (±3.2 for burlap); the +40
      // offset decorrelates the x and y displacements.
      float jx=(n.fbm(x*0.05f,y*0.05f,8,3)-0.5f)*(4f*irregular), jy=(n.fbm(x*0.05f+40,y*0.05f+40,8,3)-0.5f)*(4f*irregular);
      // The product of the two thread sines alternates sign cell by cell, giving the over/under
      // checker of a plain weave.
      float weaveCross=(float)Math.sin(wx+jx)*(float)Math.sin(wy+jy);
      float fibre=(n.fbm(x*0.4f,y*0.4f,16,2)-0.5f)*0.12f;
      r[y*size+x]=0.5f+weaveCross*0.5f*depth+fibre;
    }
  }
  static void genTwill(float[] r,int size,Noise n,float freq){
    for(int y=0;y<size;y++)for(int x=0;x<size;x++){
      double diag=((x+y)/(float)size*freq*6.283185307179586);
      float q=(float)Math.sin(diag)*0.32f;
      float fibre=(n.fbm(x*0.35f,y*0.35f,16,2)-0.5f)*0.14f;
      r[y*size+x]=0.5f+q+fibre;
    }
  }
  static void genFibers(float[] r,int size,Noise n,int fibers,float intensity){
    // The fiber layout comes from its own Random derived from the noise seed, so it is
    // deterministic for a given seed.
    java.util.Random rnd=new java.util.Random(n.seed^0x9E3779B9L);
    for(int i=0;i<fibers;i++){
      float cx=rnd.nextFloat()*size, cy=rnd.nextFloat()*size;
      // Fibers share one base direction, spread by ±0.6 radians.
      float ang=0.62831855f+(rnd.nextFloat()-0.5f)*1.2f;
      float len=6+rnd.nextFloat()*22, wdt=0.8f+rnd.nextFloat()*1.6f;
      float c=(float)Math.cos(ang), s=(float)Math.sin(ang);
      // One sample per unit of length, each stamping a small square brush; overlapping fibers add
      // up.
      for(float t=-len/2;t<len/2;t+=1f){
        int px=(int)(cx+c*t), py=(int)(cy+s*t);
        for(int dy=-(int)wdt;dy<=(int)wdt;dy++)for(int dx=-(int)wdt;dx<=(int)wdt;dx++){
          int x=px+dx,y=py+dy; if(x<0||x>=size||y<0||y>=size)continue;
          // Linear falloff from the centre; e.g. wdt 1.5 (brush radius 1) at offset (1,1) gives
          // 1-1.414/2.5≈0.43.
          float a=1f-(float)Math.hypot(dx,dy)/(wdt+1);
          r[y*size+x]+=0.12f*intensity*a;
        }
      }
    }
    // Adds a soft base layer after the fibers; i%size and i/size recover x and y.
    for(int i=0;i<r.length;i++){float v=0.5f+(n.fbm((i%size)*0.08f,(i/size)*0.08f,12,3)-0.5f)*0.2f;r[i]+=v;}
  }
  static void genBlotch(float[] r,int size,Noise n,float freq,float contrast,float fine){
    for(int y=0;y<size;y++)for(int x=0;x<size;x++){
      // x*freq/size spans 0..freq and the period is (int)freq, so this large layer wraps at the
      // tile edge for the integer frequencies passed in.
      float big=(n.fbm(x*freq/size,y*freq/size,(int)freq,4)-0.5f)*contrast*2f;
      float med=(n.fbm(x*0.5f,y*0.5f,24,2)-0.5f)*fine*2f;
      r[y*size+x]=0.5f+big+med;
    }
  }
  static void genSand(float[] r,int size,Noise n,float freq,boolean dune){
    for(int y=0;y<size;y++)for(int x=0;x<size;x++){
      float grain=(n.fbm(x*freq/size,y*freq/size,(int)freq,2)-0.5f)*0.55f*2f;
      // For dunes, a sine along y with its phase bent by low-frequency noise gives wavy horizontal
      // ripples.
      float rip=dune?(float)Math.sin(y*37.69911184307752/size+ (n.fbm(x*0.05f,y*0.05f,8,2)*3f))*0.18f:0;
      r[y*size+x]=0.5f+grain+rip;
    }
  }
  static void genWood(float[] r,int size,Noise n,int variation){
    float ringFreq=variation==0?26:variation==1?40:variation==2?18:22;
    float twist=variation==3?0.35f:0.15f;
    for(int y=0;y<size;y++)for(int x=0;x<size;x++){
      float turb=(n.fbm(x*0.03f,y*0.12f,6,4)-0.5f)*0.6f;
      // Rings vary along x, so bands run vertically; turb shifts their phase to bend them, and
      // ringFreq sets how many cross the width.
      float ring=(float)Math.sin(ringFreq*6.283185307179586*((x/(float)size)+turb))*0.30f;
      // y is sampled far faster than x, stretching this noise into streaks along x; twist scales
      // it.
      float grain=(n.fbm(x*0.02f,y*0.5f,10,2)-0.5f)*twist*2f;
      r[y*size+x]=0.5f+ring+grain;
    }
  }
  static void genMetal(float[] r,int size,Noise n,int variation){
    for(int y=0;y<size;y++)for(int x=0;x<size;x++){
      float v;
      if(variation==0){ // brushed: horizontal streaks
        float streak=(float)Math.sin(y*376.99111843077515/size+(n.fbm(x*0.02f,y*0.02f,8,2)*6f))*0.22f;
        v=0.5f+streak+(n.fbm(x*0.3f,y*0.3f,20,2)-0.5f)*0.1f*2;
      } else if(variation==1){ // hammered: dense dimples
        // Passing fbm through sin(…*25) folds smooth noise into many narrow bands, read as
        // dimples.
        v=0.5f+(float)Math.sin(n.fbm(x*7f/size,y*7f/size,7,3)*25f)*0.45f;
      } else if(variation==2){ // rusted: patches over smooth
        float patch=n.fbm(x*30f/size,y*30f/size,30,2);
        // A hard threshold makes rust patches with sharp edges rather than a gradient.
        float rust=(patch>0.72f)?0.35f:0f;
        float base=0.5f+(n.fbm(x*5f/size,y*5f/size,5,4)-0.5f)*0.4f*2;
        v=base-rust;
      } else { // copper: flat warm with soft grain
        v=0.5f+(n.fbm(x*9f/size,y*9f/size,9,4)-0.5f)*0.3f*2;
      }
      r[y*size+x]=v;
    }
  }
  static void genSpecial(float[] r,int size,Noise n,int variation){
    for(int y=0;y<size;y++)for(int x=0;x<size;x++){
      float v;
      if(variation==0){ // blackboard: low-contrast dust + chalk mottling
        float dust=(n.fbm(x*0.5f,y*0.5f,24,2)-0.5f)*0.16f*2;
        float mottle=(n.fbm(x*4f/size+9,y*4f/size+3,4,3)-0.5f)*0.10f*2;
        v=0.5f+dust+mottle;
      } else {
        // foils: ridged fbm crinkle (abs-based creases)
        float f=variation==1?0.055f:variation==2?0.075f:0.11f;
        // 1-|2f-1| peaks at 1 where fbm is 0.5 and falls to 0 at its extremes, giving sharp crease
        // lines; the weights 0.65 and 0.35 sum to 1.
        float ridge=(1f-Math.abs(n.fbm(x*f,y*f,8,4)*2f-1f))*0.65f
                   +(1f-Math.abs(n.fbm(x*f*2.6f+31f,y*f*2.6f+17f,12,3)*2f-1f))*0.35f;
        v=0.5f+(ridge-0.5f)*(variation==3?0.75f:0.95f);
      }
      r[y*size+x]=v;
    }
  }

  static void normalize(float[] r){
    float mn=Float.MAX_VALUE,mx=-Float.MAX_VALUE;
    for(float v:r){if(v<mn)mn=v;if(v>mx)mx=v;}
    // Guards the division; e.g. values 0.2..0.6 map 0.4 to 0.5, while a flat map would divide by
    // zero.
    float range=mx-mn; if(range<1e-6f){java.util.Arrays.fill(r,0.5f);return;}
    for(int i=0;i<r.length;i++)r[i]=(r[i]-mn)/range;
  }

  /** Seeded value-noise that wraps with a given period, so tiles join seamlessly. */
  static final class Noise{
    /**
     * p holds one shuffled permutation of 0..255, repeated twice.
     */
    final long seed; final int[] p=new int[512];
    Noise(long seed){
      this.seed=seed; java.util.Random rnd=new java.util.Random(seed); int[] perm=new int[256];
      for(int i=0;i<256;i++)perm[i]=i;
      // Fisher–Yates shuffle
      for(int i=255;i>0;i--){int j=rnd.nextInt(i+1);int t=perm[i];perm[i]=perm[j];perm[j]=t;}
      for(int i=0;i<512;i++)p[i]=perm[i&255];
    }
    /**
     * Non-negative remainder; e.g. mod(-1,8)=7, where -1%8 gives -1.
     */
    static int mod(int a,int n){int r=a%n;return r<0?r+n:r;}
    float noise(float x,float y,int period){
      int xi=(int)Math.floor(x),yi=(int)Math.floor(y);
      float tx=x-xi, ty=y-yi;
      // Smoothstep 3t²-2t³ eases the blend so gradients are continuous across cell edges; t=0.5
      // gives 0.5.
      float u=tx*tx*(3-2*tx), v=ty*ty*(3-2*ty);
      // Lattice coordinates wrap modulo period, so with period 8, xi=7 gives x1=0 and the edge
      // matches the start; period must be positive.
      int x0=mod(xi,period), y0=mod(yi,period), x1=(x0+1)%period, y1=(y0+1)%period;
      // + binds tighter than &, so this hashes (p[x0]+y0)&255; dividing by 255 puts corner values
      // in 0..1.
      float v00=p[p[x0]+y0&255]/255f, v10=p[p[x1]+y0&255]/255f;
      float v01=p[p[x0]+y1&255]/255f, v11=p[p[x1]+y1&255]/255f;
      // Expanded bilinear interpolation of the four corners using the smoothed weights.
      return v00+(v10-v00)*u+(v01-v00)*v+(v00-v10-v01+v11)*u*v;
    }
    float fbm(float x,float y,int period,int octaves){
      float sum=0,amp=.5f,freq=1,norm=0;
      // Each octave doubles frequency and period and halves amplitude; dividing by the amplitude
      // sum (0.875 for three octaves) keeps the result in 0..1.
      for(int o=0;o<octaves;o++){sum+=noise(x*freq,y*freq,(int)(period*freq))*amp;norm+=amp;freq*=2;amp*=.5f;}
      return sum/norm;
    }
  }
}
