/*
 * Holds the shared MPID service, which also acts as the packet delegate and is reached through a
 * singleton created on first use. Reads, writes, notification toggles and encrypted packets are
 * passed to a static SharedBleManager set through setBleManager. Each of these logs an error and
 * does nothing while that manager is unset. Decrypted packets are wrapped in ReadData and handed
 * to the registered callbacks.
 */
package com.zalmefen.wellevex.blehelperlibrary.generic;

import com.zalmefen.wellevex.blehelperlibrary.mcpp.McppBleCallbacks;
import com.zalmefen.wellevex.blehelperlibrary.mcpp.ReadData;
import com.zalmefen.wellevex.mpidlibrary.mpid.MpidJniDelegate;
import com.zalmefen.wellevex.mpidlibrary.mpid.MpidService;
import com.zalmefen.wellevex.mpidlibrary.utils.ILogger;

import java.util.Arrays;

public class GenericDeviceService extends MpidService implements MpidJniDelegate {
    private static final String TAG = GenericDeviceService.class.getSimpleName();
    private static GenericDeviceService m_instance = null;
    /**
     * Static, so one manager serves the singleton and any other instance built through the public
     * constructor.
     */
    private static SharedBleManager mBleManager;
    McppBleCallbacks mMcppBLECallbacks;

    public GenericDeviceService() {
        super();
    }

    public static GenericDeviceService getSingleton() {
        // Creates the instance on the first call and returns that same object on later calls.
        if (m_instance == null)
            m_instance = new GenericDeviceService();

        return m_instance;
    }

    public static void setBleManager(SharedBleManager bleManager) {
        mBleManager = bleManager;
    }

    public void enableNotifications(boolean enable){
        if (mBleManager == null) {
            ILogger.e(TAG, "enableNotifications() - mBleManager NULL !");
        } else {
            mBleManager.enable_data_notifications(enable);
        }
    }
    public void readCharacteristic(String characteristicString){
        if (mBleManager == null) {
            ILogger.e(TAG, "readCharacteristic() - mBleManager NULL !");
        } else {
            mBleManager.read_characteristic(characteristicString);
        }
    }
    public void writeCharacteristic(byte[] data, String characteristicString){
        if (mBleManager == null) {
            ILogger.e(TAG, "writeCharacteristic() - mBleManager NULL !");
        } else {
            mBleManager.write_characteristic(data, characteristicString);
        }
    }

    @Override
    public void processDecryptedPacket(byte[] data) {
        ILogger.d(TAG, "Received MPiD Data");
        // A null packet is dropped. A non-null packet needs setMcppBleCallbacks to have been
        // called first, since the callback is used without a check.
        if (data == null) {
            return;
        }
        mMcppBLECallbacks.DidReceiveDataCallback(new ReadData(data));
        ILogger.d(TAG, "mMcppBLECallbacks.DidReceiveDataCallback();  is called ");
        ILogger.d(TAG, "Bytes Received from processDecryptedPacket = " + Arrays.toString(data) + "\n");
    }

    public void setMcppBleCallbacks(McppBleCallbacks mMcppBLECallbacks) {
        this.mMcppBLECallbacks = mMcppBLECallbacks;
    }

    @Override
    public void sendEncryptedPacket(byte[] data) {
        if (mBleManager == null) {
            ILogger.e(TAG, "mBleManager NULL !");
        } else {
            // The encrypted bytes from the service go out over UART unchanged.
            mBleManager.send_uart_data(data);
        }
    }
}
