/*
 * Runs a BLE scan and hands found devices on to a connection. setupScanFilter builds the filters
 * and low-latency settings. scanLeDevice clears the found-device list and map, then startScanning
 * starts the scanner and an optional timer that later stops it. While the shared static bleState
 * is scanning or idle, each new result is recorded once and reported to the registered callbacks
 * with its advertised name, RSSI and service UUIDs. A device can then be connected by address
 * through the map, directly by device, or by polling the list for a matching name. startScanning
 * reads filters.size(), so setupScanFilter must run first.
 */
package com.zalmefen.wellevex.blehelperlibrary;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.ParcelUuid;
import android.os.SystemClock;

import com.zalmefen.wellevex.blehelperlibrary.blemanager.BleManager;
import com.zalmefen.wellevex.blehelperlibrary.mcpp.McppBleCallbacks;
import com.zalmefen.wellevex.mpidlibrary.utils.ILogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

public class ScanBleUtility {

    private final static String TAG = ScanBleUtility.class.getSimpleName();
    /** BLE state: 0 = scanning, 1 = connecting, 2 = reconnecting, 3 = connected, 5 = idle */
    public static int bleState = 5;
    /**
     * Device picked by the last connect or connectToScannedDevice. getDeviceAddress and
     * getDeviceName dereference it, so they need one of those calls first.
     */
    private BluetoothDevice mDevice;
    /**
     * When false, both connect methods return false at once. connectToScannedDevice sets it false.
     */
    public boolean autoConnect = true;
    private BlePluginCallback mDidConnectCallback = null;
    private BlePluginCallback mDidDisconnectCallback = null;
    private BluetoothLeService mBluetoothLeService = null;
    private McppBleCallbacks mMcppBLECallbacks;
    // Read by connectToScannedDevice on a worker thread while scan results add to it.
    private List<BluetoothDevice> mDeviceList = new CopyOnWriteArrayList<>();
    /**
     * Maps an address to a device found in the current scan. connect(String) looks addresses up
     * here.
     */
    private Map<String, BluetoothDevice> mDeviceMap = new HashMap<>();
    private BluetoothLeScanner mLEScanner;
    private ScanSettings settings;
    private List<ScanFilter> filters;
    private BluetoothAdapter mBluetoothAdapter;
    private Timer scanTimer = null;
    private BleManager mBleManager;
    /**
     * Legacy scan callback. It adds every device it sees and asks the service to connect only when
     * the list holds exactly one entry, which is the first device seen since the list was last
     * cleared.
     */
    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
            mDeviceList.add(device);
            if (mDeviceList.size() == 1) {
                final String address = mDeviceList.get(0).getAddress();
                boolean result = mBluetoothLeService.connect(address);
                ILogger.d(TAG, "Connect request result=" + result);
            }
        }
    };
    private ScanCallback mScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            // A result without a scan record is dropped, because addScanResult needs the record's
            // UUIDs and name.
            if (result.getScanRecord() == null){
                return;
            }
            // only while scanning or idle
            if (bleState == 0 || bleState == 5) {
                String deviceAddress = result.getDevice().getAddress();
                BluetoothDevice device = result.getDevice();
                ILogger.d(TAG, String.format("Found BLE Device: %s: [%s]",
                        device.getName(), deviceAddress));
                // A result that arrives while connecting (1), reconnecting (2) or connected (3) is
                // ignored here.
                addScanResult(result);
            }
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            // Each batched result goes straight to addScanResult, without the bleState check that
            // single results get.
            for (ScanResult result : results) {
                addScanResult(result);
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            ILogger.i(TAG, "Bluetooth LE scan failed. Error code:" + errorCode);
        }

        /**
         * Records a newly found device and reports it with its advertised service UUIDs.
         * @param result
         */
        void addScanResult(ScanResult result) {
            ILogger.i("result", result.toString());

            BluetoothDevice bleDevice = result.getDevice();

            if (bleDevice != null) {
                ScanRecord scanRecord = result.getScanRecord();
                if(scanRecord == null){
                    return;
                }
                String address = bleDevice.getAddress();

                // A device already in mDeviceList is not reported again. scanLeDevice clears both
                // the list and the map, so each scan reports every device once.
                if (!mDeviceList.contains(bleDevice)) {
                    mDeviceMap.put(address, bleDevice);
                    mDeviceList.add(bleDevice);
                    ILogger.d(TAG, String.format("addScanResult: Device Address = %s , \t Device Name: %s",
                            bleDevice.getAddress(), bleDevice.getName()));
                    // UUIDs are joined with "~". Two UUIDs A and B build "A~B~", and the trailing
                    // separator is then removed to give "A~B". With no UUIDs, an empty string is
                    // passed.
                    StringBuilder strUUID = new StringBuilder();
                    if (scanRecord.getServiceUuids() != null) {

                        for (ParcelUuid uuid : scanRecord.getServiceUuids()) {
                            strUUID.append(uuid.toString() + "~");
                        }
                        if (strUUID.length() > 0) {
                            strUUID.deleteCharAt(strUUID.length() - 1);
                        }
                    }

                    // An absent advertised name is passed as an empty string rather than null.
                    String deviceAdvName = (scanRecord.getDeviceName() != null) ? scanRecord.getDeviceName() : "";
                    mMcppBLECallbacks.DidDiscoverPeripheralCallback(bleDevice.getAddress(), deviceAdvName, result.getRssi(), strUUID.toString());

                }
            } else {
                ILogger.e(TAG, "Called addScanResult() on null bleDevice!!");
            }
        }
    };

    /**
     * Constructor for BLE service helper class
     *
     * @param bluetoothAdapter Instance of bluetooth adapter
     */
    public ScanBleUtility(BluetoothAdapter bluetoothAdapter, BleManager bleManager) {
        mBluetoothAdapter = bluetoothAdapter;
        mBleManager = bleManager;
        // The state is static, so building a new utility resets to idle (5) the state that every
        // instance and the callbacks manager share.
        bleState = 5;
    }

    /** Control BLE scanning/connection */
    public void setupScanFilter(String[] expectedServices, String[] deviceName) {
        // Without an adapter, filters and settings stay unset.
        if (mBluetoothAdapter == null) {
            return;

        }

        mLEScanner = mBluetoothAdapter.getBluetoothLeScanner();
        settings = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .build();
        // Each non-empty UUID and each non-empty name becomes its own filter. Android reports a
        // result that matches any one filter, so the filters combine as OR. An empty list means no
        // filtering.
        filters = new ArrayList<ScanFilter>();

        if (expectedServices != null) {

            for (String s : expectedServices) {
                if (!Objects.equals(s, "")) {
                    ScanFilter.Builder builder = new ScanFilter.Builder();
                    // ParcelUuid.fromString throws IllegalArgumentException on a malformed UUID
                    // string.
                    builder.setServiceUuid(ParcelUuid.fromString(s));
                    filters.add(builder.build());
                }
            }
        }
        if (deviceName != null) {
            for (String attDeviceName : deviceName) {
                if (!Objects.equals(attDeviceName, "")) {
                    ScanFilter.Builder builder = new ScanFilter.Builder();
                    builder.setDeviceName(attDeviceName);
                    filters.add(builder.build());
                }
            }
        }
    }

    public void dispose() {
        // The scan is stopped before mScanCallback is cleared, because stopScan needs the same
        // callback object that started the scan.
        stopScanning(false);
        bleState = 5;
        mScanCallback = null;
        mMcppBLECallbacks = null;
    }

    /** Callback interface when BLE becomes connected */
    public void setDidConnectToPeripheralCallback(BlePluginCallback connectCallback) {
        mDidConnectCallback = connectCallback;
    }

    /** Callback interface when BLE becomes disconnected */
    public void setDidDisconnectFromPeripheralCallback(BlePluginCallback disconnectCallback) {
        mDidDisconnectCallback = disconnectCallback;
    }

    public void DeviceConnected() {
        if (null != mDidConnectCallback)
            mDidConnectCallback.onSuccess();
    }

    public void DeviceDisconnected() {
        if (null != mDidDisconnectCallback)
            mDidDisconnectCallback.onSuccess();
    }

    public String getDeviceAddress() {
        return mDevice.getAddress();
    }

    public String getDeviceName() {
        return mDevice.getName();
    }

    public BluetoothDevice getDevice() {
        return mDevice;
    }

    public void setMcppBleCallbacks(McppBleCallbacks mcppBLECallbacks) {
        mMcppBLECallbacks = mcppBLECallbacks;
    }

    /**
     * Marks the state as scanning (0), starts the scanner and arms an optional timeout. Nothing
     * happens when already connected or when there is no adapter.
     */
    private void startScanning(long timeoutMillis) {
        // already connected
        if (bleState == 3) {
            return;
        }
        if (mBluetoothAdapter == null) {
            return;
        }

        ILogger.d(TAG, "Started Scanning");

        // Only service UUID filters appear in this log. Name filters add nothing to it.
        if (filters.size() > 0) {
            StringBuilder uuids = new StringBuilder();
            for (ScanFilter filter : filters) {
                if (filter.getServiceUuid() != null) {
                    uuids.append(" ").append(filter.getServiceUuid().toString());
                }
            }
            ILogger.d(TAG, "Filtering for UUID(s):" + uuids);
        }

        // The state is set before the scan starts, so results that arrive at once pass
        // onScanResult's state check.
        bleState = 0;
        // The scanner is fetched again because getBluetoothLeScanner returns null while Bluetooth
        // is off. In that case no scan starts, but the timer below is still armed.
        mLEScanner = mBluetoothAdapter.getBluetoothLeScanner();
        if (mLEScanner != null)
            mLEScanner.startScan(filters, settings, mScanCallback);
        // Cancelling the old timer keeps two timeouts from running for one scan.
        if (scanTimer != null) {
            ILogger.i(TAG, "scanTimer was already active -- canceling");
            scanTimer.cancel();
        }
        // A timeout of zero or less means the scan runs until stopScanning or scanLeDevice(false).
        if (timeoutMillis > 0) {
            scanTimer = new Timer();
            scanTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // Error 0 is reported only when no link exists and this scan found nothing.
                    // The scan is stopped in every case.
                    if (!mBleManager.isConnected() && mDeviceList.isEmpty()) {
                        if (mMcppBLECallbacks != null)
                            mMcppBLECallbacks.DidReceiveErrorCallback(0);
                        ILogger.e(TAG, "mBleManager is not connected and mDeviceList is empty");
                    }
                    ILogger.i(TAG, "Scanning timer expired");
                    stopScanning(true);
                }
            }, timeoutMillis);
        }
    }

    public int getBleState() {
        return bleState;
    }

    public boolean connect(String address) {
        // Only addresses seen since the last scanLeDevice(true) can connect. Any other address
        // returns false.
        BluetoothDevice bluetoothDevice = mDeviceMap.get(address);
        if (bluetoothDevice != null)
            return connect(bluetoothDevice);
        else
            return false;
    }

    public boolean connect(BluetoothDevice device) {
        if (!autoConnect)
            return false;

        if (mBluetoothAdapter == null || device == null) {
            ILogger.w(TAG, "BluetoothAdapter not initialized or unspecified address.");
            return false;
        }
        mDevice = device;
        // State 1 makes onScanResult ignore new results and stopScanning keep the state.
        // onDeviceConnected later moves it to 3.
        bleState = 1;
        mBleManager.connect(device);
        return true;
    }

    public void stopScanning(boolean isTimedOut) {
        // The timer is cancelled first, so a pending timeout cannot fire after a manual stop.
        if (scanTimer != null) {
            scanTimer.cancel();
            scanTimer = null;
        }
        // stopScan is skipped while the adapter is off.
        if (mLEScanner != null && mBluetoothAdapter.isEnabled())
            mLEScanner.stopScan(mScanCallback);
        ILogger.d(TAG, "Scanning stopped");
        // keep the state while connected, connecting or reconnecting
        if (bleState == 3 ||
            bleState == 1 ||
            bleState == 2){
            ILogger.d(TAG, "stopScanning: Already connecting or connected");
        } else
            bleState = 5;
    }

    public void scanLeDevice(final boolean enable, final long timeoutSeconds) {
        // timeoutSeconds becomes milliseconds, so 10 gives a 10000 ms timer. A negative value
        // disables the timer.
        if (enable) {

            ILogger.d(TAG, "scanLeDevice CALLED");
            mDeviceMap.clear();
            mDeviceList.clear();
            ILogger.d(TAG, "call startScanning()");
            startScanning(timeoutSeconds * 1000);
        } else {
            // Disabling only stops the scanner. Unlike stopScanning, it leaves the timer and
            // bleState as they are.
            if (mLEScanner != null)
                mLEScanner.stopScan(mScanCallback);
        }
    }

    /**
     * Polls the scanned list once a second for a device whose name equals deviceID, for up to
     * connectionRetryLimit passes. With a limit of 3 and no match, it blocks the calling thread
     * for about 3 seconds and returns false.
     */
    public boolean connectToScannedDevice(String deviceID, int connectionRetryLimit) {
        // Clearing autoConnect makes both connect methods return false from here on.
        autoConnect = false;
        boolean connected = false;
        int currentAttempt = 0;
        // A limit of zero or less skips the loop and returns false.
        while ((currentAttempt < connectionRetryLimit) && (!connected)) {
            // ++currentAttempt counts from 1, so the log reads [1/3], [2/3], [3/3].
            System.out.println(String.format(Locale.ENGLISH, "Searching for device %s.. Attempt: [%d/%d]", deviceID, ++currentAttempt, connectionRetryLimit));
            for (BluetoothDevice device : mDeviceList) {
                if (device.getName() != null && device.getName().equals(deviceID)) {
                    // Unlike connect(BluetoothDevice), this path leaves bleState unchanged.
                    mBleManager.connect(device);
                    mDevice = device;
                    connected = true;
                    break;
                }
            }
            // The sleep also runs after a match, so even a success takes at least one second.
            SystemClock.sleep(1000);
        }
        if (connected) {
            mDeviceList.clear();
        }
        return connected;
    }
}
