package com.zalmefen.wellevex.blekit.ota;

import android.bluetooth.BluetoothDevice;

/**
 * Told of a firmware update's progress and completion.
 */
public interface OtaManagerCallback {
    void onOtaProgress(BluetoothDevice bluetoothDevice, float progress);
    void onOtaCompleted(BluetoothDevice bluetoothDevice);
}
