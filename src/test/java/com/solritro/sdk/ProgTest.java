/*
 * Runs the app's bundled ip, proxy and bypass programs as child processes from the files directory
 * and checks them over real sockets and a tunnel socket reached through ProxyTest.tun. fresh
 * clears the Proxy, External and VpnClientExample singletons by reflection so each test uses its
 * own directory. restart checks that Proxy relaunches a killed child; socks relays data through
 * the SOCKS listener; ip feeds ip commands to VpnClientExample's IPC loop. bypass hand-builds IPv4
 * UDP and TCP packets, writes them into the tunnel and checks the replies byte by byte, using sum
 * and pseudo for checksums.
 */
package com.solritro.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import com.solritro.app.shared.VpnClientExample;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.Arrays;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

/** The app's programs ip, proxy and bypass, run from the files directory as the app runs them. */
@RunWith(RobolectricTestRunner.class)
public class ProgTest {
    private Context ctx;
    private External ext;
    private String base;

    /** The singletons keep the files directory of the test that made them: stop and forget them. */
    @Before
    public void fresh() throws Exception {
        // An earlier test's proxy may still be running; stopping it first keeps its children from
        // surviving into this test.
        Proxy old = (Proxy) field(Proxy.class, "instance").get(null);
        if (old != null)
            old.stopProxy();
        field(Proxy.class, "instance").set(null, null);
        field(Proxy.class, "initialized").set(null, false);
        field(External.class, "instance").set(null, null);
        field(VpnClientExample.class, "instance").set(null, null);
        ctx = RuntimeEnvironment.getApplication();
        base = new Feat(ctx).getBasePath();
        // External is fetched only after the reset, so it is built for this test's context.
        ext = External.getInstance(ctx);
    }

    @Test
    public void restart() throws Exception {
        Proxy proxy = Proxy.getInstance(ctx);
        assertTrue(proxy.startProxy(null, false, 0));
        try {
            // startProxy launches both proxy and bypass; their pids are taken once each is seen
            // alive.
            long socks = child("proxy", 0), bypass = child("bypass", 0);
            // Starting the proxy also leaves iperf in the base directory as an executable.
            assertTrue(new File(base, "iperf").canExecute());
            assertEquals(1, External.kill(base + "/bypass", 9));
            // A new bypass pid must appear while proxy keeps its pid, so only the killed child was
            // restarted.
            assertTrue(child("bypass", bypass) != bypass);
            assertEquals(socks, child("proxy", 0));
        } finally {
            proxy.stopProxy();
        }
        // Signal 0 only probes: both counts at zero mean stopProxy left no child behind.
        assertEquals(0, External.kill(base + "/proxy", 0) + External.kill(base + "/bypass", 0));
    }

    @Test
    public void socks() throws Exception {
        Process p = start("proxy");
        java.net.Proxy via = new java.net.Proxy(java.net.Proxy.Type.SOCKS, new InetSocketAddress("127.0.0.1", 1701));
        try (ServerSocket srv = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            srv.setSoTimeout(5000);
            Socket c = new Socket(via);
            // The proxy may not be listening yet, so a failed connect is retried every 100 ms with
            // a fresh socket, and the error is rethrown after 51 attempts.
            for (int i = 0; !c.isConnected(); i++) {
                try {
                    c.connect(srv.getLocalSocketAddress(), 5000);
                } catch (java.io.IOException e) {
                    if (i == 50)
                        throw e;
                    c = new Socket(via);
                    Thread.sleep(100);
                }
            }
            c.getOutputStream().write("ping".getBytes());
            // Half-closing lets the server's readAllBytes end after the 4 bytes.
            c.shutdownOutput();
            try (Socket s = srv.accept()) {
                assertEquals("ping", new String(s.getInputStream().readAllBytes()));
                s.getOutputStream().write("pong".getBytes());
            }
            assertEquals("pong", new String(c.getInputStream().readAllBytes()));
            c.close();
        } finally {
            p.destroy();
        }
        // The assertion requires the program to exit with 0 after destroy, not to die by the
        // signal.
        assertEquals(0, p.waitFor());
    }

    @Test
    public void ip() throws Exception {
        Object vpn = call(VpnClientExample.class, "getInstance", ctx);
        // Mode 0771 makes the copy executable; copyAsset must return 0.
        assertEquals(0, ext.copyAsset("ip", 0771));
        // Any channel left open is closed before a fresh one is opened.
        call(vpn, "ipcClose");
        assertTrue((int) call(vpn, "ipcOpen") >= 0);
        // The client loop runs on its own thread so the ip commands below are answered while it
        // waits.
        Thread t = new Thread((Runnable) vpn, "client-main");
        t.start();
        // What openvpn runs for "topology subnet" and one pushed route
        for (String args : new String[] {"link set dev tun0 up mtu 1500", "addr add dev tun0 10.8.0.2/24 broadcast 10.8.0.255",
                                         "route add 10.0.0.0/8 via 10.8.0.1"}) {
            // Each command runs base/ip with the words split on spaces and must exit 0.
            String[] cmd = (base + "/ip " + args).split(" ");
            assertEquals(0, ext.runProcess(null, cmd, false, null, null, null).waitFor());
        }
        // The route command runs last, so waiting for it, up to 100 times 50 ms, means all three
        // were handled.
        for (int i = 0; i < 100 && !Arrays.asList("10.0.0.0/8").equals(field(vpn, "routes").get(vpn)); i++)
            Thread.sleep(50);
        // Setting stop and then triggering the IPC wakes the loop so it sees the flag and returns,
        // letting join finish.
        field(vpn, "stop").set(vpn, true);
        call(vpn, "ipcTrigger");
        t.join();
        call(vpn, "ipcClose");
        assertEquals(1500, field(vpn, "mtu").get(vpn));
        assertArrayEquals(new byte[] {10, 8, 0, 2}, (byte[]) field(vpn, "local").get(vpn));
        assertEquals(24, field(vpn, "localLen").get(vpn));
        assertArrayEquals(new byte[] {10, 8, 0, 1}, (byte[]) field(vpn, "remote").get(vpn));
        assertEquals(Arrays.asList("10.0.0.0/8"), field(vpn, "routes").get(vpn));
    }

    @Test
    public void bypass() throws Exception {
        Process p = start("bypass");
        // Any socket left open is dropped before tunOpen must succeed.
        ProxyTest.tun("tunClose");
        assertTrue(ProxyTest.tun("tunOpen") >= 0);
        try (DatagramSocket udp = new DatagramSocket(0, InetAddress.getLoopbackAddress());
             ServerSocket tcp = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            udp.setSoTimeout(5000);
            tcp.setSoTimeout(5000);
            // UDP: one datagram each way
            byte[] q = packet(17, ByteBuffer.allocate(12).putShort((short) 5000).putShort((short) udp.getLocalPort())
                                             .putShort((short) 12).putShort((short) 0).put("ping".getBytes()).array());
            // The write is retried for up to 5 s while it fails, as bypass may still be starting.
            for (int i = 0; ProxyTest.tun("tunWrite", true, q, 0, q.length) < 0 && i < 50; i++)
                Thread.sleep(100);
            DatagramPacket d = new DatagramPacket(new byte[100], 100);
            udp.receive(d);
            assertEquals("ping", new String(d.getData(), 0, d.getLength()));
            udp.send(new DatagramPacket("pong".getBytes(), 4, d.getSocketAddress()));
            // The reply travels from the test socket's port to 5000; its payload follows the
            // 20-byte IP and 8-byte UDP headers, at offset 28.
            byte[] r = reply(17, udp.getLocalPort(), 5000);
            assertEquals("pong", new String(r, 28, r.length - 28));

            // TCP: handshake, then data each way
            int port = tcp.getLocalPort();
            // A SYN (flag 2) with sequence 100 opens the connection to the TCP server.
            send(tcp(port, 100, 0, 2, ""));
            r = reply(6, port, 5001);
            // Byte 33 (20 + 13) is the TCP flags byte, and 0x12 is SYN plus ACK; the
            // acknowledgement at offset 28 must be 101, one past the SYN.
            assertEquals(0x12, r[33]);
            assertEquals(101, ByteBuffer.wrap(r, 28, 4).getInt());
            // The reply's sequence number is its initial one, which the next segment acknowledges
            // as isn + 1.
            int isn = ByteBuffer.wrap(r, 24, 4).getInt();
            // Flags 0x18 are PSH plus ACK, carrying ping from sequence 101.
            send(tcp(port, 101, isn + 1, 0x18, "ping"));
            try (Socket s = tcp.accept()) {
                assertEquals("ping", new String(s.getInputStream().readNBytes(4)));
                s.getOutputStream().write("pong".getBytes());
                // Replies of exactly 40 bytes (20 IP plus 20 TCP) carry no data, so they are
                // skipped until the pong segment arrives.
                do {
                    r = reply(6, port, 5001);
                } while (r.length == 40);
                assertEquals(isn + 1, ByteBuffer.wrap(r, 24, 4).getInt());
                // 105 acknowledges the 4 ping bytes sent from 101; pong starts at offset 40, past
                // both headers.
                assertEquals(105, ByteBuffer.wrap(r, 28, 4).getInt());
                assertEquals("pong", new String(r, 40, r.length - 40));
            }
        } finally {
            ProxyTest.tun("tunClose");
            p.destroy();
        }
    }

    /** Copies and starts a program as Proxy's thread does. */
    private Process start(String name) {
        // copyAsset must return 0 before base/name is started with base as its only argument.
        assertEquals(0, ext.copyAsset(name, 505));
        return ext.runProcess(null, new String[] {base + "/" + name, base}, false, null, null, null);
    }

    /**
     * The pid of the live child <base>/name other than not, waited for up to 15 s. Meanwhile SystemClock moves
     * on and a trigger ends Proxy's select, so that its 2-s check of the children comes due.
     */
    private long child(String name, long not) throws Exception {
        // 150 rounds of 100 ms give the 15 s; each round advances the clock 3 s, past the 2-s
        // interval, so every round makes the check due.
        for (int i = 0; i < 150; i++) {
            for (ProcessHandle h : ProcessHandle.current().children().toArray(ProcessHandle[]::new))
                if (h.isAlive() && h.pid() != not && h.info().command().orElse("").equals(base + "/" + name))
                    return h.pid();
            ShadowSystemClock.advanceBy(Duration.ofSeconds(3));
            ProxyTest.tun("tunTrigger");
            Thread.sleep(100);
        }
        throw new AssertionError(name + " not running");
    }

    /** A TCP segment from 10.0.0.2:5001 to 127.0.0.1:port, in an IPv4 packet. */
    private static byte[] tcp(int port, int seq, int ack, int flags, String data) {
        // The TCP header is 20 bytes: ports, sequence, acknowledgement, 0x50 for a data offset of
        // five 32-bit words, flags, window 65535, and zero checksum and urgent pointer, followed
        // by the data.
        return packet(6, ByteBuffer.allocate(20 + data.length()).putShort((short) 5001).putShort((short) port).putInt(seq)
                                   .putInt(ack).put((byte) 0x50).put((byte) flags).putShort((short) 65535).putInt(0)
                                   .put(data.getBytes()).array());
    }

    /** An IPv4 packet from 10.0.0.2 to 127.0.0.1 around l4 (UDP or TCP), checksums filled in. */
    private static byte[] packet(int proto, byte[] l4) {
        byte[] p = ByteBuffer.allocate(20 + l4.length).put((byte) 0x45).put((byte) 0).putShort((short) (20 + l4.length))
                             .putInt(0).put((byte) 64).put((byte) proto).putShort((short) 0)
                             .put(new byte[] {10, 0, 0, 2, 127, 0, 0, 1}).put(l4).array();
        // The header checksum is computed over the 20 header bytes while its own field is still
        // zero, then written at offset 10.
        ByteBuffer.wrap(p).putShort(10, (short) sum(p, 0, 20, 0));
        // The layer-4 checksum sits at 26 for UDP (20 + 6) and at 36 for TCP (20 + 16), and covers
        // the segment plus the pseudo-header.
        ByteBuffer.wrap(p).putShort(proto == 17 ? 26 : 36, (short) sum(p, 20, l4.length, pseudo(p)));
        return p;
    }

    private static void send(byte[] p) throws Exception {
        assertEquals(p.length, ProxyTest.tun("tunWrite", true, p, 0, p.length));
    }

    /** The next packet on the tunnel socket, checked as Proxy needs it: from 127.0.0.1:sport to 10.0.0.2:dport. */
    private static byte[] reply(int proto, int sport, int dport) throws Exception {
        byte[] b = new byte[5000];
        int n, i = 0;
        // Polls up to 500 times at 10 ms, about 5 s, while tunRead returns a negative count.
        while ((n = ProxyTest.tun("tunRead", b, 0, b.length)) < 0 && i++ < 500)
            Thread.sleep(10);
        assertTrue(n > 0);
        ByteBuffer p = ByteBuffer.wrap(b = Arrays.copyOf(b, n));
        assertEquals(0x45, b[0]);
        assertEquals(n, p.getShort(2));
        // Masking with 0x3fff ignores the DF bit but requires MF and the fragment offset to be
        // zero.
        assertEquals(0, p.getShort(6) & 0x3fff);
        assertEquals(64, b[8]);
        assertEquals(proto, b[9]);
        assertEquals(0x7f000001, p.getInt(12));
        assertEquals(0x0a000002, p.getInt(16));
        assertEquals(sport, p.getShort(20) & 0xffff);
        assertEquals(dport, p.getShort(22) & 0xffff);
        // A correct checksum, summed together with the data it covers, gives zero after the
        // complement.
        assertEquals(0, sum(b, 0, 20, 0));
        assertEquals(0, sum(b, 20, n - 20, pseudo(b)));
        return b;
    }

    /** One's complement checksum of p[off..off+n) plus s; 0 over data holding its correct checksum. */
    private static int sum(byte[] p, int off, int n, int s) {
        for (int i = 0; i < n; i++)
            s += (p[off + i] & 0xff) << (i % 2 == 0 ? 8 : 0);
        // Carries are added back in until 16 bits remain.
        while (s >> 16 != 0)
            s = (s & 0xffff) + (s >> 16);
        return ~s & 0xffff;
    }

    /** The pseudo-header sum of an IPv4 packet with a 20-byte header. */
    private static int pseudo(byte[] p) {
        // Complementing sum over bytes 12 to 19 recovers the folded sum of both addresses; the
        // protocol and the layer-4 length (total length minus 20) are added, and sum folds any
        // carry later.
        return (~sum(p, 12, 8, 0) & 0xffff) + (p[9] & 0xff) + p.length - 20;
    }

    private static Field field(Object o, String name) throws Exception {
        // Accepts a Class for a static field or an instance for an instance field; only fields
        // declared on that exact class are found.
        Field f = (o instanceof Class ? (Class<?>) o : o.getClass()).getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    private static Object call(Object o, String name, Object... args) throws Exception {
        // The first declared method with that name and argument count is invoked; for a Class
        // target it is called with a null receiver, as a static method.
        for (Method m : (o instanceof Class ? (Class<?>) o : o.getClass()).getDeclaredMethods())
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                return m.invoke(o instanceof Class ? null : o, args);
            }
        throw new NoSuchMethodException(name);
    }
}
