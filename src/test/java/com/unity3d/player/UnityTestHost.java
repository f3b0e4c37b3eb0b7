package com.unity3d.player;

import android.app.Activity;
import android.content.Intent;

import com.pelvitra.androidutilities.MercuryActivity;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

/**
 * Plays the Unity host in tests: starts the Unity main activity and reads back the messages that
 * the UnityPlayer stand-in logged, as "object.method(message)".
 */
public class UnityTestHost {
    public static Activity start(Intent launchIntent) {
        ShadowLog.clear();
        return Robolectric.buildActivity(MercuryActivity.class, launchIntent).setup().get();
    }

    public static Activity start() {
        return start(new Intent(Intent.ACTION_MAIN));
    }

    public static List<String> messages() {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(UnityPlayer.TAG)) {
            messages.add(item.msg);
        }
        return messages;
    }
}
