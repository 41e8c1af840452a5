package com.brivoza.watch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

/** The jobs that talk to the PC agent, inside the LAN stand-in: the watch is 10.77.0.2, the PC 10.77.0.1. */
@RunWith(RobolectricTestRunner.class)
public class LanJobsTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final List<Process> agents = new ArrayList<>();

    @Before
    public void insideTheLan() throws Exception {
        Lan.assertInside();
    }

    @After
    public void stopAgents() throws Exception {
        Lan.stop(agents);
    }

    @Test
    public void searchFindsEachAgentOnce() throws Exception {
        // The search must find nothing before any agent runs, so later results come only from
        // these agents. Both agents answer on the PC's shared UDP port and must each appear once
        // with their own TCP port.
        assertTrue(Discovery.search(context, 1000).isEmpty());
        agents.add(Lan.agent("书房", "8765"));
        agents.add(Lan.agent("客厅", "9100"));
        List<DiscoveryCore.Found> found = Discovery.search(context, 1500);
        assertEquals(2, found.size());
        List<String> seen = new ArrayList<>();
        for (DiscoveryCore.Found f : found) {
            assertEquals("10.77.0.1", f.host);
            assertEquals("stub-1", f.version);
            seen.add(f.name + ":" + f.port);
        }
        assertTrue(seen.toString(), seen.containsAll(List.of("书房:8765", "客厅:9100")));
    }

    @Test
    public void selfCheckGivesNameAndNote() throws Exception {
        // With no agent running, the self-check must return null after its 500 ms wait.
        assertNull(Discovery.requestSelfCheck(context, 500));
        agents.add(Lan.agent("书房"));
        String answer = Discovery.requestSelfCheck(context, 1500);
        // The answer begins with the agent's name, then a line giving the watch's own address and
        // the source port of the request.
        assertTrue(answer, answer.startsWith("书房\n自检来自 10.77.0.2:"));
    }

    @Test
    public void manualTestConclusions() throws Exception {
        agents.add(Lan.agent("书房", "9100"));
        String ok = Diagnostics.manualTest("10.77.0.1");
        assertTrue(ok, ok.contains("有应答 -> 书房 端口 9100") && ok.contains("10.77.0.1:9100: 成功"));
        assertTrue(ok, ok.contains("结论: 一切正常"));
        String silent = Diagnostics.manualTest("10.77.0.3");
        assertTrue(silent, silent.contains("无应答") && silent.contains("结论: 包没有到达电脑"));
        String refused = Diagnostics.manualTest("10.77.0.2");
        assertTrue(refused, refused.contains("结论: 包到达了电脑，但端口没人监听"));
    }

    @Test
    public void reportListsTheAgentAndTestsIt() throws Exception {
        agents.add(Lan.agent("书房"));
        // A null progress callback is accepted here.
        String report = Diagnostics.build(context, null, true);
        // The /28 prefix on wlan0 gives the directed broadcast address 10.77.0.15.
        assertTrue(report, report.contains("本网段: 10.77.0.2/28  网卡 wlan0") && report.contains("定向广播地址: 10.77.0.15"));
        assertTrue(report, report.contains("广播找到: 1 台\n  - 书房  10.77.0.1:8765  [broadcast]"));
        assertTrue(report, report.contains("10.77.0.1:8765  ->  成功"));
    }

    @Test
    public void reportFallsBackToSubnetScan() throws Exception {
        List<String> steps = new ArrayList<>();
        String report;
        // No agent runs, so the broadcast finds nothing. A ServerSocket on 8765 makes the watch's
        // own address the one open host for the subnet scan. TCP there succeeds while UDP unicast
        // gets no answer, and the progress callback is expected to fire exactly once on this path.
        try (ServerSocket listener = new ServerSocket(8765)) {
            report = Diagnostics.build(context, steps::add, true);
        }
        assertEquals(1, steps.size());
        assertTrue(report, report.contains("广播找到: 0 台") && report.contains("开放 8765 的地址: [10.77.0.2]"));
        assertTrue(report, report.contains("10.77.0.2:8765 端口开放，但 UDP 单播无应答"));
        assertTrue(report, report.contains("10.77.0.2:8765  ->  成功"));
    }

    @Test
    public void scanSubnetReturnsOpenHostsSorted() throws Exception {
        try (ServerSocket listener = new ServerSocket(9100)) {
            agents.add(Lan.agent("书房", "9100"));
            // Both the agent on .1 and the local listener on .2 accept on 9100, and the list must
            // come back in ascending address order.
            assertEquals(List.of("10.77.0.1", "10.77.0.2"), Discovery.scanSubnet(context, 9100, 600));
        }
    }
}
