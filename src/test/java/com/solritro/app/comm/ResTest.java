/*
 * Checks every entry in src/main/res/values/public.xml. It matches each entry's type, name and hex
 * id with a regex, then looks up the same field in the matching nested class of R by reflection
 * and requires the same id. It also checks that the resource table maps the id back to that type
 * and name. Each string containing a "%1$" placeholder must format the number 7 into its text, and
 * the entry count is fixed at 416.
 */
package com.solritro.app.comm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;
import org.robolectric.RuntimeEnvironment;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The packaged resource table agrees with R, and the format strings format. */
@RunWith(RobolectricTestRunner.class)
public class ResTest {
    @Test
    public void pins() throws Exception {
        Resources res = RuntimeEnvironment.getApplication().getResources();
        String xml = new String(Files.readAllBytes(Paths.get("src/main/res/values/public.xml")), "UTF-8");
        Matcher m = Pattern.compile("type=\"(\\w+)\" name=\"(\\w+)\" id=\"0x(\\w+)\"").matcher(xml);
        int count = 0;
        while (m.find()) {
            // The hex id is parsed as a long and cast, so a value with the top bit set still
            // becomes an int.
            int id = (int) Long.parseLong(m.group(3), 16);
            // R fields are static, so getInt takes a null receiver; a missing class or field fails
            // the test with an exception.
            int declared = Class.forName("com.solritro.app.comm.R$" + m.group(1)).getField(m.group(2)).getInt(null);
            assertEquals(m.group(2), declared, id);
            assertEquals(m.group(1) + "/" + m.group(2), res.getResourceTypeName(id) + "/" + res.getResourceEntryName(id));
            if (m.group(1).equals("string") && res.getString(id).contains("%1$")) {
                // Formatting with the int 7 must put "7" into the text; the entry name is the
                // failure message.
                assertTrue(m.group(2), res.getString(id, 7).contains("7"));
            }
            count++;
        }
        // Adding or removing a public resource changes this count, and the test fails until the
        // number is updated.
        assertEquals(416, count);
    }
}
