package com.solritro.sdk;

import java.io.IOException;
import java.io.InputStream;

/**
 * Fills the buffer through Test.readFully on a background thread. A negative result and an
 * IOException are both logged as receive failures, and no result is returned.
 */
final class ClientStreamReceiveThread extends Thread {
    final Test test;
    private final InputStream input;
    private final byte[] buffer;

    ClientStreamReceiveThread(Test test, String name,
            InputStream input, byte[] buffer) {
        super(name);
        this.test = test;
        this.input = input;
        this.buffer = buffer;
    }

    @Override
    public final void run() {
        /* Receive packet #1 from client in background. */
        test.logger.logDebug("Receiving packet #1 from client in thread");
        try {
            if (Test.readFully(test, input, buffer) < 0) {
                test.logger.logWarning("Error receiving packet #1 from client");
            }
        } catch (IOException e) {
            test.logger.logWarning("Error receiving packet #1 from client", e);
        }
        test.logger.logDebug("Exiting receive thread");
    }
}
