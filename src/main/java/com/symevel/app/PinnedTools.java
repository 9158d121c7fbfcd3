package com.symevel.app;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

/**
 * Pinned-palette helpers. Keys are prefixed "kind:payload" ("surface:2:1", "action:Lighting").
 * Order = recency: most recently pinned first.
 */
public final class PinnedTools {
    public static final int MAX_PINS = 6;

    private PinnedTools() {}

    public static String keyBrush(String b) { return "brush:" + b; }
    public static String keyMaterial(String id) { return "material:" + id; }
    public static String keySurface(int family, int variation) {
        return "surface:" + family + ":" + variation;
    }
    public static String keyAction(String cmd) { return "action:" + cmd; }

    public static String kind(String key) {
        if (key == null) return "";
        int i = key.indexOf(':');
        // i > 0 means a key that starts with ':' has no kind.
        return i > 0 ? key.substring(0, i) : "";
    }

    public static String payload(String key) {
        if (key == null) return "";
        int i = key.indexOf(':');
        // Everything after the first colon is kept. A surface payload such as "2:1" still holds
        // its own colon.
        return (i < 0 || i + 1 >= key.length()) ? "" : key.substring(i + 1);
    }

    /** -1 if the key is not a well-formed surface key. */
    public static int surfaceFamily(String key) {
        try {
            String[] p = payload(key).split(":");
            // "surface:2:1" has payload "2:1" and family 2. The kind is not checked, so any key
            // with a two-part numeric payload parses.
            return p.length == 2 ? Integer.parseInt(p[0]) : -1;
        } catch (NumberFormatException e) { return -1; }
    }

    public static int surfaceVariation(String key) {
        try {
            String[] p = payload(key).split(":");
            return p.length == 2 ? Integer.parseInt(p[1]) : -1;
        } catch (NumberFormatException e) { return -1; }
    }

    /** Toggles a key. Returns true if pinned after the call, false if unpinned (or refused at
     *  MAX_PINS). New pins land at the front (recency order). Mutates the given list. */
    public static boolean togglePin(List<String> pins, String key) {
        if (key == null || key.isEmpty()) return false;
        // If the key is already pinned, it is unpinned and the call returns false.
        if (pins.remove(key)) return false;
        // A full list refuses the new pin. The oldest pin is not evicted.
        if (pins.size() >= MAX_PINS) return false;
        pins.add(0, key);
        return true;
    }

    /** Returns a new list of the keys the predicate accepts, preserving order. */
    public static List<String> pruneStale(List<String> pins, Predicate<String> valid) {
        List<String> out = new ArrayList<>();
        for (String k : pins) if (valid.test(k)) out.add(k);
        return out;
    }
}
