/*
 * Checks the nvram store: lookups give the defaults and an unknown key gives null; after a new
 * init, a value written through Settings.setNvram is still there while one written only with
 * nvramSet is back at its default; the export writes key=value lines to a file named config.
 */
package com.garnelio.connect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.garnelio.AppTestRunner;
import com.garnelio.settings.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

/** The app's nvram store: defaults from default.cfg, committed values over them, the export. */
@RunWith(AppTestRunner.class)
public class NvramTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void committedValuesSurviveANewInitOverTheDefaults() {
        assertEquals("[()- ]", NvramJNI.nvramGet("22012"));
        assertEquals("{ x+ | \\+x+ | *x+ | *xx*x+ }", NvramJNI.nvramGet("290"));
        assertNull(NvramJNI.nvramGet("99999"));

        Settings.setNvram("22012", "[-]");
        NvramJNI.nvramSet("290", "{ 1x+ }");
        NvramJNI.init(app.getPackageName());
        assertEquals("[-]", NvramJNI.nvramGet("22012"));
        assertEquals("{ x+ | \\+x+ | *x+ | *xx*x+ }", NvramJNI.nvramGet("290"));
    }

    @Test
    public void exportWritesEachValueAsALine() throws Exception {
        File dir = Files.createTempDirectory("export").toFile();
        NvramJNI.nvramSet("1000", "a=b");
        assertEquals(0, NvramJNI.nvramExportConfigFile(dir.getPath()));
        String config = new String(Files.readAllBytes(new File(dir, "config").toPath()), "UTF-8");
        assertTrue(config.contains("1000=a=b\n"));
        assertTrue(config.contains("22012=[()- ]\n"));
        // Exporting into a directory that does not exist returns -1.
        assertEquals(-1, NvramJNI.nvramExportConfigFile(new File(dir, "missing").getPath()));
    }
}
