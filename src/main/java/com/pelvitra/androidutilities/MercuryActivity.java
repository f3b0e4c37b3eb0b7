/*
 * Unity's main activity extended to catch deep-link intents and forward their data URI string to a
 * Unity object's OnActivityIntent method. Both launch and later intents store the action and data
 * in static fields and try to send at once. fireIntent sends only when an object name and data are
 * both present, so Init replays a link that arrived before Unity registered. ClearIntents empties
 * the stored values, so a later Init sends nothing.
 */
package com.pelvitra.androidutilities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

public class MercuryActivity extends UnityPlayerActivity {

    private static String notificationObject;

  private static String intentData;
  private static String intentAction;

  /**
   * Registers the receiver and immediately resends any data stored from the launch intent.
   */
  public static void Init(String objectName)
  {
    notificationObject = objectName;
    fireIntent();
  }

  public static void ClearIntents()
  {
    intentData = null;
    intentAction = null;
  }

  @Override protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

      // Important to check for deep link
      Log.d("MercuryActivity", "onCreate called!");
    Intent intent = getIntent();
    handleIntent(intent);
  }


    @Override
  protected void onNewIntent(Intent intent)
  {
    super.onNewIntent(intent);
    // setIntent makes later getIntent calls return this newest intent.
    setIntent(intent);
    handleIntent(intent);
    if (intent !=null)
    {
        intentAction = intent.getAction();
        Uri data = intent.getData();

        if (data != null)
        {
            intentData = data.toString();
            Log.d("MercuryActivity", "onNewIntent called! = "+intentData);
        }
        else
        {
            intentData = null;
            Log.d("MercuryActivity", "onNewIntent called! NO DATA ");
        }
    }
    else
    {
        Log.d("MercuryActivity", "onNewIntent called! NO INTENT ");
    }

  }

  /**
   * Expects a non-null intent; an intent without data clears intentData, so nothing is sent.
   */
  private void handleIntent(Intent intent)
  {
    intentAction = intent.getAction();
    Uri data = intent.getData();
    if (data != null)
    {
      intentData = data.toString();      
    }
    else
    {
      intentData = null;
    }
    fireIntent();
  }

  private static void fireIntent()
  {
    // Both guards must pass: an empty object name or empty data means no message.
    if (notificationObject == null || notificationObject.isEmpty()) return;
    if (intentData == null || intentData.isEmpty()) return;
    UnityPlayer.UnitySendMessage(notificationObject, "OnActivityIntent", intentData);
  }
}
