/*
 * Converts JSON text to plain Java values and back using org.json. parse reads one value with
 * JSONTokener and hands it to plain, which turns objects into insertion-ordered LinkedHashMaps,
 * arrays into ArrayLists and JSONObject.NULL into null. JSONException is rethrown as
 * IllegalArgumentException. str and integer read single fields and fall back to a default when the
 * map, key or type is missing. obj builds ordered maps from alternating arguments, and write
 * serializes any such value through JSONObject.wrap.
 */
package com.brivoza.watch;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * JSON 读写：解析和输出交给 Android 自带的 org.json。
 * 对象变成按键顺序的 Map，数组变成 List；格式错误抛 IllegalArgumentException。
 */
public final class Json {
    private Json() {}

    public static Object parse(String text) {
        try {
            // A top-level scalar such as 42 or "x" is accepted too, so callers may get back a
            // non-Map; parseObject is the variant that insists on an object.
            return plain(new JSONTokener(text).nextValue());
        } catch (JSONException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    public static Map<String, Object> parseObject(String text) {
        // asMap yields null for any non-Map result (a JSON array, number, string or null), and
        // that null becomes the exception below.
        Map<String, Object> map = asMap(parse(text));
        if (map == null) throw new IllegalArgumentException("不是 JSON 对象");
        return map;
    }

    @SuppressWarnings("unchecked")
    public static Map<String, Object> asMap(Object value) {
        return value instanceof Map ? (Map<String, Object>) value : null;
    }

    public static String str(Map<String, Object> map, String key, String def) {
        Object value = map == null ? null : map.get(key);
        // Non-string values go through String.valueOf, so a stored number 8765 comes back as
        // "8765"; only a missing key or JSON null yields def.
        return value == null ? def : String.valueOf(value);
    }

    public static int integer(Map<String, Object> map, String key, int def) {
        Object value = map == null ? null : map.get(key);
        // Any Number is narrowed with intValue, so 3.9 gives 3; a numeric string such as "8765" is
        // not a Number and yields def.
        return value instanceof Number ? ((Number) value).intValue() : def;
    }

    public static Map<String, Object> obj(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        // Pairs are taken only while a full pair remains, so obj("a", 1, "b") gives {a=1}; a
        // repeated key keeps its first position but takes the later value.
        for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
            map.put(String.valueOf(keysAndValues[i]), keysAndValues[i + 1]);
        }
        return map;
    }

    public static String write(Object value) {
        Object wrapped = JSONObject.wrap(value);
        // wrap returns a bare String unchanged, so it is quoted here; Maps and Lists come back as
        // JSONObject or JSONArray, whose toString is already JSON.
        return wrapped instanceof String ? JSONObject.quote((String) wrapped) : String.valueOf(wrapped);
    }

    /** org.json 的值转成 Map / List / 基本值，JSONObject.NULL 变成 null。 */
    private static Object plain(Object value) throws JSONException {
        if (value instanceof JSONObject) {
            JSONObject o = (JSONObject) value;
            Map<String, Object> map = new LinkedHashMap<>();
            for (Iterator<String> keys = o.keys(); keys.hasNext(); ) {
                String key = keys.next();
                // Each value is converted recursively, so objects nested inside arrays also become
                // Maps.
                map.put(key, plain(o.get(key)));
            }
            return map;
        }
        if (value instanceof JSONArray) {
            JSONArray a = (JSONArray) value;
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < a.length(); i++) list.add(plain(a.get(i)));
            return list;
        }
        return value == JSONObject.NULL ? null : value;
    }
}
