package com.symevel.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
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
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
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
        addTool(IconFactory.TYPE, "Type", this::openType);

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
        if (req == REQ_FONT && res == RESULT_OK && data != null && data.getData() != null) importFont(data.getData());
        if (req == REQ_SVG && res == RESULT_OK && data != null && data.getData() != null) importSvg(data.getData());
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

    // ── J41 Type and J42 the vector kit ─────────────────────────────────────

    static final int REQ_FONT = 41, REQ_SVG = 42;
    final Typography.TextStyle typeStyle = new Typography.TextStyle("", 0);
    final List<Typeface> importedFaces = new ArrayList<>();
    final List<String> importedFaceNames = new ArrayList<>();
    int[] typeAt;                        // the tapped point the text is previewed at, or null
    Project.PhotoRecipe importedFontIn;  // the document (by its recipe) given text in an imported face
    SvgKit.Doc vec = new SvgKit.Doc();
    int vecSel;
    LinearLayout vecBox;
    /** Each kind's variant names, indexed by SvgKit.KIND_SHAPE .. KIND_ITEM. */
    static final String[][] VEC_NAMES = {SvgKit.SHAPE_NAMES, SvgKit.CONE_NAMES, SvgKit.MOON_NAMES, SvgKit.RANGE_NAMES, SvgKit.ITEM_NAMES};

    void openType() {
        LinearLayout p = openPanel("Type", IconFactory.TYPE);
        Typography.TextStyle st = typeStyle;
        typeAt = null;
        editor.setTapListener((x, y) -> { typeAt = new int[]{x, y}; typePreview(); });
        EditText et = new EditText(this);
        et.setText(st.text);
        et.setHint("Text");
        et.setContentDescription("Text");
        et.setTextColor(Color.WHITE);
        et.setHintTextColor(Color.GRAY);
        et.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            @Override public void onTextChanged(CharSequence s, int a, int b, int c) {}
            @Override public void afterTextChanged(Editable s) { st.text = s.toString(); typePreview(); }
        });
        p.addView(et);
        List<String> fonts = new ArrayList<>(Arrays.asList(Typography.FONT_NAMES));
        fonts.addAll(importedFaceNames);
        choices(p, fonts.toArray(new String[0]), st.font, k -> { st.font = k; typePreview(); });
        slider(p, "Size", 8, 512, st.size, v -> { st.size = v; typePreview(); });
        slider(p, "Kerning", -10, 50, st.kerning, v -> { st.kerning = v; typePreview(); });
        slider(p, "Wrap width", 0, Math.max(w, 800), st.wrapWidth, v -> { st.wrapWidth = v; typePreview(); });
        slider(p, "Stretch X", 0.5f, 2, st.stretchX, v -> { st.stretchX = v; typePreview(); });
        slider(p, "Stretch Y", 0.5f, 2, st.stretchY, v -> { st.stretchY = v; typePreview(); });
        choices(p, new String[]{"Plain", "Shadow", "Bevel", "Shadow + bevel"}, (st.shadow ? 1 : 0) | (st.bevel ? 2 : 0),
                k -> { st.shadow = (k & 1) != 0; st.bevel = (k & 2) != 0; typePreview(); });
        label(p, Typography.letterSummary(st));
        label(p, "Tap the photo where the text goes");
        button(p, "Place", this::placeType);
        button(p, "Import font", () -> pickFor(REQ_FONT));
        label(p, "Vector kit");
        for (int k = 0; k < VEC_NAMES.length; k++) {
            Button[] bs = row(p, VEC_NAMES[k]);
            for (int v = 0; v < bs.length; v++) {
                int kind = k, variant = v;
                bs[v].setOnClickListener(b -> { vec.elements.add(new SvgKit.Element(kind, variant)); vecSel = vec.elements.size() - 1; vecList(); });
            }
        }
        vecBox = new LinearLayout(this);
        vecBox.setOrientation(LinearLayout.VERTICAL);
        p.addView(vecBox);
        vecList();
        button(p, "Export SVG", this::exportSvg);
        button(p, "Import SVG", () -> pickFor(REQ_SVG));
    }

    /** The chosen face: a builtin R.font resource, or an imported one after them. */
    Typeface typeFace(int font) {
        int n = Typography.FONT_NAMES.length;
        return font >= n ? importedFaces.get(font - n) : getResources().getFont(getResources().getIdentifier(Typography.fontRes(font), "font", getPackageName()));
    }

    /** The committed photo with the wrapped text drawn at (x, y), the first line's baseline. */
    int[] typeDraw(int x, int y) {
        Typography.TextStyle st = typeStyle;
        Bitmap b = Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888).copy(Bitmap.Config.ARGB_8888, true);
        Canvas c = new Canvas(b);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setTypeface(typeFace(st.font));
        p.setTextSize(st.size);
        p.setLetterSpacing(st.kerning / st.size);
        List<String> lines = Typography.wrap(st, st.text);
        for (int i = 0; i < lines.size(); i++) {
            c.save();
            c.translate(x, y + i * st.size * st.stretchY * 1.25f);
            c.scale(st.stretchX, st.stretchY);
            if (st.shadow) { p.setColor(0x8C222222); c.drawText(lines.get(i), st.shadowDx, st.shadowDy, p); }
            if (st.bevel) { p.setColor(0x99FFFFFF); c.drawText(lines.get(i), -2, -2, p); }
            p.setColor(Color.parseColor(Chroma.toHex(color)));
            c.drawText(lines.get(i), 0, 0, p);
            c.restore();
        }
        int[] out = new int[w * h];
        b.getPixels(out, 0, w, 0, 0, w, h);
        return out;
    }

    void typePreview() { if (typeAt != null && pixels != null) showPhoto(typeDraw(typeAt[0], typeAt[1]), w, h); }

    void placeType() {
        Typography.TextStyle st = typeStyle;
        if (typeAt == null || pixels == null) { toast("Tap the photo where the text goes"); return; }
        if (st.text.isEmpty()) { toast("Type some text first"); return; }
        commit(typeDraw(typeAt[0], typeAt[1]), w, h);
        vec.textFragments.add(Typography.svgText(st, typeAt[0], typeAt[1], Chroma.toHex(color)));
        if (Typography.usesImportedFont(st.font, Typography.FONT_NAMES.length)) importedFontIn = recipe;
        typeAt = null;
    }

    /** Whether the document shows text placed in an imported font (Save's notice). */
    boolean showsImportedFont() { return importedFontIn == recipe; }

    void pickFor(int req) {
        startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*"), req);
    }

    byte[] readUri(Uri uri) throws IOException {
        try (InputStream in = getContentResolver().openInputStream(uri)) { return readAll(in); }
    }

    void importFont(Uri uri) {
        File f = new File(getCacheDir(), "font" + importedFaces.size());
        try {
            Files.write(f.toPath(), readUri(uri));
            importedFaces.add(Typeface.createFromFile(f));
        } catch (IOException | RuntimeException e) {
            toast("Can't read that font");
            return;
        }
        importedFaceNames.add(new File(uri.getLastPathSegment()).getName().replaceFirst("\\.[^.]*$", ""));
        typeStyle.font = Typography.FONT_NAMES.length + importedFaces.size() - 1;
        openType();
    }

    /** The element list; the selected element's placement, scale, rotation, opacity, fill and order. */
    void vecList() {
        vecBox.removeAllViews();
        int n = vec.elements.size();
        if (n == 0) return;
        String[] names = new String[n];
        for (int i = 0; i < n; i++) names[i] = (i + 1) + ". " + vec.elements.get(i).name();
        choices(vecBox, names, vecSel, i -> { vecSel = i; vecList(); });
        SvgKit.Element e = vec.elements.get(vecSel);
        if (!e.hint().isEmpty()) label(vecBox, e.hint());
        slider(vecBox, "X", 0, w, e.x, v -> e.x = v);
        slider(vecBox, "Y", 0, h, e.y, v -> e.y = v);
        slider(vecBox, "Scale", 0.1f, 10, e.scale, v -> e.scale = v);
        slider(vecBox, "Rotation", -180, 180, e.rotation, v -> e.rotation = v);
        slider(vecBox, "Opacity", 0, 1, e.opacity, v -> e.opacity = v);
        button(vecBox, "Fill with the colour", () -> e.fill = Chroma.toHex(color));
        button(vecBox, "Move up", () -> { vec.moveUp(vecSel); vecSel = Math.min(vecSel + 1, n - 1); vecList(); });
        button(vecBox, "Move down", () -> { vec.moveDown(vecSel); vecSel = Math.max(vecSel - 1, 0); vecList(); });
    }

    /** Writes the vector document (its elements and the placed text) as SVG among the pictures. */
    void exportSvg() {
        File f = new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), "vector-" + System.currentTimeMillis() + ".svg");
        try {
            Files.write(f.toPath(), vec.export(w, h).getBytes(StandardCharsets.UTF_8));
            toast("Saved " + f.getName());
        } catch (IOException e) {
            toast("Can't write " + f.getName());
        }
    }

    /** Reads an SVG as the vector document; a file with no elements or text leaves it as it was. */
    void importSvg(Uri uri) {
        SvgKit.Doc d;
        try { d = SvgKit.parseSvg(new String(readUri(uri), StandardCharsets.UTF_8)); } catch (IOException | RuntimeException e) { d = new SvgKit.Doc(); }
        if (d.elements.isEmpty() && d.textFragments.isEmpty()) { toast("No SVG elements in that file: nothing was imported"); return; }
        vec = d;
        vecSel = 0;
        vecList();
    }
}
