/*
 * Holds standard canvas sizes in parallel tables, where GROUPS[g], NAMES[g][i] and SIZES[g][i]
 * describe the same preset, and offers a count of all presets and a lookup by exact name.
 */
package com.symevel.app;

/** Standard-dimension presets, grouped. */
public class PresetSizes {
    public static final String[] GROUPS = {"Phone", "Icons", "Headers", "Ads", "Social"};
    public static final String[][] NAMES = {
        {"Phone screen (Android)", "Phone screen (iPhone)"},
        {"App icon (Play Store)", "App icon (launcher)"},
        {"X header", "Facebook cover", "YouTube channel art"},
        {"Ad (medium rectangle)", "Ad (leaderboard)", "Ad (mobile banner)", "Ad (half page)"},
        {"Square post", "Portrait post", "Story"}
    };
    /**
     * Each entry is {width, height} and must line up with NAMES row for row, or sizeFor would
     * index out of range or return another preset's size.
     */
    public static final int[][][] SIZES = {
        {{1080, 2400}, {1170, 2532}},
        {{512, 512}, {192, 192}},
        {{1500, 500}, {851, 315}, {2560, 1440}},
        {{300, 250}, {728, 90}, {320, 50}, {300, 600}},
        {{1080, 1080}, {1080, 1350}, {1080, 1920}}
    };

    public static int total() {
        int n = 0;
        for (String[] g : NAMES) n += g.length;
        return n;
    }

    /** {w,h} for an exact item name; null if unknown. */
    public static int[] sizeFor(String name) {
        for (int g = 0; g < NAMES.length; g++)
            for (int i = 0; i < NAMES[g].length; i++)
                if (NAMES[g][i].equals(name)) return new int[]{SIZES[g][i][0], SIZES[g][i][1]};
        return null;
    }
}
