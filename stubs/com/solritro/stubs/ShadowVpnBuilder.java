/*
 * Records what the builder is given, and establish() turns those records into a real TUN device on
 * the host through the ip tool.
 */
package com.solritro.stubs;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * Stand-in for Android's VpnService.Builder and the VPN system service behind it (Robolectric's fails at SDK 35):
 * records what TunService sets, and establish() makes a real TUN device in the private network namespace,
 * configured with the host's ip. Closing the returned descriptor removes the device.
 * Registered with shadows= in src/test/resources/robolectric.properties.
 */
@Implements(VpnService.Builder.class)
public class ShadowVpnBuilder {

    static {
        System.loadLibrary("tunjni");
    }

    // TUNSETIFF with IFF_TUN | IFF_NO_PI on fd: the new device's name, or null (tunjni.c)
    private static native String attach(int fd);

    /** The builder that established last, for the Device and tests. */
    public static ShadowVpnBuilder last;

    @RealObject
    private VpnService.Builder real;

    public int mtu;
    public final List<String> addresses = new ArrayList<String>();
    public final List<String> routes = new ArrayList<String>();
    public final List<String> dnsServers = new ArrayList<String>();
    public final List<String> searchDomains = new ArrayList<String>();
    /** The TUN device's name once established. */
    public String iface;

    @Implementation
    protected VpnService.Builder setMtu(int mtu) {
        this.mtu = mtu;
        return real;
    }

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        addresses.add(address + "/" + prefixLength);
        return real;
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        routes.add(address + "/" + prefixLength);
        return real;
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) {
        dnsServers.add(address);
        return real;
    }

    @Implementation
    protected VpnService.Builder addSearchDomain(String domain) {
        searchDomains.add(domain);
        return real;
    }

    @Implementation
    protected ParcelFileDescriptor establish() {
        ParcelFileDescriptor pfd = null;
        try {
            // Routes such as 0.0.0.0/0 must never reach the machine's own network
            for (String line : Files.readAllLines(Paths.get("/proc/net/dev"))) {
                int colon = line.indexOf(':');
                String name = colon < 0 ? "" : line.substring(0, colon).trim();
                if (colon >= 0 && !name.equals("lo") && !name.startsWith("tun")) {
                    throw new IllegalStateException("Not in a private network namespace (" + name + "), no TUN");
                }
            }
            pfd = ParcelFileDescriptor.open(new File("/dev/net/tun"), ParcelFileDescriptor.MODE_READ_WRITE);
            iface = attach(pfd.getFd());
            if (iface == null) {
                throw new IllegalStateException("TUNSETIFF failed");
            }
            for (String a : addresses) {
                ip("addr", "add", a, "dev", iface);
            }
            if (mtu > 0) {
                ip("link", "set", "dev", iface, "mtu", Integer.toString(mtu));
            }
            ip("link", "set", "dev", iface, "up");
            for (String r : routes) {
                ip("route", "add", r, "dev", iface);
            }
        }
        catch (IOException | RuntimeException e) {
            if (pfd != null) {
                try {pfd.close();} catch (IOException e2) {}
            }
            throw e instanceof RuntimeException ? (RuntimeException) e : new IllegalStateException(e);
        }
        last = this;
        return pfd;
    }

    // Runs the host's ip (never the app's own ip helper) and fails with its output
    private static void ip(String... args) throws IOException {
        List<String> cmd = new ArrayList<String>();
        cmd.add(new File("/sbin/ip").exists() ? "/sbin/ip" : "/usr/sbin/ip");
        for (String a : args) {
            cmd.add(a);
        }
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), "UTF-8").trim();
        try {
            if (p.waitFor() != 0) {
                throw new IllegalStateException(String.join(" ", cmd) + ": " + out);
            }
        }
        catch (InterruptedException e) {
            throw new IOException(e);
        }
    }
}
