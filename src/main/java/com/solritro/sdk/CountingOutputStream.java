package com.solritro.sdk;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Class that counts bytes as they are written to the stream.
 */
public final class CountingOutputStream extends OutputStream {

    // Instance - Output stream to actually write the bytes to
    private OutputStream out;

    // Instance - Total bytes written to the stream
    protected int bytesWritten;

    // Constructor - Constructs a counting stream
    protected CountingOutputStream(OutputStream out) {

        this.out = out;
        bytesWritten = 0;
    }

    // Method - Closes the stream
    @Override
    public final void close() throws IOException {
        // Closing does not reset the count.
        out.close();
    }

    // Method - Flushes the stream
    @Override
    public final void flush() throws IOException {
        out.flush();
    }

    // Method - Writes a range of bytes to the stream
    @Override
    public final void write(byte[] b, int off, int len) throws IOException {
        out.write(b, off, len);
        // The count grows only after the write returns, so a write that throws is not counted.
        bytesWritten += len;
    }

    // Method - Writes an array of bytes to the stream
    @Override
    public final void write(byte[] b) throws IOException {
        // This writes to out directly, not through this class's three-argument write, so each byte
        // is counted exactly once.
        out.write(b);
        bytesWritten += b.length;
    }

    // Method - Writes a single byte to the stream
    @Override
    public final void write(int b) throws IOException {
        out.write(b);
        ++bytesWritten;
    }
}
