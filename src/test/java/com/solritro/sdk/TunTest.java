/*
 * Starts TunService under Robolectric, asks it for a TUN, then checks the result with the host's
 * ip tool. A reader thread on the descriptor catches the ICMP echo request that a ping to the peer
 * sends through the device. Closing the descriptor must remove the device.
 */
package com.solritro.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.ParcelFileDescriptor;
import com.solritro.stubs.ShadowVpnBuilder;
import java.io.FileInputStream;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The system TUN that Proxy asks TunService for: a real device with its address and routes, carrying packets. */
@RunWith(RobolectricTestRunner.class)
public class TunTest {
    @Test
    public void up() throws Exception {
        Robolectric.buildService(TunService.class).create();
        // Proxy's first TUN (Proxy.java:2647): the test addresses, /30, MTU 1400, the default route
        ParcelFileDescriptor pfd = TunService.createTun("169.254.19.73", "169.254.19.74", 30, "169.254.19.73", null,
                1400, Arrays.asList("0.0.0.0/0"));
        assertNotNull(pfd);
        // ShadowVpnBuilder.last is set only by a successful establish(), so it names the device
        // that createTun just made.
        String dev = ShadowVpnBuilder.last.iface;
        String addr = ip("addr", "show", "dev", dev);
        assertTrue(addr, addr.contains("inet 169.254.19.74/30") && addr.contains("mtu 1400") && addr.contains(",UP"));
        assertTrue(ip("route").contains("default dev " + dev));

        // A ping to the peer leaves through the TUN: its echo request is read from the descriptor
        FutureTask<byte[]> echo = new FutureTask<byte[]>(() -> {
            FileInputStream in = new FileInputStream(pfd.getFileDescriptor());
            while (true) {
                byte[] p = new byte[2000];
                int n = in.read(p);
                // The packet must hold at least a 20-byte IPv4 header and an 8-byte ICMP header.
                // 0x45 is IPv4 with a 20-byte header, protocol byte 9 equal to 1 is ICMP, and byte
                // 20 equal to 8 is an echo request. Bytes 16 to 19 are the destination address.
                if (n >= 28 && p[0] == 0x45 && p[9] == 1 && p[20] == 8) {
                    return Arrays.copyOfRange(p, 16, 20);
                }
            }
        });
        Thread reader = new Thread(echo);
        // The loop never ends on its own, so a daemon thread keeps it from holding the JVM open
        // after the test.
        reader.setDaemon(true);
        reader.start();
        // Nothing answers on the TUN, so the ping times out after 500 ms. Its only effect is the
        // request that the reader picks up.
        assertFalse(InetAddress.getByName("169.254.19.73").isReachable(500));
        assertEquals("/169.254.19.73", InetAddress.getByAddress(echo.get(5, TimeUnit.SECONDS)).toString());

        // Closing the descriptor removes the device
        pfd.close();
        // ip link prints each device as its name followed by a colon. The device must be gone once
        // its only descriptor is closed.
        assertFalse(ip("link").contains(dev + ":"));
    }

    private static String ip(String... args) throws Exception {
        String[] cmd = new String[args.length + 1];
        cmd[0] = "/usr/sbin/ip";
        System.arraycopy(args, 0, cmd, 1, args.length);
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        // The whole output is read before waitFor, so a full pipe cannot stall the process. Error
        // output is merged in, so a failure shows up in the assertion message.
        String out = new String(p.getInputStream().readAllBytes(), "UTF-8");
        p.waitFor();
        return out;
    }
}
