/*
 * Checks that SearchThread, run directly on the test thread, lists only the real directory that
 * holds a .ovpn file and does not follow a symbolic link to it. The tree under the files directory
 * is r/a/x.ovpn plus r/l pointing at a, and the PageSearch that owns the thread is built with a
 * Robolectric Main activity and a main-looper handler.
 */
package com.solritro.app.shared;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import com.solritro.sdk.Feat;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** SearchThread asks libmainjni and skips symbolic links (native.md 3.3). */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {
    @Test
    public void link() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Main main = Robolectric.buildActivity(Main.class).get();
        PageSearch page = new PageSearch(context, null, new Feat(context), main, new Handler(Looper.getMainLooper()));
        File root = new File(context.getFilesDir(), "r");
        new File(root, "a").mkdirs();
        new File(root, "a/x.ovpn").createNewFile();
        Files.createSymbolicLink(Paths.get(root.getPath(), "l"), Paths.get("a"));
        SearchThread thread = new SearchThread(page, "search", root);
        // run is called rather than start, so dirs is complete when the assertion reads it.
        thread.run();
        assertEquals(Arrays.asList(root + "/a"), thread.dirs);
    }
}
