package com.zalmefen.wellevex.blekit.peripheral;

import android.bluetooth.BluetoothDevice;

import java.util.List;

/**
 * Told of discovered services and characteristics, characteristic values and RSSI readings.
 */
public interface GattCallback {
    void onCharacteristicDiscovered(BluetoothDevice bluetoothDevice, String uuid);
    void onServicesDiscovered(BluetoothDevice bluetoothDevice, List<String> services);
    void onCharacteristicValue(BluetoothDevice bluetoothDevice, String uuid, byte[] value);
    void onRssiValue(BluetoothDevice bluetoothDevice, int rssi);
}
