/*
 * Defines the paint finishes as integer ids that index NAMES and HINTS, and computes one pixel's
 * colour for a chosen finish. pixel first scales the base colour by L and tint, then applies a
 * per-finish adjustment driven by the metallic strength mn, the surface normal and, for textured
 * finishes, a position hash. hash is deterministic, so the same pixel gets the same noise on every
 * call.
 */
package com.symevel.app;

/**
 * Paint-finish system — 11 finishes, each a different model controlling how the
 * underlying base colour is coloured and lit, on top of a shared metallic strength.
 */
public final class Finish {
    private Finish() {}

    public static final int NONE = 0, PEARL = 1, CHROME = 2, GOLD_LEAF = 3, RUST = 4,
            MATTE = 5, GLOSS = 6, SATIN = 7, GLOW = 8, HOLOGRAPHIC = 9, GLASS = 10;
    public static final int COUNT = 11;

    public static final String[] NAMES = {
            "None", "Pearl", "Chrome", "Gold leaf", "Rust / patina", "Matte",
            "Gloss lacquer", "Satin", "Glow", "Holographic", "Glass glaze"
    };

    /** One-line description of each finish. */
    public static final String[] HINTS = {
            "Plain paint — just colour, thickness and the metallic slider.",
            "Shine that shifts colour as the light angle moves.",
            "Mirror shine — hard, sharp, almost white highlights.",
            "Warm gilt, broken into flakes with fine crackle lines.",
            "Aged metal — dull, mottled, with green verdigris tones.",
            "The opposite of metallic — flat, chalky, no shine at all.",
            "Wet look — a clearcoat over the paint.",
            "Soft sheen — halfway between matte and gloss.",
            "The paint itself gives off light — made for dark grounds.",
            "Oil-slick rainbow that moves with the viewing angle.",
            "Light goes in and comes back out — deep and clear."
    };

    public static String name(int id) {
        // Ids outside 0..COUNT-1 fall back to "None".
        return (id >= 0 && id < COUNT) ? NAMES[id] : NAMES[NONE];
    }

    // --- Deterministic per-pixel hash in [0, 1) ---

    static float hash(int px, int py) {
        // The fractional part of a scaled sine gives a value in [0, 1); floor also handles
        // negative v, e.g. -3.2 - (-4) = 0.8.
        double v = Math.sin(px * 12.9898 + py * 78.233) * 43758.5453;
        return (float) (v - Math.floor(v));
    }

    /**
     * Per-finish colour model for one pixel. {@code rb,gb,bb} is the base colour,
     * {@code L} and {@code tint} scale it, {@code mn} is the metallic strength,
     * {@code bx,by,bz} is the pixel's surface normal and {@code px,py} its position.
     * Returns {r,g,b}.
     */
    public static float[] pixel(int finish, float rb, float gb, float bb,
                                float L, float tint, float mn,
                                float bx, float by, float bz, int px, int py) {
        // e.g. tint 1.5 becomes 1.15 and 0.5 becomes 0.85.
        if (finish == MATTE) tint = (tint - 1.0f) * 0.3f + 1.0f; // matte flattens the tint toward 1
        float r = rb * L * tint, g = gb * L * tint, b = bb * L * tint;
        switch (finish) {
            case PEARL: {
                // The normal's direction in the xy plane picks the hue; the three sines are offset
                // by about a third of a turn, so the channels peak at different angles, each
                // adding between 0 and iri.
                float angle = (float) Math.atan2(by, bx);
                float iri = mn * 1.2f;
                r += iri * (0.5f + 0.5f * (float) Math.sin(angle));
                g += iri * (0.5f + 0.5f * (float) Math.sin(angle + 2.094f));
                b += iri * (0.5f + 0.5f * (float) Math.sin(angle + 4.189f));
                break;
            }
            case CHROME: {
                // Keeps 90% of the lit colour and adds a nearly white highlight that is 85%
                // colour-independent; mn 0.5 gives k 1, adding 0.85-1.0 per channel.
                float k = mn * 2.0f;
                r = r * 0.9f + k * (0.85f + 0.15f * rb);
                g = g * 0.9f + k * (0.85f + 0.15f * gb);
                b = b * 0.9f + k * (0.85f + 0.15f * bb);
                break;
            }
            case GOLD_LEAF: {
                // Pixels whose hash exceeds 0.35 get strong gold and the rest weak gold; the
                // 1/0.8/0.45 channel weights make it warm.
                float crackle = hash(px, py) > 0.35f ? 1.3f : 0.25f;
                float gold = mn * crackle;
                r += gold * 1.0f;
                g += gold * 0.8f;
                b += gold * 0.45f;
                // A second hash at scaled, offset coordinates picks a separate sparse set of
                // pixels to darken by 30%.
                if (hash(px * 3 + 1, py * 3 + 7) > 0.93f) { // crack lines
                    r *= 0.7f; g *= 0.7f; b *= 0.7f;
                }
                break;
            }
            case RUST: {
                float n = hash(px, py), n2 = hash(px + 11, py + 5);
                // Patina ranges from 0.75 to 1.25, and blue is damped most; a second hash adds
                // extra green where it exceeds 0.6.
                float patina = 0.75f + 0.5f * n;
                float splotch = mn * 0.15f;
                r = r * patina * 0.95f + 0.03f + splotch;
                g = g * patina * 0.9f + (n2 > 0.6f ? 0.05f : 0.02f) + splotch;
                b = b * patina * 0.75f + 0.01f + splotch;
                break;
            }
            case MATTE:
                break; // tint already flattened above
            case GLOSS: {
                // Unlike SATIN, gloss first dims the base to 92% and then adds a stronger,
                // colour-weighted highlight.
                float k = mn * 1.6f;
                r = r * 0.92f + k * (0.35f + 0.65f * rb);
                g = g * 0.92f + k * (0.35f + 0.65f * gb);
                b = b * 0.92f + k * (0.35f + 0.65f * bb);
                break;
            }
            case SATIN: {
                float satin = mn * 0.7f;
                r += satin * (0.35f + 0.65f * rb);
                g += satin * (0.35f + 0.65f * gb);
                b += satin * (0.35f + 0.65f * bb);
                break;
            }
            case GLOW: {
                // Luma weights 0.299/0.587/0.114; dark is 1 for black and 0 once luma reaches 0.5,
                // e.g. q 0.25 gives dark 0.5 and cont 0.295, so darker colours glow more.
                float q = 0.299f * rb + 0.587f * gb + 0.114f * bb;
                float dark = 1.0f - Math.min(1.0f, q * 2.0f);
                float cont = 0.12f + 0.35f * dark;
                float em = mn;
                r += cont * (0.4f + 0.6f * rb) + em * (0.35f + 0.65f * rb);
                g += cont * (0.4f + 0.6f * gb) + em * (0.35f + 0.65f * gb);
                b += cont * (0.4f + 0.6f * bb) + em * (0.35f + 0.65f * bb);
                break;
            }
            case HOLOGRAPHIC: {
                // The angle follows a weighted sum of all three normal components, so the rainbow
                // shifts with surface tilt.
                float angle = (bx * 3.0f + by * 2.0f + bz * 4.0f) * 3.14159f;
                float iri = mn * 1.5f;
                r += iri * (0.5f + 0.5f * (float) Math.sin(angle));
                g += iri * (0.5f + 0.5f * (float) Math.sin(angle + 2.094f));
                b += iri * (0.5f + 0.5f * (float) Math.sin(angle + 4.189f));
                break;
            }
            case GLASS: {
                // Tilt away from the view adds a flat coating capped at 1, e.g. bx 0.2 and by 0.1
                // give 0.45, adding 0.1125 per channel.
                float clearcoat = Math.min(1.0f, (Math.abs(bx) + Math.abs(by)) * 1.5f);
                float k = mn * 1.3f;
                r = r * 0.85f + k * (0.35f + 0.65f * rb) + clearcoat * 0.25f;
                g = g * 0.85f + k * (0.35f + 0.65f * gb) + clearcoat * 0.25f;
                b = b * 0.85f + k * (0.35f + 0.65f * bb) + clearcoat * 0.25f;
                break;
            }
            default: {
                // NONE and any unmatched id add a plain metallic highlight scaled by mn.
                float k = mn;
                r += k * (0.35f + 0.65f * rb);
                g += k * (0.35f + 0.65f * gb);
                b += k * (0.35f + 0.65f * bb);
                break;
            }
        }
        // Channels are not clamped here and can exceed 1.
        return new float[]{r, g, b};
    }
}
