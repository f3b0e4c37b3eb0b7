package com.zalmefen.wellevex.blekit.ota.nrf;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Build;

import com.zalmefen.wellevex.blekit.error.McppError;
import com.zalmefen.wellevex.blekit.notification.Notifier;
import com.zalmefen.wellevex.blekit.ota.OtaAssets;
import com.zalmefen.wellevex.blekit.ota.OtaManager;
import com.zalmefen.wellevex.utils.ILogger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import no.nordicsemi.android.dfu.DfuProgressListener;
import no.nordicsemi.android.dfu.DfuProgressListenerAdapter;
import no.nordicsemi.android.dfu.DfuServiceController;
import no.nordicsemi.android.dfu.DfuServiceInitiator;
import no.nordicsemi.android.dfu.DfuServiceListenerHelper;

/**
 * Firmware update of NRF and MagicBullet devices through Nordic's DFU service. The applicationId
 * is not needed: the DFU service takes a file path, so no FileProvider Uri is made.
 */
public class NrfOtaManager implements OtaManager {

    private static final String TAG = "NrfOtaManager";

    private final BluetoothDevice mDevice;
    private final Context mContext;
    private final Notifier mNotifier;
    private DfuServiceController mDfuServiceController;
    private boolean mRunning;

    public NrfOtaManager(BluetoothDevice device, Context context, String applicationId) {
        mDevice = device;
        mContext = context;
        mNotifier = new Notifier(context);
    }

    /**
     * Copies the asset to the app's files, as the DFU service reads the firmware from a file.
     */
    @Override
    public void start(String filePath) {
        try {
            start(OtaAssets.read(mContext, filePath), new File(filePath).getName(), null);
        } catch (IOException e) {
            ILogger.e(TAG, "Cannot read " + filePath + ": " + e.getMessage());
            mNotifier.postError(mDevice, McppError.FAILED_OTA);
        }
    }

    /**
     * The signature is not used here: the DFU package carries its own.
     */
    @Override
    public void start(byte[] firmwareBytes, String fileName, byte[] signature) {
        File file = new File(mContext.getFilesDir(), fileName);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(firmwareBytes);
        } catch (IOException e) {
            ILogger.e(TAG, "Cannot write " + file + ": " + e.getMessage());
            mNotifier.postError(mDevice, McppError.FAILED_OTA);
            return;
        }

        ILogger.d(TAG, "Starting DFU of " + mDevice.getAddress() + " with " + file);
        mRunning = true;
        DfuServiceListenerHelper.registerProgressListener(mContext, mProgressListener, mDevice.getAddress());
        // The DFU service posts its foreground notification on this channel but does not create it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            DfuServiceInitiator.createDfuNotificationChannel(mContext);
        }
        mDfuServiceController = new DfuServiceInitiator(mDevice.getAddress())
                .setZip(file.getPath())
                .start(mContext, DfuService.class);
    }

    /**
     * The listener is dropped first, so the abort the DFU service then reports is not posted:
     * MpidPeripheral.requestDisconnect posts FAILED_OTA itself.
     */
    @Override
    public void cancel() {
        if (mDfuServiceController == null) return;
        finish();
        mDfuServiceController.abort();
    }

    @Override
    public boolean isRunning() {
        return mRunning;
    }

    private void finish() {
        mRunning = false;
        DfuServiceListenerHelper.unregisterProgressListener(mContext, mProgressListener);
    }

    private final DfuProgressListener mProgressListener = new DfuProgressListenerAdapter() {
        @Override
        public void onProgressChanged(String deviceAddress, int percent, float speed, float avgSpeed, int currentPart, int partsTotal) {
            mNotifier.postOtaProgress(mDevice, percent);
        }

        @Override
        public void onDfuCompleted(String deviceAddress) {
            finish();
            mNotifier.postOtaSuccess(mDevice);
        }

        @Override
        public void onDfuAborted(String deviceAddress) {
            finish();
            mNotifier.postError(mDevice, McppError.FAILED_OTA);
        }

        @Override
        public void onError(String deviceAddress, int error, int errorType, String message) {
            ILogger.e(TAG, "DFU error " + error + ": " + message);
            finish();
            mNotifier.postError(mDevice, McppError.FAILED_OTA);
        }
    };
}
