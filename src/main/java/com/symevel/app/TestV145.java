/*
 * Checks the bundled font tables in Typography against fixed expectations: the exact ten display
 * names and resource ids in order, an "SIL OFL" licence for each entry, the absence of a list of
 * excluded fonts, and the fallback for out-of-range indices. Every assertion goes through check,
 * which prints PASS or FAIL and counts failures. main prints a one-line summary and exits with
 * status 1 on any failure.
 */
package com.symevel.app;

/**
 * Headless tests for the bundled font list and its licences.
 */
public class TestV145 {
    static int failures = 0;
    static void check(boolean ok, String name) {
        System.out.println((ok ? "PASS " : "FAIL ") + name);
        if (!ok) failures++;
    }
    static boolean noGray(String s) { return s != null && !s.toLowerCase().contains("gray"); }

    public static void main(String[] args) {
        // expectedNames and expectedRes run parallel to the Typography arrays: index i must match
        // exactly, so reordering the font list breaks these checks.
        String[] expectedNames = {
            "Abril Fatface","Dynalight","Gerhaus","Poppins","Playfair Display",
            "Quicksand","Space Grotesk","Libre Baskerville","Cinzel","IBM Plex Mono"
        };
        String[] expectedRes = {
            "abril_fatface","dynalight","gerhaus","poppins","playfair_display",
            "quicksand","space_grotesk","libre_baskerville","cinzel","ibm_plex_mono"
        };
        String[] blockedNames = {
            "Champignon","Coco","Lofty Goals","Neues Bauen","Newtown","Oregon LDO","Steiner"
        };
        // Resource ids are checked on their own because some are not just the lowercased name,
        // such as "coco_regular" for "Coco".
        String[] blockedRes = {
            "champignon","coco_regular","lofty_goals","neues_bauen","newtown","oregon_ldo","steiner_light"
        };

        // --- 1. Count and array lengths ---
        check(Typography.FONT_NAMES.length == 10, "v145-font-count-10");
        check(Typography.FONT_RES.length == 10, "v145-font-res-count-10");
        check(Typography.FONT_LICENSES.length == 10, "v145-license-count-10");

        // --- 2. Exact names and resource ids, order matters ---
        java.util.Set<String> fonts = new java.util.HashSet<String>();
        for (int i = 0; i < 10; i++) {
            check(Typography.FONT_NAMES[i].equals(expectedNames[i]), "v145-font-name-" + i);
            check(Typography.FONT_RES[i].equals(expectedRes[i]), "v145-font-res-" + i);
            check(Typography.FONT_LICENSES[i].equals("SIL OFL"), "v145-font-license-ofl-" + i);
            check(fonts.add(Typography.FONT_NAMES[i]), "v145-font-unique-" + i);
            check(noGray(Typography.FONT_NAMES[i]), "v145-font-spelling-" + i);
            check(Typography.fontName(i).equals(expectedNames[i]), "v145-font-lookup-" + i);
            check(Typography.fontRes(i).equals(expectedRes[i]), "v145-font-res-lookup-" + i);
        }

        // --- 3. Blocked names must not appear in FONT_NAMES or FONT_RES ---
        for (String blocked : blockedNames) {
            boolean found = false;
            // The scan does not stop at a match; found only records whether any entry equals the
            // excluded value.
            for (String n : Typography.FONT_NAMES) if (n.equals(blocked)) found = true;
            // Spaces become hyphens so each printed test label stays a single token.
            check(!found, "v145-blocked-name-absent-" + blocked.replace(' ', '-'));
        }
        for (String blocked : blockedRes) {
            boolean found = false;
            for (String r : Typography.FONT_RES) if (r.equals(blocked)) found = true;
            check(!found, "v145-blocked-res-absent-" + blocked);
        }

        // --- 4. No font name is "Great Vibes" or "Caveat" ---
        for (String n : Typography.FONT_NAMES)
            check(!n.equals("Great Vibes") && !n.equals("Caveat"), "v145-no-script-" + n.replace(' ', '-'));

        // --- 5. fontName clamps ---
        check(Typography.fontName(-1).equals("Abril Fatface"), "v145-font-low-oob");
        check(Typography.fontName(99).equals("Abril Fatface"), "v145-font-high-oob");

        // --- 6. Abril Fatface is first (=== 0), IBM Plex Mono is last (=== 9) ---
        check(Typography.FONT_NAMES[0].equals("Abril Fatface"), "v145-abril-first");
        check(Typography.FONT_NAMES[9].equals("IBM Plex Mono"), "v145-ibm-last");

        System.out.println(failures == 0 ? "ALL TESTS PASSED" :
                           (failures + " FAILURES"));
        if (failures > 0) System.exit(1);
    }
}
