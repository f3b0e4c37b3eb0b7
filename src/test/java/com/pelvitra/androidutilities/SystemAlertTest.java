/*
 * Checks that SystemAlert sends the pressed button of its dialog to a named object and method, as
 * the alert id and the button index joined by a semicolon. The main looper is idled after each
 * step, so posted work, including showing the dialog, has run before the next call.
 */
package com.pelvitra.androidutilities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import com.unity3d.player.UnityTestHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SystemAlertTest {
    @Test
    public void thePressedButtonReachesUnity() {
        UnityTestHost.start();
        SystemAlert alert = SystemAlert.Start("Alerts", "OnAlertResult");
        shadowOf(Looper.getMainLooper()).idle();

        // Pressing the neutral button of alert 3 gives 3;2, and pressing the positive button of
        // alert 4 gives 4;0.
        alert.ShowAlert(3, SystemAlert.ICON_WARNING, "Update", "A new version is ready", "Install", "Later", "Details");
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Update", shadowOf(dialog).getTitle().toString());
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // Alert 4 passes an empty label and two null labels, yet a positive button still exists to
        // be pressed.
        alert.ShowAlert(4, SystemAlert.ICON_INFO, "Info", "Saved", "", null, null);
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Arrays.asList("Alerts.OnAlertResult(3;2)", "Alerts.OnAlertResult(4;0)"), UnityTestHost.messages());
    }
}
