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
        addTool(IconFactory.ADJUST, "Adjust", onPhoto(this::openAdjust));
        addTool(IconFactory.BEE, "Bee vision", onPhoto(this::openBee));
        addTool(IconFactory.CLOAK, "Cloak", onPhoto(this::openCloak));
        addTool(IconFactory.RECOLOR, "Recolor", onPhoto(this::openRecolor));
        addTool(IconFactory.BRUSH, "Brush", this::openBrush);
        addTool(IconFactory.MOTION, "Motion", onPhoto(this::openMotion));
        addTool(IconFactory.FLIP, "Flip", onPhoto(() -> commit(Fx.flipHorizontal(pixels, w, h), w, h)));
        addTool(IconFactory.GREY, "Grey", onPhoto(() -> commit(Fx.toGreyscale(pixels, w, h), w, h)));
        addTool(IconFactory.PROOF, "Proof", onPhoto(this::openProof));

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

    // ── J10-J16, J23 Photo tools: Adjust, Bee vision, Cloak, Recolor, Brush, Motion, Flip, Grey, Proof ──

    static final String NEED_PHOTO = "Open a photo first: this tool works on a photo";
    static final String NO_SELECTION = "Nothing selected: tap a colour on the photo";
    static final String[] ON_OFF = {"Off", "On"};
    static final String[] RECOLOR_EFFECTS = {"Black and white", "Tone", "Rays", "Star", "Symbols"}; // Fx.EFFECT_*
    static final String[] SYMBOL_SETS = {"Runes", "Ogham", "Tifinagh", "Mayan", "Aztec", "Seal", "Hexfoil"}; // Fx.SYM_*
    static final String[] BRUSH_TOOLS = {"Dodge", "Burn", "Red eye"}; // Fx.BRUSH_DODGE, Fx.BRUSH_BURN, then red eye
    static final String[] PROOFS = {"CMYK", "Social", "Safe"};

    /** A photo tool's strip action: it runs on a photo; without one it says so. */
    Runnable onPhoto(Runnable tool) { return () -> { if (pixels == null) toast(NEED_PHOTO); else tool.run(); }; }

    void openAdjust() {
        LinearLayout p = openPanel("Adjust", IconFactory.ADJUST);
        Runnable preview = () -> {
            int[] px = Fx.adjust(pixels, w, h, recipe.tempK, recipe.tint, recipe.expo, recipe.sat);
            showPhoto(recipe.sharpness > 0 ? Fx.unsharp(px, w, h, recipe.sharpness) : px, w, h);
        };
        // Fx.adjust casts the light of tempK, so a lower tempK is warmer: the slider runs warm to the right.
        slider(p, "Temperature", 12000, 2000, recipe.tempK, v -> { recipe.tempK = v; preview.run(); });
        slider(p, "Tint", -1, 1, recipe.tint, v -> { recipe.tint = v; preview.run(); });
        slider(p, "Exposure", -2, 2, recipe.expo, v -> { recipe.expo = v; preview.run(); });
        slider(p, "Saturation", 0, 2, recipe.sat, v -> { recipe.sat = v; preview.run(); });
        slider(p, "Sharpness", 0, 2, recipe.sharpness, v -> { recipe.sharpness = v; preview.run(); });
        button(p, "Apply", () -> commit(shown, w, h));
        preview.run();
    }

    void openBee() {
        LinearLayout p = openPanel("Bee vision", IconFactory.BEE);
        Runnable preview = () -> showPhoto(recipe.beeOn ? Fx.beeVision(pixels, w, h, recipe.beeSpec) : pixels, w, h);
        choices(p, ON_OFF, recipe.beeOn ? 1 : 0, i -> { recipe.beeOn = i == 1; preview.run(); });
        slider(p, "Spectrum", 0, 1, recipe.beeSpec, v -> { recipe.beeSpec = v; preview.run(); });
        button(p, "Apply", () -> commit(shown, w, h));
        preview.run();
    }

    void openCloak() {
        LinearLayout p = openPanel("Cloak", IconFactory.CLOAK);
        Runnable preview = () -> {
            if (selectedCount() == 0) showCommitted();
            else showPhoto(Fx.cloak(pixels, backdrop((int) Math.sqrt(selectedCount())), w, h, selection, recipe.cloakStrength), w, h);
        };
        slider(p, "Strength", 0, 1, recipe.cloakStrength, v -> { recipe.cloakStrength = v; preview.run(); });
        selectionControls(p, preview, this::openCloak);
    }

    /** What Cloak puts over the selection: the photo blurred over radius r, box blurred at 1/k size and scaled back. */
    int[] backdrop(int r) {
        int k = Math.max(1, r / 4), sw = (w + k - 1) / k, sh = (h + k - 1) / k;
        int[] small = new int[sw * sh];
        for (int i = 0; i < small.length; i++) small[i] = pixels[i / sw * k * w + i % sw * k];
        return Enlarger.upscale(Fx.boxBlur(small, sw, sh, r / k), sw, sh, w, h);
    }

    void openRecolor() {
        LinearLayout p = openPanel("Recolor", IconFactory.RECOLOR);
        Runnable preview = () -> {
            if (selectedCount() == 0) { showCommitted(); return; }
            float[] c = Fx.centroid(selection, w, h);
            showPhoto(recipe.effect == Fx.EFFECT_SYMBOLS
                    ? Fx.applySymbols(pixels, w, h, selection, recipe.symKind, recipe.fade, recipe.boost, recipe.cellPx)
                    : Fx.applySelective(pixels, w, h, selection, recipe.effect, recipe.toneHue, recipe.fade, recipe.boost, c[0], c[1]), w, h);
        };
        choices(p, RECOLOR_EFFECTS, recipe.effect, i -> { recipe.effect = i; preview.run(); });
        slider(p, "Hue", 0, 360, recipe.toneHue, v -> { recipe.toneHue = v; preview.run(); });
        slider(p, "Fade", 0, 1, recipe.fade, v -> { recipe.fade = v; preview.run(); });
        slider(p, "Boost", 0, 1.5f, recipe.boost, v -> { recipe.boost = v; preview.run(); });
        choices(p, SYMBOL_SETS, recipe.symKind, i -> { recipe.symKind = i; preview.run(); });
        slider(p, "Symbol size", 20, 240, recipe.cellPx, v -> { recipe.cellPx = v; preview.run(); });
        selectionControls(p, preview, this::openRecolor);
    }

    /**
     * Cloak's and Recolor's selection: a tap on the photo picks the colour, tolerance and feather
     * redo it, a line counts it; Apply commits the preview and opens the tool afresh, or with
     * nothing selected says so.
     */
    void selectionControls(LinearLayout p, Runnable preview, Runnable reopen) {
        TextView count = label(p, "");
        int[] at = {-1, 0};
        Runnable pick = () -> {
            if (at[0] >= 0) selectAt(at[0], at[1]);
            count.setText(selectedCount() == 0 ? NO_SELECTION : selectedCount() + " pixels selected");
            preview.run();
        };
        editor.setTapListener((x, y) -> { at[0] = x; at[1] = y; pick.run(); });
        slider(p, "Tolerance", 0, .5f, recipe.tol, v -> { recipe.tol = v; pick.run(); });
        slider(p, "Feather", 0, 30, recipe.feather, v -> { recipe.feather = v; pick.run(); });
        button(p, "Apply", () -> { if (selectedCount() == 0) toast(NO_SELECTION); else { commit(shown, w, h); reopen.run(); } });
        pick.run();
    }

    /** The photo brush: dodge and burn strokes and red-eye taps build on what is shown. */
    void openBrush() {
        if (pixels == null) { toast(NEED_PHOTO); return; }
        LinearLayout p = openPanel("Brush", IconFactory.BRUSH);
        int[][] base = new int[1][];     // what the stroke paints over
        float[][] mask = new float[1][];
        float[] last = new float[2];
        choices(p, BRUSH_TOOLS, recipe.brushTool, i -> { recipe.brushTool = i; editor.setBrushMode(i < 2); });
        slider(p, "Size", 4, 300, recipe.brushSize, v -> recipe.brushSize = v);
        slider(p, "Strength", 0, 1, recipe.brushStrength, v -> recipe.brushStrength = v);
        button(p, "Apply", () -> commit(shown, w, h));
        editor.setBrushMode(recipe.brushTool < 2);
        editor.setTapListener((x, y) -> showPhoto(Fx.redEye(shown, w, h, x, y, recipe.brushSize / 2), w, h));
        editor.setStrokeListener(new EditorView.StrokeListener() {
            @Override public void onStrokeDown(float x, float y) {
                base[0] = shown;
                mask[0] = new float[w * h];
                last[0] = x; last[1] = y;
                onStrokeMove(x, y);
            }
            @Override public void onStrokeMove(float x, float y) {
                float r = recipe.brushSize / 2;
                int n = 1 + (int) (Math.hypot(x - last[0], y - last[1]) / Math.max(1, r / 3));
                for (int i = 1; i <= n; i++)
                    Fx.stampDisc(mask[0], w, h, last[0] + (x - last[0]) * i / n, last[1] + (y - last[1]) * i / n, r, recipe.brushStrength);
                last[0] = x; last[1] = y;
                showPhoto(Fx.applyBrush(base[0], w, h, mask[0], recipe.brushTool, recipe.brushStrength), w, h);
            }
            @Override public void onStrokeUp() { }
        });
    }

    void openMotion() {
        LinearLayout p = openPanel("Motion", IconFactory.MOTION);
        Runnable preview = () -> showPhoto(Fx.motionBlur(pixels, w, h, recipe.motionAngle, recipe.motionLen), w, h);
        slider(p, "Angle", 0, 180, recipe.motionAngle, v -> { recipe.motionAngle = v; preview.run(); });
        slider(p, "Length", 0, 120, recipe.motionLen, v -> { recipe.motionLen = Math.round(v); preview.run(); });
        button(p, "Apply", () -> commit(shown, w, h));
        preview.run();
    }

    /** Proofs of the photo as print and the web would show it; a view only, nothing is committed. */
    void openProof() {
        LinearLayout p = openPanel("Proof", IconFactory.PROOF);
        label(p, "A view only: the photo is not changed");
        IntSink proof = i -> {
            int[] px = i == 1 ? Darkroom.socialProof(pixels, w, h) : i == 2 ? Darkroom.proofSafe(pixels, w, h) : new int[w * h];
            if (i == 0) for (int k = 0; k < px.length; k++) px[k] = Chroma.cmykProofPixel(pixels[k]);
            showPhoto(px, w, h);
        };
        choices(p, PROOFS, 0, proof);
        proof.set(0);
    }
}
