/*
 * Receives NFC on/off changes and scan events, with URL and signature records reported between
 * scan begin and end.
 */
package com.pelvitra.nfcandroidplugin;

public interface NFCAndroidCallback {
    public void onNFCStateChanged();
    public void onScanBegin();
    public void onScanEnd();

    public void onScanURL(byte[] payload, int id, int tnf);
    public void onScanSignature(byte[] payload, int id, int tnf);
}
