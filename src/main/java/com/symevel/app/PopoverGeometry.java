package com.symevel.app;

/**
 * Where an anchored popover goes along one axis: pulled back so it does not overflow the picture
 * or the screen edge. Pure int math.
 */
public final class PopoverGeometry {
    private PopoverGeometry() {}

    /** Pulls a left/top coordinate back so pos + extent stays within edge. edge <= 0 means "not
     *  laid out yet" and leaves pos unchanged; a non-positive result also falls back to pos. */
    public static int clampToPicture(int pos, int edge, int extent) {
        // Example: pos 900, edge 1000 and extent 200 give 800. When extent reaches or exceeds
        // edge, r is not positive and pos is returned unclamped.
        int r = edge > 0 ? Math.min(pos, edge - extent) : pos;
        return r > 0 ? r : pos;
    }

    /** Same contract, screen edges. */
    public static int clampToScreen(int pos, int screenExtent, int extent) {
        int r = screenExtent > 0 ? Math.min(pos, screenExtent - extent) : pos;
        return r > 0 ? r : pos;
    }
}
