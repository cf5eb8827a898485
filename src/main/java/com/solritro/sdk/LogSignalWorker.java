/*
 * Started by LogPipeReader after the log masks change; obtains External for the context, then
 * calls External.kill with Feat.SIGNAL_SIGHUP for the proxy and bypass paths under
 * Logger.basePath.
 */
package com.solritro.sdk;

import android.content.Context;

final class LogSignalWorker extends Thread {
    final LogPipeReader pipeReader;
    private final Context context;

    LogSignalWorker(LogPipeReader pipeReader, String name, Context context) {
        super(name);
        this.pipeReader = pipeReader;
        this.context = context;
    }

    @Override
    public final void run() {
        Logger.logNote("Entering signal worker thread");
        External.getInstance(context);
        External.kill(Logger.basePath + "/proxy", Feat.SIGNAL_SIGHUP);
        External.kill(Logger.basePath + "/bypass", Feat.SIGNAL_SIGHUP);
        Logger.logNote("Leaving signal worker thread");
    }
}
