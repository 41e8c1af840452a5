/*
 * Persists this watch's identity, its last endpoint and a list of saved devices in the app's
 * private SharedPreferences file. The id and name are created on first read and written back, so
 * later calls return the same value. Saved devices live as one JSON list of maps under a single
 * key, and every change reads the whole list, rebuilds it and writes it back.
 */
package com.brivoza.watch;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class DeviceStore {
    private static final String PREFS = "brivoza";
    private static final String KEY_DEVICE_ID = "device_id";
    private static final String KEY_DEVICE_NAME = "device_name";
    private static final String KEY_LAST_HOST = "last_host";
    private static final String KEY_LAST_PORT = "last_port";
    private static final String KEY_DEVICES = "devices";

    private final SharedPreferences prefs;

    public DeviceStore(Context context) {
        this.prefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public String deviceId() {
        String value = prefs.getString(KEY_DEVICE_ID, "");
        if (value == null || value.isEmpty()) {
            // 'watch-' plus the first 16 hex digits of a random UUID with dashes removed, stored
            // so later calls reuse it.
            value = "watch-" + UUID.randomUUID().toString().replace("-", "").substring(0, 16);
            prefs.edit().putString(KEY_DEVICE_ID, value).apply();
        }
        return value;
    }

    public String deviceName() {
        String value = prefs.getString(KEY_DEVICE_NAME, "");
        if (value == null || value.isEmpty()) {
            // Falls back to a fixed name when the model is missing or blank, and stores the result
            // like the id.
            value = Build.MODEL == null || Build.MODEL.trim().isEmpty() ? "手表" : Build.MODEL;
            prefs.edit().putString(KEY_DEVICE_NAME, value).apply();
        }
        return value;
    }

    public void setDeviceName(String name) {
        // Null resets to the default; a name that trims to empty makes deviceName pick the model
        // again.
        prefs.edit().putString(KEY_DEVICE_NAME, name == null ? "手表" : name.trim()).apply();
    }

    public String lastHost() {
        return prefs.getString(KEY_LAST_HOST, "");
    }

    public int lastPort() {
        return prefs.getInt(KEY_LAST_PORT, 8765);
    }

    public void setLastEndpoint(String host, int port) {
        prefs.edit().putString(KEY_LAST_HOST, host).putInt(KEY_LAST_PORT, port).apply();
    }

    public List<Map<String, Object>> devices() {
        return readDevices();
    }

    private List<Map<String, Object>> readDevices() {
        String text = prefs.getString(KEY_DEVICES, "");
        // Missing or unparsable text, or a non-list root, yields an empty list instead of an
        // error; items Json.asMap does not turn into a map are dropped.
        if (text == null || text.isEmpty()) return new ArrayList<>();
        try {
            Object value = Json.parse(text);
            if (!(value instanceof List)) return new ArrayList<>();
            List<Map<String, Object>> devices = new ArrayList<>();
            for (Object item : (List<?>) value) {
                Map<String, Object> map = Json.asMap(item);
                if (map != null) devices.add(map);
            }
            return devices;
        } catch (RuntimeException ignored) {
            return new ArrayList<>();
        }
    }

    private void writeDevices(List<Map<String, Object>> devices) {
        prefs.edit().putString(KEY_DEVICES, Json.write(devices)).apply();
    }

    public void saveDevice(String key, String label, String host, int port, String token) {
        List<Map<String, Object>> devices = readDevices();
        List<Map<String, Object>> next = new ArrayList<>();
        for (Map<String, Object> item : devices) {
            // Dropping any entry with the same key first makes a re-save move the device to the
            // front rather than duplicate it.
            if (!key.equals(Json.str(item, "key", ""))) next.add(item);
        }
        next.add(0, Json.obj(
                "key", key,
                "label", label,
                "host", host,
                "port", port,
                "token", token,
                "savedAt", System.currentTimeMillis()));
        // Keep only the 12 most recently saved devices
        while (next.size() > 12) next.remove(next.size() - 1);
        writeDevices(next);
    }

    public void removeDevice(String key) {
        List<Map<String, Object>> devices = readDevices();
        List<Map<String, Object>> next = new ArrayList<>();
        for (Map<String, Object> item : devices) {
            // Entries without a key compare as empty, so they survive unless an empty key is
            // passed.
            if (!key.equals(Json.str(item, "key", ""))) next.add(item);
        }
        writeDevices(next);
    }

    public static String deviceKey(String host, int port, String token) {
        // e.g. host "hub", port 8765, token "abc" give "hub:8765:abc".
        return host + ":" + port + ":" + token;
    }
}
