/*
 * Holds one painting-surface record and converts it, with its nested brush recipe, to and from
 * JSON without a library. toJson and brushJson write keys in a fixed order, formatting floats
 * through num and strings through quote; listToJson joins objects into an array. Reading moves a
 * single Parser cursor through parseMaterial and parseBrush. These assign known keys in any order,
 * leave absent keys at their defaults and skip unknown keys with skipValue. fromJson returns null,
 * and listFromJson returns the entries read so far, whenever parsing throws.
 */
package com.symevel.app;

import java.util.ArrayList;
import java.util.List;

/**
 * A saved painting surface: a grain family and variation, a brush recipe, a colour and
 * metallic/finish settings. This file is pure data plus its JSON persistence.
 */
public final class Material {

    /** Display name. */
    public String name = "";
    /** Which grain family this surface uses. */
    public int grainFamily;
    /** Variation within that grain family. */
    public int grainVar;
    /** The brush recipe used with this surface. */
    public Brush brush = new Brush();
    /** RGB colour. */
    public final float[] color = new float[3];
    /** Metallic amount. */
    public float metallic;
    /** Finish style. */
    public int finish;
    /** Favorite flag. */
    public boolean favorite;

    /**
     * Leaves every field at its initializer: empty name, a fresh Brush, a black colour and zeros.
     * parseMaterial starts from this state.
     */
    public Material() {}

    public Material(String name, int grainFamily, int grainVar, Brush brush, float r, float g, float b,
                    float metallic, int finish) {
        // A null name is stored as the empty string.
        this.name = name == null ? "" : name;
        this.grainFamily = grainFamily;
        this.grainVar = grainVar;
        // A null brush is replaced by a new default Brush; otherwise brush.copy() is stored rather
        // than the argument itself.
        this.brush = brush == null ? new Brush() : brush.copy();
        color[0] = r; color[1] = g; color[2] = b;
        this.metallic = metallic;
        this.finish = finish;
    }

    /** Without an explicit finish: take it from the brush's finish, or 0 when there is no brush. */
    public Material(String name, int grainFamily, int grainVar, Brush brush, float r, float g, float b,
                    float metallic) {
        this(name, grainFamily, grainVar, brush, r, g, b, metallic, brush == null ? Finish.NONE : brush.finish);
    }

    public Material copy() {
        Material m = new Material(name, grainFamily, grainVar, brush, color[0], color[1], color[2],
                metallic, finish);
        // favorite is not a constructor parameter, so it is carried over separately. The brush
        // goes through the constructor and therefore through brush.copy().
        m.favorite = favorite;
        return m;
    }

    // ===== JSON (hand-rolled, dependency-free) =====

    /** One material object's JSON. Locale-safe numbers; the brush is a nested object. */
    public String toJson() {
        StringBuilder sb = new StringBuilder();
        // Each key written here matches a case in parseMaterial, so a round trip restores every
        // field. Floats pass through num, so NaN or infinity comes back as 0.
        sb.append("{\"name\":").append(quote(name));
        sb.append(",\"grainFamily\":").append(grainFamily);
        sb.append(",\"grainVar\":").append(grainVar);
        sb.append(",\"brush\":").append(brushJson(brush));
        sb.append(",\"color\":[").append(num(color[0])).append(',').append(num(color[1]))
            .append(',').append(num(color[2])).append(']');
        sb.append(",\"metallic\":").append(num(metallic));
        sb.append(",\"finish\":").append(finish);
        sb.append(",\"favorite\":").append(favorite);
        sb.append('}');
        return sb.toString();
    }

    /** The brush recipe as a JSON object. */
    static String brushJson(Brush b) {
        StringBuilder s = new StringBuilder();
        // A null name or category is written as "" so that Parser.string reads a string at this
        // key on the way back.
        s.append("{\"name\":").append(quote(b.name == null ? "" : b.name));
        s.append(",\"category\":").append(quote(b.category != null ? b.category : ""));
        s.append(",\"toolMode\":").append(b.toolMode);
        s.append(",\"size\":").append(num(b.size));
        s.append(",\"spacing\":").append(num(b.spacing));
        s.append(",\"opacity\":").append(num(b.opacity));
        s.append(",\"flow\":").append(num(b.flow));
        s.append(",\"bristles\":").append(b.bristles);
        s.append(",\"bristleStrength\":").append(num(b.bristleStrength));
        s.append(",\"edge\":").append(num(b.edge));
        s.append(",\"grainBite\":").append(num(b.grainBite));
        s.append(",\"impasto\":").append(num(b.impasto));
        s.append(",\"jitter\":").append(num(b.jitter));
        s.append(",\"roundness\":").append(num(b.roundness));
        s.append(",\"angle\":").append(num(b.angle));
        s.append(",\"pressureSize\":").append(num(b.pressureSize));
        s.append(",\"edgeDarken\":").append(num(b.edgeDarken));
        s.append(",\"pooling\":").append(num(b.pooling));
        s.append(",\"loading\":").append(num(b.loading));
        s.append(",\"metallic\":").append(num(b.metallic));
        s.append(",\"finish\":").append(b.finish);
        s.append('}');
        return s.toString();
    }

    public static String listToJson(List<Material> list) {
        StringBuilder sb = new StringBuilder();
        sb.append('[');
        for (int i = 0; i < list.size(); i++) {
            // Puts a comma before every entry except the first; an empty list yields "[]".
            if (i > 0) sb.append(',');
            sb.append(list.get(i).toJson());
        }
        sb.append(']');
        return sb.toString();
    }

    /** Parse one material object. Returns null if it isn't a parseable object. */
    public static Material fromJson(String json) {
        if (json == null) return null;
        try {
            Parser p = new Parser(json);
            p.skipWs();
            // Only the first non-blank character is checked, and text after the object's closing
            // brace is never read.
            if (p.peek() != '{') return null;
            Material m = parseMaterial(p);
            return (m != null && m.name != null) ? m : null;
        } catch (Exception e) {
            return null;
        }
    }

    /** Parse a JSON array of material objects. On a malformed entry, the entries parsed before it are returned. */
    public static List<Material> listFromJson(String json) {
        List<Material> out = new ArrayList<>();
        if (json == null) return out;
        try {
            Parser p = new Parser(json);
            p.skipWs();
            if (p.peek() != '[') return out;
            p.next(); // '['
            p.skipWs();
            // An empty array returns at once; otherwise the loop would try to parse ']' as an
            // object and throw.
            if (p.peek() == ']') return out;
            while (true) {
                p.skipWs();
                Material m = parseMaterial(p);
                if (m != null) out.add(m);
                p.skipWs();
                // After each object, ']' ends the list normally, and any other character besides
                // ',' also stops reading and returns what was gathered. For example, "[{...} x"
                // yields one material. With "[{...},]" the next parseMaterial meets ']' and
                // throws, and the catch still keeps the first entry.
                char c = p.next();
                if (c == ']') break;
                if (c != ',') break;
            }
        } catch (Exception e) {
            // leave whatever parsed so far
        }
        return out;
    }

    /** Parse one {@code {...}} material object. */
    static Material parseMaterial(Parser p) throws Exception {
        p.skipWs();
        // Consumes the opening brace. The loop below then reads "key": value pairs until the
        // matching '}'.
        if (p.next() != '{') throw new Exception("expected {");
        Material m = new Material();
        m.brush = new Brush(); // defaults first; recipe fields override (absent key -> default)
        while (true) {
            p.skipWs();
            // Ends on an empty object, and also on a '}' that follows a comma, so "{"name":"a",}"
            // is accepted.
            if (p.peek() == '}') { p.next(); break; }
            String key = p.string();
            p.skipWs();
            if (p.next() != ':') throw new Exception("expected :");
            p.skipWs();
            // A repeated key overwrites the earlier value. A repeated "brush" key parses into the
            // same Brush, so fields from both occurrences merge.
            switch (key) {
                case "name": m.name = p.string(); break;
                // The double-to-int cast truncates toward zero (2.9 becomes 2), and values beyond
                // int range saturate at Integer.MIN_VALUE or Integer.MAX_VALUE.
                case "grainFamily": m.grainFamily = (int) p.number(); break;
                case "grainVar": m.grainVar = (int) p.number(); break;
                case "metallic": m.metallic = (float) p.number(); break;
                case "finish": m.finish = (int) p.number(); break;
                // Needs the bare literal true or false; a quoted "true" makes bool throw.
                case "favorite": m.favorite = p.bool(); break;
                case "color": {
                    p.skipWs();
                    if (p.next() != '[') throw new Exception("expected [");
                    // The array must hold exactly three numbers. For [1,0] the second separator is
                    // ']' where ',' is required, so it throws. For [1,0,0,0] the third separator
                    // is ',' where ']' is required, so it also throws.
                    for (int i = 0; i < 3; i++) {
                        p.skipWs();
                        m.color[i] = (float) p.number();
                        p.skipWs();
                        char c = p.next();
                        if (i < 2) { if (c != ',') throw new Exception("expected ,"); }
                        else { if (c != ']') throw new Exception("expected ]"); }
                    }
                    break;
                }
                case "brush": parseBrush(p, m.brush); break;
                // Unknown keys are consumed whole, so extra fields in the text do not stop the
                // parse.
                default: p.skipValue(); break;
            }
            p.skipWs();
            char c = p.next();
            if (c == '}') break;
            // A missing separator aborts the whole object instead of skipping the rest of it.
            if (c != ',') throw new Exception("expected , or }");
        }
        return m;
    }

    /** Parse a nested brush recipe object into {@code out}. */
    static void parseBrush(Parser p, Brush out) throws Exception {
        p.skipWs();
        if (p.next() != '{') throw new Exception("expected {");
        // Uses the same key loop as parseMaterial, but writes into the given Brush in place. Keys
        // that are absent leave out's current values untouched.
        while (true) {
            p.skipWs();
            if (p.peek() == '}') { p.next(); break; }
            String key = p.string();
            p.skipWs();
            if (p.next() != ':') throw new Exception("expected :");
            p.skipWs();
            switch (key) {
                case "name": out.name = p.string(); break;
                case "category": out.category = p.string(); break;
                case "toolMode": out.toolMode = (int) p.number(); break;
                case "size": out.size = (float) p.number(); break;
                case "spacing": out.spacing = (float) p.number(); break;
                case "opacity": out.opacity = (float) p.number(); break;
                case "flow": out.flow = (float) p.number(); break;
                case "bristles": out.bristles = (int) p.number(); break;
                case "bristleStrength": out.bristleStrength = (float) p.number(); break;
                case "edge": out.edge = (float) p.number(); break;
                case "grainBite": out.grainBite = (float) p.number(); break;
                case "impasto": out.impasto = (float) p.number(); break;
                case "jitter": out.jitter = (float) p.number(); break;
                case "roundness": out.roundness = (float) p.number(); break;
                case "angle": out.angle = (float) p.number(); break;
                case "pressureSize": out.pressureSize = (float) p.number(); break;
                case "edgeDarken": out.edgeDarken = (float) p.number(); break;
                case "pooling": out.pooling = (float) p.number(); break;
                case "loading": out.loading = (float) p.number(); break;
                case "metallic": out.metallic = (float) p.number(); break;
                case "finish": out.finish = (int) p.number(); break;
                default: p.skipValue(); break;
            }
            p.skipWs();
            char c = p.next();
            if (c == '}') break;
            if (c != ',') throw new Exception("expected , or }");
        }
    }

    // ===== JSON helpers =====

    /** Locale-safe number (Float.toString always uses '.', unlike String.format in some locales). */
    static String num(float v) {
        // JSON has no form for NaN or infinity, so they are written as 0 to keep the output
        // parseable. Exponent forms such as 1.0E-5 from Float.toString are read back by
        // Parser.number.
        if (Float.isNaN(v) || Float.isInfinite(v)) return "0";
        return Float.toString(v);
    }

    static String quote(String s) {
        StringBuilder sb = new StringBuilder();
        sb.append('"');
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '"': sb.append("\\\""); break;
                case '\\': sb.append("\\\\"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\t': sb.append("\\t"); break;
                default:
                    if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
                    else sb.append(c);
            }
        }
        sb.append('"');
        return sb.toString();
    }

    /** A minimal, dependency-free JSON reader (strings, numbers, arrays, objects, booleans). */
    static final class Parser {
        final String s;
        /**
         * Cursor shared by every read method. Each method starts at pos and leaves it just after
         * what it consumed.
         */
        int pos;

        Parser(String s) { this.s = s; }

        void skipWs() {
            while (pos < s.length() && Character.isWhitespace(s.charAt(pos))) pos++;
        }

        /**
         * Returning char 0 past the end lets callers fail on a mismatched character instead of an
         * index exception.
         */
        char peek() { return pos < s.length() ? s.charAt(pos) : 0; }

        char next() { return pos < s.length() ? s.charAt(pos++) : 0; }

        String string() throws Exception {
            // The cursor must sit on the opening quote; the loop below stops at the first
            // unescaped closing quote.
            if (next() != '"') throw new Exception("expected string");
            StringBuilder sb = new StringBuilder();
            while (pos < s.length()) {
                char c = next();
                if (c == '"') return sb.toString();
                if (c == '\\') {
                    char e = next();
                    switch (e) {
                        case '"': sb.append('"'); break;
                        case '\\': sb.append('\\'); break;
                        case '/': sb.append('/'); break;
                        case 'n': sb.append('\n'); break;
                        case 'r': sb.append('\r'); break;
                        case 't': sb.append('\t'); break;
                        case 'b': sb.append('\b'); break;
                        case 'f': sb.append('\f'); break;
                        case 'u':
                            if (pos + 4 > s.length()) throw new Exception("bad unicode escape");
                            sb.append((char) Integer.parseInt(s.substring(pos, pos + 4), 16));
                            pos += 4;
                            break;
                        default: throw new Exception("bad escape");
                    }
                } else {
                    sb.append(c);
                }
            }
            // Reached when the input ends before a closing quote.
            throw new Exception("unterminated string");
        }

        double number() throws Exception {
            int start = pos;
            while (pos < s.length()) {
                char c = s.charAt(pos);
                // Collects a run of number-like characters without checking their order and leaves
                // validation to Double.parseDouble. For example, "-3.5e2" gives -350.0, while
                // "1-2" is collected and then rejected with NumberFormatException.
                if ((c >= '0' && c <= '9') || c == '-' || c == '+' || c == '.' || c == 'e' || c == 'E') pos++;
                else break;
            }
            if (pos == start) throw new Exception("expected number");
            return Double.parseDouble(s.substring(start, pos));
        }

        boolean bool() throws Exception {
            // Matches only a prefix at pos, so "trueish" consumes "true" and leaves "ish" for the
            // caller's separator check to reject.
            if (s.startsWith("true", pos)) { pos += 4; return true; }
            if (s.startsWith("false", pos)) { pos += 5; return false; }
            throw new Exception("expected boolean");
        }

        /** Consume and discard one value of any type (for unknown keys). */
        void skipValue() throws Exception {
            skipWs();
            char c = peek();
            // Every branch leaves pos just past the skipped value, ready for the caller's ',' or
            // '}' check.
            if (c == '"') { string(); }
            else if (c == '{') {
                next(); // '{'
                int depth = 1;
                while (depth > 0 && pos < s.length()) {
                    char ch = next();
                    // Steps back onto the quote so that string() consumes the whole string. This
                    // keeps braces inside quoted text from changing depth.
                    if (ch == '"') { pos--; string(); }
                    else if (ch == '{') depth++;
                    else if (ch == '}') depth--;
                }
            } else if (c == '[') {
                next(); // '['
                int depth = 1;
                // Only square brackets are counted here; braces nested in the array are balanced
                // and need no tracking. Input that ends early stops the loop without an error.
                while (depth > 0 && pos < s.length()) {
                    char ch = next();
                    if (ch == '"') { pos--; string(); }
                    else if (ch == '[') depth++;
                    else if (ch == ']') depth--;
                }
            } else if (c == 't' || c == 'f') { bool(); }
            else { number(); }
        }
    }
}
