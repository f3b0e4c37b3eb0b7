/*
 * Turns the broadcasts sent by Notifier back into calls on listener interfaces, with one listener
 * for each category: scanner, peripheral connection, GATT, MPID session, OTA and errors. Each
 * subscribe method stores its listener, adds that category's actions to one shared IntentFilter
 * and re-registers this receiver with the wider filter. onReceive matches the incoming action
 * against every known action and routes it to a private handler. That handler reads the extras
 * under the same string keys Notifier writes and forwards them to the stored listener, if one is
 * set. unsubscribeNotifications stops delivery but leaves the filter and the listeners in place.
 */
package com.zalmefen.wellevex.blekit.notification;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanRecord;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.core.content.ContextCompat;

import com.zalmefen.wellevex.blekit.ble.BleScanner;
import com.zalmefen.wellevex.blekit.ble.BleScannerCallback;
import com.zalmefen.wellevex.blekit.error.McppError;
import com.zalmefen.wellevex.blekit.error.McppErrorCallback;
import com.zalmefen.wellevex.blekit.ota.OtaManagerCallback;
import com.zalmefen.wellevex.blekit.peripheral.GattCallback;
import com.zalmefen.wellevex.blekit.peripheral.MpidSessionCallback;
import com.zalmefen.wellevex.blekit.peripheral.PeripheralCallback;
import com.zalmefen.wellevex.utils.ILogger;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Holds one listener per category. A later subscribe call for the same category replaces the
 * earlier listener, and a handler whose listener is null does nothing with the broadcast.
 */
public class NotificationReceiver extends BroadcastReceiver {

    private static final String TAG = "NotificationReceiver";

    private Context mContext;
    /**
     * Grows with every subscribe call and is never cleared. After unsubscribeNotifications, a new
     * subscribe therefore re-registers with all actions added so far, not just its own.
     */
    IntentFilter mFilter;
    /**
     * Tracks whether this receiver is currently registered with mContext, so unregisterReceiver is
     * only called while it is registered.
     */
    private boolean mRegistered;

    /**
     * These listeners are public and may be null; each handler checks its listener for null before
     * calling it.
     */
    public BleScannerCallback mBleScannerCallback;
    public PeripheralCallback mPeripheralCallback;
    public GattCallback mGattCallback;
    public MpidSessionCallback mMpidSessionCallback;
    public OtaManagerCallback mOtaManagerCallback;
    public McppErrorCallback mMcppErrorCallback;

    public NotificationReceiver(Context context) {
        mContext = context;
        mFilter = new IntentFilter();
    }

    /**
     * Subscribes the scanner listener to adapter state changes and to peripheral found and
     * not-found results.
     */
    public void subscribeForBleManagerNotifications(BleScannerCallback bleScannerCallback) {
        mBleScannerCallback = bleScannerCallback;

        List<Notification.Action.BleManager> notifications = Arrays.asList(
                Notification.Action.BleManager.BLUETOOTH_STATE_CHANGE,
                Notification.Action.BleManager.PERIPHERAL_NOT_FOUND,
                Notification.Action.BleManager.PERIPHERAL_FOUND);

        for (Notification.Action.BleManager notification : notifications) {
            mFilter.addAction(notification.getAction());
        }
        // Registration comes last, after the new actions are in the filter, because a change to
        // the filter only takes effect through a new registration.
        registerForNotifications();
    }

    public void subscribeForPeripheralNotifications(PeripheralCallback peripheralCallback) {
        mPeripheralCallback = peripheralCallback;

        List<Notification.Action.Peripheral> notifications = Arrays.asList(
                Notification.Action.Peripheral.CONNECTED,
                Notification.Action.Peripheral.DISCONNECTED);

        for (Notification.Action.Peripheral notification : notifications) {
            mFilter.addAction(notification.getAction());
        }
        registerForNotifications();
    }

    public void subscribeForGattNotifications(GattCallback gattCallback) {
        mGattCallback = gattCallback;

        List<Notification.Action.Gatt> notifications = Arrays.asList(
                Notification.Action.Gatt.CHARACTERISTIC_DISCOVERED,
                Notification.Action.Gatt.SERVICES_DISCOVERED,
                Notification.Action.Gatt.CHARACTERISTIC_VALUE,
                Notification.Action.Gatt.RSSI_VALUE);

        for (Notification.Action.Gatt notification : notifications) {
            mFilter.addAction(notification.getAction());
        }
        registerForNotifications();
    }

    public void subscribeForMpidNotifications(MpidSessionCallback mpidSessionCallback) {
        mMpidSessionCallback = mpidSessionCallback;

        List<Notification.Action.Mpid> notifications = Arrays.asList(
                Notification.Action.Mpid.SESSION_READY,
                Notification.Action.Mpid.SESSION_NOT_AVAILABLE,
                Notification.Action.Mpid.PROCESS_DECRYPTED_PACKET);

        for (Notification.Action.Mpid notification : notifications) {
            mFilter.addAction(notification.getAction());
        }
        registerForNotifications();
    }

    public void subscribeForOtaNotifications(OtaManagerCallback otaManagerCallback) {
        mOtaManagerCallback = otaManagerCallback;

        List<Notification.Action.Ota> notifications = Arrays.asList(
                Notification.Action.Ota.PROGRESS,
                Notification.Action.Ota.SUCCESS);

        for (Notification.Action.Ota notification : notifications) {
            mFilter.addAction(notification.getAction());
        }
        registerForNotifications();
    }

    /**
     * Error broadcasts use a plain action string instead of an enum constant. It must equal the
     * string Notifier.postError sends.
     */
    public void subscribeForErrorNotifications(McppErrorCallback mcppErrorCallback) {
        mMcppErrorCallback = mcppErrorCallback;

        mFilter.addAction("MCPP.McppError");
        registerForNotifications();
    }

    private void registerForNotifications() {
        // Each subscription widens the filter; the earlier registration is dropped so that a
        // broadcast is delivered once, not once per registration.
        if (mRegistered) { mContext.unregisterReceiver(this); }
        mRegistered = true;
        // Not exported on every version; before Android 13 AndroidX guards it with the app's own
        // signature permission.
        ContextCompat.registerReceiver(mContext, this, mFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    /**
     * Calling this twice, or before any subscribe, does nothing because mRegistered is checked
     * first. The filter and the listeners are kept, so a later subscribe restores every earlier
     * category.
     */
    public void unsubscribeNotifications() {
        if (mContext != null && mRegistered) {
            mContext.unregisterReceiver(this);
            mRegistered = false;
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        ILogger.d(TAG, intent.toString());

        // Actions are compared in a fixed order and only the first match is handled. An action
        // that is not in this chain is ignored.
        if (intent.getAction().equals(Notification.Action.BleManager.BLUETOOTH_STATE_CHANGE.getAction())) {
            onBluetoothStateChange(intent);
        } else if (intent.getAction().equals(Notification.Action.BleManager.PERIPHERAL_NOT_FOUND.getAction())) {
            onPeripheralNotFound(intent);
        } else if (intent.getAction().equals(Notification.Action.BleManager.PERIPHERAL_FOUND.getAction())) {
            onPeripheralFound(intent);
        } else if (intent.getAction().equals(Notification.Action.Peripheral.CONNECTED.getAction())) {
            onConnected(intent);
        } else if (intent.getAction().equals(Notification.Action.Peripheral.DISCONNECTED.getAction())) {
            onDisconnected(intent);
        } else if (intent.getAction().equals(Notification.Action.Gatt.CHARACTERISTIC_DISCOVERED.getAction())) {
            onCharacteristicDiscovered(intent);
        } else if (intent.getAction().equals(Notification.Action.Gatt.SERVICES_DISCOVERED.getAction())) {
            onServicesDiscovered(intent);
        } else if (intent.getAction().equals(Notification.Action.Gatt.CHARACTERISTIC_VALUE.getAction())) {
            onCharacteristicValue(intent);
        } else if (intent.getAction().equals(Notification.Action.Gatt.RSSI_VALUE.getAction())) {
            onRssiValue(intent);
        } else if (intent.getAction().equals(Notification.Action.Mpid.SESSION_READY.getAction())) {
            onMpidSessionReady(intent);
        } else if (intent.getAction().equals(Notification.Action.Mpid.SESSION_NOT_AVAILABLE.getAction())) {
            onMpidSessionNotAvailable(intent);
        } else if (intent.getAction().equals(Notification.Action.Mpid.PROCESS_DECRYPTED_PACKET.getAction())) {
            onProcessDecryptedPacket(intent);
        } else if (intent.getAction().equals(Notification.Action.Ota.PROGRESS.getAction())) {
            onOtaProgress(intent);
        } else if (intent.getAction().equals(Notification.Action.Ota.SUCCESS.getAction())) {
            onOtaSuccess(intent);
        } else if (intent.getAction().equals("MCPP.McppError")) {
            onReceivedError(intent);
        }
    }

    private void onBluetoothStateChange(Intent intent) {
        // The state travels as a Serializable extra. A missing extra gives null, which is still
        // forwarded to the listener.
        BleScanner.State state = (BleScanner.State) intent.getSerializableExtra("MCPP.key.state");

        if (mBleScannerCallback != null) {
            mBleScannerCallback.onBluetoothStateChange(state);
        }
    }

    private void onPeripheralNotFound(Intent intent) {

        if (mBleScannerCallback != null) {
            mBleScannerCallback.onPeripheralNotFound();
        }
    }

    private void onPeripheralFound(Intent intent) {
        BluetoothDevice device = intent.getExtras().getParcelable("MCPP.key.device");
        // A missing RSSI extra reads as 0.
        int rssi = intent.getIntExtra("MCPP.key.rssi", 0);
        // Notifier sends only the raw advertisement bytes, so the ScanRecord is rebuilt here
        // before it reaches the listener.
        byte[] adBytes = intent.getByteArrayExtra("MCPP.key.advertisementData");
        ScanRecord scanRecord = parseScanRecordFromBytes(adBytes);

        if (mBleScannerCallback != null) {
            mBleScannerCallback.onPeripheralFound(device, scanRecord, rssi);
        }
    }

    // ScanRecord.parseFromBytes is hidden, so it is reached through reflection
    private ScanRecord parseScanRecordFromBytes(byte[] advertisementData) {
        ScanRecord scanRecord = null;
        try {
            // Any reflection failure, such as the method being absent or throwing, is rethrown
            // unchecked. It then escapes onReceive instead of producing a null record.
            Method m = ScanRecord.class.getMethod("parseFromBytes", new Class[]{byte[].class});
            scanRecord = (ScanRecord) m.invoke(null, new Object[]{advertisementData});
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return scanRecord;
    }

    private void onConnected(Intent intent) {
        BluetoothDevice device = intent.getExtras().getParcelable("MCPP.key.device");

        if (mPeripheralCallback != null) {
            mPeripheralCallback.onConnected(device);
        }
    }

    private void onDisconnected(Intent intent) {
        BluetoothDevice device = intent.getExtras().getParcelable("MCPP.key.device");

        if (mPeripheralCallback != null) {
            mPeripheralCallback.onDisconnected(device);
        }
    }

    private void onCharacteristicDiscovered(Intent intent) {
        BluetoothDevice device = intent.getExtras().getParcelable("MCPP.key.device");
        // The characteristic is carried as its UUID string, not as the GATT object.
        String uuid = intent.getExtras().getString("MCPP.key.characteristic");

        if (mGattCallback != null) {
            mGattCallback.onCharacteristicDiscovered(device, uuid);
        }
    }

    private void onServicesDiscovered(Intent intent) {
        BluetoothDevice device = intent.getExtras().getParcelable("MCPP.key.device");
        // Service UUIDs arrive as strings in the order Notifier built them from its service list.
        // An empty service list gives an empty list here.
        ArrayList<String> serviceUuids = intent.getExtras().getStringArrayList("MCPP.key.services");

        if (mGattCallback != null) {
            mGattCallback.onServicesDiscovered(device, serviceUuids);
        }
    }

    private void onCharacteristicValue(Intent intent) {
        BluetoothDevice device = intent.getExtras().getParcelable("MCPP.key.device");
        String uuid = intent.getExtras().getString("MCPP.key.characteristic");
        byte[] data = intent.getExtras().getByteArray("MCPP.key.packet");

        // Unlike the other handlers, this one refuses to forward any null field. Each check logs
        // an error and returns, so the listener only sees a device, a UUID and a data array that
        // are all non-null.
        if (device == null) {
            ILogger.e(TAG, "onCharacteristicValue: device is null, don't call callback");
            return;
        }

        if (uuid == null) {
            ILogger.e(TAG, "onCharacteristicValue: uuid is null, don't call callback");
            return;
        }

        if (data == null) {
            ILogger.e(TAG, "onCharacteristicValue: data is null, don't call callback");
            return;
        }

        if (mGattCallback != null) {
            mGattCallback.onCharacteristicValue(device, uuid, data);
        }
    }

    private void onRssiValue(Intent intent) {
        BluetoothDevice device = intent.getExtras().getParcelable("MCPP.key.device");
        int rssi = intent.getIntExtra("MCPP.key.rssi", 0);

        if (mGattCallback != null) {
            mGattCallback.onRssiValue(device, rssi);
        }
    }

    private void onMpidSessionReady(Intent intent) {
        BluetoothDevice device = intent.getExtras().getParcelable("MCPP.key.device");

        if (mMpidSessionCallback != null) {
            mMpidSessionCallback.onMpidSessionReady(device);
        }
    }

    private void onMpidSessionNotAvailable(Intent intent) {
        BluetoothDevice device = intent.getExtras().getParcelable("MCPP.key.device");

        if (mMpidSessionCallback != null) {
            mMpidSessionCallback.onMpidSessionNotAvailable(device);
        }
    }

    private void onProcessDecryptedPacket(Intent intent) {
        BluetoothDevice device = intent.getExtras().getParcelable("MCPP.key.device");
        byte[] packet = intent.getExtras().getByteArray("MCPP.key.packet");

        // The null checks sit inside the listener check, so nothing is logged when no listener is
        // set. With a listener set, a missing device or packet is logged and the packet is
        // dropped.
        if (mMpidSessionCallback != null) {
            if (device == null) {
                ILogger.e(TAG, "onProcessDecryptedPacket: device is null, don't call callback");
                return;
            }

            if (packet == null) {
                ILogger.e(TAG, "onProcessDecryptedPacket: packet is null, don't call callback");
                return;
            }

            mMpidSessionCallback.onProcessDecryptedPacket(device, packet);
        }
    }

    public void onOtaProgress(Intent intent) {
        BluetoothDevice device = intent.getExtras().getParcelable("MCPP.key.device");
        // getFloat returns 0 when the progress extra is missing.
        float progress = intent.getExtras().getFloat("MCPP.key.progress");

        if (mOtaManagerCallback != null) {
            mOtaManagerCallback.onOtaProgress(device, progress);
        }
    }

    public void onOtaSuccess(Intent intent) {
        BluetoothDevice device = intent.getExtras().getParcelable("MCPP.key.device");

        if (mOtaManagerCallback != null) {
            // The success action maps to the listener's onOtaCompleted.
            mOtaManagerCallback.onOtaCompleted(device);
        }
    }

    private void onReceivedError(Intent intent) {
        BluetoothDevice device = intent.getExtras().getParcelable("MCPP.key.device");
        // The error is read back as a Serializable extra under the key that postError writes.
        McppError error = (McppError) intent.getSerializableExtra("MCPP.key.error");

        if (mMcppErrorCallback != null) {
            mMcppErrorCallback.onReceivedError(device, error);
        }
    }
}
