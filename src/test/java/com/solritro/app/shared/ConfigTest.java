/*
 * Tests Config on files written into the app's cache directory. A single .ovpn goes through
 * loadSelfContained and a .zip through loadConfigBundle. The error helper asserts that a load
 * fails and returns the resource id left in errorId. The store test saves a tunnel, loads it back
 * by id, lists it by name, saves it again without credentials and removes it.
 */
package com.solritro.app.shared;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import com.solritro.app.comm.R;
import com.solritro.sdk.Feat;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Config: importing an .ovpn or a .zip, its errors, and storing and loading a tunnel. */
@RunWith(RobolectricTestRunner.class)
public class ConfigTest {
    /**
     * In this text the ca line holds a quoted Windows path with doubled backslashes, tls-auth has
     * a second argument and the key is inline. The tests expect only "ca.crt" to be kept as the
     * file name.
     */
    private static final String ZIPPED = "client\ndev tun\nremote gw.example.net 443 tcp\nca \"C:\\\\keys\\\\ca.crt\"\n"
            + "cert client.crt\n<key>\nK\n</key>\ntls-auth ta.key 1\n";
    private final Context context = RuntimeEnvironment.getApplication();
    private final Feat feat = new Feat(context);

    private String file(String name, String text) throws Exception {
        // The file is written with the default charset, and the full path is returned for the
        // loaders.
        File f = new File(context.getCacheDir(), name);
        Files.write(f.toPath(), text.getBytes());
        return f.getPath();
    }

    /** A .zip of name and content pairs. */
    private String zip(String... entries) throws Exception {
        // Always b.zip, so each call replaces the previous bundle, and loaded reads "b.zip".
        File f = new File(context.getCacheDir(), "b.zip");
        try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(f))) {
            // Entries come in name/content pairs; an odd count throws on entries[i + 1].
            for (int i = 0; i < entries.length; i += 2) {
                z.putNextEntry(new ZipEntry(entries[i]));
                z.write(entries[i + 1].getBytes());
            }
        }
        return f.getPath();
    }

    /** The error of loading path into a new Config. */
    private int error(String path) {
        Config c = new Config(context, feat);
        // The loader is chosen by the .zip suffix, and the load must return false.
        assertFalse(path.endsWith(".zip") ? c.loadConfigBundle(path) : c.loadSelfContained(path));
        return c.errorId;
    }

    @Test
    public void ovpn() throws Exception {
        Config c = new Config(context, feat);
        // The input mixes a device name with a trailing # comment, auth-user-pass, a ; comment
        // line and an inline ca block.
        assertTrue(c.loadSelfContained(file("a.ovpn", "client\ndev tun0 # the device\nauth-user-pass\n; a comment\n"
                + "remote vpn.example.com 1194\n<ca>\n#A;B\n</ca>\n")));
        assertEquals("vpn.example.com", c.remote);
        assertEquals("a.ovpn", c.loaded);
        assertTrue(c.optSet.contains("<ca>"));
        // The first tunnel stored gets id 0, and its files go under the "0000" directory.
        assertEquals(0, c.store(false));
        // stored without the removed options, the inline block as it was
        String stored = new String(Files.readAllBytes(new File(context.getFilesDir(), "0000/a.ovpn").toPath()));
        // The dev and auth-user-pass lines and the ; comment are dropped, while "#A;B" inside the
        // block is kept.
        assertEquals("client\nremote vpn.example.com 1194\n<ca>\n#A;B\n</ca>\n", stored);
        // "dev tap" is refused with editNoTun; a file reference in a single .ovpn is refused with
        // editExternalFileReferences.
        assertEquals(R.string.editNoTun, error(file("t.ovpn", "dev tap\nremote vpn.example.com\n")));
        assertEquals(R.string.editExternalFileReferences, error(file("e.ovpn", "remote vpn.example.com\nca ca.crt\n")));
    }

    @Test
    public void zip() throws Exception {
        Config c = new Config(context, feat);
        // The .ovpn and ca.crt sit in conf/ and the other files at the root; the __MACOSX copy of
        // the .ovpn does not count as a second .ovpn.
        assertTrue(c.loadConfigBundle(zip("conf/b.ovpn", ZIPPED, "conf/ca.crt", "CA", "client.crt", "CERT", "ta.key", "TA",
                "__MACOSX/conf/._b.ovpn", "x")));
        assertEquals("gw.example.net", c.remote);
        assertEquals("b.zip", c.loaded);
        assertEquals("b.ovpn", c.dotOvpn);
        // Only indices 2, 4 and 7 hold referenced file names, index 8 holds the .ovpn name, and
        // the rest are null.
        assertArrayEquals(new String[] { null, null, "ca.crt", null, "client.crt", null, null, "ta.key", "b.ovpn" }, c.fileNames);
        assertTrue(c.optSet.contains("<key>"));
        // a path with both separators names the file after the last one
        c = new Config(context, feat);
        assertTrue(c.loadConfigBundle(zip("b.ovpn", "remote gw.example.net\nca \"C:\\\\keys/ca.crt\"\n", "ca.crt", "CA")));
        assertEquals("ca.crt", c.fileNames[2]);
        assertEquals(R.string.editMultipleOvpnFiles, error(zip("a.ovpn", "remote a.example", "b.ovpn", "remote b.example")));
        assertEquals(R.string.editNoOvpnFile, error(zip("ca.crt", "CA")));
        // ZIPPED also refers to ta.key, which this bundle lacks, so the load fails with
        // editInvalidFileReference.
        assertEquals(R.string.editInvalidFileReference, error(zip("b.ovpn", ZIPPED, "ca.crt", "CA", "client.crt", "CERT")));
        // "dev-type tap" is refused in the same way as "dev tap".
        assertEquals(R.string.editNoTun, error(zip("b.ovpn", "dev-type tap\nremote b.example\n")));
    }

    /** Stores a tunnel with its credentials, loads it back, stores it without them, removes it. */
    @Test
    public void store() throws Exception {
        Config c = new Config(context, feat);
        assertTrue(c.loadConfigBundle(zip("b.ovpn", ZIPPED, "ca.crt", "CA", "client.crt", "CERT", "ta.key", "TA")));
        c.name = "my tunnel";
        c.storeCred = true;
        c.login = "user";
        c.password = "pass word";
        c.keyPassword = "key";
        // The returned id is the key for load, for the list entry and for removal.
        int id = c.store(false);
        Config l = Config.load(context, feat, id, true);
        assertEquals("my tunnel", l.name);
        assertEquals("gw.example.net", l.remote);
        assertEquals("b.zip", l.loaded);
        assertTrue(l.storeCred);
        // Values round-trip unchanged, including the space in the password.
        assertEquals("user pass word key", l.login + " " + l.password + " " + l.keyPassword);
        assertArrayEquals(c.fileNames, l.fileNames);
        // Files referenced by the bundle are copied next to the stored tunnel.
        assertEquals("CA", new String(Files.readAllBytes(new File(context.getFilesDir(), "0000/ca.crt").toPath())));
        assertEquals(id, ((Config) Config.list(context, feat).get("my tunnel")).id);
        l.storeCred = false;
        // Storing a loaded tunnel again keeps its id.
        assertEquals(id, l.store(false));
        l = Config.load(context, feat, id, true);
        // Concatenation would print "null" for a null field, so this also checks that all three
        // load as empty strings.
        assertEquals("", l.login + l.password + l.keyPassword);
        assertTrue(Config.remove(context, feat, id));
        // After removal the list is empty, so no files from the earlier tunnel remain listed.
        assertTrue(Config.list(context, feat).isEmpty());
    }
}
