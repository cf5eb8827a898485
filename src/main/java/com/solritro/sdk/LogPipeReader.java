package com.solritro.sdk;

import android.content.Context;

final class LogPipeReader implements Runnable {
    final Logger logger;
    private final Context context;

    LogPipeReader(Logger logger, Context context) {
        this.logger = logger;
        this.context = context;
    }

    @Override
    public final void run() {
        /* Read messages from pipe and handle them. */
        byte[] message = new byte[5000];
        while (true) {
            int messageBytes = Logger.readPipe(message, message.length);
            // Zero or negative means no message; the 5 s sleep stops the loop from spinning, and
            // an interrupt only cuts the wait short because the loop never exits.
            if (messageBytes <= 0) {
                try {
                    Thread.sleep(5 * 1000L);
                } catch (InterruptedException e) {
                }
                continue;
            }
            String messageString = new String(message, 0, messageBytes);
            if (messageString.startsWith("ext:")) {
                String[] messageStringParts = messageString.split(":", 4);
                if (messageStringParts.length < 3) {
                    Logger.logNote("Message with fewer than two arguments");
                    continue;
                }
                if (messageStringParts[1].equals("pragma") &&
                        messageStringParts[2].equals("log")) {
                    if (messageStringParts.length < 4) {
                        Logger.logNote("Log pragma message without arguments");
                        continue;
                    }
                    // A lone "-" calls resetMasks instead of parsing two masks.
                    if (messageStringParts[3].equals("-")) {
                        Logger.logNote("Log mask reset");
                        Logger.resetMasks();
                    } else {
                        // The argument is "logcatMask:memoryMask"; a "-" as the second value makes
                        // the memory mask the bitwise complement of the logcat mask, e.g. 5 gives
                        // ~5 = -6.
                        String[] logMasks = messageStringParts[3].split(":");
                        if (logMasks.length < 2) {
                            Logger.logNote("Log pragma message with fewer than two "
                                    + "arguments");
                            continue;
                        }
                        try {
                            // Assigned before the memory mask is parsed, so a bad second number
                            // keeps the new logcat mask but skips writeMaskFile and the signal
                            // worker.
                            Logger.logcatMask = Integer.parseInt(logMasks[0]);
                        } catch (NumberFormatException e) {
                            Logger.logToLogcat("Error converting log mask " +
                                    logMasks[0], e);
                            continue;
                        }
                        if (logMasks[1].equals("-")) {
                            Logger.logNote("Complementary context mask");
                            Logger.memoryMask = ~Logger.logcatMask;
                        } else {
                            try {
                                Logger.memoryMask = Integer.parseInt(logMasks[1]);
                            } catch (NumberFormatException e) {
                                Logger.logToLogcat("Error converting context mask " +
                                        logMasks[1], e);
                                continue;
                            }
                        }
                    }
                    // Reached only after a reset or after both masks are set; any other ext
                    // message with three or more parts falls through without action.
                    Logger.writeMaskFile();
                    Logger.logNote("Creating signal worker thread");
                    new LogSignalWorker(this, "log-signal", context).start();
                }
            } else if (messageString.startsWith("log:")) {
                // Limit 5 keeps colons in the last field, and all five parts must be present.
                String[] messageStringParts = messageString.split(":", 5);
                if (messageStringParts.length != 5) {
                    Logger.logNote("Message must have four arguments");
                    continue;
                }
                int pid;
                int type;
                try {
                    pid = Integer.parseInt(messageStringParts[1]);
                    type = Integer.parseInt(messageStringParts[2]);
                } catch (NumberFormatException e) {
                    Logger.logNote("Error converting PID and log mask");
                    continue;
                }
                // Only the pid and type are parsed; the remaining two fields go to Logger.log
                // unchanged.
                Logger.log(type, pid, "-", messageStringParts[3],
                        messageStringParts[4], null);
            } else if (messageString.startsWith("tim:")) {
                // Format is "tim:name:systemTicks:userTicks"; e.g. "tim:x:12:30" adds 12 system
                // and 30 user ticks under "x".
                String[] messageStringParts = messageString.split(":", 4);
                if (messageStringParts.length != 4) {
                    Logger.logNote("Message must have three arguments");
                    continue;
                }
                int systemTicks;
                int userTicks;
                try {
                    systemTicks = Integer.parseInt(messageStringParts[2]);
                    userTicks = Integer.parseInt(messageStringParts[3]);
                } catch (NumberFormatException e) {
                    Logger.logNote("Error converting system time and user time");
                    continue;
                }
                Logger.addTicks(messageStringParts[1], systemTicks, userTicks);
            } else {
                Logger.logNote("Unsupported message type in line " + messageString);
            }
        }
    }
}
