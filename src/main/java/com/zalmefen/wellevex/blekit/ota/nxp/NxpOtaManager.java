package com.zalmefen.wellevex.blekit.ota.nxp;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;

import androidx.annotation.NonNull;

import com.zalmefen.wellevex.blekit.error.McppError;
import com.zalmefen.wellevex.blekit.notification.Notifier;
import com.zalmefen.wellevex.blekit.ota.OtaAssets;
import com.zalmefen.wellevex.blekit.ota.OtaManager;
import com.zalmefen.wellevex.blekit.peripheral.MpidConfig;
import com.zalmefen.wellevex.blekit.peripheral.nxp.Nxp;
import com.zalmefen.wellevex.utils.ILogger;
import com.zalmefen.wellevex.utils.ParserUtils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import no.nordicsemi.android.ble.callback.SuccessCallback;

/**
 * Firmware update of NXP devices over NXP's OTAP service: the start command goes to the control
 * point, the device asks for image blocks there, and each block's chunks go to the data
 * characteristic. {@link Nxp} hands itself in and passes on what the control point indicates. The
 * applicationId is not needed: the image is read into memory, so no FileProvider Uri is made.
 */
public class NxpOtaManager implements OtaManager {

    private static final String TAG = "NxpOtaManager";

    private final Context mContext;
    private final Notifier mNotifier;
    private Nxp mPeripheral;
    private NxpOtaImage mImage;
    private boolean mRunning;

    public NxpOtaManager(Context context, String applicationId) {
        mContext = context;
        mNotifier = new Notifier(context);
    }

    public void setPeripheral(Nxp peripheral) {
        mPeripheral = peripheral;
    }

    /**
     * A .s19 file gives the data bytes of its S-records; any other file is a raw image.
     */
    @Override
    public void start(String filePath) {
        byte[] bytes;
        try {
            bytes = OtaAssets.read(mContext, filePath);
        } catch (IOException e) {
            ILogger.e(TAG, "Cannot read " + filePath + ": " + e.getMessage());
            mNotifier.postError(mPeripheral.getBluetoothDevice(), McppError.FAILED_OTA);
            return;
        }

        if (filePath.toLowerCase(Locale.ROOT).endsWith(".s19")) {
            startTransfer(s19Data(new String(bytes, StandardCharsets.US_ASCII)));
        } else {
            startTransfer(ParserUtils.parse(bytes));
        }
    }

    /**
     * The bytes are a raw image; the signature is not used here.
     */
    @Override
    public void start(byte[] firmwareBytes, String fileName, byte[] signature) {
        startTransfer(ParserUtils.parse(firmwareBytes));
    }

    /**
     * Stops sending chunks; the device's further requests are ignored.
     */
    @Override
    public void cancel() {
        mRunning = false;
    }

    @Override
    public boolean isRunning() {
        return mRunning;
    }

    private void startTransfer(String imageHex) {
        mImage = new NxpOtaImage(imageHex);
        mRunning = true;
        mPeripheral.writeOtap(MpidConfig.UUIDKey.OTAP_CONTROL_POINT, mImage.getStartCommand(),
                BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT).enqueue();
    }

    /**
     * Handles a command the device indicates on the control point while a transfer runs.
     */
    public void onControlPointReceived(byte[] value) {
        if (!mRunning) return;

        switch (value[0]) {
            case 4: // image block request
                NxpOtaBlock block = new NxpOtaBlock(value);
                ILogger.d(TAG, "Image block request: " + block);
                mImage.setBlock(block);
                sendNextChunk();
                break;
            case 6: // image transfer complete: image id, then the status, 0 for success
                mRunning = false;
                if (value[3] == 0) {
                    mNotifier.postOtaSuccess(mPeripheral.getBluetoothDevice());
                } else {
                    mNotifier.postError(mPeripheral.getBluetoothDevice(), McppError.FAILED_OTA);
                }
                break;
            case 7: // error notification
                mRunning = false;
                mNotifier.postError(mPeripheral.getBluetoothDevice(), McppError.FAILED_OTA);
                break;
            case 8: // stop image transfer
                mRunning = false;
                break;
        }
    }

    /**
     * Sends the block's chunks one after another, each once the previous write is done, so that
     * cancel() stops the sending. Once the transfer is over, a write still queued posts nothing.
     */
    private void sendNextChunk() {
        byte[] chunk = mImage.getNextChunk();
        if (chunk == null) return;

        mPeripheral.writeOtap(MpidConfig.UUIDKey.OTAP_DATA, chunk, BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE)
                .done(new SuccessCallback() {
                    @Override
                    public void onRequestCompleted(@NonNull BluetoothDevice device) {
                        if (!mRunning) return;
                        mNotifier.postOtaProgress(device, mImage.getProgress());
                        sendNextChunk();
                    }
                }).enqueue();
    }

    /**
     * The data bytes (as hex) of the S1, S2 and S3 records in file order; other records are
     * skipped.
     */
    private static String s19Data(String s19) {
        StringBuilder data = new StringBuilder();
        for (String line : s19.split("\n")) {
            line = line.trim();
            if (!line.matches("S[123].*")) continue;
            // The byte count covers the 2, 3 or 4 address bytes, the data and the checksum byte.
            int type = line.charAt(1) - '0';
            int count = Integer.parseInt(line.substring(2, 4), 16);
            data.append(line, 4 + (type + 1) * 2, 2 + count * 2);
        }
        return data.toString();
    }
}
