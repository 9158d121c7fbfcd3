/*
 * Builds a fixed catalog of Brush presets in eleven categories and offers lookups over it. Each
 * category method creates its brushes through mk, mkm or mkw, which copy positional arguments onto
 * a new Brush's fields, and all() joins the category lists in one fixed order. Every query method
 * calls all(), so each call builds 203 new Brush objects and nothing is cached or shared between
 * calls. Brushes are matched across calls by the string key from brushKey, and pushRecentKey keeps
 * a caller-owned, most-recent-first list of those keys.
 */
package com.symevel.app;

import java.util.ArrayList;
import java.util.List;

/**
 * The curated brush catalog. ~200 brushes across mediums and tool types,
 * tagged by category so the picker can show them in browsable groups
 * (oils, watercolors, inks, graphite, tools, texture, ...).
 *
 * Each brush is defined by a tool mode, size/spacing/opacity, its tip
 * (roundness + angle) and the medium look (bristles, bite, impasto, jitter).
 */
public final class BrushLibrary {
    /**
     * Private so the class cannot be instantiated; every member is static and reached through the
     * class name.
     */
    private BrushLibrary() {}

    public static List<Brush> all() {
        // The 200 is only a starting capacity. The category methods add 203 brushes in total, so
        // the ArrayList grows once during the addAll calls.
        List<Brush> r = new ArrayList<Brush>(200);
        // The order of these addAll calls decides the order seen everywhere else. categories() and
        // byCategories() list categories in this order, and findBrush returns the first brush in
        // this order whose key matches.
        r.addAll(oils());
        r.addAll(watercolors());
        r.addAll(inks());
        r.addAll(graphiteCharcoal());
        r.addAll(pastels());
        r.addAll(blenders());
        r.addAll(erasers());
        r.addAll(knives());
        r.addAll(sprayEffects());
        r.addAll(texture());
        r.addAll(maskTools());
        // Returns a new list of newly built Brush objects on every call. A caller may change or
        // reorder the result without affecting any other caller or any later call.
        return r;
    }

    public static java.util.List<String> categories() {
        // Uses a List instead of a Set so that categories keep the order in which they first
        // appear, starting with "Oils" and ending with "Masking".
        java.util.List<String> c = new java.util.ArrayList<String>();
        // contains is a linear scan, which is cheap here because only eleven distinct category
        // strings exist. Each category method uses a single category literal for all of its
        // brushes, so each category enters the list once.
        for (Brush b : all()) if (!c.contains(b.category)) c.add(b.category);
        return c;
    }

    public static java.util.List<Brush> byCategory(String cat) {
        java.util.List<Brush> r = new java.util.ArrayList<Brush>();
        // The comparison is an exact, case-sensitive String.equals. A category spelled
        // differently, such as "oils", or one that does not exist returns an empty list rather
        // than null.
        for (Brush b : all()) if (b.category.equals(cat)) r.add(b);
        return r;
    }

    // ---- builder shorthands --------------------------------------------
    static Brush mk(String name, String cat, float size, float sp, float op,
             int bristles, float bstr, float edge, float bite, float impasto,
             float jitter, float roundness, float angle) {
        // Fixes the tool mode to Brush.DEPOSIT and forwards everything else unchanged. The oils,
        // inks, graphite, pastels and texture groups are all built through this path.
        return mkm(Brush.DEPOSIT, name, cat, size, sp, op, bristles, bstr, edge, bite, impasto, jitter, roundness, angle);
    }

    static Brush mkm(int mode, String name, String cat, float size, float sp, float op,
             int bristles, float bstr, float edge, float bite, float impasto,
             float jitter, float roundness, float angle) {
        // Only the fields assigned below are set here. Any other Brush field, such as loading,
        // edgeDarken or pooling, keeps whatever the Brush constructor gives it unless a caller
        // assigns it afterward.
        Brush b = new Brush(name, cat);
        b.toolMode = mode;
        // The arguments are positional floats with no names, so order matters. For "Flat 40", size
        // gets 64, spacing 0.14 and opacity 0.90.
        b.size = size; b.spacing = sp; b.opacity = op;
        // Continuing the "Flat 40" trace, bristles gets 8, bristleStrength 0.35 and edge 0.35.
        b.bristles = bristles; b.bristleStrength = bstr; b.edge = edge;
        // Continuing the trace, grainBite gets 0.55, impasto 0.30 and jitter 0.03.
        b.grainBite = bite; b.impasto = impasto; b.jitter = jitter;
        // The trace ends with roundness 0.55 and angle 0, which are the last two arguments of
        // every mk and mkm call.
        b.roundness = roundness; b.angle = angle;
        return b;
    }

    /** Watercolor: tool mode 9 without impasto, plus the watercolor
     *  parameters edgeDarken and pooling. */
    static Brush mkw(String name, String cat, float size, float sp, float op,
             int bristles, float bstr, float edge, float bite, float jitter,
             float roundness, float angle, float edgeDarken, float pooling) {
        // Passes 0f in the impasto position, so no watercolor preset can carry impasto. The
        // parameter list of mkw therefore has no impasto slot, and jitter follows bite directly.
        Brush b = mkm(Brush.WATERCOLOR, name, cat, size, sp, op, bristles, bstr, edge, bite,
                      0f, jitter, roundness, angle);
        // These two fields are set only through mkw, so brushes made by mk or mkm leave them at
        // their Brush defaults.
        b.edgeDarken = edgeDarken;
        b.pooling = pooling;
        return b;
    }

    // ---- Oils ---------------------------------------------------------------
    public static List<Brush> oils() {
        // Twenty-seven oil presets, all in DEPOSIT mode through mk.
        List<Brush> r = new ArrayList<Brush>();
        // The flat brushes 40, 20, 12 and 6 shrink in size (64, 38, 26, 18) and in bristle count
        // (8, 7, 6, 6) while keeping roundness 0.55.
        r.add(mk("Flat 40", "Oils", 64, 0.14f, 0.90f, 8, 0.35f, 0.35f, 0.55f, 0.30f, 0.03f, 0.55f, 0f));
        r.add(mk("Flat 20", "Oils", 38, 0.15f, 0.90f, 7, 0.35f, 0.38f, 0.55f, 0.28f, 0.03f, 0.55f, 0f));
        r.add(mk("Flat 12", "Oils", 26, 0.15f, 0.90f, 6, 0.35f, 0.38f, 0.55f, 0.26f, 0.03f, 0.55f, 0f));
        r.add(mk("Flat 6",  "Oils", 18, 0.16f, 0.90f, 6, 0.35f, 0.40f, 0.55f, 0.24f, 0.03f, 0.55f, 0f));
        // The brights raise bristleStrength to 0.45 and roundness to 0.70, compared with 0.35 and
        // 0.55 for the flats.
        r.add(mk("Bright",  "Oils", 30, 0.16f, 0.92f, 9, 0.45f, 0.30f, 0.60f, 0.34f, 0.04f, 0.70f, 0f));
        r.add(mk("Bright small", "Oils", 18, 0.16f, 0.92f, 8, 0.45f, 0.32f, 0.60f, 0.30f, 0.04f, 0.70f, 0f));
        r.add(mk("Filbert", "Oils", 44, 0.15f, 0.90f, 8, 0.30f, 0.55f, 0.55f, 0.30f, 0.03f, 0.72f, 0f));
        r.add(mk("Filbert small", "Oils", 24, 0.15f, 0.90f, 7, 0.30f, 0.55f, 0.55f, 0.28f, 0.03f, 0.72f, 0f));
        // The rounds use roundness 1.00. "Round 12" and "Round 8" differ only in size, 34 against
        // 24.
        r.add(mk("Round 12", "Oils", 34, 0.14f, 0.92f, 5, 0.25f, 0.45f, 0.50f, 0.26f, 0.03f, 1.00f, 0f));
        r.add(mk("Round 8",  "Oils", 24, 0.14f, 0.92f, 5, 0.25f, 0.45f, 0.50f, 0.26f, 0.03f, 1.00f, 0f));
        r.add(mk("Round 4",  "Oils", 16, 0.16f, 0.92f, 4, 0.25f, 0.40f, 0.50f, 0.24f, 0.03f, 1.00f, 0f));
        r.add(mk("Liner",    "Oils",  9, 0.12f, 0.95f, 3, 0.15f, 0.25f, 0.40f, 0.18f, 0.02f, 1.00f, 0f));
        // Although it is named a blender, this preset is built with mk and so uses DEPOSIT mode,
        // not the SMEAR mode of the "Blenders" category.
        r.add(mk("Fan blender", "Oils", 56, 0.20f, 0.45f, 14, 0.60f, 0.70f, 0.35f, 0.10f, 0.06f, 1.00f, 0f));
        r.add(mk("Dry brush", "Oils", 48, 0.22f, 0.55f, 12, 0.70f, 0.55f, 0.85f, 0.12f, 0.10f, 1.00f, 0f));
        r.add(mk("Mop", "Oils", 72, 0.18f, 0.70f, 10, 0.30f, 0.75f, 0.40f, 0.20f, 0.05f, 1.00f, 0f));
        r.add(mk("Palette dab", "Oils", 26, 0.30f, 0.95f, 4, 0.20f, 0.30f, 0.45f, 0.45f, 0.02f, 1.00f, 0f));
        r.add(mk("Scumbler", "Oils", 60, 0.25f, 0.40f, 11, 0.55f, 0.65f, 0.70f, 0.08f, 0.12f, 1.00f, 0f));
        r.add(mk("Detail spotter", "Oils", 12, 0.14f, 0.95f, 4, 0.20f, 0.35f, 0.50f, 0.30f, 0.02f, 1.00f, 0f));
        r.add(mk("Hog hair",   "Oils", 52, 0.17f, 0.88f, 16, 0.65f, 0.40f, 0.65f, 0.32f, 0.07f, 0.85f, 0f));
        r.add(mk("Hog flat",   "Oils", 44, 0.17f, 0.88f, 14, 0.60f, 0.35f, 0.65f, 0.32f, 0.07f, 0.55f, 0f));
        r.add(mk("Glaze soft", "Oils", 70, 0.16f, 0.30f, 6, 0.20f, 0.70f, 0.40f, 0.05f, 0.03f, 1.00f, 0f));
        // This is the only oil preset with a nonzero angle (10). Its impasto of 0.60 is the
        // highest of the non-tube oils.
        r.add(mk("Impasto trowel", "Oils", 56, 0.20f, 0.95f, 5, 0.25f, 0.25f, 0.40f, 0.60f, 0.03f, 0.60f, 10f));
        r.add(mk("Underpainting flat", "Oils", 80, 0.18f, 0.55f, 8, 0.30f, 0.55f, 0.60f, 0.10f, 0.05f, 0.60f, 0f));
        r.add(mk("Sable round", "Oils", 28, 0.13f, 0.93f, 4, 0.20f, 0.40f, 0.45f, 0.22f, 0.02f, 1.00f, 0f));
        // The three tube presets pass impasto values of 1.10, 1.20 and 1.00. These are the largest
        // impasto arguments in the catalog, and mkm stores them without clamping.
        r.add(mk("Tube — fine nozzle", "Oils", 30, 0.08f, 1.00f, 8, 0.55f, 0.30f, 0.50f, 1.10f, 0.01f, 1.00f, 0f));
        r.add(mk("Tube — wide", "Oils", 64, 0.07f, 1.00f, 10, 0.50f, 0.28f, 0.45f, 1.20f, 0.01f, 0.80f, 0f));
        // This preset has the lowest roundness among the oils, 0.35.
        r.add(mk("Tube — ribbon", "Oils", 52, 0.08f, 1.00f, 12, 0.60f, 0.22f, 0.45f, 1.00f, 0.01f, 0.35f, 0f));
        return r;
    }

    // ---- Watercolors --------------------------------------------------------
    public static List<Brush> watercolors() {
        // Twenty-eight presets, all built through mkw and therefore all in WATERCOLOR mode with
        // impasto 0.
        List<Brush> r = new ArrayList<Brush>();
        // (name, cat, size, spacing, opacity, bristles, bstr, edge, bite,
        //  jitter, roundness, angle, edgeDarken, pooling)
        r.add(mkw("Round wash 24", "Watercolors", 64, 0.12f, 0.55f, 4, 0.15f, 0.60f, 0.45f, 0.06f, 1.0f, 0f, 1.0f, 0.7f));
        // Following the column comment above, this preset has size 36, spacing 0.12 and opacity
        // 0.60. It also has bristles 4, bite 0.45, jitter 0.06, roundness 1.0, angle 0, edgeDarken
        // 1.0 and pooling 0.7.
        r.add(mkw("Round wash 12", "Watercolors", 36, 0.12f, 0.60f, 4, 0.15f, 0.55f, 0.45f, 0.06f, 1.0f, 0f, 1.0f, 0.7f));
        r.add(mkw("Round wash 6",  "Watercolors", 20, 0.12f, 0.65f, 3, 0.15f, 0.50f, 0.45f, 0.06f, 1.0f, 0f, 1.0f, 0.6f));
        r.add(mkw("Flat wash 2in", "Watercolors", 80, 0.14f, 0.50f, 6, 0.20f, 0.60f, 0.45f, 0.06f, 0.55f, 0f, 0.9f, 0.7f));
        r.add(mkw("Flat wash 1in", "Watercolors", 48, 0.14f, 0.55f, 6, 0.20f, 0.55f, 0.45f, 0.06f, 0.55f, 0f, 0.9f, 0.7f));
        r.add(mkw("Mop",           "Watercolors", 72, 0.15f, 0.45f, 8, 0.25f, 0.75f, 0.40f, 0.05f, 1.0f, 0f, 0.7f, 0.8f));
        r.add(mkw("Rigger",        "Watercolors", 10, 0.10f, 0.75f, 2, 0.10f, 0.30f, 0.35f, 0.04f, 1.0f, 0f, 0.8f, 0.4f));
        r.add(mkw("Oval wash",     "Watercolors", 56, 0.13f, 0.50f, 5, 0.20f, 0.65f, 0.45f, 0.06f, 0.7f, 0f, 0.9f, 0.7f));
        r.add(mkw("Dry watercolor","Watercolors", 44, 0.20f, 0.45f, 10, 0.55f, 0.55f, 0.80f, 0.04f, 1.0f, 0f, 0.5f, 0.5f));
        r.add(mkw("Glazing round", "Watercolors", 40, 0.12f, 0.28f, 4, 0.12f, 0.60f, 0.35f, 0.03f, 1.0f, 0f, 0.6f, 0.5f));
        r.add(mkw("Glazing flat",  "Watercolors", 56, 0.12f, 0.25f, 5, 0.12f, 0.60f, 0.35f, 0.03f, 0.55f, 0f, 0.6f, 0.5f));
        r.add(mkw("Wet-on-wet mop","Watercolors", 88, 0.16f, 0.40f, 9, 0.30f, 0.80f, 0.35f, 0.04f, 1.0f, 0f, 0.5f, 0.9f));
        r.add(mkw("Detail 4",      "Watercolors", 14, 0.12f, 0.70f, 3, 0.12f, 0.40f, 0.40f, 0.05f, 1.0f, 0f, 1.0f, 0.5f));
        r.add(mkw("Detail 2",      "Watercolors",  9, 0.12f, 0.75f, 2, 0.10f, 0.35f, 0.40f, 0.05f, 1.0f, 0f, 1.0f, 0.5f));
        r.add(mkw("Sky wash",      "Watercolors", 96, 0.15f, 0.38f, 7, 0.22f, 0.70f, 0.40f, 0.05f, 1.0f, 0f, 0.7f, 0.8f));
        r.add(mkw("Puddle",        "Watercolors", 60, 0.18f, 0.50f, 5, 0.18f, 0.75f, 0.30f, 0.04f, 1.0f, 0f, 1.2f, 0.9f));
        // With edgeDarken 1.3, this is the highest edgeDarken in the group. "Puddle" at 1.2 and
        // "Dry edge" at 1.2 come next.
        r.add(mkw("Backrun bloom", "Watercolors", 52, 0.16f, 0.42f, 5, 0.20f, 0.70f, 0.35f, 0.04f, 1.0f, 0f, 1.3f, 0.9f));
        r.add(mkw("Fan wash",      "Watercolors", 64, 0.18f, 0.42f, 14, 0.55f, 0.70f, 0.45f, 0.05f, 1.0f, 0f, 0.6f, 0.6f));
        // This is the only watercolor preset with a nonzero angle (15). It pairs that angle with
        // roundness 0.45.
        r.add(mkw("Chisel wash",   "Watercolors", 44, 0.14f, 0.55f, 5, 0.20f, 0.45f, 0.45f, 0.06f, 0.45f, 15f, 0.9f, 0.6f));
        r.add(mkw("Round 10",      "Watercolors", 30, 0.12f, 0.62f, 4, 0.15f, 0.50f, 0.42f, 0.06f, 1.0f, 0f, 1.0f, 0.6f));
        r.add(mkw("Sumi round",    "Watercolors", 38, 0.13f, 0.68f, 4, 0.18f, 0.45f, 0.40f, 0.05f, 1.0f, 0f, 1.1f, 0.6f));
        r.add(mkw("Hake",          "Watercolors", 76, 0.16f, 0.45f, 12, 0.45f, 0.65f, 0.50f, 0.05f, 0.8f, 0f, 0.6f, 0.6f));
        r.add(mkw("Cat's tongue",  "Watercolors", 40, 0.13f, 0.58f, 6, 0.25f, 0.55f, 0.45f, 0.06f, 0.6f, 0f, 0.9f, 0.6f));
        r.add(mkw("Spotter",       "Watercolors", 12, 0.12f, 0.72f, 3, 0.12f, 0.38f, 0.40f, 0.05f, 1.0f, 0f, 1.0f, 0.5f));
        // Its edgeDarken of 0.4 is the lowest in the group.
        r.add(mkw("Wash blender",  "Watercolors", 68, 0.16f, 0.30f, 8, 0.30f, 0.75f, 0.35f, 0.03f, 1.0f, 0f, 0.4f, 0.7f));
        r.add(mkw("Granulating",   "Watercolors", 48, 0.15f, 0.55f, 7, 0.30f, 0.55f, 0.75f, 0.06f, 1.0f, 0f, 0.8f, 0.6f));
        r.add(mkw("Salt bloom",    "Watercolors", 56, 0.18f, 0.40f, 6, 0.25f, 0.65f, 0.60f, 0.05f, 1.0f, 0f, 1.1f, 0.7f));
        r.add(mkw("Dry edge",      "Watercolors", 36, 0.20f, 0.50f, 8, 0.50f, 0.50f, 0.85f, 0.04f, 1.0f, 0f, 1.2f, 0.4f));
        return r;
    }

    // ---- Inks & pens --------------------------------------------------------
    public static List<Brush> inks() {
        // Thirty-two pen and ink presets. Each passes 0f for impasto, and most use one to three
        // bristles.
        List<Brush> r = new ArrayList<Brush>();
        r.add(mk("Fineliner 0.5", "Inks & pens", 7, 0.10f, 0.95f, 1, 0.05f, 0.15f, 0.15f, 0f, 0.01f, 1f, 0f));
        r.add(mk("Fineliner 1.0", "Inks & pens", 11, 0.10f, 0.95f, 1, 0.05f, 0.18f, 0.15f, 0f, 0.01f, 1f, 0f));
        r.add(mk("Fineliner 2.0", "Inks & pens", 18, 0.10f, 0.95f, 2, 0.08f, 0.22f, 0.18f, 0f, 0.01f, 1f, 0f));
        r.add(mk("Brush pen soft", "Inks & pens", 30, 0.10f, 0.90f, 3, 0.15f, 0.35f, 0.20f, 0f, 0.02f, 1f, 0f));
        r.add(mk("Brush pen hard", "Inks & pens", 24, 0.10f, 0.93f, 2, 0.10f, 0.25f, 0.18f, 0f, 0.02f, 1f, 0f));
        // The fountain pens combine a roundness below 1 (0.8 and 0.75) with angle 20.
        r.add(mk("Fountain pen F", "Inks & pens", 12, 0.10f, 0.92f, 2, 0.08f, 0.20f, 0.18f, 0f, 0.02f, 0.8f, 20f));
        r.add(mk("Fountain pen B", "Inks & pens", 20, 0.10f, 0.90f, 2, 0.10f, 0.25f, 0.18f, 0f, 0.02f, 0.75f, 20f));
        r.add(mk("Marker chisel", "Inks & pens", 34, 0.12f, 0.88f, 3, 0.12f, 0.30f, 0.20f, 0f, 0.02f, 0.45f, 0f));
        r.add(mk("Marker round", "Inks & pens", 30, 0.12f, 0.88f, 3, 0.12f, 0.35f, 0.20f, 0f, 0.02f, 1f, 0f));
        r.add(mk("Marker fine", "Inks & pens", 14, 0.10f, 0.90f, 2, 0.08f, 0.25f, 0.18f, 0f, 0.02f, 1f, 0f));
        r.add(mk("Ballpoint", "Inks & pens", 8, 0.10f, 0.85f, 1, 0.05f, 0.15f, 0.12f, 0f, 0.03f, 1f, 0f));
        r.add(mk("Dip pen", "Inks & pens", 14, 0.10f, 0.93f, 2, 0.12f, 0.22f, 0.20f, 0f, 0.04f, 1f, 0f));
        r.add(mk("Crowquill", "Inks & pens", 9, 0.10f, 0.94f, 1, 0.06f, 0.18f, 0.15f, 0f, 0.03f, 1f, 0f));
        r.add(mk("Gel pen", "Inks & pens", 10, 0.10f, 0.96f, 1, 0.05f, 0.15f, 0.12f, 0f, 0.01f, 1f, 0f));
        r.add(mk("Sharpie", "Inks & pens", 22, 0.10f, 0.94f, 2, 0.08f, 0.25f, 0.18f, 0f, 0.02f, 1f, 0f));
        // This preset has the largest angle among the inks, 45, paired with the lowest roundness,
        // 0.35.
        r.add(mk("Chisel calligraphy", "Inks & pens", 36, 0.10f, 0.92f, 2, 0.08f, 0.20f, 0.18f, 0f, 0.02f, 0.35f, 45f));
        r.add(mk("Pointed nib", "Inks & pens", 16, 0.10f, 0.93f, 2, 0.10f, 0.22f, 0.18f, 0f, 0.03f, 0.9f, 0f));
        r.add(mk("Ruling pen", "Inks & pens", 12, 0.10f, 0.90f, 1, 0.05f, 0.20f, 0.15f, 0f, 0.04f, 1f, 0f));
        r.add(mk("Ink wash round", "Inks & pens", 44, 0.14f, 0.45f, 4, 0.15f, 0.55f, 0.30f, 0f, 0.03f, 1f, 0f));
        // This preset passes 0f for both impasto and jitter. "Highlighter" is the only other ink
        // preset with zero jitter.
        r.add(mk("Ink wash flat", "Inks & pens", 56, 0.14f, 0.42f, 5, 0.18f, 0.55f, 0.30f, 0f, 0f, 0.50f, 0f));
        r.add(mk("Dry ink brush", "Inks & pens", 40, 0.18f, 0.70f, 9, 0.55f, 0.45f, 0.60f, 0f, 0.08f, 1f, 0f));
        r.add(mk("Sumi brush", "Inks & pens", 52, 0.12f, 0.80f, 6, 0.25f, 0.45f, 0.35f, 0f, 0.04f, 1f, 0f));
        r.add(mk("Bamboo pen", "Inks & pens", 18, 0.12f, 0.88f, 3, 0.20f, 0.30f, 0.30f, 0f, 0.06f, 1f, 0f));
        r.add(mk("Glass pen", "Inks & pens", 11, 0.10f, 0.90f, 1, 0.05f, 0.20f, 0.15f, 0f, 0.02f, 1f, 0f));
        // Its spacing of 0.25 and jitter of 0.15 are the highest among the inks.
        r.add(mk("Ink splatter pen", "Inks & pens", 20, 0.25f, 0.75f, 3, 0.20f, 0.35f, 0.30f, 0f, 0.15f, 1f, 0f));
        r.add(mk("Highlighter", "Inks & pens", 40, 0.12f, 0.35f, 3, 0.10f, 0.35f, 0.15f, 0f, 0f, 0.45f, 0f));
        r.add(mk("Technical 0.3", "Inks & pens", 6, 0.10f, 0.95f, 1, 0.05f, 0.12f, 0.12f, 0f, 0.01f, 1f, 0f));
        r.add(mk("Technical 0.7", "Inks & pens", 9, 0.10f, 0.95f, 1, 0.05f, 0.14f, 0.12f, 0f, 0.01f, 1f, 0f));
        r.add(mk("Piston filler", "Inks & pens", 15, 0.10f, 0.91f, 2, 0.08f, 0.22f, 0.18f, 0f, 0.02f, 0.85f, 15f));
        r.add(mk("Ink mop", "Inks & pens", 64, 0.15f, 0.50f, 7, 0.25f, 0.60f, 0.35f, 0f, 0.04f, 1f, 0f));
        r.add(mk("Scratchboard", "Inks & pens", 8, 0.10f, 0.97f, 1, 0.05f, 0.10f, 0.10f, 0f, 0.01f, 1f, 0f));
        r.add(mk("Ink drybrush", "Inks & pens", 46, 0.20f, 0.65f, 11, 0.60f, 0.50f, 0.65f, 0f, 0.09f, 1f, 0f));
        return r;
    }

    // ---- Graphite & charcoal ------------------------------------------------
    public static List<Brush> graphiteCharcoal() {
        // Twenty-six presets that all pass 0f for impasto. They carry high bite values, ranging
        // from 0.55 to 0.92.
        List<Brush> r = new ArrayList<Brush>();
        r.add(mk("Graphite HB", "Graphite & charcoal", 14, 0.12f, 0.70f, 3, 0.15f, 0.40f, 0.70f, 0f, 0.03f, 1f, 0f));
        r.add(mk("Graphite 2B", "Graphite & charcoal", 14, 0.12f, 0.80f, 3, 0.15f, 0.40f, 0.70f, 0f, 0.03f, 1f, 0f));
        r.add(mk("Graphite 6B", "Graphite & charcoal", 16, 0.12f, 0.88f, 4, 0.20f, 0.42f, 0.72f, 0f, 0.03f, 1f, 0f));
        // The stick and bar variants lower roundness (0.50, 0.30, 0.45), while most other entries
        // stay at 1.
        r.add(mk("Graphite stick flat", "Graphite & charcoal", 40, 0.14f, 0.75f, 5, 0.25f, 0.45f, 0.75f, 0f, 0.04f, 0.50f, 0f));
        r.add(mk("Graphite stick edge", "Graphite & charcoal", 24, 0.12f, 0.80f, 4, 0.20f, 0.35f, 0.72f, 0f, 0.03f, 0.30f, 0f));
        r.add(mk("Graphite powder", "Graphite & charcoal", 60, 0.20f, 0.35f, 8, 0.30f, 0.65f, 0.60f, 0f, 0.08f, 1f, 0f));
        r.add(mk("Mechanical 0.5", "Graphite & charcoal", 7, 0.10f, 0.85f, 1, 0.05f, 0.20f, 0.55f, 0f, 0.01f, 1f, 0f));
        r.add(mk("Charcoal pencil", "Graphite & charcoal", 13, 0.12f, 0.85f, 3, 0.18f, 0.40f, 0.78f, 0f, 0.03f, 1f, 0f));
        r.add(mk("Compressed charcoal", "Graphite & charcoal", 22, 0.14f, 0.90f, 5, 0.25f, 0.45f, 0.80f, 0f, 0.04f, 1f, 0f));
        r.add(mk("Compressed flat", "Graphite & charcoal", 36, 0.14f, 0.88f, 6, 0.28f, 0.42f, 0.80f, 0f, 0.04f, 0.55f, 0f));
        r.add(mk("Vine charcoal soft", "Graphite & charcoal", 26, 0.16f, 0.45f, 5, 0.25f, 0.55f, 0.90f, 0f, 0.05f, 1f, 0f));
        r.add(mk("Vine charcoal med", "Graphite & charcoal", 26, 0.15f, 0.60f, 5, 0.25f, 0.50f, 0.88f, 0f, 0.05f, 1f, 0f));
        r.add(mk("Vine block", "Graphite & charcoal", 44, 0.16f, 0.50f, 6, 0.28f, 0.55f, 0.90f, 0f, 0.05f, 0.60f, 0f));
        r.add(mk("White charcoal", "Graphite & charcoal", 20, 0.14f, 0.85f, 4, 0.22f, 0.45f, 0.75f, 0f, 0.04f, 1f, 0f));
        r.add(mk("Charcoal dust", "Graphite & charcoal", 70, 0.22f, 0.30f, 9, 0.35f, 0.70f, 0.70f, 0f, 0.10f, 1f, 0f));
        r.add(mk("Willow sketch", "Graphite & charcoal", 30, 0.16f, 0.55f, 6, 0.30f, 0.55f, 0.85f, 0f, 0.06f, 1f, 0f));
        r.add(mk("Graphite wash", "Graphite & charcoal", 52, 0.16f, 0.40f, 6, 0.25f, 0.60f, 0.60f, 0f, 0.05f, 1f, 0f));
        r.add(mk("Carbon pencil", "Graphite & charcoal", 12, 0.12f, 0.90f, 2, 0.12f, 0.35f, 0.70f, 0f, 0.02f, 1f, 0f));
        r.add(mk("Layout pencil", "Graphite & charcoal", 10, 0.10f, 0.60f, 1, 0.05f, 0.25f, 0.55f, 0f, 0.02f, 1f, 0f));
        // This is the only graphite preset with a nonzero angle (10).
        r.add(mk("Chunky graphite", "Graphite & charcoal", 48, 0.18f, 0.70f, 7, 0.35f, 0.50f, 0.78f, 0f, 0.06f, 0.70f, 10f));
        r.add(mk("Charcoal flat wash", "Graphite & charcoal", 64, 0.18f, 0.45f, 8, 0.35f, 0.60f, 0.75f, 0f, 0.06f, 0.55f, 0f));
        r.add(mk("Detail charcoal", "Graphite & charcoal", 10, 0.12f, 0.88f, 2, 0.15f, 0.35f, 0.75f, 0f, 0.02f, 1f, 0f));
        r.add(mk("Smoky vine", "Graphite & charcoal", 56, 0.20f, 0.35f, 7, 0.30f, 0.65f, 0.92f, 0f, 0.08f, 1f, 0f));
        r.add(mk("Graphite bar", "Graphite & charcoal", 60, 0.16f, 0.65f, 6, 0.30f, 0.50f, 0.75f, 0f, 0.05f, 0.45f, 0f));
        r.add(mk("Soft black", "Graphite & charcoal", 34, 0.14f, 0.92f, 5, 0.25f, 0.42f, 0.78f, 0f, 0.04f, 1f, 0f));
        // Its spacing of 0.30 is the widest in the group; the other entries use 0.10 to 0.22.
        r.add(mk("Hatch liner", "Graphite & charcoal", 8, 0.30f, 0.80f, 1, 0.05f, 0.25f, 0.65f, 0f, 0.02f, 1f, 0f));
        return r;
    }

    // ---- Pastels ------------------------------------------------------------
    public static List<Brush> pastels() {
        // Eighteen DEPOSIT presets. Unlike graphite, each has a small nonzero impasto value,
        // between 0.04 and 0.28.
        List<Brush> r = new ArrayList<Brush>();
        r.add(mk("Soft pastel", "Pastels", 36, 0.16f, 0.75f, 6, 0.30f, 0.55f, 0.70f, 0.08f, 0.06f, 1f, 0f));
        r.add(mk("Soft pastel large", "Pastels", 60, 0.16f, 0.70f, 7, 0.30f, 0.60f, 0.70f, 0.08f, 0.06f, 1f, 0f));
        r.add(mk("Pastel flat", "Pastels", 44, 0.15f, 0.78f, 6, 0.28f, 0.45f, 0.70f, 0.10f, 0.05f, 0.50f, 0f));
        r.add(mk("Pastel edge", "Pastels", 26, 0.13f, 0.80f, 5, 0.25f, 0.35f, 0.68f, 0.10f, 0.04f, 0.30f, 0f));
        r.add(mk("Oil pastel", "Pastels", 34, 0.15f, 0.85f, 5, 0.25f, 0.45f, 0.60f, 0.16f, 0.04f, 1f, 0f));
        r.add(mk("Oil pastel flat", "Pastels", 48, 0.15f, 0.85f, 6, 0.28f, 0.40f, 0.60f, 0.18f, 0.04f, 0.55f, 0f));
        r.add(mk("Pastel pencil", "Pastels", 12, 0.12f, 0.85f, 3, 0.18f, 0.40f, 0.72f, 0.06f, 0.03f, 1f, 0f));
        r.add(mk("Pastel dust", "Pastels", 70, 0.22f, 0.32f, 9, 0.35f, 0.70f, 0.65f, 0.04f, 0.10f, 1f, 0f));
        r.add(mk("Hard pastel", "Pastels", 28, 0.14f, 0.82f, 5, 0.25f, 0.40f, 0.66f, 0.08f, 0.04f, 0.70f, 0f));
        r.add(mk("Pan pastel", "Pastels", 56, 0.18f, 0.55f, 8, 0.35f, 0.65f, 0.62f, 0.05f, 0.07f, 1f, 0f));
        r.add(mk("Pastel blender", "Pastels", 40, 0.18f, 0.40f, 8, 0.40f, 0.65f, 0.50f, 0.04f, 0.06f, 1f, 0f));
        r.add(mk("Broken pastel", "Pastels", 30, 0.22f, 0.70f, 7, 0.45f, 0.55f, 0.80f, 0.10f, 0.12f, 1f, 0f));
        // This is the only pastel preset with an angle (20), combined with roundness 0.40.
        r.add(mk("Side stroke", "Pastels", 52, 0.16f, 0.65f, 6, 0.30f, 0.60f, 0.72f, 0.06f, 0.05f, 0.40f, 20f));
        r.add(mk("Detail pastel", "Pastels", 14, 0.12f, 0.85f, 3, 0.20f, 0.38f, 0.70f, 0.08f, 0.03f, 1f, 0f));
        // Its impasto of 0.28 is the highest among the pastels.
        r.add(mk("Oil pastel thick", "Pastels", 40, 0.15f, 0.90f, 5, 0.25f, 0.40f, 0.55f, 0.28f, 0.04f, 1f, 0f));
        r.add(mk("Chalk", "Pastels", 32, 0.18f, 0.70f, 6, 0.35f, 0.55f, 0.78f, 0.05f, 0.07f, 1f, 0f));
        r.add(mk("Chalk flat", "Pastels", 48, 0.18f, 0.68f, 7, 0.35f, 0.50f, 0.78f, 0.05f, 0.06f, 0.55f, 0f));
        r.add(mk("Pastel wash", "Pastels", 64, 0.18f, 0.45f, 7, 0.30f, 0.65f, 0.60f, 0.04f, 0.07f, 1f, 0f));
        return r;
    }

    // ---- Blenders & erasers -----------------------------------------------
    public static List<Brush> blenders() {
        // Ten presets, all built with mkm in SMEAR mode and all passing 0f for impasto.
        List<Brush> r = new ArrayList<Brush>();
        r.add(mkm(Brush.SMEAR, "Tortillon small", "Blenders", 22, 0.15f, 0.55f, 4, 0.2f, 0.50f, 0.20f, 0f, 0.03f, 1f, 0f));
        r.add(mkm(Brush.SMEAR, "Tortillon large", "Blenders", 44, 0.15f, 0.50f, 5, 0.22f, 0.60f, 0.20f, 0f, 0.03f, 1f, 0f));
        r.add(mkm(Brush.SMEAR, "Chamois", "Blenders", 80, 0.18f, 0.35f, 6, 0.25f, 0.75f, 0.15f, 0f, 0.05f, 1f, 0f));
        r.add(mkm(Brush.SMEAR, "Finger smudge", "Blenders", 36, 0.16f, 0.60f, 4, 0.2f, 0.55f, 0.20f, 0f, 0.04f, 1f, 0f));
        r.add(mkm(Brush.SMEAR, "Blending stump", "Blenders", 30, 0.15f, 0.58f, 4, 0.2f, 0.50f, 0.20f, 0f, 0.03f, 0.80f, 0f));
        r.add(mkm(Brush.SMEAR, "Soft blender", "Blenders", 56, 0.16f, 0.40f, 6, 0.25f, 0.70f, 0.15f, 0f, 0.04f, 1f, 0f));
        r.add(mkm(Brush.SMEAR, "Flat blender", "Blenders", 48, 0.15f, 0.45f, 6, 0.25f, 0.55f, 0.15f, 0f, 0.04f, 0.50f, 0f));
        r.add(mkm(Brush.SMEAR, "Detail smudge", "Blenders", 14, 0.14f, 0.62f, 3, 0.18f, 0.40f, 0.20f, 0f, 0.02f, 1f, 0f));
        r.add(mkm(Brush.SMEAR, "Cloth wipe", "Blenders", 90, 0.20f, 0.30f, 8, 0.30f, 0.80f, 0.10f, 0f, 0.08f, 1f, 0f));
        // This is the only blender with an angle (15), combined with roundness 0.60.
        r.add(mkm(Brush.SMEAR, "Color shaper", "Blenders", 26, 0.14f, 0.52f, 4, 0.2f, 0.40f, 0.15f, 0f, 0.03f, 0.60f, 15f));
        return r;
    }

    public static List<Brush> erasers() {
        // Eight presets, each in ERASE mode with impasto 0.
        List<Brush> r = new ArrayList<Brush>();
        r.add(mkm(Brush.ERASE, "Kneaded eraser", "Erasers", 40, 0.16f, 0.45f, 4, 0.2f, 0.60f, 0.30f, 0f, 0.05f, 1f, 0f));
        r.add(mkm(Brush.ERASE, "Plastic eraser", "Erasers", 36, 0.14f, 0.85f, 4, 0.18f, 0.30f, 0.20f, 0f, 0.03f, 0.70f, 0f));
        r.add(mkm(Brush.ERASE, "Precision eraser", "Erasers", 14, 0.12f, 0.90f, 2, 0.12f, 0.25f, 0.15f, 0f, 0.02f, 1f, 0f));
        r.add(mkm(Brush.ERASE, "Eraser pencil", "Erasers", 10, 0.12f, 0.88f, 2, 0.12f, 0.25f, 0.15f, 0f, 0.02f, 1f, 0f));
        r.add(mkm(Brush.ERASE, "Big block", "Erasers", 64, 0.16f, 0.80f, 5, 0.2f, 0.35f, 0.20f, 0f, 0.04f, 0.60f, 0f));
        r.add(mkm(Brush.ERASE, "Soft lift", "Erasers", 56, 0.18f, 0.35f, 6, 0.25f, 0.70f, 0.25f, 0f, 0.06f, 1f, 0f));
        // This is the only eraser with an angle (30) and the lowest roundness in the group, 0.35.
        r.add(mkm(Brush.ERASE, "Edge eraser", "Erasers", 28, 0.13f, 0.88f, 3, 0.15f, 0.25f, 0.15f, 0f, 0.03f, 0.35f, 30f));
        r.add(mkm(Brush.ERASE, "Dust eraser", "Erasers", 80, 0.22f, 0.30f, 7, 0.30f, 0.75f, 0.25f, 0f, 0.08f, 1f, 0f));
        return r;
    }

    // ---- Knives & palette knives ------------------------------------------
    public static List<Brush> knives() {
        List<Brush> r = new ArrayList<Brush>();
        // These four arrays are read in parallel by index. Each one must be at least as long as
        // names, because the loop bound comes only from names.length.
        String[] names = {"Trowel", "Diamond", "Pointed", "Offset", "Detail", "Fan knife", "Notched"};
        float[] rounds = {0.45f, 0.50f, 0.35f, 0.40f, 0.50f, 0.60f, 0.40f};
        float[] angles = {0f, 45f, 0f, 30f, 0f, 0f, 0f};
        // The sizes are written as int literals in a float array and are widened to float, so 56
        // becomes 56.0f.
        float[] sizes  = {56,  48,   36,   52,   26,   60,   48};
        // Each name yields two brushes in a row, loaded first and then dry, for 14 entries. For i
        // = 1 this gives "Diamond — loaded" and "Diamond — dry", both with size 48, roundness 0.50
        // and angle 45.
        for (int i = 0; i < names.length; i++) {
            // loaded variant: paint mode with impasto
            r.add(mkm(Brush.DEPOSIT, names[i] + " — loaded", "Knives", sizes[i], 0.12f, 0.95f, 3, 0.15f, 0.22f, 0.35f, 0.55f, 0.02f, rounds[i], angles[i]));
            // dry variant: blend mode with no paint loading
            Brush dry = mkm(Brush.SMEAR, names[i] + " — dry", "Knives", sizes[i], 0.14f, 0.70f, 3, 0.15f, 0.35f, 0.30f, 0f, 0.02f, rounds[i], angles[i]);
            // Assigned after mkm returns, because none of the builder methods has a loading
            // parameter. The loaded variant keeps the Brush default for loading.
            dry.loading = 0f;
            r.add(dry);
        }
        return r;
    }

    // ---- Spray, splatter, flick, airbrush, effects ------------------------
    public static List<Brush> sprayEffects() {
        // Fourteen presets spread over the modes SPRAY, SPLATTER, DRIP and FADE.
        List<Brush> r = new ArrayList<Brush>();
        // The spray and splatter entries use a single bristle. Their spacing of 0.25 to 0.40 is
        // wider than that of most painting brushes.
        r.add(mkm(Brush.SPRAY, "Spray can fine", "Spray & effects", 60, 0.30f, 0.85f, 1, 0.05f, 0.80f, 0.30f, 0.05f, 0.02f, 1f, 0f));
        // With size 130 this is one of the largest presets; only "Spray dust" (150) and "Sun fade
        // wide" (160) are larger.
        r.add(mkm(Brush.SPRAY, "Spray can wide", "Spray & effects", 130, 0.35f, 0.80f, 1, 0.05f, 0.85f, 0.25f, 0.05f, 0.02f, 1f, 0f));
        r.add(mkm(Brush.SPRAY, "Airbrush", "Spray & effects", 90, 0.25f, 0.55f, 1, 0.05f, 0.90f, 0.15f, 0.03f, 0.01f, 1f, 0f));
        r.add(mkm(Brush.SPRAY, "Spray dust", "Spray & effects", 150, 0.40f, 0.40f, 1, 0.05f, 0.90f, 0.10f, 0.08f, 0.02f, 1f, 0f));
        r.add(mkm(Brush.SPLATTER, "Splatter fine", "Spray & effects", 40, 0.30f, 0.80f, 1, 0.05f, 0.50f, 0.20f, 0.10f, 0.05f, 1f, 0f));
        r.add(mkm(Brush.SPLATTER, "Splatter coarse", "Spray & effects", 80, 0.35f, 0.85f, 1, 0.05f, 0.50f, 0.25f, 0.12f, 0.05f, 1f, 0f));
        r.add(mkm(Brush.SPLATTER, "Flick", "Spray & effects", 30, 0.30f, 0.75f, 1, 0.05f, 0.45f, 0.15f, 0.10f, 0.05f, 1f, 0f));
        // The DRIP presets share spacing 0.50 and two bristles. They differ in size and in impasto
        // (0.20, 0.25, 0.30).
        r.add(mkm(Brush.DRIP, "Drip thin", "Spray & effects", 22, 0.50f, 0.90f, 2, 0.10f, 0.30f, 0.20f, 0.20f, 0.02f, 1f, 0f));
        r.add(mkm(Brush.DRIP, "Drip thick", "Spray & effects", 44, 0.50f, 0.95f, 2, 0.10f, 0.30f, 0.30f, 0.25f, 0.02f, 1f, 0f));
        r.add(mkm(Brush.DRIP, "Drip long", "Spray & effects", 30, 0.50f, 0.90f, 2, 0.10f, 0.30f, 0.25f, 0.30f, 0.02f, 1f, 0f));
        // The FADE presets pass 0f for impasto and use a soft edge between 0.70 and 0.85.
        r.add(mkm(Brush.FADE, "Sun fade soft", "Spray & effects", 90, 0.20f, 0.45f, 3, 0.15f, 0.80f, 0.40f, 0f, 0.05f, 1f, 0f));
        r.add(mkm(Brush.FADE, "Sun fade wide", "Spray & effects", 160, 0.25f, 0.35f, 3, 0.15f, 0.85f, 0.35f, 0f, 0.06f, 1f, 0f));
        r.add(mkm(Brush.FADE, "Bleach pass", "Spray & effects", 60, 0.18f, 0.60f, 3, 0.15f, 0.70f, 0.45f, 0f, 0.04f, 1f, 0f));
        // This SPRAY entry comes after the FADE entries, so the list is not grouped contiguously
        // by mode.
        r.add(mkm(Brush.SPRAY, "Stencil spray", "Spray & effects", 100, 0.30f, 0.75f, 1, 0.05f, 0.60f, 0.20f, 0.05f, 0.02f, 1f, 0f));
        return r;
    }

    // ---- Texture, stipple, stamps, impressions ----------------------------
    public static List<Brush> texture() {
        // Twenty texture presets built through mk, so all are in DEPOSIT mode. They use wider
        // spacing and jitter than most paint brushes.
        List<Brush> r = new ArrayList<Brush>();
        r.add(mk("Sponge", "Texture", 56, 0.28f, 0.60f, 9, 0.50f, 0.60f, 0.70f, 0.10f, 0.14f, 1f, 0f));
        r.add(mk("Sea sponge", "Texture", 72, 0.30f, 0.55f, 11, 0.55f, 0.65f, 0.72f, 0.10f, 0.16f, 1f, 0f));
        // With spacing 0.35 and jitter 0.18, this preset is among the sparsest in the group.
        r.add(mk("Stipple", "Texture", 40, 0.35f, 0.65f, 6, 0.40f, 0.50f, 0.60f, 0.08f, 0.18f, 1f, 0f));
        r.add(mk("Grain comb", "Texture", 64, 0.16f, 0.70f, 18, 0.70f, 0.40f, 0.55f, 0.12f, 0.05f, 1f, 0f));
        r.add(mk("Drywall", "Texture", 88, 0.24f, 0.50f, 12, 0.50f, 0.65f, 0.68f, 0.08f, 0.12f, 1f, 0f));
        r.add(mk("Burlap stamp", "Texture", 70, 0.30f, 0.60f, 8, 0.45f, 0.55f, 0.80f, 0.10f, 0.10f, 1f, 0f));
        r.add(mk("Woodgrain", "Texture", 60, 0.18f, 0.60f, 10, 0.50f, 0.50f, 0.60f, 0.10f, 0.08f, 1f, 0f));
        r.add(mk("Crackle", "Texture", 66, 0.26f, 0.55f, 8, 0.45f, 0.60f, 0.65f, 0.08f, 0.14f, 1f, 0f));
        r.add(mk("Pebble", "Texture", 44, 0.32f, 0.60f, 7, 0.40f, 0.55f, 0.62f, 0.12f, 0.15f, 1f, 0f));
        // This preset has the widest spacing (0.40) and the highest jitter (0.20) of the texture
        // presets. It is also one of two angled entries, with angle 25.
        r.add(mk("Leaf stamp", "Texture", 50, 0.40f, 0.70f, 5, 0.30f, 0.45f, 0.55f, 0.12f, 0.20f, 0.70f, 25f));
        r.add(mk("Rag roll", "Texture", 76, 0.20f, 0.55f, 10, 0.45f, 0.60f, 0.65f, 0.10f, 0.10f, 1f, 0f));
        r.add(mk("Sgraffito", "Texture", 20, 0.14f, 0.75f, 3, 0.20f, 0.35f, 0.50f, 0.15f, 0.04f, 1f, 0f));
        // It has 20 bristles, the highest bristle count in the catalog.
        r.add(mk("Toothbrush", "Texture", 48, 0.30f, 0.55f, 20, 0.65f, 0.55f, 0.60f, 0.06f, 0.12f, 1f, 0f));
        // This is the other angled texture preset, with angle 5 and roundness 0.35.
        r.add(mk("Cardboard edge", "Texture", 58, 0.18f, 0.65f, 6, 0.35f, 0.40f, 0.60f, 0.12f, 0.06f, 0.35f, 5f));
        r.add(mk("Mesh", "Texture", 62, 0.22f, 0.50f, 12, 0.55f, 0.60f, 0.65f, 0.08f, 0.08f, 1f, 0f));
        r.add(mk("Bubble wrap", "Texture", 54, 0.34f, 0.55f, 8, 0.45f, 0.55f, 0.60f, 0.14f, 0.16f, 1f, 0f));
        r.add(mk("Corrugated", "Texture", 68, 0.18f, 0.60f, 14, 0.60f, 0.50f, 0.60f, 0.10f, 0.06f, 1f, 0f));
        r.add(mk("Sandpaper", "Texture", 60, 0.26f, 0.50f, 12, 0.55f, 0.62f, 0.75f, 0.06f, 0.10f, 1f, 0f));
        r.add(mk("Lace", "Texture", 66, 0.28f, 0.45f, 10, 0.50f, 0.65f, 0.60f, 0.06f, 0.12f, 1f, 0f));
        r.add(mk("Distress", "Texture", 74, 0.24f, 0.45f, 11, 0.55f, 0.65f, 0.70f, 0.06f, 0.14f, 1f, 0f));
        return r;
    }

    // ---- Masking ----- masking tape / mask brush --------------------------
    public static List<Brush> maskTools() {
        // Six presets: five in MASK mode and one in TAPE mode.
        List<Brush> r = new ArrayList<Brush>();
        r.add(mkm(Brush.MASK, "Mask brush soft", "Masking", 48, 0.14f, 0.90f, 3, 0.10f, 0.60f, 0.30f, 0f, 0.03f, 1f, 0f));
        r.add(mkm(Brush.MASK, "Mask brush hard", "Masking", 36, 0.12f, 0.95f, 2, 0.08f, 0.20f, 0.30f, 0f, 0.02f, 1f, 0f));
        r.add(mkm(Brush.MASK, "Mask liner", "Masking", 12, 0.10f, 0.95f, 1, 0.05f, 0.15f, 0.30f, 0f, 0.01f, 1f, 0f));
        // This preset is the only one with spacing 1.00 and opacity 1.00 together, and it passes
        // 0f for both impasto and jitter.
        r.add(mkm(Brush.TAPE, "Tape strip", "Masking", 44, 1.00f, 1.00f, 1, 0.05f, 0.30f, 0.30f, 0f, 0f, 1f, 0f));
        r.add(mkm(Brush.MASK, "Mask mop", "Masking", 88, 0.18f, 0.85f, 5, 0.15f, 0.70f, 0.30f, 0f, 0.05f, 1f, 0f));
        r.add(mkm(Brush.MASK, "Mask stipple", "Masking", 40, 0.30f, 0.80f, 5, 0.30f, 0.55f, 0.30f, 0f, 0.12f, 1f, 0f));
        return r;
    }

    // ---- lookup by "category|name" key ------------------------------------
    public static String brushKey(Brush b) {
        // A null brush gives an empty key. Every real key contains "|", so findBrush("") finds no
        // match and returns null.
        if (b == null) return "";
        // The category is part of the key because names repeat across categories. For example,
        // "Mop" yields both "Oils|Mop" and "Watercolors|Mop".
        return b.category + "|" + b.name;
    }

    /**
     * Builds the whole catalog on each call and scans it in order, returning the first match. The
     * result is a new object, not one shared with an earlier lookup.
     */
    public static Brush findBrush(String key) {
        if (key == null) return null;
        for (Brush b : all()) if (brushKey(b).equals(key)) return b;
        return null;
    }

    /** Moves key to the front of the list and trims the list to max entries. */
    public static void pushRecentKey(java.util.List<String> list, String key, int max) {
        // Null and empty keys leave the list untouched, so brushKey(null) can never be recorded.
        if (key == null || key.isEmpty()) return;
        // Because key is a String, this calls remove(Object), not remove(int). It deletes the
        // earlier occurrence of the key, so a repeated key moves to the front instead of appearing
        // twice.
        list.remove(key);
        // Requires a modifiable list; a fixed-size or read-only list would throw on remove or add.
        list.add(0, key);
        while (list.size() > max) list.remove(list.size() - 1);
    }

    /**
     * LinkedHashMap keeps keys in the order of first insertion. The categories therefore come out
     * in the same order as categories(), and each list keeps the catalog order.
     */
    public static java.util.Map<String, java.util.List<Brush>> byCategories() {
        java.util.Map<String, java.util.List<Brush>> m = new java.util.LinkedHashMap<String, java.util.List<Brush>>();
        for (Brush b : all()) {
            java.util.List<Brush> l = m.get(b.category);
            // The first brush of a category creates its list and stores it in the map. Later
            // brushes of that category add to the same list through the reference returned by get.
            if (l == null) { l = new java.util.ArrayList<Brush>(); m.put(b.category, l); }
            l.add(b);
        }
        // Returns a new map of new lists on each call, so callers may modify the result freely.
        return m;
    }
}
