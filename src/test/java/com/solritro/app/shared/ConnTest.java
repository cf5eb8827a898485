/*
 * Runs whole connections against a local vpnserver process, driving the app through Device with
 * text commands and reading its screen dumps. Before each test it clears Page.state, destroys the
 * proxy, nulls the SDK and client singletons by reflection, resets Proxy.initialized and starts
 * the server. It then waits for the server's first output line. tunnel() stores preferences that
 * skip the first-run dialogs, imports stubs/example.ovpn with saved credentials and opens the
 * configs page.
 */
package com.solritro.app.shared;

import static org.junit.Assert.assertTrue;

import android.content.Context;
import com.solritro.sdk.External;
import com.solritro.sdk.Feat;
import com.solritro.sdk.Proxy;
import com.solritro.stubs.Device;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A tunnel to the vpnserver stand-in (stubs/vpnserver.conf), connected through the device stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ConnTest {
    private final Device d = new Device();
    private Process server;

    @Before
    public void on() throws Exception {
        Page.state.clear(); // a new process
        // The singletons keep the files directory of the test that made them: stop and forget them
        new Feat(RuntimeEnvironment.getApplication()).destroyProxy();
        for (Class<?> c : new Class<?>[] { Proxy.class, External.class, VpnClientExample.class, com.solritro.sdk.Test.class }) {
            // The instance fields are static, so the target is null; the next getInstance builds
            // fresh objects.
            field(c, "instance").set(null, null);
        }
        field(Proxy.class, "initialized").set(null, false);
        // stderr is merged into stdout, so the first line can be read from one stream.
        server = new ProcessBuilder("target/stubs/vpnserver", "stubs/vpnserver.conf").redirectErrorStream(true).start();
        new BufferedReader(new InputStreamReader(server.getInputStream())).readLine(); // "listening on ..."
    }

    @After
    public void off() {
        d.stop();
        server.destroy();
        ProcessHandle.current().descendants().forEach(ProcessHandle::destroyForcibly); // leftovers
    }

    private static Field field(Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** The example tunnel, imported with stored credentials, past the first-run dialogs; then the Tunnels page. */
    private void tunnel(String password) {
        Context c = RuntimeEnvironment.getApplication();
        Feat feat = new Feat(c);
        Prefs prefs = new Prefs(c, feat);
        // One chained assignment turns all three dialogs off before the preferences are stored.
        prefs.freeDialog = prefs.eulaDialog = prefs.setupDialog = false;
        prefs.store();
        Config config = new Config(c, feat);
        config.loadSelfContained(new File("stubs/example.ovpn").getAbsolutePath());
        config.name = "example";
        config.storeCred = true;
        config.login = "demo";
        config.password = password;
        config.store(false);
        d.start();
        // Device must be started before any exec command.
        d.exec("tap configsButton");
    }

    /** Shows the screen until it holds text (up to 10 s). */
    private String until(String text) {
        return d.until(text, 10);
    }

    private static int received(String s) {
        // The number after "Received: " on the statusDown line; if it is missing the test fails
        // with the whole screen as the message.
        Matcher m = Pattern.compile("statusDown: Received: (\\d+)").matcher(s);
        assertTrue(s, m.find());
        return Integer.parseInt(m.group(1));
    }

    @Test
    public void connect() {
        tunnel("demo-pass");
        // Tapping the first row connects; the output must show the VPN consent being accepted.
        assertTrue(d.exec("row configsList 0").contains("consent 2: OK"));
        String s = until("statusStatus: Connected");
        assertTrue(s, s.contains("statusLocal: Local address: 10.8.0.6\n  statusDns: DNS server: 10.8.0.1"));
        assertTrue(s, s.contains("notification icon_service_connected: VPN client: Connected with example"));
        int before = received(s);
        // Polls up to 40 times at 0.25 s, about 10 seconds, for tun0 in the route table.
        for (int i = 0; i < 40 && !d.exec("sh ip route").contains("tun0"); i++) d.exec("wait 0.25"); // the proxy's TUN
        String p = d.exec("sh ping -c 3 -w 10 10.8.0.5");
        assertTrue(p, p.contains("3 received"));
        d.exec("wait 1.5");
        s = d.exec("show");
        // Three replies of 84 bytes each must raise the received count by at least 252.
        assertTrue(s, received(s) >= before + 3 * 84);
    }

    @Test
    public void creds() {
        // A wrong password makes the status page show the credential form with the stored login
        // filled in.
        tunnel("wrong");
        d.exec("row configsList 0");
        String s = until("statusCredError: ");
        assertTrue(s, s.contains("statusLogin: demo") && s.contains("statusOk: OK"));
        assertTrue(s, s.contains("notification icon_service_error"));
        d.exec("type statusPassword demo-pass");
        // OK restarts the client with the typed password, and the tunnel must then connect.
        d.exec("tap statusOk");
        until("statusStatus: Connected");
    }

    @Test
    public void disconnect() {
        tunnel("demo-pass");
        d.exec("row configsList 0");
        until("statusStatus: Connected");
        d.exec("tap statusDisconnect");
        String s = until("statusStatus: Disconnected");
        assertTrue(s, s.contains("notification icon_service: VPN client: Not connected"));
        s = d.exec("sh ip route");
        assertTrue(s, !s.contains("10.8.0.0/24"));
        d.exec("wait 2"); // the proxy restarts its handler
        // Reconnect uses the config name kept in Page.state.
        d.exec("tap statusReconnect");
        until("statusStatus: Connected");
    }

    @Test
    public void boot() {
        d.exec("boot"); // a fresh install: "start on boot" is on
        assertTrue(d.exec("show").contains("notification icon_service: VPN client: Not connected"));
    }
}
