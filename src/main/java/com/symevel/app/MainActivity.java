package com.symevel.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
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
        addTool(IconFactory.SAVE, "Save", () -> saveAs(docName, false));
        addTool(IconFactory.SAVE_AS, "Save as", this::showSaveAsDialog);
        addTool(IconFactory.SHARE, "Share", this::share);
        addTool(IconFactory.UNDO, "Undo", this::undo);
        addTool(-1, "Redo", this::redo);
        addTool(IconFactory.ABOUT, "About", this::showAbout);
        addTool(-1, "Enlarge", this::showEnlargerDialog);
        editor.setTwoFingerListener((x, y) -> undo());
        addTool(IconFactory.WAND, "Wand", this::openWand);

        // J1: the autosave comes back; without one, the New image dialog opens.
        File auto = new File(getFilesDir(), AUTOSAVE);
        byte[] last = null;
        try { if (auto.exists()) last = Files.readAllBytes(auto.toPath()); } catch (IOException ignored) { }
        if (last == null || !openBytes(last)) showNewImageDialog();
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

    /** A dialog in the app's dark colours, so the panel helpers' white text reads. */
    AlertDialog.Builder dialog(String title) {
        return new AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Dialog_Alert).setTitle(title);
    }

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
        undo.resetForNewImage(); undo.clearAll();
        panel.removeAllViews();
        showCommitted();
        hud.setText(pw + " × " + ph);
    }

    /** A new paint document. */
    void setPaintDoc(PaintEngine.Doc d, boolean withPhoto) {
        doc = d; hasPhotoBase = withPhoto; selection = null;
        pixels = null; w = d.canvas.w; h = d.canvas.h;
        recipe = new Project.PhotoRecipe(); exif = new ExifInfo.Info(); stack = new EditStack.Stack();
        undo.resetForNewImage(); undo.clearAll();
        panel.removeAllViews();
        showPaint();
        hud.setText(w + " × " + h);
    }

    /** Makes a new photo the committed pixels (the result of a tool), undoably, and shows it. */
    void commit(int[] px, int pw, int ph) {
        undo.pushUndo(new Snap(currentPixels(), w, h));
        undo.clearRedo();
        undo.trimToBudget();
        if (undo.trimDroppedUndo() && undo.consumeTrimToast()) toast("The oldest undo steps were dropped to save memory");
        if (isPaint()) { doc = null; hasPhotoBase = false; }
        restore(new Snap(px, pw, ph));
    }

    // ── J7 Undo and redo ────────────────────────────────────────────────────

    /** A photo's committed pixels at one point of its history. */
    static final class Snap {
        final int[] px; final int w, h;
        Snap(int[] px, int w, int h) { this.px = px; this.w = w; this.h = h; }
    }

    final UndoBudget<Snap> undo = new UndoBudget<>(s -> UndoBudget.bytesFor(s.w, s.h));

    void restore(Snap s) {
        pixels = s.px; w = s.w; h = s.h; selection = null;
        showCommitted();
        hud.setText(w + " × " + h);
    }

    /** A paint document takes back its last stroke; a photo its last committed change. */
    void undo() {
        if (isPaint()) {
            if (PaintEngine.undoStroke(doc)) showPaint(); else toast("Nothing to undo");
            return;
        }
        Snap s = undo.popUndo();
        if (s == null) { toast("Nothing to undo"); return; }
        undo.pushRedo(new Snap(pixels, w, h));
        restore(s);
    }

    void redo() {
        Snap s = isPaint() ? null : undo.popRedo();
        if (s == null) { toast("Nothing to redo"); return; }
        undo.pushUndo(new Snap(pixels, w, h));
        restore(s);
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
        newImageDialog[0] = dialog("New image").setView(sv)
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

    // ── J4 Save and Save as, J5 Share, J6 Autosave, J8 About ────────────────

    static final String AUTOSAVE = "autosave.kst";
    static final String[] FLAT_SUFFIXES = {".jpg", ".png", ".tif", "-cmyk.tif"};
    final AutoSave autoSave = new AutoSave();
    String docName = "untitled";

    Project project() {
        return isPaint() ? Project.fromPaintDoc(doc, hasPhotoBase) : Project.fromPhoto(pixels, w, h, recipe);
    }

    static void write(File f, byte[] bytes) throws IOException {
        try (FileOutputStream out = new FileOutputStream(f)) { out.write(bytes); }
    }

    /** A flat copy in one of Typography.FLAT_FORMATS: JPEG, PNG, TIFF RGB, TIFF CMYK. */
    static byte[] flat(int format, int[] px, int fw, int fh) throws IOException {
        if (format == 2) return TiffWriter.writeRgbTiff(px, fw, fh);
        if (format == 3) return TiffWriter.writeCmykTiff(px, fw, fh);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(px, fw, fh, Bitmap.Config.ARGB_8888)
                .compress(format == 0 ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG, 92, out);
        return out.toByteArray();
    }

    void showSaveAsDialog() {
        EditText name = new EditText(this);
        name.setText(docName);
        name.setContentDescription("Name");
        dialog("Save as").setView(name)
                .setPositiveButton("Save", (d, which) -> saveAs(name.getText().toString().trim(), true))
                .setNegativeButton("Cancel", null).show();
    }

    /**
     * Writes the document as name.kst in the files folder; Save as (flat) also writes the flat
     * copies and a paint document's SVG to the pictures folder and opens the Enlarger.
     */
    void saveAs(String name, boolean flat) {
        if (pixels == null && !isPaint()) { toast("Nothing to save"); return; }
        if (name.isEmpty()) { toast("Give the project a name"); return; }
        docName = name;
        try {
            ByteArrayOutputStream kst = new ByteArrayOutputStream();
            project().writeTo(kst);
            write(new File(getFilesDir(), name + ".kst"), kst.toByteArray());
            if (flat) {
                File dir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
                int[] px = currentPixels();
                for (int f = 0; f < Typography.FLAT_FORMATS.length; f++)
                    write(new File(dir, name + FLAT_SUFFIXES[f]), flat(f, px, w, h));
                if (isPaint()) write(new File(dir, name + ".svg"), SvgExport.export(doc.strokes, w, h,
                        Grain.paperColor(doc.canvas.grainFamily, doc.canvas.grainVar)).getBytes(StandardCharsets.UTF_8));
            }
        } catch (IOException e) {
            toast("Could not save: " + e.getMessage());
            return;
        }
        toast("Saved " + name);
        if (flat) showEnlargerDialog();
    }

    /** Sends a PNG flat copy through a MediaStore content Uri. */
    void share() {
        if (pixels == null && !isPaint()) { toast("Nothing to share"); return; }
        try {
            ContentValues cv = new ContentValues();
            cv.put(MediaStore.Images.Media.DISPLAY_NAME, docName + ".png");
            cv.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
            Uri uri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cv);
            try (OutputStream out = getContentResolver().openOutputStream(uri)) { out.write(flat(1, currentPixels(), w, h)); }
            Intent send = new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, uri)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(Intent.createChooser(send, "Share"));
        } catch (IOException | RuntimeException e) {
            toast("Could not share: " + e.getMessage());
        }
    }

    /** J6: the document is written to the autosave file when it changed since the last one. */
    @Override protected void onPause() {
        super.onPause();
        if (pixels == null && !isPaint()) return;
        Project p = project();
        if (!autoSave.shouldSave(p)) return;
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            p.writeTo(out);
            write(new File(getFilesDir(), AUTOSAVE), out.toByteArray());
            autoSave.markSaved(p);
        } catch (IOException e) {
            toast("Autosave failed: " + e.getMessage());
        }
    }

    void showAbout() {
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(16, 16, 16, 16);
        ImageView kestrel = new ImageView(this);
        kestrel.setImageResource(R.drawable.kestrel);
        box.addView(kestrel);
        label(box, getString(R.string.app_name)).setTextSize(18);
        for (int i = 0; i < Typography.FONT_NAMES.length; i++) label(box, Typography.FONT_NAMES[i] + " — " + Typography.FONT_LICENSES[i]);
        if (!isPaint() && pixels != null) for (String line : exif.lines(w, h)) label(box, line);
        ScrollView sv = new ScrollView(this);
        sv.addView(box);
        dialog("About").setView(sv).setPositiveButton("OK", null).show();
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
        dialog("Enlarge and print").setView(sv)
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

    // ── J43 Wand ────────────────────────────────────────────────────────────

    int[] wandCast = {};                 // the runes cast so far, in order

    /** Rune buttons build a cast of up to three; Render makes it a new photo; rotate and flips transform it. */
    void openWand() {
        LinearLayout p = openPanel("Wand", IconFactory.WAND);
        TextView cast = label(p, "");
        Runnable show = () -> cast.setText(wandCast.length == 0 ? "Cast up to three runes"
                : WandCast.castNames(wandCast) + "\n" + WandCast.recipeFor(wandCast).describe());
        Button[] runes = row(p, WandCast.RUNE_NAMES);
        mark(runes, -1);                 // dark, so the white rune icons show
        for (int i = 0; i < runes.length; i++) {
            final int r = i;
            runes[i].setCompoundDrawablesWithIntrinsicBounds(null, IconFactory.make(this, IconFactory.WAND_RUNE_LINE + i), null, null);
            runes[i].setContentDescription(WandCast.RUNE_NAMES[i]);
            runes[i].setOnClickListener(v -> {
                if (wandCast.length == WandCast.MAX_CAST) { toast("A cast holds three runes: Clear to start over"); return; }
                wandCast = java.util.Arrays.copyOf(wandCast, wandCast.length + 1);
                wandCast[wandCast.length - 1] = r;
                show.run();
            });
        }
        button(p, "Clear", () -> { wandCast = new int[0]; show.run(); });
        button(p, "Random cast", () -> { wandCast = WandCast.randomCast(new java.util.Random()); show.run(); });
        button(p, "Render", () -> {
            if (wandCast.length == 0) { toast("Cast a rune first"); return; }
            int n = WandCast.CAST_SIZE;
            setPhotoDoc(WandCast.render(n, n, WandCast.recipeFor(wandCast)), n, n, new Project.PhotoRecipe(), new ExifInfo.Info());
            openWand();
        });
        if (pixels != null || isPaint()) {
            button(p, "Rotate 90°", () -> commit(WandCast.rotate90(currentPixels(), w, h), h, w));
            button(p, "Flip horizontally", () -> commit(WandCast.flipH(currentPixels(), w, h), w, h));
            button(p, "Flip vertically", () -> commit(WandCast.flipV(currentPixels(), w, h), w, h));
        }
        show.run();
    }
}
