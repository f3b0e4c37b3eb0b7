package com.zalmefen.wellevex.blekit.peripheral.nxp;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.zalmefen.wellevex.blekit.peripheral.MpidConfig;
import com.zalmefen.wellevex.blekit.peripheral.MpidPeripheral;

/**
 * The MpidPeripheral of NXP devices.
 */
public class Nxp extends MpidPeripheral {
    public Nxp(Context context, BluetoothDevice device, MpidConfig config) {
        super(context, device, config);
    }
}
