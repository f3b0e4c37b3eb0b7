/*
 * Checks that the app's OBB expansion directory exists, is readable, and that every file in it is
 * readable. It returns true only when all checks pass, so an existing, readable, empty directory
 * counts as available. Any exception during the checks yields false.
 */
package com.pelvitra.androidutilities;

import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.io.File;

public class OBBTest
{
    static String TAG = "OBBTest";
    static  int YES_NO_CALL =  0x12345;

    public static boolean CheckAvailable()
    {
        boolean result = false;
        File obbDir = UnityPlayer.currentActivity.getApplicationContext().getObbDir();
        if (obbDir.exists())
        {
            try
            {
                if (obbDir.canRead())
                {
                    result = true;
                    // listFiles returns null on an I/O error; reading length then throws, and the
                    // catch turns that into false.
                    File[] obbFiles = obbDir.listFiles();
                    Log.i (TAG, String.format("Testing %d files", obbFiles.length));
                    for (File f: obbFiles)
                    {
                        if (!f.canRead())
                        {
                            Log.i(TAG, "Unablee to read OBB: " + f.toString());
                            result = false;
                            // The first unreadable file decides the result, so the loop stops
                            // there.
                            break;
                        }
                    }

                }
                else
                    Log.i (TAG, "Unable to read the OBB folder");
            }
            catch(Exception e)
            {
                Log.i(TAG, "OBB Exception");
                result = false;
            }
        }
        else
            Log.i(TAG, "OBB Folder not found");
        return result;
    }
}
