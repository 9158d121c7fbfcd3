/*
 * Holds one brush preset as mutable public fields: a tool mode taken from the int constants plus
 * size, spacing, opacity and other stroke parameters, each starting at the default shown. copy
 * gives a separate instance, so one preset can be edited without touching another.
 */
package com.symevel.app;

/**
 * A brush preset: tool mode plus the parameters that shape its strokes.
 */
public final class Brush {

    // Tool modes
    public static final int DEPOSIT = 0, SMEAR = 1, ERASE = 2, SPRAY = 3, DRIP = 4,
            SPLATTER = 5, FADE = 6, MASK = 7, TAPE = 8, WATERCOLOR = 9;

    public String name = "";
    public String category = "";
    public int toolMode = DEPOSIT;

    public float size = 40f, spacing = 0.18f;
    public float opacity = 0.85f, flow = 1.0f;
    public int bristles = 6;
    public float bristleStrength = 0.35f;
    public float edge = 0.45f, grainBite = 0.55f, impasto = 0.25f;
    public float jitter = 0.04f;
    // Brush-tip anisotropy.
    public float roundness = 1f, angle = 0f;
    // How much stylus pressure modulates size.
    public float pressureSize = 0.5f;
    public float edgeDarken = 0.8f;
    public float pooling = 0.5f;
    public float loading = 1f;
    public float metallic = 0f;
    public int finish = Finish.NONE;

    public Brush() {}

    public Brush(String name, String category) { this.name = name; this.category = category; }

    /**
     * Every field is copied; all are primitives or immutable strings, so the copy shares no
     * mutable state with the original.
     */
    public Brush copy() {
        Brush b = new Brush(name, category);
        b.toolMode = toolMode; b.size = size; b.spacing = spacing; b.opacity = opacity;
        b.flow = flow; b.bristles = bristles; b.bristleStrength = bristleStrength;
        b.edge = edge; b.grainBite = grainBite; b.impasto = impasto; b.jitter = jitter;
        b.roundness = roundness; b.angle = angle;
        b.pressureSize = pressureSize; b.edgeDarken = edgeDarken;
        b.pooling = pooling; b.loading = loading; b.metallic = metallic;
        b.finish = finish;
        return b;
    }
}
