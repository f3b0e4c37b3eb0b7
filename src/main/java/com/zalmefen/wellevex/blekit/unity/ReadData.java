package com.zalmefen.wellevex.blekit.unity;

/**
 * Bytes handed to the C# side, which reads them with getData(); null when there are none.
 */
public class ReadData {
    private final byte[] mData;

    public ReadData(byte[] data) {
        mData = data;
    }

    public byte[] getData() {
        return mData;
    }
}
