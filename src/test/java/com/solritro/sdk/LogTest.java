package com.solritro.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicReference;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Datagrams to <base>/log reach Logger (native.md 2.1, 3.1). */
@RunWith(RobolectricTestRunner.class)
public class LogTest {
    @Test
    public void log() throws Exception {
        Feat feat = new Feat(RuntimeEnvironment.getApplication());
        // Clears masks left by other tests before listening.
        feat.resetLogMasks();
        AtomicReference<String> text = new AtomicReference<>("");
        feat.setLogListener(text::set);
        send("log:42:2:peer:hello:world");
        // Polls every 100 ms, up to 100 times, since the datagram is handled asynchronously.
        for (int i = 0; i < 100 && !text.get().contains("[   peer] hello:world"); i++) {
            Thread.sleep(100);
        }
        feat.clearLogListener();
        assertTrue(text.get(), text.get().contains("[   peer] hello:world"));
    }

    @Test
    public void pragma() throws Exception {
        Feat feat = new Feat(RuntimeEnvironment.getApplication());
        File mask = new File(Logger.basePath, "mask.dat");
        mask.delete();
        send("ext:pragma:log:3:4");
        for (int i = 0; i < 100 && mask.length() < 4; i++) {
            Thread.sleep(100);
        }
        assertEquals(3, Logger.getLogcatMask());
        assertEquals(4, Logger.getMemoryMask());
        assertArrayEquals(new byte[] {0, 0, 0, 7}, Files.readAllBytes(mask.toPath()));
        // Restores the default masks so later tests log normally.
        feat.resetLogMasks();
    }

    /** Sends one datagram to Logger's socket; Java 17 has no AF_UNIX datagrams. */
    static void send(String text) throws Exception {
        // The script takes the socket path and the text as its two arguments; the assertion
        // requires it to exit 0.
        String py = "import socket,sys; socket.socket(socket.AF_UNIX, socket.SOCK_DGRAM).sendto(sys.argv[2].encode(), sys.argv[1])";
        Process p = new ProcessBuilder("python3", "-c", py, Logger.basePath + "/log", text).inheritIO().start();
        assertEquals(0, p.waitFor());
    }
}
