/*
 * Finds LAN computers that answer this app's UDP discovery protocol on PORT, and checks whether
 * hosts accept TCP connections. Pure IPv4 helpers turn dotted addresses into unsigned 32-bit
 * values and back; the subnet math and the sorting of scan results rely on them. search and
 * probeHost send a JSON probe and pass each datagram to parse, which keeps only replies that carry
 * REPLY_MAGIC and a valid port. requestSelfCheck instead waits for an ACK echo, and scanSubnet
 * runs ping over a thread pool across the host list from subnetHosts. The network methods block,
 * and each opens and closes its own socket.
 */
package com.brivoza.watch;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * Static-only utility; the private constructor blocks instantiation.
 */
public final class DiscoveryCore {
    private DiscoveryCore() {}

    /**
     * UDP port the computer listens on; search, probeHost and requestSelfCheck all send here, and
     * replies come back to each socket's own source port.
     */
    public static final int PORT = 8766;
    /** 发给电脑：发现广播（电脑回 REPLY） */
    private static final String PROBE = "{\"lanremote\":\"LANREMOTE_DISCOVER\",\"proto\":1}";
    /** 发给电脑：请电脑回显自身名称（电脑回 ACK） */
    private static final String SELFCHECK_MAGIC = "BRIVOZA_SELFCHECK";
    /** 电脑回复 SELFCHECK 的回显包标记：手机回显显示的是**电脑**的名字与IP */
    private static final String ACK_MAGIC = "BRIVOZA_ACK";
    /**
     * parse requires this string both as a substring of the datagram and as the exact value of the
     * "brivoza" JSON field.
     */
    private static final String REPLY_MAGIC = "BRIVOZA_REPLY";

    /**
     * Immutable result of one discovery reply; host is the datagram's source address, while port,
     * name and version come from the reply's JSON.
     */
    public static class Found {
        public final String host;
        public final int port;
        public final String name;
        public final String version;
        public final String via;   // broadcast / unicast
        public Found(String host, int port, String name, String version, String via) {
            this.host = host; this.port = port; this.name = name; this.version = version; this.via = via;
        }
        @Override public String toString() {
            return (name != null && !name.isEmpty() ? name : host) + "  " + host + ":" + port + "  [" + via + "]";
        }
    }

    // ===== 纯计算（无 socket，可单测）=====

    /** 纯计算:点分 IPv4 转无符号 32 位整数，格式非法返回 -1 */
    public static long ipToLong(String ip) {
        // A null ip throws NullPointerException here, so callers must pass a non-null string.
        String[] parts = ip.split("\\.");
        if (parts.length != 4) return -1L;
        long v = 0L;
        for (String p : parts) {
            int octet;
            // trim allows whitespace around each octet, e.g. " 10" parses as 10.
            try { octet = Integer.parseInt(p.trim()); }
            catch (NumberFormatException e) { return -1L; }
            if (octet < 0 || octet > 255) return -1L;
            v = v << 8 | octet;
        }
        // The result is always in 0..4294967295, which leaves -1 free as the failure marker.
        return v & 0xFFFFFFFFL;
    }

    /** 纯计算:32 位整数转点分 IPv4 */
    public static String longToIp(long v) {
        return (v >> 24 & 0xFFL) + "." + (v >> 16 & 0xFFL) + "." + (v >> 8 & 0xFFL) + "." + (v & 0xFFL);
    }

    /** 纯计算:子网广播地址 = (ip & mask) | ~mask */
    public static String directedBroadcast(String ip, int prefix) {
        long a = ipToLong(ip);
        if (a < 0 || prefix < 0 || prefix > 32) return null;
        // A /32 covers a single address, so that address is its own broadcast.
        if (prefix == 32) return ip;
        // Prefix 24 gives 0xFFFFFF00; prefix 0 shifts by 32, and masking to 32 bits leaves 0, so
        // the whole address space counts as one network.
        long mask = (0xFFFFFFFFL << (32 - prefix)) & 0xFFFFFFFFL;
        long net = a & mask;
        long bcast = (net | (~mask & 0xFFFFFFFFL)) & 0xFFFFFFFFL;
        return longToIp(bcast);
    }

    /** 纯计算:子网可用主机列表(去掉网络地址与广播地址)，最多 cap 个 */
    public static List<String> subnetHosts(String ip, int prefix, int cap) {
        List<String> out = new ArrayList<>();
        long a = ipToLong(ip);
        // Invalid input, /31 or /32 gives an empty list, never null.
        if (a < 0 || prefix < 0 || prefix > 30) return out; // /31,/32 没有可扫主机
        long mask = (0xFFFFFFFFL << (32 - prefix)) & 0xFFFFFFFFL;
        long net = a & mask;
        long bcast = (net | (~mask & 0xFFFFFFFFL)) & 0xFFFFFFFFL;
        for (long h = net + 1; h < bcast && out.size() < cap; h++) out.add(longToIp(h));
        return out;
    }

    // ===== 网络（全部后台线程调用）=====

    /** 广播发现包，收集 REPLY，timeoutMs 超时 */
    public static List<Found> search(int timeoutMs) { return search(timeoutMs, null); }

    /** 广播 + 定向广播 发现包，收集 REPLY，timeoutMs 超时。extraTarget 非空则额外直投。 */
    public static List<Found> search(int timeoutMs, String extraTarget) {
        List<Found> out = new ArrayList<>();
        Set<String> seen = new LinkedHashSet<>();
        DatagramSocket sock = null;
        try {
            // With no fixed local port, the computer's reply returns to this socket's port rather
            // than to PORT.
            sock = new DatagramSocket();          // 随机源端口
            sock.setBroadcast(true);
            // Each receive blocks at most 400 ms so the deadline loop regains control; a wait can
            // still run up to one timeout past timeoutMs.
            sock.setSoTimeout(400);
            byte[] probe = PROBE.getBytes("UTF-8");

            // 发送：目标 255.255.255.255，外加可选的 extraTarget
            List<String> targets = new ArrayList<>();
            targets.add("255.255.255.255");
            if (extraTarget != null && extraTarget.length() > 0) targets.add(extraTarget);
            for (String t : targets) {
                // Send failures are ignored per target, so an unresolvable extraTarget does not
                // stop the broadcast.
                try { sock.send(new DatagramPacket(probe, probe.length, InetAddress.getByName(t), PORT)); }
                catch (Exception ignored) {}
            }

            long deadline = System.currentTimeMillis() + timeoutMs;
            byte[] buf = new byte[2048];
            // A receive timeout only restarts the wait; any other receive error ends collection
            // and keeps what was gathered.
            while (System.currentTimeMillis() < deadline) {
                DatagramPacket pkt = new DatagramPacket(buf, buf.length);
                try { sock.receive(pkt); }
                catch (java.net.SocketTimeoutException ste) { continue; }
                catch (Exception e) { break; }
                // Every accepted reply is tagged "broadcast", including one that answers the
                // direct extraTarget probe.
                Found f = parse(pkt.getData(), pkt.getLength(), pkt.getAddress().getHostAddress(), "broadcast");
                if (f == null) continue;
                String key = f.host + ":" + f.port;
                // Dedupes on host:port in first-seen order, so a second reply from the same
                // computer is dropped.
                if (seen.add(key)) out.add(f);
                // 收到首个 REPLY 后，把等待从 400ms 缩短为 250ms
                sock.setSoTimeout(250);
            }
        } catch (Exception ignored) {
        } finally { if (sock != null) sock.close(); }
        // Any setup failure yields an empty list, never null.
        return out;
    }

    /** 子网扫描：对 ip/prefix 内每个可用 host 探测 TCP port，返回能连上的主机 IP。
     *  用线程池并发；connectTimeoutMs 为单主机探测超时；最多扫 maxHosts 个主机。 */
    public static List<String> scanSubnet(String ip, int prefix, int port, int connectTimeoutMs, int maxHosts) {
        List<String> hosts = subnetHosts(ip, prefix, maxHosts);
        final List<String> open = Collections.synchronizedList(new ArrayList<String>());
        // With no hosts, returns the empty list without starting any threads.
        if (hosts.isEmpty()) return open;
        // Pool size is the host count clamped to 8..48: 254 hosts give 48 threads, and 3 hosts
        // give 8.
        int pool = Math.min(48, Math.max(8, hosts.size()));
        ExecutorService es = Executors.newFixedThreadPool(pool);
        List<Future<?>> futs = new ArrayList<>();
        try {
            for (final String h : hosts) {
                futs.add(es.submit(new Callable<Void>() {
                    public Void call() {
                        // open is synchronized because many pool threads append to it
                        // concurrently.
                        if (ping(h, port, connectTimeoutMs)) open.add(h);
                        return null;
                    }
                }));
            }
            // 等待整体结束（每个任务最多等 探测超时 + 余量）
            for (Future<?> f : futs) {
                // Each wait is capped at the connect timeout plus 1500 ms; a task that times out
                // or fails is skipped and does not fail the scan.
                try { f.get(connectTimeoutMs + 1500L, TimeUnit.MILLISECONDS); } catch (Exception ignored) {}
            }
        } finally {
            // shutdownNow interrupts any probe still running, so worker threads do not outlive the
            // call.
            es.shutdownNow();
        }
        Collections.sort(open, new Comparator<String>() {
            public int compare(String x, String y) {
                long a = ipToLong(x), b = ipToLong(y);
                return a < b ? -1 : (a > b ? 1 : 0);
            }
        });
        return open;
    }

    /** 发 SELFCHECK 给电脑：它回显电脑名（及附注）。容忍 ARP 冷缓存（120ms 间隔发 3 次）。
     *  ACK_MAGIC="BRIVOZA_ACK" 不是 SELFCHECK 探测包的子串，不会自反弹。 */
    public static String requestSelfCheck(String extraTarget, int waitMs) {
        DatagramSocket sock = null;
        try {
            sock = new DatagramSocket();          // 随机源端口（见 search 注释）
            sock.setBroadcast(true);
            sock.setSoTimeout(500);
            // Same JSON shape as PROBE but with a SELFCHECK command; the computer answers with an
            // ACK instead of a REPLY.
            byte[] probe = "{\"lanremote\":\"LANREMOTE_SELFCHECK\",\"proto\":1}".getBytes("UTF-8");
            List<String> targets = new ArrayList<>();
            targets.add("255.255.255.255");
            if (extraTarget != null && extraTarget.length() > 0) targets.add(extraTarget);
            // Three rounds with 120 ms sleeps delay listening by about 360 ms; datagrams that
            // arrive meanwhile wait in the socket's receive buffer.
            for (int i = 0; i < 3; i++) {         // 冷 ARP 丢包重发
                for (String t : targets) {
                    try { sock.send(new DatagramPacket(probe, probe.length, InetAddress.getByName(t), PORT)); }
                    catch (Exception ignored) {}
                }
                // On interrupt the flag is restored and sending stops early, but the method still
                // listens for an answer.
                try { Thread.sleep(120); } catch (InterruptedException ie) { Thread.currentThread().interrupt(); break; }
            }
            long deadline = System.currentTimeMillis() + waitMs;
            byte[] buf = new byte[2048];
            while (System.currentTimeMillis() < deadline) {
                DatagramPacket pkt = new DatagramPacket(buf, buf.length);
                try { sock.receive(pkt); }
                catch (java.net.SocketTimeoutException ste) { continue; }
                catch (Exception e) { break; }
                String s = new String(pkt.getData(), 0, pkt.getLength(), "UTF-8");
                // The substring test filters out REPLY packets and other traffic before any JSON
                // parsing.
                if (s.indexOf(ACK_MAGIC) < 0) continue; // 只认 ACK 回包
                try {
                    // Returns "name\nnote" when a note exists, otherwise just the name.
                    Map<String, Object> m = Json.parseObject(s);
                    String name = Json.str(m, "name", "");
                    String note = Json.str(m, "note", "");
                    if (name != null && name.length() > 0) {
                        // 有附注时换行附在名字后面
                        return note != null && note.length() > 0 ? name + "\n" + note : name;
                    }
                } catch (Exception ignored) {}
                // An ACK with no usable name, or one whose JSON fails to parse, still counts, and
                // the sender's IP is returned instead.
                return pkt.getAddress().getHostAddress();
            }
            // null means no ACK arrived within waitMs, or setup failed.
            return null;
        } catch (Exception e) {
            return null;
        } finally { if (sock != null) sock.close(); }
    }

    /** 单播探测一台主机（至少等待 300ms），返回其 REPLY 解析结果。 */
    public static Found probeHost(String ip, int timeoutMs) {
        DatagramSocket sock = null;
        try {
            sock = new DatagramSocket();          // 随机源端口（见 search 注释）
            // The timeout has a floor of 300 ms, so a timeoutMs of 100 still waits 300.
            sock.setSoTimeout(Math.max(300, timeoutMs));
            byte[] probe = PROBE.getBytes("UTF-8");
            InetAddress addr = InetAddress.getByName(ip);
            sock.send(new DatagramPacket(probe, probe.length, addr, PORT));
            byte[] buf = new byte[2048];
            DatagramPacket pkt = new DatagramPacket(buf, buf.length);
            // Only the first datagram is read; if it is not a valid REPLY, parse yields null and
            // no second packet is awaited.
            sock.receive(pkt);
            return parse(pkt.getData(), pkt.getLength(), pkt.getAddress().getHostAddress(), "unicast");
        } catch (Exception e) { return null; }
        finally { if (sock != null) sock.close(); }
    }

    /**
     * Outcome of one TCP connect attempt; reason is "ok", one of the fixed failure labels, or an
     * exception's simple class name, and ms is elapsed wall time.
     */
    public static class PingResult {
        public final boolean ok;
        public final String reason; // ok / timeout / refused / unreachable / 其他异常类名
        public final long ms;
        public PingResult(boolean ok, String reason, long ms) { this.ok = ok; this.reason = reason; this.ms = ms; }
        /** UI 友好描述 */
        public String describe() {
            // Picks a message by reason, and each one embeds ms; any unlisted reason falls through
            // to the last branch, which shows the reason text itself.
            if (ok) return "\u6210\u529f\uFF08" + ms + " ms\uFF09";
            if ("refused".equals(reason))
                return "\u88ab\u62D2\u7EDD\uFF08" + ms + " ms\uFF09\u2014\u2014 "
                    + "\u4E3B\u673A\u5728\u7EBF\uFF0C\u4F46**\u6CA1\u6709\u7A0B\u5E8F\u5728\u76D1\u542C\u8FD9\u4E2A\u7AEF\u53E3**";
            if ("timeout".equals(reason))
                return "\u8D85\u65F6\uFF08" + ms + " ms\uFF09\u2014\u2014 "
                    + "\u6570\u636E\u5305\u6CA1\u6709\u5230\u8FBE\u6216\u88AB\u4E22\u5F03\uFF08\u9632\u706B\u5899\u62E6\u622A / "
                    + "\u4E0D\u5728\u540C\u4E00\u7F51\u7EDC / \u4E3B\u673A\u79BB\u7EBF\uFF09";
            if ("unreachable".equals(reason))
                return "\u7F51\u7EDC\u4E0D\u53EF\u8FBE\uFF08" + ms + " ms\uFF09\u2014\u2014 "
                    + "\u4E0D\u540C\u7F51\u6BB5\u6216\u6CA1\u6709\u8DEF\u7531";
            return "\u5931\u8D25\uFF1A" + reason + "\uFF08" + ms + " ms\uFF09";
        }
    }

    /** 带诊断的 TCP 探测：返回是否连上 + 失败原因 + 耗时。 */
    public static PingResult pingDetailed(String ip, int port, int timeoutMs) {
        long t0 = System.currentTimeMillis();
        // Created outside the try so that finally can close it on every path.
        java.net.Socket s = new java.net.Socket();
        try {
            // A timeoutMs of 0 means an unbounded connect wait under java.net.Socket semantics.
            s.connect(new java.net.InetSocketAddress(ip, port), timeoutMs);
            return new PingResult(true, "ok", System.currentTimeMillis() - t0);
        } catch (java.net.SocketTimeoutException e) {
            // 包被丢：防火墙丢包 / 不在同网段 / 主机离线
            return new PingResult(false, "timeout", System.currentTimeMillis() - t0);
        } catch (java.net.NoRouteToHostException e) {
            return new PingResult(false, "unreachable", System.currentTimeMillis() - t0);
        } catch (java.net.ConnectException e) {
            // 消息含“refused/拒绝” = 主机存在，端口没监听；否则按不可达处理
            String msg = String.valueOf(e.getMessage()).toLowerCase();
            // Checks both the English word and a localized variant, because the message text
            // depends on the platform.
            if (msg.contains("refused") || msg.contains("\u62D2\u7EDD")) {
                return new PingResult(false, "refused", System.currentTimeMillis() - t0);
            }
            return new PingResult(false, "unreachable", System.currentTimeMillis() - t0);
        } catch (Exception e) {
            // Other failures, such as an unresolvable host, report the exception's simple class
            // name as the reason.
            return new PingResult(false, e.getClass().getSimpleName(), System.currentTimeMillis() - t0);
        } finally { try { s.close(); } catch (Exception ignored) {} }
    }

    /** 简易 TCP 探测（仅返回 boolean）。 */
    public static boolean ping(String ip, int port, int timeoutMs) {
        // Same probe without diagnostics; scanSubnet calls this.
        return pingDetailed(ip, port, timeoutMs).ok;
    }

    /**
     * Returns null for anything that is not a valid reply, including any exception from decoding
     * or Json parsing.
     */
    static Found parse(byte[] data, int len, String fromHost, String via) {
        try {
            String s = new String(data, 0, len, "UTF-8");
            // The cheap substring check skips JSON parsing for unrelated datagrams.
            if (s.indexOf(REPLY_MAGIC) < 0) return null; // 内含魔数才解析 JSON
            Map<String, Object> m = Json.parseObject(s);
            if (!REPLY_MAGIC.equals(Json.str(m, "brivoza", ""))) return null;
            int port = Json.integer(m, "port", 0);
            // A missing port defaults to 0 and is rejected, as is any value outside 1..65535.
            if (port <= 0 || port > 65535) return null;
            return new Found(fromHost, port, Json.str(m, "name", ""), Json.str(m, "version", ""), via);
        } catch (Exception e) { return null; }
    }
}
