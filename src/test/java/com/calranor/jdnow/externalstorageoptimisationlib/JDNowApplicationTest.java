/*
 * Checks that the application's onCreate deletes the dlc and avatars folders under the files
 * directory, with everything nested in them, while other folders stay. A second onCreate, with
 * those folders already gone, still leaves the other files in place.
 */
package com.calranor.jdnow.externalstorageoptimisationlib;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class JDNowApplicationTest {
    private static File file(File dir, String path) throws IOException {
        // Creates the missing parents and asserts the file is new, so a file left over from an
        // earlier run fails the test here.
        File file = new File(dir, path);
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
        return file;
    }

    @Test
    public void processStartDeletesDlcAndAvatarsWithAllTheyHold() throws IOException {
        // Robolectric has already run onCreate once before the test body. The files are created
        // afterwards, so the explicit call below is the one that must delete them.
        JDNowApplication application = (JDNowApplication) RuntimeEnvironment.getApplication();
        File files = application.getFilesDir();
        file(files, "dlc/song/map.json");
        file(files, "dlc/cover.png");
        file(files, "avatars/avatar.png");
        File kept = file(files, "settings/player.json");

        application.onCreate();

        assertFalse(new File(files, "dlc").exists());
        assertFalse(new File(files, "avatars").exists());
        assertTrue(kept.exists());

        // With the folders gone, the next start has nothing to delete.
        application.onCreate();
        assertTrue(kept.exists());
    }
}
