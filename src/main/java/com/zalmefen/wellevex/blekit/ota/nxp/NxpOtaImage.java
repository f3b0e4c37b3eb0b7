package com.zalmefen.wellevex.blekit.ota.nxp;

import com.zalmefen.wellevex.utils.ILogger;
import com.zalmefen.wellevex.utils.ParserUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * The {@link NxpOtaImage} is a class to modify NXP standard image to suitable structure for MPID Bluetooth LE device.
 */
public class NxpOtaImage {

    private static final String TAG = "NxpOtaImage";
    private byte mData[];
    private NxpOtaBlock mBlock;
    private int mChunkNumber;
    private float mProgress;

    /**
     * Create OTA image from string hex format.
     * @param sregRecord The string of SREC file in HEX format
     */
    public NxpOtaImage(String sregRecord) {
        mData = null;

        /**
         * Data header
         */
        String dataHeader = dataHeader(sregRecord.length()/2 + 64 + 38+ 6 + 2);

        /**
         * Subelement of SREC data
         */
        String subElementSreg = subElementOfSREC(sregRecord.length()/2);

        /**
         * Sector fake header
         */
        String sectorHeader = headerSectorFake();

        /**
         * CRC header fake
         */
        String crcHeader = headerCrcFake();

        StringBuilder binaryImageHexBuilder = new StringBuilder();
        binaryImageHexBuilder
                .append(dataHeader)
                .append(subElementSreg)
                .append(sregRecord)
                .append(sectorHeader);

        // Snapshot taken before the CRC header is appended, so the CRC covers the data header
        // through the sector header only.
        String binaryBodyHex = binaryImageHexBuilder.toString();

        binaryImageHexBuilder.append(crcHeader); // not calculate CRC in HEADER_CRC
        byte binaryBody[] = ParserUtils.hexStringToByteArray(binaryBodyHex);
        // If the body can't be parsed, no CRC bytes are appended.
        if (binaryBody != null) {
            // The seed is 0, and the result is written low byte first: 0x1234 becomes 34 12.
            byte crc[] = shortToByteArray(computeCRC(binaryBody, (short) 0));
            String crcHexString = ParserUtils.parse(crc);
            binaryImageHexBuilder.append(crcHexString);
        }

        // mData stays unset until this point, so getData and getStartCommand see null only if this
        // conversion yields null.
        mData = ParserUtils.hexStringToByteArray(binaryImageHexBuilder.toString());
    }

    /**
     * Builds a 58-byte header. totalSize is written last, little-endian, at byte offsets 54..57.
     */
    private String dataHeader (int totalSize) {
        String binaryDataHeader = "1EF11E";
        String hardwareId = "0B00";
        String hardwareVersion = "01";
        String identifer = "3A000000";
        String imageVersion = "FF";
        String cksSize = "0101";
        String algorithm = "00";
        String hashSize = "05";
        String lowestHardwareId = "0000";
        String highestHardwareId = "4111";
        String num_hardware = "1111";
        String imageType = "01";
        String manufacture = "46534C20424C45204F5441502044656D6F20496D6167652046696C65";
        String resv = "00000000";

        StringBuilder sb = new StringBuilder();
        sb.append(binaryDataHeader);
        sb.append(hardwareId);
        sb.append(hardwareVersion);
        sb.append(identifer);
        sb.append(imageVersion);
        sb.append(cksSize);
        sb.append(algorithm);
        sb.append(hashSize);
        sb.append(lowestHardwareId);
        sb.append(highestHardwareId);
        sb.append(num_hardware);
        sb.append(imageType);
        sb.append(manufacture);
        sb.append(resv);
        sb.append(ParserUtils.parse(intToLittleEndianByteArray(totalSize)));

        return sb.toString();
    }

    /**
     * Six bytes: a 2-byte field, then the body length as 4 little-endian bytes. This header is
     * part of the 64 counted in the total size.
     */
    private String subElementOfSREC (int bodySize) {
        String numberOfSubElementsInImage = "0000";

        StringBuilder sb = new StringBuilder();
        sb.append(numberOfSubElementsInImage);
        sb.append(ParserUtils.parse(intToLittleEndianByteArray(bodySize)));

        return sb.toString();
    }

    /**
     * Get OTA data in {@code byte[]} format.
     * @return array of {@link Byte} if successfully, otherwise, {@code null} returned.
     */
    public byte[] getData() {
        return mData;
    }

    /**
     * Get start command to place Bluetooth Smart Module in OTA mode.<br>
     * The start command format is as below;<br>
     * <listing type="bullet">
     * <li>Byte index 0: command (3)</li>
     * <li>Byte index 1 - 2: image id (2 bytes)</li>
     * <li>Byte index 3 - 10: image version (8 bytes)</li>
     * <li>Byte index 11 - 14: total image size (4 bytes)</li>
     * </listing>
     * @return Start command if successfully, otherwise, {@code null} returned.
     */
    public byte[] getStartCommand() {
        if (mData == null) return null;

        // Exactly 1 + 2 + 8 + 4 = 15 bytes, filled in order, so the buffer's backing array is the
        // full command.
        ByteBuffer byteBuffer = ByteBuffer.allocate(15);
        byteBuffer.put((byte) 3);
        byteBuffer.put(mData, 12, 2);
        byteBuffer.put(mData, 14, 8);
        // Offset 54 is where dataHeader wrote the little-endian total size.
        byteBuffer.put(mData, 54, 4);
        return byteBuffer.array();
    }

    /**
     * Set new {@link NxpOtaBlock}.
     * <p>
     *     Call this function when current {@link NxpOtaBlock} is completely uploaded to Bluetooth Smart Module.
     * </p>
     * @param block New block to be set for data transfer
     */
    public void setBlock(NxpOtaBlock block) {
        // A new block restarts chunk numbering at 0; offsets are then measured from the block's
        // startPosition.
        ILogger.d(TAG, "New transfer index, start position: " + block.startPosition + ", chunk size: " + block.chunkSize);
        mBlock = block;
        mChunkNumber = 0;
    }

    /**
     * Get current {@link NxpOtaBlock}
     * @return Current {@link NxpOtaBlock} if available, otherwise, {@code null} returned
     */
    public NxpOtaBlock getBlock() {
        return mBlock;
    }

    /**
     * Get chunk data.
     *<p>
     *     Next chunk is computed based in current block data set in {@link #setBlock(NxpOtaBlock)}.
     *     <listing type="bullet">
     *         <li>If next chunk is available in chunk size, return chunk</li>
     *         <li>If next chunk is less available in chunk size of block, return chunk which has the smallest in value of available-next-chunk-size and chunk size</li>
     *         <li>If next chunk is less than 1, return null</li>
     *     </listing>
     *</p>
     * @return Next chunk if next chunk is available, otherwise, null returned.
     */
    public byte[] getNextChunk() {
        if (mData == null) return null;
        if (mBlock == null) return null;
        // With startPosition 1024, chunk size 200 and chunk 3, the chunk covers 1624..1824. Both
        // ends are clamped to the block's end and the image length, so a chunk past either is
        // empty and returns null.
        int blockEnd = Math.min(mBlock.startPosition + mBlock.blockSize, mData.length);
        int startPosition = Math.min(mBlock.startPosition + mChunkNumber*mBlock.chunkSize,blockEnd);
        int endPosition = Math.min(startPosition + mBlock.chunkSize,blockEnd);
        int chunkLength = endPosition - startPosition;
        if (chunkLength <= 0) return null;
        // Packet layout: command byte 5, chunk number, then the chunk data.
        ByteBuffer nextChunkBuffer = ByteBuffer.allocate(1 + 1 + chunkLength);
        nextChunkBuffer.put((byte) 5);
        // Only the low 8 bits are sent, so chunk 256 goes out as 0.
        nextChunkBuffer.put((byte) mChunkNumber);
        nextChunkBuffer.put(mData, startPosition, chunkLength);
        byte[] nextChunk = nextChunkBuffer.array();
        // Progress is measured over the whole image, not the block: an end of 1824 in a 3648-byte
        // image gives 50.
        mProgress = endPosition*100.0f/mData.length;
        // Advances only when a chunk was actually returned.
        mChunkNumber++;
        return nextChunk;
    }

    /**
     * Get current progress
     * @return Float value represent for percentage of uploaded data comparing to total data
     */
    public float getProgress (){
        return mProgress;
    }

    private byte[] intToLittleEndianByteArray(final int i) {
        ByteBuffer b = ByteBuffer.allocate(4);
        b.order(ByteOrder.LITTLE_ENDIAN);
        b.putInt(i);
        return b.array();
    }

    /**
     * Low byte first, matching the little-endian fields of the image.
     */
    private byte[] shortToByteArray(short data) {
        return new byte[]{(byte) (data & 0xff), (byte) ((data >> 8) & 0xff)};
    }

    private static final short POLYNOMIAL = 0x1021;

    // CRC-16 (polynomial 0x1021), processed MSB first
    private short computeCRC(byte[] bytes, short seed) {
        short crc = seed;
        for (byte b : bytes) {
            for (int i = 0; i < 8; i++) {
                // The >> sign-extends negative bytes, but & 1 keeps only the wanted bit.
                boolean bit = ((b >> (7 - i) & 1) == 1);
                boolean c15 = ((crc >> 15 & 1) == 1);
                // The shift drops bit 15, which is why it is captured in c15 beforehand.
                crc <<= 1;
                if (c15 ^ bit) crc ^= POLYNOMIAL;
            }
        }
        crc &= 0xffff;
        return crc;
    }

    /**
     * A 6-byte header placed just before the CRC; it is excluded from the CRC and counted as the 6
     * in the total size.
     */
    private String headerCrcFake() {
        return "00F1" + "0200" + "0000";
    }

    /**
     * A 6-byte tag plus 32 bytes of 0xFF makes 38 bytes, matching the 38 in the total size.
     */
    private String headerSectorFake() {
        return "00F020000000" + "FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF";
    }
}
