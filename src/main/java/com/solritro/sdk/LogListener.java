/*
 * Callback interface registered through Feat.setLogListener and stored by Logger.
 */
package com.solritro.sdk;

public interface LogListener
{
   void logUpdate(String logFilePath);
}
