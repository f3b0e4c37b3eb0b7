package com.zalmefen.wellevex.blekit.error;

import android.bluetooth.BluetoothDevice;

/**
 * Told of an error; the device is null when the error concerns no device.
 */
public interface McppErrorCallback {
    void onReceivedError(BluetoothDevice bluetoothDevice, McppError error);
}
