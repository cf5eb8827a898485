/*
 * Drains a BufferedReader line by line until end of stream and logs each line at info level
 * through its own Logger, tagged "O" plus the given name. Each line is first cut to the text after
 * the first match of prefix, then rewritten with a regex replacement, each only when configured.
 * The reader is closed once the loop ends, whether by end of stream or by IOException.
 */
package com.solritro.sdk;

import java.io.BufferedReader;
import java.io.IOException;

final class StdoutReaderThread implements Runnable {
    final External external;
    private final BufferedReader reader;
    private final String prefix;
    private final String regex;
    private final String replacement;
    private final Logger logger;

    StdoutReaderThread(External external, String name,
            BufferedReader reader, String prefix,
            String regex, String replacement) {
        this.external = external;
        this.reader = reader;
        this.prefix = prefix;
        this.regex = regex;
        this.replacement = replacement;
        // Each reader gets its own Logger, with this object's hash code and the name prefixed by
        // "O".
        this.logger = new Logger(external.context, this.hashCode(), "O" + name,
                1 << 26, 1 << 25, 1 << 24);
    }

    @Override
    public final void run() {
        logger.logDebug("Entering stdout thread");
        String line;
        try {
            while ((line = reader.readLine()) != null) {
                if (prefix != null) {
                    int index = line.indexOf(prefix);
                    if (index >= 0) {
                        // For example, prefix "]: " turns "[1]: done" into "done"; lines without
                        // the prefix are kept whole.
                        line = line.substring(index + prefix.length());
                    }
                }
                // Needs both regex and replacement; with only one set, no replacement is made.
                if (regex != null && replacement != null) {
                    line = line.replaceAll(regex, replacement);
                }
                logger.logInfo(line);
            }
        } catch (IOException e) {
        }
        logger.logDebug("Leaving stdout thread");
        try {
            reader.close();
        } catch (IOException e) {
        }
    }
}
