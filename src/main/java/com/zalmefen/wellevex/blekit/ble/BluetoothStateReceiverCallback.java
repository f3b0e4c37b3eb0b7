/*
 * Package-private hooks for Bluetooth being switched on or off.
 */
package com.zalmefen.wellevex.blekit.ble;

interface BluetoothStateReceiverCallback {
    void onBluetoothEnabled();
    void onBluetoothDisabled();
}
