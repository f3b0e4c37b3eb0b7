/*
 * Turns a bitmask of five runtime permissions into Android permission names, asks for the ones not
 * yet held, and reports the outcomes to a Unity object through UnitySendMessage. grantPermission
 * checks each permission against the current activity. Those already held are reported at once as
 * granted, and the rest go as a mask to PermissionGranterFragment, which makes the system request
 * and reports later. The static helpers map between mask bits, manifest strings and the
 * semicolon-joined result text that every callback carries. Failures along the way are reported
 * through the denied callback.
 */
package com.pelvitra.androidutilities;

import android.Manifest;
import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;

public class PermissionGranter {
    /**
     * Name of the Unity GameObject that receives the callbacks; it is passed on to the fragment so
     * that late results reach the same object.
     */
    private String unityCallbackObject;

    public static final String UNITY_CALLBACK_GRANTED_METHOD_NAME = "onPermissionsGranted";
    public static final String UNITY_CALLBACK_DENIED_METHOD_NAME = "onPermissionsDenied";
    public static final String UNITY_CALLBACK_REFUSED_METHOD_NAME = "onPermissionsRefused";

    /**
     * Each permission owns one bit, so a request is the OR of several; for example, camera plus
     * microphone is 0x18.
     */
    private static final int WRITE_EXTERNAL_STORAGE = 0x1;
    private static final int ACCESS_COARSE_LOCATION = 0x2;
    private static final int ACCESS_FINE_LOCATION = 0x4;
    private static final int ACCESS_CAMERA = 0x8;
    private static final int ACCESS_MICROPHONE = 0x10;
    /**
     * The highest bit in use. Both decoding loops start here and shift right, so bits above it are
     * never read, and a new higher permission would have to move this value.
     */
    public static final int MAX_PERMISSION_ENUM = ACCESS_MICROPHONE;

    /**
     * Walks the bits from 0x10 down to 0x1, so the output follows that order rather than the
     * caller's: mask 0x5 gives the ACCESS_FINE_LOCATION name, then WRITE_EXTERNAL_STORAGE. A mask
     * of 0 gives an empty array.
     */
    public static String[] getPermissionStringFromEnumInt(int permissionEnum) throws Exception{
        ArrayList<String> permissions = new ArrayList<String>();
        for (int i = MAX_PERMISSION_ENUM; i != 0; i >>=1){
            if ((permissionEnum & i) == 0)
                continue;
            switch (i){
                case ACCESS_MICROPHONE:
                    permissions.add(Manifest.permission.RECORD_AUDIO);
                    break;
                case ACCESS_CAMERA:
                    permissions.add(Manifest.permission.CAMERA);
                    break;
                case ACCESS_FINE_LOCATION:
                    permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
                    break;
                case ACCESS_COARSE_LOCATION:
                    permissions.add(Manifest.permission.ACCESS_COARSE_LOCATION);
                    break;
                case WRITE_EXTERNAL_STORAGE:
                    permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    break;
                default:
                    Log.e("PermissionGranter", "Error. Unknown permissionEnum " + permissionEnum);
                    throw new Exception(String.format("Error. Unknown permissionEnum %d", permissionEnum));
            }
        }
        return permissions.toArray(new String[permissions.size()]);
    }
    /**
     * Reverses the decoding for a single manifest name; grantPermission uses it to rebuild a mask
     * of only the missing permissions. Names outside the five throw.
     */
    public static int getEnumIntFromPermissionString(String permission) throws Exception{

        switch (permission){
            case Manifest.permission.WRITE_EXTERNAL_STORAGE:
                return WRITE_EXTERNAL_STORAGE;
            case Manifest.permission.ACCESS_COARSE_LOCATION:
                return ACCESS_COARSE_LOCATION;
            case Manifest.permission.ACCESS_FINE_LOCATION:
                return ACCESS_FINE_LOCATION;
            case Manifest.permission.CAMERA:
                return ACCESS_CAMERA;
            case Manifest.permission.RECORD_AUDIO:
                return ACCESS_MICROPHONE;
            default:
                throw new Exception("Error.  Unknown permission string: "+ permission);
        }
    }

    /**
     * Builds the callback text: the request code first, then the constant names of the set bits in
     * the same high-to-low order, joined by semicolons. Request 7 with mask 0x5 gives
     * "7;ACCESS_FINE_LOCATION;WRITE_EXTERNAL_STORAGE", and mask 0 gives just "7".
     */
    public static String getResultStringFromEnumInt(int requestCode, int permissionEnum) throws Exception{
        ArrayList<String> permissions = new ArrayList<String>();
        permissions.add(Integer.toString(requestCode));

        for (int i = MAX_PERMISSION_ENUM; i != 0; i >>=1){
            if ((permissionEnum & i) == 0)
                continue;
            switch (i){
                case ACCESS_MICROPHONE:
                    permissions.add("ACCESS_MICROPHONE");
                    break;
                case ACCESS_CAMERA:
                    permissions.add("ACCESS_CAMERA");
                    break;
                case ACCESS_FINE_LOCATION:
                    permissions.add("ACCESS_FINE_LOCATION");
                    break;
                case ACCESS_COARSE_LOCATION:
                    permissions.add("ACCESS_COARSE_LOCATION");
                    break;
                case WRITE_EXTERNAL_STORAGE:
                    permissions.add("WRITE_EXTERNAL_STORAGE");
                    break;
                default:
                    Log.e("PermissionGranter", "Error. Unknown permissionEnum " + permissionEnum);
                    throw new Exception(String.format("Error. Unknown permissionEnum %d", permissionEnum));
            }
        }
        return TextUtils.join(";", permissions);
    }

    public PermissionGranter(String unityCallbackObject) {
        this.unityCallbackObject = unityCallbackObject;
    }

    /**
     * One request may produce two granted-or-denied messages with the same requestCode: one sent
     * now for permissions already held, and one sent later by the fragment for the rest.
     */
    public void grantPermission(int newPermissionsEnum, int requestCode){

        final Activity activity =  UnityPlayer.currentActivity;

        Log.i("PermissionGranter", "grantPermission " + newPermissionsEnum);
        try
        {
            // Below API 23, permissions are granted at install time, so the whole mask is reported
            // granted without checking.
            if (Build.VERSION.SDK_INT < 23){
                Log.i("PermissionGranter","Build.VERSION.SDK_INT < 23 (" + Build.VERSION.SDK_INT  + ")");

                //// If the device runs on an android version < 6.0 then always returns true
                UnityPlayer.UnitySendMessage(unityCallbackObject, UNITY_CALLBACK_GRANTED_METHOD_NAME, getResultStringFromEnumInt( requestCode, newPermissionsEnum));
                return;
            }


            int newPermissionsNeeded = 0;
            List<String> permissionStrings = new ArrayList<String>();

            for( String permission : getPermissionStringFromEnumInt(newPermissionsEnum)) {
                if (activity.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
                    continue;
                }
                newPermissionsNeeded |= getEnumIntFromPermissionString(permission);
                permissionStrings.add(permission);
            }

            // These are the bits that were requested but not found missing. Example: requesting
            // 0x18 while camera is held gives needed 0x10, so 0x08 is reported granted here and
            // only the microphone goes to the fragment.
            int alreadyPermissionsGranted = (~newPermissionsNeeded) & newPermissionsEnum;

            if (alreadyPermissionsGranted != 0) {
                Log.i("PermissionGranter", "Some permissions already granted " + alreadyPermissionsGranted);
                UnityPlayer.UnitySendMessage(unityCallbackObject, UNITY_CALLBACK_GRANTED_METHOD_NAME, getResultStringFromEnumInt(requestCode, alreadyPermissionsGranted));
            }

            if (newPermissionsNeeded != 0) {
                try {
                    PermissionGranterFragment fragment = PermissionGranterFragment.newInstance(newPermissionsNeeded,requestCode, unityCallbackObject);
                    FragmentTransaction transaction = activity.getFragmentManager().beginTransaction();
                    // Container id 0 adds the fragment without a view; it exists only to run the
                    // system dialog and receive its result.
                    transaction.add(0, fragment);
                    transaction.commit();
                } catch (Exception e)
                {
                    Log.w("PermissionGranter",  String.format("Unable to request permission: %s", e.getMessage()));
                    // If the fragment can't be added, only the still-missing bits are reported
                    // denied, since the granted message above has already gone out.
                    UnityPlayer.UnitySendMessage(unityCallbackObject, UNITY_CALLBACK_DENIED_METHOD_NAME, getResultStringFromEnumInt(requestCode, newPermissionsNeeded));
                }
            }

        }catch (Exception e) {
            Log.w("PermissionGranter", String.format("Unable to request permission: %s", e.getMessage()));
            // Stays empty if the mask itself can't be decoded, so Unity still gets a denied call,
            // just without the request code.
            String result = "";
            try
            {
                result = getResultStringFromEnumInt(requestCode, newPermissionsEnum);
            }catch (Exception ignored){
                Log.w("PermissionGranter",  String.format("Unable to request parse permission Enum (%d): %s", newPermissionsEnum, e.getMessage()));
            }
            UnityPlayer.UnitySendMessage(unityCallbackObject, UNITY_CALLBACK_DENIED_METHOD_NAME, result);
        }
    }
}
