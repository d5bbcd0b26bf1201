package cz.dorvezo.ali;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/** A JSON value: null, string, number, boolean, {@link Dict} or {@link Array}. */
public class Json {

    private final Object mValue;

    /** Creates the JSON null value. */
    public Json() {
        this(null);
    }

    private Json(Object value) {
        mValue = value;
    }

    /** @throws IllegalArgumentException when the text is not one well-formed JSON value */
    public static Json parse(String text) {
        Parser parser = new Parser(text);
        Json value = parser.value();
        parser.skipSpace();
        if (parser.mPos < text.length()) throw parser.error("trailing characters");
        return value;
    }

    /** @return the string, or the text of a number or boolean; null for JSON null */
    public String asString() {
        return mValue == null ? null : mValue.toString();
    }

    public Dict asDict() {
        return (Dict) this;
    }

    public Array asArray() {
        return (Array) this;
    }

    @Override
    public String toString() {
        return toString(false);
    }

    /** @param pretty indent nested values on new lines */
    public String toString(boolean pretty) {
        StringBuilder out = new StringBuilder();
        write(out, pretty ? "\n" : null);
        return out.toString();
    }

    void write(StringBuilder out, String indent) {
        if (mValue instanceof String) quote(out, (String) mValue);
        else out.append(mValue);
    }

    private static void quote(StringBuilder out, String s) {
        out.append('"');
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '"': out.append("\\\""); break;
                case '\\': out.append("\\\\"); break;
                case '\n': out.append("\\n"); break;
                case '\r': out.append("\\r"); break;
                case '\t': out.append("\\t"); break;
                default:
                    if (c < 0x20 || c == '\u2028' || c == '\u2029') out.append(String.format("\\u%04x", (int) c));
                    else out.append(c);
            }
        }
        out.append('"');
    }

    private static void writeItems(StringBuilder out, String indent, char open, char close, Iterable<Map.Entry<String, Json>> items) {
        String inner = indent == null ? null : indent + "  ";
        out.append(open);
        boolean first = true;
        for (Map.Entry<String, Json> item : items) {
            if (!first) out.append(',');
            first = false;
            if (inner != null) out.append(inner);
            if (item.getKey() != null) {
                quote(out, item.getKey());
                out.append(inner != null ? ": " : ":");
            }
            item.getValue().write(out, inner);
        }
        if (indent != null && !first) out.append(indent);
        out.append(close);
    }

    /** A JSON object; keys keep their insertion order. */
    public static class Dict extends Json {

        private final Map<String, Json> mItems = new LinkedHashMap<>();

        public Dict() {
        }

        public void put(String key, String value) {
            put(key, new Json(value));
        }

        public void put(String key, boolean value) {
            put(key, new Json(value));
        }

        public void put(String key, Json value) {
            mItems.put(key, value == null ? new Json() : value);
        }

        public boolean containsKey(String key) {
            return mItems.containsKey(key);
        }

        /** @return the value, or null when the key is absent */
        public Json get(String key) {
            return mItems.get(key);
        }

        /** @return the number under the key as int; empty when absent or not a number */
        public Optional<Integer> getInt(String key) {
            Json value = mItems.get(key);
            return value != null && value.mValue instanceof Number ? Optional.of(((Number) value.mValue).intValue()) : Optional.empty();
        }

        @Override
        void write(StringBuilder out, String indent) {
            writeItems(out, indent, '{', '}', mItems.entrySet());
        }
    }

    /** A JSON array. */
    public static class Array extends Json implements Iterable<Json> {

        private final List<Json> mItems = new ArrayList<>();

        public Array() {
        }

        public void add(Json value) {
            mItems.add(value == null ? new Json() : value);
        }

        @Override
        public Iterator<Json> iterator() {
            return mItems.iterator();
        }

        @Override
        void write(StringBuilder out, String indent) {
            List<Map.Entry<String, Json>> items = new ArrayList<>();
            for (Json item : mItems) items.add(new java.util.AbstractMap.SimpleEntry<>(null, item));
            writeItems(out, indent, '[', ']', items);
        }
    }

    /** Strict RFC 8259 reader. */
    private static class Parser {
        private final String mText;
        private int mPos;

        Parser(String text) {
            mText = text;
        }

        IllegalArgumentException error(String what) {
            return new IllegalArgumentException("Bad JSON at " + mPos + ": " + what);
        }

        void skipSpace() {
            while (mPos < mText.length() && " \t\r\n".indexOf(mText.charAt(mPos)) >= 0) mPos++;
        }

        boolean take(char c) {
            skipSpace();
            if (mPos < mText.length() && mText.charAt(mPos) == c) {
                mPos++;
                return true;
            }
            return false;
        }

        void expect(char c) {
            if (!take(c)) throw error("expected '" + c + "'");
        }

        Json value() {
            skipSpace();
            if (mPos >= mText.length()) throw error("unexpected end");
            char c = mText.charAt(mPos);
            if (c == '{') {
                mPos++;
                Dict dict = new Dict();
                if (take('}')) return dict;
                do {
                    skipSpace();
                    if (mPos >= mText.length() || mText.charAt(mPos) != '"') throw error("expected a key");
                    String key = string();
                    expect(':');
                    dict.put(key, value());
                } while (take(','));
                expect('}');
                return dict;
            }
            if (c == '[') {
                mPos++;
                Array array = new Array();
                if (take(']')) return array;
                do array.add(value()); while (take(','));
                expect(']');
                return array;
            }
            if (c == '"') return new Json(string());
            if (mText.startsWith("true", mPos)) return literal(4, true);
            if (mText.startsWith("false", mPos)) return literal(5, false);
            if (mText.startsWith("null", mPos)) return literal(4, null);
            return number();
        }

        private Json literal(int length, Boolean value) {
            mPos += length;
            return new Json(value);
        }

        private Json number() {
            java.util.regex.Matcher m = java.util.regex.Pattern.compile("-?(0|[1-9]\\d*)(\\.\\d+)?([eE][+-]?\\d+)?")
                    .matcher(mText).region(mPos, mText.length());
            if (!m.lookingAt()) throw error("unexpected character");
            mPos = m.end();
            String n = m.group();
            if (m.group(2) == null && m.group(3) == null) {
                try {
                    return new Json(Long.parseLong(n));
                } catch (NumberFormatException ignored) {
                    // too long for a long
                }
            }
            return new Json(Double.parseDouble(n));
        }

        private String string() {
            StringBuilder out = new StringBuilder();
            mPos++;
            while (true) {
                if (mPos >= mText.length()) throw error("unterminated string");
                char c = mText.charAt(mPos++);
                if (c == '"') return out.toString();
                if (c < 0x20) throw error("control character in string");
                if (c != '\\') {
                    out.append(c);
                    continue;
                }
                if (mPos >= mText.length()) throw error("unterminated string");
                char e = mText.charAt(mPos++);
                int simple = "\"\\/bfnrt".indexOf(e);
                if (simple >= 0) {
                    out.append("\"\\/\b\f\n\r\t".charAt(simple));
                } else if (e == 'u' && mPos + 4 <= mText.length()) {
                    try {
                        out.append((char) Integer.parseInt(mText.substring(mPos, mPos + 4), 16));
                    } catch (NumberFormatException ex) {
                        throw error("bad \\u escape");
                    }
                    mPos += 4;
                } else {
                    throw error("bad escape");
                }
            }
        }
    }
}
