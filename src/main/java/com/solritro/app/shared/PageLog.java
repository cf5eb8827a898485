/*
 * Shows the SDK's log text in a scrolling view with zoom, clear and send buttons, and on request
 * writes a device diagnostic dump through feat's log calls. The page registers itself as the log
 * listener in enter and unregisters in leave. logUpdate posts each new text to the handler's
 * thread, and the size-change callback then keeps the view at its bottom. When the user has
 * scrolled more than two lines above the bottom, the page counts as locked: updates are dropped
 * and clear and send are disabled until the user scrolls back down. The dump runs ip commands
 * through runCommand and also logs DNS properties and time zone data.
 */
package com.solritro.app.shared;

import com.solritro.app.comm.R;
import android.content.Context;
import android.os.Handler;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import com.solritro.app.comm.CommDummy;
import com.solritro.app.lite.LiteDummy;
import com.solritro.sdk.Feat;
import com.solritro.sdk.LogListener;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.LinkedList;
import java.util.List;
import java.util.TimeZone;

public class PageLog extends Page implements LogListener {
    
    protected static final int ID = 7;
    private LiteDummy liteDummy = new LiteDummy();
    private CommDummy commDummy = new CommDummy();
    View logLocked;
    private CallbackScrollView logScroll;
    CallbackTextView logText;
    Button logClear;
    Button logSend;
    /**
     * Text size in pixels, read from the layout in enter; the shown size is always this base
     * scaled by logTextMulti tenths.
     */
    float logTextSize;
    /**
     * Zoom factor in tenths of logTextSize; it starts at 7, and the zoom buttons keep it between 3
     * and 13.
     */
    int logTextMulti;
    Button logZoomOut;
    Button logZoomIn;
    
    
    protected PageLog(Context context, LayoutInflater layoutInflater, 
            Feat feat, Main main, Handler handler) {
        super(context, layoutInflater, feat, main, handler);
    }
    
    
    /**
     * Returns how far the scroll view can move down: the text height minus the scroll view's inner
     * height, or 0 when the text fits. Example: text 1000 px and a 400 px scroll view with 10 px
     * top and bottom padding give 1000 - 380 = 620.
     */
    private int logMaxScrollOffset(ScrollView scroll, TextView text) {
        int textHeight = text.getHeight();
        int scrollHeight = scroll.getHeight() - scroll.getPaddingTop() 
                - scroll.getPaddingBottom();
        int scrollOffset;
        if (textHeight <= scrollHeight) {
            scrollOffset = 0;
        } else {
            scrollOffset = textHeight -scrollHeight;
        }
        return scrollOffset;
    }
            
    
    /**
     * Moves the view to the bottom and keeps the horizontal position; scrollTo is skipped when the
     * view is already there.
     */
    final void logAutoScroll() {
        int scrollOffset = logMaxScrollOffset(logScroll , logText);
        if (scrollOffset != logScroll.getScrollY()) {
            int x = logScroll.getScrollX();
            logScroll.scrollTo(x, scrollOffset);
        }
    }
    
    
    /**
     * True when the view sits more than two text lines above the bottom. With a maximum offset of
     * 620 and 20 px lines the threshold is 580, so scrollY 579 is locked while 580 to 620 are not.
     */
    final boolean logLocked() {
        int scrollOffset = logMaxScrollOffset(logScroll, logText);
        int threshold = scrollOffset - logText.getLineHeight() * 2;
        return logScroll.getScrollY() < threshold;
    }
    
    
    /**
     * May be called off the UI thread, so the view work is posted to the handler. While locked,
     * the new text is dropped so the text the user is reading does not move; the next update after
     * unlocking brings the view up to date.
     */
    @Override
    public void logUpdate(final String text) {
        if (logLocked()){
            // Skip this update
        } else {
            handler.post(new Runnable() {
                public void run() {
                    // Scrolls before the new text is laid out; the onSizeChanged listener set in
                    // enter scrolls again once the taller text has its new height.
                    logAutoScroll();
                    logText.setText(text);
                }
            });
        }
    }
    
    
    /**
     * Runs the command and returns its standard output as a list of lines. It returns null when
     * command[0] is in none of the PATH directories or an IOException occurs. When PATH is unset,
     * the lookup is skipped and exec is tried directly. Only standard output is read, and the loop
     * ends when the process closes it.
     */
    private List runCommand(String[] command) {
        feat.debug("Executing ", command[0]);
        
        String pathVar = System.getenv().get("PATH");
        if (pathVar != null) {
            boolean found = false;
            feat.debug("Searching PATH directories");
            for (String dirPath: pathVar.split(":")) {
                feat.debug("Checking directory ", dirPath);
                // Only existence is checked, not whether the file can be executed.
                File exePathObj = new File(dirPath, command[0]);
                if (exePathObj.exists()) {
                    found = true;
                    feat.debug("Executable ", command[0], " found in " +
                            "directory ", dirPath);
                    break;
                }
            }
            if (!found) {
                feat.debug("Executable ", command[0], " not found");
                return null;
            }
        } else {
            feat.debug("PATH is not set");
        }
        
        Runtime runTime = Runtime.getRuntime();
        Process process = null;
        InputStream outStream = null;
        InputStreamReader outReader = null;
        BufferedReader outBuffer = null;
        List<String> lines = null;
        try {
            feat.debug("Creating process");
            process = runTime.exec(command);
            feat.debug("Creating output pipe");
            outStream = process.getInputStream();
            outReader = new InputStreamReader(outStream);
            outBuffer = new BufferedReader(outReader);
            lines = new LinkedList<String>();
            feat.debug("Reading from output pipe");
            String line;
            while ((line = outBuffer.readLine()) != null) {
                lines.add(line);
            }
            feat.debug("End of output reached");
        } catch (IOException exception) {
            feat.error("Error executing ", command[0], exception);
            lines = null;
        } finally {
            // Closing the outermost wrapper also closes the streams it wraps, so only the first
            // non-null one of the three is closed.
            if (outBuffer != null) {
                feat.debug("Closing buffered reader");
                try {
                    outBuffer.close();
                } catch (IOException exception) {
                    feat.error("Error closing buffered reader", 
                            exception);
                }
            } else if (outReader != null) {
                feat.debug("Closing reader");
                try {
                    outReader.close();
                } catch (IOException exception) {
                    feat.error("Error closing reader", 
                            exception);
                }
            } else if (outStream != null) {
                feat.debug("Closing input stream");
                try {
                    outStream.close();
                } catch (IOException exception) {
                    feat.error("Error closing " +
                            "input stream", 
                            exception);
                }
            }
            // Ends the process if it still runs and closes its other pipes.
            if (process != null) {
                process.destroy();
            }
        }
        return lines;
    }

    
    /**
     * Logs the default time zone, then derives the local day count since the epoch and the hour of
     * the local day by adding the zone offset to the current time.
     */
    final void dumpMisc() {
        feat.info("------------------------------------- Misc dump");
        long now = System.currentTimeMillis();
        TimeZone timeZone = TimeZone.getDefault();
        String timeZoneName = timeZone.getDisplayName();
        String timeZoneId = timeZone.getID();
        feat.info("Time zone is ", timeZoneName, ", ", timeZoneId);
        int offset = timeZone.getOffset(now);
        feat.info("Time zone offset is ", offset);
        feat.info("Millisecond count is ", now);
        // Example: now 90,000,000 ms with an offset of 3,600,000 gives 93,600,000, which is day 1;
        // the remainder of 7,200,000 ms gives hour 2.
        int days = (int)((now + offset) / 86400000L);
        feat.info("Day count is ", days);
        int hours = (int)((now + offset) % 86400000L / 3600000L);
        feat.info("Hour count is ", hours);
    }
    
    
    /**
     * Logs net.dns1, net.dns2 and so on in order, stopping at the first property whose value is
     * empty, so a gap in the numbering ends the list there.
     */
    final void dumpDns() {
        feat.info("------------------------------------- DNS setup");
        for (int serverNo = 1; ; ++serverNo) {
            String propName = "net.dns" + serverNo;
            feat.debug("Reading property ", propName);
            String propValue = feat.getProperty(propName);
            int propLength = propValue.length();
            if (propLength == 0) {
                feat.debug("Property does not exist");
                break;
            } else {
                feat.info("#", serverNo, " ", propValue);
            }
        }
    }
    
    
    /**
     * Logs the interface addresses, then the policy rules, then the routes of each table a rule
     * looks up; each step runs only when the step before it produced output.
     */
    final void dumpRoutes() {
        feat.info("-------------------------------- Interface dump");
        List<String> lines;
        lines = runCommand(new String[] {"ip", "address", "show"});
        if (lines != null) {
            for (String line: lines) {
                feat.info(line);
            }
            feat.info("------------------------- Rules and routes dump");
            lines = runCommand(new String[] {"ip", "rule", "show"});
            if (lines != null) {
                String[] words;
                for (String line: lines) {
                    feat.info(line);
                }
                // The for-each loop keeps its iterator over the rules list, so reassigning lines
                // to route output inside the loop does not change which lines are iterated.
                for (String line: lines) {
                    feat.debug("Splitting rule - ", line);
                    words = line.split("\\s+");
                    int wordCount = words.length;
                    // A rule such as "from all lookup main" ends in lookup and a table name,
                    // giving table "main"; rules that don't end that way are logged as
                    // unsupported.
                    if (wordCount >= 2 && 
                            words[wordCount - 2].equals("lookup")) {
                        String table = words[wordCount - 1];
                        feat.info("Table ", table, ':');
                        lines = runCommand(new String[] {"ip", "route", 
                                "show", "table", table});
                        if (lines != null) {
                            for (String line2: lines) {
                                feat.info(line2);
                            }
                        } else {
                            feat.info("Unable to list routes in this table");
                        }
                    } else {
                        feat.info("Unsupported rule - ", line);
                    }
                }
            } else {
                feat.info("Unable to list rules on this device");
            }
        } else {
            feat.info("Unable to list interface addresses on this device");
        }
    }
    
    
    /**
     * Inflates the layout anew each time the page is entered, so all view fields are rebound to
     * the new views.
     */
    @Override
    protected void enter() {
        feat.debug("Entering log page");
        main.setContentView(R.layout.log);
        
        logScroll = (CallbackScrollView)main.findViewById(R.id.logScroll);
        logLocked = main.findViewById(R.id.logLocked);
        logText = (CallbackTextView)main.findViewById(R.id.logText);
        logZoomOut = (Button)main.findViewById(R.id.logZoomOut);
        logZoomIn = (Button)main.findViewById(R.id.logZoomIn);
        logClear = (Button)main.findViewById(R.id.logClear);
        logSend = (Button)main.findViewById(R.id.logSend);
        
        logScroll.setOnScrollChangedListener(new OnScrollChangedListener() {

            @Override
            public void onScrollChanged(int left, int top, int oldLeft, 
                    int oldTop) {
                // The lock state is recomputed on every scroll. Clear and send are disabled while
                // locked, and send is re-enabled only if feat allows sending logs.
                if (logLocked()) {
                    logLocked.setVisibility(View.VISIBLE);
                    logClear.setEnabled(false);
                    logSend.setEnabled(false);
                } else {
                    logLocked.setVisibility(View.INVISIBLE);
                    logClear.setEnabled(true);
                    if (feat.sendLogEnabled()) {
                        logSend.setEnabled(true);
                    }
                }
            }
            
        });
        
        logSend.setEnabled(feat.sendLogEnabled());
        logTextMulti = 7;
        // The base size comes from the freshly inflated layout before any scaling, so re-entering
        // the page starts again at 7 tenths of the layout size.
        logTextSize = logText.getTextSize();
        // Size changes follow new text or a new text size; rescrolling keeps the last line in
        // view.
        logText.setOnSizeChangedListener(new OnSizeChangedListener() {
            
            @Override
            public void onSizeChanged(int width, int height, int oldWidth, 
                    int oldHeight) {
                logAutoScroll();
            }
            
        });
        // Example: a 20 px layout size at the starting factor 7 shows 14 px text.
        logText.setTextSize(TypedValue.COMPLEX_UNIT_PX, logTextSize * logTextMulti / 10.0f);
        logZoomOut.setEnabled(true);
        logZoomIn.setEnabled(true);
        
        logZoomIn.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                feat.debug("User clicked log zoom in button");
                // Each click adds a tenth. At 13 (130 percent) zoom in is disabled, and any zoom
                // in makes zoom out usable again.
                logTextMulti++;
                logText.setTextSize(TypedValue.COMPLEX_UNIT_PX, logTextSize * logTextMulti / 10.0f);
                if (logTextMulti == 13) {
                    logZoomIn.setEnabled(false);
                }
                logZoomOut.setEnabled(true);
            }
        });
        
        logZoomOut.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                feat.debug("User clicked log zoom out button");
                // At 3 (30 percent) zoom out is disabled, and any zoom out re-enables zoom in.
                logTextMulti--;
                logText.setTextSize(TypedValue.COMPLEX_UNIT_PX, logTextSize * logTextMulti / 10.0f);
                if (logTextMulti == 3) {
                    logZoomOut.setEnabled(false);
                }
                logZoomIn.setEnabled(true);
            }
        });
        
        logClear.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                feat.debug("User clicked log clear button");
                feat.clearLog();
            }
        });
        
        // The long click clears the log first, so the dump that follows stands alone in it;
        // returning true consumes the event so the normal click does not also fire.
        logClear.setOnLongClickListener(new View.OnLongClickListener() {
            
            @Override
            public boolean onLongClick(View v) {
                feat.debug("User long-clicked log clear button");
                feat.clearLog();
                feat.dumpTimes();
                dumpRoutes();
                dumpDns();
                dumpMisc();
                return true;
            }
        });
        
        logSend.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                feat.debug("User clicked log send button");
                sendLog("log@vpnapp.example", "Example VPN Log");
            }
        });
        
        // Registered last, so logUpdate never runs before the view fields are set.
        feat.setLogListener(this);
    }

    
    @Override
    protected boolean leave(boolean finishing) {
        feat.debug("Leaving log page");
        // Stops log updates from reaching views that are about to be replaced.
        feat.clearLogListener();
        return false;
    }
    

    @Override
    protected void back() {
        feat.debug("Back button on log page");
        main.switchPage(PageHome.ID);
    }

}
