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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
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
        addTool(IconFactory.BRUSH, "Brush", this::openBrush);
        addTool(IconFactory.TOOL_SIZE, "Size", this::openSize);
        addTool(IconFactory.TAPE, "Tape", this::openTape);
        addTool(IconFactory.INVERT, "Invert", this::invertMask);
        addTool(IconFactory.REWIND, "Rewind", this::openRewind);
        addTool(IconFactory.PAINT, "Paint", this::paintOnPhoto);
        paintView.setStrokeListener(strokes());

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

    // ── J31 Strokes, J32 Brushes, J38 Masking, J39 Rewind, J40 Paint on the photo ──

    /** The paint stage's touches: points gather while the finger moves; on lift the stroke is painted and its rectangle shown. */
    PaintView.StrokeListener strokes() {
        return new PaintView.StrokeListener() {
            final List<float[]> pts = new ArrayList<>();
            float pressure;
            @Override public void onDown(float x, float y, float p) { pts.clear(); pressure = 0; onMove(x, y, p); }
            @Override public void onMove(float x, float y, float p) { pts.add(new float[]{x, y}); pressure += p; }
            @Override public void onUp() {
                if (!isPaint() || pts.isEmpty()) return;
                PaintEngine.Stroke st = new PaintEngine.Stroke(brush, color[0], color[1], color[2], pressure / pts.size(), System.nanoTime());
                st.pts.addAll(pts);
                PaintEngine.addStroke(doc, st);
                int[] r = PaintEngine.dirtyRect(doc.canvas, st.brush, st.pts, st.pressure);
                PaintEngine.renderRegion(doc.canvas, shown, r[0], r[1], r[2], r[3]);
                paintView.updateRegion(shown, w, h, r[0], r[1], r[2], r[3]);
                histogram.setHistogram(Darkroom.histogram(shown, w, h));
            }
        };
    }

    /** True on a paint document; otherwise says so. */
    boolean paintDoc() {
        if (!isPaint()) toast("This tool works on a paint canvas");
        return isPaint();
    }

    void openBrush() { if (isPaint()) openPaintBrushes(); else openPhotoBrush(); }

    /** Stand-in until the photo brush (J14) merges from its own branch; the lead drops it then. */
    void openPhotoBrush() { paintDoc(); }

    /** The brush picker: the recent brushes, the categories and the chosen category's row. */
    void openPaintBrushes() {
        LinearLayout p = openPanel("Brushes", IconFactory.BRUSH);
        List<Brush> recent = new ArrayList<>();
        for (String k : recentBrushKeys()) { Brush b = BrushLibrary.findBrush(k); if (b != null) recent.add(b); }
        if (!recent.isEmpty()) { label(p, "Recent"); brushRow(p, recent); }
        List<String> cats = BrushLibrary.categories();
        int cat = Math.max(0, cats.indexOf(brush.category));
        LinearLayout rowBox = new LinearLayout(this);
        rowBox.setOrientation(LinearLayout.VERTICAL);
        IntSink showCat = k -> { rowBox.removeAllViews(); brushRow(rowBox, BrushPopoverModel.rowFor(cats.get(k), null)); };
        choices(p, cats.toArray(new String[0]), cat, showCat);
        p.addView(rowBox);
        showCat.set(cat);
    }

    /** A row of brushes, the current one marked; a pick makes it the brush. */
    void brushRow(ViewGroup parent, List<Brush> row) {
        String[] names = new String[row.size()];
        int sel = -1;
        for (int i = 0; i < names.length; i++) {
            names[i] = row.get(i).name;
            if (BrushLibrary.brushKey(row.get(i)).equals(BrushLibrary.brushKey(brush))) sel = i;
        }
        choices(parent, names, sel, i -> { pickBrush(row.get(i)); openPaintBrushes(); });
    }

    /** Recent brush keys, newest first, kept in SharedPreferences one a line. */
    List<String> recentBrushKeys() {
        String s = getPreferences(MODE_PRIVATE).getString("recentBrushes", "");
        return s.isEmpty() ? new ArrayList<>() : new ArrayList<>(Arrays.asList(s.split("\n")));
    }

    void pickBrush(Brush b) {
        brush = b;
        List<String> keys = recentBrushKeys();
        BrushLibrary.pushRecentKey(keys, BrushLibrary.brushKey(b), 8);
        getPreferences(MODE_PRIVATE).edit().putString("recentBrushes", String.join("\n", keys)).apply();
    }

    /** Size, opacity, finish and metallic of the current brush. */
    void openSize() {
        if (!paintDoc()) return;
        LinearLayout p = openPanel("Size and finish: " + brush.name, IconFactory.TOOL_SIZE);
        slider(p, "Size", 1f, 200f, brush.size, v -> brush.size = v);
        slider(p, "Opacity", 0f, 1f, brush.opacity, v -> brush.opacity = v);
        TextView hint = label(p, Finish.HINTS[brush.finish]);
        choices(p, Finish.NAMES, brush.finish, k -> { brush.finish = k; hint.setText(Finish.HINTS[k]); });
        slider(p, "Metallic", 0f, 1f, brush.metallic, v -> brush.metallic = v);
    }

    void openTape() {
        if (!paintDoc()) return;
        pickBrush(BrushLibrary.findBrush("Masking|Tape strip"));
        LinearLayout p = openPanel("Tape", IconFactory.TAPE);
        label(p, "Drag to lay a strip of tape: paint does not land under it.");
        button(p, "Clear mask", () -> { doc.canvas.clearMask(); toast("Mask cleared"); });
    }

    void invertMask() {
        if (!paintDoc()) return;
        doc.canvas.invertMask();
        toast("Mask inverted");
    }

    void openRewind() {
        if (!paintDoc()) return;
        LinearLayout row = new LinearLayout(this);
        openPanel("Rewind", IconFactory.REWIND).addView(row);
        for (int n : new int[]{1, 2, 5, 10})
            button(row, "Rewind " + n, () -> { if (PaintEngine.undoStrokes(doc, n) == 0) toast("Nothing to rewind"); else showPaint(); });
    }

    /** Starts a paint document on the photo, kept as its base. */
    void paintOnPhoto() {
        if (isPaint() || pixels == null) { toast("Open a photo to paint on it"); return; }
        setPaintDoc(PaintEngine.createOnPhoto(pixels, w, h, 0, 0, System.nanoTime()), true);
    }
}
