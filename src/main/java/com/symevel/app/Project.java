/*
 * Turns either a live paint document or a photo edit into a plain in-memory snapshot, writes that
 * snapshot to a binary stream and reads it back. fromPaintDoc and fromPhoto build a Project,
 * writeTo emits the header and then a body chosen by kind, and readFrom parses the same fields in
 * the same order, checking sizes and counts before it allocates anything. toPaintDoc turns a paint
 * snapshot back into a live document by replaying its strokes. Writer and reader must keep the
 * same field order, and large arrays pass through deflate blobs whose raw length is derived from w
 * and h.
 */
package com.symevel.app;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

/**
 * Project
 * A reopenable document: the original photo base, the live painting (stroke vectors + per-region mask),
 * the grain params, and (for photo edits) the final pixels plus the adjustment recipe.
 *
 * ── Format (.kst) ──
 *   "KST1" magic + version, then big-endian (DataOutputStream) fields:
 *     kind     int   0 = paint/draw document, 1 = photo edit
 *     w,h      int
 *     If paint: grainFamily,grainVar int, seed long, hasBase bool, [base blob w*h*3 bytes], strokeCount int,
 *               per stroke: brush record + color + pressure + seed + ptCount + ptCount*(x,y floats).
 *               hasMask bool, [mask blob of w*h floats].
 *     If photo: pixel blob (w*h ARGB, 4 bytes each), RECIPE (PhotoRecipe: every adjustment knob).
 *   Blobs are deflate-compressed: raw length int, compressed length int, compressed bytes.
 */
public final class Project {

    /**
     * The kind is written right after the version; readFrom throws on any value other than these
     * two.
     */
    public static final int KIND_PAINT = 0, KIND_PHOTO = 1;
    static final int MAGIC = 0x4B535431;   // "KST1"
    /**
     * writeTo always stamps this value; readFrom accepts it or 1 and passes the number on to
     * readBrush, which reads the finish int only when the number is 2 or more.
     */
    static final int VERSION = 2;          // v2 adds the brush finish field. v1 files still open (finish=0).

    /**
     * Selects which field group is meaningful; fields of the other group stay at their defaults
     * and are not written.
     */
    public int kind;
    /**
     * Every blob length is derived from these: w*h*3 for the base, w*h*4 for the mask and pixels.
     * readFrom only accepts 1..8192 for each.
     */
    public int w, h;

    // ── PHOTO project ──
    public int[] pixels;             // final ARGB image (kind = photo)
    /**
     * Replaced by the caller's object in fromPhoto and by a freshly read one in readFrom.
     */
    public PhotoRecipe recipe = new PhotoRecipe();

    // ── PAINT project ──
    public int grainFamily, grainVar;
    /**
     * Passed with the grain values to PaintEngine.create or createOnPhoto when the document is
     * rebuilt.
     */
    public long seed;
    /**
     * Interleaved RGB, three floats per pixel at index i*3, expected in 0..1; writeTo stores each
     * channel as one byte, so values only survive to 1/255 precision.
     */
    public float[] photoBase;        // base RGB (null = no base)
    /**
     * Order matters: writeTo keeps it and toPaintDoc replays strokes in this order.
     */
    public final List<StrokeData> strokes = new ArrayList<>();
    /**
     * One float per pixel; toPaintDoc ignores it unless its length is exactly w*h.
     */
    public float[] mask;            // per-region selection (null = all ones)

    /** A serializable stroke brush. Mirrors {@link Brush}. Every field written (no lossy codec). */
    public static final class BrushData {
        /**
         * These are written with writeUTF, which cannot take null, so from() swaps a null name or
         * category for "".
         */
        public String name = "", category = "";
        public int toolMode;
        public float size, spacing, opacity, flow;
        public int bristles;
        public float bristleStrength, edge, grainBite, impasto, jitter, roundness, angle;
        public float pressureSize, edgeDarken, pooling, loading, metallic;
        public int finish;
        /**
         * Copies every field one by one; a field added to Brush needs a line here, in toBrush,
         * writeBrush and readBrush, or it is silently lost.
         */
        public static BrushData from(Brush b) {
            BrushData d = new BrushData();
            d.name = b.name == null ? "" : b.name; d.category = b.category != null ? b.category : "";
            d.toolMode = b.toolMode; d.size = b.size; d.spacing = b.spacing; d.opacity = b.opacity; d.flow = b.flow;
            d.bristles = b.bristles; d.bristleStrength = b.bristleStrength; d.edge = b.edge;
            d.grainBite = b.grainBite; d.impasto = b.impasto; d.jitter = b.jitter;
            d.roundness = b.roundness; d.angle = b.angle;
            d.pressureSize = b.pressureSize; d.edgeDarken = b.edgeDarken; d.pooling = b.pooling;
            d.loading = b.loading; d.metallic = b.metallic; d.finish = b.finish; return d;
        }
        /**
         * Builds the Brush through its (name, category) constructor, then assigns the remaining
         * fields.
         */
        public Brush toBrush() {
            Brush b = new Brush(name, category); b.toolMode = toolMode; b.size = size; b.spacing = spacing;
            b.opacity = opacity; b.flow = flow; b.bristles = bristles; b.bristleStrength = bristleStrength;
            b.edge = edge; b.grainBite = grainBite; b.impasto = impasto; b.jitter = jitter;
            b.roundness = roundness; b.angle = angle; b.pressureSize = pressureSize;
            b.edgeDarken = edgeDarken; b.pooling = pooling; b.loading = loading;
            b.metallic = metallic; b.finish = finish; return b;
        }
    }

    /** A serializable stroke — color + pressure + seed + polyline. */
    public static final class StrokeData {
        public BrushData brush = new BrushData();
        /**
         * RGB triple; final, so from() and readFrom fill it in place rather than replacing it.
         */
        public final float[] color = new float[3];
        public float pressure; public long seed;
        /**
         * Each entry is a two-element {x, y} array.
         */
        public final List<float[]> pts = new ArrayList<>();

        /**
         * Point arrays are copied into new arrays, so later changes to the live stroke's points do
         * not reach this snapshot.
         */
        public static StrokeData from(PaintEngine.Stroke s) {
            StrokeData d = new StrokeData();
            d.brush = BrushData.from(s.brush);
            d.color[0] = s.color[0]; d.color[1] = s.color[1]; d.color[2] = s.color[2];
            d.pressure = s.pressure; d.seed = s.seed;
            for (float[] p : s.pts) d.pts.add(new float[]{p[0], p[1]});
            return d;
        }
        /**
         * Copies the points again, so the returned stroke does not share arrays with this
         * StrokeData.
         */
        public PaintEngine.Stroke toStroke() {
            PaintEngine.Stroke s = new PaintEngine.Stroke(brush.toBrush(), color[0], color[1], color[2], pressure, seed);
            for (float[] p : pts) s.pts.add(new float[]{p[0], p[1]});
            return s;
        }
    }

    /** Every adjustment a photo project needs to restore. */
    public static final class PhotoRecipe {
        /**
         * The initial values below are what a new recipe holds and what any field in the optional
         * tail keeps when a file ends before it.
         */
        public int mode;
        public float tempK = 6500, tint, expo, sat = 1f, sharpness;
        public boolean beeOn; public float beeSpec = .7f, tol = .12f, feather = 6f;
        public int effect, symKind; public float toneHue = 200, fade = .85f, boost = .7f;
        public float cellPx = 90, cloakStrength = .9f, brushSize = 60, brushStrength = .5f;
        public int brushTool;
        public float motionAngle; public int motionLen;
        public float facetSize = 90, facetMix = .7f;
        public float spinSpeed = .6f, spinMix = .85f; public int spinDir = 1;
        public int tracerSpacing = 7, tracerLen = 300, tracerInk; public float tracerProm = .65f, tracerTrans = .85f, tracerThick = 1.6f, tracerHue = 220f;
        // Art Generator
        public int artGrid = 2; public long artSeed = 12345; public boolean artMirror;
        public int artPalette, artPoster, artAspect;
        public float artHue; public boolean artGolden, artPaintify = true;
        public float artSmooth = .6f, artGrain = .25f, artVignette = .35f;
        // Curves / Levels / HSL
        public int curvePreset, curveChannel; public float curveAmt = .7f;
        public int levelsBlack, levelsWhite = 255; public float levelsGamma = 1f;
        /**
         * Eight entries each; writeRecipe and readRecipe use a fixed count of 8, so resizing these
         * arrays needs both loops changed.
         */
        public final float[] hslHue = new float[8], hslSat = {1, 1, 1, 1, 1, 1, 1, 1}, hslLight = new float[8];
        // Dark
        public float darkSat = 1f;
        // Split toning
        public float splitShHue = 220, splitShSat, splitHiHue = 45, splitHiSat, splitBalance;
        // White balance
        public boolean wbOn; public float wbGr = 1, wbGg = 1, wbGb = 1;
        // Gradient filter
        public boolean gradOn; public float gradAngle, gradPos = .5f, gradFeather = .3f, gradExpo = -0.7f;
        // Radial filter
        public boolean radialOn, radialInvert; public float radialSize = .5f, radialFeather = .3f, radialExpo = .7f;
        public float denoise, darkVig; public float filmGrainAmt;
        public int paperFinish, paperAmtI = 50, darkLook; public float darkLookAmt = .85f; public boolean selenium;
        // crop
        public int cropAspect, cropGuide = 1; public float cropAngle;
    }

    /**
     * Instances only come from fromPaintDoc, fromPhoto or readFrom.
     */
    private Project() { }

    // ══════════════════════════════════════════════════════════════════════════════════════════════
    //  BUILD FROM LIVE APP STATE
    // ══════════════════════════════════════════════════════════════════════════════════════════════

    /** Snapshot the live paint doc. {@code withPhoto}=false drops the base. The mask is kept only if it is not all ones. */
    public static Project fromPaintDoc(PaintEngine.Doc doc, boolean withPhoto) {
        Project p = new Project();
        // Size and grain settings are taken from the canvas, not from the stroke list.
        p.kind = KIND_PAINT; p.w = doc.canvas.w; p.h = doc.canvas.h;
        p.grainFamily = doc.canvas.grainFamily; p.grainVar = doc.canvas.grainVar; p.seed = doc.canvas.seed;
        // Copied into a new array so later painting on the live canvas does not alter the
        // snapshot; with withPhoto false photoBase stays null and writeTo stores no base.
        if (withPhoto) { p.photoBase = new float[doc.canvas.base.length]; System.arraycopy(doc.canvas.base, 0, p.photoBase, 0, doc.canvas.base.length); }
        for (PaintEngine.Stroke s : doc.strokes) p.strokes.add(StrokeData.from(s));
        boolean allOnes = true;
        // Stops at the first value that is not exactly 1f; for a mask where every value is 1,
        // p.mask stays null and the file records hasMask false.
        for (float v : doc.canvas.mask) if (v != 1f) { allOnes = false; break; }
        if (!allOnes) { p.mask = new float[doc.canvas.mask.length]; System.arraycopy(doc.canvas.mask, 0, p.mask, 0, doc.canvas.mask.length); }
        return p;
    }

    /** Snapshot a photo-edit project (final pixels + the full recipe). */
    public static Project fromPhoto(int[] pixels, int w, int h, PhotoRecipe recipe) {
        Project p = new Project();
        // Stores the caller's pixel array and recipe by reference, so changes the caller makes to
        // them before writeTo show up in the file.
        p.kind = KIND_PHOTO; p.w = w; p.h = h; p.pixels = pixels; p.recipe = recipe; return p;
    }

    // ══════════════════════════════════════════════════════════════════════════════════════════════
    //  RESTORE INTO A LIVE DOC
    // ══════════════════════════════════════════════════════════════════════════════════════════════

    /** Rebuild a live {@link PaintEngine.Doc} from a paint project, adding every stroke back. */
    public PaintEngine.Doc toPaintDoc() {
        PaintEngine.Doc doc;
        if (photoBase != null) {
            // Packs each RGB triple into an opaque ARGB int; for example a channel of 0.5 gives
            // cl8 = (int)(127.5 + 0.5) = 128, or 0x80.
            int[] pix = new int[w * h];
            for (int i = 0; i < w * h; i++)
                pix[i] = 0xFF000000 | (cl8(photoBase[i*3]) << 16) | (cl8(photoBase[i*3+1]) << 8) | cl8(photoBase[i*3+2]);
            // With a base the document is built on the packed photo; without one a plain canvas of
            // the same size and grain is created.
            doc = PaintEngine.createOnPhoto(pix, w, h, grainFamily, grainVar, seed);
        } else doc = PaintEngine.create(w, h, grainFamily, grainVar, seed);
        // Strokes go through PaintEngine.addStroke in saved order.
        for (StrokeData sd : strokes) PaintEngine.addStroke(doc, sd.toStroke());
        // A mask of the wrong length is skipped rather than copied, leaving the new document's own
        // mask in place.
        if (mask != null && mask.length == w * h) System.arraycopy(mask, 0, doc.canvas.mask, 0, mask.length);
        return doc;
    }

    /** Maps a 0..1 channel value to a clamped 0..255 byte value. */
    static int cl8(float v) { int x = (int) (v * 255f + 0.5f); return x < 0 ? 0 : (x > 255 ? 255 : x); }

    // ══════════════════════════════════════════════════════════════════════════════════════════════
    //  WRITE
    // ══════════════════════════════════════════════════════════════════════════════════════════════

    public void writeTo(OutputStream os) throws IOException {
        // The caller's stream is wrapped but never closed; the caller owns it.
        DataOutputStream out = new DataOutputStream(os);
        // Header order is magic, version, kind, w, h, matching the first five reads in readFrom.
        out.writeInt(MAGIC); out.writeInt(VERSION);
        out.writeInt(kind); out.writeInt(w); out.writeInt(h);
        if (kind == KIND_PAINT) {
            out.writeInt(grainFamily); out.writeInt(grainVar); out.writeLong(seed);
            out.writeBoolean(photoBase != null);
            if (photoBase != null) {
                // Quantizes the base to one byte per channel; 0.3 becomes 77 and reads back as
                // 77/255, about 0.302.
                byte[] b = new byte[w * h * 3];
                for (int i = 0; i < w * h; i++) { b[i*3] = (byte) cl8(photoBase[i*3]); b[i*3+1] = (byte) cl8(photoBase[i*3+1]); b[i*3+2] = (byte) cl8(photoBase[i*3+2]); }
                writeBlob(out, b);
            }
            // Count first, then per stroke: brush record, three color floats, pressure, seed,
            // point count and the x,y pairs, exactly the sequence readFrom expects.
            out.writeInt(strokes.size());
            for (StrokeData sd : strokes) {
                writeBrush(out, sd.brush);
                out.writeFloat(sd.color[0]); out.writeFloat(sd.color[1]); out.writeFloat(sd.color[2]);
                out.writeFloat(sd.pressure); out.writeLong(sd.seed);
                out.writeInt(sd.pts.size()); for (float[] p : sd.pts) { out.writeFloat(p[0]); out.writeFloat(p[1]); }
            }
            out.writeBoolean(mask != null);
            if (mask != null) {
                // The mask is turned into big-endian floats in a byte buffer before deflating;
                // readFrom requires a raw length of w*h*4, so a mask that is not w*h long cannot
                // be read back.
                ByteArrayOutputStream bb = new ByteArrayOutputStream();
                DataOutputStream md = new DataOutputStream(bb);
                for (float f : mask) md.writeFloat(f);
                md.flush(); writeBlob(out, bb.toByteArray());
            }
        } else {
            // Each ARGB int is split high byte first, so 0xFF336699 becomes FF, 33, 66, 99.
            byte[] b = new byte[w * h * 4];
            for (int i = 0; i < w * h; i++) {
                int p = pixels[i]; int o = i * 4;
                b[o] = (byte) (p >>> 24); b[o+1] = (byte) (p >>> 16); b[o+2] = (byte) (p >>> 8); b[o+3] = (byte) p;
            }
            writeBlob(out, b);
            // The recipe follows the pixel blob uncompressed.
            writeRecipe(out, recipe);
        }
        // DataOutputStream adds no buffer of its own; this pushes any buffering in the underlying
        // stream without closing it.
        out.flush();
    }

    // ══════════════════════════════════════════════════════════════════════════════════════════════
    //  READ
    // ══════════════════════════════════════════════════════════════════════════════════════════════

    public static Project readFrom(InputStream is) throws IOException {
        DataInputStream in = new DataInputStream(is);
        // Any other leading int is rejected before anything else is read.
        if (in.readInt() != MAGIC) throw new IOException("not a .kst project");
        int ver = in.readInt();
        // The version number is kept so readBrush knows whether each brush record carries a finish
        // int.
        if (ver != VERSION && ver != 1) throw new IOException("unsupported .kst version");
        Project p = new Project();
        p.kind = in.readInt(); p.w = in.readInt(); p.h = in.readInt();
        // Checked before any allocation; the cap of 8192 keeps w*h*4 at most 268,435,456, which
        // fits in an int.
        if (p.w <= 0 || p.h <= 0 || p.w > 8192 || p.h > 8192) throw new IOException("implausible project size");
        if (p.kind == KIND_PAINT) {
            p.grainFamily = in.readInt(); p.grainVar = in.readInt(); p.seed = in.readLong();
            boolean hasBase = in.readBoolean();
            if (hasBase) {
                // readBlob fails unless the stored raw length equals w*h*3; each byte is then
                // scaled back to 0..1.
                byte[] b = readBlob(in, p.w * p.h * 3); p.photoBase = new float[p.w * p.h * 3];
                for (int i = 0; i < p.w * p.h; i++) { p.photoBase[i*3] = (b[i*3] & 0xFF) / 255f; p.photoBase[i*3+1] = (b[i*3+1] & 0xFF) / 255f; p.photoBase[i*3+2] = (b[i*3+2] & 0xFF) / 255f; }
            }
            // A count outside 0..100000 stops the read before the loop runs.
            int n = in.readInt(); if (n < 0 || n > 100000) throw new IOException("implausible stroke count");
            for (int i = 0; i < n; i++) {
                StrokeData sd = new StrokeData();
                sd.brush = readBrush(in, ver);
                sd.color[0] = in.readFloat(); sd.color[1] = in.readFloat(); sd.color[2] = in.readFloat();
                sd.pressure = in.readFloat(); sd.seed = in.readLong();
                // Each stroke's point count has the same 0..100000 limit.
                int pc = in.readInt(); if (pc < 0 || pc > 100000) throw new IOException("implausible point count");
                for (int j = 0; j < pc; j++) sd.pts.add(new float[]{in.readFloat(), in.readFloat()});
                p.strokes.add(sd);
            }
            if (in.readBoolean()) {
                // The mask blob must inflate to w*h*4 bytes, decoded as big-endian floats in the
                // order writeTo wrote them.
                byte[] b = readBlob(in, p.w * p.h * 4);
                DataInputStream md = new DataInputStream(new ByteArrayInputStream(b));
                p.mask = new float[p.w * p.h];
                for (int i = 0; i < p.mask.length; i++) p.mask[i] = md.readFloat();
            }
        } else if (p.kind == KIND_PHOTO) {
            byte[] b = readBlob(in, p.w * p.h * 4); p.pixels = new int[p.w * p.h];
            // Rebuilds each ARGB int from four bytes, high byte first, masking with 0xFF so sign
            // extension does not spill into higher bits.
            for (int i = 0; i < p.w * p.h; i++) { int o = i * 4; p.pixels[i] = ((b[o] & 0xFF) << 24) | ((b[o+1] & 0xFF) << 16) | ((b[o+2] & 0xFF) << 8) | (b[o+3] & 0xFF); }
            // The recipe is parsed last, so a stream that ends inside its optional tail still
            // yields a Project.
            p.recipe = readRecipe(in);
        } else throw new IOException("unknown project kind");
        return p;
    }

    // ── brush record ──
    static void writeBrush(DataOutputStream o, BrushData b) throws IOException {
        // writeUTF throws UTFDataFormatException when a string's encoded form exceeds 65535 bytes.
        o.writeUTF(b.name); o.writeUTF(b.category);
        o.writeInt(b.toolMode); o.writeFloat(b.size); o.writeFloat(b.spacing); o.writeFloat(b.opacity); o.writeFloat(b.flow);
        o.writeInt(b.bristles); o.writeFloat(b.bristleStrength); o.writeFloat(b.edge); o.writeFloat(b.grainBite);
        o.writeFloat(b.impasto); o.writeFloat(b.jitter); o.writeFloat(b.roundness); o.writeFloat(b.angle);
        o.writeFloat(b.pressureSize); o.writeFloat(b.edgeDarken); o.writeFloat(b.pooling); o.writeFloat(b.loading); o.writeFloat(b.metallic);
        o.writeInt(b.finish);
    }
    /**
     * Assumes the current version, so it always reads the finish int.
     */
    static BrushData readBrush(DataInputStream in) throws IOException { return readBrush(in, VERSION); }
    /** Version-aware reader: v1 files have no {@code finish} field, so it defaults to 0 instead of
     *  reading past the record. v2 reads it. */
    static BrushData readBrush(DataInputStream in, int ver) throws IOException {
        BrushData b = new BrushData();
        b.name = in.readUTF(); b.category = in.readUTF();
        b.toolMode = in.readInt(); b.size = in.readFloat(); b.spacing = in.readFloat(); b.opacity = in.readFloat(); b.flow = in.readFloat();
        b.bristles = in.readInt(); b.bristleStrength = in.readFloat(); b.edge = in.readFloat(); b.grainBite = in.readFloat();
        b.impasto = in.readFloat(); b.jitter = in.readFloat(); b.roundness = in.readFloat(); b.angle = in.readFloat();
        b.pressureSize = in.readFloat(); b.edgeDarken = in.readFloat(); b.pooling = in.readFloat(); b.loading = in.readFloat(); b.metallic = in.readFloat();
        // For version 1 the stream is left at the start of the color floats, which is where the
        // next read in readFrom expects it.
        b.finish = (ver >= 2) ? in.readInt() : 0; return b;
    }

    // ── recipe record ──
    static void writeRecipe(DataOutputStream o, PhotoRecipe r) throws IOException {
        // The order here must match readRecipe field for field; everything up to artVignette is
        // required on read.
        o.writeInt(r.mode); o.writeFloat(r.tempK); o.writeFloat(r.tint); o.writeFloat(r.expo); o.writeFloat(r.sat); o.writeFloat(r.sharpness);
        o.writeBoolean(r.beeOn); o.writeFloat(r.beeSpec); o.writeFloat(r.tol); o.writeFloat(r.feather);
        o.writeInt(r.effect); o.writeInt(r.symKind); o.writeFloat(r.toneHue); o.writeFloat(r.fade); o.writeFloat(r.boost);
        o.writeFloat(r.cellPx); o.writeFloat(r.cloakStrength); o.writeInt(r.brushTool); o.writeFloat(r.brushSize); o.writeFloat(r.brushStrength);
        o.writeFloat(r.motionAngle); o.writeInt(r.motionLen); o.writeFloat(r.facetSize); o.writeFloat(r.facetMix);
        o.writeFloat(r.spinSpeed); o.writeFloat(r.spinMix); o.writeInt(r.spinDir); o.writeInt(r.tracerSpacing); o.writeInt(r.tracerLen);
        o.writeInt(r.tracerInk); o.writeFloat(r.tracerProm); o.writeFloat(r.tracerTrans); o.writeFloat(r.tracerThick); o.writeFloat(r.tracerHue);
        o.writeInt(r.artGrid); o.writeLong(r.artSeed); o.writeBoolean(r.artMirror);
        o.writeInt(r.artPalette); o.writeFloat(r.artHue); o.writeInt(r.artPoster); o.writeInt(r.artAspect);
        o.writeBoolean(r.artGolden); o.writeBoolean(r.artPaintify);
        o.writeFloat(r.artSmooth); o.writeFloat(r.artGrain); o.writeFloat(r.artVignette);
        // ── parametric edits ──
        o.writeInt(r.curvePreset); o.writeInt(r.curveChannel); o.writeFloat(r.curveAmt);
        // Curves and levels open the optional tail that readRecipe reads inside its try block.
        o.writeInt(r.levelsBlack); o.writeInt(r.levelsWhite); o.writeFloat(r.levelsGamma);
        // Three fixed runs of eight floats: hue, saturation, lightness.
        for (int q = 0; q < 8; q++) o.writeFloat(r.hslHue[q]);
        for (int q = 0; q < 8; q++) o.writeFloat(r.hslSat[q]);
        for (int q = 0; q < 8; q++) o.writeFloat(r.hslLight[q]);
        o.writeFloat(r.darkSat);
        o.writeFloat(r.splitShHue); o.writeFloat(r.splitShSat); o.writeFloat(r.splitHiHue); o.writeFloat(r.splitHiSat); o.writeFloat(r.splitBalance);
        o.writeBoolean(r.wbOn); o.writeFloat(r.wbGr); o.writeFloat(r.wbGg); o.writeFloat(r.wbGb);
        o.writeBoolean(r.gradOn); o.writeFloat(r.gradAngle); o.writeFloat(r.gradPos); o.writeFloat(r.gradFeather); o.writeFloat(r.gradExpo);
        o.writeBoolean(r.radialOn); o.writeBoolean(r.radialInvert); o.writeFloat(r.radialSize); o.writeFloat(r.radialFeather); o.writeFloat(r.radialExpo);
        o.writeFloat(r.denoise); o.writeFloat(r.darkVig);
        o.writeFloat(r.filmGrainAmt); o.writeInt(r.paperFinish); o.writeInt(r.paperAmtI); o.writeInt(r.darkLook); o.writeFloat(r.darkLookAmt);
        o.writeBoolean(r.selenium);
        o.writeInt(r.cropAspect); o.writeInt(r.cropGuide); o.writeFloat(r.cropAngle);
    }

    /** Tolerant recipe reader: the fields from the parametric edits on are optional; if the file ends
     *  early, the remaining fields keep their default construction values. */
    static PhotoRecipe readRecipe(DataInputStream in) throws IOException {
        // An EOFException in this required block is not caught and propagates to the caller of
        // readFrom.
        PhotoRecipe r = new PhotoRecipe();
        r.mode = in.readInt(); r.tempK = in.readFloat(); r.tint = in.readFloat(); r.expo = in.readFloat(); r.sat = in.readFloat(); r.sharpness = in.readFloat();
        r.beeOn = in.readBoolean(); r.beeSpec = in.readFloat(); r.tol = in.readFloat(); r.feather = in.readFloat();
        r.effect = in.readInt(); r.symKind = in.readInt(); r.toneHue = in.readFloat(); r.fade = in.readFloat(); r.boost = in.readFloat();
        r.cellPx = in.readFloat(); r.cloakStrength = in.readFloat(); r.brushTool = in.readInt(); r.brushSize = in.readFloat(); r.brushStrength = in.readFloat();
        r.motionAngle = in.readFloat(); r.motionLen = in.readInt(); r.facetSize = in.readFloat(); r.facetMix = in.readFloat();
        r.spinSpeed = in.readFloat(); r.spinMix = in.readFloat(); r.spinDir = in.readInt(); r.tracerSpacing = in.readInt(); r.tracerLen = in.readInt();
        r.tracerInk = in.readInt(); r.tracerProm = in.readFloat(); r.tracerTrans = in.readFloat(); r.tracerThick = in.readFloat(); r.tracerHue = in.readFloat();
        r.artGrid = in.readInt(); r.artSeed = in.readLong(); r.artMirror = in.readBoolean();
        r.artPalette = in.readInt(); r.artHue = in.readFloat(); r.artPoster = in.readInt(); r.artAspect = in.readInt();
        r.artGolden = in.readBoolean(); r.artPaintify = in.readBoolean();
        r.artSmooth = in.readFloat(); r.artGrain = in.readFloat(); r.artVignette = in.readFloat();
        // If the stream ends anywhere in here, fields already read keep their values and later
        // ones keep their defaults; a file ending after levelsGamma keeps curves and levels but
        // gets default HSL and everything after. Only EOFException is caught.
        try {
            // ── parametric edits ──
            r.curvePreset = in.readInt(); r.curveChannel = in.readInt(); r.curveAmt = in.readFloat();
            r.levelsBlack = in.readInt(); r.levelsWhite = in.readInt(); r.levelsGamma = in.readFloat();
            for (int q = 0; q < 8; q++) r.hslHue[q] = in.readFloat();
            for (int q = 0; q < 8; q++) r.hslSat[q] = in.readFloat();
            for (int q = 0; q < 8; q++) r.hslLight[q] = in.readFloat();
            r.darkSat = in.readFloat();
            r.splitShHue = in.readFloat(); r.splitShSat = in.readFloat(); r.splitHiHue = in.readFloat(); r.splitHiSat = in.readFloat(); r.splitBalance = in.readFloat();
            r.wbOn = in.readBoolean(); r.wbGr = in.readFloat(); r.wbGg = in.readFloat(); r.wbGb = in.readFloat();
            r.gradOn = in.readBoolean(); r.gradAngle = in.readFloat(); r.gradPos = in.readFloat(); r.gradFeather = in.readFloat(); r.gradExpo = in.readFloat();
            r.radialOn = in.readBoolean(); r.radialInvert = in.readBoolean(); r.radialSize = in.readFloat(); r.radialFeather = in.readFloat(); r.radialExpo = in.readFloat();
            r.denoise = in.readFloat(); r.darkVig = in.readFloat();
            r.filmGrainAmt = in.readFloat(); r.paperFinish = in.readInt(); r.paperAmtI = in.readInt(); r.darkLook = in.readInt(); r.darkLookAmt = in.readFloat();
            r.selenium = in.readBoolean();
            r.cropAspect = in.readInt(); r.cropGuide = in.readInt(); r.cropAngle = in.readFloat();
        } catch (EOFException e) { /* older file — remaining fields keep their defaults */ }
        return r;
    }

    // ── compressed blob ──
    static void writeBlob(DataOutputStream o, byte[] rawBytes) throws IOException {
        // Layout is raw length, compressed length, compressed bytes.
        byte[] c = deflate(rawBytes);
        o.writeInt(rawBytes.length); o.writeInt(c.length); o.write(c);
    }
    static byte[] readBlob(DataInputStream in, int expectedRawLen) throws IOException {
        int rawLen = in.readInt(); int compLen = in.readInt();
        // The raw length must equal the size derived from w and h, and the compressed length must
        // be 0..512 MiB; otherwise this throws before allocating the buffer.
        if (rawLen != expectedRawLen || compLen < 0 || compLen > 512 * 1024 * 1024) throw new IOException("corrupt pixel blob");
        // readFully throws EOFException if the stream holds fewer than compLen bytes.
        byte[] c = new byte[compLen]; in.readFully(c);
        return inflate(c, rawLen);
    }
    static byte[] deflate(byte[] raw) {
        Deflater def = new Deflater(Deflater.DEFAULT_COMPRESSION); def.setInput(raw); def.finish();
        // The initial capacity is only a size hint; the stream grows as needed.
        ByteArrayOutputStream bo = new ByteArrayOutputStream(raw.length / 2 + 64);
        // Drains the deflater in 64 KiB chunks until it reports the whole input finished.
        byte[] buf = new byte[65536]; while (!def.finished()) { int n = def.deflate(buf); bo.write(buf, 0, n); }
        // end() releases the deflater's native memory, which garbage collection alone does not
        // free promptly.
        def.end(); return bo.toByteArray();
    }
    static byte[] inflate(byte[] c, int rawLen) throws IOException {
        // The output buffer is sized to exactly rawLen, which readBlob already checked against w
        // and h.
        Inflater inf = new Inflater(); inf.setInput(c); byte[] out = new byte[rawLen];
        try {
            // One inflate call must fill exactly rawLen bytes and reach the end of the deflate
            // stream; data that would expand past rawLen leaves finished() false and is rejected.
            if (inf.inflate(out) != rawLen || !inf.finished()) throw new IOException("pixel blob did not inflate cleanly");
        } catch (DataFormatException e) {
            throw new IOException("pixel blob corrupt", e);
        } finally {
            // Runs on success and on every failure path, so the inflater's native memory is always
            // released.
            inf.end();
        }
        return out;
    }
}
