/*
 * Drives PermissionGranter under Robolectric by answering the system permission prompt through the
 * host activity's result. Each test then checks the per-permission messages it sent. One test
 * mixes an already-held permission, a grant, a denial with rationale and a denial without it. The
 * other cancels the prompt, and the answer helper plays the system's side in both.
 */
package com.pelvitra.androidutilities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.unity3d.player.UnityTestHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PermissionGranterTest {
    private static final int GRANTED = PackageManager.PERMISSION_GRANTED;
    private static final int DENIED = PackageManager.PERMISSION_DENIED;
    /**
     * These are the extra keys of the permission request intent. answer reads the asked-for names
     * from the first key and sends back names and chosen results under both keys.
     */
    private static final String NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES";
    private static final String RESULTS = "android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS";

    @Test
    public void reportsHeldGrantedDeniedAndRefusedPermissions() {
        Activity unity = UnityTestHost.start();
        // Coarse location is held beforehand. It is reported granted before any answer and is left
        // out of the prompt, which asks for three names, not four.
        shadowOf(unity.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        // With rationale set for fine location, its denial comes back as onPermissionsDenied. The
        // microphone, denied without rationale, comes back as onPermissionsRefused.
        shadowOf(unity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, true);

        // microphone, camera, fine and coarse location
        new PermissionGranter("Permissions").grantPermission(0x1E, 9);
        // Results line up with the prompt's names by position: microphone DENIED, camera GRANTED,
        // fine location DENIED.
        assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA,
                Manifest.permission.ACCESS_FINE_LOCATION}, answer(unity, DENIED, GRANTED, DENIED));

        // Every message begins with the request id 9. The message for the held permission comes
        // first, and the three answered ones follow in prompt order, except that the refusal
        // precedes the denial.
        assertEquals(Arrays.asList("Permissions.onPermissionsGranted(9;ACCESS_COARSE_LOCATION)",
                "Permissions.onPermissionsRefused(9;ACCESS_MICROPHONE)",
                "Permissions.onPermissionsDenied(9;ACCESS_FINE_LOCATION)",
                "Permissions.onPermissionsGranted(9;ACCESS_CAMERA)"), UnityTestHost.messages());
    }

    @Test
    public void aCancelledRequestIsDeniedWhole() {
        Activity unity = UnityTestHost.start();
        // 0x9 asks for two permissions; cancelling reports both in one onPermissionsDenied
        // message, with the names joined by semicolons after the id.
        new PermissionGranter("Permissions").grantPermission(0x9, 2);
        answer(unity);

        assertEquals(Arrays.asList("Permissions.onPermissionsDenied(2;ACCESS_CAMERA;WRITE_EXTERNAL_STORAGE)"), UnityTestHost.messages());
        // No fragment is left on the host activity once the request ends.
        assertEquals(0, unity.getFragmentManager().getFragments().size());
    }

    // Answers the permission prompt as the system does, through the activity result; returns the
    // permissions that were asked for
    private static String[] answer(Activity unity, int... results) {
        // Idle first so that work posted to the main looper has started the prompt before its
        // intent is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent prompt = shadowOf(unity).getNextStartedActivityForResult().intent;
        String[] names = prompt.getStringArrayExtra(NAMES);
        // With no results the names are sent back empty too, which is how a cancelled request
        // looks. Otherwise the asked names are echoed so that each result matches its name.
        Intent answer = new Intent().putExtra(NAMES, results.length == 0 ? new String[0] : names).putExtra(RESULTS, results);
        shadowOf(unity).receiveResult(prompt, Activity.RESULT_OK, answer);
        // Idle again so that the result handling posted to the main looper has run before the
        // caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
        return names;
    }
}
