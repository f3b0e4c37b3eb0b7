package com.zalmefen.wellevex.blekit.peripheral;

import android.bluetooth.BluetoothDevice;

/**
 * Told whether the peripheral's MPID session is ready or not available, and of decrypted packets.
 */
public interface MpidSessionCallback {
    void onMpidSessionReady(BluetoothDevice bluetoothDevice);
    void onMpidSessionNotAvailable(BluetoothDevice bluetoothDevice);
    void onProcessDecryptedPacket(BluetoothDevice bluetoothDevice, byte[] data);
}
