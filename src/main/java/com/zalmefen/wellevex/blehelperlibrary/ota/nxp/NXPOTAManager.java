/*
 * Drives an over-the-air firmware update to a BLE device through the shared OtapController
 * singleton. A start method turns the image into a content Uri, either from an asset copied to
 * storage or from supplied bytes. It then sets DFU mode, turns off normal data messages and hands
 * the Uri to InitializeFileTask with sendChunkCallbacks. Device notifications reach the static
 * nxpotaBleCallbacks, which uses the first byte to pick an OtapController handler. Progress,
 * success and failure come back through sendChunkCallbacks and are passed to McppBleCallbacks on
 * the UI thread; after a failure, a one-shot timer reports an error unless a new block request
 * cancels it first.
 */
package com.zalmefen.wellevex.blehelperlibrary.ota.nxp;

import android.net.Uri;
import android.support.v4.content.FileProvider;

import com.zalmefen.wellevex.blehelperlibrary.ScanBleUtility;
import com.zalmefen.wellevex.blehelperlibrary.generic.GenericHwidBleManager;
import com.zalmefen.wellevex.blehelperlibrary.mcpp.McppBleCallbacks;
import com.zalmefen.wellevex.blehelperlibrary.unity.UnityBridge;
import com.zalmefen.wellevex.blehelperlibrary.utils.FileUtils;
import com.zalmefen.wellevex.blehelperlibrary.utils.ParserUtils;
import com.zalmefen.wellevex.mpidlibrary.utils.ILogger;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

/**
 * setBleManager must be called before startOTA, and setScanBleUtility before a transfer succeeds,
 * because both fields are used without null checks.
 */
public class NXPOTAManager {
    private static final String TAG = NXPOTAManager.class.getSimpleName();
    private McppBleCallbacks mMcppBleCallbacks;
    private GenericHwidBleManager mBleManager;
    private String mUnityApplicationId;
    private ScanBleUtility mScanBleUtility;
    public static NXPOTABleCallbacks nxpotaBleCallbacks;
    /**
     * The timer state is static, so every instance and the static notification handler share it,
     * and the handler can cancel a wait that an instance started.
     */
    private static Timer m_waitNewRequesTimer;
    private static TimerTask m_waitNewRequestTimerTask;
    /**
     * Delay passed to SendImageTask when a block request restarts sending after an error.
     */
    private static long nTimeDelay = 50;
    /**
     * Milliseconds the error timer waits for the device to send a new request before an error is
     * reported.
     */
    private final long WAITING_NEW_REQUEST_TIME = 3000;

    static {
        // This object is created once when the class loads and is static, so it can reach only
        // static state and not any instance's callbacks or manager.
        nxpotaBleCallbacks = new NXPOTABleCallbacks() {
            @Override
            public void onOtapControlReceived(byte[] value) {
                ILogger.d(TAG, "onOtapControlReceived - 1");
                // Null or empty notifications are ignored. Otherwise each byte is hex-formatted
                // for the log, and the first byte selects the handler; values with no matching
                // case fall through the switch and do nothing.
                if (value != null && value.length > 0) {
                    // Logging
                    StringBuilder stringBuilder = new StringBuilder(value.length);
                    for (byte byteChar : value)
                        stringBuilder.append(String.format("%02X ", byteChar));
                    ILogger.d(TAG, "hang ve " + stringBuilder.toString());
                    switch (value[0]) {
                        case 2: // new image info request
                            OtapController.getInstance().handleNewImageInfoRequest(value);
                            break;
                        case 3: // new image info response
                            ILogger.d(TAG, "received NEW_IMAGE_INFO_RESPONSE " + stringBuilder.toString());
                            OtapController.getInstance().sendDummyImageChunk();
                            break;
                        case 5: // chunk image data
                            ILogger.d(TAG, "received chunk data " + stringBuilder.toString());
                            break;
                        case 6: // image transfer complete
                            OtapController.getInstance().handleImageTransferComplete(value);
                            break;
                        case 8: // stop image transfer
                            OtapController.getInstance().handleStopImageTransfer(value);
                            break;
                        case 4: // image block request
                            // When the controller returns true, any pending error wait is
                            // cancelled so it cannot fire a late error, and a new SendImageTask
                            // resumes sending after nTimeDelay.
                            boolean hasAnErrorWithInvalidRequest = OtapController.getInstance().handleImageBlockRequest(value);
                            if (hasAnErrorWithInvalidRequest) {
                                //cancel timer
                                if (m_waitNewRequestTimerTask != null) {
                                    m_waitNewRequestTimerTask.cancel();
                                }
                                if (m_waitNewRequesTimer != null) {
                                    m_waitNewRequesTimer.cancel();
                                }
                                ILogger.d(TAG, "CMD_ID_IMAGE_BLOCK_REQUEST - SendImageTask");
                                new SendImageTask(nTimeDelay).execute();
                            }
                            break;
                        case 7: // error notification
                            OtapController.getInstance().handleErrorNotification(value);
                            break;
                    }
                }
            }
        };
    }

    public NXPOTAManager(McppBleCallbacks mMcppBleCallbacks, String unityApplicationId){
        this.mMcppBleCallbacks = mMcppBleCallbacks;
        this.mUnityApplicationId = unityApplicationId;
    }

    public void setScanBleUtility(ScanBleUtility scanBleUtility) {
        this.mScanBleUtility = scanBleUtility;
    }

    public void startNXPOTAwithFile(String s19FilePath) {
        Uri url = getOTAFileURI(s19FilePath);
        // The comparison ignores case, so both app.S19 and app.s19 count as S19; any other
        // extension is treated as a binary image.
        boolean isS19File = FileUtils.getFileExtensionOfURI(url).compareToIgnoreCase("s19") == 0;
        startOTA(url, isS19File);
    }

    public void startSecureNXPOTA(byte[] xorOtaData, String rsa, byte[] digitalSignature) {
        byte[] pk = FileUtils.createPublicKey(rsa);
        byte[] sig = FileUtils.createSignatureBytes(digitalSignature);
        ILogger.d(TAG, "sig: " + ParserUtils.parse(sig));
        ILogger.d(TAG, "pk: " + ParserUtils.parse(pk));
        ILogger.d(TAG, "Unity Application ID : "+mUnityApplicationId);

        // The data is written to a file that FileProvider then exposes as a content Uri; the
        // authority string must match a provider the app declares, or getUriForFile throws.
        File otafile = FileUtils.generateOtaBinFile(UnityBridge.getApplicationContext(), "mcpp-bin-file", xorOtaData);
        Uri mFileStreamUri = FileProvider.getUriForFile(UnityBridge.getApplicationContext(), "com.wellevex.mcpp.unity" + ".fileprovider", otafile);
        ILogger.i(TAG, "URI: mFileStreamUri : " + mFileStreamUri);
        ILogger.d(TAG, "startSecureNXPOTA: Start OTA from channel bin");
        // Passed as non-S19 so the file is read as a plain binary image.
        startOTA(mFileStreamUri, false);
    }

    public void startOTA(Uri otaFileUri, boolean isS19File) {
        // DFU mode is set and the controller is reset before the file task starts, so no state
        // from an earlier transfer carries over. Data messages stay off until success or the error
        // timer turns them back on.
        UnityBridge.isDfuMode = true;
        OtapController.getInstance().reset();
        mBleManager.disableDataMessages();
        new InitializeFileTask(otaFileUri, isS19File, UnityBridge.getApplicationContext(), sendChunkCallbacks).execute();
    }

    public Uri getOTAFileURI(String s19FilePath) {
        // Only the text after the last slash is kept, so fw/app.s19 gives app.s19; with no slash,
        // lastIndexOf returns -1 and the whole string is kept. That name is then copied from the
        // assets to storage.
        String s19Name = s19FilePath.substring(s19FilePath.lastIndexOf("/") + 1);
        File mS19File = FileUtils.copyFileAssetsToStorage(UnityBridge.getApplicationContext(), s19Name);
        Uri mFileStreamUri;
        ILogger.d(TAG, "NXP FILE OTA : s19 File Path = " + mS19File.getPath());
        ILogger.d(TAG, "PACKAGE NAME : " + UnityBridge.getActivity().getPackageName());
        if (UnityBridge.getApplicationContext() != null) {
            mFileStreamUri = FileProvider.getUriForFile(UnityBridge.getApplicationContext(), "com.wellevex.mcpp.unity" + ".fileprovider", mS19File);
            ILogger.d(TAG, "NXP FILE OTA : mFileStreamUri  path = " + mFileStreamUri.getPath());
            ILogger.i(TAG, "NXP FILE OTA : URI: " + mFileStreamUri);
        } else {
            // A null context gives a null Uri.
            mFileStreamUri = null;
        }
        return mFileStreamUri;
    }

    OtapController.SendChunkCallback sendChunkCallbacks = new OtapController.SendChunkCallback() {

        @Override
        public void onSentTrunk(long sentChunks, long sentBytes, int totalChunk, int totalBlock) {
            OtapController.ImageInfo otapImageInfo = OtapController.getInstance().getNewImageInfo();
            // Progress is reported only while image info exists and the link is connected.
            if (otapImageInfo != null && mBleManager.isConnected()) {
                // sentBytes*100 is computed in long arithmetic and then divided by the image size
                // in bytes; for example, 51200 bytes sent of a 100 KB image gives 5120000 /
                // 102400.0 = 50.0, which rounds to 50.
                double percent = (sentBytes * 100) / (otapImageInfo.getFileSizeInKb() * 1024.0);
                ILogger.d(TAG, "percent = " + percent);
                final int nPercent = (int) Math.round(percent);
                if (UnityBridge.getActivity() != null) {
                    UnityBridge.getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ILogger.d(TAG, "OTA Update Progress:\t" + nPercent + "%");
                            mMcppBleCallbacks.OTAUpdateProgressCallback(nPercent);
                        }
                    });
                }
            }
        }

        @Override
        public void onStopSending(boolean isSuccess) {
            // On success, data messages are turned back on and two UI-thread tasks are posted in
            // order. The first reports success, disconnects and leaves DFU mode; the second starts
            // a new scan so the device can be found again. Both are skipped when there is no
            // activity.
            if (isSuccess) {
                mBleManager.enableDataMessages();
                if (UnityBridge.getActivity() != null) {
                    UnityBridge.getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ILogger.d(TAG, "Sending Done - OTA transfer successful");
                            mMcppBleCallbacks.OTAUpdateDidSucceedCallback();
                            mBleManager.disconnect();
                            UnityBridge.isDfuMode = false;
                        }
                    });
                }

                if (UnityBridge.getActivity() != null) {
                    UnityBridge.getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ILogger.d(TAG, "Reconnecting after NXP OTA Completed...");
                            mScanBleUtility.scanLeDevice(true,UnityBridge.scanTimeout);
                        }
                    });
                }
            } else {
                //has an error and the receiver doesn't send a new request
                //send an error state
                waitingNewRequestAfterError();
            }
        }

    };

    public void setBleManager(GenericHwidBleManager bleManager) {
        this.mBleManager = bleManager;
    }

    private void waitingNewRequestAfterError() {
        // cancel timer
        if (m_waitNewRequestTimerTask != null) {
            m_waitNewRequestTimerTask.cancel();
        }
        if (m_waitNewRequesTimer != null) {
            m_waitNewRequesTimer.cancel();
        }

        // A cancelled Timer cannot be reused, so a fresh non-daemon timer is created for each wait
        // and runs a single one-shot task.
        m_waitNewRequesTimer = new Timer("WaitNewRequestTimerTask", false);
        m_waitNewRequestTimerTask = new TimerTask() {
            @Override
            public void run() {
                // This check runs on the timer thread. It stops when there is no live activity to
                // post to, and also when the controller's error has cleared during the wait.
                if (UnityBridge.getActivity() == null || UnityBridge.getActivity().isFinishing()) {
                    return;
                }
                if (OtapController.getInstance().hasAnError() == false) {
                    return;
                }
                UnityBridge.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ILogger.d(TAG, "Has an ERROR without a new request");
                        // Clears the sending flag and leaves DFU mode before the error is reported,
                        // so the link carries data again and a later start is not blocked.
                        OtapController.setIsSendingBlock(false);
                        mBleManager.enableDataMessages();
                        UnityBridge.isDfuMode = false;
                        mMcppBleCallbacks.DidReceiveErrorCallback(3);
                    }

                });
            }
        };

        m_waitNewRequesTimer.schedule(m_waitNewRequestTimerTask, WAITING_NEW_REQUEST_TIME);
    }
}
