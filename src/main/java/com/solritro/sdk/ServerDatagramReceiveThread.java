/*
 * Receives one datagram into a caller-supplied packet on its own thread, so the calling thread
 * does not block. The packet is updated in place; an IOException is logged as a warning and
 * swallowed, and the thread then logs its exit.
 */
package com.solritro.sdk;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;

final class ServerDatagramReceiveThread extends Thread {
    final Test test;
    private final DatagramSocket socket;
    private final DatagramPacket packet;

    ServerDatagramReceiveThread(Test test, String name,
            DatagramSocket socket, DatagramPacket packet) {
        super(name);
        this.test = test;
        this.socket = socket;
        this.packet = packet;
    }

    @Override
    public final void run() {
        /* Receive packet #2 from server in background. */
        test.logger.logDebug("Receiving packet #2 from server in thread");
        try {
            // Blocks until a datagram arrives or the socket raises an IOException.
            socket.receive(packet);
        } catch (IOException e) {
            test.logger.logWarning("Error receiving packet #2 from server", e);
        }
        test.logger.logDebug("Exiting receive thread");
    }
}
