/*
 * Checks the built-in PresetSizes registry with a standalone run: group names and order, label and
 * size counts per group, exact label text and width/height pairs, label uniqueness and spelling,
 * dimension bounds, and the sizeFor lookup. Every assertion goes through check, which prints PASS
 * or FAIL and counts failures, and main ends with exit status 1 if any check failed.
 */
package com.symevel.app;

import java.util.HashSet;
import java.util.Set;

/** Built-in paint presets.
 *  Label/size counts, registry ordering, name spelling, sane positive
 *  dimensions within the blank-canvas limit, and lookup correctness. */
public class TestV141 {
    /**
     * Shared failure tally. It is static so check can increment it and main can read it at the end
     * to choose the exit status.
     */
    static int failures = 0;
    /**
     * Never throws or stops the run; a false condition is printed and counted so later checks
     * still execute.
     */
    static void check(boolean cond, String what) {
        if (cond) System.out.println("PASS " + what); else { System.out.println("FAIL " + what); failures++; }
    }

    public static void main(String[] args) {
        String[] expectedGroups = {"Phone", "Icons", "Headers", "Ads", "Social"};
        // The loop below compares position by position, so reordering the groups fails just as
        // renaming one does.
        check(PresetSizes.GROUPS.length == 5, "v141-groups-count");
        for (int i = 0; i < expectedGroups.length; i++)
            check(PresetSizes.GROUPS[i].equals(expectedGroups[i]), "v141-group-" + i + "-" + expectedGroups[i]);

        // label/size counts per group
        int[] expectedCount = {2, 2, 3, 4, 3};
        check(PresetSizes.NAMES.length == 5, "v141-names-groups");
        check(PresetSizes.SIZES.length == 5, "v141-sizes-groups");
        // 14 is the sum of expectedCount: 2+2+3+4+3.
        check(PresetSizes.total() == 14, "v141-total-14");
        for (int g = 0; g < 5; g++) {
            check(PresetSizes.NAMES[g].length == expectedCount[g], "v141-count-" + expectedGroups[g]);
            check(PresetSizes.SIZES[g].length == expectedCount[g], "v141-sizes-count-" + expectedGroups[g]);
        }

        // exact registry: group order, within-group order, exact label text, exact sizes
        String[][] expectedNames = {
            {"Phone screen (Android)", "Phone screen (iPhone)"},
            {"App icon (Play Store)", "App icon (launcher)"},
            {"X header", "Facebook cover", "YouTube channel art"},
            {"Ad (medium rectangle)", "Ad (leaderboard)", "Ad (mobile banner)", "Ad (half page)"},
            {"Square post", "Portrait post", "Story"},
        };
        // Each innermost pair is {width, height}, in the same group and item order as
        // expectedNames.
        int[][][] expectedSizes = {
            {{1080, 2400}, {1170, 2532}},
            {{512, 512}, {192, 192}},
            {{1500, 500}, {851, 315}, {2560, 1440}},
            {{300, 250}, {728, 90}, {320, 50}, {300, 600}},
            {{1080, 1080}, {1080, 1350}, {1080, 1920}},
        };
        for (int g = 0; g < 5; g++) {
            for (int i = 0; i < expectedCount[g]; i++) {
                check(PresetSizes.NAMES[g][i].equals(expectedNames[g][i]),
                        "v141-label-" + expectedGroups[g] + "-" + expectedNames[g][i]);
                // Width and height must both match, so a swapped pair fails. For example, "Ad
                // (leaderboard)" needs 728 at index 0 and 90 at index 1.
                check(PresetSizes.SIZES[g][i][0] == expectedSizes[g][i][0]
                        && PresetSizes.SIZES[g][i][1] == expectedSizes[g][i][1],
                        "v141-size-" + expectedNames[g][i] + "-" + expectedSizes[g][i][0]
                                + "x" + expectedSizes[g][i][1]);
            }
        }

        // no label contains "gray", and no label appears twice across the whole registry
        Set<String> seen = new HashSet<>();
        for (int g = 0; g < 5; g++) {
            // The text is lowercased first, so any casing of the word is caught.
            check(!PresetSizes.GROUPS[g].toLowerCase().contains("gray"), "v141-group-spelling-" + expectedGroups[g]);
            for (int i = 0; i < expectedCount[g]; i++) {
                String label = PresetSizes.NAMES[g][i];
                check(label.length() > 0, "v141-name-nonempty-" + g + "-" + i);
                // Set.add returns false when the label is already in the set, so a duplicate
                // anywhere across all groups fails here.
                check(seen.add(label), "v141-name-unique-" + label);
                check(!label.toLowerCase().contains("gray"), "v141-name-spelling-" + label);
            }
        }

        // every size is a positive raster, and within the limit for creating a blank canvas
        for (int g = 0; g < 5; g++)
            for (int i = 0; i < expectedCount[g]; i++) {
                int w = PresetSizes.SIZES[g][i][0], h = PresetSizes.SIZES[g][i][1];
                check(w > 0 && h > 0, "v141-positive-" + expectedNames[g][i]);
                // Both sides are widened to long before multiplying so the area cannot overflow
                // int. The largest expected preset is 2560x1440 = 3,686,400 cells.
                long cells = (long) w * (long) h;
                check(cells <= 7200000L, "v141-in-blank-range-" + expectedNames[g][i]);
            }

        // lookup correctness against the expected sizes listed above
        int[] story = PresetSizes.sizeFor("Story");
        check(story != null && story[0] == 1080 && story[1] == 1920, "v141-lookup-story");
        int[] leaderboard = PresetSizes.sizeFor("Ad (leaderboard)");
        check(leaderboard != null && leaderboard[0] == 728 && leaderboard[1] == 90, "v141-lookup-leaderboard");
        int[] iphone = PresetSizes.sizeFor("Phone screen (iPhone)");
        check(iphone != null && iphone[0] == 1170 && iphone[1] == 2532, "v141-lookup-iphone");
        // A name not in the registry must return null, not throw or fall back to some default
        // size.
        check(PresetSizes.sizeFor("No such preset") == null, "v141-lookup-unknown-null");

        System.out.println("TestV141 failures: " + failures);
        // The exit status is nonzero only when at least one check failed.
        if (failures > 0) System.exit(1);
    }
}
