package com.symevel.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

/**
 * The app's one screen: a tool strip, the stage (EditorView for a photo, PaintView for a paint
 * document, a HUD line), the histogram of what is shown and the panel of the open tool. It holds
 * one document at a time and hands the user's input to the engines.
 */
public class MainActivity extends Activity {

    static final int REQ_OPEN = 1;
    static final int SEL_ON = 0xFF2E7D5B, SEL_OFF = 0xFF3A3A3A;

    // ── the document: a photo, or a paint document ─────────────────────────
    int[] pixels;                        // committed photo pixels (ARGB)
    int w, h;
    Project.PhotoRecipe recipe = new Project.PhotoRecipe();
    EditStack.Stack stack = new EditStack.Stack();
    ExifInfo.Info exif = new ExifInfo.Info();
    PaintEngine.Doc doc;                 // non-null: a paint document
    boolean hasPhotoBase;
    Brush brush = BrushLibrary.all().get(0).copy();
    float[] color = {0.12f, 0.25f, 0.55f};
    /** What the stage shows of the photo: a tool's preview, or the committed pixels. */
    int[] shown; int shownW, shownH;

    // ── views ───────────────────────────────────────────────────────────────
    LinearLayout strip, panel;
    FrameLayout stage;
    EditorView editor;
    PaintView paintView;
    TextView hud;
    HistogramView histogram;

    // The New image dialog's item list and dialog, refilled by its tabs.
    private LinearLayout newImageItems;
    private final AlertDialog[] newImageDialog = new AlertDialog[1];

    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(0xFF202020);

        strip = new LinearLayout(this);
        HorizontalScrollView stripScroll = new HorizontalScrollView(this);
        stripScroll.addView(strip);
        root.addView(stripScroll);

        stage = new FrameLayout(this);
        editor = new EditorView(this);
        paintView = new PaintView(this);
        hud = new TextView(this);
        hud.setTextColor(Color.WHITE);
        hud.setBackgroundColor(0x88000000);
        hud.setPadding(8, 4, 8, 4);
        stage.addView(editor, new FrameLayout.LayoutParams(-1, -1));
        stage.addView(paintView, new FrameLayout.LayoutParams(-1, -1));
        stage.addView(hud, new FrameLayout.LayoutParams(-2, -2, Gravity.TOP | Gravity.START));
        root.addView(stage, new LinearLayout.LayoutParams(-1, 0, 3f));

        histogram = new HistogramView(this);
        root.addView(histogram);

        panel = new LinearLayout(this);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setPadding(12, 8, 12, 8);
        ScrollView panelScroll = new ScrollView(this);
        panelScroll.addView(panel);
        root.addView(panelScroll, new LinearLayout.LayoutParams(-1, 0, 2f));
        setContentView(root);

        addTool(IconFactory.NEW_CANVAS, "New image", this::showNewImageDialog);
        addTool(IconFactory.OPEN, "Open", this::pickFile);
        addTool(-1, "Enlarge", this::showEnlargerDialog);
        addTool(IconFactory.PRISM, "Prism", this::openPrism);
        addTool(IconFactory.SPIN, "Spin", this::openSpin);
        addTool(IconFactory.TRACERS, "Tracers", this::openTracers);
        addTool(IconFactory.ARTIFY, "Artify", this::openArtify);
        addTool(IconFactory.WILDCRAFT, "Wildcraft", this::openWildcraft);
        addTool(IconFactory.SPARKLE, "Visual effects", this::openVisualEffects);

        showNewImageDialog();
    }

    // ── helpers: tool strip, buttons, sliders, choice rows ──────────────────

    /** A tool-strip button: its icon (or, with icon -1, its name as the word on it). */
    View addTool(int icon, String name, Runnable action) {
        View b;
        if (icon >= 0) {
            ImageButton ib = new ImageButton(this);
            ib.setImageDrawable(IconFactory.make(this, icon));
            ib.setBackgroundColor(SEL_OFF);
            b = ib;
        } else {
            Button tb = new Button(this);
            tb.setText(name);
            tb.setAllCaps(false);
            b = tb;
        }
        b.setContentDescription(name);
        b.setOnClickListener(v -> action.run());
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
        lp.setMargins(2, 2, 2, 2);
        strip.addView(b, lp);
        return b;
    }

    Button button(ViewGroup parent, String label, Runnable action) {
        Button b = new Button(this);
        b.setText(label);
        b.setAllCaps(false);
        if (action != null) b.setOnClickListener(v -> action.run());
        parent.addView(b);
        return b;
    }

    TextView label(ViewGroup parent, String text) {
        TextView t = new TextView(this);
        t.setText(text);
        t.setTextColor(Color.WHITE);
        parent.addView(t);
        return t;
    }

    interface FloatSink { void set(float v); }
    interface IntSink { void set(int i); }

    /** A labelled slider over min..max; its label shows the value, and each move reports it. */
    SeekBar slider(ViewGroup parent, String name, float min, float max, float value, FloatSink sink) {
        TextView t = label(parent, "");
        SeekBar sb = new SeekBar(this);
        sb.setMax(1000);
        sb.setContentDescription(name);
        sb.setProgress(Math.round((value - min) / (max - min) * 1000));
        t.setText(name + ": " + fmt(value));
        sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar s, int p, boolean fromUser) {
                float v = min + (max - min) * p / 1000f;
                t.setText(name + ": " + fmt(v));
                sink.set(v);
            }
            @Override public void onStartTrackingTouch(SeekBar s) {}
            @Override public void onStopTrackingTouch(SeekBar s) {}
        });
        parent.addView(sb);
        return sb;
    }

    static String fmt(float v) {
        return Math.abs(v - Math.round(v)) < 1e-4 ? String.valueOf(Math.round(v)) : String.format(Locale.US, "%.2f", v);
    }

    /** A row of choices, the selected one marked; a pick marks it and reports its index. */
    Button[] choices(ViewGroup parent, String[] names, int selected, IntSink sink) {
        LinearLayout row = new LinearLayout(this);
        Button[] bs = new Button[names.length];
        for (int i = 0; i < names.length; i++) {
            final int k = i;
            bs[i] = button(row, names[i], () -> { mark(bs, k); sink.set(k); });
        }
        mark(bs, selected);
        HorizontalScrollView hs = new HorizontalScrollView(this);
        hs.addView(row);
        parent.addView(hs);
        return bs;
    }

    static void mark(Button[] bs, int selected) {
        for (int i = 0; i < bs.length; i++) bs[i].setBackgroundColor(i == selected ? SEL_ON : SEL_OFF);
        for (Button b : bs) b.setTextColor(Color.WHITE);
    }

    void toast(String msg) { Toast.makeText(this, msg, Toast.LENGTH_SHORT).show(); }

    /**
     * Opens a tool's panel: clears it, titles it, records the tool in recipe.mode, frees the
     * stage's gestures and shows the committed pixels again (leaving the last tool's preview).
     */
    LinearLayout openPanel(String title, int mode) {
        panel.removeAllViews();
        TextView t = label(panel, title);
        t.setTextSize(18);
        recipe.mode = mode;
        editor.setTapListener(null);
        editor.setStrokeListener(null);
        editor.setBrushMode(false);
        editor.setSwipeMode(false);
        editor.setGuides(EditorView.GUIDE_NONE);
        if (!isPaint() && pixels != null) showCommitted();
        return panel;
    }

    // ── showing the document ────────────────────────────────────────────────

    boolean isPaint() { return doc != null; }

    /** Pixels of the document as it stands: the committed photo or the paint render. */
    int[] currentPixels() { return isPaint() ? PaintEngine.render(doc.canvas) : pixels; }

    /** Shows photo pixels (a preview or the committed ones) with their histogram. */
    void showPhoto(int[] px, int pw, int ph) {
        shown = px; shownW = pw; shownH = ph;
        editor.setVisibility(View.VISIBLE);
        paintView.setVisibility(View.GONE);
        editor.setBitmap(Bitmap.createBitmap(px, pw, ph, Bitmap.Config.ARGB_8888));
        if (selection != null && selection.length == pw * ph) editor.setMask(selection, pw, ph);
        histogram.setHistogram(Darkroom.histogram(px, pw, ph));
    }

    /** Shows the committed photo again, leaving any preview. */
    void showCommitted() { showPhoto(pixels, w, h); }

    void showPaint() {
        int[] px = PaintEngine.render(doc.canvas);
        shown = px; shownW = w; shownH = h;
        paintView.setVisibility(View.VISIBLE);
        editor.setVisibility(View.GONE);
        paintView.setPixels(px, w, h);
        histogram.setHistogram(Darkroom.histogram(px, w, h));
    }

    // ── the colour selection (Cloak, Recolor, Wildcraft hides and feathers) ──
    float[] selection;                   // feathered mask over the committed pixels, or null

    /** Selects the colour of a photo pixel within recipe.tol, feathered, shown as the tint. */
    void selectAt(int x, int y) {
        float[] m = Fx.selectColor(pixels, w, h, pixels[y * w + x], recipe.tol);
        selection = Fx.featherMask(m, w, h, Math.round(recipe.feather));
        editor.setMask(selection, w, h);
    }

    int selectedCount() { return selection == null ? 0 : Fx.countMask(selection); }

    /** A new photo document. */
    void setPhotoDoc(int[] px, int pw, int ph, Project.PhotoRecipe r, ExifInfo.Info info) {
        doc = null; hasPhotoBase = false; selection = null;
        pixels = px; w = pw; h = ph;
        recipe = r; exif = info; stack = new EditStack.Stack();
        panel.removeAllViews();
        showCommitted();
        hud.setText(pw + " × " + ph);
    }

    /** A new paint document. */
    void setPaintDoc(PaintEngine.Doc d, boolean withPhoto) {
        doc = d; hasPhotoBase = withPhoto; selection = null;
        pixels = null; w = d.canvas.w; h = d.canvas.h;
        recipe = new Project.PhotoRecipe(); exif = new ExifInfo.Info(); stack = new EditStack.Stack();
        panel.removeAllViews();
        showPaint();
        hud.setText(w + " × " + h);
    }

    /** Makes a new photo the committed pixels (the result of a tool) and shows it. */
    void commit(int[] px, int pw, int ph) {
        if (isPaint()) { doc = null; hasPhotoBase = false; }
        pixels = px; w = pw; h = ph; selection = null;
        showCommitted();
        hud.setText(pw + " × " + ph);
    }

    // ── J2 New image ────────────────────────────────────────────────────────

    static final String[] NEW_KINDS = {"Paint canvas", "Blank photo"};

    void showNewImageDialog() {
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(16, 16, 16, 16);
        int[] kind = {0};
        choices(box, NEW_KINDS, 0, k -> kind[0] = k);
        int[] tab = {0};
        LinearLayout tabs = new LinearLayout(this);
        Button[] tabButtons = new Button[PresetSizes.GROUPS.length];
        for (int i = 0; i < tabButtons.length; i++) {
            tabButtons[i] = button(tabs, PresetSizes.GROUPS[i], null);
            tabButtons[i].setOnClickListener(new MainActivity$$ExternalSyntheticLambda369(this, tab, kind, i, tabButtons));
        }
        HorizontalScrollView hs = new HorizontalScrollView(this);
        hs.addView(tabs);
        box.addView(hs);
        newImageItems = new LinearLayout(this);
        newImageItems.setOrientation(LinearLayout.VERTICAL);
        box.addView(newImageItems);
        ScrollView sv = new ScrollView(this);
        sv.addView(box);
        newImageDialog[0] = new AlertDialog.Builder(this).setTitle("New image").setView(sv)
                .setNegativeButton("Cancel", null).create();
        _lambda$showNewImageDialog$356$com_symevel_app_MainActivity(tab, kind, 0, tabButtons, null);
        newImageDialog[0].show();
    }

    /** A tab of the New image dialog: marks its button and lists that group's sizes. */
    void _lambda$showNewImageDialog$356$com_symevel_app_MainActivity(int[] tab, int[] kind, int i, Button[] tabButtons, View view) {
        tab[0] = i;
        mark(tabButtons, i);
        newImageItems.removeAllViews();
        for (int k = 0; k < PresetSizes.NAMES[i].length; k++) {
            int[] sz = PresetSizes.SIZES[i][k];
            Button b = button(newImageItems, PresetSizes.NAMES[i][k] + "  " + sz[0] + " × " + sz[1], null);
            b.setOnClickListener(new MainActivity$$ExternalSyntheticLambda371(this, sz[0], sz[1], kind, newImageDialog));
        }
    }

    /** An item of the New image dialog: creates the document of that size and closes the dialog. */
    void _lambda$showNewImageDialog$358$com_symevel_app_MainActivity(int nw, int nh, int[] kind, AlertDialog[] dialog, View view) {
        if (kind[0] == 0) {
            setPaintDoc(PaintEngine.create(nw, nh, 0, 0, System.nanoTime()), false);
        } else {
            int[] white = new int[nw * nh];
            java.util.Arrays.fill(white, 0xFFFFFFFF);
            setPhotoDoc(white, nw, nh, new Project.PhotoRecipe(), new ExifInfo.Info());
        }
        dialog[0].dismiss();
    }

    // ── J3 Open ─────────────────────────────────────────────────────────────

    void pickFile() {
        Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("*/*");
        startActivityForResult(i, REQ_OPEN);
    }

    @Override protected void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        if (req == REQ_OPEN && res == RESULT_OK && data != null && data.getData() != null) openUri(data.getData());
    }

    /** Opens a project or an image; what can't be read leaves the document as it was. */
    void openUri(Uri uri) {
        byte[] bytes;
        try (InputStream in = getContentResolver().openInputStream(uri)) {
            bytes = readAll(in);
        } catch (IOException | RuntimeException e) {
            toast("Can't read that file");
            return;
        }
        if (!openBytes(bytes)) toast("Not an image or a project: nothing was opened");
    }

    boolean openBytes(byte[] bytes) {
        if (bytes.length >= 4 && ((bytes[0] & 0xFF) << 24 | (bytes[1] & 0xFF) << 16 | (bytes[2] & 0xFF) << 8 | (bytes[3] & 0xFF)) == Project.MAGIC) {
            Project p;
            try { p = Project.readFrom(new ByteArrayInputStream(bytes)); } catch (IOException | RuntimeException e) { return false; }
            if (p.kind == Project.KIND_PHOTO) setPhotoDoc(p.pixels, p.w, p.h, p.recipe, new ExifInfo.Info());
            else setPaintDoc(p.toPaintDoc(), p.photoBase != null);
            return true;
        }
        Bitmap bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        if (bmp == null) return false;
        int bw = bmp.getWidth(), bh = bmp.getHeight();
        int[] px = new int[bw * bh];
        bmp.getPixels(px, 0, bw, 0, 0, bw, bh);
        setPhotoDoc(px, bw, bh, new Project.PhotoRecipe(), ExifInfo.parse(bytes));
        return true;
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[1 << 16];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    // ── J24 Enlarge and print ───────────────────────────────────────────────

    static final float[] ENLARGE_SCALES = {1.5f, 2f, 3f, 4f};
    static final String[] ENLARGE_SCALE_NAMES = {"1.5×", "2×", "3×", "4×"};

    void showEnlargerDialog() {
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(16, 16, 16, 16);
        int[] scale = {1}, paper = {2}, dpi = {1}, finish = {0};
        float[] glow = {0f}, sharpen = {0f}, paperAmt = {0.5f};
        TextView info = label(box, "");
        Runnable[] refresh = {() -> {
            int[] src = {w, h};
            int[] t = Enlarger.targetSize(src[0], src[1], ENLARGE_SCALES[scale[0]]);
            float[] in = Enlarger.PAPER_SIZE_INCHES[paper[0]];
            Enlarger.PrintInfo pi = Enlarger.printInfo(t[0], t[1], in[0], in[1], Enlarger.DPI_CHOICES[dpi[0]]);
            info.setText(t[0] + " × " + t[1] + (Enlarger.wasCapped(w, h, ENLARGE_SCALES[scale[0]]) ? " (capped at " + Enlarger.MAX_LONG_EDGE + ")" : "")
                    + "\n" + Enlarger.PAPER_SIZE_NAMES[paper[0]] + " at " + Enlarger.DPI_CHOICES[dpi[0]] + " DPI needs "
                    + pi.needW + " × " + pi.needH + "; " + Math.round(pi.effectiveDpi) + " DPI: " + pi.qualityNote);
        }};
        label(box, "Scale");
        Button[] scaleButtons = row(box, ENLARGE_SCALE_NAMES);
        for (int i = 0; i < scaleButtons.length; i++)
            scaleButtons[i].setOnClickListener(new MainActivity$$ExternalSyntheticLambda323(this, scale, i, scaleButtons, refresh));
        mark(scaleButtons, scale[0]);
        label(box, "Paper");
        Button[] paperButtons = row(box, Enlarger.PAPER_SIZE_NAMES);
        for (int i = 0; i < paperButtons.length; i++)
            paperButtons[i].setOnClickListener(new MainActivity$$ExternalSyntheticLambda325(this, paper, i, paperButtons, refresh));
        mark(paperButtons, paper[0]);
        String[] dpiNames = new String[Enlarger.DPI_CHOICES.length];
        for (int i = 0; i < dpiNames.length; i++) dpiNames[i] = Enlarger.DPI_CHOICES[i] + " DPI";
        choices(box, dpiNames, dpi[0], k -> { dpi[0] = k; refresh[0].run(); });
        slider(box, "Glow", 0f, 1f, glow[0], v -> glow[0] = v);
        slider(box, "Sharpen", 0f, 1f, sharpen[0], v -> sharpen[0] = v);
        label(box, "Paper finish");
        choices(box, Darkroom.PAPER_NAMES, finish[0], k -> finish[0] = k);
        slider(box, "Finish amount", 0f, 1f, paperAmt[0], v -> paperAmt[0] = v);
        refresh[0].run();
        ScrollView sv = new ScrollView(this);
        sv.addView(box);
        new AlertDialog.Builder(this).setTitle("Enlarge and print").setView(sv)
                .setPositiveButton("Enlarge", (d, which) -> {
                    float s = ENLARGE_SCALES[scale[0]];
                    int[] t = Enlarger.targetSize(w, h, s);
                    commit(Enlarger.enlarge(currentPixels(), w, h, s, glow[0], sharpen[0], finish[0], paperAmt[0]), t[0], t[1]);
                })
                .setNegativeButton("Cancel", null).show();
    }

    /** A row of buttons whose clicks are set by the caller. */
    Button[] row(ViewGroup parent, String[] names) {
        LinearLayout r = new LinearLayout(this);
        Button[] bs = new Button[names.length];
        for (int i = 0; i < names.length; i++) bs[i] = button(r, names[i], null);
        HorizontalScrollView hs = new HorizontalScrollView(this);
        hs.addView(r);
        parent.addView(hs);
        return bs;
    }

    /** Enlarger scale: marks its button and refreshes the size line. */
    void _lambda$showEnlargerDialog$388$com_symevel_app_MainActivity(int[] scale, int i, Button[] buttons, Runnable[] refresh, View view) {
        scale[0] = i;
        mark(buttons, i);
        refresh[0].run();
    }

    /** Enlarger paper size: marks its button and refreshes the print line. */
    void _lambda$showEnlargerDialog$390$com_symevel_app_MainActivity(int[] paper, int i, Button[] buttons, Runnable[] refresh, View view) {
        paper[0] = i;
        mark(buttons, i);
        refresh[0].run();
    }

    // ── J17-J22 Prism, Spin, Tracers, Artify, Wildcraft, Visual effects ──────

    static final String[] ASPECT_NAMES = {"Original", "1:1", "4:5", "3:2", "16:9"};
    static final float[] ASPECTS = {0f, 1f, .8f, 1.5f, 16f / 9f};
    static final String[] INK_NAMES = {"Black", "White", "Tinted", "Hue"};

    /** The open effect tool's preview, run again by each of its knobs. */
    Runnable fxPreview = () -> {};

    SeekBar knob(ViewGroup p, String name, float min, float max, float value, FloatSink sink) {
        return slider(p, name, min, max, value, v -> { sink.set(v); fxPreview.run(); });
    }

    Button[] pick(ViewGroup p, String[] names, int selected, IntSink sink) {
        return choices(p, names, selected, i -> { sink.set(i); fxPreview.run(); });
    }

    interface BoolSink { void set(boolean on); }

    void toggle(ViewGroup p, String name, boolean on, BoolSink sink) {
        android.widget.CheckBox c = new android.widget.CheckBox(this);
        c.setText(name);
        c.setTextColor(Color.WHITE);
        c.setChecked(on);
        c.setOnCheckedChangeListener((b, v) -> { sink.set(v); fxPreview.run(); });
        p.addView(c);
    }

    LinearLayout column(ViewGroup p) {
        LinearLayout c = new LinearLayout(this);
        c.setOrientation(LinearLayout.VERTICAL);
        p.addView(c);
        return c;
    }

    /** Shows the tool's preview now and adds Apply, which keeps what the preview shows. */
    void previewAndApply(LinearLayout p, Runnable preview) {
        fxPreview = preview;
        preview.run();
        button(p, "Apply", () -> commit(shown, shownW, shownH));
    }

    void openPrism() {
        LinearLayout p = openPanel("Prism", IconFactory.PRISM);
        knob(p, "Facet size", 10, 300, recipe.facetSize, v -> recipe.facetSize = v);
        knob(p, "Facet mix", 0, 1, recipe.facetMix, v -> recipe.facetMix = v);
        previewAndApply(p, () -> showPhoto(Fx.facetKaleido(currentPixels(), w, h, recipe.facetSize, recipe.facetMix), w, h));
    }

    void openSpin() {
        LinearLayout p = openPanel("Spin", IconFactory.SPIN);
        knob(p, "Speed", 0, 1, recipe.spinSpeed, v -> recipe.spinSpeed = v);
        knob(p, "Spin mix", 0, 1, recipe.spinMix, v -> recipe.spinMix = v);
        pick(p, new String[]{"Clockwise", "Anticlockwise"}, recipe.spinDir > 0 ? 0 : 1, i -> recipe.spinDir = 1 - 2 * i);
        previewAndApply(p, () -> showPhoto(Fx.spinArt(currentPixels(), w, h, recipe.spinSpeed, recipe.spinMix, recipe.spinDir), w, h));
    }

    void openTracers() {
        LinearLayout p = openPanel("Tracers", IconFactory.TRACERS);
        knob(p, "Spacing", 3, 30, recipe.tracerSpacing, v -> recipe.tracerSpacing = Math.round(v));
        knob(p, "Length", 10, 600, recipe.tracerLen, v -> recipe.tracerLen = Math.round(v));
        knob(p, "Prominence", 0, 1, recipe.tracerProm, v -> recipe.tracerProm = v);
        knob(p, "Opacity", 0, 1, recipe.tracerTrans, v -> recipe.tracerTrans = v);
        knob(p, "Thickness", .5f, 6, recipe.tracerThick, v -> recipe.tracerThick = v);
        pick(p, INK_NAMES, recipe.tracerInk, i -> recipe.tracerInk = i);
        knob(p, "Ink hue", 0, 360, recipe.tracerHue, v -> recipe.tracerHue = v);
        previewAndApply(p, () -> showPhoto(Fx.tracers(currentPixels(), w, h, recipe.tracerSpacing, recipe.tracerLen,
                recipe.tracerProm, recipe.tracerTrans, recipe.tracerThick, recipe.tracerInk, recipe.tracerHue), w, h));
    }

    void openArtify() {
        LinearLayout p = openPanel("Artify", IconFactory.ARTIFY);
        knob(p, "Tiles", 1, 8, recipe.artGrid, v -> recipe.artGrid = Math.round(v));
        button(p, "New seed", () -> { recipe.artSeed = System.nanoTime(); fxPreview.run(); });
        toggle(p, "Mirror tiles", recipe.artMirror, on -> recipe.artMirror = on);
        pick(p, Fx.ART_PALETTE_NAMES, recipe.artPalette, i -> recipe.artPalette = i);
        knob(p, "Hue", 0, 360, recipe.artHue, v -> recipe.artHue = v);
        knob(p, "Posterize", 0, 12, recipe.artPoster, v -> recipe.artPoster = Math.round(v));
        pick(p, ASPECT_NAMES, recipe.artAspect, i -> recipe.artAspect = i);
        toggle(p, "Golden crop", recipe.artGolden, on -> recipe.artGolden = on);
        toggle(p, "Paintify", recipe.artPaintify, on -> recipe.artPaintify = on);
        knob(p, "Smooth", 0, 1, recipe.artSmooth, v -> recipe.artSmooth = v);
        knob(p, "Grain", 0, 1, recipe.artGrain, v -> recipe.artGrain = v);
        knob(p, "Vignette", 0, 1, recipe.artVignette, v -> recipe.artVignette = v);
        previewAndApply(p, () -> {
            Fx.ArtifyResult r = Fx.artify(currentPixels(), w, h, recipe.artGrid, recipe.artSeed, recipe.artMirror,
                    recipe.artPalette, recipe.artHue, recipe.artPoster, ASPECTS[recipe.artAspect], recipe.artGolden,
                    recipe.artPaintify, recipe.artSmooth, recipe.artGrain, recipe.artVignette);
            showPhoto(r.px, r.w, r.h);
        });
    }

    // Wildcraft knobs: the category (the four packs, then the anaglyph and side-by-side views),
    // the pack's kind, the tapped centre and each pack's settings.
    int wcCat, wcKind, wcX, wcY, wcRadials = 16, wcSpirals = 8, wcNestPal, wcPal;
    boolean wcDew;
    float wcThread = 1.5f, wcStrength = .85f, wcHeight = .6f, wcWeave = 5, wcDensity = .7f, wcBed = .3f,
            wcSize = 14, wcDepth = .6f, wcShift = 12;

    void openWildcraft() {
        LinearLayout p = openPanel("Wildcraft", IconFactory.WILDCRAFT);
        wcX = w / 2; wcY = h / 2;
        label(p, "Tap the photo: the centre, or in Hides and Feathers the colour to cover");
        String[] cats = java.util.Arrays.copyOf(Fx.WILDCRAFT_CATEGORIES, 6);
        cats[4] = "Anaglyph"; cats[5] = "Side by side";
        LinearLayout[] k = new LinearLayout[1];
        choices(p, cats, wcCat, i -> { wcCat = i; wcKind = 0; wildcraftKnobs(k[0]); fxPreview.run(); });
        k[0] = column(p);
        wildcraftKnobs(k[0]);
        editor.setTapListener((x, y) -> {
            wcX = x % w; wcY = y;             // a tap on either half of the side-by-side pair
            if (wcCat == 2 || wcCat == 3) selectAt(wcX, y);
            fxPreview.run();
        });
        previewAndApply(p, this::wildcraftPreview);
    }

    void wildcraftKnobs(LinearLayout k) {
        k.removeAllViews();
        if (wcCat < 4) pick(k, new String[][]{Fx.WEB_NAMES, Fx.NEST_NAMES, Fx.HIDE_NAMES, Fx.FEATHER_NAMES}[wcCat], wcKind, i -> wcKind = i);
        if (wcCat == 0) {
            knob(k, "Radials", 4, 32, wcRadials, v -> wcRadials = Math.round(v));
            knob(k, "Spirals", 2, 14, wcSpirals, v -> wcSpirals = Math.round(v));
            knob(k, "Thread", .5f, 6, wcThread, v -> wcThread = v);
            toggle(k, "Dew drops", wcDew, on -> wcDew = on);
        } else if (wcCat == 1) {
            knob(k, "Height", 0, 1, wcHeight, v -> wcHeight = v);
            knob(k, "Weave", 2, 14, wcWeave, v -> wcWeave = v);
            knob(k, "Density", 0, 1, wcDensity, v -> wcDensity = v);
            pick(k, new String[]{"Brown", "Olive", "Grey-green"}, wcNestPal, i -> wcNestPal = i);
            knob(k, "Background blend", 0, 1, wcBed, v -> wcBed = v);
        } else if (wcCat < 4) {
            knob(k, "Size", 6, 80, wcSize, v -> wcSize = v);
            pick(k, new String[]{"Sampled at tap", "Average"}, wcPal, i -> wcPal = i);
        } else {
            knob(k, "Depth radius", .35f, 1, wcDepth, v -> wcDepth = v);
            knob(k, "Shift", 0, 40, wcShift, v -> wcShift = v);
        }
        if (wcCat != 1 && wcCat < 4) knob(k, "Strength", 0, 1, wcStrength, v -> wcStrength = v);
    }

    void wildcraftPreview() {
        int[] s = currentPixels();
        int[] pal = wcPal == 0 ? Fx.samplePalette(s, w, h, wcX, wcY) : Fx.averagePalette(s, w, h);
        float cx = wcX / Math.max(1f, w - 1f), cy = wcY / Math.max(1f, h - 1f);
        int[] out = wcCat == 0 ? Fx.wildcraftWeb(s, w, h, wcKind, wcX, wcY, wcRadials, wcSpirals, wcThread, wcDew, 0xFFFFFFFF, wcStrength)
                : wcCat == 1 ? Fx.wildcraftNest(s, w, h, wcKind, wcX, wcY, wcHeight, wcWeave, wcDensity, wcNestPal, wcBed)
                : wcCat == 2 ? Fx.wildcraftHide(s, w, h, selection, wcKind, wcSize, pal, wcStrength)
                : wcCat == 3 ? Fx.wildcraftFeather(s, w, h, selection, wcKind, wcSize, pal, wcStrength)
                : wcCat == 4 ? Fx.wildcraftAnaglyph(s, w, h, cx, cy, wcDepth, wcShift)
                : Fx.wildcraftSideBySide(s, w, h, cx, cy, wcDepth, wcShift);
        showPhoto(out, wcCat == 5 ? 2 * w : w, h);
    }

    int veGroup, veStyle;
    final float[] veAmounts = {.5f, .5f, .5f, .5f};

    void openVisualEffects() {
        LinearLayout p = openPanel("Visual effects", IconFactory.SPARKLE);
        LinearLayout[] k = new LinearLayout[1];
        choices(p, VisualEffects.GROUP_NAMES, veGroup, i -> { veGroup = i; veStyle = 0; effectKnobs(k[0]); fxPreview.run(); });
        k[0] = column(p);
        effectKnobs(k[0]);
        previewAndApply(p, () -> showPhoto(VisualEffects.apply(currentPixels(), w, h, veGroup, veStyle,
                veAmounts[0], veAmounts[1], veAmounts[2], veAmounts[3]), w, h));
    }

    /** The style row of the group and one slider per amount the style takes, named by it. */
    void effectKnobs(LinearLayout k) {
        k.removeAllViews();
        String[][] styles = {VisualEffects.AUDIO_NAMES, VisualEffects.MIND_NAMES, VisualEffects.ANIMAL_NAMES};
        choices(k, styles[veGroup], veStyle, i -> { veStyle = i; effectKnobs(k); fxPreview.run(); });
        String[] names = VisualEffects.labels(veGroup, veStyle);
        for (int i = 0; i < names.length; i++) {
            int j = i;
            knob(k, names[i], 0, 1, veAmounts[j], v -> veAmounts[j] = v);
        }
    }
}
