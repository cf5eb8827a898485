/*
 * Timer callback: under Logger's class lock, notifies its listener, then flushes the log.
 */
package com.solritro.sdk;

import java.util.TimerTask;

final class LogFlushTask extends TimerTask {
    @Override
    public final void run() {
        synchronized (Logger.class) {
            Logger.notifyListener();
            Logger.flushLog();
        }
    }
}
