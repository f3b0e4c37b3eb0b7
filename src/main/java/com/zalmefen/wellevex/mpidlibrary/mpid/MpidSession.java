package com.zalmefen.wellevex.mpidlibrary.mpid;

import android.util.Log;

/**
 * Class Model for Identity Sessions with Device.
 * Handled the Encryption and Decryption of input and output data packets through native code.
 * Interface for Engine to interact with to Begin a MPID Session.
 * Session Callbacks so the Engine to determine Status of Session.
 */

public class MpidSession {
    private static final String TAG = "MpidSession";
    private MpidService mService;
    private MpidToken mMfgToken;
    private MpidStatus mStatus;
    private MpidSessionCallback mCallback;


    public MpidSession(){
        mService = new MpidService();
        //The service emits data to its delegate. The Delegate in this case is an anonymous class implementing
        //MpidServiceDelegate to pass data up to the session.
        mService.setDelegate(mMpidServiceDelegate);
        mStatus = MpidStatus.MPID_E_UNKNOWN;
    }

    public MpidStatus getStatus() {
        return mStatus;
    }

    public MpidService getService(){
        return mService;
    }
    public MpidToken getMpidToken(){ return mMfgToken;}

    public void setCallback(MpidSessionCallback aCallback){
        mCallback = aCallback;
    }

    public void startSession(byte[] mfg_token){
        if(mfg_token == null) return;
        if (mfg_token.length <= 0) return;

        Log.i(TAG,"Starting mpid session");
        mMfgToken = new MpidToken(mfg_token);
        Log.d(TAG,mMfgToken.toString());

        int keyId = mMfgToken.getKeyID();
        byte[] pubKey = ManufacturingKey.GetPublicKey(keyId);

        if( pubKey == null) {
            Log.e(TAG,String.format("Public Key for KID=%d not found", keyId));
            mStatus = MpidStatus.MPID_E_UNKNOWN;
            if (mCallback != null) mCallback.sessionError(mStatus);
            return;
        }
        // Set up encryption with the token and the manufacturer public key.
        mStatus = mService.mpidEncrypt(mMfgToken, pubKey);
        Log.i(TAG,"Encrypt Setup Result: " + mStatus.name());

        if( mStatus != MpidStatus.MPID_OKAY ) {
            if (mCallback != null) mCallback.sessionError(mStatus);
            return;
        }

        //Get the public Key with salt.
        byte[] identity_pubkey_with_salt = mService.mpidGetPublicKeyAndSalt();
        //Send the Callback the Identity Public Key with the salt.
        if (mCallback != null) mCallback.sendPublicKey(identity_pubkey_with_salt);
    }

    public MpidStatus encryptPacket(byte[] packet){return mService.mpidEncryptData(packet);}

    public void decryptPacket(byte[] packet){mService.mpidDecryptData(packet);}

    private MpidServiceDelegate mMpidServiceDelegate = new MpidServiceDelegate() {
        @Override
        public void processDecryptedPacket(byte[] byteValue) {
            if(mCallback != null) mCallback.processDecryptedPacket(byteValue);
        }
        @Override
        public void sendEncryptedPacket(byte[] byteValue){
            if(mCallback != null) mCallback.sendEncryptedPacket(byteValue);
        }
    };
}
