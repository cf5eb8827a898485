package com.solritro.sdk;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.zip.GZIPOutputStream;

/**
 * Provides logging to Logcat, to a rotating log file and to an in-memory buffer of recent entries.
 * Each logger instance belongs to a named subsystem with its own trace bits.
 */
public class Logger {

    // Constants - size of memory event log
    private static final int RECENT_LOGS_SIZE = 200;

    // Constants - maximum size of log file before rotation
    private static final int MAX_LOGFILE_SIZE = 250000;

    // Instance - Name of the subsystem using this logger
    private String name;
    // Instance - Trace bits for debug messages of this subsystem
    private int debugFlag;
    // Instance - Trace bits for informational messages of this subsystem
    private int infoFlag;
    // Instance - Trace bits for warning messages of this subsystem
    private int warningFlag;
    // Instance - Shortened PID displayed in log message
    private String shortPid;

    // Class - Logcat output permission bits
    static int logcatMask;
    // Class - Local memory log permission bits
    static int memoryMask;

    // Class - Base path for log files
    static String basePath = null;
    // Class - Flag for a scheduled buffer flush
    static boolean flushScheduled = false;

    // Class - Maximum size of the log file before it is rotated
    private static int maxLogSize = MAX_LOGFILE_SIZE;

    // Class - Buffer for recent log messages
    private static String recentMessages[] = new String[RECENT_LOGS_SIZE];
    // Class - Current number of messages in recent message buffer
    private static int messageCount = 0;

    // Class - Buffer for recent log entries kept in memory
    private static String recentEntries[] = new String[20];
    // Class - Buffer for error pointers
    private static Throwable recentErrors[] = new Throwable[20];
    // Class - Number of entries written to the recent entry buffer
    private static int recentEntryCount = 0;

    // Class - Map of system time events by object
    private static Map systemTicks;
    // Class - Map of user time events by object
    private static Map userTicks;
    // Class - Map of last system time events by object
    private static Map lastSystemTicks;
    // Class - Map of last user time events by object
    private static Map lastUserTicks;

    // Class - Process ID - used in log messages by Java code
    private static int processId = android.os.Process.myPid();

    // Class - Whether the logger class has been initialized
    private static boolean initialized = false;
    // Class - Current application context
    private static Context context = null;
    // Class - Writer for the current log file
    private static PrintWriter logWriter = null;
    // Class - Byte-counting stream under the current log file
    private static CountingOutputStream logStream = null;
    // Class - Timer for timed log actions
    private static Timer timer = null;
    // Class - Calendar for log entries
    private static Calendar calendar = null;
    // Class - Listener registered for log messages
    private static LogListener listener = null;

    static {
        // The native methods at the end of this class need this library, so it is loaded once when
        // the class is first used, before any Logger exists.
        System.loadLibrary("logjni");
    }

    // Method - Sets the subsystem log permissions
    protected static void setLogcatMask(int mask) {

        logcatMask = mask;
        // A new mask empties the recent entry buffer, so the next error dump shows only entries
        // stored under the new masks.
        recentEntryCount = 0;
    }

    // Method - Returns current logcat mask setting
    protected static int getLogcatMask() {

        return logcatMask;
    }

    // Method - Sets the local memory subsystem log permission
    protected static void setMemoryMask(int mask) {

        memoryMask = mask;
        // As with the logcat mask, this empties the recent entry buffer.
        recentEntryCount = 0;
    }

    // Method - Returns current local memory setting
    protected static int getMemoryMask() {

        return memoryMask;
    }

    // Method - Resets subsystem log permissions to hardcoded defaults
    protected static synchronized void resetMasks() {

        logcatMask = 0x33333333;
        memoryMask = 0x00040000;
    }

    // Method - Writes the combined log mask to the mask file
    protected static void writeMaskFile() {

        FileOutputStream os = null;
        int mask;

        // Called from the constructor after basePath and context are set and the masks are reset,
        // so the file holds the default masks.
        logToLogcat("Announcing log mask", null);

        // Combine all masks into one mask
        mask = logcatMask | memoryMask;

        // Get rid of any previous mask file
        logToLogcat("Deleting existing log mask file", null);
        // basePath is the files directory, the same directory openFileOutput writes to, so this
        // removes the file rewritten below.
        File file = new File(basePath, "mask.dat");
        file.delete();

        // Write the new mask file
        logToLogcat("Writing new log mask file", null);
        try {
            // Mode 0 is Context.MODE_PRIVATE, which truncates any existing file.
            os = context.openFileOutput("mask.dat", 0);
            // The mask is written big-endian as four bytes, so 0x12345678 becomes 12 34 56 78.
            os.write((mask >> 24) & 0xff);
            os.write((mask >> 16) & 0xff);
            os.write((mask >> 8) & 0xff);
            os.write(mask & 0xff);
            os.close();
        }
        catch (IOException e) {
            // Failures only reach Logcat, because this method never throws to its caller.
            logToLogcat("Error creating log mask file", null);
            if (os != null) {
                try {
                    os.close();
                }
                catch (IOException ie) {}
            }
        }

        logToLogcat("Announced log mask", null);
    }

    // Method - Compresses log files, to external media if present
    protected static synchronized String compressLogs() {

        String outputFileName = null;
        GZIPOutputStream os = null;
        FileOutputStream fs = null;
        String fileList[];
        FileInputStream is = null;
        File filesDir;
        File storageDirectory;
        File inputFile;
        File outputFile;
        String outputPath;
        String state;
        int n;
        byte buf[];

        // Get the appropriate storage directory - use internal if no external
        filesDir = context.getFilesDir();
        storageDirectory = filesDir;
        logToLogcat("Compressing log files in " + filesDir.getAbsolutePath(), null);
        state = Environment.getExternalStorageState();
        logToLogcat("External media state is " + state, null);
        // External storage is used only in the writable MEDIA_MOUNTED state; any other state keeps
        // the output in internal storage.
        if (state.equals(Environment.MEDIA_MOUNTED)) {
            logToLogcat("External media present and writable", null);
            storageDirectory = Environment.getExternalStorageDirectory();
        }

        // Force the current data to disk
        if (logWriter != null) {
            // Pushes buffered entries out so the archive includes them.
            logWriter.flush();
        }

        // Compress the log data
        buf = new byte[10000];
        try {

            // Open the output file
            outputFile = new File(storageDirectory, "solritro.log.gz");
            outputPath = outputFile.getAbsolutePath();
            logToLogcat("Creating output file " + outputPath, null);
            fs = new FileOutputStream(outputFile);
            os = new GZIPOutputStream(fs);

            // Make the output file readable by others if it is in internal storage
            if (storageDirectory == filesDir) {
                logToLogcat("Changing mode of output file " + outputPath, null);
                // A negative result aborts through the catch below, so the method returns null.
                if (External.changeMode(outputPath, 0664) < 0) {
                    throw new IOException("Error changing mode of output file " + outputPath);
                }
            }

            // Compress the previous and current log files
            fileList = new String[2];
            // The older file goes first so the archive reads in time order. A missing file is
            // skipped, not treated as an error.
            fileList[0] = "solritro.log.1";
            fileList[1] = "solritro.log";
            for (String fileName : fileList) {
                inputFile = new File(filesDir, fileName);
                if (!inputFile.exists()) {
                    logToLogcat("Input file " + inputFile.getAbsolutePath() + " does not exist", null);
                }
                else {
                    logToLogcat("Opening input file " + inputFile.getAbsolutePath(), null);
                    is = new FileInputStream(inputFile);
                    // read returns -1 at end of file, which ends the copy.
                    while ((n = is.read(buf)) > 0) {
                        os.write(buf, 0, n);
                    }
                    logToLogcat("Closing input file", null);
                    is.close();
                    is = null;
                }
            }

            // Report success
            logToLogcat("Log files compressed", null);
            outputFileName = outputPath;
        }
        catch (IOException e) {
            logToLogcat("Error compressing log files", e);
        }
        finally {
            // Closing the gzip stream writes its trailer and closes fs, so fs is closed directly
            // only when the gzip wrapper was never built.
            if (os != null) {
                logToLogcat("Closing output file [1]", null);
                try { os.close(); } catch (IOException ie) { logToLogcat("Error closing output file [1]", ie); }
            }
            else if (fs != null) {
                logToLogcat("Closing output file [2]", null);
                try { fs.close(); } catch (IOException ie) { logToLogcat("Error closing output file [2]", ie); }
            }
            // is is non-null only when an exception interrupted a copy.
            if (is != null) {
                logToLogcat("Closing input file", null);
                try { is.close(); } catch (IOException ie) { logToLogcat("Error closing input file", ie); }
            }
        }
        return outputFileName;
    }

    // Method - Rotates current log files so that previous log file is deleted
    private static void rotateLogFiles() {

        File previousFile;
        File currentFile;
        String previousPath;
        String currentPath;
        File storageDirectory;

        // Log files are kept in internal storage
        storageDirectory = context.getFilesDir();
        logToLogcat("Rotating log files in " + storageDirectory.getAbsolutePath(), null);

        // Close the current log file
        if (logWriter != null) {
            logToLogcat("Closing current log", null);
            // The writer is closed before the rename, so buffered entries stay in the renamed
            // file.
            logWriter.close();
            logWriter = null;
        }

        // Rotate the log files in the storage directory
        previousFile = new File(storageDirectory, "solritro.log.1");
        currentFile = new File(storageDirectory, "solritro.log");
        previousPath = previousFile.getAbsolutePath();
        currentPath = currentFile.getAbsolutePath();
        if (!previousFile.exists()) {
            logToLogcat("No previous log file " + previousPath, null);
        }
        else {
            logToLogcat("Deleting previous log file " + previousPath, null);
            // The old file is deleted first so the rename has a free target. Failures are only
            // logged and rotation goes on.
            if (!previousFile.delete()) {
                logToLogcat("Error deleting previous log file " + previousPath, null);
            }
        }
        if (!currentFile.exists()) {
            logToLogcat("No current log file " + currentPath, null);
        }
        else {
            logToLogcat("Renaming log file " + currentPath + " to " + previousPath, null);
            if (!currentFile.renameTo(previousFile)) {
                logToLogcat("Error renaming log file " + currentPath + " to " + previousPath, null);
            }
        }

        // Open a new private log file, and a PrintWriter for logging
        logToLogcat("Creating new log file " + currentPath, null);
        // If the open fails, logStream and logWriter both stay null, and appendToFile then skips
        // file output.
        logStream = null;
        try {
            // MODE_PRIVATE starts an empty file, so bytesWritten begins at 0 for the new file.
            FileOutputStream fos = context.openFileOutput(currentFile.getName(), Context.MODE_PRIVATE);
            logStream = new CountingOutputStream(fos);
            logWriter = new PrintWriter(logStream);
        }
        catch (IOException e) {
            logToLogcat("Error opening log file " + currentPath, e);
            try {
                if (logStream != null) {
                    logStream.close();
                    logStream = null;
                }
            }
            catch (IOException ie) {
                logToLogcat("Error cleaning up", ie);
            }
        }
    }

    // Constructor - Builds a logger for a subsystem and sets up the logger class on first use
    protected Logger(Context newContext, int newInstanceId, String newName, int newDebugFlag, int newInfoFlag, int newWarningFlag) {

        name = newName;
        debugFlag = newDebugFlag;
        infoFlag = newInfoFlag;
        warningFlag = newWarningFlag;
        // Keeps the last five digits of the absolute value, so both 1234567 and -1234567 give
        // "34567".
        shortPid = Integer.toString(newInstanceId < 0 ? -newInstanceId % 100000 : newInstanceId % 100000);
        synchronized (Logger.class) {
            if (!initialized) {
                logToLogcat("Setting up logger class", null);
                // Set before setup runs. Later constructors skip setup even if a step below fails.
                initialized = true;
                context = newContext;
                systemTicks = new HashMap();
                userTicks = new HashMap();
                lastSystemTicks = new HashMap();
                lastUserTicks = new HashMap();
                timer = new Timer();
                flushScheduled = false;
                // basePath must be set before the native path call and before writeMaskFile, which
                // both use it.
                basePath = newContext.getFilesDir().getAbsolutePath();
                logSetBasePath(basePath);
                resetMasks();
                writeMaskFile();
                // This opens the log file before any appendToFile call can need it.
                rotateLogFiles();
                // A compressed log left from an earlier run is removed, so the external archive
                // only appears after compressLogs runs.
                logToLogcat("Removing compressed log file", null);
                String state = Environment.getExternalStorageState();
                logToLogcat("External media state is " + state, null);
                if (state.equals(Environment.MEDIA_MOUNTED)) {
                    logToLogcat("External media present and writable", null);
                    File storageDirectory = Environment.getExternalStorageDirectory();
                    File outputFile = new File(storageDirectory, "solritro.log.gz");
                    logToLogcat("Removing log file " + outputFile.getAbsolutePath(), null);
                    outputFile.delete();
                }
                logToLogcat("Opening log socket", null);
                // The reader thread starts only if logOpen returns a non-negative value. It gets
                // this first instance and its context.
                if (logOpen() >= 0) {
                    logToLogcat("Creating log thread", null);
                    new Thread(new LogPipeReader(this, newContext), "log-main").start();
                }
            }
        }
    }

    // Method - Formats a log entry out of its components
    private static String formatEntry(int processId, String shortPid, String name, String message) {

        // A new calendar already holds the current time, so only later calls reset it.
        if (calendar == null) {
            calendar = new GregorianCalendar();
        }
        else {
            calendar.setTimeInMillis(System.currentTimeMillis());
        }
        StringBuffer sb = new StringBuffer();
        sb.append(calendar.get(Calendar.YEAR));
        sb.append('-');
        // Calendar.MONTH counts from 0, so January gives 1.
        int mon = calendar.get(Calendar.MONTH) + 1;
        if (mon < 10) {
            sb.append('0');
        }
        sb.append(mon);
        sb.append('-');
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        if (day < 10) {
            sb.append('0');
        }
        sb.append(day);
        sb.append(' ');
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        if (hour < 10) {
            sb.append('0');
        }
        sb.append(hour);
        sb.append(':');
        int min = calendar.get(Calendar.MINUTE);
        if (min < 10) {
            sb.append('0');
        }
        sb.append(min);
        sb.append(':');
        int sec = calendar.get(Calendar.SECOND);
        if (sec < 10) {
            sb.append('0');
        }
        sb.append(sec);
        sb.append(" [");
        String pid = Integer.toString(processId);
        int n = pid.length();
        if (n < 7) {
            // substring(n) of seven spaces leaves 7 - n spaces, so "1234" gets three.
            sb.append("       ".substring(n));
        }
        sb.append(pid);
        sb.append("] [");
        n = shortPid.length();
        if (n < 5) {
            sb.append("     ".substring(n));
        }
        sb.append(shortPid);
        sb.append("] [");
        n = name.length();
        if (n < 7) {
            sb.append("       ".substring(n));
        }
        sb.append(name);

        sb.append("] ");
        sb.append(message);
        return sb.toString();
    }

    // Method - Sends the recent messages to the registered listener
    static synchronized void notifyListener() {

        StringBuffer sb;

        if (listener != null) {
            int c = messageCount - RECENT_LOGS_SIZE;
            if (c < 0) {
                c = 0;
            }
            int n = messageCount - c;
            sb = new StringBuffer();
            for (int i = 0; i < n; i++) {
                sb.append(recentMessages[c++ % RECENT_LOGS_SIZE]);
                if (i < n - 1) {
                    sb.append('\n');
                }
            }
            // When the buffer is empty the listener still gets an empty string.
            listener.logUpdate(sb.toString());
        }
    }

    // Method - Sets the single listener for log message notifications
    protected static void setListener(LogListener newListener) {

        listener = newListener;
        // A new listener immediately gets the current buffer.
        notifyListener();
    }

    // Method - Clears the listener for log message notifications
    protected static void clearListener() {

        listener = null;
    }

    // Method - Clears all messages in the recent log message buffer
    protected static void clearMessages() {

        // Old slots keep their text, but notifyListener no longer reads them.
        messageCount = 0;
        notifyListener();
    }

    // Method - Logs a message to the local log file
    private static void appendToFile(String logLevel, String message, Throwable e) {

        if (logWriter != null) {
            logWriter.print("[" + logLevel + "] " + message);
            if (e != null) {
                logWriter.println();
                e.printStackTrace(logWriter);
            }
            logWriter.println();
            logWriter.flush();
            int c = messageCount++ % RECENT_LOGS_SIZE;
            recentMessages[c] = message;
            if (e != null) {
                c = messageCount++ % RECENT_LOGS_SIZE;
                recentMessages[c] = e.getClass().getName();
            }
            // checkError flushes and reports any earlier write error. Once the writer is dropped,
            // later calls skip this method; only the rotation check just below can reopen a file.
            if (logWriter.checkError()) {
                logToLogcat("Error writing to log file", null);
                logWriter.close();
                logWriter = null;
            }
            // The count covers bytes that have reached the file, so a file can exceed 250000 by up
            // to one entry before rotation.
            if (logStream.bytesWritten > maxLogSize) {
                logToLogcat("Log file reached " + logStream.bytesWritten + " bytes", null);
                rotateLogFiles();
            }
            // Only one delayed flush is scheduled while the flag is set, 1000 ms after the first
            // entry that set it.
            if (!flushScheduled) {
                timer.schedule(new LogFlushTask(), 1000);
                flushScheduled = true;
            }
        }
    }

    // Method - Logs a message to Logcat so that entries from the log class surface in Logcat
    static synchronized void logToLogcat(String message, Throwable e) {

        String formattedEntry = formatEntry(processId, "-", "Log", message);
        if (e == null) {
            Log.d("SolriTro", formattedEntry);
        }
        else {
            Log.d("SolriTro", formattedEntry, e);
        }
    }

    // Method - Adds timer ticks to aggregate system and user ticks
    protected static synchronized void addTicks(String name, int systemDelta, int userDelta) {

        Integer oldSystemTicks = (Integer)systemTicks.get(name);
        Integer oldUserTicks = (Integer)userTicks.get(name);
        if (oldSystemTicks == null) {
            oldSystemTicks = 0;
        }
        if (oldUserTicks == null) {
            oldUserTicks = 0;
        }
        Integer newSystemTicks = oldSystemTicks.intValue() + systemDelta;
        Integer newUserTicks = oldUserTicks.intValue() + userDelta;
        systemTicks.put(name, newSystemTicks);
        userTicks.put(name, newUserTicks);
    }

    // Method - Logs a timestamped message to Logcat, the log file and the recent entry buffer
    protected static synchronized void log(int logType, int processId, String shortPid, String name, String message, Throwable e) {

        String formattedEntry;
        String logLevel;
        int n;
        int c;

        // If we are logging this type of event anywhere
        if (((logcatMask | memoryMask) & logType) != 0) {
            formattedEntry = formatEntry(processId, shortPid, name, message);

            // If we are logging this type of event to Logcat
            if ((logcatMask & logType) != 0) {

                // If this is an error event
                if ((logType & 0x11111111) != 0) {

                    // Dump the recent event log
                    c = recentEntryCount - 20;
                    if (c < 0) {
                        c = 0;
                    }
                    for (int i = c; i < recentEntryCount; i++) {
                        n = i % 20;
                        // Pads the slot number to two characters, so slot 3 prints as "[ 3]".
                        String prefix = n < 10 ? " " : "";
                        String recentSummary = "[" + prefix + n + "] " + recentEntries[n];
                        if (recentErrors[n] != null) {
                            Log.e("SolriTro", recentSummary, recentErrors[n]);
                        }
                        else {
                            Log.e("SolriTro", recentSummary);
                        }
                        appendToFile("E", recentSummary, recentErrors[n]);
                    }
                    // Emptying the buffer keeps these entries from being dumped again with the
                    // next error.
                    recentEntryCount = 0;

                    // Dump the present error event
                    logLevel = "E";
                    if (e == null) {
                        Log.e("SolriTro", formattedEntry);
                    }
                    else {
                        Log.e("SolriTro", formattedEntry, e);
                    }
                }

                // If this is an informational event
                else if ((logType & 0x22222222) != 0) {

                    // Dump the informational message
                    logLevel = "I";
                    if (e == null) {
                        Log.i("SolriTro", formattedEntry);
                    }
                    else {
                        Log.i("SolriTro", formattedEntry, e);
                    }
                }

                // Otherwise this is a debugging event
                else {

                    // Dump the debugging message
                    logLevel = "D";
                    if (e == null) {
                        Log.d("SolriTro", formattedEntry);
                    }
                    else {
                        Log.d("SolriTro", formattedEntry, e);
                    }
                }
                // Only entries sent to Logcat reach the file. Memory-only entries reach it only
                // through an error dump.
                appendToFile(logLevel, formattedEntry, e);
            }

            // If we are logging this type of event to memory
            if ((memoryMask & logType) != 0) {

                // Store the formatted message
                c = recentEntryCount % 20;
                recentEntries[c] = formattedEntry;
                recentErrors[c] = e;
                ++recentEntryCount;
            }
        }
    }

    // Method - Logs a base message that will be decorated into a formatted message with metadata
    private void logInternal(int logType, Object ... args) {

        String message;
        Throwable excp = null;
        int n = args.length;

        // A trailing Throwable is logged as the exception of the entry
        if (args[n - 1] instanceof Throwable) {
            excp = (Throwable)args[n - 1];
            --n;
        }
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < n; i++) {
            sb.append(args[i]);
        }
        message = sb.toString();
        log(logType, processId, shortPid, name, message, excp);
    }

    // Method - Logs a debugging message
    protected final void logDebug(Object ... args) {

        // Checking the mask first avoids building a message that would be dropped.
        if (((logcatMask | memoryMask) & debugFlag) != 0) {
            logInternal(debugFlag, args);
        }
    }

    // Method - Logs an informational message
    protected final void logInfo(Object ... args) {

        if (((logcatMask | memoryMask) & infoFlag) != 0) {
            logInternal(infoFlag, args);
        }
    }

    // Method - Logs a warning message
    protected final void logWarning(Object ... args) {

        if (((logcatMask | memoryMask) & warningFlag) != 0) {
            logInternal(warningFlag, args);
        }
    }

    // Method - Logs a hex dump of some bytes, 16 per line
    protected final void logHexDump(byte data[], int length) {

        int c;
        int o;
        StringBuffer sb;
        String line;

        if (((logcatMask | memoryMask) & debugFlag) != 0) {
            // Holding the class lock for the whole dump keeps its lines together. log uses the
            // same lock and re-enters it.
            synchronized (Logger.class) {
                o = 0;
                sb = new StringBuffer();
                // length must not exceed data.length. A length of zero or less logs nothing.
                while (o < length) {
                    sb.setLength(0);
                    for (c = 0; c + o < length && c < 16; c++) {
                        int r = data[o + c] & 0xff;
                        sb.append("0123456789ABCDEF".charAt(r >> 4));
                        sb.append("0123456789ABCDEF".charAt(r & 0x0f));
                        sb.append(' ');
                    }
                    while (c++ < 16) {
                        sb.append("   ");
                    }
                    for (c = 0; c + o < length && c < 16; c++) {
                        int r = data[o + c] & 0xff;
                        if (r < 32 || r > 126) {
                            sb.append('.');
                        }
                        else {
                            sb.append((char)r);
                        }
                    }
                    line = sb.toString();
                    logDebug(line);
                    // c comes from the second loop here, the byte count of this line, not the
                    // padded count.
                    o += c;
                }
            }
        }
    }

    // Method - Dumps the accumulated system and user ticks for CPU time debugging
    protected final void dumpTicks() {

        if (((logcatMask | memoryMask) & infoFlag) != 0) {
            synchronized (Logger.class) {
                logInfo("------------------------------ System time dump");
                Set<String> keys = systemTicks.keySet();
                for (String key : keys) {
                    Integer newVal = (Integer)systemTicks.get(key);
                    Integer oldVal = (Integer)lastSystemTicks.get(key);
                    if (oldVal == null) {
                        oldVal = 0;
                    }
                    lastSystemTicks.put(key, newVal);
                    logInfo(key, " -> ", newVal, " (+", newVal - oldVal, ") ticks");
                }
                logInfo("-------------------------------- User time dump");
                keys = userTicks.keySet();
                for (String key : keys) {
                    Integer newVal = (Integer)userTicks.get(key);
                    Integer oldVal = (Integer)lastUserTicks.get(key);
                    if (oldVal == null) {
                        oldVal = 0;
                    }
                    lastUserTicks.put(key, newVal);
                    logInfo(key, " -> ", newVal, " (+", newVal - oldVal, ") ticks");
                }
            }
        }
    }

    // Method - Reads one message from the log socket; <= 0 means nothing was read
    static int readPipe(byte[] buffer, int length) {
        return logRead(buffer, 0, length);
    }

    // Method - Logs a note of the logger itself to Logcat only
    static void logNote(String message) {
        logToLogcat(message, null);
    }

    // Method - Flushes the log file and allows the next delayed flush
    static synchronized void flushLog() {
        if (logWriter != null) {
            logWriter.flush();
        }
        flushScheduled = false;
    }

    // Method - Sets the base directory for log files
    private static native void logSetBasePath(String basePath);

    // Method - Opens the log socket
    private static native int logOpen();

    // Method - Reads log data from the log socket
    static native int logRead(byte buffer[], int offset, int length);
}
