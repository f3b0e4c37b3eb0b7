/*
 * Exercises Gallery under Robolectric. Saving a PNG sends an ok message with the caller's id.
 * Opening or sharing a content URI starts a view intent or a chooser from the host activity. The
 * private open and share methods are reached by reflection through call.
 */
package com.pelvitra.androidutilities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import com.unity3d.player.UnityTestHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Method;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class GalleryTest {
    @Test
    public void savesAnImageAndReportsOk() {
        UnityTestHost.start();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 4 by 4 bitmap compressed as PNG gives valid image bytes to save.
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);

        // The final argument, 7, is sent back after the status, separated by a bar, as ok|7.
        Gallery.saveImage(png.toByteArray(), "Snapshot", "A test image", ".png", "Gallery", "OnSaved", 7);

        assertEquals(Collections.singletonList("Gallery.OnSaved(ok|7)"), UnityTestHost.messages());
    }

    @Test
    public void opensAndSharesAnImage() throws Exception {
        Activity unity = UnityTestHost.start();
        Uri uri = Uri.parse("content://media/external/images/media/5");

        call("openImage", uri.toString());
        Intent view = shadowOf(unity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(uri, view.getData());
        assertEquals("image/*", view.getType());

        // Sharing wraps an ACTION_SEND intent in a chooser. The inner intent is read from
        // EXTRA_INTENT and carries the URI as EXTRA_STREAM.
        call("shareImage", uri.toString());
        Intent chooser = shadowOf(unity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(uri, share.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    // Unity reaches these private entry points through JNI
    private static void call(String name, String uri) throws Exception {
        // getDeclaredMethod finds the private static method by name and a single String parameter.
        // setAccessible lifts the access check, and invoke with a null receiver calls it as a
        // static method.
        Method method = Gallery.class.getDeclaredMethod(name, String.class);
        method.setAccessible(true);
        method.invoke(null, uri);
    }
}
