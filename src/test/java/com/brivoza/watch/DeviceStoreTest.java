/*
 * Exercises DeviceStore on Robolectric's shared preferences. Saved PCs must come back newest
 * first, with a repeated key moved to the front, and only twelve kept. Unreadable stored text must
 * read as an empty list. The generated ID must persist, the name must trim and fall back to the
 * model, and the last endpoint must have defaults.
 */
package com.brivoza.watch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class DeviceStoreTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final DeviceStore store = new DeviceStore(context);

    /**
     * Lists each saved entry's "key" field in stored order, null where an entry has none.
     */
    private List<String> keys() {
        List<String> keys = new ArrayList<>();
        for (Map<String, Object> d : store.devices()) keys.add(Json.str(d, "key", null));
        return keys;
    }

    @Test
    public void savedPcsAreNewestFirstWithoutDuplicates() {
        store.saveDevice(DeviceStore.deviceKey("10.0.0.1", 8765, ""), "A", "10.0.0.1", 8765, "");
        store.saveDevice(DeviceStore.deviceKey("10.0.0.2", 9000, ""), "B", "10.0.0.2", 9000, "");
        store.saveDevice(DeviceStore.deviceKey("10.0.0.1", 8765, ""), "A2", "10.0.0.1", 8765, "");
        assertEquals(List.of("10.0.0.1:8765:", "10.0.0.2:9000:"), keys());
        Map<String, Object> first = store.devices().get(0);
        assertEquals("A2", Json.str(first, "label", null));
        assertEquals(8765, Json.integer(first, "port", 0));

        store.removeDevice("10.0.0.1:8765:");
        assertEquals(List.of("10.0.0.2:9000:"), keys());
    }

    @Test
    public void keepsTwelveAtMost() {
        // After 13 saves k13 is first and k2 twelfth, so k1, the oldest, is the one dropped.
        for (int i = 1; i <= 13; i++) store.saveDevice("k" + i, "PC" + i, "10.0.0." + i, 8765, "");
        List<String> keys = keys();
        assertEquals(12, keys.size());
        assertEquals("k13", keys.get(0));
        assertEquals("k2", keys.get(11));
    }

    @Test
    public void unreadableStoredTextGivesEmptyList() {
        // Writes a truncated JSON array under the "devices" key of the "brivoza" preferences file,
        // which the test expects devices() to read and treat as empty.
        context.getSharedPreferences("brivoza", Context.MODE_PRIVATE).edit().putString("devices", "[{\"key\":").commit();
        assertTrue(store.devices().isEmpty());
    }

    @Test
    public void identityIsMadeOnceAndNameFallsBack() {
        String id = store.deviceId();
        // The ID is "watch-" plus 16 lowercase hex digits, and a second store instance must read
        // the same stored value rather than make a new one.
        assertTrue(id, id.matches("watch-[0-9a-f]{16}"));
        assertEquals(id, new DeviceStore(context).deviceId());

        String model = store.deviceName();
        assertEquals(android.os.Build.MODEL, model);
        store.setDeviceName("  客厅手表 ");
        assertEquals("客厅手表", store.deviceName());
        // A name that is blank after trimming must reset the store to the model name.
        store.setDeviceName("   ");
        assertEquals(model, store.deviceName());
    }

    @Test
    public void lastEndpointDefaultsTo8765() {
        // Before any endpoint is set, the host reads as empty and the port as 8765.
        assertEquals("", store.lastHost());
        assertEquals(8765, store.lastPort());
        store.setLastEndpoint("10.0.0.7", 9100);
        assertEquals("10.0.0.7", store.lastHost());
        assertEquals(9100, store.lastPort());
    }
}
