/*
 * Stores an edit recipe as a name, a favorite flag and an ordered list of EditStack steps, and
 * converts it to and from JSON. The constructor, copy and toStack duplicate steps with Step.copy
 * instead of sharing the step objects given in or handed out. Parsing reads the outer object with
 * Material.Parser and passes the raw text of the steps array to EditStack.stepsFromJson.
 */
package com.symevel.app;

import java.util.ArrayList;
import java.util.List;

/**
 * A saved edit recipe: a named, ordered chain of edit steps with no source and no canvas size,
 * replayable on any drawing.
 */
public final class Recipe {
    public String name = "";
    public boolean favorite;
    public final List<EditStack.Step> steps = new ArrayList<>();

    public Recipe() {}

    public Recipe(String name, List<EditStack.Step> steps) {
        this.name = name == null ? "" : name;
        // A null list gives an empty recipe; a null name becomes the empty string.
        if (steps != null) for (EditStack.Step s : steps) this.steps.add(s.copy());
    }

    public Recipe copy() {
        // The constructor already copies each step; favorite is not a constructor argument, so it
        // is set afterwards.
        Recipe r = new Recipe(name, steps);
        r.favorite = favorite;
        return r;
    }

    /** A fresh Stack carrying copies of this recipe's steps. */
    public EditStack.Stack toStack() {
        EditStack.Stack s = new EditStack.Stack();
        for (EditStack.Step st : steps) s.steps.add(st.copy());
        return s;
    }

    // -------- persistence --------

    public String toJson() {
        StringBuilder sb = new StringBuilder();
        // The name is escaped through Material.quote, and favorite is written as a bare true or
        // false.
        sb.append("{\"name\":").append(Material.quote(name));
        sb.append(",\"favorite\":").append(favorite);
        sb.append(",\"steps\":").append(EditStack.stepsToJson(steps));
        return sb.append('}').toString();
    }

    public static String listToJson(List<Recipe> recipes) {
        StringBuilder sb = new StringBuilder();
        sb.append('[');
        for (int i = 0; i < recipes.size(); i++) {
            if (i > 0) sb.append(',');
            sb.append(recipes.get(i).toJson());
        }
        return sb.append(']').toString();
    }

    /** Malformed input yields null, never a half-parsed recipe. */
    public static Recipe fromJson(String json) {
        if (json == null) return null;
        try {
            Material.Parser p = new Material.Parser(json);
            p.skipWs();
            // Input that does not start with an object yields null; anything parseRecipe throws is
            // caught below and also yields null.
            if (p.peek() != '{') return null;
            return parseRecipe(p);
        } catch (Exception e) {
            return null;
        }
    }

    /** Non-array input yields an empty list; a malformed array yields the recipes parsed before the error. */
    public static List<Recipe> listFromJson(String json) {
        List<Recipe> out = new ArrayList<>();
        if (json == null) return out;
        try {
            Material.Parser p = new Material.Parser(json);
            p.skipWs();
            if (p.peek() != '[') return out;
            // Consumes the opening bracket so the loop starts at the first element.
            p.next();
            p.skipWs();
            if (p.peek() == ']') return out;
            while (true) {
                p.skipWs();
                // parseRecipe returns null for a recipe with no name; it is skipped and the loop
                // goes on to the next element.
                Recipe r = parseRecipe(p);
                if (r != null) out.add(r);
                p.skipWs();
                char ch = p.next();
                if (ch == ']') break;
                // Any separator other than a comma ends the loop and keeps the recipes parsed so
                // far.
                if (ch != ',') break;
            }
        } catch (Exception ignored) {
            // Malformed tail — keep whatever parsed cleanly so far.
        }
        return out;
    }

    static Recipe parseRecipe(Material.Parser p) throws Exception {
        p.skipWs();
        if (p.next() != '{') throw new Exception("expected {");
        Recipe r = new Recipe();
        while (true) {
            p.skipWs();
            if (p.peek() == '}') { p.next(); break; }
            String key = p.string();
            p.skipWs();
            if (p.next() != ':') throw new Exception("expected :");
            p.skipWs();
            switch (key) {
                case "name": r.name = p.string(); break;
                case "favorite": r.favorite = p.bool(); break;
                case "steps": {
                    // Capture the verbatim JSON array (bracket-counted, string-aware), then hand it
                    // to EditStack's parser.
                    int a = p.pos;
                    int depth = 0;
                    boolean inStr = false;
                    while (p.pos < p.s.length()) {
                        char ch = p.s.charAt(p.pos++);
                        if (inStr) {
                            if (ch == '\\') { if (p.pos < p.s.length()) p.pos++; }
                            else if (ch == '"') inStr = false;
                        } else if (ch == '"') inStr = true;
                        else if (ch == '[') depth++;
                        else if (ch == ']') { if (--depth == 0) break; }
                    }
                    // p.pos now sits just past the closing bracket, so raw holds the whole array
                    // and parsing continues after it.
                    String raw = p.s.substring(a, p.pos);
                    r.steps.addAll(EditStack.stepsFromJson(raw));
                    break;
                }
                // Unknown keys are skipped, so extra fields do not make the parse fail.
                default: p.skipValue(); break;
            }
            p.skipWs();
            char ch = p.next();
            if (ch == '}') break;
            // A missing separator throws; fromJson then returns null, and listFromJson keeps the
            // recipes parsed before this one.
            if (ch != ',') throw new Exception("expected , or }");
        }
        // Recipes without a name are dropped.
        if (r.name == null || r.name.isEmpty()) return null;
        return r;
    }
}
