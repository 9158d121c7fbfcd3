package com.symevel.app;

import java.util.Locale;

/**
 * Pure (android-free) helpers for pigment mixing and touch gestures.
 */
public final class PigmentAndGestures {
    private PigmentAndGestures() {}

    /**
     * Kubelka-Munk style pigment mixing: each channel is converted to
     * reflectance, mixed linearly in K/S space and mapped back, instead of a
     * plain RGB lerp.
     */
    public static final class PigmentMix {
        // Kubelka-Munk reflectance clamp — avoids the K/S singularity at R=0/1.
        static final float R_MIN = 0.02f;
        /**
         * With these bounds K/S runs from about 24.01 (R=0.02) down to about 0.0002 (R=0.98).
         */
        static final float R_MAX = 0.98f;

        /** Kubelka-Munk K/S from reflectance: (1-R)² / 2R. */
        static float ksFromReflectance(float r) {
            if (r < R_MIN) {
                r = R_MIN;
            } else if (r > R_MAX) {
                r = R_MAX;
            }
            // Example: R=0.5 gives 0.25/1 = 0.25.
            return (1f - r) * (1f - r) / (2f * r);
        }

        /** Inverse: reflectance from K/S — R = 1 + K/S − sqrt((K/S)² + 2·K/S). */
        static float reflectanceFromKs(float ks) {
            // Example: K/S 0.25 gives 1.25 − sqrt(0.5625) = 0.5, which inverts the case above. The
            // clamps below only catch float error.
            float r = 1f + ks - (float) Math.sqrt(ks * ks + 2f * ks);
            if (r < 0f) {
                return 0f;
            }
            if (r > 1f) {
                return 1f;
            }
            return r;
        }

        /** Mix one channel: linear interpolation in K/S, map back to reflectance. */
        static int mixChannel(int c0, int c1, float t) {
            float ks0 = ksFromReflectance(c0 / 255f);
            float ks1 = ksFromReflectance(c1 / 255f);
            float mixed = reflectanceFromKs((1f - t) * ks0 + t * ks1);
            // Because reflectance is clamped to 0.02..0.98, a mixed channel lands in about 5..250,
            // even when both ends are 0 or 255.
            return Math.round(mixed * 255f);
        }

        /**
         * Packed-ARGB pigment mix at strength t (clamped to 0..1; 0→c0, 1→c1).
         * Endpoints return the inputs unchanged; mixed results are opaque.
         */
        public static int mix(int c0, int c1, float t) {
            if (t < 0f) {
                t = 0f;
            } else if (t > 1f) {
                t = 1f;
            }
            // The endpoint returns keep the inputs' alpha and exact channels. Only strictly
            // in-between mixes go through K/S and come out opaque.
            if (t <= 0f) {
                return c0;
            }
            if (t >= 1f) {
                return c1;
            }
            int rr = mixChannel((c0 >> 16) & 255, (c1 >> 16) & 255, t);
            int rg = mixChannel((c0 >> 8) & 255, (c1 >> 8) & 255, t);
            int rb = mixChannel(c0 & 255, c1 & 255, t);
            return (0xFF << 24) | (rr << 16) | (rg << 8) | rb;
        }

        /** Opaque packed ARGB from 0..1 RGB floats, rounded to 8 bits. */
        public static int argb(float[] p) {
            // Each entry must already be in 0..1, since nothing here clamps.
            return (0xFF << 24)
                    | ((int) (p[0] * 255f + 0.5f) << 16)
                    | ((int) (p[1] * 255f + 0.5f) << 8)
                    | (int) (p[2] * 255f + 0.5f);
        }
    }

    /**
     * Two-finger tap recognizer: a quick two-finger tap fires once; moving
     * either finger or changing the span between them cancels it.
     */
    public static final class TwoFingerTap {
        /** Max time (ms) from the second finger's down to a lift. */
        public static final long TAP_MAX_MS = 400;
        /** Max finger travel or span change (px) before the tap is cancelled. */
        public static final float MOVE_TOL_PX = 28f;

        int id1 = -1, id2 = -1;
        float x1, y1, x2, y2, sx1, sy1, sx2, sy2;
        float startSpan = 0f;
        long secondDownAt = 0;
        boolean candidate = false, fired = false;

        static float dist(float ax, float ay, float bx, float by) {
            return (float) Math.hypot(ax - bx, ay - by);
        }

        public void reset() {
            id1 = -1;
            id2 = -1;
            candidate = false;
            fired = false;
        }

        /** Any pointer-down. Pointers beyond the first two are ignored. */
        public void onPointerDown(int id, float x, float y, long now) {
            // The first finger only records its position. Start points for both fingers are taken
            // when the second finger lands.
            if (id1 < 0) {
                id1 = id; x1 = x; y1 = y;
                return;
            }
            // A repeated down for the first id, or any third pointer, is ignored.
            if (id2 < 0 && id != id1) {
                id2 = id; x2 = x; y2 = y;
                sx1 = x1; sy1 = y1; sx2 = x; sy2 = y;
                startSpan = dist(x1, y1, x, y);
                secondDownAt = now;
                candidate = true;
                fired = false;
            }
        }

        public void onPointerMove(int id, float x, float y) {
            // Positions keep updating after a cancel, so tapX/tapY report the latest midpoint.
            if (id == id1) { x1 = x; y1 = y; }
            else if (id == id2) { x2 = x; y2 = y; }
            else return;
            if (!candidate || id2 < 0) return;
            if (dist(x1, y1, sx1, sy1) > MOVE_TOL_PX // either finger slid
                    || dist(x2, y2, sx2, sy2) > MOVE_TOL_PX
                    || Math.abs(dist(x1, y1, x2, y2) - startSpan) > MOVE_TOL_PX) {
                candidate = false;
            }
        }

        /**
         * Returns true at most once per gesture: on a lift within
         * {@link #TAP_MAX_MS} of the second finger's down, if neither finger
         * moved too far.
         */
        public boolean onPointerUp(int id, long now) {
            // The lifted id is not compared, so the first up after the second finger lands decides
            // the gesture. id1 and id2 stay set afterwards, so reset() is needed before another
            // tap can arm.
            if (fired || !candidate || id2 < 0) {
                return false;
            }
            if (now - secondDownAt > TAP_MAX_MS) {
                candidate = false; // too slow — a rest, not a tap
                return false;
            }
            fired = true;
            candidate = false;
            return true;
        }

        /** Midpoint of the two fingers. */
        public float tapX() { return (x1 + x2) / 2f; }
        public float tapY() { return (y1 + y2) / 2f; }
    }

    /**
     * Accumulates vertical drag and steps the selected adjustment index by one
     * for every {@link SwipeAdjust#CYCLE_PX} travelled, wrapping around.
     */
    public static final class SwipeState {
        public int index = 0;
        float pendingDy = 0f;

        public int cycle(float dy) {
            pendingDy += dy;
            // Leftover travel carries over between calls. For example, 130 px down steps twice and
            // keeps 18 px.
            while (pendingDy >= SwipeAdjust.CYCLE_PX) {
                pendingDy -= SwipeAdjust.CYCLE_PX;
                index = (index + 1) % SwipeAdjust.count();
            }
            while (pendingDy <= -SwipeAdjust.CYCLE_PX) {
                pendingDy += SwipeAdjust.CYCLE_PX;
                // Adding count first keeps the index non-negative, because Java's % takes the
                // dividend's sign. Index 0 steps back to 5.
                index = (index + SwipeAdjust.count() - 1) % SwipeAdjust.count();
            }
            return index;
        }
    }

    /** Adjustments a two-finger swipe cycles through, with their ranges. */
    public static final class SwipeAdjust {
        /** Vertical drag (px) that steps to the next adjustment. */
        public static final float CYCLE_PX = 56f;

        public static final String[] NAMES = {
                "Curve strength", "Saturation", "Gamma", "Black point", "Grain", "Vignette",
        };
        /**
         * MINS and MAXS are index-parallel to NAMES, so all three must stay the same length.
         */
        public static final float[] MINS = { 0f, 0f, 0.5f, 0f, 0f, 0f };
        public static final float[] MAXS = { 1f, 2f, 2f, 64f, 1f, 1f };

        public static int count() {
            return NAMES.length;
        }

        /** Modulo-wrapped name — callers can hold any index. */
        public static String name(int index) {
            int n = NAMES.length;
            return NAMES[((index % n) + n) % n];
        }

        public static float min(int index) {
            return MINS[mod(index)];
        }

        public static float max(int index) {
            return MAXS[mod(index)];
        }

        static int mod(int index) {
            int n = NAMES.length;
            // Example: -1 maps to 5, and 7 maps to 1.
            return ((index % n) + n) % n;
        }

        /** Live HUD line: name + a readable value (percent for the 0..1
         *  sliders, two decimals for gamma, whole px for black point). */
        public static String format(int index, float value) {
            int i = mod(index);
            switch (i) {
                case 2: return name(i) + " " + String.format(Locale.US, "%.2f", value);
                case 3: return name(i) + " " + Math.round(value);
                // Saturation has a max of 2, so it can read up to 200%.
                default: return name(i) + " " + Math.round(value * 100) + "%";
            }
        }

        /**
         * Drag-to-value map: a drag of {@code width} px sweeps the
         * adjustment's whole range; result clamps to [min, max]. {@code width}
         * clamps to at least 1px so a zero-sized view can't produce infinity.
         */
        public static float adjust(float value, float min, float max, float dragPx, float width) {
            float w = width < 1f ? 1f : width;
            // A full-width drag sweeps the whole range, and a positive drag raises the value. For
            // example, value 0.5 in 0..1 with a 100 px drag on a 400 px view gives 0.75.
            float out = value + (dragPx / w) * (max - min);
            if (out < min) return min;
            if (out > max) return max;
            return out;
        }
    }
}
