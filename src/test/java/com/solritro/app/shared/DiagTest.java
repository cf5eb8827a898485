package com.solritro.app.shared;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.solritro.sdk.Feat;
import com.solritro.stubs.Device;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The diagnostics: Setup opens the test page, which runs Test's 20 steps on the device stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DiagTest {
    /**
     * Captures the step index and the word after "test" in each row of the dump.
     */
    private static final Pattern ROW = Pattern.compile("testList\\[(\\d+)\\] test(Passed|Failed|Unknown|Pending)\n");
    private final Device d = new Device();

    @Before
    public void on() {
        Page.state.clear(); // a new process
    }

    @After
    public void off() {
        d.stop();
        new Feat(RuntimeEnvironment.getApplication()).resetLogMasks(); // the masks outlive the test
    }

    /** Send (mask 0x80) on, network steps (0x8) off as by default: they call addresses the code names. */
    @Test
    public void run() throws Exception {
        new Feat(RuntimeEnvironment.getApplication()).setLogMasks(0x333333b3, 0x00040000);
        setup();
        // Waits up to 180 seconds for the dismiss button, and the screen must not show the failure
        // message.
        assertFalse(d.until("testMessageDismiss", 180).contains("testMessageFail"));
        d.exec("tap testMessageDismiss");
        // Every step passed; the network steps (16-20) pass unrun
        assertEquals("PPPPPPPPPPPPPPPPPPPP", results());
        String s = d.exec("show");
        assertTrue(s, s.contains("testStatus: Complete\n  testExit: Exit\n  testRestart: Restart\n"
                + "  testCancel: Cancel (disabled)\n  testSend: Send\n"));
    }

    @Test
    public void cancel() {
        setup();
        // Cancels only once step 6 has passed, so the first seven steps have finished.
        d.until("testList[6] testPassed", 60);
        d.exec("tap testCancel");
        d.until("testMessageDismiss", 30);
        d.exec("tap testMessageDismiss");
        String s = d.exec("show");
        assertTrue(s, s.contains("testStatus: Cancelled\n  testExit: Exit\n  testRestart: Restart\n"
                + "  testCancel: Cancel (disabled)\n  testSend: Send (disabled)\n"));
        String r = results();
        // At least seven passed steps followed by exactly one Unknown, the step that was
        // cancelled.
        assertTrue(r, r.matches("P{7,}U"));
        d.exec("tap testRestart");
        // Restart runs the steps again, and the page reports Running.
        assertTrue(d.until("testList[6] testPassed", 60).contains("testStatus: Running"));
        d.exec("tap testCancel");
        d.until("testMessageDismiss", 30);
    }

    /** Past the one-time notice and the EULA, then Setup: the VPN consent, then the test page. */
    private void setup() {
        d.home();
        assertTrue(d.exec("tap setupButton").contains("consent 1: OK"));
    }

    /** The rows' icons, one letter a step: Passed, Failed, Unknown, or - for pending. */
    private String results() {
        char[] r = new char[20];
        // Tapping rows 0, 9 and 19 brings each part of the list on screen; a row seen twice just
        // writes the same slot again.
        for (int n : new int[] { 0, 9, 19 }) {
            d.exec("row testList " + n);
            Matcher m = ROW.matcher(d.exec("show"));
            while (m.find())
                r[Integer.parseInt(m.group(1))] = m.group(2).equals("Pending") ? '-' : m.group(2).charAt(0);
        }
        return new String(r).trim(); // the list ends at the last step begun
    }
}
