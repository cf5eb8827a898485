/*
 * Sends one prepared datagram through the given socket on a background thread and logs before and
 * after. A failed send is logged as a warning and not retried in this thread. The thread gives no
 * other signal of the outcome.
 */
package com.solritro.sdk;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;

final class DatagramSendRetryThread extends Thread {
    final Test test;
    private final DatagramSocket socket;
    private final DatagramPacket packet;

    DatagramSendRetryThread(Test test, String name,
            DatagramSocket socket, DatagramPacket packet) {
        super(name);
        this.test = test;
        this.socket = socket;
        this.packet = packet;
    }

    @Override
    public final void run() {
        /* Send packet #1 to server in background. */
        test.logger.logDebug("Sending packet #1 to server in thread");
        try {
            socket.send(packet);
        } catch (IOException e) {
            test.logger.logWarning("Error sending packet #1 to server", e);
        }
        test.logger.logDebug("Exiting send thread");
    }
}
