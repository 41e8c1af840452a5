/*
 * Picks the device's local IPv4 subnet and wraps the broadcast search, subnet scan and self-check
 * from DiscoveryCore so that each runs while a Wi-Fi MulticastLock is held. localNet walks the
 * interfaces; directedBroadcast turns its result into the address passed to search and
 * requestSelfCheck, and scanSubnet uses its ip and prefix directly. Each locked call acquires the
 * lock first and releases it in finally. If acquiring fails, the lock is null and the call goes
 * ahead without it.
 */
package com.brivoza.watch;

import android.content.Context;
import android.net.wifi.WifiManager;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Android 端的自动发现。网络逻辑在 {@link DiscoveryCore}，这里补 Android 相关的：
 * 选出"本网段"和它的定向广播地址，并在收发时持有 MulticastLock。
 */
public final class Discovery {

    public static final int PORT = DiscoveryCore.PORT;

    private Discovery() {}

    /** 本网段的定向广播地址。例如本机 IP 192.168.2.5/24 → 192.168.2.255。 */
    public static String directedBroadcast() {
        // The subnet is worked out again on every call; null means no usable interface was found.
        LocalNet n = localNet();
        return n == null ? null : n.broadcast();
    }

    /**
     * 本机网段信息。
     */
    public static class LocalNet {
        public final String ip;      // 本机 IPv4
        public final int prefix;     // 掩码位数
        public final String iface;   // 接口名（诊断用）
        LocalNet(String ip, int prefix, String iface) {
            this.ip = ip; this.prefix = prefix; this.iface = iface;
        }
        public String broadcast() { return DiscoveryCore.directedBroadcast(ip, prefix); }
        @Override public String toString() { return iface + " " + ip + "/" + prefix; }
    }

    /** 枚举真实网卡，选一个本地 IPv4 网段；优先 wlan 接口。 */
    public static LocalNet localNet() {
        try {
            LocalNet other = null;  // 备选：其它非 loopback 接口

            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                // Down and loopback interfaces are skipped before their addresses are looked at.
                if (!ni.isUp() || ni.isLoopback()) continue;
                String name = ni.getName() == null ? "" : ni.getName();
                // 排除点对点等明显不是局域网口的
                if (name.startsWith("p2p") || name.startsWith("dummy")) continue;
                for (InterfaceAddress ia : ni.getInterfaceAddresses()) {
                    InetAddress addr = ia.getAddress();
                    if (!(addr instanceof Inet4Address)) continue;       // 只要 IPv4
                    if (addr.isLoopbackAddress()) continue;
                    short prefix = ia.getNetworkPrefixLength();          // 掩码位数
                    if (prefix <= 0 || prefix > 32) continue;            // 拒绝 /0 这种不可用的
                    LocalNet n = new LocalNet(addr.getHostAddress(), prefix, name);
                    // wlan 接口拿第一个就返回
                    if (name.startsWith("wlan")) return n;
                    // The first qualifying non-wlan address is kept as a fallback and is returned
                    // only if no wlan address turns up.
                    if (other == null) other = n;
                }
            }
            return other;
        } catch (Exception ignored) { return null; }
    }

    /** 持有 MulticastLock 做广播搜索，返回找到的电脑。 */
    public static List<DiscoveryCore.Found> search(Context ctx, int waitMs) {
        WifiManager.MulticastLock lock = acquireLock(ctx);
        try {
            return DiscoveryCore.search(waitMs, directedBroadcast());
        } finally {
            releaseLock(lock);
        }
    }

    /**
     * 广播没结果时的兜底：扫描整个本网段的 TCP 端口，返回能连上的地址。
     * 耗时较长，放在后台线程。
     */
    public static List<String> scanSubnet(Context ctx, int port, int timeoutMsPerHost) {
        LocalNet net = localNet();
        // Prefixes above 30 and an unknown subnet return an empty list straight away, without
        // taking the lock.
        if (net == null || net.prefix > 30) return new ArrayList<String>();
        WifiManager.MulticastLock lock = acquireLock(ctx);
        try {
            return DiscoveryCore.scanSubnet(net.ip, net.prefix, port, timeoutMsPerHost, 300);
        } finally {
            releaseLock(lock);
        }
    }

    public static String requestSelfCheck(Context ctx, int timeoutMs) {
        WifiManager.MulticastLock lock = acquireLock(ctx);
        try {
            return DiscoveryCore.requestSelfCheck(directedBroadcast(), timeoutMs);
        } finally {
            releaseLock(lock);
        }
    }

    /**
     * This calls DiscoveryCore directly, without taking the MulticastLock.
     */
    public static DiscoveryCore.Found probeHost(String host, int waitMs) {
        return DiscoveryCore.probeHost(host, waitMs);
    }

    /** 快速 TCP 探测一个 host 的端口是否能连。 */
    public static boolean ping(String host, int port, int timeoutMs) {
        return DiscoveryCore.ping(host, port, timeoutMs);
    }

    /** 拿 MulticastLock，失败返回 null。 */
    private static WifiManager.MulticastLock acquireLock(Context ctx) {
        try {
            WifiManager wm = (WifiManager) ctx.getApplicationContext()
                    .getSystemService(Context.WIFI_SERVICE);
            if (wm == null) return null;
            WifiManager.MulticastLock lock = wm.createMulticastLock("brivoza");
            // With reference counting off, a single release frees the lock however many times
            // acquire was called.
            lock.setReferenceCounted(false);
            lock.acquire();
            return lock;
        } catch (Exception ignored) {
            return null;
        }
    }

    private static void releaseLock(WifiManager.MulticastLock lock) {
        if (lock == null) return;
        try {
            // Release is called only while the lock is still held, and any exception from it is
            // ignored.
            if (lock.isHeld()) lock.release();
        } catch (Exception ignored) {}
    }
}
