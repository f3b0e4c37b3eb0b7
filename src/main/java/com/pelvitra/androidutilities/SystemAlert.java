/*
 * Headless retained fragment that shows a dialog with up to three buttons and forwards the result
 * to a Unity method as "requestCode;resultCode".
 */
package com.pelvitra.androidutilities;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

public class SystemAlert extends Fragment {

    public static int SHOW_ALERT_REQUEST = 1;

    public static final int ICON_INFO = 0;
    public static final int ICON_WARNING = 1;
    public static final int RESULT_PRIMARY = 0;
    public static final int RESULT_SECONDARY = 1;
    public static final int RESULT_TERTIARY = 2;
    public static final String TAG = "SystemAlert";

    private String unityObject;
    private String unityMethod;

    public static SystemAlert Start(String unityObject, String unityMethod) {
        SystemAlert sa = new SystemAlert();
        // commit schedules the add rather than running it, and the caller uses the returned
        // instance for ShowAlert.
        UnityPlayer.currentActivity.getFragmentManager().beginTransaction().add(sa, TAG).commit();
        sa.unityObject = unityObject;
        sa.unityMethod = unityMethod;
        return sa;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retained so that unityObject and unityMethod, which are not kept in arguments, outlast
        // activity recreation.
        setRetainInstance(true);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Request code 3 with result 1 reaches Unity as "3;1".
        UnityPlayer.UnitySendMessage(unityObject, unityMethod,Integer.toString(requestCode) + ";" + Integer.toString(resultCode));
    }

    public void ShowAlert(int requestCode, int icon, String title, String msg, String btn1, String btn2, String btn3)
    {
        Log.i(TAG, String.format("showAlert.  title: '%s', meg: '%s'", title, msg));
        android.app.DialogFragment fragment = new OKWarningDialog();
        Bundle args = new Bundle();
        args.putInt(OKWarningDialog.ARG_ICON, icon);
        args.putString(OKWarningDialog.ARG_TITLE, title);
        args.putString(OKWarningDialog.ARG_MESSAGE, msg);
        args.putString(OKWarningDialog.ARG_BUTTON1, btn1);
        args.putString(OKWarningDialog.ARG_BUTTON2, btn2);
        args.putString(OKWarningDialog.ARG_BUTTON3, btn3);
        fragment.setArguments(args);
        // Setting this fragment as the target with requestCode lets the dialog route its result
        // back to onActivityResult; the title also serves as the dialog's fragment tag.
        fragment.setTargetFragment(this, requestCode);
        fragment.show(getFragmentManager(), title);
    }
}
