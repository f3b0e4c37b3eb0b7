/*
 * Publishes BLE events to the rest of the app as broadcasts, which NotificationReceiver decodes.
 * Each post method builds an intent whose action comes from the Notification action constants, or
 * from the plain error action, and attaches values under fixed string keys. GATT objects and scan
 * records are first reduced to UUID strings and raw bytes, so the intent carries only plain
 * values. Every method then hands the intent to post, which limits delivery to this app's package
 * and sends it from the main thread.
 */
package com.zalmefen.wellevex.blekit.notification;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanRecord;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.zalmefen.wellevex.blekit.ble.BleScanner;
import com.zalmefen.wellevex.blekit.error.McppError;

import java.util.ArrayList;
import java.util.List;

public class Notifier {

    private static final String TAG = "Notifier";

    private Context mContext;

    public Notifier(Context context) {
        mContext = context;
    }

    /**
     * Broadcasts a change of the Bluetooth adapter state
     */
    public void postBluetoothStateChange(BleScanner.State state) {
        final Intent intent = new Intent(Notification.Action.BleManager.BLUETOOTH_STATE_CHANGE.getAction());
        intent.putExtra("MCPP.key.state", state);
        post(intent);
    }

    /**
     * Broadcasts that the peripheral was not found
     */
    public void postPeripheralNotFound() {
        final Intent intent = new Intent(Notification.Action.BleManager.PERIPHERAL_NOT_FOUND.getAction());
        post(intent);
    }

    /**
     * Broadcasts that the peripheral was found, with its advertisement data and RSSI
     */
    public void postPeripheralFound(final BluetoothDevice device, ScanRecord scanRecord, int rssi) {
        final Intent intent = new Intent(Notification.Action.BleManager.PERIPHERAL_FOUND.getAction());
        intent.putExtra("MCPP.key.device", device);
        // Only the raw advertisement bytes are sent, and the receiver parses them back into a
        // ScanRecord. scanRecord must be non-null because getBytes is called on it here.
        intent.putExtra("MCPP.key.advertisementData", scanRecord.getBytes());
        intent.putExtra("MCPP.key.rssi", rssi);
        post(intent);
    }

    /**
     * Broadcasts that the connection to the peripheral is established
     */
    public void postConnected(final BluetoothDevice device) {
        final Intent intent = new Intent(Notification.Action.Peripheral.CONNECTED.getAction());
        intent.putExtra("MCPP.key.device", device);
        post(intent);
    }

    /**
     * Broadcasts that the connection to the peripheral is dropped
     */
    public void postDisconnected(final BluetoothDevice device) {
        final Intent intent = new Intent(Notification.Action.Peripheral.DISCONNECTED.getAction());
        intent.putExtra("MCPP.key.device", device);
        post(intent);
    }

    /**
     * Broadcasts the UUID of a discovered characteristic
     */
    public void postCharacteristicDiscovered(final BluetoothDevice device, final BluetoothGattCharacteristic characteristic) {
        final Intent intent = new Intent(Notification.Action.Gatt.CHARACTERISTIC_DISCOVERED.getAction());
        intent.putExtra("MCPP.key.device", device);
        // Only the UUID string is sent, so the receiving listener gets a String rather than the
        // characteristic.
        intent.putExtra("MCPP.key.characteristic", characteristic.getUuid().toString());
        post(intent);
    }

    /**
     * Broadcasts the UUIDs of the discovered services
     */
    public void postServicesDiscovered(final BluetoothDevice device, List<BluetoothGattService> services) {
        // The UUIDs keep the order of the services. An empty list produces an empty extra, not a
        // missing one.
        ArrayList<String> serviceUuids = new ArrayList<>();
        for (BluetoothGattService service : services) {
            serviceUuids.add(service.getUuid().toString());
        }
        final Intent intent = new Intent(Notification.Action.Gatt.SERVICES_DISCOVERED.getAction());
        intent.putExtra("MCPP.key.device", device);
        intent.putExtra("MCPP.key.services", serviceUuids);
        post(intent);
    }

    /**
     * Broadcasts an incoming packet together with its characteristic UUID
     */
    public void postCharacteristicValue(final BluetoothDevice device, BluetoothGattCharacteristic characteristic, byte[] packet) {
        final Intent intent = new Intent(Notification.Action.Gatt.CHARACTERISTIC_VALUE.getAction());
        intent.putExtra("MCPP.key.device", device);
        intent.putExtra("MCPP.key.characteristic", characteristic.getUuid().toString());
        // The packet array is put into the intent as given.
        intent.putExtra("MCPP.key.packet", packet);
        post(intent);
    }

    /**
     * Broadcasts the RSSI of the peripheral
     */
    public void postRssiValue(final BluetoothDevice device, final int rssi) {
        final Intent intent = new Intent(Notification.Action.Gatt.RSSI_VALUE.getAction());
        intent.putExtra("MCPP.key.device", device);
        intent.putExtra("MCPP.key.rssi", rssi);
        post(intent);
    }

    /**
     * Broadcasts that the MPID session is ready
     */
    public void postMpidSessionReady(final BluetoothDevice device) {
        final Intent intent = new Intent(Notification.Action.Mpid.SESSION_READY.getAction());
        intent.putExtra("MCPP.key.device", device);
        post(intent);
    }

    /**
     * Broadcasts that the MPID session is not available
     */
    public void postMpidSessionNotAvailable(final BluetoothDevice device) {
        final Intent intent = new Intent(Notification.Action.Mpid.SESSION_NOT_AVAILABLE.getAction());
        intent.putExtra("MCPP.key.device", device);
        post(intent);
    }

    /**
     * Broadcasts a decrypted packet
     */
    public void postProcessDecryptedPacket(final BluetoothDevice device, byte[] data) {
        final Intent intent = new Intent(Notification.Action.Mpid.PROCESS_DECRYPTED_PACKET.getAction());
        intent.putExtra("MCPP.key.device", device);
        intent.putExtra("MCPP.key.packet", data);
        post(intent);
    }

    /**
     * Broadcasts the progress of an OTA update
     */
    public void postOtaProgress(final BluetoothDevice device, float progress) {
        final Intent intent = new Intent(Notification.Action.Ota.PROGRESS.getAction());
        intent.putExtra("MCPP.key.device", device);
        intent.putExtra("MCPP.key.progress", progress);
        post(intent);
    }

    /**
     * Broadcasts that an OTA update was successful
     */
    public void postOtaSuccess(final BluetoothDevice device) {
        final Intent intent = new Intent(Notification.Action.Ota.SUCCESS.getAction());
        intent.putExtra("MCPP.key.device", device);
        post(intent);
    }

    /**
     * Broadcasts an error
     */
    public void postError(final BluetoothDevice device, McppError error) {
        // This action string must match the one NotificationReceiver adds to its filter and
        // compares against.
        final Intent intent = new Intent("MCPP.McppError");
        intent.putExtra("MCPP.key.device", device);
        intent.putExtra("MCPP.key.error", error);
        post(intent);
    }

    private void post(final Intent intent) {
        // Setting the package limits delivery to receivers in this app, which pairs with the
        // receiver being registered as not exported.
        intent.setPackage(mContext.getPackageName());
        // A new Handler on the main looper queues the send, so the broadcast goes out later on the
        // main thread, after post has returned. Broadcasts queued this way are sent in the order
        // they were queued.
        final Handler handler = new Handler(mContext.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                // sendBroadcast returns without waiting, so receivers run after this runnable has
                // finished.
                mContext.sendBroadcast(intent);
            }
        });
    }
}
