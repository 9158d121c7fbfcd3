/*
 * Runs a single-screen image editor that holds one document at a time: either a photo (pixels, w,
 * h, with a knob recipe and a Darkroom step stack) or a paint document (doc), told apart by
 * whether doc is null. onCreate builds the view tree and the tool strip. Each strip button then
 * opens a panel or popover whose knobs write into shared fields and render a preview into shown.
 * Apply passes that preview to commit, which stores an undo snapshot before restore makes it the
 * committed pixels. Small lists such as pins, swatches, recipes, materials and recent brushes live
 * in the activity's SharedPreferences. Projects are written whole to the files folder, and onPause
 * writes an autosave that onCreate reopens. Click listener objects such as EnlargeScaleClick and
 * PaperSizeClick hold one-element arrays and call back into the select methods here, so dialog
 * state lives in arrays those objects share.
 */
package com.symevel.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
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
import android.provider.MediaStore;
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
import android.widget.ImageView;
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
import java.io.OutputStream;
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

    /**
     * Request code given to startActivityForResult by pickFor; onActivityResult tells the three
     * pickers apart by comparing it with REQ_FONT and REQ_SVG, so the three values must stay
     * distinct.
     */
    static final int REQ_OPEN = 1;
    /**
     * Background colours that mark() gives a selected and an unselected button; SEL_OFF is also
     * the background of icon buttons on the strip and of the Darkroom's Swipe toggle when it is
     * off.
     */
    static final int SEL_ON = 0xFF2E7D5B, SEL_OFF = 0xFF3A3A3A;

    // ── the document: a photo, or a paint document ──────────────────────────
    int[] pixels;                        // committed photo pixels (ARGB)
    /**
     * Dimensions of the current document of either kind; for a paint document they come from its
     * canvas. Every pixel array here is row-major, so pixel (x, y) sits at index y * w + x.
     */
    int w, h;
    /**
     * Every tool's knob values live here; each new document gets its own recipe object, and
     * showsImportedFont compares recipe identity to tell documents apart.
     */
    Project.PhotoRecipe recipe = new Project.PhotoRecipe();
    /**
     * Darkroom steps rendered over the committed pixels for previews; Bake renders them into a
     * commit and starts an empty stack, and each new document starts one too.
     */
    EditStack.Stack stack = new EditStack.Stack();
    /**
     * Metadata parsed from an opened image's bytes; About lists its lines, and only for a photo.
     */
    ExifInfo.Info exif = new ExifInfo.Info();
    /**
     * isPaint tests this field; setPhotoDoc and a commit on a paint document set it back to null.
     */
    PaintEngine.Doc doc;                 // non-null: a paint document
    /**
     * True when the paint document was started on a photo or opened from a project with a photo
     * base; Project.fromPaintDoc receives it, so saving and changing the surface keep that base.
     */
    boolean hasPhotoBase;
    /**
     * Current paint brush; the Size panel's sliders and useMaterial write its fields, and
     * pickBrush replaces it.
     */
    Brush brush = BrushLibrary.all().get(0).copy();
    /**
     * Current colour as red, green and blue in 0..1, the form rgb() produces; strokes, placed
     * type, vector fills and materials read it, and the colour popover copies new values into this
     * same array.
     */
    float[] color = {0.12f, 0.25f, 0.55f};
    /** What the stage shows of the photo: a tool's preview, or the committed pixels. */
    int[] shown; int shownW, shownH;

    // ── views ───────────────────────────────────────────────────────────────
    LinearLayout strip, panel;
    /**
     * Frame stacking the editor, the paint view, the HUD, then the pin row and any open popover;
     * showPhoto and showPaint keep only one of the two picture views visible.
     */
    FrameLayout stage;
    /**
     * Shows photo pixels and reports taps, strokes, swipes and two-finger gestures to whichever
     * listeners the open tool set.
     */
    EditorView editor;
    /**
     * Shows a paint document's render and reports touches to the listener from strokes().
     */
    PaintView paintView;
    /**
     * One-line readout at the top-left of the stage: document size, a swipe's value or a film
     * stock's description.
     */
    TextView hud;
    /**
     * Histogram of whatever showPhoto or showPaint last showed, so it follows previews as well as
     * committed pixels.
     */
    HistogramView histogram;

    // The New image dialog's item list and dialog, refilled by its tabs.
    private LinearLayout newImageItems;
    /**
     * One-element array so NewImageSizeClick objects can hold it and read the dialog when clicked;
     * its element is set before the dialog is shown.
     */
    private final AlertDialog[] newImageDialog = new AlertDialog[1];

    /**
     * Builds the view tree top to bottom (strip, stage, histogram, panel), then the tool strip,
     * then the pin row, and only then restores the autosave, since opening a document needs the
     * views.
     */
    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        // Dark background behind all panels; label and field give their text white to read on it.
        root.setBackgroundColor(0xFF202020);

        strip = new LinearLayout(this);
        // The strip scrolls sideways because it holds several dozen tools, more than fit across a
        // screen.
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
        // -1 is MATCH_PARENT and -2 WRAP_CONTENT, so both picture views fill the stage and lie on
        // top of each other.
        stage.addView(editor, new FrameLayout.LayoutParams(-1, -1));
        stage.addView(paintView, new FrameLayout.LayoutParams(-1, -1));
        // Added after the picture views, so the HUD draws over them at the top-left.
        stage.addView(hud, new FrameLayout.LayoutParams(-2, -2, Gravity.TOP | Gravity.START));
        // Height 0 with weight 3 against the panel's weight 2 gives the stage three fifths of the
        // height left after the strip and histogram.
        root.addView(stage, new LinearLayout.LayoutParams(-1, 0, 3f));

        histogram = new HistogramView(this);
        root.addView(histogram);

        panel = new LinearLayout(this);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setPadding(12, 8, 12, 8);
        ScrollView panelScroll = new ScrollView(this);
        panelScroll.addView(panel);
        // The panel scrolls vertically because tools such as the Darkroom add more rows than fit.
        root.addView(panelScroll, new LinearLayout.LayoutParams(-1, 0, 2f));
        // The tree must be content before addTool runs, since each addTool call appends to strip.
        setContentView(root);

        // Tools appear in the order added. Their names become content descriptions, which
        // toolButton matches for popovers (POP_TOOLS) and for action pins, so those names must
        // stay as they are.
        addTool(IconFactory.NEW_CANVAS, "New image", this::showNewImageDialog);
        addTool(IconFactory.OPEN, "Open", () -> pickFor(REQ_OPEN));
        // Plain Save reuses docName and passes flat = false, so it writes only the project file,
        // with no flat copies and no Enlarger.
        addTool(IconFactory.SAVE, "Save", () -> saveAs(docName, false));
        addTool(IconFactory.SAVE_AS, "Save as", this::showSaveAsDialog);
        addTool(IconFactory.SHARE, "Share", this::share);
        addTool(IconFactory.UNDO, "Undo", this::undo);
        // Icon -1 makes addTool build a text button showing the name.
        addTool(-1, "Redo", this::redo);
        // onPhoto wraps tools that read the committed pixels, so they refuse with a toast on a
        // paint document or with no document.
        addTool(IconFactory.ADJUST, "Adjust", onPhoto(this::openAdjust));
        addTool(IconFactory.BEE, "Bee vision", onPhoto(this::openBee));
        addTool(IconFactory.CLOAK, "Cloak", onPhoto(this::openCloak));
        addTool(IconFactory.RECOLOR, "Recolor", onPhoto(this::openRecolor));
        addTool(IconFactory.BRUSH, "Brush", this::openBrush);
        addTool(IconFactory.MOTION, "Motion", onPhoto(this::openMotion));
        // Flip and Grey have no panel: they commit their result at once, which makes them one undo
        // step.
        addTool(IconFactory.FLIP, "Flip", onPhoto(() -> commit(Fx.flipHorizontal(pixels, w, h), w, h)));
        addTool(IconFactory.GREY, "Grey", onPhoto(() -> commit(Fx.toGreyscale(pixels, w, h), w, h)));
        addTool(IconFactory.PRISM, "Prism", onPhoto(this::openPrism));
        addTool(IconFactory.SPIN, "Spin", onPhoto(this::openSpin));
        addTool(IconFactory.TRACERS, "Tracers", onPhoto(this::openTracers));
        addTool(IconFactory.ARTIFY, "Artify", onPhoto(this::openArtify));
        addTool(IconFactory.WILDCRAFT, "Wildcraft", onPhoto(this::openWildcraft));
        addTool(IconFactory.SPARKLE, "Visual effects", onPhoto(this::openVisualEffects));
        // -1 means no stack step is being re-edited; darkroom checks itself for a photo, so it is
        // not wrapped in onPhoto.
        addTool(IconFactory.DARKROOM, "Darkroom", () -> darkroom(-1));
        addTool(IconFactory.LAYERS, "Layers", this::openLayers);
        addTool(IconFactory.PROOF, "Proof", onPhoto(this::openProof));
        addTool(IconFactory.TYPE, "Type", this::openType);
        // Paint checks its own conditions inside paintOnPhoto rather than through onPhoto.
        addTool(IconFactory.PAINT, "Paint", this::paintOnPhoto);
        addTool(IconFactory.TOOL_SIZE, "Size", this::openSize);
        addTool(IconFactory.SURFACE, "Surface", this::openSurface);
        addTool(IconFactory.COLOR_DROP, "Colour", this::openColour);
        addTool(-1, "Materials", this::openMaterials);
        addTool(IconFactory.TAPE, "Tape", this::openTape);
        addTool(IconFactory.INVERT, "Invert", this::invertMask);
        addTool(IconFactory.REWIND, "Rewind", this::openRewind);
        addTool(IconFactory.WAND, "Wand", this::openWand);
        addTool(-1, "Enlarge", this::showEnlargerDialog);
        addTool(IconFactory.ABOUT, "About", this::showAbout);
        // A two-finger gesture on the photo view undoes, the same as the Undo button; the tapped
        // point is ignored.
        editor.setTwoFingerListener((x, y) -> undo());
        // Built once; the listener's point list is cleared at each stroke's start, not rebuilt.
        paintView.setStrokeListener(strokes());
        // Runs after the strip is full because pinLive finds action pins by their strip button,
        // and after the stage exists because the pin row goes into it.
        initPalette();

        // The autosave comes back; without one, the New image dialog opens.
        File auto = new File(getFilesDir(), AUTOSAVE);
        // Stays null when there is no autosave or it cannot be read, which the next line treats
        // like a document that fails to open.
        byte[] last = null;
        try { if (auto.exists()) last = Files.readAllBytes(auto.toPath()); } catch (IOException ignored) { }
        // A missing autosave and one that openBytes rejects both end in the New image dialog, so
        // the app does not start with no document and no prompt.
        if (last == null || !openBytes(last)) showNewImageDialog();
    }

    // ── helpers: tool strip, buttons, sliders, choice rows ──────────────────

    /** A tool-strip button: its icon (or, with icon -1, its name as the word on it). */
    View addTool(int icon, String name, Runnable action) {
        // Each strip entry is either an ImageButton with an icon or a text Button; both are
        // handled as a plain View from here on.
        View b;
        if (icon >= 0) {
            ImageButton ib = new ImageButton(this);
            // IconFactory.make draws the icon for this id into a drawable.
            ib.setImageDrawable(IconFactory.make(this, icon));
            ib.setBackgroundColor(SEL_OFF);
            b = ib;
        } else {
            Button tb = new Button(this);
            tb.setText(name);
            tb.setAllCaps(false);
            b = tb;
        }
        // The content description is both the accessible name and the key toolButton searches for,
        // so every strip child has one.
        b.setContentDescription(name);
        // Each click runs the action given, so an onPhoto wrapper does its check at click time,
        // not when the strip is built.
        b.setOnClickListener(v -> action.run());
        // A long press pins or unpins this tool under an action key made from its name; returning
        // true consumes the long press so no click follows.
        b.setOnLongClickListener(v -> { pin(PinnedTools.keyAction(name)); return true; });
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
        lp.setMargins(2, 2, 2, 2);
        // Strip children are added only here, in call order, so toolButton can scan them all.
        strip.addView(b, lp);
        return b;
    }

    /**
     * With a null action the button gets no listener, so callers such as row and the New image
     * tabs set their own afterwards.
     */
    Button button(ViewGroup parent, String label, Runnable action) {
        Button b = new Button(this);
        b.setText(label);
        b.setAllCaps(false);
        // The action is wrapped in a lambda, so the Runnable runs with no arguments and the
        // clicked view is not passed on.
        if (action != null) b.setOnClickListener(v -> action.run());
        parent.addView(b);
        return b;
    }

    /**
     * White text so labels read on the dark panel, popover and dialog backgrounds.
     */
    TextView label(ViewGroup parent, String text) {
        TextView t = new TextView(this);
        t.setText(text);
        t.setTextColor(Color.WHITE);
        parent.addView(t);
        return t;
    }

    /** A text field named by its hint, white on the dark panel. */
    EditText field(ViewGroup parent, String hint) {
        EditText t = new EditText(this);
        t.setHint(hint);
        t.setContentDescription(hint);
        t.setTextColor(Color.WHITE);
        t.setHintTextColor(Color.GRAY);
        parent.addView(t);
        return t;
    }

    /** A list kept in SharedPreferences, one line an entry. */
    List<String> lines(String key) {
        // Activity-scoped preferences; an absent key reads as "", which is mapped to an empty list
        // because splitting "" would give one empty entry. Example: "a\nb" gives [a, b]. The list
        // is a new ArrayList, so callers may add and remove before putLines.
        String s = getPreferences(MODE_PRIVATE).getString(key, "");
        return s.isEmpty() ? new ArrayList<>() : new ArrayList<>(Arrays.asList(s.split("\n")));
    }

    /**
     * Stores the entries joined by "\n", so an entry holding a newline comes back from lines as
     * several entries; apply() writes in the background without blocking.
     */
    void putLines(String key, List<String> l) { getPreferences(MODE_PRIVATE).edit().putString(key, String.join("\n", l)).apply(); }

    interface FloatSink { void set(float v); }
    interface IntSink { void set(int i); }

    /** A labelled slider over min..max; its label shows the value, and each move reports it. */
    SeekBar slider(ViewGroup parent, String name, float min, float max, float value, FloatSink sink) {
        // The label is added first so it sits above its SeekBar; it starts empty and is filled two
        // lines below.
        TextView t = label(parent, "");
        SeekBar sb = new SeekBar(this);
        // A resolution of 1000 steps over min..max; a slider from 0 to 2 moves in steps of 0.002.
        sb.setMax(1000);
        sb.setContentDescription(name);
        // Maps the value onto 0..1000, and min above max works as well. Temperature runs 12000 to
        // 2000, so 5000 gives (5000 − 12000) / (2000 − 12000) × 1000 = 700. The progress is set
        // before the listener exists, so opening a panel does not report the initial value.
        sb.setProgress(Math.round((value - min) / (max - min) * 1000));
        t.setText(name + ": " + fmt(value));
        sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar s, int p, boolean fromUser) {
                // Inverse of the mapping above: progress 700 on Temperature gives 12000 + (−10000)
                // × 0.7 = 5000.
                float v = min + (max - min) * p / 1000f;
                t.setText(name + ": " + fmt(v));
                // Every progress change reports, whether from the user or from code; fromUser is
                // not checked.
                sink.set(v);
            }
            @Override public void onStartTrackingTouch(SeekBar s) {}
            @Override public void onStopTrackingTouch(SeekBar s) {}
        });
        parent.addView(sb);
        return sb;
    }

    /**
     * Values within 1e-4 of a whole number print as that integer, others with two decimals:
     * 3.00001 shows "3" and 0.333 shows "0.33". Locale.US keeps the decimal point a dot whatever
     * the device's locale.
     */
    static String fmt(float v) {
        return Math.abs(v - Math.round(v)) < 1e-4 ? String.valueOf(Math.round(v)) : String.format(Locale.US, "%.2f", v);
    }

    /** A row of choices, the selected one marked; a pick marks it and reports its index. */
    Button[] choices(ViewGroup parent, String[] names, int selected, IntSink sink) {
        // The row scrolls sideways, so long choice lists such as fonts or stocks stay usable.
        LinearLayout row = new LinearLayout(this);
        Button[] bs = new Button[names.length];
        for (int i = 0; i < names.length; i++) {
            final int k = i;
            // The lambda captures bs, whose slots are filled in this loop before any click can
            // happen, so mark sees every button.
            bs[i] = button(row, names[i], () -> { mark(bs, k); sink.set(k); });
        }
        // A selected index outside the row, such as −1, leaves every button unmarked.
        mark(bs, selected);
        HorizontalScrollView hs = new HorizontalScrollView(this);
        hs.addView(row);
        parent.addView(hs);
        return bs;
    }

    /**
     * Any selected value outside 0..length−1, −1 for instance, turns all buttons off, which Wand
     * and the film stock row use on purpose.
     */
    static void mark(Button[] bs, int selected) {
        for (int i = 0; i < bs.length; i++) bs[i].setBackgroundColor(i == selected ? SEL_ON : SEL_OFF);
        // Text is set white on every call so it reads on both SEL_ON and SEL_OFF backgrounds.
        for (Button b : bs) b.setTextColor(Color.WHITE);
    }

    void toast(String msg) { Toast.makeText(this, msg, Toast.LENGTH_SHORT).show(); }

    /** A dialog in the app's dark colours, so the panel helpers' white text reads. */
    AlertDialog.Builder dialog(String title) {
        // The device-default alert theme is dark, so the white text from label and field stays
        // readable inside dialogs.
        return new AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Dialog_Alert).setTitle(title);
    }

    /**
     * Opens a tool's panel: clears it, titles it, records the tool in recipe.mode, frees the
     * stage's gestures and shows the committed pixels again (leaving the last tool's preview).
     */
    LinearLayout openPanel(String title, int mode) {
        // Whatever the last tool built is dropped, including sliders whose lambdas still point at
        // old state.
        panel.removeAllViews();
        TextView t = label(panel, title);
        t.setTextSize(18);
        // darkPreview reads recipe.mode to decide whether the crop applies, so the Darkroom crops
        // its preview and Layers does not.
        recipe.mode = mode;
        // The previous tool's tap, stroke, brush, swipe and guide settings are all cleared, so
        // they cannot act on the new panel; a tool sets again only what it needs.
        editor.setTapListener(null);
        editor.setStrokeListener(null);
        editor.setBrushMode(false);
        editor.setSwipeMode(false);
        editor.setGuides(EditorView.GUIDE_NONE);
        // Only a photo with pixels can be reshown; a paint document keeps its paint view as it is.
        if (!isPaint() && pixels != null) showCommitted();
        return panel;
    }

    // ── showing the document ────────────────────────────────────────────────

    boolean isPaint() { return doc != null; }

    /** Pixels of the document as it stands: the committed photo or the paint render. */
    int[] currentPixels() { return isPaint() ? PaintEngine.render(doc.canvas) : pixels; }

    /** Shows photo pixels (a preview or the committed ones) with their histogram. */
    void showPhoto(int[] px, int pw, int ph) {
        // shown keeps this exact array, so Apply buttons commit the preview's own pixels. shownW
        // and shownH follow it, because a preview can have a size other than w × h (Artify crops,
        // side by side doubles the width).
        shown = px; shownW = pw; shownH = ph;
        editor.setVisibility(View.VISIBLE);
        paintView.setVisibility(View.GONE);
        // Bitmap.createBitmap copies px into a new bitmap, so later writes to a reused array such
        // as stackBuf do not change what is on screen until the next showPhoto.
        editor.setBitmap(Bitmap.createBitmap(px, pw, ph, Bitmap.Config.ARGB_8888));
        // The selection tint is drawn only when its length fits the shown size; a cropped or
        // doubled preview shows no tint.
        if (selection != null && selection.length == pw * ph) editor.setMask(selection, pw, ph);
        // The histogram is recomputed for every preview, so it follows slider moves.
        histogram.setHistogram(Darkroom.histogram(px, pw, ph));
    }

    /** Shows the committed photo again, leaving any preview. */
    void showCommitted() { showPhoto(pixels, w, h); }

    void showPaint() {
        // A full render of the canvas becomes shown; strokes() then re-renders only the touched
        // rectangle into this same array.
        int[] px = PaintEngine.render(doc.canvas);
        shown = px; shownW = w; shownH = h;
        paintView.setVisibility(View.VISIBLE);
        editor.setVisibility(View.GONE);
        // shownW and shownH use the document size, since a paint render is always w × h of its
        // canvas.
        paintView.setPixels(px, w, h);
        histogram.setHistogram(Darkroom.histogram(px, w, h));
    }

    // ── the colour selection (Cloak, Recolor, Wildcraft hides and feathers) ──
    float[] selection;                   // feathered mask over the committed pixels, or null

    /** Selects the colour of a photo pixel within recipe.tol, feathered, shown as the tint. */
    void selectAt(int x, int y) {
        // The tapped pixel's colour is the key: Fx.selectColor marks pixels across the whole photo
        // that are within recipe.tol of it, not only the connected region. The tap must lie inside
        // the photo, since the index is y * w + x.
        float[] m = Fx.selectColor(pixels, w, h, pixels[y * w + x], recipe.tol);
        // The feather radius is rounded to whole pixels; recipe.feather 7.6 gives radius 8.
        selection = Fx.featherMask(m, w, h, Math.round(recipe.feather));
        // The new mask is handed to the editor at once, so the tint appears without waiting for a
        // preview.
        editor.setMask(selection, w, h);
    }

    /**
     * Zero both with no selection and with a selection that matched nothing; Cloak, Recolor and
     * their Apply buttons treat the two the same.
     */
    int selectedCount() { return selection == null ? 0 : Fx.countMask(selection); }

    /** A new photo document. */
    void setPhotoDoc(int[] px, int pw, int ph, Project.PhotoRecipe r, ExifInfo.Info info) {
        // Clearing doc makes isPaint false, and clearing the selection stops an old mask being
        // applied to new pixels.
        doc = null; hasPhotoBase = false; selection = null;
        pixels = px; w = pw; h = ph;
        // A recipe from a project brings back its knob settings; opened images and new photos get
        // a fresh one.
        recipe = r; exif = info; stack = new EditStack.Stack();
        // Undo history does not cross documents: both stacks empty and the budget starts again for
        // the new image.
        undo.resetForNewImage(); undo.clearAll();
        // The old panel's controls refer to the previous document, so they are removed rather than
        // left active.
        panel.removeAllViews();
        showCommitted();
        // The HUD shows the size as width × height, e.g. "4000 × 3000".
        hud.setText(pw + " × " + ph);
    }

    /** A new paint document. */
    void setPaintDoc(PaintEngine.Doc d, boolean withPhoto) {
        // Clearing pixels makes every onPhoto tool refuse while this document is open.
        doc = d; hasPhotoBase = withPhoto; selection = null;
        pixels = null; w = d.canvas.w; h = d.canvas.h;
        // Fresh recipe, EXIF and stack, so photo settings from the last document do not carry
        // over.
        recipe = new Project.PhotoRecipe(); exif = new ExifInfo.Info(); stack = new EditStack.Stack();
        undo.resetForNewImage(); undo.clearAll();
        panel.removeAllViews();
        showPaint();
        hud.setText(w + " × " + h);
    }

    /** Makes a new photo the committed pixels (the result of a tool), undoably, and shows it. */
    void commit(int[] px, int pw, int ph) {
        // The snapshot is taken before anything changes. On a paint document currentPixels renders
        // the canvas, so undo returns to that flattened picture, not to the strokes.
        undo.pushUndo(new Snap(currentPixels(), w, h));
        // A new change makes the redo chain meaningless, so it is cleared.
        undo.clearRedo();
        // Trimming after the push keeps the snapshots within budget, with the newest kept.
        trimUndo();
        // Committing on a paint document (Wand's rotate and flips, Enlarge) turns it into a photo:
        // doc goes null and only the flattened pixels remain.
        if (isPaint()) { doc = null; hasPhotoBase = false; }
        // The new pixels are wrapped in a Snap only to share restore's path, which clears the
        // selection and updates the view and HUD.
        restore(new Snap(px, pw, ph));
    }

    // ── Undo and redo ───────────────────────────────────────────────────────

    /** A photo's committed pixels at one point of its history. */
    static final class Snap {
        /**
         * The pixel array is held, not copied, so a snapshot stays valid only while nothing writes
         * into that array.
         */
        final int[] px; final int w, h;
        Snap(int[] px, int w, int h) { this.px = px; this.w = w; this.h = h; }
    }

    /**
     * Each snapshot is charged UndoBudget.bytesFor(w, h) for its own size, so an Enlarge result
     * weighs more than the photo before it.
     */
    final UndoBudget<Snap> undo = new UndoBudget<>(s -> UndoBudget.bytesFor(s.w, s.h));

    /** Keeps the snapshots within UndoBudget's bytes; the first undo frame dropped for an image says so. */
    void trimUndo() {
        // Frames are dropped only when the total passes UndoBudget's limit.
        undo.trimToBudget();
        // consumeTrimToast limits the warning so repeated trims do not repeat the toast.
        if (undo.trimDroppedUndo() && undo.consumeTrimToast()) toast("The oldest undo steps were dropped to save memory");
    }

    /**
     * Restoring clears the selection, since a mask belongs to the pixels it was made from.
     */
    void restore(Snap s) {
        pixels = s.px; w = s.w; h = s.h; selection = null;
        showCommitted();
        // The HUD is refreshed because a restored snapshot may differ in size, e.g. after Rotate
        // 90° or Enlarge.
        hud.setText(w + " × " + h);
    }

    /** A paint document takes back its last stroke; a photo its last committed change. */
    void undo() {
        // A paint document undoes through PaintEngine's stroke history, not the snapshot stacks,
        // which stay empty while it is open.
        if (isPaint()) {
            if (PaintEngine.undoStroke(doc)) showPaint(); else toast("Nothing to undo");
            return;
        }
        // popUndo returns null on an empty stack, which is reported rather than treated as an
        // error.
        Snap s = undo.popUndo();
        if (s == null) { toast("Nothing to undo"); return; }
        // The current pixels go to redo first, so a following redo returns exactly here.
        undo.pushRedo(new Snap(pixels, w, h));
        // Redo frames count toward the budget too, so trimming follows the push.
        trimUndo();
        restore(s);
    }

    void redo() {
        // A paint document has no redo; the null sends it to the "Nothing to redo" toast.
        Snap s = isPaint() ? null : undo.popRedo();
        if (s == null) { toast("Nothing to redo"); return; }
        // The current state goes onto undo so an undo after this redo returns here.
        undo.pushUndo(new Snap(pixels, w, h));
        trimUndo();
        restore(s);
    }

    // ── New image ───────────────────────────────────────────────────────────

    static final String[] NEW_KINDS = {"Paint canvas", "Blank photo"};

    /**
     * kind and tab are one-element arrays, so the lambdas and the NewImageTabClick objects can
     * write them and others read the new value.
     */
    void showNewImageDialog() {
        ScrollView sv = new ScrollView(this);
        LinearLayout box = column(sv);
        box.setPadding(16, 16, 16, 16);
        int[] kind = {0};
        // Kind 0 is the paint canvas and 1 the blank photo, the order of NEW_KINDS that
        // createNewImage relies on.
        choices(box, NEW_KINDS, 0, k -> kind[0] = k);
        int[] tab = {0};
        LinearLayout tabs = new LinearLayout(this);
        Button[] tabButtons = new Button[PresetSizes.GROUPS.length];
        for (int i = 0; i < tabButtons.length; i++) {
            // Tabs are created without an action; each gets a NewImageTabClick holding the shared
            // arrays and its own index right after.
            tabButtons[i] = button(tabs, PresetSizes.GROUPS[i], null);
            tabButtons[i].setOnClickListener(new NewImageTabClick(this, tab, kind, i, tabButtons));
        }
        HorizontalScrollView hs = new HorizontalScrollView(this);
        hs.addView(tabs);
        box.addView(hs);
        // The item list must exist before selectNewImageTab fills it, and it sits below the tab
        // row.
        newImageItems = column(box);
        // The dialog is built before the first tab is filled; the size buttons hold the
        // newImageDialog array and read its element only when clicked.
        newImageDialog[0] = dialog("New image").setView(sv)
                .setNegativeButton("Cancel", null).create();
        // Fills the first group's sizes so the dialog opens with a list showing; there is no
        // clicked view, hence null.
        selectNewImageTab(tab, kind, 0, tabButtons, null);
        newImageDialog[0].show();
    }

    /** A tab of the New image dialog: marks its button and lists that group's sizes. */
    void selectNewImageTab(int[] tab, int[] kind, int i, Button[] tabButtons, View view) {
        // The chosen index is written to the shared array, so the dialog's state follows the
        // visible tab.
        tab[0] = i;
        mark(tabButtons, i);
        // Clearing first keeps only the new group's sizes in the list.
        newImageItems.removeAllViews();
        // NAMES and SIZES are parallel per group; each size is {width, height}, so a "1920 × 1080"
        // entry creates a 1920 by 1080 document.
        for (int k = 0; k < PresetSizes.NAMES[i].length; k++) {
            int[] sz = PresetSizes.SIZES[i][k];
            Button b = button(newImageItems, PresetSizes.NAMES[i][k] + "  " + sz[0] + " × " + sz[1], null);
            // Each item holds its width, height, the shared kind array and the dialog array, so a
            // change of kind after the tab was drawn still counts.
            b.setOnClickListener(new NewImageSizeClick(this, sz[0], sz[1], kind, newImageDialog));
        }
    }

    /** An item of the New image dialog: creates the document of that size and closes the dialog. */
    void createNewImage(int nw, int nh, int[] kind, AlertDialog[] dialog, View view) {
        // kind[0] is read at click time, so it reflects the last kind choice; 0 makes a paint
        // canvas seeded by nanoTime, any other value a photo.
        if (kind[0] == 0) {
            setPaintDoc(PaintEngine.create(nw, nh, 0, 0, System.nanoTime()), false);
        } else {
            int[] white = new int[nw * nh];
            // Opaque white in ARGB, so the blank photo starts white, not transparent.
            java.util.Arrays.fill(white, 0xFFFFFFFF);
            setPhotoDoc(white, nw, nh, new Project.PhotoRecipe(), new ExifInfo.Info());
        }
        // Dismissed after the document is set, so the dialog closes on the new document.
        dialog[0].dismiss();
    }

    // ── Open ────────────────────────────────────────────────────────────────

    /** The system document picker; its result comes back to onActivityResult under req. */
    void pickFor(int req) {
        startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*"), req);
    }

    byte[] readUri(Uri uri) throws IOException {
        // try-with-resources closes the stream even when reading fails.
        try (InputStream in = getContentResolver().openInputStream(uri)) { return readAll(in); }
    }

    @Override protected void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        // Each result needs RESULT_OK and a non-null Uri, so a cancelled picker changes nothing.
        if (req == REQ_OPEN && res == RESULT_OK && data != null && data.getData() != null) openUri(data.getData());
        if (req == REQ_FONT && res == RESULT_OK && data != null && data.getData() != null) importFont(data.getData());
        if (req == REQ_SVG && res == RESULT_OK && data != null && data.getData() != null) importSvg(data.getData());
    }

    /** Opens a project or an image; what can't be read leaves the document as it was. */
    void openUri(Uri uri) {
        byte[] bytes;
        try {
            bytes = readUri(uri);
        } catch (IOException | RuntimeException e) {
            toast("Can't read that file");
            return;
        }
        // Only a failed openBytes is reported; a success has already replaced the document.
        if (!openBytes(bytes)) toast("Not an image or a project: nothing was opened");
    }

    boolean openBytes(byte[] bytes) {
        // A project is recognised by its first four bytes read big-endian as one int: bytes 0x12
        // 0x34 0x56 0x78 would give 0x12345678 to compare with Project.MAGIC. Files shorter than
        // four bytes skip this test and go to image decoding.
        if (bytes.length >= 4 && ((bytes[0] & 0xFF) << 24 | (bytes[1] & 0xFF) << 16 | (bytes[2] & 0xFF) << 8 | (bytes[3] & 0xFF)) == Project.MAGIC) {
            Project p;
            // A file that starts like a project but fails to parse returns false, and the current
            // document stays.
            try { p = Project.readFrom(new ByteArrayInputStream(bytes)); } catch (IOException | RuntimeException e) { return false; }
            // Photo projects bring their recipe but not EXIF, since only pixels and recipe come
            // from the project.
            if (p.kind == Project.KIND_PHOTO) setPhotoDoc(p.pixels, p.w, p.h, p.recipe, new ExifInfo.Info());
            else setPaintDoc(p.toPaintDoc(), p.photoBase != null);
            return true;
        }
        // Anything that is not a project goes to BitmapFactory, which returns null for data it
        // cannot decode.
        Bitmap bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        if (bmp == null) return false;
        int bw = bmp.getWidth(), bh = bmp.getHeight();
        int[] px = new int[bw * bh];
        // Stride bw reads the bitmap row by row into the row-major array used everywhere here.
        bmp.getPixels(px, 0, bw, 0, 0, bw, bh);
        // EXIF is parsed from the original file bytes, since the decoded bitmap keeps none of it.
        setPhotoDoc(px, bw, bh, new Project.PhotoRecipe(), ExifInfo.parse(bytes));
        return true;
    }

    /**
     * Reads 64 KiB at a time until read returns −1 at the end of the stream; a 200 KiB file takes
     * four reads.
     */
    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[1 << 16];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    // ── Save and Save as, Share, Autosave, About ────────────────────────────

    static final String AUTOSAVE = "autosave.kst";
    /**
     * Suffix f goes with format f of flat() and of Typography.FLAT_FORMATS: JPEG, PNG, TIFF RGB,
     * TIFF CMYK in that order.
     */
    static final String[] FLAT_SUFFIXES = {".jpg", ".png", ".tif", "-cmyk.tif"};
    /**
     * Remembers what was last autosaved, so onPause skips the write when nothing changed.
     */
    final AutoSave autoSave = new AutoSave();
    /**
     * Set by every successful-looking saveAs call and used by Save and by Share's display name.
     */
    String docName = "untitled";

    Project project() {
        // A paint document saves its strokes and surface plus the photo-base flag; a photo saves
        // its committed pixels and recipe, not the uncommitted stack.
        return isPaint() ? Project.fromPaintDoc(doc, hasPhotoBase) : Project.fromPhoto(pixels, w, h, recipe);
    }

    /** Writes a project to a file of the files folder, whole: it is built in memory first. */
    void writeProject(Project p, String fileName) throws IOException {
        // Building the bytes in memory first means a failure inside writeTo throws before the file
        // is touched.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        p.writeTo(out);
        // Files.write replaces any earlier file of that name in the app's files folder.
        Files.write(new File(getFilesDir(), fileName).toPath(), out.toByteArray());
    }

    /** A flat copy in one of Typography.FLAT_FORMATS: JPEG, PNG, TIFF RGB, TIFF CMYK. */
    static byte[] flat(int format, int[] px, int fw, int fh) throws IOException {
        // Format 2 and 3 go to the TIFF writer; 0 is JPEG and any other value PNG.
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
        // The name field starts at the current docName, so saving again under the same name is one
        // tap.
        dialog("Save as").setView(name)
                .setPositiveButton("Save", (d, which) -> saveAs(name.getText().toString().trim(), true))
                .setNegativeButton("Cancel", null).show();
    }

    /**
     * Writes the document as name.kst in the files folder; Save as (flat) also writes the flat
     * copies and a paint document's SVG to the pictures folder and opens the Enlarger.
     */
    void saveAs(String name, boolean flat) {
        // With no photo pixels and no paint document there is nothing to save.
        if (pixels == null && !isPaint()) { toast("Nothing to save"); return; }
        // An empty name is refused, as would be " " after trim.
        if (name.isEmpty()) { toast("Give the project a name"); return; }
        // The notice shows when text in an imported font was placed in this document, checked
        // through showsImportedFont.
        if (showsImportedFont()) toast(Typography.importedFontNotice(importedFontName));
        // docName changes before the write, so a later plain Save uses this name.
        docName = name;
        try {
            writeProject(project(), name + ".kst");
            if (flat) {
                // App-specific pictures folder, which needs no storage permission.
                File dir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
                // Rendered once, so all four flat formats hold the same pixels.
                int[] px = currentPixels();
                for (int f = 0; f < Typography.FLAT_FORMATS.length; f++)
                    Files.write(new File(dir, name + FLAT_SUFFIXES[f]).toPath(), flat(f, px, w, h));
                // A paint document also gets an SVG of its strokes, with the paper colour of its
                // grain as background.
                if (isPaint()) Files.write(new File(dir, name + ".svg").toPath(), SvgExport.export(doc.strokes, w, h,
                        Grain.paperColor(doc.canvas.grainFamily, doc.canvas.grainVar)).getBytes(StandardCharsets.UTF_8));
            }
        } catch (IOException e) {
            toast("Could not save: " + e.getMessage());
            return;
        }
        toast("Saved " + name);
        // After a flat save the Enlarger opens on the same document.
        if (flat) showEnlargerDialog();
    }

    /** Sends a PNG flat copy through a MediaStore content Uri. */
    void share() {
        // Same guard as saving: no photo pixels and no paint document means nothing to share.
        if (pixels == null && !isPaint()) { toast("Nothing to share"); return; }
        try {
            ContentValues cv = new ContentValues();
            cv.put(MediaStore.Images.Media.DISPLAY_NAME, docName + ".png");
            cv.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
            // Inserts a new MediaStore image entry named after docName; each share creates another
            // entry.
            Uri uri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cv);
            // flat(1, …) is the PNG branch, matching the image/png type given above and below.
            try (OutputStream out = getContentResolver().openOutputStream(uri)) { out.write(flat(1, currentPixels(), w, h)); }
            Intent send = new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, uri)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(Intent.createChooser(send, "Share"));
        } catch (IOException | RuntimeException e) {
            toast("Could not share: " + e.getMessage());
        }
    }

    /** The document is written to the autosave file when it changed since the last one. */
    @Override protected void onPause() {
        // super.onPause runs first, as Activity requires.
        super.onPause();
        if (pixels == null && !isPaint()) return;
        Project p = project();
        // shouldSave compares this project with the last one saved, so pausing without changes
        // writes nothing.
        if (!autoSave.shouldSave(p)) return;
        try {
            writeProject(p, AUTOSAVE);
            // Marked only after the write succeeds, so a failed autosave is tried again at the
            // next pause.
            autoSave.markSaved(p);
        } catch (IOException e) {
            toast("Autosave failed: " + e.getMessage());
        }
    }

    void showAbout() {
        ScrollView sv = new ScrollView(this);
        LinearLayout box = column(sv);
        box.setPadding(16, 16, 16, 16);
        ImageView kestrel = new ImageView(this);
        kestrel.setImageResource(R.drawable.kestrel);
        box.addView(kestrel);
        label(box, getString(R.string.app_name)).setTextSize(18);
        // FONT_NAMES and FONT_LICENSES are parallel, one line per bundled font.
        for (int i = 0; i < Typography.FONT_NAMES.length; i++) label(box, Typography.FONT_NAMES[i] + " — " + Typography.FONT_LICENSES[i]);
        // EXIF lines only for a photo; a paint document has none.
        if (!isPaint() && pixels != null) for (String line : exif.lines(w, h)) label(box, line);
        dialog("About").setView(sv).setPositiveButton("OK", null).show();
    }

    // ── Enlarge and print ───────────────────────────────────────────────────

    static final float[] ENLARGE_SCALES = {1.5f, 2f, 3f, 4f};
    /**
     * Labels for ENLARGE_SCALES, index for index.
     */
    static final String[] ENLARGE_SCALE_NAMES = {"1.5×", "2×", "3×", "4×"};

    void showEnlargerDialog() {
        ScrollView sv = new ScrollView(this);
        LinearLayout box = column(sv);
        box.setPadding(16, 16, 16, 16);
        // Defaults: scale index 1 (2×), paper index 2, DPI index 1 and finish 0; one-element
        // arrays so the lambdas and click objects can change them.
        int[] scale = {1}, paper = {2}, dpi = {1}, finish = {0};
        float[] glow = {0f}, sharpen = {0f}, paperAmt = {0.5f};
        TextView info = label(box, "");
        // A one-element array so EnlargeScaleClick and PaperSizeClick can hold the refresher and
        // run it after the dialog is built.
        Runnable[] refresh = {() -> {
            int[] src = {w, h};
            // Target size for the chosen scale; wasCapped on the next statements adds a note when
            // Enlarger.MAX_LONG_EDGE limited it.
            int[] t = Enlarger.targetSize(src[0], src[1], ENLARGE_SCALES[scale[0]]);
            float[] in = Enlarger.PAPER_SIZE_INCHES[paper[0]];
            // From the target pixels, the paper's inches and the chosen DPI, printInfo gives the
            // pixels the print needs, the effective DPI and a quality note.
            Enlarger.PrintInfo pi = Enlarger.printInfo(t[0], t[1], in[0], in[1], Enlarger.DPI_CHOICES[dpi[0]]);
            info.setText(t[0] + " × " + t[1] + (Enlarger.wasCapped(w, h, ENLARGE_SCALES[scale[0]]) ? " (capped at " + Enlarger.MAX_LONG_EDGE + ")" : "")
                    + "\n" + Enlarger.PAPER_SIZE_NAMES[paper[0]] + " at " + Enlarger.DPI_CHOICES[dpi[0]] + " DPI needs "
                    + pi.needW + " × " + pi.needH + "; " + Math.round(pi.effectiveDpi) + " DPI: " + pi.qualityNote);
        }};
        label(box, "Scale");
        // Row buttons come without actions; each gets an EnlargeScaleClick holding the shared
        // arrays and its own index.
        Button[] scaleButtons = row(box, ENLARGE_SCALE_NAMES);
        for (int i = 0; i < scaleButtons.length; i++)
            scaleButtons[i].setOnClickListener(new EnlargeScaleClick(this, scale, i, scaleButtons, refresh));
        // The default scale is marked here because row does not mark anything.
        mark(scaleButtons, scale[0]);
        label(box, "Paper");
        Button[] paperButtons = row(box, Enlarger.PAPER_SIZE_NAMES);
        for (int i = 0; i < paperButtons.length; i++)
            paperButtons[i].setOnClickListener(new PaperSizeClick(this, paper, i, paperButtons, refresh));
        mark(paperButtons, paper[0]);
        String[] dpiNames = new String[Enlarger.DPI_CHOICES.length];
        for (int i = 0; i < dpiNames.length; i++) dpiNames[i] = Enlarger.DPI_CHOICES[i] + " DPI";
        // The DPI row uses choices, whose callback can refresh directly without a click class.
        choices(box, dpiNames, dpi[0], k -> { dpi[0] = k; refresh[0].run(); });
        // Glow, sharpen and finish do not change the size or print line, so moving them does not
        // refresh it.
        slider(box, "Glow", 0f, 1f, glow[0], v -> glow[0] = v);
        slider(box, "Sharpen", 0f, 1f, sharpen[0], v -> sharpen[0] = v);
        label(box, "Paper finish");
        choices(box, Darkroom.PAPER_NAMES, finish[0], k -> finish[0] = k);
        slider(box, "Finish amount", 0f, 1f, paperAmt[0], v -> paperAmt[0] = v);
        // Fills the info line once before the dialog shows.
        refresh[0].run();
        dialog("Enlarge and print").setView(sv)
                .setPositiveButton("Enlarge", (d, which) -> {
                    // Reads the scale index at the moment of the click, so the last choice counts.
                    float s = ENLARGE_SCALES[scale[0]];
                    int[] t = Enlarger.targetSize(w, h, s);
                    // currentPixels makes a paint document enlargeable too, and commit then turns
                    // it into a photo of the enlarged size t[0] × t[1].
                    commit(Enlarger.enlarge(currentPixels(), w, h, s, glow[0], sharpen[0], finish[0], paperAmt[0]), t[0], t[1]);
                })
                .setNegativeButton("Cancel", null).show();
    }

    /** A row of buttons whose clicks are set by the caller. */
    Button[] row(ViewGroup parent, String[] names) {
        // Like choices, but buttons get no action and nothing is marked; callers attach listeners
        // and call mark.
        LinearLayout r = new LinearLayout(this);
        Button[] bs = new Button[names.length];
        for (int i = 0; i < names.length; i++) bs[i] = button(r, names[i], null);
        HorizontalScrollView hs = new HorizontalScrollView(this);
        hs.addView(r);
        parent.addView(hs);
        return bs;
    }

    /** Enlarger scale: marks its button and refreshes the size line. */
    void selectEnlargeScale(int[] scale, int i, Button[] buttons, Runnable[] refresh, View view) {
        // Stores the index in the dialog's shared array, then marks and refreshes so the size line
        // matches the button.
        scale[0] = i;
        mark(buttons, i);
        refresh[0].run();
    }

    /** Enlarger paper size: marks its button and refreshes the print line. */
    void selectPaperSize(int[] paper, int i, Button[] buttons, Runnable[] refresh, View view) {
        // Same pattern as the scale: store, mark, refresh the print line.
        paper[0] = i;
        mark(buttons, i);
        refresh[0].run();
    }

    // ── Wand ────────────────────────────────────────────────────────────────

    int[] wandCast = {};                 // the runes cast so far, in order

    /** Rune buttons build a cast of up to three; Render makes it a new photo; rotate and flips transform it. */
    void openWand() {
        // Opening the panel clears the editor's listeners, so Wand needs none of its own.
        LinearLayout p = openPanel("Wand", IconFactory.WAND);
        TextView cast = label(p, "");
        // With no runes the line invites a cast; otherwise it names the runes and describes the
        // recipe WandCast builds from them.
        Runnable show = () -> cast.setText(wandCast.length == 0 ? "Cast up to three runes"
                : WandCast.castNames(wandCast) + "\n" + WandCast.recipeFor(wandCast).describe());
        Button[] runes = row(p, WandCast.RUNE_NAMES);
        mark(runes, -1);                 // dark, so the white rune icons show
        for (int i = 0; i < runes.length; i++) {
            final int r = i;
            // Icons are consecutive ids starting at WAND_RUNE_LINE, so rune i shows icon
            // WAND_RUNE_LINE + i above its name.
            runes[i].setCompoundDrawablesWithIntrinsicBounds(null, IconFactory.make(this, IconFactory.WAND_RUNE_LINE + i), null, null);
            runes[i].setContentDescription(WandCast.RUNE_NAMES[i]);
            runes[i].setOnClickListener(v -> {
                // A full cast (WandCast.MAX_CAST runes) refuses more until Clear.
                if (wandCast.length == WandCast.MAX_CAST) { toast("A cast holds three runes: Clear to start over"); return; }
                // The cast grows by copying into a longer array, so wandCast is replaced, not
                // changed in place.
                wandCast = java.util.Arrays.copyOf(wandCast, wandCast.length + 1);
                wandCast[wandCast.length - 1] = r;
                show.run();
            });
        }
        button(p, "Clear", () -> { wandCast = new int[0]; show.run(); });
        // A fresh Random each time, so random casts differ from one tap to the next.
        button(p, "Random cast", () -> { wandCast = WandCast.randomCast(new java.util.Random()); show.run(); });
        button(p, "Render", () -> {
            // Rendering needs at least one rune.
            if (wandCast.length == 0) { toast("Cast a rune first"); return; }
            int n = WandCast.CAST_SIZE;
            // Render replaces the whole document with a new CAST_SIZE square photo, which
            // setPhotoDoc starts with empty undo history.
            setPhotoDoc(WandCast.render(n, n, WandCast.recipeFor(wandCast)), n, n, new Project.PhotoRecipe(), new ExifInfo.Info());
            // setPhotoDoc cleared the panel, so the Wand panel is built again, now with the
            // transform buttons.
            openWand();
        });
        // Transforms are offered only when there is a document to transform.
        if (pixels != null || isPaint()) {
            // A 90° rotation swaps the sides, hence h, w in the commit; a 400 × 300 photo becomes
            // 300 × 400.
            button(p, "Rotate 90°", () -> commit(WandCast.rotate90(currentPixels(), w, h), h, w));
            button(p, "Flip horizontally", () -> commit(WandCast.flipH(currentPixels(), w, h), w, h));
            button(p, "Flip vertically", () -> commit(WandCast.flipV(currentPixels(), w, h), w, h));
        }
        // Fills the cast line for the current cast when the panel opens.
        show.run();
    }

    // ── Darkroom: steps, layers, film stocks, recipes, swipe adjust, crop and rotate ──

    static final String[] CURVE_SHAPES = {"Linear", "Soft S", "Strong S", "Lift", "Crush"},
            CURVE_CHANNELS = {"RGB", "Red", "Green", "Blue"}, CROP_GUIDES = {"No guides", "Thirds", "Golden"};
    /**
     * Indexed by swipe position 0..5 in the order swipeGet and swipeSet use: curve strength,
     * saturation, gamma, black point, grain, vignette; gamma and black both belong to the LEVELS
     * step.
     */
    static final int[] SWIPE_KINDS = {EditStack.CURVES, EditStack.SAT, EditStack.LEVELS, EditStack.LEVELS, EditStack.GRAIN, EditStack.VIGNETTE};
    /**
     * darkKind is the kind whose knobs show; hslBand the band the HSL sliders edit.
     */
    int darkKind, hslBand, editIdx = -1;       // editIdx: the stack step being re-edited, or -1
    EditStack.Step pending;                    // the knobs' step, previewed until Add
    /**
     * cpKnobs holds the control point's x, y, radius, feather, brightness, contrast and colour, in
     * controlPoint's order; dimKnobs holds x, y, feather, haze, haze hue and blur. Taps set x and
     * y in 0..1.
     */
    float[] cpKnobs = {.5f, .5f, .3f, .5f, 0f, 0f, 1f}, dimKnobs = {.5f, .5f, .5f, .3f, 30f, .5f};
    /**
     * Output buffer reused by stack.renderReuse across previews, so slider moves do not allocate
     * each time.
     */
    int[] stackBuf;
    LinearLayout knobs, recipeBox;
    /**
     * Which of the six swipe targets is active; vertical swipes cycle it.
     */
    final PigmentAndGestures.SwipeState swipe = new PigmentAndGestures.SwipeState();
    /**
     * The value being swiped, reloaded from the recipe whenever the target changes.
     */
    float swipeVal;

    /** The Darkroom panel; edit >= 0 re-edits that stack step with the knobs. */
    void darkroom(int edit) {
        // Only photos: the stack renders over committed pixels, which a paint document lacks.
        if (pixels == null) { toast("The Darkroom works on photos"); return; }
        LinearLayout p = openPanel("Darkroom", IconFactory.DARKROOM);
        // A non-negative edit makes the knobs replace that step, and any pending preview step is
        // dropped.
        editIdx = edit; pending = null;
        // The crop guide kept in the recipe is shown again each time the Darkroom opens.
        editor.setGuides(recipe.cropGuide);
        editor.setTapListener(this::darkTap);
        // The swipe listener is set here and openPanel does not clear it; it acts only while swipe
        // mode is on.
        editor.setSwipeListener(new EditorView.SwipeListener() {
            // A swipe starts from the target's current recipe value, so it adjusts rather than
            // jumps.
            @Override public void onSwipeStart() { swipeVal = swipeGet(swipe.index); }
            @Override public void onSwipeMove(float dx, float dy) {
                int i = swipe.index;
                // Vertical motion may cycle to another target; when it does, the value is reloaded
                // for the new one before any horizontal change.
                if (swipe.cycle(dy) != i) swipeVal = swipeGet(i = swipe.index);
                // Horizontal motion moves the value within the target's min..max, scaled by the
                // editor's width; the result goes through swipeSet into the recipe and stack.
                if (dx != 0) swipeSet(i, swipeVal = PigmentAndGestures.SwipeAdjust.adjust(swipeVal, PigmentAndGestures.SwipeAdjust.min(i), PigmentAndGestures.SwipeAdjust.max(i), dx, editor.getWidth()));
                hud.setText(PigmentAndGestures.SwipeAdjust.format(i, swipeVal));
            }
        });
        LinearLayout top = new LinearLayout(this);
        p.addView(top);
        button(top, "Bake", () -> {
            // Passing null instead of stackBuf keeps the committed array apart from the buffer
            // darkPreview hands to renderReuse.
            int[] out = stack.renderReuse(pixels, w, h, null);
            // The stack is emptied because its effect is now in the pixels; keeping it would apply
            // every step a second time.
            stack = new EditStack.Stack();
            commit(out, w, h);
            // Reopening rebuilds the panel and preview on the baked pixels with no step under
            // re-edit.
            darkroom(-1);
        });
        // The toggle flips swipe mode and colours itself as a mark; turning it on shows the
        // current target's value in the HUD.
        button(top, "Swipe", null).setOnClickListener(v -> {
            boolean on = !editor.isSwipeMode();
            editor.setSwipeMode(on);
            v.setBackgroundColor(on ? SEL_ON : SEL_OFF);
            if (on) hud.setText(PigmentAndGestures.SwipeAdjust.format(swipe.index, swipeGet(swipe.index)));
        });
        // Choosing a kind leaves any re-edit and drops the pending step, then shows the new kind's
        // knobs and preview.
        choices(p, EditStack.KIND_NAMES, darkKind, k -> { darkKind = k; editIdx = -1; pending = null; darkKnobs(); darkPreview(); });
        knobs = column(p);
        darkKnobs();
        label(p, "Film stocks");
        String[] stocks = new String[Darkroom.STOCKS.length];
        for (int i = 0; i < stocks.length; i++) stocks[i] = Darkroom.STOCKS[i].name;
        // Nothing is marked (−1), since a stock is an action: it appends its steps rather than
        // staying selected.
        choices(p, stocks, -1, i -> addStock(Darkroom.STOCKS[i]));
        label(p, "Recipes");
        EditText name = field(p, "Recipe name");
        button(p, "Save recipe", () -> {
            String n = name.getText().toString().trim();
            if (n.isEmpty()) { toast("Name the recipe to save it"); return; }
            java.util.List<Recipe> l = recipes();
            // The recipe takes the current stack's steps; the pending step is not in the stack, so
            // it is not saved.
            l.add(new Recipe(n, stack.steps));
            saveRecipes(l);
        });
        recipeBox = column(p);
        showRecipes();
        label(p, "Crop and rotate");
        // Aspect index into ASPECTS; 0 is the original, uncropped shape.
        choices(p, ASPECT_NAMES, recipe.cropAspect, i -> { recipe.cropAspect = i; darkPreview(); });
        slider(p, "Rotate", -45f, 45f, recipe.cropAngle, v -> { recipe.cropAngle = v; darkPreview(); });
        // The choice is stored in the recipe and shown by the editor in one assignment expression.
        choices(p, CROP_GUIDES, recipe.cropGuide, i -> editor.setGuides(recipe.cropGuide = i));
        button(p, "Apply", () -> {
            // The rotated and cropped pixels become the commit, and the crop knobs return to none
            // so the next preview does not crop again.
            Fx.ArtifyResult c = darkSource();
            recipe.cropAspect = 0; recipe.cropAngle = 0;
            commit(c.px, c.w, c.h);
            darkroom(-1);
        });
        // The first preview shows the stack over the current crop as soon as the panel opens.
        darkPreview();
    }

    /** The knobs of the chosen kind; each move writes its recipe field and re-renders. */
    void darkKnobs() {
        // Rebuilt from scratch on every call, because the kind, the HSL band or re-edit mode may
        // have changed.
        knobs.removeAllViews();
        Project.PhotoRecipe r = recipe;
        float[] cp = cpKnobs, dm = dimKnobs;
        // The band is captured at build time, so the HSL sliders edit the band on show; picking a
        // band rebuilds them.
        int b = hslBand;
        switch (darkKind) {
            case EditStack.CURVES:
                // Choice rows call darkChanged themselves, since they do not go through knob.
                choices(knobs, CURVE_SHAPES, r.curvePreset, i -> { r.curvePreset = i; darkChanged(); });
                choices(knobs, CURVE_CHANNELS, r.curveChannel, i -> { r.curveChannel = i; darkChanged(); });
                knob("Strength", 0f, 1f, r.curveAmt, v -> r.curveAmt = v); break;
            case EditStack.LEVELS:
                // Levels black and white are whole numbers 0..255, so slider values are rounded;
                // 12.6 stores 13.
                knob("Black", 0f, 255f, r.levelsBlack, v -> r.levelsBlack = Math.round(v));
                knob("White", 0f, 255f, r.levelsWhite, v -> r.levelsWhite = Math.round(v));
                knob("Gamma", .5f, 2f, r.levelsGamma, v -> r.levelsGamma = v); break;
            case EditStack.HSL:
                choices(knobs, Darkroom.HSL_BAND_NAMES, b, i -> { hslBand = i; darkKnobs(); });
                knob("Hue shift", -180f, 180f, r.hslHue[b], v -> r.hslHue[b] = v);
                knob("Band saturation", 0f, 2f, r.hslSat[b], v -> r.hslSat[b] = v);
                knob("Lightness", -.5f, .5f, r.hslLight[b], v -> r.hslLight[b] = v); break;
            case EditStack.SAT: knob("Amount", 0f, 2f, r.darkSat, v -> r.darkSat = v); break;
            case EditStack.SPLIT:
                knob("Shadow hue", 0f, 360f, r.splitShHue, v -> r.splitShHue = v);
                knob("Shadow amount", 0f, 1f, r.splitShSat, v -> r.splitShSat = v);
                knob("Highlight hue", 0f, 360f, r.splitHiHue, v -> r.splitHiHue = v);
                knob("Highlight amount", 0f, 1f, r.splitHiSat, v -> r.splitHiSat = v);
                knob("Balance", -1f, 1f, r.splitBalance, v -> r.splitBalance = v); break;
            case EditStack.WB:
                // The sliders can be set by hand, or a tap on the photo computes them in darkTap.
                label(knobs, "Tap something neutral grey");
                knob("Red gain", .5f, 1.5f, r.wbGr, v -> r.wbGr = v);
                knob("Green gain", .5f, 1.5f, r.wbGg, v -> r.wbGg = v);
                knob("Blue gain", .5f, 1.5f, r.wbGb, v -> r.wbGb = v); break;
            case EditStack.GRAD:
                knob("Angle", 0f, 360f, r.gradAngle, v -> r.gradAngle = v);
                knob("Position", 0f, 1f, r.gradPos, v -> r.gradPos = v);
                knob("Feather", 0f, 1f, r.gradFeather, v -> r.gradFeather = v);
                knob("Exposure", -2f, 2f, r.gradExpo, v -> r.gradExpo = v); break;
            case EditStack.RADIAL:
                choices(knobs, new String[]{"Inside", "Outside"}, r.radialInvert ? 1 : 0, i -> { r.radialInvert = i == 1; darkChanged(); });
                knob("Size", .1f, 2f, r.radialSize, v -> r.radialSize = v);
                knob("Feather", 0f, 1f, r.radialFeather, v -> r.radialFeather = v);
                knob("Exposure", -2f, 2f, r.radialExpo, v -> r.radialExpo = v); break;
            case EditStack.DENOISE: knob("Amount", 0f, 1f, r.denoise, v -> r.denoise = v); break;
            case EditStack.VIGNETTE: knob("Amount", 0f, 1f, r.darkVig, v -> r.darkVig = v); break;
            case EditStack.GRAIN: knob("Amount", 0f, 1f, r.filmGrainAmt, v -> r.filmGrainAmt = v); break;
            case EditStack.PAPER:
                choices(knobs, Darkroom.PAPER_NAMES, r.paperFinish, i -> { r.paperFinish = i; darkChanged(); });
                // The paper amount is kept as a whole percentage; darkStep divides it by 100.
                knob("Amount", 0f, 100f, r.paperAmtI, v -> r.paperAmtI = Math.round(v)); break;
            case EditStack.LOOK:
                choices(knobs, Darkroom.LOOK_NAMES, r.darkLook, i -> { r.darkLook = i; darkChanged(); });
                knob("Amount", 0f, 1f, r.darkLookAmt, v -> r.darkLookAmt = v);
                choices(knobs, new String[]{"Plain", "Selenium"}, r.selenium ? 1 : 0, i -> { r.selenium = i == 1; darkChanged(); }); break;
            case EditStack.CONTROL:
                // The spot's x and y come from taps; the sliders cover the rest of cpKnobs.
                label(knobs, "Tap the spot to adjust");
                knob("Radius", .02f, 1f, cp[2], v -> cp[2] = v);
                knob("Feather", 0f, 1f, cp[3], v -> cp[3] = v);
                knob("Brightness", -.5f, .5f, cp[4], v -> cp[4] = v);
                knob("Contrast", -1f, 1f, cp[5], v -> cp[5] = v);
                knob("Colour", 0f, 2f, cp[6], v -> cp[6] = v); break;
            // Any other kind gets the dimensionalizer's knobs, matching darkStep's default branch.
            default:
                label(knobs, "Tap the point to keep in focus");
                knob("Feather", 0f, 1f, dm[2], v -> dm[2] = v);
                knob("Haze", 0f, 1f, dm[3], v -> dm[3] = v);
                knob("Haze hue", 0f, 360f, dm[4], v -> dm[4] = v);
                knob("Blur", 0f, 1f, dm[5], v -> dm[5] = v);
        }
        // When re-editing, darkChanged has already replaced the step, so Done only leaves re-edit
        // mode; Add appends a step built from the knobs.
        button(knobs, editIdx >= 0 ? "Done" : "Add", () -> {
            if (editIdx < 0) stack.steps.add(darkStep(darkKind));
            editIdx = -1; pending = null;
            // Rebuilding turns the button back to Add, and the preview drops the pending step now
            // that it is in the stack.
            darkKnobs(); darkPreview();
        });
    }

    /**
     * Adds to the knobs column; each move writes the field through sink, then darkChanged builds
     * and previews the step.
     */
    void knob(String name, float min, float max, float value, FloatSink sink) {
        slider(knobs, name, min, max, value, v -> { sink.set(v); darkChanged(); });
    }

    /** The knobs moved: the step under re-edit takes them, or they become the previewed step. */
    void darkChanged() {
        // A re-edited step keeps its on/off state, since the factory's new step would otherwise
        // replace it with its default.
        EditStack.Step s = darkStep(darkKind);
        if (editIdx >= 0) { s.enabled = stack.steps.get(editIdx).enabled; stack.steps.set(editIdx, s); }
        else pending = s;
        darkPreview();
    }

    /** The step of a kind, built by its factory from the recipe fields. */
    EditStack.Step darkStep(int kind) {
        // Each branch reads the fields the matching darkKnobs branch writes, so a new kind needs
        // both switches and darkLoad.
        Project.PhotoRecipe r = recipe;
        float[] c = cpKnobs, d = dimKnobs;
        switch (kind) {
            case EditStack.CURVES: return EditStack.Step.curves(r.curvePreset, r.curveChannel, r.curveAmt);
            case EditStack.LEVELS: return EditStack.Step.levels(r.levelsBlack, r.levelsWhite, r.levelsGamma);
            case EditStack.HSL: return EditStack.Step.hsl(r.hslHue, r.hslSat, r.hslLight);
            case EditStack.SAT: return EditStack.Step.sat(r.darkSat);
            case EditStack.SPLIT: return EditStack.Step.split(r.splitShHue, r.splitShSat, r.splitHiHue, r.splitHiSat, r.splitBalance);
            case EditStack.WB: return EditStack.Step.wb(r.wbGr, r.wbGg, r.wbGb);
            case EditStack.GRAD: return EditStack.Step.grad(r.gradAngle, r.gradPos, r.gradFeather, r.gradExpo);
            case EditStack.RADIAL: return EditStack.Step.radial(r.radialSize, r.radialFeather, r.radialExpo, r.radialInvert);
            case EditStack.DENOISE: return EditStack.Step.denoise(r.denoise);
            case EditStack.VIGNETTE: return EditStack.Step.vignette(r.darkVig);
            case EditStack.GRAIN: return EditStack.Step.grain(r.filmGrainAmt);
            // Stored as a percentage, passed as a fraction: 35 becomes 0.35.
            case EditStack.PAPER: return EditStack.Step.paper(r.paperFinish, r.paperAmtI / 100f);
            case EditStack.LOOK: return EditStack.Step.look(r.darkLook, r.darkLookAmt, r.selenium);
            case EditStack.CONTROL: return EditStack.Step.controlPoint(c[0], c[1], c[2], c[3], c[4], c[5], c[6]);
            default: return EditStack.Step.dimensionalizer(d[0], d[1], d[2], d[3], d[4], d[5]);
        }
    }

    /** Loads a step's values back into the recipe fields (the inverse of darkStep). */
    void darkLoad(EditStack.Step s) {
        // Values go back into the fields darkStep reads, so darkStep(s.kind) after darkLoad(s)
        // rebuilds the same settings.
        Project.PhotoRecipe r = recipe;
        float[] f = s.f;
        int[] ii = s.ii;
        switch (s.kind) {
            case EditStack.CURVES: r.curvePreset = ii[0]; r.curveChannel = ii[1]; r.curveAmt = f[0]; break;
            case EditStack.LEVELS: r.levelsBlack = ii[0]; r.levelsWhite = ii[1]; r.levelsGamma = f[0]; break;
            case EditStack.HSL:
                // The HSL step packs 24 floats: eight band hues, then eight saturations, then
                // eight lightnesses.
                System.arraycopy(f, 0, r.hslHue, 0, 8); System.arraycopy(f, 8, r.hslSat, 0, 8); System.arraycopy(f, 16, r.hslLight, 0, 8); break;
            case EditStack.SAT: r.darkSat = f[0]; break;
            case EditStack.SPLIT: r.splitShHue = f[0]; r.splitShSat = f[1]; r.splitHiHue = f[2]; r.splitHiSat = f[3]; r.splitBalance = f[4]; break;
            case EditStack.WB: r.wbGr = f[0]; r.wbGg = f[1]; r.wbGb = f[2]; break;
            case EditStack.GRAD: r.gradAngle = f[0]; r.gradPos = f[1]; r.gradFeather = f[2]; r.gradExpo = f[3]; break;
            case EditStack.RADIAL: r.radialSize = f[0]; r.radialFeather = f[1]; r.radialExpo = f[2]; r.radialInvert = ii[0] == 1; break;
            case EditStack.DENOISE: r.denoise = f[0]; break;
            case EditStack.VIGNETTE: r.darkVig = f[0]; break;
            case EditStack.GRAIN: r.filmGrainAmt = f[0]; break;
            // The fraction returns to a percentage: 0.35 becomes 35.
            case EditStack.PAPER: r.paperFinish = ii[0]; r.paperAmtI = Math.round(f[0] * 100); break;
            case EditStack.LOOK: r.darkLook = ii[0]; r.darkLookAmt = f[0]; r.selenium = ii[1] == 1; break;
            // Control points and the dimensionalizer keep their values in the knob arrays, not in
            // the recipe.
            case EditStack.CONTROL: System.arraycopy(f, 0, cpKnobs, 0, 7); break;
            default: System.arraycopy(f, 0, dimKnobs, 0, 6);
        }
    }

    /** White balance samples the tapped pixel; a control point and the dimensionalizer take it as their centre. */
    void darkTap(int bx, int by) {
        // Tap coordinates are taken in the image darkSource makes, the same rotated and cropped
        // image the preview shows.
        Fx.ArtifyResult src = darkSource();
        if (darkKind == EditStack.WB) {
            // White balance gains come from the tapped pixel, the one the user says should be
            // grey.
            float[] g = Darkroom.wbGainsFromSample(src.px[by * src.w + bx]);
            recipe.wbGr = g[0]; recipe.wbGg = g[1]; recipe.wbGb = g[2];
        } else if (darkKind == EditStack.CONTROL || darkKind == EditStack.DIM) {
            float[] a = darkKind == EditStack.CONTROL ? cpKnobs : dimKnobs;
            // The centre is stored as a fraction of the image; Math.max(1, …) avoids dividing by
            // zero at width 1. At width 101, x 50 gives 50 / 100 = 0.5.
            a[0] = bx / (float) Math.max(1, src.w - 1);
            a[1] = by / (float) Math.max(1, src.h - 1);
        } else return;
        // Rebuilding the knobs shows the new values on the sliders; darkChanged then applies them.
        darkKnobs();
        darkChanged();
    }

    /** The committed pixels, rotated and cropped as the crop knobs say. */
    Fx.ArtifyResult darkSource() {
        Project.PhotoRecipe r = recipe;
        // With no crop and an angle under 0.01° the committed array itself is returned, with no
        // copy.
        if (r.cropAspect == 0 && Math.abs(r.cropAngle) < 0.01f) return new Fx.ArtifyResult(pixels, w, h);
        // Rotation keeps the w × h size, then the crop cuts that to the chosen aspect from
        // ASPECTS.
        return Fx.cropToAspect(Darkroom.rotate(pixels, w, h, r.cropAngle), w, h, ASPECTS[r.cropAspect], false);
    }

    /** Shows the stack (with the knobs' pending step) rendered over the committed pixels, cropped in the Darkroom. */
    void darkPreview() {
        // The crop applies only while the Darkroom panel is open; from Layers the preview is
        // uncropped.
        Fx.ArtifyResult src = recipe.mode == IconFactory.DARKROOM ? darkSource() : new Fx.ArtifyResult(pixels, w, h);
        // The pending step joins the stack only for this render and leaves it on the line after,
        // so stack.steps never keeps it.
        if (pending != null) stack.steps.add(pending);
        stackBuf = stack.renderReuse(src.px, src.w, src.h, stackBuf);
        // With pending null nothing was added, and removing null finds nothing to remove.
        stack.steps.remove(pending);
        // shown now is stackBuf, the buffer the next render reuses.
        showPhoto(stackBuf, src.w, src.h);
    }

    void addStock(Darkroom.Stock s) {
        // A stock becomes six plain steps in a fixed order, each adjustable or removable in Layers
        // afterwards.
        java.util.Collections.addAll(stack.steps, EditStack.Step.curves(s.curvePreset, 0, s.curveAmt),
                EditStack.Step.levels(s.black, s.white, s.gamma), EditStack.Step.sat(s.sat),
                EditStack.Step.split(s.shHue, s.shSat, s.hiHue, s.hiSat, 0f), EditStack.Step.grain(s.grain), EditStack.Step.vignette(s.vig));
        // The HUD names the stock and describes it.
        hud.setText(s.name + ": " + s.desc);
        darkPreview();
    }

    float swipeGet(int i) {
        Project.PhotoRecipe r = recipe;
        // The order matches SWIPE_KINDS and swipeSet; the integer black level is returned as a
        // float.
        return new float[]{r.curveAmt, r.darkSat, r.levelsGamma, r.levelsBlack, r.filmGrainAmt, r.darkVig}[i];
    }

    /** A swipe sets its recipe field and the first stack step of that kind (added when missing). */
    void swipeSet(int i, float v) {
        Project.PhotoRecipe r = recipe;
        switch (i) {
            // Each index writes the field swipeGet read, so a swipe's next read gives back what
            // was set.
            case 0: r.curveAmt = v; break;
            case 1: r.darkSat = v; break;
            case 2: r.levelsGamma = v; break;
            // The black point is stored whole: a swiped 12.4 is kept as 12.
            case 3: r.levelsBlack = Math.round(v); break;
            case 4: r.filmGrainAmt = v; break;
            default: r.darkVig = v;
        }
        // Only the first step of the kind in the stack changes, so with two curves steps only the
        // first follows the swipe.
        EditStack.Step n = darkStep(SWIPE_KINDS[i]), s = stack.find(SWIPE_KINDS[i]);
        // Copying f and ii into the found step updates it in place and keeps its place and on/off
        // state.
        if (s == null) stack.steps.add(n); else { s.f = n.f; s.ii = n.ii; }
        // Swipes go straight into the stack, so any pending preview step is dropped.
        pending = null;
        darkPreview();
    }

    java.util.List<Recipe> recipes() {
        // Stored as JSON under "recipes"; with none saved, "[]" gives an empty list.
        return Recipe.listFromJson(getPreferences(MODE_PRIVATE).getString("recipes", "[]"));
    }

    void saveRecipes(java.util.List<Recipe> l) {
        getPreferences(MODE_PRIVATE).edit().putString("recipes", Recipe.listToJson(l)).apply();
        // The list below the field is rebuilt after each save, so it matches what is stored.
        showRecipes();
    }

    /** The saved recipes, favourites first: the star marks one, the name applies it. */
    void showRecipes() {
        recipeBox.removeAllViews();
        java.util.List<Recipe> l = recipes();
        // List.sort is stable, so favourites come first and each group keeps its saved order.
        l.sort((x, y) -> Boolean.compare(y.favorite, x.favorite));
        for (Recipe r : l) {
            LinearLayout row = new LinearLayout(this);
            recipeBox.addView(row);
            // The toggle saves this sorted list, so the stored order becomes favourites first too.
            button(row, r.favorite ? "★" : "☆", () -> { r.favorite = !r.favorite; saveRecipes(l); });
            // Applying replaces the whole stack with the recipe's steps; the Darkroom reopens to
            // show them.
            button(row, r.name, () -> { stack = r.toStack(); darkroom(-1); });
        }
    }

    /** The Layers panel: each step with toggle, up, down and delete; a tap on its name re-edits it. */
    void openLayers() {
        if (pixels == null) { toast("Layers belong to photos"); return; }
        LinearLayout p = openPanel("Layers", IconFactory.LAYERS);
        // Dropping the pending step makes the preview show only the stack.
        pending = null;
        // With no steps, the panel only points to the Darkroom.
        if (stack.steps.isEmpty()) label(p, "No steps yet: add them in the Darkroom");
        for (int i = 0; i < stack.steps.size(); i++) {
            int k = i;
            EditStack.Step s = stack.steps.get(i);
            // The name re-edits the step: the Darkroom switches to its kind, loads its values into
            // the knobs and opens with index k, so knob moves replace step k.
            button(p, s.displayName(), () -> { darkKind = s.kind; darkLoad(s); darkroom(k); });
            LinearLayout row = new LinearLayout(this);
            p.addView(row);
            // Each button rebuilds the panel afterwards, because toggling, moving or deleting
            // changes the labels and the indices in the lambdas.
            button(row, s.enabled ? "On" : "Off", () -> { stack.toggle(k); openLayers(); });
            button(row, "Up", () -> { stack.move(k, k - 1); openLayers(); });
            button(row, "Down", () -> { stack.move(k, k + 1); openLayers(); });
            button(row, "Delete", () -> { stack.remove(k); openLayers(); });
        }
        darkPreview();
    }

    // ── Type and the vector kit ─────────────────────────────────────────────

    static final int REQ_FONT = 41, REQ_SVG = 42;
    /**
     * One style for the app's life, so text and settings remain between openings of the Type
     * panel.
     */
    final Typography.TextStyle typeStyle = new Typography.TextStyle("", 0);
    /**
     * Imported typefaces, parallel to importedFaceNames; font index FONT_NAMES.length + i means
     * entry i.
     */
    final List<Typeface> importedFaces = new ArrayList<>();
    final List<String> importedFaceNames = new ArrayList<>();
    /**
     * Null until the photo is tapped; previews and Place need the tap.
     */
    int[] typeAt;                        // the tapped point the text is previewed at, or null
    /**
     * Holds the recipe object of the document that got text in an imported face; a new document
     * brings a new recipe, so the Save notice stops.
     */
    Project.PhotoRecipe importedFontIn;  // the document (by its recipe) given text in an imported face
    String importedFontName;
    /**
     * The vector document: kit elements added here and text fragments from Place, exported
     * together as SVG.
     */
    SvgKit.Doc vec = new SvgKit.Doc();
    /**
     * Index of the selected element, 0-based, kept in range by vecList's controls.
     */
    int vecSel;
    LinearLayout vecBox;
    /** Each kind's variant names, indexed by SvgKit.KIND_SHAPE .. KIND_ITEM. */
    static final String[][] VEC_NAMES = {SvgKit.SHAPE_NAMES, SvgKit.CONE_NAMES, SvgKit.MOON_NAMES, SvgKit.RANGE_NAMES, SvgKit.ITEM_NAMES};

    void openType() {
        LinearLayout p = openPanel("Type", IconFactory.TYPE);
        Typography.TextStyle st = typeStyle;
        typeAt = null;
        // A tap sets the text's baseline point and previews at once.
        editor.setTapListener((x, y) -> { typeAt = new int[]{x, y}; typePreview(); });
        EditText et = field(p, "Text");
        et.setText(st.text);
        et.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            @Override public void onTextChanged(CharSequence s, int a, int b, int c) {}
            // Each edit of the text updates the style and the preview.
            @Override public void afterTextChanged(Editable s) { st.text = s.toString(); typePreview(); }
        });
        // Built-in names first, imported ones after, so a list index is the font index typeFace
        // takes.
        List<String> fonts = new ArrayList<>(Arrays.asList(Typography.FONT_NAMES));
        fonts.addAll(importedFaceNames);
        choices(p, fonts.toArray(new String[0]), st.font, k -> { st.font = k; typePreview(); });
        slider(p, "Size", 8, 512, st.size, v -> { st.size = v; typePreview(); });
        slider(p, "Kerning", -10, 50, st.kerning, v -> { st.kerning = v; typePreview(); });
        // The wrap width slider reaches the photo's width or 800, whichever is larger.
        slider(p, "Wrap width", 0, Math.max(w, 800), st.wrapWidth, v -> { st.wrapWidth = v; typePreview(); });
        slider(p, "Stretch X", 0.5f, 2, st.stretchX, v -> { st.stretchX = v; typePreview(); });
        slider(p, "Stretch Y", 0.5f, 2, st.stretchY, v -> { st.stretchY = v; typePreview(); });
        // The style index is a bit pair: bit 1 shadow, bit 2 bevel; "Shadow + bevel" is 3, both
        // on.
        choices(p, new String[]{"Plain", "Shadow", "Bevel", "Shadow + bevel"}, (st.shadow ? 1 : 0) | (st.bevel ? 2 : 0),
                k -> { st.shadow = (k & 1) != 0; st.bevel = (k & 2) != 0; typePreview(); });
        // The summary is computed once when the panel opens.
        label(p, Typography.letterSummary(st));
        label(p, "Tap the photo where the text goes");
        button(p, "Place", this::placeType);
        button(p, "Import font", () -> pickFor(REQ_FONT));
        label(p, "Vector kit");
        // Kind k and variant v follow VEC_NAMES, so the row order must match SvgKit's kind
        // numbers.
        for (int k = 0; k < VEC_NAMES.length; k++) {
            Button[] bs = row(p, VEC_NAMES[k]);
            for (int v = 0; v < bs.length; v++) {
                int kind = k, variant = v;
                // A new element goes to the end and becomes selected, so its controls appear at
                // once.
                bs[v].setOnClickListener(b -> { vec.elements.add(new SvgKit.Element(kind, variant)); vecSel = vec.elements.size() - 1; vecList(); });
            }
        }
        vecBox = column(p);
        vecList();
        button(p, "Export SVG", this::exportSvg);
        button(p, "Import SVG", () -> pickFor(REQ_SVG));
    }

    /** The chosen face: a builtin R.font resource, or an imported one after them. */
    Typeface typeFace(int font) {
        int n = Typography.FONT_NAMES.length;
        // Indices past the built-ins pick an imported face: with n built-ins, index n + 1 is the
        // second import. A built-in is found by its resource name through getIdentifier.
        return font >= n ? importedFaces.get(font - n) : getResources().getFont(getResources().getIdentifier(Typography.fontRes(font), "font", getPackageName()));
    }

    /** The committed photo with the wrapped text drawn at (x, y), the first line's baseline. */
    int[] typeDraw(int x, int y) {
        Typography.TextStyle st = typeStyle;
        // createBitmap gives an immutable bitmap, and Canvas needs a mutable one, hence the copy.
        Bitmap b = Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888).copy(Bitmap.Config.ARGB_8888, true);
        Canvas c = new Canvas(b);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setTypeface(typeFace(st.font));
        p.setTextSize(st.size);
        // Letter spacing is in ems, so pixels are divided by the text size: kerning 10 at size 40
        // gives 0.25 em.
        p.setLetterSpacing(st.kerning / st.size);
        List<String> lines = Typography.wrap(st, st.text);
        for (int i = 0; i < lines.size(); i++) {
            c.save();
            // Lines sit 1.25 × size × stretchY apart: at size 40, stretch 1, the third line is 100
            // pixels below the first.
            c.translate(x, y + i * st.size * st.stretchY * 1.25f);
            // Scaling after translating stretches each line about its own baseline point, not
            // about the image's corner.
            c.scale(st.stretchX, st.stretchY);
            // Shadow, then bevel highlight, then the main colour, so the coloured text ends on
            // top.
            if (st.shadow) { p.setColor(0x8C222222); c.drawText(lines.get(i), st.shadowDx, st.shadowDy, p); }
            if (st.bevel) { p.setColor(0x99FFFFFF); c.drawText(lines.get(i), -2, -2, p); }
            // The colour goes to hex and back so the paint uses the same string the SVG fragment
            // records.
            p.setColor(Color.parseColor(Chroma.toHex(color)));
            c.drawText(lines.get(i), 0, 0, p);
            c.restore();
        }
        int[] out = new int[w * h];
        // The drawn bitmap comes back as a new array, ready for showPhoto or commit.
        b.getPixels(out, 0, w, 0, 0, w, h);
        return out;
    }

    /**
     * Previews need a tap and a photo; on a paint document nothing happens.
     */
    void typePreview() { if (typeAt != null && pixels != null) showPhoto(typeDraw(typeAt[0], typeAt[1]), w, h); }

    void placeType() {
        Typography.TextStyle st = typeStyle;
        if (typeAt == null || pixels == null) { toast("Tap the photo where the text goes"); return; }
        if (st.text.isEmpty()) { toast("Type some text first"); return; }
        // Placing commits the text into the pixels as one undo step.
        commit(typeDraw(typeAt[0], typeAt[1]), w, h);
        // The same text is kept as an SVG fragment at the same point and colour, for Export SVG.
        vec.textFragments.add(Typography.svgText(st, typeAt[0], typeAt[1], Chroma.toHex(color)));
        // Text in an imported face marks this document, through its recipe, for Save's notice.
        if (Typography.usesImportedFont(st.font, Typography.FONT_NAMES.length)) {
            importedFontIn = recipe;
            importedFontName = importedFaceNames.get(st.font - Typography.FONT_NAMES.length);
        }
        // Clearing the tap means the next text needs a new tap.
        typeAt = null;
    }

    /** Whether the document shows text placed in an imported font (Save's notice). */
    boolean showsImportedFont() { return importedFontIn == recipe; }

    void importFont(Uri uri) {
        // Each import gets its own cache file, named by how many faces came before it.
        File f = new File(getCacheDir(), "font" + importedFaces.size());
        try {
            Files.write(f.toPath(), readUri(uri));
            // If Typeface.createFromFile throws, nothing is added, which keeps faces and names
            // parallel.
            importedFaces.add(Typeface.createFromFile(f));
        } catch (IOException | RuntimeException e) {
            toast("Can't read that font");
            return;
        }
        // The face's name is the file name without its last extension: "Serif.ttf" gives "Serif",
        // "a.b.otf" gives "a.b".
        importedFaceNames.add(new File(uri.getLastPathSegment()).getName().replaceFirst("\\.[^.]*$", ""));
        // The import becomes the current face, as the last entry of the list.
        typeStyle.font = Typography.FONT_NAMES.length + importedFaces.size() - 1;
        // Reopening rebuilds the font row so it includes the import.
        openType();
    }

    /** The element list; the selected element's placement, scale, rotation, opacity, fill and order. */
    void vecList() {
        vecBox.removeAllViews();
        int n = vec.elements.size();
        // With no elements there are no controls to show.
        if (n == 0) return;
        String[] names = new String[n];
        // Names are numbered from 1 for the list, while vecSel counts from 0.
        for (int i = 0; i < n; i++) names[i] = (i + 1) + ". " + vec.elements.get(i).name();
        choices(vecBox, names, vecSel, i -> { vecSel = i; vecList(); });
        SvgKit.Element e = vec.elements.get(vecSel);
        if (!e.hint().isEmpty()) label(vecBox, e.hint());
        // The sliders write the element's fields directly; nothing on the photo is redrawn, and
        // the values show in the next export.
        slider(vecBox, "X", 0, w, e.x, v -> e.x = v);
        slider(vecBox, "Y", 0, h, e.y, v -> e.y = v);
        slider(vecBox, "Scale", 0.1f, 10, e.scale, v -> e.scale = v);
        slider(vecBox, "Rotation", -180, 180, e.rotation, v -> e.rotation = v);
        slider(vecBox, "Opacity", 0, 1, e.opacity, v -> e.opacity = v);
        button(vecBox, "Fill with the colour", () -> e.fill = Chroma.toHex(color));
        // After the move the selection follows one place up, kept within 0..n−1 by the clamp.
        button(vecBox, "Move up", () -> { vec.moveUp(vecSel); vecSel = Math.min(vecSel + 1, n - 1); vecList(); });
        button(vecBox, "Move down", () -> { vec.moveDown(vecSel); vecSel = Math.max(vecSel - 1, 0); vecList(); });
    }

    /** Writes the vector document (its elements and the placed text) as SVG among the pictures. */
    void exportSvg() {
        // The time in milliseconds in the name keeps exports from replacing one another.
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
        // A read or parse failure becomes an empty document, which the next check reports.
        try { d = SvgKit.parseSvg(new String(readUri(uri), StandardCharsets.UTF_8)); } catch (IOException | RuntimeException e) { d = new SvgKit.Doc(); }
        if (d.elements.isEmpty() && d.textFragments.isEmpty()) { toast("No SVG elements in that file: nothing was imported"); return; }
        // The import replaces the whole vector document, elements and text, and selects the first
        // element.
        vec = d;
        vecSel = 0;
        vecList();
    }

    // ── Photo tools: Adjust, Bee vision, Cloak, Recolor, Brush, Motion, Flip, Grey, Proof ──

    static final String NEED_PHOTO = "Open a photo first: this tool works on a photo";
    /**
     * Shown when Cloak, Recolor or their Apply finds no pixels selected.
     */
    static final String NO_SELECTION = "Nothing selected: tap a colour on the photo";
    /**
     * Index 0 is Off, 1 On, the order choices reports for boolean settings.
     */
    static final String[] ON_OFF = {"Off", "On"};
    static final String[] RECOLOR_EFFECTS = {"Black and white", "Tone", "Rays", "Star", "Symbols"}; // Fx.EFFECT_*
    /**
     * SYMBOL_SETS is indexed by recipe.symKind.
     */
    static final String[] SYMBOL_SETS = {"Runes", "Ogham", "Tifinagh", "Mayan", "Aztec", "Seal", "Hexfoil"}; // Fx.SYM_*
    /**
     * Indices 0 and 1 are stroke tools and 2 is a tap tool, the split openPhotoBrush tests with
     * brushTool < 2.
     */
    static final String[] BRUSH_TOOLS = {"Dodge", "Burn", "Red eye"}; // Fx.BRUSH_DODGE, Fx.BRUSH_BURN, then red eye
    /**
     * Index 0 CMYK, 1 social, 2 safe, the order openProof's sink tests.
     */
    static final String[] PROOFS = {"CMYK", "Social", "Safe"};

    /** A photo tool's strip action: it runs on a photo; without one it says so. */
    Runnable onPhoto(Runnable tool) { return () -> { if (pixels == null) toast(NEED_PHOTO); else tool.run(); }; }

    void openAdjust() {
        LinearLayout p = openPanel("Adjust", IconFactory.ADJUST);
        // Adjust renders from the committed pixels each time, so slider moves do not build on one
        // another.
        Runnable preview = () -> {
            int[] px = Fx.adjust(pixels, w, h, recipe.tempK, recipe.tint, recipe.expo, recipe.sat);
            // Sharpening runs only when asked for, after the colour changes.
            showPhoto(recipe.sharpness > 0 ? Fx.unsharp(px, w, h, recipe.sharpness) : px, w, h);
        };
        // Fx.adjust casts the light of tempK, so a lower tempK is warmer: the slider runs warm to the right.
        slider(p, "Temperature", 12000, 2000, recipe.tempK, v -> { recipe.tempK = v; preview.run(); });
        slider(p, "Tint", -1, 1, recipe.tint, v -> { recipe.tint = v; preview.run(); });
        slider(p, "Exposure", -2, 2, recipe.expo, v -> { recipe.expo = v; preview.run(); });
        slider(p, "Saturation", 0, 2, recipe.sat, v -> { recipe.sat = v; preview.run(); });
        slider(p, "Sharpness", 0, 2, recipe.sharpness, v -> { recipe.sharpness = v; preview.run(); });
        // Apply keeps what the last preview showed.
        button(p, "Apply", () -> commit(shown, w, h));
        // The first preview shows the current recipe when the panel opens.
        preview.run();
    }

    void openBee() {
        LinearLayout p = openPanel("Bee vision", IconFactory.BEE);
        // With bee vision off the preview is the committed pixels, and Apply would commit them as
        // an unchanged undo step.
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
        // Cloak shares the selection controls with Recolor; after Apply the panel reopens with an
        // empty selection.
        selectionControls(p, preview, this::openCloak);
    }

    /** What Cloak puts over the selection: the photo blurred over radius r, box blurred at 1/k size and scaled back. */
    int[] backdrop(int r) {
        // k is the shrink factor, r / 4 and at least 1; sw and sh round up. For w 1000 and r 100:
        // k 25, sw 40, and the blur radius at small size is 100 / 25 = 4.
        int k = Math.max(1, r / 4), sw = (w + k - 1) / k, sh = (h + k - 1) / k;
        int[] small = new int[sw * sh];
        // Nearest sampling: small pixel i is row i / sw, column i % sw, read from full-size row ×
        // k, column × k. With sw 40 and k 25, i 41 reads pixels[25 × w + 25]; rounding up keeps
        // the last row and column inside the photo.
        for (int i = 0; i < small.length; i++) small[i] = pixels[i / sw * k * w + i % sw * k];
        // Blurring at small size then scaling back costs far less than blurring the full photo at
        // radius r.
        return Enlarger.upscale(Fx.boxBlur(small, sw, sh, r / k), sw, sh, w, h);
    }

    void openRecolor() {
        LinearLayout p = openPanel("Recolor", IconFactory.RECOLOR);
        Runnable preview = () -> {
            if (selectedCount() == 0) { showCommitted(); return; }
            // The selection's centroid is the centre for the effects that radiate from a point.
            float[] c = Fx.centroid(selection, w, h);
            // Symbols go through their own renderer with cell size; every other effect goes
            // through applySelective with the hue and centroid.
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
        // at[0] −1 means no tap yet, so pick recounts without selecting.
        int[] at = {-1, 0};
        Runnable pick = () -> {
            // Tolerance and feather redo the selection at the last tap point, so moving them
            // changes the selection without a new tap.
            if (at[0] >= 0) selectAt(at[0], at[1]);
            count.setText(selectedCount() == 0 ? NO_SELECTION : selectedCount() + " pixels selected");
            preview.run();
        };
        editor.setTapListener((x, y) -> { at[0] = x; at[1] = y; pick.run(); });
        // recipe.tol runs 0..0.5 and recipe.feather 0..30 pixels.
        slider(p, "Tolerance", 0, .5f, recipe.tol, v -> { recipe.tol = v; pick.run(); });
        slider(p, "Feather", 0, 30, recipe.feather, v -> { recipe.feather = v; pick.run(); });
        // commit clears the selection through restore, and reopen rebuilds the tool's panel on the
        // new pixels.
        button(p, "Apply", () -> { if (selectedCount() == 0) toast(NO_SELECTION); else { commit(shown, w, h); reopen.run(); } });
        // The first pick shows the count line and the preview for whatever selection already
        // exists.
        pick.run();
    }

    /** The photo brush: dodge and burn strokes and red-eye taps build on what is shown. */
    void openPhotoBrush() {
        // Checked here because openBrush sends here whenever the document is not paint, with no
        // onPhoto wrapper.
        if (pixels == null) { toast(NEED_PHOTO); return; }
        LinearLayout p = openPanel("Brush", IconFactory.BRUSH);
        // One-element holders so the anonymous listener can replace the arrays between strokes.
        int[][] base = new int[1][];     // what the stroke paints over
        float[][] mask = new float[1][];
        float[] last = new float[2];
        // Dodge and burn need brush mode to draw strokes; red eye works by taps, so brush mode
        // goes off for it.
        choices(p, BRUSH_TOOLS, recipe.brushTool, i -> { recipe.brushTool = i; editor.setBrushMode(i < 2); });
        slider(p, "Size", 4, 300, recipe.brushSize, v -> recipe.brushSize = v);
        slider(p, "Strength", 0, 1, recipe.brushStrength, v -> recipe.brushStrength = v);
        button(p, "Apply", () -> commit(shown, w, h));
        editor.setBrushMode(recipe.brushTool < 2);
        // Red eye builds on what is shown, so several taps add up before Apply; its radius is half
        // the brush size.
        editor.setTapListener((x, y) -> showPhoto(Fx.redEye(shown, w, h, x, y, recipe.brushSize / 2), w, h));
        editor.setStrokeListener(new EditorView.StrokeListener() {
            @Override public void onStrokeDown(float x, float y) {
                // Each stroke paints over the current preview, so strokes add up, while the mask
                // starts empty for this stroke.
                base[0] = shown;
                mask[0] = new float[w * h];
                last[0] = x; last[1] = y;
                // The first point stamps at once, so a tap without motion still paints.
                onStrokeMove(x, y);
            }
            @Override public void onStrokeMove(float x, float y) {
                float r = recipe.brushSize / 2;
                // Stamps are spaced a third of the radius apart, at least one pixel: radius 30 and
                // a 100-pixel move give 1 + 100 / 10 = 11 stamps.
                int n = 1 + (int) (Math.hypot(x - last[0], y - last[1]) / Math.max(1, r / 3));
                for (int i = 1; i <= n; i++)
                    Fx.stampDisc(mask[0], w, h, last[0] + (x - last[0]) * i / n, last[1] + (y - last[1]) * i / n, r, recipe.brushStrength);
                last[0] = x; last[1] = y;
                // The preview applies the whole stroke's mask to the stroke's base, so each move
                // redraws from base and paint is not applied twice.
                showPhoto(Fx.applyBrush(base[0], w, h, mask[0], recipe.brushTool, recipe.brushStrength), w, h);
            }
            @Override public void onStrokeUp() { }
        });
    }

    void openMotion() {
        LinearLayout p = openPanel("Motion", IconFactory.MOTION);
        // Motion blur renders from the committed pixels each time.
        Runnable preview = () -> showPhoto(Fx.motionBlur(pixels, w, h, recipe.motionAngle, recipe.motionLen), w, h);
        slider(p, "Angle", 0, 180, recipe.motionAngle, v -> { recipe.motionAngle = v; preview.run(); });
        // Blur length is whole pixels, so the slider value is rounded.
        slider(p, "Length", 0, 120, recipe.motionLen, v -> { recipe.motionLen = Math.round(v); preview.run(); });
        button(p, "Apply", () -> commit(shown, w, h));
        preview.run();
    }

    /** Proofs of the photo as print and the web would show it; a view only, nothing is committed. */
    void openProof() {
        LinearLayout p = openPanel("Proof", IconFactory.PROOF);
        label(p, "A view only: the photo is not changed");
        IntSink proof = i -> {
            // Index 0 starts with an empty array that the next line fills pixel by pixel with the
            // CMYK proof.
            int[] px = i == 1 ? Darkroom.socialProof(pixels, w, h) : i == 2 ? Darkroom.proofSafe(pixels, w, h) : new int[w * h];
            if (i == 0) for (int k = 0; k < px.length; k++) px[k] = Chroma.cmykProofPixel(pixels[k]);
            showPhoto(px, w, h);
        };
        choices(p, PROOFS, 0, proof);
        // The CMYK proof shows as soon as the panel opens, matching the marked choice.
        proof.set(0);
    }

    // ── Prism, Spin, Tracers, Artify, Wildcraft, Visual effects ─────────────

    static final String[] ASPECT_NAMES = {"Original", "1:1", "4:5", "3:2", "16:9"};
    /**
     * Width over height for each ASPECT_NAMES entry, 4:5 as 0.8 and 3:2 as 1.5; 0 stands for the
     * original shape.
     */
    static final float[] ASPECTS = {0f, 1f, .8f, 1.5f, 16f / 9f};
    /**
     * Ink choices for Tracers, indexed by recipe.tracerInk.
     */
    static final String[] INK_NAMES = {"Black", "White", "Tinted", "Hue"};

    /** The open effect tool's preview, run again by each of its knobs. */
    Runnable fxPreview = () -> {};

    /**
     * Unlike the Darkroom's knob, this one takes a parent and reruns the open effect tool's
     * preview after each move.
     */
    SeekBar knob(ViewGroup p, String name, float min, float max, float value, FloatSink sink) {
        return slider(p, name, min, max, value, v -> { sink.set(v); fxPreview.run(); });
    }

    /**
     * A choice row that reruns the open effect tool's preview after each pick.
     */
    Button[] pick(ViewGroup p, String[] names, int selected, IntSink sink) {
        return choices(p, names, selected, i -> { sink.set(i); fxPreview.run(); });
    }

    interface BoolSink { void set(boolean on); }

    /**
     * A checkbox that reruns the effect tool's preview when toggled.
     */
    void toggle(ViewGroup p, String name, boolean on, BoolSink sink) {
        android.widget.CheckBox c = new android.widget.CheckBox(this);
        c.setText(name);
        c.setTextColor(Color.WHITE);
        c.setChecked(on);
        c.setOnCheckedChangeListener((b, v) -> { sink.set(v); fxPreview.run(); });
        p.addView(c);
    }

    /**
     * A vertical column added to p and returned, for callers to fill.
     */
    LinearLayout column(ViewGroup p) {
        LinearLayout c = new LinearLayout(this);
        c.setOrientation(LinearLayout.VERTICAL);
        p.addView(c);
        return c;
    }

    /** Shows the tool's preview now and adds Apply, which keeps what the preview shows. */
    void previewAndApply(LinearLayout p, Runnable preview) {
        // fxPreview is set before the first render, so knobs built earlier in the open method
        // rerun this tool's preview, not the last tool's.
        fxPreview = preview;
        preview.run();
        // Apply uses shownW and shownH, because Artify's crop and side by side change the
        // preview's size.
        button(p, "Apply", () -> commit(shown, shownW, shownH));
    }

    void openPrism() {
        LinearLayout p = openPanel("Prism", IconFactory.PRISM);
        knob(p, "Facet size", 10, 300, recipe.facetSize, v -> recipe.facetSize = v);
        knob(p, "Facet mix", 0, 1, recipe.facetMix, v -> recipe.facetMix = v);
        // The preview reads the recipe fields the knobs just wrote.
        previewAndApply(p, () -> showPhoto(Fx.facetKaleido(currentPixels(), w, h, recipe.facetSize, recipe.facetMix), w, h));
    }

    void openSpin() {
        LinearLayout p = openPanel("Spin", IconFactory.SPIN);
        knob(p, "Speed", 0, 1, recipe.spinSpeed, v -> recipe.spinSpeed = v);
        knob(p, "Spin mix", 0, 1, recipe.spinMix, v -> recipe.spinMix = v);
        // Choice 0 gives direction +1 and choice 1 gives −1; a stored direction of 0 or less marks
        // Anticlockwise.
        pick(p, new String[]{"Clockwise", "Anticlockwise"}, recipe.spinDir > 0 ? 0 : 1, i -> recipe.spinDir = 1 - 2 * i);
        previewAndApply(p, () -> showPhoto(Fx.spinArt(currentPixels(), w, h, recipe.spinSpeed, recipe.spinMix, recipe.spinDir), w, h));
    }

    void openTracers() {
        LinearLayout p = openPanel("Tracers", IconFactory.TRACERS);
        // Spacing and length are whole pixels, so the slider values are rounded.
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
        // A new seed gives a new arrangement; it reruns the preview directly since it is not a
        // knob.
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
            // Artify can crop to an aspect, so its result carries its own size, passed on to
            // showPhoto.
            Fx.ArtifyResult r = Fx.artify(currentPixels(), w, h, recipe.artGrid, recipe.artSeed, recipe.artMirror,
                    recipe.artPalette, recipe.artHue, recipe.artPoster, ASPECTS[recipe.artAspect], recipe.artGolden,
                    recipe.artPaintify, recipe.artSmooth, recipe.artGrain, recipe.artVignette);
            showPhoto(r.px, r.w, r.h);
        });
    }

    // Wildcraft knobs: the category (the four packs, then the anaglyph and side-by-side views),
    // the pack's kind, the tapped centre and each pack's settings.
    int wcCat, wcKind, wcX, wcY, wcRadials = 16, wcSpirals = 8, wcNestPal, wcPal;
    /**
     * Whether the web gets dew drops.
     */
    boolean wcDew;
    /**
     * Per-pack settings, kept between openings: thread, strength, nest height, weave, density and
     * bed blend, hide and feather size, and depth and shift for the two views.
     */
    float wcThread = 1.5f, wcStrength = .85f, wcHeight = .6f, wcWeave = 5, wcDensity = .7f, wcBed = .3f,
            wcSize = 14, wcDepth = .6f, wcShift = 12;

    void openWildcraft() {
        LinearLayout p = openPanel("Wildcraft", IconFactory.WILDCRAFT);
        // The centre starts at the middle of the photo each time the panel opens.
        wcX = w / 2; wcY = h / 2;
        label(p, "Tap the photo: the centre, or in Hides and Feathers the colour to cover");
        // Copying to length 6 adds two null slots, filled at once with the two view names.
        String[] cats = java.util.Arrays.copyOf(Fx.WILDCRAFT_CATEGORIES, 6);
        cats[4] = "Anaglyph"; cats[5] = "Side by side";
        LinearLayout[] k = new LinearLayout[1];
        // A new category resets the kind, since each pack has its own list of kinds.
        choices(p, cats, wcCat, i -> { wcCat = i; wcKind = 0; wildcraftKnobs(k[0]); fxPreview.run(); });
        k[0] = column(p);
        wildcraftKnobs(k[0]);
        editor.setTapListener((x, y) -> {
            wcX = x % w; wcY = y;             // a tap on either half of the side-by-side pair
            // Hides and feathers cover a colour, so their tap also selects it.
            if (wcCat == 2 || wcCat == 3) selectAt(wcX, y);
            fxPreview.run();
        });
        previewAndApply(p, this::wildcraftPreview);
    }

    void wildcraftKnobs(LinearLayout k) {
        k.removeAllViews();
        // Only the four packs have kinds; the two views have none.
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
        // Strength shows for web, hide and feather, not for the nest or the views.
        if (wcCat != 1 && wcCat < 4) knob(k, "Strength", 0, 1, wcStrength, v -> wcStrength = v);
    }

    void wildcraftPreview() {
        int[] s = currentPixels();
        // The palette is sampled at the tap or averaged over the picture, per wcPal; the web and
        // nest packs do not take it.
        int[] pal = wcPal == 0 ? Fx.samplePalette(s, w, h, wcX, wcY) : Fx.averagePalette(s, w, h);
        // The centre as a fraction of the picture for the two views, guarded against dividing by
        // zero on one-pixel sides.
        float cx = wcX / Math.max(1f, w - 1f), cy = wcY / Math.max(1f, h - 1f);
        int[] out = wcCat == 0 ? Fx.wildcraftWeb(s, w, h, wcKind, wcX, wcY, wcRadials, wcSpirals, wcThread, wcDew, 0xFFFFFFFF, wcStrength)
                : wcCat == 1 ? Fx.wildcraftNest(s, w, h, wcKind, wcX, wcY, wcHeight, wcWeave, wcDensity, wcNestPal, wcBed)
                : wcCat == 2 ? Fx.wildcraftHide(s, w, h, selection, wcKind, wcSize, pal, wcStrength)
                : wcCat == 3 ? Fx.wildcraftFeather(s, w, h, selection, wcKind, wcSize, pal, wcStrength)
                : wcCat == 4 ? Fx.wildcraftAnaglyph(s, w, h, cx, cy, wcDepth, wcShift)
                : Fx.wildcraftSideBySide(s, w, h, cx, cy, wcDepth, wcShift);
        // Side by side returns two copies in a row, twice as wide, which showPhoto and Apply must
        // be told.
        showPhoto(out, wcCat == 5 ? 2 * w : w, h);
    }

    /**
     * veGroup indexes GROUP_NAMES and the style lists; veStyle is the style within that group.
     */
    int veGroup, veStyle;
    /**
     * Four amounts shared by all styles; a style that uses fewer leaves the rest as they were.
     */
    final float[] veAmounts = {.5f, .5f, .5f, .5f};

    void openVisualEffects() {
        LinearLayout p = openPanel("Visual effects", IconFactory.SPARKLE);
        LinearLayout[] k = new LinearLayout[1];
        // A new group resets the style to its first and rebuilds the style row and sliders.
        choices(p, VisualEffects.GROUP_NAMES, veGroup, i -> { veGroup = i; veStyle = 0; effectKnobs(k[0]); fxPreview.run(); });
        k[0] = column(p);
        effectKnobs(k[0]);
        previewAndApply(p, () -> showPhoto(VisualEffects.apply(currentPixels(), w, h, veGroup, veStyle,
                veAmounts[0], veAmounts[1], veAmounts[2], veAmounts[3]), w, h));
    }

    /** The style row of the group and one slider per amount the style takes, named by it. */
    void effectKnobs(LinearLayout k) {
        // Rebuilt whenever the style changes, because each style names its own sliders and may use
        // fewer than four.
        k.removeAllViews();
        String[][] styles = {VisualEffects.AUDIO_NAMES, VisualEffects.MIND_NAMES, VisualEffects.ANIMAL_NAMES};
        // Choosing a style rebuilds this column, so the sliders follow the style's labels.
        choices(k, styles[veGroup], veStyle, i -> { veStyle = i; effectKnobs(k); fxPreview.run(); });
        String[] names = VisualEffects.labels(veGroup, veStyle);
        for (int i = 0; i < names.length; i++) {
            int j = i;
            knob(k, names[i], 0, 1, veAmounts[j], v -> veAmounts[j] = v);
        }
    }

    // ── Strokes, Brushes, Masking, Rewind, Paint on the photo ───────────────

    /** The paint stage's touches: points gather while the finger moves; on lift the stroke is painted and its rectangle shown. */
    PaintView.StrokeListener strokes() {
        return new PaintView.StrokeListener() {
            final List<float[]> pts = new ArrayList<>();
            float pressure;
            // Each touch starts a new point list and pressure sum, then records the first point.
            @Override public void onDown(float x, float y, float p) { pts.clear(); pressure = 0; onMove(x, y, p); }
            // Pressures are summed and averaged on lift, so the whole stroke uses one pressure.
            @Override public void onMove(float x, float y, float p) { pts.add(new float[]{x, y}); pressure += p; }
            @Override public void onUp() {
                // Touches only become strokes on a paint document, and a stroke needs at least one
                // point.
                if (!isPaint() || pts.isEmpty()) return;
                // Colour and brush are read at lift, so changes during a stroke apply to it; the
                // seed comes from nanoTime.
                PaintEngine.Stroke st = new PaintEngine.Stroke(brush, color[0], color[1], color[2], pressure / pts.size(), System.nanoTime());
                st.pts.addAll(pts);
                PaintEngine.addStroke(doc, st);
                // Only the stroke's dirty rectangle is re-rendered into shown and redrawn, which
                // avoids a full render per stroke.
                int[] r = PaintEngine.dirtyRect(doc.canvas, st.brush, st.pts, st.pressure);
                PaintEngine.renderRegion(doc.canvas, shown, r[0], r[1], r[2], r[3]);
                paintView.updateRegion(shown, w, h, r[0], r[1], r[2], r[3]);
                // The histogram is recomputed over the whole updated render.
                histogram.setHistogram(Darkroom.histogram(shown, w, h));
            }
        };
    }

    /** True on a paint document; otherwise says so. */
    boolean paintDoc() {
        // Tools such as Size, Tape and Materials use this guard to refuse photos.
        if (!isPaint()) toast("This tool works on a paint canvas");
        return isPaint();
    }

    /**
     * Brush means the brush library on a paint document and dodge, burn and red eye on a photo.
     */
    void openBrush() { if (isPaint()) openPaintBrushes(); else openPhotoBrush(); }

    /** The brush popover: the recent brushes, the categories and the chosen category's row. */
    void openPaintBrushes() {
        LinearLayout p = popover(SpectrumPicker.POP_BRUSH, "Brushes");
        // popover returns null when this popover was open and has just closed.
        if (p == null) return;
        List<Brush> recent = new ArrayList<>();
        // Recent brushes are stored by key; keys that no longer match a library brush are skipped.
        for (String k : lines("recentBrushes")) { Brush b = BrushLibrary.findBrush(k); if (b != null) recent.add(b); }
        if (!recent.isEmpty()) { label(p, "Recent"); brushRow(p, recent); }
        List<String> cats = BrushLibrary.categories();
        // The current brush's category, or the first when it is not listed.
        int cat = Math.max(0, cats.indexOf(brush.category));
        LinearLayout rowBox = new LinearLayout(this);
        rowBox.setOrientation(LinearLayout.VERTICAL);
        // A category pick rebuilds only the brush row below it.
        IntSink showCat = k -> { rowBox.removeAllViews(); brushRow(rowBox, BrushPopoverModel.rowFor(cats.get(k), null)); };
        choices(p, cats.toArray(new String[0]), cat, showCat);
        p.addView(rowBox);
        showCat.set(cat);
        // A button to pin or unpin the current brush, keyed by its library key.
        pinButton(p, PinnedTools.keyBrush(BrushLibrary.brushKey(brush)), brush.name);
    }

    /** A row of brushes, the current one marked; a pick makes it the brush. */
    void brushRow(ViewGroup parent, List<Brush> row) {
        String[] names = new String[row.size()];
        int sel = -1;
        for (int i = 0; i < names.length; i++) {
            names[i] = row.get(i).name;
            // Brushes are compared by library key, so the current brush is marked even when it is
            // another object.
            if (BrushLibrary.brushKey(row.get(i)).equals(BrushLibrary.brushKey(brush))) sel = i;
        }
        // A pick makes that brush current and closes the popover.
        choices(parent, names, sel, i -> { pickBrush(row.get(i)); closePop(); });
    }

    void pickBrush(Brush b) {
        brush = b;
        List<String> keys = lines("recentBrushes");
        // The key goes to the front of the recent list, kept to at most eight entries.
        BrushLibrary.pushRecentKey(keys, BrushLibrary.brushKey(b), 8);
        putLines("recentBrushes", keys);
    }

    /** Size, opacity, finish and metallic of the current brush. */
    void openSize() {
        if (!paintDoc()) return;
        LinearLayout p = openPanel("Size and finish: " + brush.name, IconFactory.TOOL_SIZE);
        // The sliders write the current brush's fields directly, so the next stroke uses them.
        slider(p, "Size", 1f, 200f, brush.size, v -> brush.size = v);
        slider(p, "Opacity", 0f, 1f, brush.opacity, v -> brush.opacity = v);
        TextView hint = label(p, Finish.HINTS[brush.finish]);
        // The finish hint follows the chosen finish.
        choices(p, Finish.NAMES, brush.finish, k -> { brush.finish = k; hint.setText(Finish.HINTS[k]); });
        slider(p, "Metallic", 0f, 1f, brush.metallic, v -> brush.metallic = v);
    }

    void openTape() {
        if (!paintDoc()) return;
        // Tape selects the masking brush from the library by its key, so strokes lay tape.
        pickBrush(BrushLibrary.findBrush("Masking|Tape strip"));
        LinearLayout p = openPanel("Tape", IconFactory.TAPE);
        label(p, "Drag to lay a strip of tape: paint does not land under it.");
        // Clearing the mask changes what later paint is blocked by, not strokes already painted.
        button(p, "Clear mask", () -> { doc.canvas.clearMask(); toast("Mask cleared"); });
    }

    void invertMask() {
        if (!paintDoc()) return;
        doc.canvas.invertMask();
        toast("Mask inverted");
    }

    void openRewind() {
        if (!paintDoc()) return;
        // The rewind buttons sit in one row under the panel's title.
        LinearLayout row = new LinearLayout(this);
        openPanel("Rewind", IconFactory.REWIND).addView(row);
        for (int n : new int[]{1, 2, 5, 10})
            button(row, "Rewind " + n, () -> { if (PaintEngine.undoStrokes(doc, n) == 0) toast("Nothing to rewind"); else showPaint(); });
    }

    /** Starts a paint document on the photo, kept as its base. */
    void paintOnPhoto() {
        // Painting on a photo needs a photo and no paint document.
        if (isPaint() || pixels == null) { toast("Open a photo to paint on it"); return; }
        // The photo becomes the base of a new paint document; setPaintDoc clears pixels and undo,
        // so photo history ends here.
        setPaintDoc(PaintEngine.createOnPhoto(pixels, w, h, 0, 0, System.nanoTime()), true);
    }

    // ── Surface, Colour, Materials, Pins, Popovers ──────────────────────────

    /** The tool each popover hangs from, by SpectrumPicker.POP_*. */
    static final String[] POP_TOOLS = {"", "Brush", "Surface", "Materials", "Colour"};
    /** The readout's colour systems, by readoutForPaint's colorSys. */
    static final String[] COLOR_SYSTEMS = {"Pigment", "RGB", "CMYK", "HSB", "HSL", "RYB", "Lab", "Grey", "Hex"};
    /**
     * Tracks which popover kind is open, so the same tool's second tap closes it.
     */
    final SpectrumPicker.PopoverState pops = new SpectrumPicker.PopoverState();
    ScrollView pop;                      // the open popover over the stage, or null
    LinearLayout pinRow;                 // the pins, at the foot of the stage
    /**
     * Index 1 picks RGB from COLOR_SYSTEMS for the readout.
     */
    int colorSys = 1;
    /**
     * wideGamut makes the field Display P3 when picking; mixSwatch makes a swatch mix with the
     * colour rather than replace it.
     */
    boolean wideGamut, mixSwatch;
    float hue;                           // the colour picker's hue, kept while the colour is grey

    /**
     * Density-independent pixels to real ones: on a density 2 screen dp(300) is 600.
     */
    int dp(float v) { return Math.round(v * getResources().getDisplayMetrics().density); }

    /** At start: the pin row at the foot of the stage, without the pins whose target is gone. */
    void initPalette() {
        pinRow = new LinearLayout(this);
        HorizontalScrollView hs = new HorizontalScrollView(this);
        hs.addView(pinRow);
        // The pin row floats at the foot of the stage, over the picture.
        stage.addView(hs, new FrameLayout.LayoutParams(-2, -2, Gravity.BOTTOM | Gravity.START));
        // Pins whose brush, material, surface or tool is gone are dropped and the rest saved,
        // which also fills the pin row.
        savePins(PinnedTools.pruneStale(lines("pins"), this::pinLive));
    }

    /** The tool-strip button of that name, or null. */
    View toolButton(String name) {
        // Matches by content description; every strip child gets one in addTool, the only code
        // adding to strip.
        for (int i = 0; i < strip.getChildCount(); i++)
            if (name.contentEquals(strip.getChildAt(i).getContentDescription())) return strip.getChildAt(i);
        return null;
    }

    /**
     * Opens the popover of a kind over the stage, under its tool button and kept within the
     * picture and the screen, closing any other; when it is open already it closes and this
     * returns null. The stage spans the screen's width, so its x is the screen's.
     */
    LinearLayout popover(int kind, String title) {
        // Any open popover is removed first, so only one shows.
        stage.removeView(pop);
        pop = null;
        // toggle false means this kind was open and is now closed, so nothing is built.
        if (!pops.toggle(kind)) return null;
        int[] at = new int[2];
        // The popover's x starts at its tool button's screen x.
        toolButton(POP_TOOLS[kind]).getLocationOnScreen(at);
        int pw = dp(300);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(pw, -2);
        // The x is clamped to the picture's width, then to the screen's, so a 300 dp popover stays
        // in view under a tool near the right edge.
        lp.leftMargin = PopoverGeometry.clampToScreen(PopoverGeometry.clampToPicture(at[0], stage.getWidth(), pw),
                getResources().getDisplayMetrics().widthPixels, pw);
        pop = new ScrollView(this);
        pop.setBackgroundColor(0xEE303030);
        LinearLayout box = column(pop);
        box.setPadding(12, 8, 12, 8);
        label(box, title).setTextSize(18);
        // Added to the stage last, so it draws over the picture and the pin row.
        stage.addView(pop, lp);
        return box;
    }

    /**
     * Closes the state and removes the view, so the next open of any kind starts fresh.
     */
    void closePop() { pops.close(); stage.removeView(pop); pop = null; }

    /**
     * A surface's label: family name, a middle dot, then the variation's name.
     */
    String surfaceName(int f, int v) { return Grain.FAMILY_NAMES[f] + " · " + Grain.variationName(f, v); }

    /** The surface popover: the grain families, then the chosen one's variations; a pick rebuilds the document on it. */
    void openSurface() {
        if (!paintDoc()) return;
        LinearLayout p = popover(SpectrumPicker.POP_SURFACE, "Surface");
        if (p == null) return;
        // The current surface, so the matching variation is marked.
        int f = doc.canvas.grainFamily, v = doc.canvas.grainVar;
        LinearLayout[] vars = new LinearLayout[1];
        IntSink family = k -> {
            vars[0].removeAllViews();
            String[] names = new String[Grain.variationCount(k)];
            for (int i = 0; i < names.length; i++) names[i] = Grain.variationName(k, i);
            // A variation is marked only in the current family; picking one rebuilds the document
            // and closes the popover.
            choices(vars[0], names, k == f ? v : -1, i -> { setSurface(k, i); closePop(); });
        };
        choices(p, Grain.FAMILY_NAMES, f, family);
        vars[0] = column(p);
        family.set(f);
        // Pins the current surface, named by family and variation.
        pinButton(p, PinnedTools.keySurface(f, v), surfaceName(f, v));
    }

    /** Rebuilds the paint document on another grain: the same base (paper or photo), its strokes replayed. */
    void setSurface(int f, int v) {
        if (!paintDoc()) return;
        // Going through Project rebuilds the document from its own data with the new grain,
        // keeping base and strokes.
        Project p = Project.fromPaintDoc(doc, hasPhotoBase);
        p.grainFamily = f;
        p.grainVar = v;
        doc = p.toPaintDoc();
        // The new document is rendered in full, since the grain changes every pixel.
        showPaint();
    }

    /** The colour popover: hue strip, saturation–brightness field, readout, hex, recent swatches, pigment mix. */
    void openColour() {
        LinearLayout p = popover(SpectrumPicker.POP_COLOR, "Colour");
        if (p == null) return;
        // Sets the picker's hue from the current colour before the views are drawn.
        matchHue(color);
        ImageView hues = spectrumView(p, "Hue", true), field = spectrumView(p, "Saturation and brightness", false);
        TextView readout = label(p, "");
        LinearLayout swatches = new LinearLayout(this);
        // One-element holder because set needs show before it is built; it is assigned before any
        // touch or button can call set.
        Runnable[] show = new Runnable[1];
        // Makes c the colour; a swatch line goes to the front of the recent swatches.
        java.util.function.BiConsumer<float[], String> set = (c, line) -> {
            // Copies into color rather than replacing it, so every holder of this array sees the
            // new colour.
            System.arraycopy(c, 0, color, 0, 3);
            if (line != null) {
                List<String> l = swatches();
                // A swatch line goes to the front of the recent swatches, kept to at most eight.
                SpectrumPicker.pushEncoded(l, line, 8);
                putLines("swatches", l);
            }
            show[0].run();
        };
        View.OnTouchListener touch = (v, e) -> {
            // Stops the enclosing scroll view from taking the drag, so sliding on the field keeps
            // picking.
            v.getParent().requestDisallowInterceptTouchEvent(true);
            float[] t = new float[3], c = new float[3], s = new float[3];
            // The current saturation and brightness are read from the colour, so a touch on the
            // hue strip keeps them.
            Chroma.rgbToHsv(color, t);
            float[] sb = {t[1], t[2]};
            // The strip sets the hue from x as a fraction of its width; the field sets saturation
            // and brightness from x and y.
            if (v == hues) hue = SpectrumPicker.hueFromStrip(e.getX() / v.getWidth());
            else SpectrumPicker.satBrightFromField(e.getX() / v.getWidth(), e.getY() / v.getHeight(), sb);
            SpectrumPicker.fieldColor(hue, sb[0], sb[1], c);
            boolean p3 = wideGamut && SpectrumPicker.isOutOfSrgb(c);     // wide gamut: the field is Display P3
            // With wide gamut on, the picked P3 colour is clamped to sRGB for use, while the
            // swatch below keeps the unclamped values for colours outside sRGB.
            if (wideGamut) SpectrumPicker.clampedSrgb(c, s); else s = c;
            // A swatch is stored only when the finger lifts, so a drag adds one recent swatch, not
            // dozens.
            set.accept(s, e.getAction() == android.view.MotionEvent.ACTION_UP ? SpectrumPicker.encodeSwatch(p3 ? c : s, p3) : null);
            return true;
        };
        hues.setOnTouchListener(touch);
        field.setOnTouchListener(touch);
        // A new colour system rewrites the readout.
        choices(p, COLOR_SYSTEMS, colorSys, k -> { colorSys = k; show[0].run(); });
        choices(p, new String[]{"sRGB", "Wide gamut P3"}, wideGamut ? 1 : 0, k -> wideGamut = k == 1);
        EditText hex = field(p, "Hex colour");
        button(p, "Use hex", () -> {
            // parseHex returns null for text it cannot read, and the colour stays.
            float[] c = Chroma.parseHex(hex.getText().toString());
            if (c == null) { toast("Not a hex colour: the colour stays as it was"); return; }
            matchHue(c);
            set.accept(c, Chroma.toHex(c));
        });
        choices(p, new String[]{"Pick a swatch", "Mix with a swatch"}, mixSwatch ? 1 : 0, k -> mixSwatch = k == 1);
        HorizontalScrollView hs = new HorizontalScrollView(this);
        hs.addView(swatches);
        p.addView(hs);
        show[0] = () -> {
            // Material names and colours go to readoutForPaint for the Pigment readout.
            List<Material> ms = materials();
            String[] names = new String[ms.size()];
            float[][] cols = new float[ms.size()][];
            for (int i = 0; i < names.length; i++) { names[i] = ms.get(i).name; cols[i] = ms.get(i).color; }
            readout.setText(SpectrumPicker.readoutForPaint(color, colorSys, names, cols));
            readout.setBackgroundColor(PigmentAndGestures.PigmentMix.argb(color));
            // Black text on light colours, white on dark, split at luminance 0.5.
            readout.setTextColor(Chroma.luminance(color) > .5f ? Color.BLACK : Color.WHITE);
            // The field is redrawn for the current hue, since hue may have changed.
            field.setImageBitmap(spectrum(false));
            swatches.removeAllViews();
            for (String line : swatches()) {
                float[] s = SpectrumPicker.decodeSwatch(line);
                Button b = button(swatches, "", () -> {
                    // Mixing blends the colour and the swatch half and half as pigments; the mixed
                    // colour is stored as a hex line, while a plain pick keeps the swatch's own
                    // line.
                    float[] c = mixSwatch ? rgb(PigmentAndGestures.PigmentMix.mix(PigmentAndGestures.PigmentMix.argb(color), PigmentAndGestures.PigmentMix.argb(s), .5f)) : s;
                    matchHue(c);
                    set.accept(c, mixSwatch ? Chroma.toHex(c) : line);
                });
                b.setBackgroundColor(PigmentAndGestures.PigmentMix.argb(s));
                b.setContentDescription(line);
            }
        };
        show[0].run();
    }

    /**
     * An ARGB int to three 0..1 floats, dropping alpha: 0xFF804000 gives about 0.502, 0.251 and 0.
     */
    static float[] rgb(int argb) { return new float[]{(argb >> 16 & 255) / 255f, (argb >> 8 & 255) / 255f, (argb & 255) / 255f}; }

    /** The picker's hue follows a colour that has one. */
    void matchHue(float[] c) {
        float[] t = new float[3];
        Chroma.rgbToHsv(c, t);
        // A grey has no hue, so the picker keeps the hue it had rather than jumping to red.
        if (t[1] > 0) hue = t[0];
    }

    /**
     * Recent swatches stored under "swatches", parsed by SpectrumPicker.
     */
    List<String> swatches() { return SpectrumPicker.parseStored(getPreferences(MODE_PRIVATE).getString("swatches", "")); }

    /** The hue strip or the saturation–brightness field of the hue, as a small bitmap the view stretches. */
    Bitmap spectrum(boolean hueStrip) {
        // 48 samples a side: the strip is 48 × 1 and the field 48 × 48, stretched by the view.
        int n = 48;
        int[] px = new int[hueStrip ? n : n * n];
        float[] sb = {1, 1}, c = new float[3];
        for (int i = 0; i < px.length; i++) {
            float x = i % n / (n - 1f);
            // i / n is the row, by integer division; i 49 gives x and y both 1/47.
            if (!hueStrip) SpectrumPicker.satBrightFromField(x, i / n / (n - 1f), sb);
            // The strip varies hue at full saturation and brightness; the field varies those two
            // at the picker's hue.
            SpectrumPicker.fieldColor(hueStrip ? SpectrumPicker.hueFromStrip(x) : hue, sb[0], sb[1], c);
            px[i] = PigmentAndGestures.PigmentMix.argb(c);
        }
        return Bitmap.createBitmap(px, n, hueStrip ? 1 : n, Bitmap.Config.ARGB_8888);
    }

    ImageView spectrumView(ViewGroup p, String name, boolean hueStrip) {
        ImageView v = new ImageView(this);
        // FIT_XY stretches the small bitmap to fill the view's width and height.
        v.setScaleType(ImageView.ScaleType.FIT_XY);
        v.setContentDescription(name);
        v.setImageBitmap(spectrum(hueStrip));
        // The strip is 24 dp tall and the field 96 dp, both full width.
        p.addView(v, new LinearLayout.LayoutParams(-1, dp(hueStrip ? 24 : 96)));
        return v;
    }

    /**
     * Materials are stored as JSON under "materials"; with none, "[]" gives an empty list.
     */
    List<Material> materials() { return Material.listFromJson(getPreferences(MODE_PRIVATE).getString("materials", "[]")); }

    void saveMaterials(List<Material> l) { getPreferences(MODE_PRIVATE).edit().putString("materials", Material.listToJson(l)).apply(); }

    Material material(String name) {
        // The first material with the name wins, so with duplicate names later ones are not found.
        for (Material m : materials()) if (m.name.equals(name)) return m;
        return null;
    }

    /** The materials popover: save the brush, colour and surface under a name; the shelf, favourites first. */
    void openMaterials() {
        if (!paintDoc()) return;
        LinearLayout p = popover(SpectrumPicker.POP_MATERIALS, "Materials");
        if (p == null) return;
        EditText name = field(p, "Material name");
        LinearLayout[] shelf = new LinearLayout[1];
        button(p, "Save material", () -> {
            String n = name.getText().toString().trim();
            if (n.isEmpty()) { toast("Name the material to save it"); return; }
            List<Material> l = materials();
            // A material records the current surface, brush, colour and metallic under its name.
            l.add(new Material(n, doc.canvas.grainFamily, doc.canvas.grainVar, brush, color[0], color[1], color[2], brush.metallic));
            saveMaterials(l);
            // The shelf is rebuilt so the new material shows.
            showMaterials(shelf[0]);
        });
        shelf[0] = column(p);
        showMaterials(shelf[0]);
    }

    /** The shelf: the star marks a favourite, the name picks the material, and each can be pinned. */
    void showMaterials(LinearLayout shelf) {
        shelf.removeAllViews();
        List<Material> l = materials();
        // Stable sort: favourites first, each group in saved order.
        l.sort((x, y) -> Boolean.compare(y.favorite, x.favorite));
        for (Material m : l) {
            LinearLayout row = new LinearLayout(this);
            shelf.addView(row);
            // The star saves the sorted list, so stored order becomes favourites first too, and
            // the shelf is rebuilt.
            button(row, m.favorite ? "★" : "☆", () -> { m.favorite = !m.favorite; saveMaterials(l); showMaterials(shelf); });
            button(row, m.name, () -> { useMaterial(m); closePop(); });
            // Each material can be pinned by name.
            pinButton(row, PinnedTools.keyMaterial(m.name), m.name);
        }
    }

    /** A material's brush (with its metallic and finish), colour and surface become the current ones. */
    void useMaterial(Material m) {
        if (!paintDoc()) return;
        // A copy of the stored brush becomes current, with the material's metallic and finish set
        // on it.
        brush = m.brush.copy();
        brush.metallic = m.metallic;
        brush.finish = m.finish;
        System.arraycopy(m.color, 0, color, 0, 3);
        // setSurface rebuilds the document on the material's grain, replaying its strokes.
        setSurface(m.grainFamily, m.grainVar);
    }

    /** Keeps the pins and shows them in the pin row, one tap each. */
    void savePins(List<String> l) {
        // Stored first, then the row rebuilt from the same list, so the two match.
        putLines("pins", l);
        pinRow.removeAllViews();
        // Each pin's button label comes from pinName, and a tap runs usePin.
        for (String k : l) button(pinRow, pinName(k), () -> usePin(k));
    }

    /** Pins a target or unpins it; a seventh pin is refused. */
    void pin(String key) {
        List<String> l = lines("pins");
        // togglePin changes the list in place; the change is saved when it reports true or the
        // list stays under MAX_PINS, and otherwise it is not saved and the toast says so.
        if (PinnedTools.togglePin(l, key) || l.size() < PinnedTools.MAX_PINS) savePins(l);
        else toast("Six pins at most: unpin one first");
    }

    /** A button that pins the target or unpins it, saying which it will do. */
    void pinButton(ViewGroup p, String key, String name) {
        Button b = button(p, "", null);
        // The label reads the stored pins each time, so it says Unpin when this key is pinned.
        Runnable say = () -> b.setText((lines("pins").contains(key) ? "Unpin " : "Pin ") + name);
        // After pinning or unpinning, the label is refreshed to the new state.
        b.setOnClickListener(v -> { pin(key); say.run(); });
        say.run();
    }

    /** Whether a pin's target is still there: a library brush, a saved material, a surface, a tool. */
    boolean pinLive(String key) {
        String v = PinnedTools.payload(key);
        // Family and variation are read for any key but used only by surface pins.
        int f = PinnedTools.surfaceFamily(key), g = PinnedTools.surfaceVariation(key);
        switch (PinnedTools.kind(key)) {
            case "brush": return BrushLibrary.findBrush(v) != null;
            case "material": return material(v) != null;
            // A surface pin is live while its family and variation are within Grain's ranges.
            case "surface": return f >= 0 && f < Grain.FAMILY_COUNT && g >= 0 && g < Grain.variationCount(f);
            // An action pin is live while a strip button has its name.
            case "action": return toolButton(v) != null;
            default: return false;
        }
    }

    String pinName(String key) {
        String v = PinnedTools.payload(key);
        switch (PinnedTools.kind(key)) {
            // A brush pin shows the brush's name, not its key.
            case "brush": return BrushLibrary.findBrush(v).name;
            case "surface": return surfaceName(PinnedTools.surfaceFamily(key), PinnedTools.surfaceVariation(key));
            default: return v;
        }
    }

    void usePin(String key) {
        String v = PinnedTools.payload(key);
        switch (PinnedTools.kind(key)) {
            // A brush pin makes that brush current, which also updates the recent list.
            case "brush": pickBrush(BrushLibrary.findBrush(v)); break;
            // A material pin applies the material, including its surface.
            case "material": useMaterial(material(v)); break;
            case "surface": setSurface(PinnedTools.surfaceFamily(key), PinnedTools.surfaceVariation(key)); break;
            // Any other pin presses its tool button, running the same action as a tap on it.
            default: toolButton(v).performClick();
        }
    }
}
