/*
 * Checks Feat's native file helpers and External.kill against a real file system and real
 * processes. fifo makes the same named pipe twice, showing that a second call with a new mode
 * succeeds and changes the permissions. kill copies /bin/sleep to two paths under the base
 * directory, makes them executable, starts both through runExternal, and expects kill to hit only
 * the exact path.
 */
package com.solritro.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** libextjni through Feat and External (native.md 3.2). */
@RunWith(RobolectricTestRunner.class)
public class ExtTest {
    @Test
    public void fifo() throws Exception {
        Feat feat = new Feat(RuntimeEnvironment.getApplication());
        Path pass = Paths.get(feat.getBasePath(), "pass");
        assertTrue(feat.makeFifo(pass.toString(), 0600));
        assertTrue(feat.makeFifo(pass.toString(), 0640));
        // 010640 is the FIFO type bits plus mode 0640, so the second call changed the mode of the
        // existing pipe.
        assertEquals(010640, Files.getAttribute(pass, "unix:mode"));
    }

    @Test
    public void kill() throws Exception {
        Feat feat = new Feat(RuntimeEnvironment.getApplication());
        String base = feat.getBasePath();
        Files.createDirectory(Paths.get(base, "d"));
        for (String path : new String[] {base + "/sl", base + "/d/sl"}) {
            Files.copy(Paths.get("/bin/sleep"), Paths.get(path));
            assertTrue(feat.changeMode(path, 0750));
            // 0100750 is the regular-file type bits plus the requested 0750.
            assertEquals(0100750, Files.getAttribute(Paths.get(path), "unix:mode"));
        }
        Process child = feat.runExternal(base, new String[] {base + "/sl", "30"});
        Process other = feat.runExternal(base, new String[] {base + "/d/sl", "30"});
        // Exactly one process, the one at base/sl, receives signal 15; base/d/sl has the same file
        // name but is spared.
        assertEquals(1, External.kill(base + "/sl", 15));
        // A process ended by a signal reports 128 plus the signal number, here 143.
        assertEquals(128 + 15, child.waitFor());
        assertTrue(other.isAlive());
        other.destroy();
    }
}
