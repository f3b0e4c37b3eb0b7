package com.zalmefen.wellevex.blekit.peripheral.nxp;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;

import com.zalmefen.wellevex.blekit.ota.OtaManager;
import com.zalmefen.wellevex.blekit.ota.nxp.NxpOtaManager;
import com.zalmefen.wellevex.blekit.peripheral.MpidConfig;
import com.zalmefen.wellevex.blekit.peripheral.MpidPeripheral;

import no.nordicsemi.android.ble.WriteRequest;

/**
 * The MpidPeripheral of NXP devices.
 */
public class Nxp extends MpidPeripheral {
    public Nxp(Context context, BluetoothDevice device, MpidConfig config) {
        super(context, device, config);
    }

    /**
     * The NXP OTA manager writes through this peripheral and is told what its control point
     * indicates.
     */
    @Override
    public void setOtaManager(OtaManager otaManager) {
        super.setOtaManager(otaManager);
        ((NxpOtaManager) otaManager).setPeripheral(this);
    }

    @Override
    protected void onDataReceived(BluetoothGattCharacteristic characteristic, byte[] data) {
        super.onDataReceived(characteristic, data);
        if (data != null && data.length > 0
                && characteristic.getUuid().equals(mConfig.getUUID(MpidConfig.UUIDKey.OTAP_CONTROL_POINT))) {
            ((NxpOtaManager) mOtaManager).onControlPointReceived(data);
        }
    }

    /**
     * An OTAP command or image chunk is written whole (not split like send), queued in order.
     */
    public WriteRequest writeOtap(MpidConfig.UUIDKey uuidKey, byte[] data, int writeType) {
        return writeCharacteristic(mCharacteristics.get(mConfig.getUUID(uuidKey)), data, writeType);
    }
}
