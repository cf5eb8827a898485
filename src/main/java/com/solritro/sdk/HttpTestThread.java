/*
 * Runs an HTTP download check on a background thread. It issues one GET with a caller-set Host
 * header through the Apache HttpClient and requires status 200, an entity and a content type. It
 * then streams the body byte by byte against a repeating expected pattern. The outcome goes back
 * through result[0]: 1 only when exactly 90000 matching bytes arrive, 0 on a stop request, and
 * unchanged on any other failure. Progress goes to the test listener every 3000 bytes, and once
 * the request is built the finally block shuts the connection manager down.
 */
package com.solritro.sdk;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;

final class HttpTestThread extends Thread {
    final Test test;
    private final String url;
    private final String hostHeader;
    /**
     * Single-element out-parameter shared with the caller; only index 0 is written.
     */
    private final int[] result;
    /**
     * Pattern the body must repeat: byte n is compared with expected[n % expected.length], so the
     * array must not be empty or the modulo throws ArithmeticException.
     */
    private final byte[] expected;

    HttpTestThread(Test test, String name, String url, String hostHeader,
            int[] result, byte[] expected) {
        super(name);
        this.test = test;
        this.url = url;
        this.hostHeader = hostHeader;
        this.result = result;
        this.expected = expected;
    }

    @Override
    public final void run() {
        /* Run the HTTP test in background. */
        test.logger.logDebug("Creating HTTP parameters");
        BasicHttpParams params = new BasicHttpParams();
        test.logger.logDebug("Setting HTTP request timeout");
        // Connect and read timeouts are both 20000 ms; a stalled read ends in an IOException
        // handled below.
        HttpConnectionParams.setConnectionTimeout(params, 20 * 1000);
        HttpConnectionParams.setSoTimeout(params, 20 * 1000);
        test.logger.logDebug("Creating HTTP client");
        DefaultHttpClient httpClient = new DefaultHttpClient(params);
        test.logger.logDebug("Creating HTTP request for ", this.url);
        HttpGet request = new HttpGet(this.url);
        test.logger.logDebug("Setting host header to ", this.hostHeader);
        // Sets the Host header explicitly, so the host named in the request can differ from the
        // one in the URL.
        request.setHeader("Host", hostHeader);
        test.logger.logDebug("Obtaining connection manager");
        // Obtained before the try so the finally block can shut it down however the request ends.
        ClientConnectionManager connectionManager =
                httpClient.getConnectionManager();
        // Stays null until the entity content is opened, so the finally block closes only a stream
        // that exists.
        InputStream testInput = null;
        try {
            test.logger.logDebug("Executing HTTP request");
            HttpResponse response = httpClient.execute(request);
            test.logger.logDebug("Obtaining status line");
            StatusLine statusLine = response.getStatusLine();
            if (statusLine == null) {
                test.logger.logWarning("HTTP response without status line");
                return;
            }
            int statusCode = statusLine.getStatusCode();
            test.logger.logDebug("HTTP status code is ", statusCode);
            if (statusCode != 200) {
                test.logger.logWarning("HTTP response with status code ",
                        statusCode);
                return;
            }
            test.logger.logDebug("Obtaining content entity");
            HttpEntity entity = response.getEntity();
            if (entity == null) {
                test.logger.logWarning("HTTP response without content entity");
                return;
            }
            test.logger.logDebug("Content length is ",
                    entity.getContentLength(),
                    ", obtaining content type");
            Header contentType = entity.getContentType();
            if (contentType == null) {
                test.logger.logWarning(
                        "HTTP response content without content type");
                return;
            }
            test.logger.logDebug("Content type is ", contentType.getValue());
            testInput = entity.getContent();
            int totalBytes = 0;
            while (true) {
                // Checked before every byte so a stop request ends the loop promptly.
                if (test.stopRequested) {
                    result[0] = 0;
                    break;
                }
                // read() returns 0 to 255, or -1 at end of stream.
                int nextByte = testInput.read();
                if (nextByte < 0) {
                    // The body must total exactly 90000 bytes; for example 89999 bytes logs a
                    // length warning and leaves result[0] unchanged.
                    if (totalBytes != 90000) {
                        test.logger.logWarning(
                                "HTTP response content with unexpected length ",
                                totalBytes);
                        break;
                    } else {
                        test.logger.logDebug("Test passed");
                        result[0] = 1;
                        break;
                    }
                } else if (nextByte != expected[totalBytes % expected.length]) {
                    test.logger.logWarning(
                            "HTTP response content mismatch at offset ",
                            totalBytes);
                    break;
                }
                totalBytes++;
                // Fires 30 times over a full body; at 45000 bytes the listener receives 100 *
                // 45000 / 90000 = 50.
                if ((totalBytes % 3000 == 0) &&
                        test.listener != null) {
                    test.listener.testProgress(100 * totalBytes /
                            90000);
                }
            }
        } catch (IOException e) {
            // Covers connection, timeout and read failures; result[0] is left unchanged.
            test.logger.logWarning("Error executing HTTP request", e);
        } finally {
            test.logger.logDebug("Closing HTTP content input stream");
            if (testInput != null) {
                try {
                    testInput.close();
                } catch (IOException e) {
                    test.logger.logWarning(
                            "Error closing HTTP content input stream", e);
                }
            }
            test.logger.logDebug("Shutting down HTTP connection");
            // Runs after the content stream is closed, releasing the client's connections.
            connectionManager.shutdown();
        }
    }
}
