/*
 * Drives MainActivity through Robolectric and reads the screen with Start's view helpers. The
 * first test seeds DeviceStore before launch and checks the title, the saved list and the address
 * box. The second runs inside the test LAN: it taps search with one agent running, waits for the
 * worker thread, then checks the listed result, the filled box and the stored key.
 */
package com.brivoza.watch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void openingShowsIdentityLastHostAndSavedPcs() {
        // This store and the activity use the same application preferences, so data written before
        // buildActivity is visible in onCreate.
        DeviceStore store = new DeviceStore(RuntimeEnvironment.getApplication());
        store.saveDevice(DeviceStore.deviceKey("10.0.0.5", 9100, ""), "书房", "10.0.0.5", 9100, "");
        store.setLastEndpoint("10.0.0.5", 9100);
        View root = Robolectric.buildActivity(MainActivity.class).setup().get().getWindow().getDecorView();
        String screen = Start.text(root, new StringBuilder()).toString();
        assertTrue(screen, screen.contains(store.deviceName() + "  " + store.deviceId()));
        assertTrue(screen, screen.contains("书房  10.0.0.5:9100"));
        assertEquals("10.0.0.5", Start.find(root, "电脑 IP", true).getText().toString());
    }

    @Test
    public void searchListsSavesAndFillsHost() throws Exception {
        Lan.assertInside();
        List<Process> agents = new ArrayList<>();
        try {
            agents.add(Lan.agent("书房"));
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            View root = activity.getWindow().getDecorView();
            Start.find(root, "搜索电脑", false).performClick();
            // Idles the main looper until the thread named after the button ends, so the posted
            // runOnUiThread updates have been applied before the screen is read.
            Start.waitFor("搜索电脑");
            String screen = Start.text(root, new StringBuilder()).toString();
            assertTrue(screen, screen.contains("书房  10.77.0.1:8765  [broadcast]"));
            assertEquals("10.77.0.1", Start.find(root, "电脑 IP", true).getText().toString());
            // A fresh DeviceStore reads the entry back from storage; the agent's default port is
            // 8765 and the key's third part is empty.
            assertEquals("10.77.0.1:8765:", Json.str(new DeviceStore(activity).devices().get(0), "key", null));
        } finally {
            // Stops the agent even when an assertion fails, so it does not outlive the test.
            Lan.stop(agents);
        }
    }
}
