/*
 * Checks that LocationService.isLocationEnabled follows the location flag set on the application's
 * LocationManager through its Robolectric shadow.
 */
package com.pelvitra.androidutilities;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.LocationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LocationServiceTest {
    @Test
    public void reportsWhetherLocationIsOn() {
        Context context = RuntimeEnvironment.getApplication();
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // isLocationEnabled takes no arguments, so the context is handed over first through
        // setContext.
        LocationService.setContext(context);

        shadowOf(manager).setLocationEnabled(true);
        assertTrue(LocationService.isLocationEnabled());
        // Turning the flag off without another setContext must change the answer, so the value is
        // read on each call and not kept from the first one.
        shadowOf(manager).setLocationEnabled(false);
        assertFalse(LocationService.isLocationEnabled());
    }
}
