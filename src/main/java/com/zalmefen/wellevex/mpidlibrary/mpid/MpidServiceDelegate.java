package com.zalmefen.wellevex.mpidlibrary.mpid;

/**
 * Receives what an {@link MpidService} decrypts and encrypts (through {@link MpidJniHandler}).
 */
public interface MpidServiceDelegate {
    void processDecryptedPacket(byte[] byteValue);

    void sendEncryptedPacket(byte[] byteValue);
}
