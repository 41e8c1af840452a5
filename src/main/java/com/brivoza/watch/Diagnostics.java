/*
 * Builds one plain-text diagnostic report by appending sections to a shared StringBuilder in a
 * fixed order: device, app, permissions, network, discovery, then TCP tests. The network section
 * returns the chosen local subnet, which the discovery section uses when it decides whether to
 * scan. The hosts that discovery collects then become the targets of the TCP tests. Most sections
 * wrap their reads in try/catch and print a failure line, so one unreadable value does not stop
 * the report. manualTest is a separate entry point that checks a single typed address, first by
 * UDP unicast and then by TCP.
 */
package com.brivoza.watch;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * 诊断报告：生成人能直接看懂、也方便发给开发者的完整状态。
 */
public final class Diagnostics {

    /** 进度回调，让"生成报告"阶段能显示进度。可为 null。 */
    public interface Progress { void step(String msg); }

    /**
     * Only static methods are used, so no instance is ever created.
     */
    private Diagnostics() {}

    /** 生成完整诊断报告。耗时操作，请在子线程调用。 */
    public static String build(Context ctx, Progress progress, boolean deepScan) {
        // Everything is appended here in order, and the finished text is returned at the end.
        StringBuilder sb = new StringBuilder();
        sb.append("===== 遥控诊断报告 =====\n");
        sb.append("报告版本: 3（主程序内置）\n");
        sb.append("生成时间: ").append(DateFormat.format("yyyy-MM-dd kk:mm:ss",
                System.currentTimeMillis())).append("\n\n");

        appendDevice(ctx, sb);
        appendApp(ctx, sb);
        appendPermissions(ctx, sb);
        // The order of these steps matters: the subnet from appendNetwork drives the scan decision
        // in appendDiscovery, and its found list is what appendTcpTests connects to.
        Discovery.LocalNet net = appendNetwork(ctx, sb);
        List<DiscoveryCore.Found> found = appendDiscovery(ctx, sb, net, progress, deepScan);
        appendTcpTests(sb, found);

        sb.append("\n===== 报告结束 =====\n");
        sb.append("（把以上全部内容发给开发者即可）\n");
        return sb.toString();
    }

    // ------------------------------------------------------------- 设备信息

    private static void appendDevice(Context ctx, StringBuilder sb) {
        sb.append("--- 设备 ---\n");
        try {
            sb.append("厂商: ").append(orDash(Build.MANUFACTURER)).append("\n");
            sb.append("品牌: ").append(orDash(Build.BRAND)).append("\n");
            sb.append("型号: ").append(orDash(Build.MODEL)).append("\n");
            sb.append("设备名: ").append(orDash(Build.DEVICE)).append("\n");
            sb.append("Android 版本: ").append(orDash(Build.VERSION.RELEASE))
              .append("  (API ").append(Build.VERSION.SDK_INT).append(")\n");
            // join prints "-" when the ABI array is null or empty.
            sb.append("CPU ABI: ").append(join(Build.SUPPORTED_ABIS)).append("\n");
        } catch (Throwable e) { sb.append("（读取失败）\n"); }

        try {
            PackageManager pm = ctx.getPackageManager();
            // Each feature is queried separately but shares one catch, so one failure replaces all
            // three lines with a single failure note.
            boolean watch = pm.hasSystemFeature(PackageManager.FEATURE_WATCH);
            boolean touch = pm.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN);
            boolean wifi = pm.hasSystemFeature(PackageManager.FEATURE_WIFI);
            sb.append("是否手表设备: ").append(watch ? "是" : "否").append("\n");
            sb.append("有触摸屏: ").append(touch ? "是" : "否").append("\n");
            sb.append("有 WiFi: ").append(wifi ? "是" : "否").append("\n");
        } catch (Throwable e) { sb.append("（特性读取失败）\n"); }

        try {
            DisplayMetrics dm = ctx.getResources().getDisplayMetrics();
            sb.append("屏幕像素: ").append(dm.widthPixels).append(" x ").append(dm.heightPixels).append("\n");
            sb.append("density: ").append(dm.density)
              .append("   densityDpi: ").append(dm.densityDpi).append("\n");
            // Pixels divided by density give dp, truncated by the int cast; for example 454 px at
            // density 2.0 gives 227 dp.
            int wDp = (int) (dm.widthPixels / dm.density);
            int hDp = (int) (dm.heightPixels / dm.density);
            sb.append("屏幕 dp: ").append(wDp).append(" x ").append(hDp).append("\n");
            // The font scale is the ratio of scaledDensity to density; for example 2.3 / 2.0
            // prints 1.15, and 1.0 means no user scaling.
            sb.append("字体缩放: ").append(dm.scaledDensity / dm.density).append("\n");
        } catch (Throwable e) { sb.append("（屏幕读取失败）\n"); }

        sb.append("语言/地区: ").append(Locale.getDefault().toString()).append("\n");
        sb.append("\n");
    }

    // ------------------------------------------------------------- 应用信息

    private static void appendApp(Context ctx, StringBuilder sb) {
        sb.append("--- 应用 ---\n");
        try {
            PackageManager pm = ctx.getPackageManager();
            String pkg = ctx.getPackageName();
            PackageInfo pi = pm.getPackageInfo(pkg, 0);
            sb.append("包名: ").append(pkg).append("\n");
            // The legacy int versionCode field is printed next to versionName.
            sb.append("版本: ").append(pi.versionName).append(" (").append(pi.versionCode).append(")\n");
        } catch (Throwable e) { sb.append("（读取失败）\n"); }
        sb.append("\n");
    }

    // ------------------------------------------------------------- 权限

    private static void appendPermissions(Context ctx, StringBuilder sb) {
        sb.append("--- 权限 ---\n");
        String[] perms = {
                "android.permission.INTERNET",
                "android.permission.ACCESS_NETWORK_STATE",
                "android.permission.ACCESS_WIFI_STATE",
                "android.permission.CHANGE_WIFI_MULTICAST_STATE",
                "android.permission.ACCESS_FINE_LOCATION",
                "android.permission.READ_MEDIA_IMAGES",   // API 33+
                "android.permission.READ_MEDIA_AUDIO",
                "android.permission.READ_MEDIA_VIDEO",
                "android.permission.READ_EXTERNAL_STORAGE" // API 32-
        };
        for (String p : perms) {
            // Only the part after the last dot is shown, so the lines stay short.
            sb.append(shortName(p)).append(": ");
            // Below API 23 there are no runtime permissions and checkSelfPermission does not
            // exist, so every entry is reported as granted at install.
            if (Build.VERSION.SDK_INT < 23) {
                sb.append("安装时授予（旧系统）");
            } else if (ctx.checkSelfPermission(p) == PackageManager.PERMISSION_GRANTED) {
                sb.append("已授予");
            } else {
                sb.append("未授予");
            }
            sb.append("\n");
        }
        // On older systems the READ_MEDIA_* entries read as not granted, because those permissions
        // do not exist there; this note stops that being taken for a fault.
        sb.append("说明: API < 33 时 READ_MEDIA_* 不存在，显示未授予是正常的，\n");
        sb.append("      老系统只看 READ_EXTERNAL_STORAGE。\n\n");
    }

    // ------------------------------------------------------------- 网络信息

    private static Discovery.LocalNet appendNetwork(Context ctx, StringBuilder sb) {
        sb.append("--- 网络 ---\n");

        // 连接类型
        try {
            ConnectivityManager cm = (ConnectivityManager)
                    ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm != null) {
                NetworkInfo ni = cm.getActiveNetworkInfo();
                // A null active network means the device has no connection at all.
                if (ni == null) sb.append("连接类型: 无网络\n");
                else sb.append("连接类型: ").append(ni.getTypeName())
                       .append(ni.isConnected() ? "（已连接）" : "（未连接）").append("\n");
            }
        } catch (Throwable e) { sb.append("连接类型: 读取失败\n"); }

        // WiFi 名称 + 信号
        try {
            WifiManager wm = (WifiManager) ctx.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wm != null) {
                WifiInfo info = wm.getConnectionInfo();
                String ssid = info == null ? null : info.getSSID();
                // getSSID returns the name wrapped in quotes, or a placeholder containing
                // "unknown" when the name cannot be read; that placeholder case is reported as
                // unreadable.
                if (ssid == null || ssid.contains("unknown")) {
                    sb.append("WiFi 名称: 读不到（需要定位权限，或当前不是 WiFi）\n");
                } else {
                    // The surrounding quotes are stripped so only the bare network name is
                    // printed.
                    sb.append("WiFi 名称: ").append(ssid.replace("\"", "")).append("\n");
                }
                if (info != null) {
                    sb.append("WiFi 信号强度: ").append(info.getRssi()).append(" dBm\n");
                    sb.append("WiFi 连接速度: ").append(info.getLinkSpeed()).append(" Mbps\n");
                }
                sb.append("WiFi 开关: ").append(wm.isWifiEnabled() ? "开" : "关").append("\n");
            }
        } catch (Throwable e) { sb.append("WiFi 信息: 读取失败\n"); }

        // 所有 IPv4 地址（关键：看有没有多个网段）
        sb.append("\n本机所有 IPv4 地址:\n");
        try {
            // Unlike localNet, this loop keeps down interfaces and p2p/dummy names, so every
            // non-loopback IPv4 address shows up and several subnets are easy to spot.
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InterfaceAddress ia : ni.getInterfaceAddresses()) {
                    InetAddress ad = ia.getAddress();
                    if (ad instanceof Inet4Address && !ad.isLoopbackAddress()) {
                        sb.append("  ").append(ni.getName()).append(": ")
                          .append(ad.getHostAddress()).append("/").append(ia.getNetworkPrefixLength())
                          .append(ni.isUp() ? "  (up)" : "  (down)").append("\n");
                    }
                }
            }
        } catch (Throwable e) { sb.append("  （枚举失败）\n"); }

        // 选定的"本网段"
        Discovery.LocalNet net = Discovery.localNet();
        // net is null when localNet found no usable address or its enumeration threw.
        if (net != null) {
            sb.append("\n本网段: ").append(net.ip).append("/").append(net.prefix)
              .append("  网卡 ").append(net.iface).append("\n");
            sb.append("定向广播地址: ").append(net.broadcast()).append("\n");
            // The host count comes from DiscoveryCore.subnetHosts for this ip and prefix, called
            // with 1024.
            sb.append("网段可用主机数: ")
              .append(DiscoveryCore.subnetHosts(net.ip, net.prefix, 1024).size()).append("\n");
        } else {
            sb.append("\n本网段: 读取失败（会影响广播和扫描）\n");
        }

        // 网关（DHCP）
        try {
            WifiManager wm = (WifiManager) ctx.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wm != null) {
                DhcpInfo d = wm.getDhcpInfo();
                if (d != null) {
                    // intToIp prints each int address with its lowest byte first, and a zero field
                    // prints as "-".
                    sb.append("DHCP: 网关 ").append(intToIp(d.gateway))
                      .append("  掩码 ").append(intToIp(d.netmask))
                      .append("  DNS ").append(intToIp(d.dns1)).append(" / ").append(intToIp(d.dns2))
                      .append("\n");
                }
            }
        } catch (Throwable ignored) {}

        sb.append("\n");
        return net;
    }

    // ------------------------------------------------------------- 自动发现

    private static List<DiscoveryCore.Found> appendDiscovery(
            Context ctx, StringBuilder sb, Discovery.LocalNet net, Progress progress, boolean deepScan) {
        sb.append("--- 自动发现测试（真实执行）---\n");

        // found starts as an empty list, so the isEmpty checks below still work if the broadcast
        // search throws.
        List<DiscoveryCore.Found> found = new ArrayList<>();

        // 1) 纯广播
        String bcast = net == null ? null : net.broadcast();
        // The report names both the limited broadcast address and, when a subnet is known, the
        // directed broadcast.
        sb.append("广播目标: 255.255.255.255").append(bcast == null ? "" : (", " + bcast)).append("\n");
        try {
            long t0 = System.currentTimeMillis();
            // The returned list replaces the empty one; 4000 is passed on as the wait time.
            found = Discovery.search(ctx, 4000);
            long t1 = System.currentTimeMillis();
            sb.append("广播耗时: ").append(t1 - t0).append(" ms\n");
            sb.append("广播找到: ").append(found.size()).append(" 台\n");
            for (DiscoveryCore.Found f : found) sb.append("  - ").append(f.toString()).append("\n");
        } catch (Throwable e) {
            sb.append("广播执行失败: ").append(e).append("\n");
        }

        // 2) 广播没结果 → 自动做整段扫描
        if (found.isEmpty() && deepScan && net != null && net.prefix <= 30) {
            sb.append("\n[广播无结果] 自动切换子网 TCP 扫描（这个最靠谱）\n");
            // progress is optional, so each step call is guarded against null.
            if (progress != null) progress.step("广播没结果，正在扫描整个网段的 8765 端口…");
            try {
                long t0 = System.currentTimeMillis();
                // Each host gets a 600 ms TCP connect timeout on port 8765.
                List<String> hosts = Discovery.scanSubnet(ctx, 8765, 600);
                long t1 = System.currentTimeMillis();
                sb.append("扫描 ").append(net.ip).append("/").append(net.prefix)
                  .append(" 的 TCP 8765，耗时 ").append(t1 - t0).append(" ms\n");
                sb.append("开放 8765 的地址: ").append(hosts.isEmpty() ? "无" : hosts.toString()).append("\n");
                // 对每个开放的跑 UDP 单播识别，名字/版本/端口能显示出来
                for (String h : hosts) {
                    DiscoveryCore.Found f = Discovery.probeHost(h, 2000);
                    if (f != null) {
                        // The reply is copied with the source tag "scan+unicast", so the report
                        // shows how the host was found.
                        DiscoveryCore.Found viaScan = new DiscoveryCore.Found(
                                f.host, f.port, f.name, f.version, "scan+unicast");
                        found.add(viaScan);
                        sb.append("  - ").append(viaScan.toString()).append("\n");
                    } else {
                        // 端口开但 UDP 没应答
                        found.add(new DiscoveryCore.Found(h, 8765, "未知(端口开放)", "", "scan"));
                        sb.append("  - ").append(h).append(":8765 端口开放，但 UDP 单播无应答\n");
                    }
                }
            } catch (Throwable e) {
                sb.append("扫描失败: ").append(e).append("\n");
            }
        }

        // This is reached when both the broadcast and the optional scan left the list empty.
        if (found.isEmpty()) {
            sb.append("\n!! 广播和扫描都没找到电脑。可能原因：\n");
            sb.append("   1. 电脑上被控端没在运行（先确认任务管理器里有 BrivoZa-Agent.exe）\n");
            sb.append("   2. 电脑防火墙没放行（被控端窗口上点「一键修复」）\n");
            sb.append("   3. 路由器开了 AP 隔离\n");
            sb.append("   4. 电脑和手表不在同一个网段\n");
        }
        sb.append("\n");
        return found;
    }

    // ------------------------------------------------------------- TCP 连通性

    private static void appendTcpTests(StringBuilder sb, List<DiscoveryCore.Found> found) {
        sb.append("--- TCP 连通测试 ---\n");
        // With no targets, the section prints a skip note and returns early.
        if (found.isEmpty()) {
            sb.append("（没有可测的目标，跳过）\n\n");
            return;
        }
        for (DiscoveryCore.Found f : found) {
            // Hosts are tested one after another with a 4000 ms timeout each, so the time this
            // section takes grows with the number of hosts found.
            DiscoveryCore.PingResult r = DiscoveryCore.pingDetailed(f.host, f.port, 4000);
            sb.append("  ").append(f.host).append(":").append(f.port)
              .append("  ->  ").append(r.describe()).append("\n");
        }
        sb.append("\n");
    }

    // ------------------------------------------------------------- 手动验证某地址

    /** 手动输入一个 IP 做验证，返回该 IP 的诊断片段。 */
    public static String manualTest(String host) {
        StringBuilder sb = new StringBuilder();
        sb.append("--- 手动测试 ").append(host).append(" ---\n");
        // The unicast probe waits up to 3000 ms; a null result means no reply.
        DiscoveryCore.Found f = Discovery.probeHost(host, 3000);
        sb.append("UDP 单播探测(8766): ").append(f == null ? "无应答" :
                ("有应答 -> " + f.name + " 端口 " + f.port)).append("\n");
        // The port from the reply is used when it is positive; otherwise the test falls back to
        // 8765.
        int port = (f != null && f.port > 0) ? f.port : 8765;
        DiscoveryCore.PingResult r = DiscoveryCore.pingDetailed(host, port, 4000);
        sb.append("TCP 连接 ").append(host).append(":").append(port).append(": ").append(r.describe()).append("\n");
        sb.append("结论: ");
        // The verdict depends on r.ok and then r.reason. "refused" means the packet arrived but
        // nothing was listening, "timeout" prints a checklist, and any other reason is treated as
        // unreachable.
        if (r.ok) sb.append("一切正常，可以直接连接。\n");
        else if ("refused".equals(r.reason)) sb.append("包到达了电脑，但端口没人监听 —— **被控端程序没在运行**。\n");
        else if ("timeout".equals(r.reason)) {
            sb.append("包没有到达电脑。依次排查：\n");
            sb.append("      1) 电脑是不是休眠/关机了\n");
            sb.append("      2) 电脑连的是不是同一个 WiFi\n");
            sb.append("      3) 路由器有没有开「AP 隔离」\n");
            sb.append("      4) 电脑防火墙是否放行\n");
        } else sb.append("网络不可达，确认两边在同一网段。\n");
        return sb.toString();
    }

    // ------------------------------------------------------------- 工具

    private static String orDash(String s) { return s == null ? "-" : s; }

    /**
     * Null or empty input gives "-". Otherwise the elements are joined with ", ".
     */
    private static String join(String[] a) {
        if (a == null || a.length == 0) return "-";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < a.length; i++) {
            if (i > 0) sb.append(", ");
            sb.append(a[i]);
        }
        return sb.toString();
    }

    /** android.permission.READ_MEDIA_IMAGES → READ_MEDIA_IMAGES */
    private static String shortName(String perm) {
        // Without a dot, lastIndexOf returns -1 and the whole string is returned unchanged.
        int i = perm.lastIndexOf('.');
        return i >= 0 ? perm.substring(i + 1) : perm;
    }

    private static String intToIp(int ip) {
        // Zero means the field is unset, so it prints as "-" instead of 0.0.0.0.
        if (ip == 0) return "-";
        // Bytes are read from lowest to highest; for example 0x0102A8C0 gives 192.168.2.1. The &
        // 0xFF mask keeps sign extension from the shifts out of the output.
        return (ip & 0xFF) + "." + ((ip >> 8) & 0xFF) + "." + ((ip >> 16) & 0xFF) + "." + ((ip >> 24) & 0xFF);
    }
}
