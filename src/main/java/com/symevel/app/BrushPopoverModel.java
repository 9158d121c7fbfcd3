/*
 * Maps a dock popover category to its brush row by returning BrushLibrary.byCategory; the names
 * argument is ignored.
 */
package com.symevel.app;

import java.util.List;

/**
 * Content model for the dock popover: maps a category to the brush row it shows.
 */
public final class BrushPopoverModel {
    private BrushPopoverModel() {}

    /** The brushes of the given category; {@code names} is not used. */
    public static List<Brush> rowFor(String category, List<String> names) {
        return BrushLibrary.byCategory(category);
    }
}
