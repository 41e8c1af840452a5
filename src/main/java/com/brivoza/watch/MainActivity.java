/*
 * Builds the watch's single screen in code and runs each button's job off the UI thread. A tap
 * reads the trimmed address-box text, shows "label…", and starts a thread named after the label;
 * that thread's returned text replaces the output through show. The search job also saves found
 * PCs in DeviceStore and fills the address box. The diagnose job pushes progress lines through
 * show before the final report. On opening, the output area lists the saved PCs.
 */
package com.brivoza.watch;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

/**
 * 手表端主界面：标题是本机名称和 ID，下面是电脑地址、四个按钮和输出区。
 * 每个按钮的工作在后台线程（以按钮文字命名）里跑，结果通过 runOnUiThread 显示。
 */
public class MainActivity extends Activity {

    /** 一个按钮的后台工作；host 是点按时地址框里的文字。 */
    private interface Job { String run(String host); }

    /**
     * Created first in onCreate because the title, address box and saved list all read from it;
     * the search worker thread also writes to it.
     */
    private DeviceStore store;
    private EditText host;
    private TextView output;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        store = new DeviceStore(this);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        TextView title = new TextView(this);
        title.setText(store.deviceName() + "  " + store.deviceId());
        root.addView(title);
        host = new EditText(this);
        host.setHint("电脑 IP");
        // Restores the host from the last successful search so the test button can be tapped
        // without searching again.
        host.setText(store.lastHost());
        root.addView(host);
        addButton(root, "搜索电脑", new Job() {
            public String run(String h) { return search(); }
        });
        addButton(root, "自检", new Job() {
            public String run(String h) {
                String answer = Discovery.requestSelfCheck(MainActivity.this, 1500);
                // requestSelfCheck returns null when nothing answers within 1500 ms, which is
                // turned into a message here.
                return answer == null ? "电脑没有回应自检。" : answer;
            }
        });
        addButton(root, "测试", new Job() {
            // Uses the host text captured at tap time, so edits made while the test runs do not
            // affect it.
            public String run(String h) { return Diagnostics.manualTest(h); }
        });
        addButton(root, "诊断", new Job() {
            public String run(String h) {
                // Each progress message replaces the output as it arrives; the report returned at
                // the end then overwrites the last one.
                return Diagnostics.build(MainActivity.this, new Diagnostics.Progress() {
                    public void step(String msg) { show(msg); }
                }, true);
            }
        });
        output = new TextView(this);
        root.addView(output);
        // The whole column sits in the ScrollView so long diagnostic reports can be scrolled.
        ScrollView scroll = new ScrollView(this);
        scroll.addView(root);
        setContentView(scroll);
        output.setText(savedDevices());
    }

    private void addButton(LinearLayout root, final String label, final Job job) {
        Button button = new Button(this);
        button.setText(label);
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Read on the UI thread at tap time; the worker thread only receives this string
                // and never touches the EditText.
                final String h = host.getText().toString().trim();
                output.setText(label + "…");
                // The thread name equals the button label; Start.waitFor finds the worker by that
                // name to know when the job has ended.
                new Thread(new Runnable() {
                    public void run() { show(job.run(h)); }
                }, label).start();
            }
        });
        root.addView(button);
    }

    /**
     * Callable from any thread; the text is posted to the UI thread because views may only be
     * changed there.
     */
    private void show(final String text) {
        runOnUiThread(new Runnable() {
            public void run() { output.setText(text); }
        });
    }

    /** 搜索电脑：找到的都保存，第一台记为上次连接并填进地址框。 */
    private String search() {
        List<DiscoveryCore.Found> found = Discovery.search(this, 3000);
        if (found.isEmpty()) return "没有找到电脑。点「诊断」查看原因。";
        StringBuilder sb = new StringBuilder("找到 ").append(found.size()).append(" 台电脑：\n");
        for (DiscoveryCore.Found f : found) {
            sb.append(f.toString()).append("\n");
            store.saveDevice(DeviceStore.deviceKey(f.host, f.port, ""), f.name, f.host, f.port, "");
        }
        final DiscoveryCore.Found first = found.get(0);
        // Only the first result in the returned order becomes the last endpoint; its port is
        // stored, but only its host goes into the address box.
        store.setLastEndpoint(first.host, first.port);
        // search runs on the worker thread, so the address box is updated through runOnUiThread.
        runOnUiThread(new Runnable() {
            public void run() { host.setText(first.host); }
        });
        return sb.toString();
    }

    /** 已保存的电脑，最新的在前。 */
    private String savedDevices() {
        List<Map<String, Object>> devices = store.devices();
        if (devices.isEmpty()) return "还没有保存的电脑，点「搜索电脑」。";
        StringBuilder sb = new StringBuilder("已保存的电脑：\n");
        for (Map<String, Object> d : devices) {
            // Entries missing a field print as an empty label or host, or as port 0.
            sb.append(Json.str(d, "label", "")).append("  ").append(Json.str(d, "host", ""))
              .append(":").append(Json.integer(d, "port", 0)).append("\n");
        }
        return sb.toString();
    }
}
