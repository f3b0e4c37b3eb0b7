package com.zalmefen.wellevex.blekit.ota.nrf;

import android.app.Activity;

import com.pelvitra.androidutilities.MercuryActivity;

import no.nordicsemi.android.dfu.DfuBaseService;

/**
 * Nordic's DFU service that runs the NRF and MagicBullet firmware updates; its notification opens
 * the Unity activity.
 */
public class DfuService extends DfuBaseService {

    @Override
    protected Class<? extends Activity> getNotificationTarget() {
        return MercuryActivity.class;
    }
}
