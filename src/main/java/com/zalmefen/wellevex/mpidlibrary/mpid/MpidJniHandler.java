package com.zalmefen.wellevex.mpidlibrary.mpid;

import androidx.annotation.Keep;

import com.zalmefen.wellevex.utils.ILogger;
import com.zalmefen.wellevex.utils.ParserUtils;

/**
 * This is a global JNI communications handler for whichever instance of an MPID Service is Active.
 * Because there is no reverse lookup from the JNI library simply associating a JNI instance (int id)
 * to the MpidServiceDelegate object (in this case, {@link MpidService}), use a single new class
 * to allow callback functions from the Native C program.  That way, when these functions are called
 * we can direct them to the correct Service.
 * <br>
 * When the {@link MpidJniHandler#transmitEncryptedData(int, byte[])} function receives an instance id,
 * it may find the correct {@link com.zalmefen.wellevex.mpidlibrary.mpid.MpidServiceDelegate}
 *
 */
public class MpidJniHandler {

    private static final String TAG = "MpidJniHandler";

    /**
     * Callback from JNI on the other direction.
     * @param id the int id of the call and the corresponding Service Object
     * @param decrypted_data the Decrypted Data we will send to the Service for Processing
     */
    @Keep // disable obfuscate proguard rule
    public static void handleDecryptedData(int id, byte[] decrypted_data) {
        MpidServiceDelegate delegate = MpidService.getDelegate(id);
        if (delegate == null) {
            ILogger.e(TAG, "delegate NULL! Can not handleDecryptedData");
        } else {
            ILogger.d(TAG, String.format("handleDecryptedData (instance: %d), bytes (len %d)",id,decrypted_data.length));
            delegate.processDecryptedPacket(decrypted_data);
        }
    }

    /**
     * Callback from JNI. we will TX the encrypted data via the SERVICE.
     *
     * @param id the int id of the call and the corresponding Service Object
     * @param encrypted_data to be sent
     */
    @Keep // disable obfuscate proguard rule
    public static void transmitEncryptedData(int id, byte[] encrypted_data) {
        MpidServiceDelegate delegate = MpidService.getDelegate(id);
        if( delegate == null ){
            ILogger.e(TAG,"delegate NULL! Can not transmitEncryptedData");
        } else {
            ILogger.d(TAG, String.format("transmitEncryptedData (instance: %d), bytes (len %d): %s",id,encrypted_data.length,ParserUtils.parse(encrypted_data)));
            delegate.sendEncryptedPacket(encrypted_data);
        }
    }
}
