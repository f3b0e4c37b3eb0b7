/*
 * Wraps Android's Bluetooth LE scanner as one shared object that reports scan events through a
 * Notifier. setup must run first: it fetches the adapter and scanner, hooks an on/off receiver and
 * creates the Notifier that the other methods use. Scans start on an AsyncTask thread with filters
 * built from service UUIDs and device names. Each new device address is posted once, and an
 * optional timer posts a not-found error when nothing is seen in time.
 */
package com.zalmefen.wellevex.blekit.ble;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.ParcelUuid;

import androidx.annotation.RequiresApi;

import com.zalmefen.wellevex.blekit.error.McppError;
import com.zalmefen.wellevex.blekit.notification.Notifier;
import com.zalmefen.wellevex.utils.ILogger;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class BleScanner {

    private static final String TAG = "BleScanner";

    private static BleScanner shared;


    public BluetoothAdapter mBluetoothAdapter;
    public BluetoothLeScanner mBleScanner;

    private Context mContext;

    /**
     * Kept so resetScanning can replay the last scan; every start zeroes mTimeout and only
     * startScanTimer sets it again.
     */
    private List<ScanFilter> mFilters = null;
    private long mTimeout = 0;
    private Timer mTimer;

    /**
     * Keyed by device address and replaced with an empty table each time a scan starts, so
     * deduplication lasts one scan.
     */
    public Hashtable<String,BluetoothDevice> discoveredDevices;

    public enum State {
        UNKNOWN, RESETTING, UNSUPPORTED, UNAUTHORIZED, POWER_OFF, POWER_ON
    }

    private BluetoothStateBroadcastReceiver mBluetoothStateBroadcastReceiver;
    private Notifier mNotifier;

    /**
     * Turning Bluetooth off also cancels the pending timer, so no not-found error follows, and
     * stops the scan when the adapter reports it is discovering.
     */
    private final BluetoothStateReceiverCallback mBluetoothStateCallbacks = new BluetoothStateReceiverCallback() {
        @Override
        public void onBluetoothEnabled() {
            mNotifier.postBluetoothStateChange(State.POWER_ON);
        }

        @Override
        public void onBluetoothDisabled() {
            mNotifier.postBluetoothStateChange(State.POWER_OFF);
            if (mTimer != null) {
                mTimer.cancel();
                mTimer = null;
            }
            if (mBluetoothAdapter.isDiscovering()) {
                stopScanning();
            }
        }
    };

    public static BleScanner getInstance() {
        if (shared == null){
            shared = new BleScanner();
        }
        return shared;
    }

    private BleScanner() {
    }

    public void setup(Context context) {
        mContext = context;
        setupBluetooth();

        // Prepare BroadcastReceiver; the earlier one is silenced, so each change is posted once.
        if (mBluetoothStateBroadcastReceiver != null) { mBluetoothStateBroadcastReceiver.setCallback(null); }
        mBluetoothStateBroadcastReceiver = new BluetoothStateBroadcastReceiver(context);
        mBluetoothStateBroadcastReceiver.setCallback(mBluetoothStateCallbacks);

        // Prepare device notifier
        mNotifier = new Notifier(context);
    }

    /**
     * Does nothing until setup has stored a Context. mBleScanner stays null when there is no
     * adapter or no LE scanner is available, and the scan task calls this again to retry.
     */
    private void setupBluetooth() {
        if (mContext == null) {
            return;
        }

        // Setup scanner
        final BluetoothManager bluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();
        mBleScanner = mBluetoothAdapter != null ? mBluetoothAdapter.getBluetoothLeScanner() : null;
    }

    public Context getContext() { return mContext; }

    /**
     * Reads the system default adapter and the LE feature flag; mContext must already be set by
     * setup.
     */
    public boolean isBleSupported() {
        return BluetoothAdapter.getDefaultAdapter() != null && mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    public boolean isBleEnabled() {
        return mBluetoothAdapter != null && mBluetoothAdapter.isEnabled();
    }

    /**
     * Tests only that coarse location permission is granted.
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    public boolean isLocationEnabled() {
        return mContext.checkSelfPermission(ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * The first failing check wins: a device without LE support reports UNSUPPORTED even without
     * permission, and on API 23+ a missing permission reports UNAUTHORIZED before the on/off state
     * is checked.
     */
    public State getState() {
        State state;
        if (!isBleSupported()) {
            state = State.UNSUPPORTED;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !isLocationEnabled()){
            state = State.UNAUTHORIZED;
        } else if (!isBleEnabled()) {
            state = State.POWER_OFF;
        } else {
            state = State.POWER_ON;
        }

        return state;
    }

    public void startScanning(String[] service_uuids, String[] peripheralNames, long timeout) {
        startScanning(service_uuids, peripheralNames);
        startScanTimer(timeout);
    }

    public void startScanning(List<ScanFilter> filters, long timeout) {
        startScanning(filters);
        startScanTimer(timeout);
    }

    /**
     * Each UUID and each name becomes its own ScanFilter, so two UUIDs and one name give three
     * filters, and the platform reports a device that matches any one of them. With both arrays
     * null or empty the list stays null and the scan is unfiltered. A malformed UUID makes
     * ParcelUuid.fromString throw before anything starts.
     */
    public void startScanning(String[] service_uuids, String[] peripheralNames) {
        List<ScanFilter> filters = null;

        if (service_uuids != null && service_uuids.length > 0) {
            filters = new ArrayList<>();

            for (String uuid : service_uuids) {
                ScanFilter filter = new ScanFilter.Builder()
                        .setServiceUuid(ParcelUuid.fromString(uuid)).build();
                filters.add(filter);
            }
        }

        if (peripheralNames != null && peripheralNames.length > 0) {
            if (filters == null) {
                filters = new ArrayList<>();
            }
            for (String peripheralName : peripheralNames) {
                ScanFilter filter = new ScanFilter.Builder().setDeviceName(peripheralName).build();
                filters.add(filter);
            }
        }

        startScanning(filters);
    }

    /**
     * The platform calls run off the caller's thread; if no scanner can be obtained, the task
     * returns quietly and no event is posted.
     */
    public void startScanning(final List<ScanFilter> filters) {
        ILogger.d(TAG, "Start scanning");
        mFilters = filters;
        mTimeout = 0;

        AsyncTask.execute(new Runnable() {

            @Override
            public void run() {
                ScanSettings scanSettings = new ScanSettings.Builder().build();
                discoveredDevices = new Hashtable<>();

                ILogger.d(TAG, "filters: "+filters);
                ILogger.d(TAG, "scanSettings: "+scanSettings);
                ILogger.d(TAG, "bleScanCallback: "+bleScanCallback);
                ILogger.d(TAG, "mBluetoothAdapter: "+mBluetoothAdapter);
                ILogger.d(TAG, "mBleScanner: "+mBleScanner);
                // Start scanning
                if (mBleScanner == null) {
                    setupBluetooth();
                }

                if (mBleScanner == null)
                    return;
                ILogger.d(TAG, "Scanning now!!!");
                mBleScanner.startScan(filters, scanSettings, bleScanCallback);
            }
        });
    }



    /**
     * Any result, even a repeat, cancels the not-found timer, so the timeout fires only when
     * nothing at all is seen. Only the first result for each address is logged and posted with its
     * scan record and RSSI.
     */
    private ScanCallback bleScanCallback = new ScanCallback() {

        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            if (mTimer != null){
                mTimer.cancel();
                mTimer = null;
            }

            BluetoothDevice device = result.getDevice();
            if (discoveredDevices.get(device.getAddress()) == null) {
                discoveredDevices.put(device.getAddress(),device);
                ILogger.d(TAG, "Device: " + device.getName() + " (" + device.getAddress() + "), rssi: " + result.getRssi() + ", " + result.getScanRecord().toString());
                mNotifier.postPeripheralFound(device, result.getScanRecord(), result.getRssi());
            }
        }
    };

    /**
     * A timeout of zero or less starts no timer. Otherwise any running timer is replaced; with
     * 5000 ms and no result, the Timer thread posts not-found, then a PERIPHERAL_NOT_FOUND error,
     * then stops the scan.
     */
    private void startScanTimer(long timeout) {
        if (timeout > 0) {
            mTimeout = timeout;

            if (mTimer != null) {
                mTimer.cancel();
            }

            mTimer = new Timer();
            TimerTask timerTask = new TimerTask() {
                @Override
                public void run() {
                    ILogger.d(TAG, "Peripheral not found :(");
                    mNotifier.postPeripheralNotFound();
                    mNotifier.postError(null, McppError.PERIPHERAL_NOT_FOUND);
                    stopScanning();
                }
            };
            mTimer.schedule(timerTask, timeout);
        }
    }

    /**
     * After a start without a timeout, mTimeout is 0, so the restarted scan has no timer either.
     */
    public void resetScanning() {
        ILogger.d(TAG, "Reset scanning");
        startScanning(mFilters, mTimeout);
    }

    /**
     * The timer is cancelled at once on the caller's thread, while the platform stop runs on an
     * AsyncTask thread and is skipped if no scanner was ever obtained.
     */
    public void stopScanning() {
        ILogger.d(TAG, "Stopping scanning");
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }

    AsyncTask.execute(new Runnable() {

        @Override
        public void run() {

            if (mBleScanner == null)
                return;

            mBleScanner.stopScan(bleScanCallback);
        }
    });
    }
    
}
