package com.zalmefen.wellevex.blekit.ota;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a firmware file from the app's assets. Of the path, only the name after the last '/' is
 * used.
 */
public class OtaAssets {

    public static byte[] read(Context context, String filePath) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = context.getAssets().open(new File(filePath).getName())) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                bytes.write(buffer, 0, n);
            }
        }
        return bytes.toByteArray();
    }
}
