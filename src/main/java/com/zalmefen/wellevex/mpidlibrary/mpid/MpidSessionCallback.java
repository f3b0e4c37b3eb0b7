package com.zalmefen.wellevex.mpidlibrary.mpid;

/**
 * Session Callbacks so the Engine can follow an {@link MpidSession}.
 */
public interface MpidSessionCallback {
    void sessionError(MpidStatus mpidStatus);

    void sendPublicKey(byte[] pKey);

    void processDecryptedPacket(byte[] decryptedPacket);

    void sendEncryptedPacket(byte[] encryptedPacket);
}
