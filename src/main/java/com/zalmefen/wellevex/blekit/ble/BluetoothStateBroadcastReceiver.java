package com.zalmefen.wellevex.blekit.ble;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Listens for the Bluetooth adapter turning on or off and tells its callback.
 */
class BluetoothStateBroadcastReceiver extends BroadcastReceiver {

    private BluetoothStateReceiverCallback mCallback;

    /**
     * Registers with the context at once, for the adapter's state changes.
     */
    BluetoothStateBroadcastReceiver(Context context) {
        context.registerReceiver(this, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
    }

    void setCallback(BluetoothStateReceiverCallback callback) {
        mCallback = callback;
    }

    /**
     * Only the final states are passed on; TURNING_ON and TURNING_OFF are ignored.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        if (mCallback == null) { return; }

        int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
        if (state == BluetoothAdapter.STATE_ON) {
            mCallback.onBluetoothEnabled();
        } else if (state == BluetoothAdapter.STATE_OFF) {
            mCallback.onBluetoothDisabled();
        }
    }
}
