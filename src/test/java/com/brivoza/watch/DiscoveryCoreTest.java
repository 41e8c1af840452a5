/*
 * Tests DiscoveryCore's IPv4 arithmetic and reply parsing on plain values, with no sockets
 * involved.
 */
package com.brivoza.watch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DiscoveryCoreTest {

    @Test
    public void ipToLongRejectsMalformedAddresses() {
        assertEquals(0x0A4D0002L, DiscoveryCore.ipToLong("10.77.0.2"));
        assertEquals(0xFFFFFFFFL, DiscoveryCore.ipToLong("255.255.255.255"));
        assertEquals("255.255.255.255", DiscoveryCore.longToIp(0xFFFFFFFFL));
        for (String bad : new String[] {"10.77.0", "10.77.0.2.1", "10.77.0.256", "10.77.0.-1", "10.77.x.2", ""}) {
            assertEquals(bad, -1L, DiscoveryCore.ipToLong(bad));
        }
    }

    @Test
    public void directedBroadcast() {
        assertEquals("192.168.2.255", DiscoveryCore.directedBroadcast("192.168.2.5", 24));
        assertEquals("192.168.2.5", DiscoveryCore.directedBroadcast("192.168.2.5", 32));
        assertEquals("255.255.255.255", DiscoveryCore.directedBroadcast("192.168.2.5", 0));
        assertNull(DiscoveryCore.directedBroadcast("192.168.2.5", 33));
        assertNull(DiscoveryCore.directedBroadcast("192.168.2", 24));
    }

    @Test
    public void subnetHostsLeaveOutNetworkAndBroadcastAndHonourCap() {
        List<String> hosts = DiscoveryCore.subnetHosts("10.77.0.2", 28, 1024);
        assertEquals(14, hosts.size());
        assertEquals("10.77.0.1", hosts.get(0));
        assertEquals("10.77.0.14", hosts.get(13));
        assertEquals(List.of("192.168.2.1", "192.168.2.2", "192.168.2.3"), DiscoveryCore.subnetHosts("192.168.2.9", 24, 3));
        assertTrue(DiscoveryCore.subnetHosts("192.168.2.9", 31, 1024).isEmpty());
    }

    /**
     * Passes the buffer with its length, the sender address and the via label, as a received
     * datagram would supply them.
     */
    private static DiscoveryCore.Found parse(String json) {
        byte[] data = json.getBytes(StandardCharsets.UTF_8);
        return DiscoveryCore.parse(data, data.length, "10.77.0.1", "broadcast");
    }

    @Test
    public void parseAcceptsReplyAndRejectsWrongMarkerOrPort() {
        DiscoveryCore.Found f = parse("{\"brivoza\":\"BRIVOZA_REPLY\",\"port\":9000,\"name\":\"书房\",\"version\":\"2.1\"}");
        assertEquals("10.77.0.1", f.host);
        assertEquals(9000, f.port);
        assertEquals("书房", f.name);
        assertEquals("2.1", f.version);
        assertEquals("broadcast", f.via);
        // The marker must be the value of the "brivoza" field, not just appear elsewhere in the
        // text. Ports 0 and 65536 are rejected, and truncated JSON must give null rather than
        // throw.
        assertNull(parse("{\"brivoza\":\"BRIVOZA_ACK\",\"note\":\"BRIVOZA_REPLY\",\"port\":9000}"));
        assertNull(parse("{\"brivoza\":\"BRIVOZA_REPLY\",\"port\":0}"));
        assertNull(parse("{\"brivoza\":\"BRIVOZA_REPLY\",\"port\":65536}"));
        assertNull(parse("{\"brivoza\":\"BRIVOZA_REPLY\",\"port\":"));
    }
}
