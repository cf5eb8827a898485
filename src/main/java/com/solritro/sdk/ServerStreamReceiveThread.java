package com.solritro.sdk;

import java.io.IOException;
import java.io.InputStream;

/**
 * Fills the buffer through Test.readFully on a background thread. A negative result and an
 * IOException are both logged as receive failures, and no result is returned.
 */
final class ServerStreamReceiveThread extends Thread {
    final Test test;
    private final InputStream input;
    private final byte[] buffer;

    ServerStreamReceiveThread(Test test, String name,
            InputStream input, byte[] buffer) {
        super(name);
        this.test = test;
        this.input = input;
        this.buffer = buffer;
    }

    @Override
    public final void run() {
        /* Receive packet #2 from server in background. */
        test.logger.logDebug("Receiving packet #2 from server in thread");
        try {
            if (Test.readFully(test, input, buffer) < 0) {
                test.logger.logWarning("Error receiving packet #2 from server");
            }
        } catch (IOException e) {
            test.logger.logWarning("Error receiving packet #2 from server", e);
        }
        test.logger.logDebug("Exiting receive thread");
    }
}
