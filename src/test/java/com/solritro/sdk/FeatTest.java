/*
 * Checks that getProblems sets PROBLEM_TUN_PERMISSIONS exactly when this process cannot open
 * /dev/net/tun for reading and writing, so the expected result follows the host the test runs on.
 */
package com.solritro.sdk;

import static org.junit.Assert.assertEquals;

import java.io.IOException;
import java.io.RandomAccessFile;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Feat.getProblems through libtestjni (native.md 3.6). */
@RunWith(RobolectricTestRunner.class)
public class FeatTest {
    @Test
    public void problems() {
        int problems = new Feat(RuntimeEnvironment.getApplication()).getProblems();
        boolean opens;
        // Opening and closing the device here gives the reference the native check is compared
        // with.
        try (RandomAccessFile tun = new RandomAccessFile("/dev/net/tun", "rw")) {
            opens = true;
        } catch (IOException e) {
            opens = false;
        }
        assertEquals(!opens, (problems & Feat.PROBLEM_TUN_PERMISSIONS) != 0);
    }
}
