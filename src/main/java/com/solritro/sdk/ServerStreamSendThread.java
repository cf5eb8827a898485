/*
 * Writes a whole byte array to an output stream on a separate thread, so a blocking write does not
 * hold up the caller. An IOException is only logged as a warning, and the thread then logs its
 * exit and ends.
 */
package com.solritro.sdk;

import java.io.IOException;
import java.io.OutputStream;

final class ServerStreamSendThread extends Thread {
    final Test test;
    private final OutputStream output;
    private final byte[] data;

    ServerStreamSendThread(Test test, String name,
            OutputStream output, byte[] data) {
        super(name);
        this.test = test;
        this.output = output;
        this.data = data;
    }

    @Override
    public final void run() {
        /* Send packet #2 to client in background. */
        test.logger.logDebug("Sending packet #2 to client in thread");
        try {
            output.write(this.data);
        } catch (IOException e) {
            test.logger.logWarning("Error sending packet #2 to client", e);
        }
        test.logger.logDebug("Exiting send thread");
    }
}
