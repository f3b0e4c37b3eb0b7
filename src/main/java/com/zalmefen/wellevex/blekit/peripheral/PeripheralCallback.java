package com.zalmefen.wellevex.blekit.peripheral;

import android.bluetooth.BluetoothDevice;

/**
 * Told when the peripheral connects or disconnects.
 */
public interface PeripheralCallback {
    void onConnected(BluetoothDevice bluetoothDevice);
    void onDisconnected(BluetoothDevice bluetoothDevice);
}
