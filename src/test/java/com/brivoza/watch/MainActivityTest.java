package com.brivoza.watch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void searchListsSavesAndFillsHost() throws Exception {
        Lan.assertInside();
        List<Process> agents = new ArrayList<>();
        try {
            agents.add(Lan.agent("书房"));
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            View root = activity.getWindow().getDecorView();
            Start.find(root, "搜索电脑", false).performClick();
            Start.waitFor("搜索电脑");
            String screen = Start.text(root, new StringBuilder()).toString();
            assertTrue(screen, screen.contains("书房  10.77.0.1:8765  [broadcast]"));
            assertEquals("10.77.0.1", Start.find(root, "电脑 IP", true).getText().toString());
            assertEquals("10.77.0.1:8765:", Json.str(new DeviceStore(activity).devices().get(0), "key", null));
        } finally {
            Lan.stop(agents);
        }
    }
}
