/*
 * Resolves one host name on a background thread and stores the address in one slot of an array
 * shared with the caller. Several resolver threads can therefore fill one array in parallel, each
 * with its own index.
 */
package com.solritro.sdk;

import java.net.InetAddress;
import java.net.UnknownHostException;

final class DnsResolveThread extends Thread {
    final Test test;
    private final String hostName;
    private final int index;
    private final InetAddress[] addresses;

    DnsResolveThread(Test test, String name, String hostName, int index,
            InetAddress[] addresses) {
        super(name);
        this.test = test;
        this.hostName = hostName;
        this.index = index;
        this.addresses = addresses;
    }

    @Override
    public final void run() {
        /* Resolve host name in background. */
        test.logger.logDebug("Resolving DNS name ", hostName, " [", index, "]");
        try {
            // Writes only the slot at index, so threads with distinct indices do not overwrite
            // each other; an unresolvable name leaves that slot as it was.
            addresses[index] = InetAddress.getByName(hostName);
            test.logger.logDebug("IP address is ",
                    addresses[index].getHostAddress(), " [", index, "]");
        } catch (UnknownHostException e) {
            test.logger.logWarning("Error resolving DNS name ", hostName,
                    " [", index, "]", e);
        }
        test.logger.logDebug("Leaving resolver thread [", index, "]");
    }
}
