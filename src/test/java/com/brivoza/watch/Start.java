package com.brivoza.watch;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * The start: runs MainActivity in its host (Robolectric) inside the LAN stand-in, as the README shows:
 * mvn -q test -Dtest=Start [-Dpc=name:port,...] [-Dhost=10.77.0.1] [-Dtap=搜索电脑,自检,测试,诊断]
 * -Dpc starts those agents on the PC (default: one with its default name and port; -Dpc= for none).
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        Lan.assertInside();
        List<Process> agents = new ArrayList<>();
        try {
            String pc = System.getProperty("pc");
            if (pc == null) agents.add(Lan.agent());
            else for (String spec : pc.split(",")) if (!spec.trim().isEmpty()) agents.add(Lan.agent(spec.trim().split(":")));
            // Android grants the manifest's normal permissions at install; Robolectric does not.
            shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(
                    Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE,
                    Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.CHANGE_WIFI_MULTICAST_STATE);
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            View root = activity.getWindow().getDecorView();
            String host = System.getProperty("host");
            if (host != null) find(root, "电脑 IP", true).setText(host);
            System.out.println(text(root, new StringBuilder()));
            for (String tap : System.getProperty("tap", "").split(",")) {
                String label = tap.trim();
                if (label.isEmpty()) continue;
                System.out.println("== 点按「" + label + "」");
                find(root, label, false).performClick();
                waitFor(label);
                System.out.println(text(root, new StringBuilder()));
            }
        } finally {
            Lan.stop(agents);
        }
    }

    /** Runs the main looper until the button's worker thread (named after the button) has ended. */
    static void waitFor(String label) throws InterruptedException {
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            boolean running = false;
            for (Thread t : Thread.getAllStackTraces().keySet()) running |= label.equals(t.getName()) && t.isAlive();
            if (!running) break;
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The Button with this text, or (hint) the TextView with this hint. */
    static TextView find(View view, String text, boolean hint) {
        if (view instanceof TextView) {
            TextView t = (TextView) view;
            if (text.equals(String.valueOf(hint ? t.getHint() : t.getText())) && (hint || t instanceof Button)) return t;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = find(((ViewGroup) view).getChildAt(i), text, hint);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The screen's text, a line for each view; buttons in brackets. */
    static StringBuilder text(View view, StringBuilder sb) {
        if (view instanceof Button) sb.append("[").append(((Button) view).getText()).append("] ");
        else if (view instanceof TextView) sb.append(((TextView) view).getText()).append("\n");
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) text(((ViewGroup) view).getChildAt(i), sb);
        }
        return sb;
    }
}
