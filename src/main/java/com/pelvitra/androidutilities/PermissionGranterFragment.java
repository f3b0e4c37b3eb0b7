/*
 * Headless fragment that runs one system permission request for a mask passed in its arguments and
 * reports each permission's outcome to the Unity object. newInstance stores the mask, request code
 * and object name in the arguments bundle. onStart reads them back, decodes the mask and calls
 * requestPermissions. onRequestPermissionsResult sorts the answers into granted, denied and
 * refused masks, sends a message for each non-empty one, then removes the fragment.
 */
package com.pelvitra.androidutilities;

import android.annotation.TargetApi;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

public class PermissionGranterFragment extends Fragment {

    private String[] permissionsToRequest;
    private String unityCallbackObject;
    private int requestId;

    /**
     * The values go into the arguments rather than fields so that the system can recreate the
     * fragment with them.
     */
    public static PermissionGranterFragment newInstance(int permissions, int requestId, String unityCallbackObject){
        PermissionGranterFragment fragment = new PermissionGranterFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("requested", permissions);
        bundle.putInt("requestId", requestId);
        bundle.putString("cb", unityCallbackObject);
        fragment.setArguments(bundle);
        return fragment;
    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onStart(){
        super.onStart();
        // Asked once: onStart runs again when the user comes back while the prompt is open.
        if (permissionsToRequest != null) return;
        // The fields are filled from the arguments here rather than in newInstance, so a recreated
        // instance gets them as well.
        int requestedPermissions = getArguments().getInt("requested");
        requestId = getArguments().getInt("requestId");
        unityCallbackObject = getArguments().getString("cb");

        // Stays empty if decoding the mask throws, in which case the denied message carries no
        // request code.
        String resultString = "";
        try {
            resultString = PermissionGranter.getResultStringFromEnumInt(requestId, requestedPermissions);
            permissionsToRequest = PermissionGranter.getPermissionStringFromEnumInt(requestedPermissions);
            Log.i("PermissionGranter", "fragment start " + permissionsToRequest[0]);
            // requestId serves as the request code, and Android hands it back to
            // onRequestPermissionsResult.
            requestPermissions(permissionsToRequest, requestId);
        }catch (Exception e){
            Log.w("PermissionGranter",  String.format("Unable to request permission: %s", e.getMessage()));
            UnityPlayer.UnitySendMessage(unityCallbackObject, PermissionGranter.UNITY_CALLBACK_DENIED_METHOD_NAME, resultString);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,String permissions[], int[] grantResults) {
        Log.i("PermissionGranter", "onRequestPermissionsResult");

        int requestedPermissions = getArguments().getInt("requested");
        int deniedPermissions = 0;
        int removedPermissions = 0;
        int grantedPermissions = 0;
        try {
            // Reads grantResults by position in permissionsToRequest, matching the array order
            // that was passed to requestPermissions.
            for(int i = 0; i < permissionsToRequest.length; i++) {
                int permissionEnum = PermissionGranter.getEnumIntFromPermissionString(permissionsToRequest[i]);
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED ) {
                    Log.i("PermissionGranter", "Permission granted: " + permissionsToRequest[i]);
                    grantedPermissions |= permissionEnum;
                }
                else if (shouldShowRequestPermissionRationale(permissionsToRequest[i])) {
                    Log.i("PermissionGranter", "Permission denied: " + permissionsToRequest[i]);
                    deniedPermissions |= permissionEnum;
                } else {
                    Log.i("PermissionGranter", "Permission refused: " + permissionsToRequest[i]);
                    removedPermissions |= permissionEnum;
                }
            }

            // Messages go out as refused, then denied, then granted, so a mixed answer sends up to
            // three messages, each with only its own bits.
            if (removedPermissions != 0) {
                UnityPlayer.UnitySendMessage(unityCallbackObject, PermissionGranter.UNITY_CALLBACK_REFUSED_METHOD_NAME, PermissionGranter.getResultStringFromEnumInt(requestCode, removedPermissions));

            }

            if (deniedPermissions != 0) {
                UnityPlayer.UnitySendMessage(unityCallbackObject, PermissionGranter.UNITY_CALLBACK_DENIED_METHOD_NAME, PermissionGranter.getResultStringFromEnumInt(requestCode, deniedPermissions));
            }

            if (grantedPermissions != 0) {
                UnityPlayer.UnitySendMessage(unityCallbackObject, PermissionGranter.UNITY_CALLBACK_GRANTED_METHOD_NAME, PermissionGranter.getResultStringFromEnumInt(requestCode, grantedPermissions));
            }
        } catch (Exception e) {
            // On any failure the whole requested mask is reported denied; messages sent before the
            // failure still stand.
            String result = "";
            try
            {
                result = PermissionGranter.getResultStringFromEnumInt(requestCode, requestedPermissions);
            } catch (Exception ignored) {}
            UnityPlayer.UnitySendMessage(unityCallbackObject, PermissionGranter.UNITY_CALLBACK_DENIED_METHOD_NAME, result);
        }

        // Runs on the success path and the failure path alike, so each request leaves no fragment
        // behind.
        FragmentTransaction fragmentTransaction =  UnityPlayer.currentActivity.getFragmentManager().beginTransaction();
        fragmentTransaction.remove(this);
        fragmentTransaction.commit();

    }
}
