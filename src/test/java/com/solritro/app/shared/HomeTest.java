/*
 * Drives the app's home screen through Device's text commands (start, tap, show, back, wait, home,
 * stop) and checks the printed screen text for widget ids and labels. Each test begins with
 * Page.state cleared so the app behaves as a new process, and off stops the device so no activity
 * outlives a test. The tests cover the first-run notice and the EULA, the home buttons, the setup
 * dialog, and the crash report offered after an uncaught exception on another thread.
 */
package com.solritro.app.shared;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.solritro.stubs.Device;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The home page and its dialogs, through the device stand-in. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    private final Device d = new Device();

    @Before
    public void on() {
        Page.state.clear(); // a new process
    }

    @After
    public void off() {
        d.stop();
    }

    @Test
    public void start() {
        // Saved before any activity starts, so the final assertSame can show that stopping unwound
        // every handler the activities installed.
        Thread.UncaughtExceptionHandler device = Thread.getDefaultUncaughtExceptionHandler();
        d.start();
        d.exec("tap homeFreeDismiss");
        assertTrue(d.exec("show").contains("eulaAccept: Accept"));
        d.exec("tap eulaAccept");
        assertTrue(d.exec("show").contains("screen\n  configsButton: Tunnels\n  statusButton"));
        // Back leaves the app; on the second start the screen opens straight on the home buttons,
        // so the acceptance was kept.
        d.exec("back");
        d.start();
        String s = d.exec("show");
        assertTrue(s, s.startsWith("screen\n  configsButton"));
        d.stop();
        assertSame(device, Thread.getDefaultUncaughtExceptionHandler()); // each activity gave back what it wrapped
    }

    @Test
    public void decline() {
        d.start();
        d.exec("tap homeFreeDismiss");
        assertTrue(d.exec("tap eulaDecline").contains("app finished"));
        // Declining finishes the app without recording acceptance, so the next start shows the
        // EULA again.
        d.start();
        assertTrue(d.exec("show").contains("eulaDecline"));
    }

    @Test
    public void about() {
        d.home();
        d.exec("tap aboutButton");
        assertTrue(d.exec("show").contains("aboutMessage: VPN client, version 1."));
    }

    @Test
    public void setup() {
        d.home();
        d.exec("tap configsButton");
        assertTrue(d.exec("show").contains("homeSetupDismiss"));
        d.exec("tap homeSetupDismiss");
        assertTrue(d.exec("tap setupButton").contains("consent 1: OK"));
        assertTrue(d.exec("show").contains("testStatus"));
        d.exec("back"); // aborts the test, then returns home
        // Polls up to 50 times at 0.2 s, about 10 s, because the aborted test returns home
        // asynchronously.
        for (int i = 0; i < 50 && !d.exec("show").contains("configsButton"); i++) d.exec("wait 0.2");
        d.exec("tap configsButton");
        assertTrue(d.exec("show").contains("configsAdd"));
    }

    @Test
    public void buttons() {
        d.home();
        String[][] goes = { { "statusButton", "statusStatus" }, { "prefsButton", "prefsStart" }, { "logButton", "logClear" } };
        for (String[] g : goes) {
            d.exec("tap " + g[0]);
            assertTrue(g[0], d.exec("show").contains(g[1]));
            d.exec("back");
        }
        // Once every sub-page has been left with back, one more back on home finishes the app.
        assertTrue(d.exec("back").contains("app finished"));
    }

    @Test
    public void crash() throws Exception {
        d.home();
        Thread t = new Thread(() -> {
            throw new RuntimeException("crash");
        });
        t.start();
        t.join();
        // The exception thrown on a plain thread reaches the app's default handler, and the device
        // reports it on its next command.
        assertTrue(d.exec("wait 0.1").contains("app crashed"));
        d.start();
        assertTrue(d.exec("show").contains("crashSend"));
        d.exec("tap crashCancel");
        d.exec("back");
        d.start();
        // Cancel drops the saved report, so a later start no longer offers to send it.
        assertFalse(d.exec("show").contains("crashSend"));
    }
}
