/*
 * Connects to one MPID device through Nordic's BleManager and moves bytes between its GATT
 * characteristics and an MpidSession. After service discovery, isRequiredServiceSupported stores
 * the BluetoothGatt and fills mCharacteristics; initialize then requests the MTU and subscribes
 * to, or reads, each configured characteristic. Every incoming value passes through
 * onDataReceived, which posts it to the Notifier and hands FACTORY data to startSession and RX
 * data to decryptPacket. The session answers through mMpidSessionCallback: it writes the public
 * key to SESSION and encrypted packets to TX. Writes and reads resolve a UUID in mCharacteristics,
 * so they do nothing until discovery has filled the map and the link is connected.
 */
package com.zalmefen.wellevex.blekit.peripheral;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanRecord;
import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;

import com.zalmefen.wellevex.blekit.ble.BleScanner;
import com.zalmefen.wellevex.blekit.ble.BleScannerCallback;
import com.zalmefen.wellevex.blekit.error.McppError;
import com.zalmefen.wellevex.blekit.notification.NotificationReceiver;
import com.zalmefen.wellevex.blekit.notification.Notifier;
import com.zalmefen.wellevex.blekit.ota.OtaManager;
import com.zalmefen.wellevex.mpidlibrary.mpid.MpidSession;
import com.zalmefen.wellevex.mpidlibrary.mpid.MpidSessionCallback;
import com.zalmefen.wellevex.mpidlibrary.mpid.MpidStatus;
import com.zalmefen.wellevex.utils.ILogger;
import com.zalmefen.wellevex.utils.ParserUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import no.nordicsemi.android.ble.BleManager;
import no.nordicsemi.android.ble.callback.DataReceivedCallback;
import no.nordicsemi.android.ble.callback.DataSentCallback;
import no.nordicsemi.android.ble.callback.MtuCallback;
import no.nordicsemi.android.ble.callback.RssiCallback;
import no.nordicsemi.android.ble.data.Data;
import no.nordicsemi.android.ble.observer.ConnectionObserver;

/**
 * MpidPeripheral is a base class used to communicate to MPID Wellevex devices.
 */
public class MpidPeripheral extends BleManager {

    /**
     * Encrypts and decrypts application packets; its results come back only through
     * mMpidSessionCallback, never as return data.
     */
    protected MpidSession mpid;
    protected Notifier mNotifier;
    protected BluetoothGatt mGatt;
    /**
     * Keyed by characteristic UUID and filled during service discovery; a later characteristic
     * with the same UUID replaces an earlier one, and a lookup before discovery yields null, so
     * the caller returns silently.
     */
    protected Map<UUID, BluetoothGattCharacteristic> mCharacteristics;
    protected OtaManager mOtaManager;

    private   MpidSessionCallback mMpidSessionCallback;
    private   BleScannerCallback mBleScannerCallback;
    private   NotificationReceiver mNotificationReceiver;
    private   final ConnectionObserver mConnectionObserver;

    /**
     * Set to null by requestDisconnect, after which connect returns at once and notifications
     * posted with mDevice carry null.
     */
    protected BluetoothDevice mDevice;

    /**
     * Supplies the characteristic UUIDs, the MTU to request and packageMaxSize, which sets how
     * writes are split.
     */
    protected MpidConfig mConfig;

    private static final String TAG = "MpidPeripheral";

    public MpidPeripheral(Context context, BluetoothDevice device, MpidConfig config){
        super(context);

        mDevice = device;
        mCharacteristics = new HashMap<>();
        mConfig = config;

        mMpidSessionCallback = new MpidSessionCallback() {

            @Override
            public void sessionError(MpidStatus mpidStatus) {
                Log.d(TAG, "sessionError: " + mpidStatus.name());
                // Listeners get only INVALID_MPID_SESSION; the specific MpidStatus reaches the log
                // alone.
                mNotifier.postError(mDevice, McppError.INVALID_MPID_SESSION);
            }

            @Override
            public void sendPublicKey(byte[] pKey) {
                Log.d(TAG, "publicKey is " + pKey.length + " bytes: " + ParserUtils.parse(pKey));
                // The ready event is posted as soon as send returns, whether or not send dropped
                // the write through one of its guards.
                send(pKey, MpidConfig.UUIDKey.SESSION);
                mNotifier.postMpidSessionReady(mDevice);
            }

            @Override
            public void processDecryptedPacket(byte[] decryptedPacket) {
                Log.d(TAG, "Decrypted packet: " + decryptedPacket.length + " bytes");
                mNotifier.postProcessDecryptedPacket(mDevice, decryptedPacket);
            }

            @Override
            public void sendEncryptedPacket(byte[] encryptedPacket) {
                // This is the second half of send(byte[]): the session encrypts, then the result
                // is written to the TX characteristic.
                send(encryptedPacket, MpidConfig.UUIDKey.TX);
            }
        };

        mpid = new MpidSession();
        mpid.setCallback(mMpidSessionCallback);

        // Of the three callbacks, only the Bluetooth state change acts; found and not-found scan
        // results are ignored.
        mBleScannerCallback = new BleScannerCallback() {

            @Override
            public void onPeripheralFound(BluetoothDevice device, ScanRecord scanRecord, int rssi) {

            }

            @Override
            public void onPeripheralNotFound() {

            }

            @Override
            public void onBluetoothStateChange(BleScanner.State state) {
                ILogger.d(TAG, "onBluetoothStateChange: " + state);
                // When the adapter powers off while connected, the peripheral disconnects, closes
                // the GATT and posts the disconnect itself.
                if (state == BleScanner.State.POWER_OFF && getConnectionState() == BluetoothGatt.STATE_CONNECTED) {
                    // requestDisconnect() clears mDevice, so keep it for the notification
                    BluetoothDevice disconnectedDevice = mDevice;
                    requestDisconnect();
                    if(mGatt != null) {
                        mGatt.close();
                    }
                    mNotifier.postDisconnected(disconnectedDevice);
                }
            }
        };

        mNotifier = new Notifier(context);

        mNotificationReceiver = new NotificationReceiver(context);
        // The subscription lasts until requestDisconnect unsubscribes it.
        mNotificationReceiver.subscribeForBleManagerNotifications(mBleScannerCallback);

        mConnectionObserver = new ConnectionObserver() {
            @Override
            public void onDeviceConnecting(@NonNull BluetoothDevice device) {
                ILogger.i(TAG, "onDeviceConnecting");
            }

            @Override
            public void onDeviceConnected(@NonNull BluetoothDevice device) {
                ILogger.i(TAG, "onDeviceConnected");
                // Only connect and disconnect are posted to listeners; a failed connection is
                // logged and nothing more.
                mNotifier.postConnected(device);
            }

            @Override
            public void onDeviceFailedToConnect(@NonNull BluetoothDevice device, int reason) {
                ILogger.i(TAG, "onDeviceFailedToConnect");
                ILogger.i(TAG, "onError");
            }

            @Override
            public void onDeviceReady(@NonNull BluetoothDevice device) {
                ILogger.i(TAG, "onDeviceReady");
            }

            @Override
            public void onDeviceDisconnecting(@NonNull BluetoothDevice device) {
                ILogger.i(TAG, "onDeviceDisconnecting");
            }

            @Override
            public void onDeviceDisconnected(@NonNull BluetoothDevice device, int reason) {
                ILogger.i(TAG, "onDeviceDisconnected");
                mNotifier.postDisconnected(device);
            }
        };

        setConnectionObserver(mConnectionObserver);
    }

    @Override
    public BluetoothDevice getBluetoothDevice(){
        return mDevice;
    }

    public BluetoothGatt getBluetoothGatt(){
        return mGatt;
    }

    public MpidSession getMpidSession(){
        return mpid;
    }

    public void setOtaManager(OtaManager otaManager) {
        mOtaManager = otaManager;
    }

    public OtaManager getOtaManager() {
        return mOtaManager;
    }

    /**
     * Makes a direct connection (autoConnect off), retried up to three times with a 100 ms delay
     * between tries.
     */
    public void connect() {
        if(mDevice == null) return;
        ILogger.i(TAG, "Connecting to: " + mDevice.getName() + " - " + mDevice.getAddress());
        connect(mDevice)
                .retry(3, 100)
                .useAutoConnect(false)
                .enqueue();
    }

    /**
     * Nordic's manager answers only its own RSSI request, so the value is read through it and
     * posted through onRssiValue.
     */
    public void requestRssi() {
        readRssi().with(new RssiCallback() {
            @Override
            public void onRssiRead(@NonNull BluetoothDevice device, int rssi) {
                mNotifier.postRssiValue(device, rssi);
            }
        }).enqueue();
    }

    /**
     * The device is captured before mDevice is cleared so that an OTA failure error can still name
     * it; a running OTA is cancelled because the link is going away.
     */
    public void requestDisconnect(){
        BluetoothDevice device = mDevice;
        mDevice = null;
        disconnect().enqueue();
        // This peripheral is done (connect does nothing now), so it stops listening for state changes.
        mNotificationReceiver.unsubscribeNotifications();
        if (mOtaManager != null && mOtaManager.isRunning()) {
            mOtaManager.cancel();
            mNotifier.postError(device, McppError.FAILED_OTA);
        }
    }

    /**
     * Null input returns MPID_E_UNKNOWN without reaching the session; otherwise the status is the
     * session's, and any write happens later through sendEncryptedPacket.
     */
    public MpidStatus send(byte[] data) {
        if(data == null) return MpidStatus.MPID_E_UNKNOWN;

        return mpid.encryptPacket(data);
    }

    /**
     * Each overload narrows to the next: a UUIDKey is resolved through mConfig, a String is parsed
     * with UUID.fromString, which throws IllegalArgumentException on a malformed string, and a
     * UUID is looked up in mCharacteristics.
     */
    public void send(byte[] data, MpidConfig.UUIDKey uuidKey){
        if(uuidKey == null) return;
        send(data, mConfig.getUUID(uuidKey));
    }

    public void send(byte[] data, String uuid){
        if(uuid == null) return;
        send(data, UUID.fromString(uuid));
    }

    public void send(byte[] data, UUID uuid){
        if(uuid == null) return;

        BluetoothGattCharacteristic characteristic = mCharacteristics.get(uuid);
        send(data, characteristic);
    }

    /**
     * Drops the data without any error when the link is not connected, discovery has not stored
     * the GATT, the characteristic is unknown, or the data is null or empty.
     */
    public void send(final byte[] data, BluetoothGattCharacteristic characteristic){
        // Are we connected?
        if (getConnectionState() != BluetoothGatt.STATE_CONNECTED) return;
        if (mGatt == null) return;

        if (characteristic == null) return;
        if (data == null) return;
        if (data.length <= 0) return;

        List<byte[]> dataList = new ArrayList<>();
        // With packageMaxSize 20 and 45 bytes of data, the slices are 0..20, 20..40 and 40..45, so
        // three packets of 20, 20 and 5 bytes are sent; a size of zero or less sends the data as
        // one packet.
        if (mConfig.packageMaxSize > 0) {
            int i = 0;
            while (i < data.length) {
                int j = Math.min(i+mConfig.packageMaxSize, data.length);
                byte[] sub = Arrays.copyOfRange(data, i, j);
                dataList.add(sub);
                i+=mConfig.packageMaxSize;
            }
        } else {
            dataList.add(data);
        }

        // Each slice is a separate enqueued write, and Nordic's request queue runs them in order,
        // so the device gets the slices in sequence.
        for (final byte[] packet : dataList) {
            // Write the char value.
            writeCharacteristic(characteristic, packet)
                    .with(new DataSentCallback() {
                        @Override
                        public void onDataSent(@NonNull BluetoothDevice device, @NonNull Data data) {
                            Log.i(TAG, "did write characteristic " + characteristic.getUuid().toString() + ", data: " + ParserUtils.parse(packet));
                        }
                    }).enqueue();
        }
    }

    public void read(MpidConfig.UUIDKey uuidKey){
        if(uuidKey == null) return;
        read(mConfig.getUUID(uuidKey));
    }

    public void read(String uuid){
        if(uuid == null) return;
        read(UUID.fromString(uuid));
    }

    public void read(UUID uuid){
        if(uuid == null) return;

        BluetoothGattCharacteristic characteristic = mCharacteristics.get(uuid);
        read(characteristic);
    }

    /**
     * A characteristic without the READ property is skipped silently; the value that is read goes
     * through the same onDataReceived path as notifications.
     */
    public void read(final BluetoothGattCharacteristic characteristic){
        // Are we connected?
        if (getConnectionState() != BluetoothGatt.STATE_CONNECTED) return;

        // Is there such a characteristic?
        if (characteristic == null) return;

        // Does this characteristic allow reads?
        if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_READ) != 0) {
            readCharacteristic(characteristic)
                    .with(new DataReceivedCallback() {
                        @Override
                        public void onDataReceived(@NonNull BluetoothDevice device, @NonNull Data data) {
                            MpidPeripheral.this.onDataReceived(characteristic, data.getValue());
                        }
                    }).enqueue();
        }
    }

    /**
     * Each non-empty value is posted to listeners first; only FACTORY and RX data then reach the
     * session, and values from any other characteristic are only posted.
     */
    protected void onDataReceived(BluetoothGattCharacteristic characteristic, byte[] data) {
        if(characteristic == null) return;
        if(data == null) return;
        if(data.length <= 0) return;

        Log.i(TAG, "did receive data: " + characteristic.getUuid().toString() + " - " + ParserUtils.parse(data));
        mNotifier.postCharacteristicValue(mDevice, characteristic, data);

        if(characteristic.getUuid().equals(mConfig.getUUID(MpidConfig.UUIDKey.FACTORY))){

            // Data from the FACTORY characteristic starts the session, whose sendPublicKey
            // callback then writes to SESSION.
            mpid.startSession(data);
        }else if(characteristic.getUuid().equals(mConfig.getUUID(MpidConfig.UUIDKey.RX))){
            mpid.decryptPacket(data);
        }
    }

    @Override
    @NonNull
    protected BleManagerGattCallback getGattCallback() {
        return new ManagerGattCallback();
    }

    /**
     * Nordic's manager calls isRequiredServiceSupported after service discovery and before
     * initialize, which is what lets initialize iterate a map that is already filled.
     */
    private class ManagerGattCallback extends BleManagerGattCallback {

        @Override
        protected void initialize() {
            // The MTU request is queued first, so it runs before the subscriptions and reads
            // queued below.
            requestMtu(mConfig.mtu)
                    .with(new MtuCallback() {
                        @Override
                        public void onMtuChanged(@NonNull BluetoothDevice device, int mtu) {
                            Log.i(TAG, "did change mtu: " + mtu);
                        }
                    }).enqueue();

            // Only characteristics whose UUID is in the config are touched; one characteristic can
            // be subscribed for notifications, for indications and also read once, and each path
            // calls onDataReceived.
            for(final BluetoothGattCharacteristic characteristic : mCharacteristics.values()) {
                if (mConfig.getUUIDs().contains(characteristic.getUuid())) {
                    if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                        Log.i(TAG, "enqueueing enabling notification for: " + characteristic.getUuid().toString());
                        enableNotifications(characteristic)
                                .with(new DataSentCallback() {
                                    @Override
                                    public void onDataSent(@NonNull BluetoothDevice device, @NonNull Data data) {
                                        Log.i(TAG, "enabling notification done for: " + characteristic.getUuid().toString());
                                    }
                                }).enqueue();

                        // Registering the callback is what routes notification values into
                        // onDataReceived; enabling notifications on its own only writes the
                        // descriptor.
                        setNotificationCallback(characteristic).with(new DataReceivedCallback() {
                            @Override
                            public void onDataReceived(@NonNull BluetoothDevice device, @NonNull Data data) {
                                MpidPeripheral.this.onDataReceived(characteristic, data.getValue());
                            }
                        });
                    }

                    if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0) {
                        Log.i(TAG, "enqueueing enabling indications for: " + characteristic.getUuid().toString());
                        enableIndications(characteristic)
                                .with(new DataSentCallback() {
                                    @Override
                                    public void onDataSent(@NonNull BluetoothDevice device, @NonNull Data data) {
                                        Log.i(TAG, "enabling indications done for: " + characteristic.getUuid().toString());
                                    }
                                }).enqueue();

                        setIndicationCallback(characteristic).with(new DataReceivedCallback() {
                            @Override
                            public void onDataReceived(@NonNull BluetoothDevice device, @NonNull Data data) {
                                MpidPeripheral.this.onDataReceived(characteristic, data.getValue());
                            }
                        });
                    }

                    if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_READ) != 0) {
                        Log.i(TAG, "enqueueing reading initial value for: " + characteristic.getUuid().toString());
                        // An initial FACTORY value read here starts the MPID session without
                        // waiting for a notification.
                        readCharacteristic(characteristic)
                                .with(new DataReceivedCallback() {
                                    @Override
                                    public void onDataReceived(@NonNull BluetoothDevice device, @NonNull Data data) {
                                        Log.i(TAG, "reading initial value done for: " + characteristic.getUuid().toString());
                                        MpidPeripheral.this.onDataReceived(characteristic, data.getValue());
                                    }
                                }).enqueue();
                    }
                }
            }
        }

        /**
         * Returns true in every case, so the connection goes on even when the SESSION
         * characteristic is missing; that case is reported only through
         * postMpidSessionNotAvailable.
         */
        @Override
        protected boolean isRequiredServiceSupported(@NonNull BluetoothGatt gatt) {
            ILogger.i(TAG, "isRequiredServiceSupported");
            // Storing the GATT here is what lets send get past its null guard from this point on.
            mGatt = gatt;
            mNotifier.postServicesDiscovered(mDevice, mGatt.getServices());
            for(BluetoothGattService service : gatt.getServices()){
                Log.i(TAG, "Did discover service: " + service.getUuid().toString());
                for(BluetoothGattCharacteristic characteristic : service.getCharacteristics()){
                    Log.i(TAG, "Did discover characteristic: " + characteristic.getUuid().toString());
                    mCharacteristics.put(characteristic.getUuid(), characteristic);
                    mNotifier.postCharacteristicDiscovered(mDevice, characteristic);
                }
            }

            if(mCharacteristics.get(mConfig.getUUID(MpidConfig.UUIDKey.SESSION)) == null){
                mNotifier.postMpidSessionNotAvailable(mDevice);
            }

            return true;
        }

        @Override
        protected void onDeviceDisconnected() {
            ILogger.i(TAG, "onDeviceDisconnected");
        }

        @Override
        protected void onServicesInvalidated() {
            ILogger.i(TAG, "onServicesInvalidated");
        }
    }
}
