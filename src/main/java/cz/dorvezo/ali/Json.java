package cz.dorvezo.ali;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.util.Iterator;
import java.util.Optional;
import java.util.stream.IntStream;

/** A JSON value (null, string, number, boolean, {@link Dict} or {@link Array}) over the platform's org.json. */
public class Json {

    /** A String, Number, Boolean, {@link JSONObject#NULL}, JSONObject or JSONArray. */
    final Object mValue;

    /** Creates the JSON null value. */
    public Json() {
        this(null);
    }

    Json(Object value) {
        // Java null is stored as JSONObject.NULL, so mValue is never null. For example, put(key,
        // (String) null) keeps the key with a JSON null value instead of removing it.
        mValue = value == null ? JSONObject.NULL : value;
    }

    /** @throws IllegalArgumentException when the text is not one JSON value */
    public static Json parse(String text) {
        try {
            JSONTokener tokener = new JSONTokener(text);
            Json value = wrap(tokener.nextValue());
            // nextClean returns 0 only at the end of input, so "1 2" is rejected rather than read
            // as 1. Empty text already fails in nextValue.
            if (tokener.nextClean() != 0) throw tokener.syntaxError("trailing characters");
            return value;
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static Json wrap(Object value) {
        if (value instanceof JSONObject) return new Dict((JSONObject) value);
        if (value instanceof JSONArray) return new Array((JSONArray) value);
        // Java null only comes from opt on an absent key. JSON null arrives as JSONObject.NULL and
        // is wrapped like any other value.
        return value == null ? null : new Json(value);
    }

    /** @return the string, or the text of a number or boolean; null for JSON null */
    public String asString() {
        return mValue == JSONObject.NULL ? null : mValue.toString();
    }

    public Dict asDict() {
        // Throws ClassCastException when this value is not an object; asArray does the same for
        // non-arrays.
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
        try {
            // Pretty output indents each nesting level by two spaces.
            if (mValue instanceof JSONObject) return pretty ? ((JSONObject) mValue).toString(2) : mValue.toString();
            if (mValue instanceof JSONArray) return pretty ? ((JSONArray) mValue).toString(2) : mValue.toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        // Strings are quoted and escaped; numbers, booleans and null print bare, e.g. true or
        // null.
        return mValue instanceof String ? JSONObject.quote((String) mValue) : mValue.toString();
    }

    /** A JSON object; keys keep their insertion order. */
    public static class Dict extends Json {

        public Dict() {
            this(new JSONObject());
        }

        private Dict(JSONObject object) {
            super(object);
        }

        public void put(String key, String value) {
            put(key, new Json(value));
        }

        public void put(String key, boolean value) {
            put(key, new Json(value));
        }

        public void put(String key, Json value) {
            try {
                object().put(key, value.mValue);
            } catch (JSONException e) {
                throw new IllegalArgumentException(e);
            }
        }

        public boolean containsKey(String key) {
            return object().has(key);
        }

        /** @return the value, or null when the key is absent */
        public Json get(String key) {
            return wrap(object().opt(key));
        }

        /** @return the number under the key as int; empty when absent or not a number */
        public Optional<Integer> getInt(String key) {
            Object value = object().opt(key);
            // Only stored numbers count, so a string "5" gives empty. intValue drops fractions, so
            // 2.7 gives 2.
            return value instanceof Number ? Optional.of(((Number) value).intValue()) : Optional.empty();
        }

        private JSONObject object() {
            return (JSONObject) mValue;
        }
    }

    /** A JSON array. */
    public static class Array extends Json implements Iterable<Json> {

        public Array() {
            this(new JSONArray());
        }

        private Array(JSONArray array) {
            super(array);
        }

        public void add(Json value) {
            array().put(value.mValue);
        }

        @Override
        public Iterator<Json> iterator() {
            // The length is read when iteration starts, so elements added afterwards are not
            // visited.
            return IntStream.range(0, array().length()).mapToObj(i -> wrap(array().opt(i))).iterator();
        }

        private JSONArray array() {
            return (JSONArray) mValue;
        }
    }
}
