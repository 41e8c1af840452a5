// Stand-in for the PC agent (a Windows program that we don't have), not part of the app.
// Start: java stubs/PcAgent.java [name] [tcpPort]   (name: this machine's host name; tcpPort: 8765)
// UDP 8766, shared with other agents on this host: LANREMOTE_DISCOVER is answered with
// BRIVOZA_REPLY (its TCP port, name and version), LANREMOTE_SELFCHECK with BRIVOZA_ACK (its name
// and a note on the request). TCP tcpPort accepts connections and closes them. Prints "ready" once
// both ports are bound.

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

public class PcAgent {
    static final int UDP_PORT = 8766;
    static final String VERSION = "stub-1";

    public static void main(String[] args) throws Exception {
        String name = args.length > 0 ? args[0] : Files.readString(Path.of("/proc/sys/kernel/hostname")).trim();
        int tcpPort = args.length > 1 ? Integer.parseInt(args[1]) : 8765;
        ServerSocket server = new ServerSocket(tcpPort);
        DatagramSocket udp = new DatagramSocket(null);
        udp.setReuseAddress(true);
        udp.bind(new InetSocketAddress(UDP_PORT));
        Thread tcp = new Thread(() -> {
            while (true) {
                try { server.accept().close(); } catch (Exception e) { return; }
            }
        });
        tcp.setDaemon(true);
        tcp.start();
        System.out.println("ready");
        byte[] buf = new byte[2048];
        while (true) {
            DatagramPacket pkt = new DatagramPacket(buf, buf.length);
            udp.receive(pkt);
            String request = new String(pkt.getData(), 0, pkt.getLength(), StandardCharsets.UTF_8);
            String from = pkt.getAddress().getHostAddress();
            String answer;
            if (request.contains("LANREMOTE_DISCOVER")) {
                answer = "{\"brivoza\":\"BRIVOZA_REPLY\",\"port\":" + tcpPort + ",\"name\":" + quote(name)
                        + ",\"version\":" + quote(VERSION) + "}";
            } else if (request.contains("LANREMOTE_SELFCHECK")) {
                answer = "{\"brivoza\":\"BRIVOZA_ACK\",\"name\":" + quote(name)
                        + ",\"note\":" + quote("自检来自 " + from + ":" + pkt.getPort()) + "}";
            } else {
                continue;
            }
            byte[] out = answer.getBytes(StandardCharsets.UTF_8);
            udp.send(new DatagramPacket(out, out.length, pkt.getSocketAddress()));
        }
    }

    static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
