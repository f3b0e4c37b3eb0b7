package com.zalmefen.wellevex.blekit.ota.nxp;

import android.content.Context;

import com.zalmefen.wellevex.blekit.ota.OtaManager;

/**
 * Placeholder so that UnityBridge.ConnectTo compiles: the NXP firmware update is not written yet,
 * so nothing here does anything.
 */
public class NxpOtaManager implements OtaManager {

    public NxpOtaManager(Context context, String applicationId) {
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
