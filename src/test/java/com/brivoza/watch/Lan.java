package com.brivoza.watch;

import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The LAN stand-in (stubs/lan/bin/java) as the tests see it: the watch and its PC agents. */
final class Lan {
    private Lan() {}

    /** Fails, never skips, unless this JVM runs inside the LAN, so no packet leaves for the real network. */
    static void assertInside() throws Exception {
        NetworkInterface wlan = NetworkInterface.getByName("wlan0");
        List<InetAddress> addresses = wlan == null
                ? new ArrayList<InetAddress>() : Collections.list(wlan.getInetAddresses());
        assertTrue("not inside the LAN stand-in: " + addresses,
                addresses.contains(InetAddress.getByName("10.77.0.2")) && System.getenv("LAN_PC") != null);
    }

    /** Starts stubs/PcAgent.java on the PC (10.77.0.1) with these arguments; returns once it is ready. */
    static Process agent(String... args) throws Exception {
        List<String> command = new ArrayList<>(List.of("nsenter", "-t", System.getenv("LAN_PC"), "-n",
                System.getProperty("java.home") + "/bin/java", "stubs/PcAgent.java"));
        command.addAll(List.of(args));
        Process p = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.INHERIT).start();
        String line = new BufferedReader(new InputStreamReader(p.getInputStream())).readLine();
        assertTrue("agent did not start: " + line, "ready".equals(line));
        return p;
    }

    static void stop(List<Process> agents) throws Exception {
        for (Process p : agents) {
            p.destroy();
            p.waitFor();
        }
        agents.clear();
    }
}
