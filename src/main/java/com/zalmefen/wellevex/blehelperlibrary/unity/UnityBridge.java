/*
 * Exposes Bluetooth LE operations to a Unity host: adapter state, scanning, connecting, data
 * transfer, MPID session queries and firmware OTA. The constructor stores the context as the
 * static Unity activity and registers the callbacks delegate with GenericDeviceService.
 * SetDeviceType must run before Scan, because it picks the branch (NRF or NXP) and creates the OTA
 * manager that the scan wiring uses. Each Scan builds that branch's BLE manager, scan utility and
 * callbacks manager, then publishes the manager to GenericDeviceService, MpidJniHandler and, for
 * NXP, OtapController. Later calls reach these objects through getBleManager, chosen by
 * deviceType. Settings are kept in fields so that every newly built manager receives them again.
 */
package com.zalmefen.wellevex.blehelperlibrary.unity;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;

import com.zalmefen.wellevex.blehelperlibrary.BLEConstants;
import com.zalmefen.wellevex.blehelperlibrary.ScanBleUtility;
import com.zalmefen.wellevex.blehelperlibrary.blemanager.BleManager;
import com.zalmefen.wellevex.blehelperlibrary.blemanager.MpidStyleBLEManagerCallbacks;
import com.zalmefen.wellevex.blehelperlibrary.generic.GenericBleCallbacksManager;
import com.zalmefen.wellevex.blehelperlibrary.generic.GenericDeviceService;
import com.zalmefen.wellevex.blehelperlibrary.generic.GenericHwidBleManager;
import com.zalmefen.wellevex.blehelperlibrary.generic.GenericNordicBleManager;
import com.zalmefen.wellevex.blehelperlibrary.mcpp.McppBleCallbacks;
import com.zalmefen.wellevex.blehelperlibrary.mcpp.ReadData;
import com.zalmefen.wellevex.blehelperlibrary.ota.nrf.NRFOTAManager;
import com.zalmefen.wellevex.blehelperlibrary.ota.nxp.NXPOTAManager;
import com.zalmefen.wellevex.blehelperlibrary.ota.nxp.OtapController;
import com.zalmefen.wellevex.blehelperlibrary.utils.FileUtils;
import com.zalmefen.wellevex.blehelperlibrary.utils.PublicKeys;
import com.zalmefen.wellevex.mpidlibrary.mpid.MpidJniHandler;
import com.zalmefen.wellevex.mpidlibrary.mpid.MpidService;
import com.zalmefen.wellevex.mpidlibrary.utils.ILogger;

import java.util.Arrays;
import java.util.UUID;

public class UnityBridge {

    private static final String TAG = "UnityBridge";

    private BluetoothAdapter mBluetoothAdapter;
    private McppBleCallbacks mMcppBLECallbacks;
    private ScanBleUtility mScanUtility = null;
    private GenericNordicBleManager mBleManagerNRF = null;
    private GenericHwidBleManager mBleManagerNXP = null;
    private GenericBleCallbacksManager mGenericBleCallbacksManager = null;
    private BleManager<MpidStyleBLEManagerCallbacks> mBleManager;
    /**
     * Kept here so each manager built by a later scan is given the same setting; the setter also
     * pushes it to the current manager.
     */
    private boolean shouldWriteWithResponse = false;
    /**
     * Default of 3, applied to every manager a scan creates, in the same way as the write mode.
     */
    private int maxRetryOnConnectFailure = 3;
    // 0 = NRF, 1 = NXP
    private int deviceType;
    private NRFOTAManager nrfOtaManager;
    private NXPOTAManager nxpOtaManager;
    private String unityApplicationId;

    private Context mContext;

    /**
     * The context must be an Activity, since getUnityActivityInstance casts it and would throw
     * ClassCastException otherwise. The activity is stored before initialize looks up the
     * Bluetooth service.
     */
    public UnityBridge(Context context, McppBleCallbacks delegate, String applicationId) {
        mContext = context;
        mMcppBLECallbacks = delegate;
        unityApplicationId = applicationId;
        getUnityActivityInstance(mContext);
        this.initialize();
    }

    /**
     * Only mBleManager is disposed, which is whichever manager the most recent scan built. Before
     * any scan this does nothing.
     */
    public void Dispose() {
        ILogger.d(TAG, "Dispose()");
        if( this.mBleManager != null) {
            this.mBleManager.dispose();
        }
    }

    /**
     * The adapter stays null when the system has no Bluetooth service, and GetBLEManagerState then
     * reports UNSUPPORTED.
     */
    private void initialize()
    {
        GenericDeviceService.getSingleton().setMcppBleCallbacks(mMcppBLECallbacks);
        BluetoothManager manager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = manager != null ? manager.getAdapter() : null;
    }

    /**
     * Only three of the six ManagerState values can come from here: UNSUPPORTED with no adapter,
     * otherwise POWERED_ON or POWERED_OFF from isEnabled.
     */
    public int GetBLEManagerState()
    {
        if (mBluetoothAdapter == null)
            return ManagerState.UNSUPPORTED;
        if (mBluetoothAdapter.isEnabled())
        {
            return ManagerState.POWERED_ON;
        }
        return ManagerState.POWERED_OFF;
    }

    /**
     * The adapter's enable and disable calls only request the change, so an immediate
     * GetBLEManagerState may still report the old state.
     */
    public void SetBLEManagerState(boolean enable)
    {
        if (mBluetoothAdapter == null)
        {
            ILogger.e(TAG, "SetBLEManagerState: mBluetoothAdapter is null");
            return;
        }
        if (enable)
        {
            ILogger.i(TAG, "Activating Bluetooth...");
            mBluetoothAdapter.enable();
        }
        else
        {
            ILogger.i(TAG, "Deactivating Bluetooth...");
            mBluetoothAdapter.disable();
        }
    }

    /**
     * Each call replaces the OTA manager for the chosen branch. A value other than 0 or 1 creates
     * no OTA manager, makes Scan do nothing and makes getBleManager return null.
     */
    public void SetDeviceType(int deviceType) {
        ILogger.i(TAG, "Setting Device Type in SDK ...");
        this.deviceType = deviceType;
        switch (deviceType) {
            case 0: {
                nrfOtaManager = new NRFOTAManager(mContext, mMcppBLECallbacks);
                ILogger.d(TAG, "Unity Application ID : " + unityApplicationId);
                nrfOtaManager.setUnityApplicationId(unityApplicationId);
                break;
            }
            case 1: {
                nxpOtaManager = new NXPOTAManager(mMcppBLECallbacks, unityApplicationId);
                break;
            }
            default:
                break;
        }
    }

    /**
     * If no manager exists for the current branch yet, only the field changes and the next scan
     * applies it.
     */
    public void SetShouldWriteToTXWithResponse(boolean shouldWriteWithResponse) {
        this.shouldWriteWithResponse = shouldWriteWithResponse;
        switch (deviceType) {
            case 0: {
                if(mBleManagerNRF != null) {
                    mBleManagerNRF.setWriteWithResponse(shouldWriteWithResponse);
                }
                break;
            }
            case 1: {
                if (mBleManagerNXP != null) {
                    mBleManagerNXP.setWriteWithResponse(shouldWriteWithResponse);
                }
                break;
            }
            default:
                break;
        }

    }

    /**
     * Writes process-wide statics that every manager reads. All four keys are assigned before any
     * parsing, and UUID.fromString throws on a malformed string. For example, a bad rxCharKey
     * leaves the new keys and the new TX UUID in place while the MFG and session UUIDs keep their
     * old values.
     */
    public void SetMPIDCharacteristic(String txCharKey, String rxCharKey, String mfgCharKey, String sesCharKey) {
        BLEConstants.TX_CHAR_KEY = txCharKey;
        BLEConstants.RX_CHAR_KEY = rxCharKey;
        BLEConstants.MFG_CHAR_KEY = mfgCharKey;
        BLEConstants.SESSION_CHAR_KEY = sesCharKey;
        BLEConstants.TX_CHAR_UUID = UUID.fromString(txCharKey);
        BLEConstants.RX_CHAR_UUID = UUID.fromString(rxCharKey);
        BLEConstants.MFG_CHAR_UUID = UUID.fromString(mfgCharKey);
        BLEConstants.SESSION_CHAR_UUID = UUID.fromString(sesCharKey);
    }

    public void SetManufacturingPublicKey(int index, byte[] key)
    {
        PublicKeys.SetPublicKey(index, key);
    }

    public void SetMaxRetryOnConnectFailure(int maxRetryOnConnectFailure) {
        this.maxRetryOnConnectFailure = maxRetryOnConnectFailure;
        switch (deviceType) {
            case 0: {
                if(mBleManagerNRF != null) {
                    mBleManagerNRF.setMaxRetryOnConnectFailure(maxRetryOnConnectFailure);
                }
                break;
            }
            case 1: {
                if(mBleManagerNXP != null) {
                    mBleManagerNXP.setMaxRetryOnConnectFailure(maxRetryOnConnectFailure);
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Passes null for both filters, leaving setupScanFilter to decide what an absent filter means.
     */
    public void Scan() {
        Scan(null, null);
    }

    /**
     * Clears the static isDfuMode flag before every scan. Any deviceType other than 0 or 1 falls
     * through without scanning.
     */
    public void Scan(String[] deviceNamesFilter, String[] deviceUUIDFilter) {
        ILogger.i(TAG, "Shared Scan() called...");
        isDfuMode = false;
        switch (deviceType) {
            case 0: {
                ScanNRF(deviceNamesFilter, deviceUUIDFilter);
                break;
            }
            case 1: {
                ScanNXP(deviceNamesFilter, deviceUUIDFilter);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Builds a fresh manager, scan utility and callbacks manager on every call, replacing the
     * previous ones. The callbacks manager needs both the manager and the scan utility, so it is
     * created after them. Stored settings are reapplied and the manager is published before
     * scanning starts. Requires nrfOtaManager from SetDeviceType(0), or the call to
     * setScanBleUtility throws NullPointerException.
     */
    private void ScanNRF(String[] deviceNamesFilter, String[] deviceUUIDFilter) {
        ILogger.d(TAG, String.format("ScanNRF from UnityBridge: %s, %s", Arrays.toString(deviceUUIDFilter), Arrays.toString(deviceNamesFilter)));
        mBleManagerNRF = new GenericNordicBleManager(mContext);
        mScanUtility = new ScanBleUtility(mBluetoothAdapter, mBleManagerNRF);
        mScanUtility.setMcppBleCallbacks(mMcppBLECallbacks);
        mGenericBleCallbacksManager = new GenericBleCallbacksManager(mBleManagerNRF, mMcppBLECallbacks, deviceType, mScanUtility, getActivity());
        mBleManagerNRF.setGattCallbacks(mGenericBleCallbacksManager);
        mBleManagerNRF.setMcppBleCallbacks(mMcppBLECallbacks);
        mBleManagerNRF.setWriteWithResponse(shouldWriteWithResponse);
        mBleManagerNRF.setMaxRetryOnConnectFailure(maxRetryOnConnectFailure);
        mBleManager = mBleManagerNRF;
        GenericDeviceService.setBleManager(mBleManagerNRF);
        MpidJniHandler.setMpidJniDelegate(GenericDeviceService.getSingleton());
        // The filters are passed in the reverse order from this method's parameters: UUIDs first,
        // then names.
        mScanUtility.setupScanFilter(deviceUUIDFilter, deviceNamesFilter);
        nrfOtaManager.setScanBleUtility(mScanUtility);
        // scanTimeout is the static value from SetScanTimeout and is 0 until that has been called.
        mScanUtility.scanLeDevice(true, scanTimeout);
    }

    /**
     * Same wiring as ScanNRF, plus the NXP OTA hooks: the static NXPOTAManager callbacks, the
     * OtapController singleton and the OTA manager all receive this new manager. Requires
     * nxpOtaManager from SetDeviceType(1).
     */
    private void ScanNXP(String[] deviceNamesFilter, String[] deviceUUIDFilter) {
        ILogger.d(TAG, String.format("ScanNXP from UnityBridge: %s, %s", Arrays.toString(deviceUUIDFilter), Arrays.toString(deviceNamesFilter)));
        mBleManagerNXP = new GenericHwidBleManager(mContext);
        mScanUtility = new ScanBleUtility(mBluetoothAdapter, mBleManagerNXP);
        mScanUtility.setMcppBleCallbacks(mMcppBLECallbacks);
        mGenericBleCallbacksManager = new GenericBleCallbacksManager(mBleManagerNXP, mMcppBLECallbacks, deviceType, mScanUtility, getActivity());
        mBleManagerNXP.setGattCallbacks(mGenericBleCallbacksManager);
        mBleManagerNXP.setNXPOTACallbacks(NXPOTAManager.nxpotaBleCallbacks);
        mBleManagerNXP.setMcppBleCallbacks(mMcppBLECallbacks);
        mBleManagerNXP.setWriteWithResponse(shouldWriteWithResponse);
        mBleManagerNXP.setMaxRetryOnConnectFailure(maxRetryOnConnectFailure);
        mBleManager = mBleManagerNXP;
        GenericDeviceService.setBleManager(mBleManagerNXP);
        MpidJniHandler.setMpidJniDelegate(GenericDeviceService.getSingleton());
        OtapController.getInstance().setBleManager(mBleManagerNXP);
        OtapController.getInstance().setMcppBleCallbacks(mMcppBLECallbacks);
        mScanUtility.setupScanFilter(deviceUUIDFilter, deviceNamesFilter);
        nxpOtaManager.setScanBleUtility(mScanUtility);
        nxpOtaManager.setBleManager(mBleManagerNXP);
        mScanUtility.scanLeDevice(true, scanTimeout);
    }

    /**
     * Does nothing until a scan has created a scan utility.
     */
    public void StopScanning() {
        if(mScanUtility == null) {
            return;
        }
        mScanUtility.stopScanning(false);
    }

    /**
     * A scan must have run first, because both the manager and the scan utility are built there.
     * Connecting is refused while a connection is open, and the scan utility resolves the address,
     * returning false when it cannot.
     */
    public void ConnectTo(String address) {
        if(getBleManager() == null) {
            return;
        }

        if (mScanUtility == null) {
            return;
        }

        if (getBleManager().isConnected()) {
            ILogger.w(TAG, "Cannot connect. Already a have a connection!");
            return;
        }

        if (mScanUtility.connect(address)) {
            ILogger.d(TAG, String.format("Connecting to address %s... ", address));
        } else
            ILogger.e(TAG, String.format("Could not find device to connect to: %s", address));

    }

    /**
     * When not connected it stops scanning instead. mScanUtility is non-null here, because any
     * scan that sets a manager also sets a scan utility.
     */
    public void Disconnect() {
        if (getBleManager() == null) {
            return;
        }

        if (getBleManager().isConnected()) {
            ILogger.d(TAG, "Disconnecting... BLE from UnityBridge");
            getBleManager().disconnect();
        }
        else
            mScanUtility.stopScanning(false);
    }

    public void EnableNotifications(boolean enable)
    {
        GenericDeviceService.getSingleton().enableNotifications(enable);
    }

    /**
     * The second argument is logged as a characteristic UUID. The data is logged as text using the
     * platform default charset.
     */
    public void SendData(byte[] data, String serviceUUID)
    {
        ILogger.d(TAG, String.format("SendData: data = %s , characteristicUUID = %s", data != null ? new String(data) : "null" , serviceUUID));
        GenericDeviceService bleService = GenericDeviceService.getSingleton();
        // Without a characteristic the data goes through the MPID encrypted channel
        if(serviceUUID == null)
        {
            bleService.mpidEncryptData(data);
        }
        else
        {
            bleService.writeCharacteristic(data, serviceUUID);
        }
    }

    /**
     * Returns nothing; the read is only started on the GenericDeviceService singleton.
     */
    public void ReadData(String serviceUUID)
    {
        GenericDeviceService bleService = GenericDeviceService.getSingleton();
        bleService.readCharacteristic(serviceUUID);
    }

    /**
     * Does nothing before a scan of the current branch has built a manager.
     */
    public void ReadRssi() {
        if(getBleManager() == null) {
            return;
        }
        getBleManager().readRssiLevel();
    }

    /**
     * A null or empty path returns after logging, without a callback, unlike StartSecureOTA.
     */
    public void StartOTAWithFile(String filePath) {
        ILogger.d(TAG, "StartOTAWithFile: File == " + filePath + "\n Files Directory = " + mContext.getFilesDir());
        if( getBleManager() != null)
            ILogger.d(TAG, "BLE Connection state before starting OTA = " + getBleManager().isConnected());

        if(filePath == null || filePath.isEmpty() || filePath.length() <= 0) {
            ILogger.d(TAG, "StartOTAWithFile: File path is EMPTY or NULL");
            return;
        }

        // The NRF path hands the device picked in the last scan to the OTA manager.
        // mGenericBleCallbacksManager is only set by ScanNRF, so before a scan it is not told of
        // the OTA manager.
        switch (deviceType) {
            // Nothing happens unless both the delegate and the NRF OTA manager exist.
            case 0: {
                if (mMcppBLECallbacks != null && nrfOtaManager != null) {
                    if (mScanUtility != null) {
                        ILogger.d(TAG, "Setting selected device: Name = " + mScanUtility.getDeviceName() + ", Address = " + mScanUtility.getDeviceAddress());
                        nrfOtaManager.setSelectedDevice(mScanUtility.getDevice());
                    }
                    if (mGenericBleCallbacksManager != null)
                        mGenericBleCallbacksManager.setNrfOtaManagerInstance(nrfOtaManager);
                    nrfOtaManager.startDayZeroOTA(filePath);
                }
                break;
            }
            case 1: {
                // Nothing happens unless both the delegate and the NXP OTA manager exist.
                if (mMcppBLECallbacks != null && nxpOtaManager != null) {
                    nxpOtaManager.startNXPOTAwithFile(filePath);
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Rejects a null or empty payload or signature, or a null key, by passing error code 8 to the
     * delegate. An empty key string is not rejected.
     */
    public void StartSecureOTA(byte[] payload, String publicKey, byte[] signature) {
        ILogger.d(TAG, "StartSecureOTA: called ...");
        if(payload == null
                || payload.length == 0
                || signature == null
                || signature.length == 0
                || publicKey == null) {
            if(mMcppBLECallbacks != null) {
                mMcppBLECallbacks.DidReceiveErrorCallback(8);
            }
            return;
        }
        // Logs the full payload, key and signature.
        ILogger.d(TAG, "\n Payload = " + Arrays.toString(payload)
                + "\nSigning Key = " + publicKey
                + "\nSignature = " + Arrays.toString(signature));
        // Each branch mirrors StartOTAWithFile, but calls the secure OTA entry point with the
        // payload, key and signature.
        switch (deviceType) {
            case 0: {
                if (mMcppBLECallbacks != null && nrfOtaManager != null) {
                    if (mScanUtility != null) {
                        ILogger.d(TAG, "Setting selected device: Name = " + mScanUtility.getDeviceName() + ", Address = " + mScanUtility.getDeviceAddress());
                        nrfOtaManager.setSelectedDevice(mScanUtility.getDevice());
                    }
                    if (mGenericBleCallbacksManager != null)
                        mGenericBleCallbacksManager.setNrfOtaManagerInstance(nrfOtaManager);
                    nrfOtaManager.startSecureOTAService(payload, publicKey, signature);
                }
                break;
            }
            case 1: {
                ILogger.d(TAG, "StartSecureOTA for NXP: from UnityBridge ");
                if (mMcppBLECallbacks != null && nxpOtaManager != null) {
                    nxpOtaManager.startSecureNXPOTA(payload, publicKey, signature);
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Wraps the converted key bytes in ReadData so they can be returned to the caller.
     */
    public ReadData CreatePublicKey(String keyString) {
        return new ReadData(FileUtils.createPublicKey(keyString));
    }

    public ReadData CreateSignatureBytes(byte[] signature) {
        return new ReadData(FileUtils.createSignatureBytes(signature));
    }

    /**
     * Delegates to the GenericDeviceService singleton and returns its result unchanged.
     */
    public boolean VerifySignature(byte[] signature, byte[] payload, byte[] publicKey) {
        return GenericDeviceService.getSingleton().verifySignature(signature, payload, publicKey);
    }

    /**
     * Returns the manager for the current deviceType, or null before that branch has scanned or
     * for any other deviceType. A manager built under the other device type is never returned.
     */
    public BleManager getBleManager() throws NullPointerException {
        if(deviceType == 0) {
            return mBleManagerNRF;
        }
        else if(deviceType == 1) {
            return mBleManagerNXP;
        }
        return null;
    }

    /**
     * Returns 5 before any scan has built a scan utility.
     */
    public int GetBleState() {
        if (mScanUtility != null) {
            return mScanUtility.getBleState();
        }
        return 5;
    }

    /**
     * False when no manager exists for the current branch.
     */
    public boolean IsDeviceMpidEnabled() {
        return ((getBleManager() != null )&& (getBleManager().isMpidAvailable() == true));
    }

    // 2 = no device, 1 = session established, 0 = no session
    public int GetMpidSessionState() {
        if(getBleManager() == null) {
            return 2;
        }
        return (mMpidSessionStatus != null && (mMpidSessionStatus == MpidService.MpidStatus.MPID_OKAY))
                ? 1
                : 0;
    }

    /**
     * Static, so it is shared by all instances and only takes effect at the next scan.
     */
    public void SetScanTimeout(int timeout) {
        scanTimeout = timeout;
    }

    /**
     * Sets a static flag on BleManager, affecting every manager, not just the current one.
     */
    public void AllowReconnection(boolean flag) {
        BleManager.allowReconnection = flag;
    }

    /**
     * Switches logging globally through ILogger's static flag.
     */
    public void EnableMCPPDebugLog(boolean value) {
        ILogger.enabled = value;
    }
    /**
     * Set from the constructor's context and handed to each callbacks manager through getActivity.
     */
    public static Activity unityActivity;
    public static int scanTimeout;
    /**
     * Volatile, so a write made on one thread is seen by GetMpidSessionState on another.
     */
    public static volatile MpidService.MpidStatus mMpidSessionStatus;

    /**
     * Constant values returned by GetBLEManagerState, of which only UNSUPPORTED, POWERED_OFF and
     * POWERED_ON are produced here.
     */
    public interface ManagerState {
        int UNKNOWN = 0;
        int RESETTING = 1;
        int UNSUPPORTED = 2;
        int UNAUTHORIZED = 3;
        int POWERED_OFF = 4;
        int POWERED_ON = 5;
    }

    /**
     * Static and volatile. Scan resets it to false before every scan.
     */
    public static volatile boolean isDfuMode = false;

    /**
     * Casts the context to an Activity and stores it in the static field, replacing any activity
     * stored by an earlier instance.
     */
    public static void getUnityActivityInstance(Context context) {
        unityActivity = (Activity) context;
        ILogger.d(TAG, "receive Unity Activity Instance");
    }

    /**
     * Forwards to NRFOTAManager's static hooks whatever the device type, including when NXP is
     * selected.
     */
    public void IsUnityActivityPaused(boolean pause) {
        if (pause)
            NRFOTAManager.onPauseCalled();
        else
            NRFOTAManager.onResumeCalled();
    }

    /**
     * Returns the stored activity, or null if no instance has been constructed.
     */
    public static Activity getActivity()
    {
        if (unityActivity != null) {
            return unityActivity;
        }
        return null;
    }

    /**
     * Null when no activity has been stored, so callers must handle a missing context.
     */
    public static Context getApplicationContext() {

        if (getActivity() != null)
            return getActivity().getApplicationContext();

        return null;
    }
}
