/*
 * Drives BrowserActivity under Robolectric from a host activity started by UnityTestHost. The
 * first test follows one activity from Open through Close, Back, pause and stop, and checks the
 * strings UnityTestHost recorded. The second checks that an intent with the EXIT extra finishes
 * the activity during create.
 */
package com.pelvitra.androidutilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.unity3d.player.UnityTestHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class BrowserActivityTest {
    @Test
    public void opensThePageAndReportsCloseAndStop() {
        Activity unity = UnityTestHost.start();
        BrowserActivity.SetCloseCallback("Browser", "OnBrowserClosed");
        BrowserActivity.Open("https://example.com/page");

        // Open starts the activity from the host rather than building it, so the test takes that
        // started intent and builds BrowserActivity from it; setup runs create, start and resume.
        Intent intent = shadowOf(unity).getNextStartedActivity();
        ActivityController<BrowserActivity> controller = Robolectric.buildActivity(BrowserActivity.class, intent).setup();
        // The page's WebView is the first child of the first view inside the content frame.
        ViewGroup layout = (ViewGroup) ((ViewGroup) controller.get().findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("https://example.com/page", shadowOf((WebView) layout.getChildAt(0)).getLastLoadedUrl());
        assertTrue(BrowserActivity.IsOpen());

        // Close answers by starting an intent with the EXIT extra and exactly
        // FLAG_ACTIVITY_CLEAR_TOP as its flags, and it sends the (close) message.
        BrowserActivity.Close();
        Intent exit = shadowOf(controller.get()).getNextStartedActivity();
        assertTrue(exit.getBooleanExtra("EXIT", false));
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, exit.getFlags());

        // Back finishes the activity; IsOpen is read only after pause and stop have run, and the
        // (stop) message is expected after (close).
        controller.get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(controller.get().isFinishing());
        controller.pause().stop();
        assertFalse(BrowserActivity.IsOpen());
        assertEquals(Arrays.asList("Browser.OnBrowserClosed(close)", "Browser.OnBrowserClosed(stop)"), UnityTestHost.messages());
    }

    @Test
    public void anExitIntentFinishesAtOnce() {
        UnityTestHost.start();
        Intent exit = new Intent().putExtra("EXIT", true);
        // create alone is enough, because the activity is already finishing before start.
        assertTrue(Robolectric.buildActivity(BrowserActivity.class, exit).create().get().isFinishing());
    }
}
