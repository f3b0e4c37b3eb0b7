package com.zalmefen.wellevex.blekit.ota.nxp;

import androidx.annotation.NonNull;

import com.zalmefen.wellevex.utils.ParserUtils;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * The {@link NxpOtaBlock} is a class to store block parameters when the OTA transfer changes to another block
 */
public class NxpOtaBlock {

    /**
     * Tag for log output; no method in this class uses it.
     */
    private static final String TAG = "NxpOtaBlock";

    byte imageId[];     // Image ID (2 bytes)
    int startPosition;  // Location in device's flash where image should be stored
    int blockSize;      // Number of bytes in this start block
    int chunkSize;      // The size of the chunk of data expected from the OTA Host (PC) in the Image Chunk
    byte tranferMethod; // OTA Transfer Method  0 = ATT MTU size blocks; 1 = L2CAP COC;
    short L2capChannelOrPsm;// Only if OTA Transfer Method is nonzero, L2CAP COC PSM value;

    /**
     * Start block data
     * Byte Offset Item Size
     * 0 Type 1 Byte
     * 1 Image ID 2 Bytes
     * 3 Block location (little endian) 4 Bytes
     * 7 Block size (little endian) 4 Bytes
     * 11 Chunk size (little endian) 2 Bytes
     * 13 Transfer method 1 Byte
     * 14 L2CAP channel or PSM (big endian) 2 Bytes
     */

    public NxpOtaBlock(byte[] in) {
        // Byte 0 is the message type and is skipped. Reading in[13] needs at least 14 bytes;
        // copyOfRange zero-fills any bytes past the end of the array.
        imageId = Arrays.copyOfRange(in, 1, 3);
        // Little-endian: the bytes 00 10 00 00 give 0x1000 = 4096.
        startPosition = 	(in[3] & 0xff) << 0 | (in[4] & 0xff) << 8
                | (in[5] & 0xff) << 16 | (in[6] & 0xff) << 24 ;
        blockSize = (in[7] & 0xff) << 0 | (in[8] & 0xff) << 8
                | (in[9] & 0xff) << 16 | (in[10] & 0xff) << 24;
        // Masking each byte keeps the value unsigned (0..65535): the bytes F4 01 give 500.
        chunkSize = (in[11] & 0xff) << 0 | (in[12] & 0xff) << 8;
        tranferMethod = in[13];

        L2capChannelOrPsm = ByteBuffer.wrap(Arrays.copyOfRange(in, 14, 16)).getShort(); // 0 unless tranfer L2Cap is used
    }

    @Override
    @NonNull
    public String toString() {
        return "imageId: " + ParserUtils.parse(imageId) + "\n" +
                "startPosition: " + startPosition + "\n" +
                "blockSize: " + blockSize + "\n" +
                "chunkSize: " + chunkSize + "\n" +
                "tranferMethod: " + tranferMethod + "\n" +
                "L2capChannelOrPsm: " + L2capChannelOrPsm;
    }
}
