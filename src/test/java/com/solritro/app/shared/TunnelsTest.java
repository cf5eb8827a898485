/*
 * Drives the tunnels list, the edit page, the file browser and the search with .ovpn files written
 * under the emulated external storage, which the browser opens first. Every test passes through
 * tunnels, which runs and aborts Setup before the list will open, and waits with until for screen
 * text because listing and searching run on other threads. load chains the edit page's Load
 * button, the browser listing and a row tap, so its row index must be the file's position in the
 * listing. A tunnel is saved on back from the edit page, after checks that mark errors and show a
 * toast.
 */
package com.solritro.app.shared;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import com.solritro.stubs.Device;
import java.io.File;
import java.nio.file.Files;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/** Tunnels, the edit page, the file browser and the search, through the device stand-in. */
@RunWith(RobolectricTestRunner.class)
public class TunnelsTest {
    private static final String OVPN = "client\ndev tun\nremote vpn.example.com 1194\n<ca>\nX\n</ca>\n";
    private final Device d = new Device();
    private File home;

    @Before
    public void on() {
        Page.state.clear(); // a new process
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED); // the browser's home
        home = Environment.getExternalStorageDirectory();
    }

    @After
    public void off() {
        d.stop();
    }

    private void write(String name, String text) throws Exception {
        // Parent directories are made first, so nested names such as d/sub/x.ovpn need a single
        // call.
        File f = new File(home, name);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes());
    }

    /** Starts, uses Setup (the tunnels page waits for it) and opens the tunnels page. */
    private void tunnels() {
        d.home();
        d.exec("tap setupButton");
        d.exec("back"); // aborts the test
        until("configsButton");
        d.exec("tap configsButton");
    }

    /** The screen once it shows text (directories are listed and searched on threads). */
    private String until(String text) {
        return d.until(text, 5);
    }

    /** From the edit page, opens the file browser and taps row n once name is listed; returns what the tap printed. */
    private String load(String name, int n) {
        d.exec("tap editLoad");
        until("browserEntryName: " + name);
        return d.exec("row browserList " + n);
    }

    /** Adds, edits and deletes a tunnel. */
    @Test
    public void tunnel() throws Exception {
        write("a.ovpn", OVPN);
        tunnels();
        // A new process has no tunnels, so the list first shows its empty state.
        until("configsEmpty");
        d.exec("tap configsAdd");
        load("a.ovpn", 0);
        String s = until("editLoaded: a.ovpn");
        assertTrue(s, s.contains("editName: a\n") && s.contains("editRemote: vpn.example.com\n")
                && s.contains("editCaCert: Inline in the .ovpn file"));
        d.exec("back");
        until("configsList[0] configsEntryName: a\n  configsList[0] configsEntryInfo: vpn.example.com");
        // A long press on the first row opens the menu whose edit and delete items follow.
        d.exec("holdrow configsList 0");
        d.exec("tap configsMenuEdit");
        s = until("editLoaded: a.ovpn");
        // The menu must be gone once the edit page is open.
        assertFalse(s, s.contains("configsMenu"));
        assertTrue(s, s.contains("editCaCert: Inline"));
        d.exec("type editName b");
        d.exec("back");
        // Renaming keeps the single row instead of adding a second tunnel.
        s = until("configsEntryName: b");
        assertTrue(s, s.contains("configsList: 1 rows"));
        d.exec("holdrow configsList 0");
        d.exec("tap configsMenuDelete");
        // Declining the confirmation leaves the tunnel in place.
        d.exec("tap configsConfirmNo");
        until("configsEntryName: b");
        d.exec("holdrow configsList 0");
        d.exec("tap configsMenuDelete");
        d.exec("tap configsConfirmYes");
        until("configsEmpty");
        // Deleting the only tunnel must also remove the file 0000 from the files directory.
        assertFalse(new File(RuntimeEnvironment.getApplication().getFilesDir(), "0000").exists());
    }

    /** Browses into a directory, back up, and picks a file. */
    @Test
    public void browse() throws Exception {
        write("d/x.ovpn", OVPN);
        write("d/y.txt", "");
        new File(home, "d/e").mkdirs();
        tunnels();
        d.exec("tap configsAdd");
        d.exec("tap editLoad");
        until("browserCurrent: " + home + "\n");
        // Row 0 is d, the only entry at home.
        d.exec("row browserList 0");
        String s = until("browserCurrent: " + home + "/d\n");
        // y.txt is not listed, and directory e comes before x.ovpn.
        assertTrue(s, s.contains("browserList: 2 rows\n  browserList[0] browserEntryDir\n  browserList[0] browserEntryName: e\n"
                + "  browserList[1] browserEntryFile\n  browserList[1] browserEntryName: x.ovpn\n"));
        d.exec("tap browserParent");
        until("browserCurrent: " + home + "\n");
        // Entering d again puts x.ovpn at row 1, after directory e.
        d.exec("row browserList 0");
        until("browserEntryName: x.ovpn");
        d.exec("row browserList 1");
        until("editLoaded: x.ovpn");
    }

    /** Searches down from the browser's directory, past a link to a directory, and picks the match. */
    @Test
    public void search() throws Exception {
        write("d/sub/x.ovpn", OVPN);
        // l points at d, so following it would find x.ovpn a second time.
        Files.createSymbolicLink(new File(home, "l").toPath(), new File(home, "d").toPath());
        tunnels();
        d.exec("tap configsAdd");
        d.exec("tap editLoad");
        until("browserEntryName: l");
        d.exec("tap browserSearch");
        String s = until("searchStatus: Search complete.");
        // d, l, sub and x.ovpn; l is counted but not entered
        assertTrue(s, s.contains("searchTotal: 4 entries checked") && s.contains("searchMatches: 1 match\n")
                && s.contains("searchList: 1 rows") && s.contains("searchEntryDir: " + home + "/d/sub\n"));
        // The match row leads straight back to the edit page with the file loaded.
        d.exec("row searchList 0");
        until("editLoaded: x.ovpn");
    }

    /** The edit page's checks on Back, and a file that does not load. */
    @Test
    public void errors() throws Exception {
        write("a.ovpn", OVPN);
        write("b.ovpn", "dev tap\nremote vpn.example.com\n");
        write("c.ovpn", "remote vpn_1.example\n");
        write("d.ovpn", "remote localhost\n");
        write("e.ovpn", "client\ndev tun\n"); // self-contained: no address
        tunnels();
        d.exec("tap configsAdd");
        // An empty edit page fails three checks at once; no duplicate is reported because no name
        // has been typed.
        assertTrue(d.exec("back").contains("toast: Please fix the marked errors."));
        String s = d.exec("show");
        assertTrue(s, s.contains("editMissingName") && s.contains("editMissingConfig") && s.contains("editInvalidAddress"));
        assertFalse(s, s.contains("editDuplicateName"));
        load("a.ovpn", 0);
        until("editLoaded: a.ovpn");
        // With a valid file loaded, back saves tunnel a, which later makes the name a a duplicate.
        d.exec("back"); // saved as a
        d.exec("tap configsAdd");
        // A TAP configuration is refused with a toast and leaves nothing loaded.
        assertTrue(load("b.ovpn", 1).contains("toast: Only TUN-based configurations are supported."));
        until("editLoaded: None");
        // c.ovpn loads, but its remote is marked as an invalid address, alongside the duplicate
        // name.
        load("c.ovpn", 2);
        d.exec("type editName a");
        d.exec("back");
        s = d.exec("show");
        assertTrue(s, s.contains("editDuplicateName") && s.contains("editInvalidAddress"));
        assertFalse(s, s.contains("editMissingName") || s.contains("editMissingConfig"));
        // localhost is also refused as an address, while the new name d clears the duplicate mark.
        load("d.ovpn", 3);
        d.exec("type editName d");
        d.exec("back");
        s = d.exec("show");
        assertTrue(s, s.contains("editInvalidAddress"));
        assertFalse(s, s.contains("editDuplicateName"));
        // Cancel discards the unsaved tunnel, leaving only a in the list.
        d.exec("tap editCancel");
        assertTrue(until("configsList: 1 rows").contains("configsEntryName: a\n"));
        d.exec("tap configsAdd");
        load("e.ovpn", 4);
        // A file with no remote is still accepted; the page names the tunnel after the file and
        // shows the address as not stated.
        assertTrue(until("editRemote: Not stated").contains("editName: e\n"));
        d.exec("back");
        assertTrue(until("configsList: 2 rows").contains("configsEntryName: e\n"));
    }
}
