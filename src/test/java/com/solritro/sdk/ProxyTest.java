/*
 * Builds a Feat from the Robolectric application, then calls Proxy's private static TUN natives by
 * reflection: it opens a device, triggers it, selects and reads three bytes that spell TRG into a
 * buffer at an offset, and closes it. A second test reads the net.dns1 property through Feat.
 */
package com.solritro.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** libproxyjni through Proxy (native.md 3.5). */
@RunWith(RobolectricTestRunner.class)
public class ProxyTest {
    @Test
    public void trigger() throws Exception {
        new Feat(RuntimeEnvironment.getApplication());
        assertTrue(tun("tunOpen") >= 0);
        assertEquals(0, tun("tunTrigger"));
        assertEquals(2, tun("tunSelect", 1000));
        byte[] buf = new byte[5000];
        // The read starts at offset 10 and is given 4990 bytes, which is exactly the rest of the
        // 5000-byte buffer, so the check on the next line looks at bytes 10 to 12.
        assertEquals(3, tun("tunRead", buf, 10, 4990));
        assertEquals("TRG", new String(buf, 10, 3));
        tun("tunClose");
    }

    @Test
    public void dns() {
        String dns = new Feat(RuntimeEnvironment.getApplication()).getProperty("net.dns1");
        assertTrue(dns, dns.isEmpty() || dns.matches("\\d+\\.\\d+\\.\\d+\\.\\d+"));
    }

    /** Calls Proxy's private static native method name. */
    static int tun(String name, Object... args) throws Exception {
        for (Method m : Proxy.class.getDeclaredMethods()) {
            if (m.getName().equals(name)) {
                m.setAccessible(true);
                return (Integer) m.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(name);
    }
}
