/*
 * Listener for a found peripheral with its advertising record and RSSI, a peripheral not found,
 * and Bluetooth state changes.
 */
package com.zalmefen.wellevex.blekit.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanRecord;

public interface BleScannerCallback {
    void onPeripheralFound(BluetoothDevice peripheral, ScanRecord advertisingData, int rssi);
    void onPeripheralNotFound();
    void onBluetoothStateChange(BleScanner.State state);
}
