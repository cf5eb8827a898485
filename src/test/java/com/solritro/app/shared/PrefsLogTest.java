/*
 * Exercises the settings and log pages: toggling options, entering log-level codes, dumping and
 * sending the log, and zooming the log text. Every test starts from cleared Page.state and opens a
 * page through open, which reaches home and taps one button. A code typed into prefsLogLevel takes
 * effect on back, which prints a toast when the code is accepted and nothing otherwise. off resets
 * the log masks through Feat after stopping the device.
 */
package com.solritro.app.shared;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.solritro.sdk.Feat;
import com.solritro.stubs.Device;
import java.io.FileInputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The settings and log pages, through the device stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PrefsLogTest {
    private final Device d = new Device();

    @Before
    public void on() {
        Page.state.clear(); // a new process
    }

    @After
    public void off() {
        d.stop();
        // Without this, a mask set in log would change what later tests see on the log page.
        new Feat(RuntimeEnvironment.getApplication()).resetLogMasks(); // the masks outlive the test
    }

    /** Starts past the one-time notice and the EULA, then opens the page. */
    private void open(String button) {
        d.home();
        d.exec("tap " + button);
    }

    @Test
    public void prefs() {
        open("prefsButton");
        String s = d.exec("show");
        // Both options start checked and no IPv6 option is listed, as on a first run.
        assertTrue(s, s.contains("prefsStart: [x]") && s.contains("prefsOnBoot: [x]") && !s.contains("prefsIpv6"));
        d.exec("tap prefsStart"); // stops the service at once
        s = d.exec("show");
        assertTrue(s, s.contains("prefsStart: [ ]") && !s.contains("notification"));
        d.exec("tap prefsOnBoot");
        assertTrue(d.exec("back").isEmpty()); // saved without a code: no toast
        assertTrue(d.exec("show").contains("configsButton"));
        d.exec("back");
        // A fresh start after leaving the app reloads the settings, which shows the onBoot change
        // was saved.
        d.start();
        d.exec("tap prefsButton");
        assertTrue(d.exec("show").contains("prefsOnBoot: [ ]"));
    }

    @Test
    public void log() throws Exception {
        open("prefsButton");
        d.exec("type prefsLogLevel FKD.DDD.DQD.DAA.AEA.AAA"); // log mask 0x33333b33: send allowed
        assertTrue(d.exec("back").contains("toast: Code accepted."));
        d.exec("tap logButton");
        d.exec("hold logClear"); // clears, then dumps
        // Gives the clear-and-dump time to finish before the screen is read; the check expects the
        // dump header but no line from before the clear.
        d.exec("wait 1.5");
        String s = d.exec("show");
        assertTrue(s, s.contains("------ Misc dump") && !s.contains("Creating proxy service") && s.contains("logSend: Send\n"));
        s = d.exec("tap logSend");
        assertTrue(s, s.startsWith("intent android.intent.action.SEND") && s.contains("EMAIL=[log@vpnapp.example]"));
        Matcher m = Pattern.compile("STREAM=file://(\\S+)").matcher(s);
        assertTrue(s, m.find());
        try (GZIPInputStream in = new GZIPInputStream(new FileInputStream(m.group(1)))) {
            assertTrue(new String(in.readAllBytes()).contains("------ Misc dump"));
        }
        d.exec("back");
        d.exec("tap prefsButton");
        // A bare dot is also accepted, and unlike the earlier code it leaves sending disabled.
        d.exec("type prefsLogLevel .");
        assertTrue(d.exec("back").contains("toast: Code accepted."));
        d.exec("tap logButton");
        assertTrue(d.exec("show").contains("logSend: Send (disabled)"));
    }

    /** Codes that do not parse keep the page open without a toast. */
    @Test
    public void code() {
        open("prefsButton");
        String[] bad = { "fkd.ddd.dqd.daa.aea.aa", "fkd.ddd.dqd.daa.aea.aai", "fkd.ddd-dqd.daa.aea.aaa",
                "fkd.ddd.dqd.daa.aea.aab" }; // length, letter, dot, checksum
        // For each code, back must print no toast and the page must stay open, which is shown by
        // prefsStart still being on screen.
        for (String c : bad) {
            d.exec("type prefsLogLevel " + c);
            assertTrue(c, d.exec("back").isEmpty());
            assertTrue(c, d.exec("show").contains("prefsStart"));
        }
    }

    @Test
    public void zoom() {
        open("logButton");
        // Counts taps until each button reports disabled, capped at 20 so a button that never
        // disables fails the assertion instead of looping; 6 taps from 70 % to 130 % means steps
        // of 10 %, and 10 taps back reach 30 %.
        int in = 0, out = 0;
        while (in < 20 && !d.exec("tap logZoomIn").contains("disabled")) in++;
        while (out < 20 && !d.exec("tap logZoomOut").contains("disabled")) out++;
        assertEquals(6, in); // 70 % up to 130 %
        assertEquals(10, out); // down to 30 %
    }
}
