package com.zalmefen.wellevex.blekit.peripheral.nrf;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.zalmefen.wellevex.blekit.peripheral.MpidConfig;
import com.zalmefen.wellevex.blekit.peripheral.MpidPeripheral;

/**
 * The MpidPeripheral of NRF devices (also used for MagicBullet devices, with their own config).
 */
public class Nrf extends MpidPeripheral {
    public Nrf(Context context, BluetoothDevice device, MpidConfig config) {
        super(context, device, config);
    }
}
