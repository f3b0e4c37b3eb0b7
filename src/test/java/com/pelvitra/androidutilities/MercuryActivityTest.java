/*
 * Checks that MercuryActivity passes the data URIs of its view intents to a named object as
 * OnActivityIntent messages. This covers both the launch intent and an intent delivered later
 * through newIntent.
 */
package com.pelvitra.androidutilities;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.net.Uri;

import com.unity3d.player.UnityTestHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MercuryActivityTest {
    @Test
    public void deepLinksReachUnity() {
        UnityTestHost.start();
        ActivityController<MercuryActivity> controller = Robolectric.buildActivity(MercuryActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("game://open/level1"))).setup();

        // Init with the object name is what delivers the launch intent's URI.
        MercuryActivity.Init("Links");
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("game://open/level2")));
        MercuryActivity.ClearIntents();
        MercuryActivity.Init("Links");

        // The expected list holds each link once and in order, so level1 is not sent again after
        // ClearIntents and the second Init.
        assertEquals(Arrays.asList("Links.OnActivityIntent(game://open/level1)", "Links.OnActivityIntent(game://open/level2)"),
                UnityTestHost.messages());
    }
}
