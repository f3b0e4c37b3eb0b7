/*
 * Every method takes only ints, floats, strings or ReadData, and only the discovery callback names
 * a device, by its address. Byte arrays arrive wrapped in ReadData, whose data may be null.
 */
package com.zalmefen.wellevex.blekit.unity;

/**
 * The callbacks UnityBridge makes; the C# side implements this and passes it to UnityBridge.
 */
public interface UnityBridgeCallback {
    void DidBLEManagerStateChangeCallback(int state);
    void DidDiscoverPeripheralCallback(String address, String name, int rssi, String serviceUuids, ReadData manufacturerData);
    void DidConnectToPeripheralCallback();
    void DidDisconnectFromPeripheralCallback();
    void DidDiscoverCharacteristicCallback(String uuid);
    void DidReadValueFromCharacteristicCallback(String uuid, ReadData value);
    void DidReceiveRssiCallback(int rssi);
    void DidSetMPIDSessionCallback();
    void DidConnectToNonMpidPeripheralCallback();
    void DidReceiveDataCallback(ReadData data);
    void OTAUpdateProgressCallback(float progress);
    void OTAUpdateDidSucceedCallback();
    void DidReceiveErrorCallback(int error);
}
