package com.symevel.app;

import java.util.ArrayList;
import java.util.List;

/**
 * Non-destructive parametric adjustment stack. Every adjustment (curves, levels, HSL, saturation, split-tone,
 * WB, grad/radial, NR, vignette, grain, paper, Look, control-point, dimensionalizer) is an ordered, re-editable
 * step that keeps its parameters instead of baking them in. Rendering replays the stack on the input pixels,
 * so any step can be re-edited, toggled off, reordered or deleted at any time.
 *
 * Encoding: {@link Step} = (kind ordinal, float params[], int params[], enabled). {@link Stack} = ordered steps.
 * JSON: one compact object per step.
 */
public final class EditStack {
    private EditStack() {}

    // ---- kinds (ordinals are the persisted values) ----
    public static final int CURVES = 0, LEVELS = 1, HSL = 2, SAT = 3, SPLIT = 4, WB = 5,
            GRAD = 6, RADIAL = 7, DENOISE = 8, VIGNETTE = 9, GRAIN = 10, PAPER = 11,
            LOOK = 12, CONTROL = 13, DIM = 14;

    public static final String[] KIND_NAMES = {"Curves", "Levels", "HSL mixer", "Saturation",
            "Split tone", "White balance", "Graduated filter", "Radial filter", "Noise reduction",
            "Vignette", "Film grain", "Paper finish", "Look", "Control point", "Dimensionalizer"};

    /** One adjustment step. The float params and the int selectors are the persisted values, so a re-edit
     * reproduces the render exactly. */
    public static final class Step {
        public int kind;
        public float[] f = new float[0];
        public int[] ii = new int[0];
        public boolean enabled = true;

        public Step() {}
        /**
         * The arrays are cloned so the step never shares storage with the caller, and null becomes
         * an empty array.
         */
        public Step(int kind, float[] f, int[] i) { this.kind = kind; this.f = f == null ? new float[0] : f.clone(); this.ii = i == null ? new int[0] : i.clone(); }
        /**
         * Deep copy through the cloning constructor, with the enabled flag carried over.
         */
        public Step copy() { Step s = new Step(kind, f, ii); s.enabled = enabled; return s; }

        /**
         * A missing index reads as 0, so short or absent parameter arrays, such as from a
         * truncated blob, render with zeros in those slots instead of throwing. n must not be
         * negative.
         */
        static float at(float[] a, int n) { return a != null && n < a.length ? a[n] : 0f; }
        static int atI(int[] a, int n) { return a != null && n < a.length ? a[n] : 0; }

        /** Human label for the layers panel. */
        public String displayName() {
            // Kinds outside the name table fall back to "Step".
            String base = (kind >= 0 && kind < KIND_NAMES.length) ? KIND_NAMES[kind] : "Step";
            switch (kind) {
                case CURVES: { String[] sh = {"Linear","Soft S","Strong S","Lift","Crush"};
                    // Any ii[1] other than 0, 1 or 2 is labelled Blue.
                    String ch = atI(ii,1) == 0 ? "RGB" : atI(ii,1) == 1 ? "Red" : atI(ii,1) == 2 ? "Green" : "Blue";
                    // For example, curves(1, 0, 0.5f) reads "Curves — Soft S RGB 50%". A shape
                    // outside 0–4 shows "?".
                    return base + " — " + (atI(ii,0)>=0&&atI(ii,0)<5? sh[atI(ii,0)] : "?") + " " + ch + " " + Math.round(at(f,0)*100) + "%"; }
                // Locale.US keeps the decimal point a dot whatever the device locale; levels(10,
                // 245, 1.2f) reads "Levels — 10–245 γ1.20".
                case LEVELS: return base + " — " + atI(ii,0) + "–" + atI(ii,1) + " γ" + String.format(java.util.Locale.US, "%.2f", at(f,0));
                case HSL: return base + " — 8 bands";
                case SAT: return base + " — " + Math.round(at(f,0)*100) + "%";
                case SPLIT: return base + " — shadows " + Math.round(at(f,0)) + "° " + Math.round(at(f,1)*100) + "%, highlights "
                        + Math.round(at(f,2)) + "° " + Math.round(at(f,3)*100) + "%";
                case WB: return base + " — R" + String.format(java.util.Locale.US, "%.2f", at(f,0)) + " G"
                        + String.format(java.util.Locale.US, "%.2f", at(f,1)) + " B" + String.format(java.util.Locale.US, "%.2f", at(f,2));
                // Only non-negative EV gets an explicit "+", while negative values carry the minus
                // from the format: 0.5 gives "+0.5 EV" and -0.5 gives "-0.5 EV".
                case GRAD: return base + " — " + Math.round(at(f,0)) + "°, " + (at(f,3) >= 0 ? "+" : "")
                        + String.format(java.util.Locale.US, "%.1f", at(f,3)) + " EV";
                case RADIAL: return base + " — " + Math.round(at(f,0)*100) + "% size, " + (atI(ii,0)==1 ? "outside" : "inside");
                case DENOISE: return base + " — " + Math.round(at(f,0)*100) + "%";
                case VIGNETTE: return base + " — " + Math.round(at(f,0)*100) + "%";
                case GRAIN: return base + " — " + Math.round(at(f,0)*100) + "%";
                case PAPER: return base + " — " + (atI(ii,0)>=0&&atI(ii,0)<Darkroom.PAPER_NAMES.length? Darkroom.PAPER_NAMES[atI(ii,0)]:"?") + " " + Math.round(at(f,0)*100) + "%";
                case LOOK: return base + " — " + (atI(ii,0)>=0&&atI(ii,0)<Darkroom.LOOK_NAMES.length? Darkroom.LOOK_NAMES[atI(ii,0)]:"?") + " " + Math.round(at(f,0)*100) + "%";
                case CONTROL: return base + " — " + Math.round(at(f,0)*100) + "%, " + Math.round(at(f,1)*100) + "%, " + Math.round(at(f,2)*100) + "% radius";
                case DIM: return base + " — focus " + Math.round(at(f,0)*100) + "%, " + Math.round(at(f,1)*100) + "%, haze " + Math.round(at(f,3)*100) + "%";
                default: return base;
            }
        }

        // ---- RENDER: replay this step's recorded math on the input ----
        /**
         * In-place apply: runs this step's math directly on {@code px} via the *Into family, without allocating
         * a new frame. Returns true when the step was handled (or is disabled); returns false for the steps that
         * have no in-place variant, which the caller then runs through {@link #applyCached}.
         */
        public boolean applyInPlace(int[] px, int w, int h) {
            // A disabled step counts as handled, so the caller runs nothing else for it.
            if (!enabled) return true;
            switch (kind) {
                // Passing px as both source and destination is what makes these calls in place.
                case SAT: Darkroom.saturateInto(px, w, h, at(f,0), px); return true;
                case LEVELS: Darkroom.levelsInto(px, w, h, atI(ii,0), atI(ii,1), at(f,0), px); return true;
                case CURVES: {
                    int[] L = Darkroom.buildCurveLut(atI(ii,0), at(f,0)); int ch = atI(ii,1);
                    // The single LUT goes to argument position ii[1] among the four channel slots.
                    // A value outside 0–3 passes all nulls.
                    Darkroom.applyCurvesInto(px, w, h, ch==0?L:null, ch==1?L:null, ch==2?L:null, ch==3?L:null, px);
                    return true; }
                case HSL: {
                    float[] hD=new float[8], sD=new float[8], lD=new float[8];
                    // f[0..7] are hue shifts, f[8..15] sat multipliers and f[16..23] lum shifts,
                    // the layout the hsl factory writes.
                    for (int k=0;k<8;k++){hD[k]=at(f,k); sD[k]=at(f,8+k); lD[k]=at(f,16+k);}
                    Darkroom.hslMixerInto(px, w, h, hD, sD, lD, px); return true; }
                case SPLIT: Darkroom.splitToneInto(px, w, h, at(f,0), at(f,1), at(f,2), at(f,3), at(f,4), px); return true;
                case WB: Darkroom.applyWbInto(px, w, h, at(f,0), at(f,1), at(f,2), px); return true;
                case GRAIN: Darkroom.filmGrainInto(px, w, h, at(f,0), px); return true;
                case PAPER: Darkroom.paperFinishInto(px, w, h, atI(ii,0), at(f,0), px); return true;
                // Amounts at or below 0.01 leave the pixels untouched, the same threshold apply
                // uses.
                case VIGNETTE: if (at(f,0) > 0.01f) Fx.vignetteInto(px, w, h, at(f,0), px); return true;
                default: return false; // no in-place variant; handled by applyCached
            }
        }

        /**
         * Allocating apply that takes the spatial masks of GRAD/RADIAL/CONTROL/DIM from the {@link MaskCache}
         * instead of rebuilding them; every other kind falls through to {@link #apply}.
         */
        public int[] applyCached(int[] px, int w, int h, MaskCache masks) {
            // Even a disabled step returns a copy, so the result is never the input array itself.
            if (!enabled) return px.clone();
            switch (kind) {
                case GRAD: {
                    float[] m = masks.grad(w, h, at(f,0), at(f,1), at(f,2));
                    return Darkroom.applyFilterAdjust(px, w, h, m, at(f,3), 1f);
                }
                case RADIAL: {
                    // The radial centre is fixed at the image middle (0.5, 0.5), and ii[0] == 1
                    // selects the outside.
                    float[] m = masks.radial(w, h, 0.5f, 0.5f, at(f,0), at(f,1), atI(ii,0)==1);
                    return Darkroom.applyFilterAdjust(px, w, h, m, at(f,2), 1f);
                }
                case CONTROL: {
                    // Normalised centre and radius become pixels. For example, xN 0.5 on a
                    // 1001-pixel-wide image gives cx 500, and radN 0.2 with min(w,h) 1000 gives
                    // core 100 and a feather of max(1, 20) = 20. core is held at least 1 so tiny
                    // radii still produce a mask. These formulas must match apply's CONTROL case,
                    // or cached and uncached renders differ.
                    float cx = at(f,0) * (w-1), cy = at(f,1) * (h-1), core = Math.max(1f, at(f,2)*Math.min(w,h)/2f);
                    float[] sM = masks.control(w, h, cx, cy, core, at(f,3), Math.max(1, (int)(core*0.2f)));
                    return Fx.applyLocalAdjust(px, w, h, sM, at(f,4), at(f,5), at(f,6));
                }
                case DIM: {
                    float[] zm = masks.dim(w, h, at(f,0), at(f,1), at(f,2));
                    return Darkroom.dimensionalizeWithMask(px, w, h, zm, at(f,3), at(f,4), at(f,5));
                }
                // Kinds without a cached mask share the allocating path.
                default: return apply(px, w, h);
            }
        }

        /** Apply this single step to a pixel buffer (dimensions preserved). Disabled → copy of the input. */
        public int[] apply(int[] px, int w, int h) {
            if (!enabled) return px.clone();
            switch (kind) {
                case CURVES: {
                    int[] L = Darkroom.buildCurveLut(atI(ii,0), at(f,0));
                    int ch = atI(ii,1);
                    return Darkroom.applyCurves(px, w, h, ch==0?L:null, ch==1?L:null, ch==2?L:null, ch==3?L:null); }
                case LEVELS: return Darkroom.levels(px, w, h, atI(ii,0), atI(ii,1), at(f,0));
                case HSL: {
                    float[] hD=new float[8], sD=new float[8], lD=new float[8];
                    for (int k=0;k<8;k++){hD[k]=at(f,k); sD[k]=at(f,8+k); lD[k]=at(f,16+k);}
                    return Darkroom.hslMixer(px, w, h, hD, sD, lD); }
                case SAT: return Darkroom.saturate(px, w, h, at(f,0));
                case SPLIT: return Darkroom.splitTone(px, w, h, at(f,0), at(f,1), at(f,2), at(f,3), at(f,4));
                case WB: return Darkroom.applyWb(px, w, h, at(f,0), at(f,1), at(f,2));
                case GRAD: return Darkroom.applyFilterAdjust(px, w, h,
                        Darkroom.gradMask(w, h, at(f,0), at(f,1), at(f,2)), at(f,3), 1f);
                case RADIAL: return Darkroom.applyFilterAdjust(px, w, h,
                        Darkroom.radialMask(w, h, 0.5f, 0.5f, at(f,0), at(f,1), atI(ii,0)==1), at(f,2), 1f);
                case DENOISE: return Darkroom.denoise(px, w, h, at(f,0));
                case VIGNETTE: return at(f,0) > 0.01f ? Fx.vignette(px, w, h, at(f,0)) : px.clone();
                case GRAIN: return Darkroom.filmGrain(px, w, h, at(f,0));
                case PAPER: return Darkroom.paperFinish(px, w, h, atI(ii,0), at(f,0));
                case LOOK: return Darkroom.applyLook(px, w, h, atI(ii,0), at(f,0), atI(ii,1)==1);
                case CONTROL: {
                    // control-point mask around (cx, cy), feathered by a fifth of the core radius
                    float cx = (w-1)*at(f,0), cy = (h-1)*at(f,1), core = Math.max(1f, at(f,2)*Math.min(w,h)/2f);
                    float[] m = Fx.featherMask(Fx.controlPointMask(w, h, cx, cy, core, at(f,3)), w, h, Math.max(1, (int)(core*0.2f)));
                    return Fx.applyLocalAdjust(px, w, h, m, at(f,4), at(f,5), at(f,6)); }
                case DIM: return Darkroom.dimensionalize(px, w, h, at(f,0), at(f,1), at(f,2), at(f,3), at(f,4), at(f,5));
                default: return px.clone();
            }
        }

        // ---- factory helpers (capture the edit's params only) ----
        public static Step curves(int shape, int ch, float a) { return new Step(CURVES, new float[]{a}, new int[]{shape, ch}); }
        public static Step levels(int b, int w, float g) { return new Step(LEVELS, new float[]{g}, new int[]{b, w}); }
        /** 24 floats: first 8 = hue shifts, next 8 = sat multipliers (1.0 = identity), next 8 = lum shifts. */
        public static Step hsl(float[] hue, float[] sat, float[] lum) {
            float[] v = new float[24];
            // A null array gives identity defaults: 0 for hue and lum shifts and 1 for sat
            // multipliers. A non-null array must hold at least 8 entries.
            for (int k = 0; k < 8; k++) { v[k] = hue != null ? hue[k] : 0f; v[8+k] = sat != null ? sat[k] : 1f; v[16+k] = lum != null ? lum[k] : 0f; }
            return new Step(HSL, v, new int[0]);
        }
        public static Step sat(float a) { return new Step(SAT, new float[]{a}, new int[0]); }
        public static Step split(float sH, float sS, float hH, float hS, float b) { return new Step(SPLIT, new float[]{sH,sS,hH,hS,b}, new int[0]); }
        public static Step wb(float r, float g, float b) { return new Step(WB, new float[]{r,g,b}, new int[0]); }
        public static Step grad(float ang, float pos, float soft, float ev) { return new Step(GRAD, new float[]{ang,pos,soft,ev}, new int[0]); }
        /**
         * out is stored as ii[0] = 1, which the radial render reads as the outside.
         */
        public static Step radial(float size, float feather, float ev, boolean out) { return new Step(RADIAL, new float[]{size,feather,ev}, new int[]{out?1:0}); }
        public static Step denoise(float a) { return new Step(DENOISE, new float[]{a}, new int[0]); }
        public static Step vignette(float a) { return new Step(VIGNETTE, new float[]{a}, new int[0]); }
        public static Step grain(float a) { return new Step(GRAIN, new float[]{a}, new int[0]); }
        public static Step paper(int id, float a) { return new Step(PAPER, new float[]{a}, new int[]{id}); }
        /**
         * selenium is stored as ii[1] = 1.
         */
        public static Step look(int id, float amount, boolean selenium) { return new Step(LOOK, new float[]{amount}, new int[]{id, selenium?1:0}); }
        public static Step controlPoint(float xN, float yN, float radN, float feather, float dExp, float dSat, float dTh) {
            return new Step(CONTROL, new float[]{xN,yN,radN,feather,dExp,dSat,dTh}, new int[0]); }
        public static Step dimensionalizer(float focusN, float haze, float highlightsN, float rolloff, float grain, float amount) {
            return new Step(DIM, new float[]{focusN,haze,highlightsN,rolloff,grain,amount}, new int[0]); }
    }

    /** The ordered adjustment stack. Replay order is defined by the list; each step independently toggleable. */
    public static final class Stack {
        public final List<Step> steps = new ArrayList<>();
        /** Cached masks for the spatial steps, owned by the stack. */
        public final MaskCache masks = new MaskCache();

        public Stack copy() {
            // Steps are deep-copied, but the copy gets its own empty MaskCache rather than sharing
            // this one.
            Stack s = new Stack();
            for (Step st : steps) s.steps.add(st.copy());
            return s;
        }

        /** Replays every step in order on a copy of the input. */
        public int[] render(int[] developed, int w, int h) {
            // Replay starts from a clone, so the first step never receives developed itself.
            int[] cur = developed.clone();
            for (Step st : steps) cur = st.apply(cur, w, h);
            return cur;
        }

        /**
         * Renders into the caller's reusable {@code out} buffer (reallocated only when its size doesn't match).
         * Steps with an in-place variant work directly on it; the others go through the cached path and their
         * result is copied back. The returned array is the reused {@code out}.
         */
        public int[] renderReuse(int[] developed, int w, int h, int[] out) {
            // out is reused only when its length equals w*h; otherwise a new array is made, so
            // callers must keep the returned array rather than the one they passed. developed must
            // hold at least w*h pixels.
            final int n = w * h;
            if (out == null || out.length != n) out = new int[n];
            System.arraycopy(developed, 0, out, 0, n);
            for (Step st : steps) {
                // Disabled steps are skipped outright. For them applyInPlace would return true and
                // applyCached a copy of the input, and neither changes out.
                if (!st.enabled) continue;
                if (!st.applyInPlace(out, w, h)) {
                    int[] res = st.applyCached(out, w, h, masks);
                    // applyCached usually returns a new buffer; the comparison avoids copying out
                    // onto itself.
                    if (res != out) System.arraycopy(res, 0, out, 0, n);
                }
            }
            return out;
        }

        /** First step of a given kind, or null. */
        public Step find(int kind) {
            // Only the first step of that kind is returned, even when several exist.
            for (Step s : steps) if (s.kind == kind) return s;
            return null;
        }

        public void move(int from, int to) {
            // Out-of-range or equal indices are ignored. to is an index after removal, so in [A,
            // B, C] move(0, 2) gives [B, C, A].
            if (from < 0 || from >= steps.size() || to < 0 || to >= steps.size() || from == to) return;
            Step s = steps.remove(from);
            steps.add(to, s);
        }
        /**
         * Out-of-range indices are ignored silently.
         */
        public void remove(int idx) { if (idx >= 0 && idx < steps.size()) steps.remove(idx); }
        public void toggle(int idx) { if (idx >= 0 && idx < steps.size()) steps.get(idx).enabled = !steps.get(idx).enabled; }
    }

    // =============================================================================================
    // JSON — hand-rolled; a malformed blob yields null / a partial list instead of throwing.
    // Floats are written through Material.num.
    // =============================================================================================
    public static String stepToJson(Step s) {
        StringBuilder b = new StringBuilder("{");
        // The int params go under the key "i", which parseStep maps back to ii.
        b.append("\"kind\":").append(s.kind).append(",\"enabled\":").append(s.enabled).append(",\"f\":[");
        // Each float is formatted by Material.num, and parseStep reads the values back in the same
        // order.
        for (int t = 0; t < s.f.length; t++) { if (t > 0) b.append(','); b.append(Material.num(s.f[t])); }
        b.append("],\"i\":[");
        for (int t = 0; t < s.ii.length; t++) { if (t > 0) b.append(','); b.append(s.ii[t]); }
        b.append("]}");
        return b.toString();
    }

    public static String stepsToJson(List<Step> steps) {
        StringBuilder b = new StringBuilder("[");
        for (int t = 0; t < steps.size(); t++) { if (t > 0) b.append(','); b.append(stepToJson(steps.get(t))); }
        return b.append(']').toString();
    }

    public static Step stepFromJson(String json) {
        if (json == null) return null;
        try {
            Material.Parser p = new Material.Parser(json);
            p.skipWs();
            if (p.peek() != '{') return null;
            return parseStep(p);
        } catch (Exception e) { return null; }
    }

    public static List<Step> stepsFromJson(String json) {
        List<Step> out = new ArrayList<>();
        if (json == null) return out;
        try {
            Material.Parser p = new Material.Parser(json);
            p.skipWs();
            // Anything other than a JSON array yields an empty list.
            if (p.peek() != '[') return out;
            p.next(); p.skipWs();
            if (p.peek() == ']') return out;
            // The loop stops at the first separator that is neither ',' nor ']' and returns the
            // steps read so far. A throw inside parseStep likewise ends it through the catch below
            // with the partial list. Steps with an unknown kind come back null and are left out
            // without ending the loop.
            while (true) {
                p.skipWs();
                Step s = parseStep(p);
                if (s != null) out.add(s);
                p.skipWs();
                char c = p.next();
                if (c == ']') break;
                if (c != ',') break;
            }
        } catch (Exception ignored) {}
        return out;
    }

    static Step parseStep(Material.Parser p) throws Exception {
        p.skipWs();
        if (p.next() != '{') throw new Exception("expected {");
        Step s = new Step();
        while (true) {
            p.skipWs();
            if (p.peek() == '}') { p.next(); break; }
            String key = p.string(); p.skipWs();
            if (p.next() != ':') throw new Exception("expected :");
            p.skipWs();
            switch (key) {
                // A missing "kind" leaves 0, so the step loads as CURVES, and a fractional number
                // is truncated by the cast. When a key repeats, the later value wins.
                case "kind": s.kind = (int) p.number(); break;
                case "enabled": s.enabled = p.bool(); break;
                case "f": {
                    if (p.next()!='[') throw new Exception("expected [");
                    List<Float> fl = new ArrayList<>(); p.skipWs();
                    // An empty "[]" gives a zero-length array, and each number is narrowed to
                    // float.
                    if (p.peek()==']'){ p.next(); } else { while(true){ p.skipWs(); fl.add((float) p.number()); p.skipWs(); char c=p.next(); if(c==']')break; if(c!=',') throw new Exception("expected , or ]"); } }
                    s.f = new float[fl.size()]; for (int t=0;t<fl.size();t++) s.f[t]=fl.get(t); break;
                }
                case "i": {
                    if (p.next()!='[') throw new Exception("expected [");
                    List<Integer> il = new ArrayList<>(); p.skipWs();
                    // Each number is truncated to int by the cast.
                    if (p.peek()==']'){ p.next(); } else { while(true){ p.skipWs(); il.add((int) p.number()); p.skipWs(); char c=p.next(); if(c==']')break; if(c!=',') throw new Exception("expected , or ]"); } }
                    s.ii = new int[il.size()]; for (int t=0;t<il.size();t++) s.ii[t]=il.get(t); break;
                }
                // Unknown keys are skipped rather than rejected, so blobs carrying extra fields
                // still load.
                default: p.skipValue(); break;
            }
            p.skipWs();
            char c = p.next();
            if (c == '}') break;
            if (c != ',') throw new Exception("expected , or }");
        }
        // The kind range check runs only after the whole object has been read. The parser then
        // already sits past the closing brace, so stepsFromJson can drop this step and carry on
        // with the next one.
        if (s.kind < 0 || s.kind > DIM) return null; // unknown kind — skip safely
        if (s.f == null) s.f = new float[0];
        if (s.ii == null) s.ii = new int[0];
        return s;
    }
}
