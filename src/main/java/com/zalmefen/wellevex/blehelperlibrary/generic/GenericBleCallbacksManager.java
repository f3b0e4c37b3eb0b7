/*
 * Receives connection, Bluetooth-state and data events from the BLE manager and forwards them to
 * McppBleCallbacks, while keeping ScanBleUtility's static bleState in step. On disconnect it
 * either restarts a scan through the scan utility or reports the disconnect. Factory key bytes set
 * up the encrypted session: the key ID selects a public key, the service encrypts with it, the
 * session callback fires, and the public key and salt go back over UART. Later UART data is
 * decrypted by the service or passed straight to the packet processor, depending on whether the
 * manager reports MPID enabled.
 */
package com.zalmefen.wellevex.blehelperlibrary.generic;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.zalmefen.wellevex.blehelperlibrary.ScanBleUtility;
import com.zalmefen.wellevex.blehelperlibrary.blemanager.BleManager;
import com.zalmefen.wellevex.blehelperlibrary.blemanager.MpidStyleBLEManagerCallbacks;
import com.zalmefen.wellevex.blehelperlibrary.mcpp.McppBleCallbacks;
import com.zalmefen.wellevex.blehelperlibrary.ota.nrf.NRFOTAManager;
import com.zalmefen.wellevex.blehelperlibrary.unity.UnityBridge;
import com.zalmefen.wellevex.blehelperlibrary.utils.ParserUtils;
import com.zalmefen.wellevex.blehelperlibrary.utils.PublicKeys;
import com.zalmefen.wellevex.mpidlibrary.mpid.MpidJniDelegate;
import com.zalmefen.wellevex.mpidlibrary.mpid.MpidService;
import com.zalmefen.wellevex.mpidlibrary.mpid.MpidToken;
import com.zalmefen.wellevex.mpidlibrary.utils.ILogger;

public class GenericBleCallbacksManager implements MpidStyleBLEManagerCallbacks {
    private final static String TAG = GenericBleCallbacksManager.class.getSimpleName();
    private SharedBleManager mBleManager;
    private McppBleCallbacks mMcppBLECallbacks;
    private MpidService mMpidService;
    private MpidJniDelegate mpidJniDelegate;
    private BluetoothDevice bluetoothDevice;
    private ScanBleUtility scanBleUtility;
    private int deviceType;
    private Context mContext;
    private NRFOTAManager mNrfOtaManager;

    public GenericBleCallbacksManager(SharedBleManager bleManager, McppBleCallbacks mcppBLECallbacks, int deviceTye, ScanBleUtility scanBleUtility, Context context) {
        mBleManager = bleManager;
        mMcppBLECallbacks = mcppBLECallbacks;
        // Both fields hold the same singleton: one typed as the service, one as the packet
        // delegate.
        mMpidService = GenericDeviceService.getSingleton();
        mpidJniDelegate = GenericDeviceService.getSingleton();
        deviceType = deviceTye;
        this.scanBleUtility = scanBleUtility;
        mContext = context;
    }


    @Override
    public boolean shouldEnableBatteryLevelNotifications(final BluetoothDevice device) {
        return false;
    }

    @Override
    public void onDeviceConnecting(BluetoothDevice device) {
        ILogger.d(TAG, "onDeviceConnecting: ");
        // The device is stored so onFactoryKeyReceived can pass it to onSessionInitialized.
        bluetoothDevice = device;
    }

    @Override
    public void onDeviceConnected(BluetoothDevice device) {
        ILogger.d(TAG, "onDeviceConnected: ");
        // connected
        ScanBleUtility.bleState = 3;
        if (mMcppBLECallbacks != null)
            mMcppBLECallbacks.DidConnectToPeripheralCallback();
    }

    @Override
    public void onDeviceDisconnecting(BluetoothDevice device) {
        ILogger.d(TAG, "onDeviceDisconnecting: ");
    }

    @Override
    public void onDeviceDisconnected(BluetoothDevice device) {
        ILogger.d(TAG, "onDeviceDisconnected: ");

        // Without callbacks, a disconnect leaves bleState unchanged.
        if (mMcppBLECallbacks != null) {

            // Reconnection sets state 2 and restarts the scan on the UI thread, so mContext must
            // be an Activity. startScanning then moves the state on to 0. The timeout is passed as
            // seconds. Once Bluetooth is off the scan utility is gone, so the disconnect is reported.
            if (BleManager.allowReconnection && scanBleUtility != null){
                // reconnecting
                ScanBleUtility.bleState = 2;

                ((Activity) mContext).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        scanBleUtility.scanLeDevice(true, UnityBridge.scanTimeout);
                    }
                });
            } else{
                // idle
                ScanBleUtility.bleState = 5;
                // In DFU mode the disconnect is not reported.
                if (!UnityBridge.isDfuMode)
                    mMcppBLECallbacks.DidDisconnectFromPeripheralCallback();
            }
        }
    }

    @Override
    public void onLinklossOccur(BluetoothDevice device) {
        ILogger.d(TAG, "onLinklossOccur: ");

    }

    public void setNrfOtaManagerInstance(NRFOTAManager nrfotaManager){
        mNrfOtaManager = nrfotaManager;
    }

    @Override
    public void onServicesDiscovered(BluetoothDevice device, boolean optionalServicesFound) {
        ILogger.d(TAG, "onServicesDiscovered: ");

    }

    @Override
    public void onDeviceReady(BluetoothDevice device) {
        ILogger.d(TAG, "onDeviceReady: ");

    }

    @Override
    public void onError(BluetoothDevice device, String message, int errorCode) {
        ILogger.d(TAG, "onError: " + "\nDevice = " + device + "\nError Message = " + message + "\nError Code = " + errorCode);
    }

    @Override
    public void onDeviceNotSupported(BluetoothDevice device) {
        ILogger.d(TAG, "onDeviceNotSupported: ");
    }

    @Override
    public void onBatteryValueReceived(BluetoothDevice device, int value) {

    }

    @Override
    public void onDataReceived(boolean is_on) {

    }

    @Override
    public void onBluetoothEnabled() {
        ILogger.d(TAG, "GenericBleCallbacksManager: onBluetoothEnabled: ");

        if (mMcppBLECallbacks != null)
            mMcppBLECallbacks.DidBLEManagerStateChangeCallback(true);
    }

    @Override
    public void onBluetoothDisabled() {
        ILogger.d(TAG, "GenericBleCallbacksManager: onBluetoothDisabled: ");
        // Only the constructor sets scanBleUtility. Once it is cleared here, every later
        // disconnect takes the idle branch.
        if (scanBleUtility != null) {
            scanBleUtility.dispose();
            scanBleUtility = null;
        }
        if (mMcppBLECallbacks != null)
            mMcppBLECallbacks.DidBLEManagerStateChangeCallback(false);
    }

    @Override
    public void onBonded(BluetoothDevice bluetoothDevice) {

    }

    @Override
    public void onBondingRequired(BluetoothDevice bluetoothDevice) {

    }

    @Override
    public void onDataSent(boolean is_on) {

    }


    @Override
    public void onFactoryKeyReceived(byte[] bytes){
        // bytes must be non-null, since its length is read at once.
        ILogger.d(TAG, "onFactoryKeyReceived Bytes: length " + bytes.length);
        ILogger.d(TAG, "onFactoryKeyReceived Bytes: " + ParserUtils.parse(bytes));

        MpidToken mpidToken = new MpidToken(bytes);
        ILogger.d(TAG, mpidToken.toString());
        // The key ID selects the public key. An unknown ID logs and returns before any session
        // data is sent.
        int kid = mpidToken.getKeyID();
        byte[] pubkey = PublicKeys.mPublicKeyMap.get(kid);
        if (pubkey == null) {
            ILogger.d(TAG, String.format("Error: Public Key for KID=%d not found.", kid));
            return;
        }
        // A status other than MPID_OKAY also returns without sending session data.
        MpidService.MpidStatus status = mMpidService.mpidEncrypt(bytes, pubkey);

        if (status != MpidService.MpidStatus.MPID_OKAY) {
            ILogger.i(TAG, "Could not encrypt with FW Token: " + status.name());
            return;
        }
        ILogger.d(TAG, "onFactoryKeyReceived Result of encrypt(with byte): " + status.name());
        ILogger.i(TAG, "Encrypt Setup Result: " + status.name());

        // Reaching this point means the status is MPID_OKAY, so the session callback fires
        // whenever onDeviceConnecting has stored a device.
        if (status != null) {
            // The status is stored in UnityBridge for code outside this class.
            UnityBridge.mMpidSessionStatus = status;

            if (status.equals(MpidService.MpidStatus.MPID_OKAY) && bluetoothDevice != null) {
                ILogger.d(TAG, String.format("Device info before session initialization: Name = %s , Address = %s", bluetoothDevice.getName(), bluetoothDevice.getAddress()));
                onSessionInitialized(bluetoothDevice);
            }
        }
        // Here we send our public key and salt
        byte[] session_data = mMpidService.mpidGetPublicKeyAndSalt();
        // This follows onSessionInitialized, so the session callback fires before the device
        // receives the key and salt.
        mBleManager.send_session_data_uart(session_data);
    }

    @Override
    public void onUartDataReceived(BluetoothDevice device, byte[] bytes) {
        ILogger.d(TAG, "onUartDataReceived: \"" + ParserUtils.parse(bytes) + "\" received" + ", FW: MPiD Enabled: " + mBleManager.isMpidEnabled());
        // When the manager reports MPID enabled, bytes go to the decryptor. Otherwise they go
        // straight to processDecryptedPacket as plain data.
        if (mBleManager.isMpidEnabled()) {
            ILogger.d(TAG, "Decrypting MPID encrypted data ...");
            mMpidService.mpidDecryptData(bytes);
        } else { // regular data received
            ILogger.d(TAG, "Processing Day 0 decrypted data ...");
            mpidJniDelegate.processDecryptedPacket(bytes);
        }
    }

    @Override
    public void onUartDataSent(BluetoothDevice device, byte[] bytes) {
        ILogger.d(TAG, "onUartDataSent: ");

    }


    @Override
    public void onSessionInitialized(BluetoothDevice bluetoothDevice){
        ILogger.d(TAG, "onSessionInitialized: ");

        if (mMcppBLECallbacks != null) {
            mMcppBLECallbacks.DidSetMPIDSessionCallback();
        }
    }
}
