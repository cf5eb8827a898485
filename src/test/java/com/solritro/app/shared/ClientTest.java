/*
 * Checks VpnClientExample's IPC channel end to end. It opens the channel through the client's
 * private native methods, called by reflection. It then runs the built ip program with BASE_PATH
 * and IPC_NAME set so it writes one message, and reads that message back. A second read shows that
 * a trigger from another thread ends a pending read early, returning 0 bytes.
 */
package com.solritro.app.shared;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** VpnClientExample's IPC socket, fed by the app's ip program (native.md 3.4, 4.2). */
@RunWith(RobolectricTestRunner.class)
public class ClientTest {
    @Test
    public void ipc() throws Exception {
        VpnClientExample client = VpnClientExample.getInstance(RuntimeEnvironment.getApplication());
        // The open call must return a non-negative value before anything is written.
        assertTrue(ipc(client, "ipcOpen") >= 0);
        ProcessBuilder ip = new ProcessBuilder("target/assets/ip", "dns", "pri", "10.1.2.3");
        ip.environment().put("BASE_PATH", client.feat.getBasePath());
        ip.environment().put("IPC_NAME", "ipc");
        // The ip program must exit with 0, and its output goes to the test's own streams.
        assertEquals(0, ip.inheritIO().start().waitFor());
        byte[] buf = new byte[5000];
        // The arguments are the buffer, offset, length and 10000 as the last argument; the return
        // value is the number of bytes read.
        int n = ipc(client, "ipcRead", buf, 0, 5000, 10000);
        assertEquals("ext:dns:pri:10.1.2.3", new String(buf, 0, n));
        // a trigger from another thread wakes the next read long before its timeout
        ScheduledExecutorService later = Executors.newSingleThreadScheduledExecutor();
        // The lambda returns the int, so it is a Callable, which lets ipc's checked exception
        // through.
        later.schedule(() -> ipc(client, "ipcTrigger"), 300, TimeUnit.MILLISECONDS);
        later.shutdown();
        long start = System.currentTimeMillis();
        assertEquals(0, ipc(client, "ipcRead", buf, 0, 5000, 10000));
        // The trigger fires after 300 ms, and the read must return within 5 seconds of the start.
        assertTrue(System.currentTimeMillis() - start < 5000);
        ipc(client, "ipcClose");
    }

    /** Calls VpnClientExample's private native method name. */
    static int ipc(VpnClientExample client, String name, Object... args) throws Exception {
        // Takes the first declared method with that name, so overloads are not told apart.
        for (Method m : VpnClientExample.class.getDeclaredMethods()) {
            if (m.getName().equals(name)) {
                m.setAccessible(true);
                // Arguments pass through as the varargs array, and the result is cast to Integer,
                // so each method called must return an int.
                return (Integer) m.invoke(client, args);
            }
        }
        throw new NoSuchMethodException(name);
    }
}
