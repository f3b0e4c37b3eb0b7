/*
 * Reports whether device location is switched on, using the Context stored by setContext, which
 * must be called first. From API 28 it asks LocationManager; earlier it reads the secure
 * LOCATION_MODE setting.
 */
package com.pelvitra.androidutilities;

import android.content.Context;
import android.location.LocationManager;
import android.os.Build;
import android.provider.Settings;

public class LocationService
{
    private static String _callbackObjectName;
    private static Context _context;

    public static void setCallbackObjectName(String value)
    {
        _callbackObjectName = value;
    }

    public static void setContext( Context context)
    {
        _context = context;
    }

    public static boolean isLocationEnabled()
    {
        int locationMode = Settings.Secure.LOCATION_MODE_OFF;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            LocationManager locationManager = (LocationManager) _context.getSystemService(Context.LOCATION_SERVICE);
            return locationManager.isLocationEnabled();
        }

        try {
            locationMode = Settings.Secure.getInt(_context.getContentResolver(), Settings.Secure.LOCATION_MODE);

        } catch (Settings.SettingNotFoundException e) {
            // A missing setting leaves locationMode at OFF, so the result is false.
            return locationMode != Settings.Secure.LOCATION_MODE_OFF;
        }

        return locationMode != Settings.Secure.LOCATION_MODE_OFF;
    }
}
