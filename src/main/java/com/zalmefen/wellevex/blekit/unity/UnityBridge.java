/*
 * Exposes the BLE kit to a Unity C# caller as flat methods that take ints, strings and byte
 * arrays, and sends events back through UnityBridgeCallback as ints and ReadData wrappers. Setup
 * runs in this order: pick a device type and UUIDs, scan with the shared BleScanner, then call
 * ConnectTo. ConnectTo builds a peripheral and an OTA manager for a discovered device and stores
 * them in mController. Later send, read, RSSI and OTA calls go to that controller and do nothing
 * while it is null. Events arrive through NotificationReceiver subscriptions made in the
 * constructor and dropped by Dispose; each handler logs and forwards to mCallback when it is set.
 */
package com.zalmefen.wellevex.blekit.unity;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanRecord;
import android.content.Context;
import android.os.Handler;
import android.os.ParcelUuid;

import com.zalmefen.wellevex.blekit.ble.BleScanner;
import com.zalmefen.wellevex.blekit.ble.BleScannerCallback;
import com.zalmefen.wellevex.blekit.error.McppError;
import com.zalmefen.wellevex.blekit.error.McppErrorCallback;
import com.zalmefen.wellevex.blekit.notification.NotificationReceiver;
import com.zalmefen.wellevex.blekit.ota.ASN1Decoder;
import com.zalmefen.wellevex.blekit.ota.OtaManager;
import com.zalmefen.wellevex.blekit.ota.OtaManagerCallback;
import com.zalmefen.wellevex.blekit.ota.nrf.NrfOtaManager;
import com.zalmefen.wellevex.blekit.ota.nxp.NxpOtaManager;
import com.zalmefen.wellevex.blekit.peripheral.GattCallback;
import com.zalmefen.wellevex.blekit.peripheral.MpidConfig;
import com.zalmefen.wellevex.blekit.peripheral.MpidPeripheral;
import com.zalmefen.wellevex.blekit.peripheral.MpidSessionCallback;
import com.zalmefen.wellevex.blekit.peripheral.PeripheralCallback;
import com.zalmefen.wellevex.blekit.peripheral.nrf.Nrf;
import com.zalmefen.wellevex.blekit.peripheral.nxp.Nxp;
import com.zalmefen.wellevex.mpidlibrary.mpid.ManufacturingKey;
import com.zalmefen.wellevex.mpidlibrary.mpid.MpidService;
import com.zalmefen.wellevex.mpidlibrary.mpid.MpidStatus;
import com.zalmefen.wellevex.utils.ILogger;
import com.zalmefen.wellevex.utils.ParserUtils;

import java.util.List;
import java.util.UUID;

/**
 * Unity C# Bridge class
 */
public class UnityBridge {
    private static final String TAG = "UnityBridge";
    /**
     * Sent to Unity as an ordinal, so INVALID is 0 and VALID is 1; reordering the constants
     * changes what the C# side reads.
     */
    enum MpidSessionState {
        INVALID,
        VALID
    }

    /**
     * SetDeviceType indexes this enum by the integer it receives from Unity: 0 is NRF, 1 is NXP, 2
     * is MAGICBULLET.
     */
    enum DeviceType {
        NRF,
        NXP,
        MAGICBULLET
    }

    /**
     * A process-wide singleton, so every bridge instance shares one scanner and its table of
     * discovered devices.
     */
    private final BleScanner mBleScanner = BleScanner.getInstance();
    // NRF until SetDeviceType says otherwise, so ConnectTo after SetCharacteristicUuid alone works.
    private DeviceType mDeviceType = DeviceType.NRF;
    /**
     * Null until SetDeviceType or SetCharacteristicUuid runs; ConnectTo returns without connecting
     * while it is null.
     */
    private MpidConfig mMpidConfig;

    private UnityBridgeCallback mCallback;
    /**
     * The most recently connected peripheral. It is replaced on each successful ConnectTo and
     * never cleared, so the state getters report on the last device even after it disconnects.
     */
    private MpidPeripheral mController;
    private NotificationReceiver mNotificationReceiver;

    private String mApplicationId;

    private Context mContext;

    /**
     * Sets up the scanner before subscribing, so the scanner has its context before any
     * notification is handled. Pair each bridge with one Dispose call to remove the subscriptions
     * made here.
     */
    public UnityBridge(final Context context, final UnityBridgeCallback unityBridgeCallback, final String applicationId) {
        mContext = context;
        mCallback = unityBridgeCallback;
        mApplicationId = applicationId;

        mBleScanner.setup(mContext);

        subscribe();
    }

    public void Dispose() { unsubscribe(); }

    public void RestartBLEManager() {

    }

    public void SetPaused(boolean state) {

    }

    /**
     * BluetoothAdapter.enable and disable only request the change; the adapter switches state
     * later, so callers should wait for DidBLEManagerStateChangeCallback rather than poll right
     * away.
     */
    public void SetBLEManagerState(boolean state) {
        if (mBleScanner == null) { return; }
        if (mBleScanner.mBluetoothAdapter == null) { return; }

        if (state) {
            ILogger.i(TAG, "Activating Bluetooth...");
            mBleScanner.mBluetoothAdapter.enable();
        } else {
            ILogger.i(TAG, "Deactivating Bluetooth...");
            mBleScanner.mBluetoothAdapter.disable();
        }
    }

    /**
     * Returns the BleScanner.State ordinal, falling back to UNKNOWN's ordinal when no scanner is
     * available.
     */
    public int GetBLEManagerState() {
        if (mBleScanner == null) { return BleScanner.State.UNKNOWN.ordinal(); }

        return mBleScanner.getState().ordinal();
    }

    /**
     * The value is one of the BluetoothProfile connection constants, such as STATE_DISCONNECTED or
     * STATE_CONNECTED, not an enum ordinal.
     */
    public int GetPeripheralState() {
        // Disconnected is reported when no connection has been attempted yet.
        if (mController == null) { return BluetoothProfile.STATE_DISCONNECTED; }

        return mController.getConnectionState();
    }

    /**
     * VALID needs three things: a controller, a session on it, and that session's status equal to
     * MPID_OKAY. Any other status, including sessions still being set up, reports INVALID.
     */
    public int GetMpidSessionState() {
        if (mController == null || mController.getMpidSession() == null || mController.getMpidSession().getStatus() != MpidStatus.MPID_OKAY) {
            return MpidSessionState.INVALID.ordinal();
        } else {
            return MpidSessionState.VALID.ordinal();
        }
    }

    public void SetManufacturingPublicKey(int keyType, byte[] key) {
        ManufacturingKey.SetPublicKey(keyType, key);
    }

    /**
     * An integer outside 0 to 2 throws ArrayIndexOutOfBoundsException from values(). The config is
     * replaced with the preset for the type, which discards any UUID set earlier through
     * SetCharacteristicUuid, so call this first.
     */
    public void SetDeviceType(int deviceType) {
        mDeviceType = DeviceType.values()[deviceType];
        ILogger.i(TAG, "Setting Device Type in SDK: " + mDeviceType);
        switch (mDeviceType) {
            case NRF:
                mMpidConfig = MpidConfig.GetNRFConfig();
                break;
            case NXP:
                mMpidConfig = MpidConfig.GetNXPConfig();
                break;
            case MAGICBULLET:
                mMpidConfig = MpidConfig.GetMagicBulletConfig();
                break;
            default:
                break;
        }
    }

    /**
     * Overrides one UUID in the current config, creating an empty MpidConfig if none exists. The
     * type is an ordinal of MpidConfig.UUIDKey, and an out-of-range value throws. UUID.fromString
     * throws IllegalArgumentException for text not in 8-4-4-4-12 hex form.
     */
    public void SetCharacteristicUuid(int type, String uuid) {
        MpidConfig.UUIDKey key = MpidConfig.UUIDKey.values()[type];
        if (key == null) {
            return;
        }

        if (mMpidConfig == null) {
            mMpidConfig = new MpidConfig();
        }

        mMpidConfig.setUUID(key, UUID.fromString(uuid));
        ILogger.i(TAG, "Setting " + key.name() + " UUID: " + uuid);
    }

    /**
     * The argument order differs between this method and the scanner: names come first here but
     * second in startScanning.
     */
    public void Scan(String[] names, String[] identifiers, int timeout) {
        if (mBleScanner == null) { return; }

        mBleScanner.startScanning(identifiers, names, timeout);
    }

    public void StopScanning() {
        if (mBleScanner == null) { return; }

        mBleScanner.stopScanning();
    }

    /**
     * The address is the key into discoveredDevices. A device that was not found by the current
     * scan is ignored silently.
     */
    public void ConnectTo(String address) {
        if (mBleScanner == null) { return; }
        if (mMpidConfig == null) { return; }

        BluetoothDevice device = mBleScanner.discoveredDevices.get(address);
        if (device == null) { return; }

        // Scanning stops before the connection attempt, and stays stopped even if the new
        // connection fails.
        mBleScanner.stopScanning();

        // A previous peripheral is disconnected, so its connection is not left open.
        if (mController != null) { mController.requestDisconnect(); }

        OtaManager otaManager = null;
        switch (mDeviceType) {
            case NRF:
            case MAGICBULLET:
                // MAGICBULLET uses the same Nrf peripheral and OTA classes as NRF, and differs
                // only in the MpidConfig chosen by SetDeviceType.
                mController = new Nrf(mContext, device, mMpidConfig);
                otaManager = new NrfOtaManager(device, mContext, mApplicationId);
                break;
            case NXP:
                mController = new Nxp(mContext, device, mMpidConfig);
                // The NXP OTA manager is built without the device, unlike the NRF one.
                otaManager = new NxpOtaManager(mContext, mApplicationId);
                break;
            default:
                break;
        }

        // The OTA manager is attached after connect() is called, so it is not yet set on the
        // controller when the connection starts.
        mController.connect();
        mController.setOtaManager(otaManager);
    }

    public void Disconnect() {
        if (mController == null) { return; }

        mController.requestDisconnect();
    }

    /**
     * A null UUID sends through the controller's default characteristic; otherwise the bytes go to
     * the named characteristic.
     */
    public void SendData(byte[] data, String characteristicUuid) {
        if (mController == null) { return; }

        if (characteristicUuid == null) {
            mController.send(data);
        } else {
            mController.send(data, characteristicUuid);
        }
    }

    /**
     * The value comes back later through onCharacteristicValue, which calls
     * DidReadValueFromCharacteristicCallback.
     */
    public void ReadData(String characteristicUuid) {
        if (mController == null) { return; }

        mController.read(characteristicUuid);
    }

    public void ReadRssi() {
        if (mController == null) { return; }
        // The GATT handle is kept only once services are discovered. The RSSI result arrives
        // through onRssiValue.
        if (mController.getBluetoothGatt() == null) { return; }

        mController.requestRssi();
    }

    /**
     * Wraps the ASN1Decoder output in ReadData so Unity receives the bytes through the same type
     * as other byte results.
     */
    public ReadData CreatePublicKey(String publicKey) {
        return new ReadData(ASN1Decoder.createPublicKey(publicKey));
    }

    public ReadData CreateSignatureBytes(byte[] signature) {
        return new ReadData(ASN1Decoder.createSignatureBytes(signature));
    }

    /**
     * Runs synchronously on the calling thread with a new MpidService each call, and does not
     * depend on any connection.
     */
    public boolean VerifySignature(byte[] message, byte[] signature, byte[] publicKey) {
        return new MpidService().verifySignature(message, signature, publicKey);
    }

    /**
     * Requires a connected controller with an OTA manager. Progress and completion are reported
     * through the OTA callbacks below.
     */
    public void StartOTAWithFile(String filePath) {
        if (mController == null) { return; }
        if (mController.getOtaManager() == null) { return; }

        mController.getOtaManager().start(filePath);

    }

    /**
     * Passes the firmware image, its file name and its signature to the OTA manager together; it
     * is a no-op without a controller or OTA manager.
     */
    public void StartSecureOTA(byte[] firmwareBytes, String fileName, byte[] signature) {
        if (mController == null) { return; }
        if (mController.getOtaManager() == null) { return; }

        mController.getOtaManager().start(firmwareBytes, fileName, signature);
    }

    public void CancelOTA() {
        if (mController == null) { return; }
        if (mController.getOtaManager() == null) { return; }

        mController.getOtaManager().cancel();
    }

    /**
     * ILogger.enabled is static, so this switches debug logging for every ILogger user in the
     * process, not just this bridge.
     */
    public void EnableMCPPDebugLog(boolean isEnabled) {
        ILogger.enabled = isEnabled;
    }

    /**
     * Registers one handler per notification group on a single receiver; unsubscribe removes them
     * all through that same receiver.
     */
    private void subscribe() {
        mNotificationReceiver = new NotificationReceiver(mContext);
        mNotificationReceiver.subscribeForBleManagerNotifications(mBleScannerCallback);
        mNotificationReceiver.subscribeForPeripheralNotifications(mPeripheralCallback);
        mNotificationReceiver.subscribeForGattNotifications(mGattCallback);
        mNotificationReceiver.subscribeForMpidNotifications(mMpidSessionCallback);
        mNotificationReceiver.subscribeForOtaNotifications(mOtaManagerCallback);
        mNotificationReceiver.subscribeForErrorNotifications(mMcppErrorCallback);
    }

    private void unsubscribe() {
        // Must run only after subscribe, because mNotificationReceiver is created there.
        mNotificationReceiver.unsubscribeNotifications();
    }

    private BleScannerCallback mBleScannerCallback = new BleScannerCallback() {
        @Override
        public void onBluetoothStateChange(BleScanner.State state) {
            ILogger.d(TAG, "onBluetoothStateChange: " + state);
            if (mCallback != null) {
                mCallback.DidBLEManagerStateChangeCallback(state.ordinal());
            }
        }

        @Override
        public void onPeripheralNotFound() {
            ILogger.d(TAG, "onPeripheralNotFound");
        }

        @Override
        public void onPeripheralFound(BluetoothDevice bluetoothDevice, ScanRecord scanRecord, int rssi) {
            StringBuilder serviceUuidsString = new StringBuilder();
            if (scanRecord.getServiceUuids() != null) {
                for (ParcelUuid uuid : scanRecord.getServiceUuids()) {
                    serviceUuidsString.append(uuid.toString() + "~");
                }
                if (serviceUuidsString.length() > 0) {
                    serviceUuidsString.deleteCharAt(serviceUuidsString.length() - 1);
                }
            }

            // Null when the advertisement holds no manufacturer data; that null is still wrapped
            // in ReadData and passed to Unity.
            byte[] manufacturingData = parseScanRecord(scanRecord.getBytes());

            if (mCallback != null) {
                mCallback.DidDiscoverPeripheralCallback(bluetoothDevice.getAddress(),
                        (bluetoothDevice.getName() == null) ? "" : bluetoothDevice.getName(),
                        rssi,
                        serviceUuidsString.toString(),
                        new ReadData(manufacturingData));
            }
        }

        // Returns the manufacturer specific data (AD type 0xFF) of the advertising record
        private byte[] parseScanRecord(byte[] advertData) {
            byte retData[];

            if (advertData != null) {
                int index = 0;
                while (index < advertData.length) {
                    // After this, index points at the type byte; adding length then moves to the
                    // next element's length byte, because length counts the type byte.
                    int length = advertData[index++] & 0xFF;

                    //if length is invalid
                    if (index >= advertData.length) {
                        return null;
                    }

                    int type = advertData[index] & 0xFF;
                    switch (type) {

                        case 0xFF:
                            if (length != 0) {
                                if (index + length > advertData.length) {
                                    return null;
                                }
                                // The length includes the type byte, so the payload is length - 1
                                // bytes starting right after the type.
                                retData = new byte[length - 1];
                                System.arraycopy(advertData, index + 1, retData, 0, length - 1);
                                return retData;
                            }
                            break;
                    }
                    index += length;
                }
            }
            return null;
        }
    };

    private PeripheralCallback mPeripheralCallback = new PeripheralCallback() {
        @Override
        public void onConnected(final BluetoothDevice bluetoothDevice) {
            if (bluetoothDevice == null) {
                ILogger.e(TAG, "Bluetooth device is null");
                return;
            }

            ILogger.d(TAG, "onConnected: " + bluetoothDevice.getName() + " - " + bluetoothDevice.getAddress());
            if (mCallback != null) {
                mCallback.DidConnectToPeripheralCallback();
            }
        }

        @Override
        public void onDisconnected(final BluetoothDevice bluetoothDevice) {
            if (bluetoothDevice == null) {
                ILogger.e(TAG, "Bluetooth device is null");
                return;
            }

            ILogger.d(TAG, "onDisconnected: " + bluetoothDevice.getName() + " - " + bluetoothDevice.getAddress());
            if (mCallback != null) {
                mCallback.DidDisconnectFromPeripheralCallback();
            }
        }
    };

    private GattCallback mGattCallback = new GattCallback() {
        @Override
        public void onCharacteristicDiscovered(final BluetoothDevice bluetoothDevice, final String uuid) {
            ILogger.d(TAG, "onCharacteristicDiscovered: " + uuid);
            if (mCallback != null) {
                mCallback.DidDiscoverCharacteristicCallback(uuid);
            }
        }

        @Override
        public void onServicesDiscovered(final BluetoothDevice bluetoothDevice, final List<String> services) {
            String outputMessage = "";
            for (String uuid : services) {
                outputMessage += (outputMessage.length() > 0) ? ", " : "";
                outputMessage += uuid;
            }
            ILogger.d(TAG, "onServicesDiscovered: " + outputMessage);
        }

        @Override
        public void onCharacteristicValue(final BluetoothDevice bluetoothDevice, final String uuid, final byte[] value) {
            // A null value is dropped before logging, so Unity never receives an empty read for
            // it.
            if (value == null) { return; }

            ILogger.d(TAG, "onCharacteristicValue: " + uuid + " - " + ParserUtils.parse(value));
            if (mCallback != null) {
                mCallback.DidReadValueFromCharacteristicCallback(uuid, new ReadData(value));
            }
        }

        @Override
        public void onRssiValue(final BluetoothDevice bluetoothDevice, final int rssi) {
            ILogger.d(TAG, "onRssiValue: " + rssi);
            if (mCallback != null) {
                mCallback.DidReceiveRssiCallback(rssi);
            }
        }
    };

    private MpidSessionCallback mMpidSessionCallback = new MpidSessionCallback() {
        @Override
        public void onMpidSessionReady(final BluetoothDevice bluetoothDevice) {
            // A null device stops the event, so Unity gets no session callback for it.
            if (bluetoothDevice == null) {
                ILogger.e(TAG, "Bluetooth device is null");
                return;
            }

            ILogger.d(TAG, "onMpidSessionReady: " + bluetoothDevice.getName() + " - " + bluetoothDevice.getAddress());
            if (mCallback != null) {
                mCallback.DidSetMPIDSessionCallback();
            }
        }

        @Override
        public void onMpidSessionNotAvailable(final BluetoothDevice bluetoothDevice) {
            if (bluetoothDevice == null) {
                ILogger.e(TAG, "Bluetooth device is null");
                return;
            }
            ILogger.d(TAG, "onMpidSessionNotAvailable: " + bluetoothDevice.getName() + " - " + bluetoothDevice.getAddress());
            if (mCallback != null) {
                // Reports a connection to a peripheral without an MPID session, so the C# side can
                // treat it as a plain BLE device.
                mCallback.DidConnectToNonMpidPeripheralCallback();
            }
        }

        @Override
        public void onProcessDecryptedPacket(final BluetoothDevice bluetoothDevice, final byte[] data) {
            if (bluetoothDevice == null) {
                ILogger.e(TAG, "Bluetooth device is null");
                return;
            }

            // The data is dereferenced for logging, so a null packet throws here instead of
            // reaching Unity.
            ILogger.d(TAG, "onProcessDecryptedPacket: " + data.length + " bytes");
            if (mCallback != null) {
                mCallback.DidReceiveDataCallback(new ReadData(data));
            }
        }
    };

    private OtaManagerCallback mOtaManagerCallback = new OtaManagerCallback() {
        @Override
        public void onOtaProgress(final BluetoothDevice bluetoothDevice, final float progress) {
            ILogger.d(TAG, "onOtaProgress: " + progress);
            if (mCallback != null) {
                mCallback.OTAUpdateProgressCallback(progress);
            }
        }

        @Override
        public void onOtaCompleted(final BluetoothDevice bluetoothDevice) {
            ILogger.d(TAG, "ota did finish :)");
            if (mCallback != null) {
                mCallback.OTAUpdateDidSucceedCallback();
            }

            // new Handler() binds to the calling thread's Looper, so this callback must run on a
            // thread that has one. The scanner resets 300 ms after Unity has been told of success.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    mBleScanner.resetScanning();
                }
            }, 300);
        }
    };

    private McppErrorCallback mMcppErrorCallback = new McppErrorCallback() {
        @Override
        public void onReceivedError(final BluetoothDevice bluetoothDevice, final McppError error) {
            ILogger.d(TAG, "onReceivedError: " + error.name());
            if (mCallback != null) {
                // Unity receives the McppError ordinal, so the enum order is part of the C#
                // contract.
                mCallback.DidReceiveErrorCallback(error.ordinal());
            }
        }
    };
}
