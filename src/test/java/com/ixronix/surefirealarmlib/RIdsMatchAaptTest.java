/*
 * Reads the R.java that aapt wrote for the plus package and, for each int id in each nested class
 * but styleable, checks that the compiled plus R class and the library's R class give the same
 * value. A field that exists only in the plus R is skipped for the library, and the test fails if
 * no id was read at all.
 */
package com.ixronix.surefirealarmlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.Test;

/** Every resource that aapt built has the id that the committed R.java files give it. */
public class RIdsMatchAaptTest {
    @Test
    public void aaptGaveEveryResourceItsCommittedId() throws Exception {
        String built = Files.readString(Path.of("target/aapt/r-check/com/ixronix/surefirealarmplus/R.java"));
        // DOTALL with a lazy body stops each class at the first line holding four spaces and a
        // brace, its own closing brace.
        Matcher type = Pattern.compile("public static final class (\\w+) \\{(.*?)\\n    \\}", Pattern.DOTALL).matcher(built);
        int checked = 0;
        while (type.find()) {
            if (type.group(1).equals("styleable")) continue;
            Matcher id = Pattern.compile("public static final int (\\w+)=(0x[0-9a-f]+);").matcher(type.group(2));
            while (id.find()) {
                String name = type.group(1) + "." + id.group(1);
                // decode reads the 0x hex form that the regex captured.
                int value = Integer.decode(id.group(2));
                assertEquals(name, value, Class.forName("com.ixronix.surefirealarmplus.R$" + type.group(1)).getField(id.group(1)).getInt(null));
                try {
                    assertEquals(name, value, R.class.getClassLoader().loadClass("com.ixronix.surefirealarmlib.R$" + type.group(1)).getField(id.group(1)).getInt(null));
                } catch (NoSuchFieldException plusOnly) {
                    // app_name_plus is the app's own
                }
                checked++;
            }
        }
        // Without this, a file whose layout the regexes no longer match would pass with nothing
        // checked.
        assertTrue("ids read", checked > 0);
    }
}
