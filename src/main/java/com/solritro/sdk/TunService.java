/*
 * Builds the system TUN device through Android's VpnService and exposes it to callers through the
 * static createTun. onCreate publishes the running service in the static instance field and
 * onDestroy clears it, so createTun only works between those two callbacks and returns null at any
 * other time. createTun2 sets the MTU, address, routes, DNS server and search domain on a
 * VpnService.Builder, then establishes the device. When the system revokes the tunnel, the proxy
 * is asked to restart its handler.
 */
package com.solritro.sdk;

import android.content.Context;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.util.Iterator;
import java.util.List;

/**
 * VpnService that creates the system TUN device.
 */
public class TunService extends VpnService {

    // Class - Current service instance
    private static TunService instance = null;

    // Instance - The current log sink for publishing messages
    private Logger log = null;

    // Method - Creates and establishes a tunnel device
    private ParcelFileDescriptor createTun2(String ifName, String address, int mask, String dnsServer, String domain, int mtu, List routes) {

        // Stays null unless establish succeeds, so any failure reaches callers as null rather than
        // as an exception.
        ParcelFileDescriptor pfd = null;
        log.logDebug("Configuring system TUN device");

        // Initialize the VpnService.Builder for the TUN device establishment
        Builder builder = new Builder();
        log.logDebug("Setting MTU to ", mtu);
        builder.setMtu(mtu);
        log.logDebug("Setting address to ", address, "/", mask);
        builder.addAddress(address, mask);
        Iterator i = routes.iterator();
        while (i.hasNext()) {
            String route = (String)i.next();
            log.logDebug("Adding route with destination ", route);
            int slash = route.indexOf('/');
            if (slash < 0) {
                log.logWarning("Route destination ", route, " lacks netmask");
            }
            else {
                String dest = route.substring(0, slash);
                int routeMask = 0;
                String routeMaskString = null;
                try {
                    routeMaskString = route.substring(slash + 1);
                    log.logDebug("Netmask is /", routeMaskString);
                    routeMask = Integer.parseInt(routeMaskString);
                }
                catch (NumberFormatException e) {
                    log.logWarning("Error parsing netmask ", routeMaskString, " of route destination ", route);
                    // Skips only this malformed route, so the remaining routes are still added.
                    continue;
                }
                log.logDebug("Adding route with destination ", dest, " and netmask /", routeMask);
                builder.addRoute(dest, routeMask);
            }
        }
        if (dnsServer != null) {
            log.logDebug("Setting DNS server to ", dnsServer);
            builder.addDnsServer(dnsServer);
        }
        else {
            log.logDebug("No DNS server requested");
        }
        if (domain != null) {
            log.logDebug("Setting DNS domain to ", domain);
            builder.addSearchDomain(domain);
        }
        else {
            log.logDebug("No DNS domain requested");
        }

        // Establish the VPN
        try {
            log.logDebug("Establishing");
            // Returns null when the user has not prepared the app for VPN use, and builder errors
            // are caught below.
            pfd = builder.establish();
            if (pfd == null) {
                log.logWarning("VPN is not prepared");
            }
        }
        catch (Exception e) {
            log.logWarning("Error configuring system TUN device", e);
        }
        return pfd;
    }
    // Method - Creates and establishes a system TUN device
    protected static ParcelFileDescriptor createTun(String ifName, String address, int mask, String dnsServer, String domain, int mtu, List routes) {

        ParcelFileDescriptor pfd = null;

        // With no service instance yet, or once it is destroyed, this returns null without logging.
        if (instance == null) {
        }
        else {
            pfd = instance.createTun2(ifName, address, mask, dnsServer, domain, mtu, routes);
        }

        return pfd;
    }

    @Override
    public void onCreate() {

        Context context = getApplicationContext();
        // hashCode becomes the logger's instance id, shown as its last five digits, and 4, 2 and 1
        // are the debug, info and warning trace bits.
        log = new Logger(context, hashCode(), "Proxy", 4, 2, 1);
        log.logDebug("Creating base service");
        // Set after the logger exists, because createTun2 logs through it.
        instance = this;
    }

    @Override
    public void onRevoke() {

        log.logInfo("System TUN device revoked");
        Proxy proxy = Proxy.getInstance(getApplicationContext());
        proxy.requestHandlerRestart();
    }

    @Override
    public void onDestroy() {

        log.logDebug("Destroying base service");
        // From here on, createTun returns null.
        instance = null;
    }
}
