/*
 * Checks OBBTest.CheckAvailable against the app's OBB folder. The check is false while the folder
 * is missing and true once the folder exists with a file in it. The DeviceStorage application
 * gives Robolectric a writable OBB folder.
 */
package com.pelvitra.androidutilities;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.unity3d.player.UnityTestHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@Config(application = OBBTestTest.DeviceStorage.class)
public class OBBTestTest {
    /** Robolectric mounts no shared storage, so this stand-in gives the app its OBB folder. */
    public static class DeviceStorage extends Application {
        @Override
        public File getObbDir() {
            // The folder sits under getFilesDir, which Robolectric backs with a writable
            // directory, so mkdirs and createNewFile can succeed.
            return new File(getFilesDir(), "Android/obb/" + getPackageName());
        }
    }

    @Test
    public void checksThatTheObbFolderAndItsFilesAreReadable() throws Exception {
        File obbDir = UnityTestHost.start().getApplicationContext().getObbDir();
        // Nothing has created the folder yet, so the check fails.
        assertFalse(OBBTest.CheckAvailable());

        assertTrue(obbDir.mkdirs());
        // Only the file's existence matters: it is created with zero bytes and the check then
        // passes.
        File obb = new File(obbDir, "main.1.com.wellevex.hwid.obb");
        assertTrue(obb.createNewFile());
        assertTrue(OBBTest.CheckAvailable());
    }
}
