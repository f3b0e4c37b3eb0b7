package com.zalmefen.wellevex.blekit.ota;

/**
 * A firmware update for the connected device, started by UnityBridge.
 */
public interface OtaManager {
    void start(String filePath);
    void start(byte[] firmwareBytes, String fileName, byte[] signature);
    void cancel();
    boolean isRunning();
}
