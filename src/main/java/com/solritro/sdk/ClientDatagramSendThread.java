/*
 * Sends one caller-built datagram over a shared socket on its own thread. Nothing is returned: a
 * send IOException is logged as a warning and the thread exits, so the log is the only record of
 * whether the send succeeded.
 */
package com.solritro.sdk;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;

final class ClientDatagramSendThread extends Thread {
    final Test test;
    private final DatagramSocket socket;
    private final DatagramPacket packet;

    ClientDatagramSendThread(Test test, String name,
            DatagramSocket socket, DatagramPacket packet) {
        super(name);
        this.test = test;
        this.socket = socket;
        this.packet = packet;
    }

    @Override
    public final void run() {
        /* Send packet #2 to client in background. */
        test.logger.logDebug("Sending packet #2 to client in thread");
        try {
            socket.send(packet);
        } catch (IOException e) {
            test.logger.logWarning("Error sending packet #2 to client", e);
        }
        test.logger.logDebug("Exiting send thread");
    }
}
