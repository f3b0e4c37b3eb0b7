package com.zalmefen.wellevex.blekit.ota.nrf;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.zalmefen.wellevex.blekit.ota.OtaManager;

/**
 * Placeholder so that UnityBridge.ConnectTo compiles: the NRF firmware update is not written yet,
 * so nothing here does anything.
 */
public class NrfOtaManager implements OtaManager {

    public NrfOtaManager(BluetoothDevice device, Context context, String applicationId) {
    }

    @Override
    public void start(String filePath) {
    }

    @Override
    public void start(byte[] firmwareBytes, String fileName, byte[] signature) {
    }

    @Override
    public void cancel() {
    }

    @Override
    public boolean isRunning() {
        return false;
    }
}
