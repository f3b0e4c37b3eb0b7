package com.zalmefen.wellevex.mpidlibrary.mpid;

import com.zalmefen.wellevex.utils.ILogger;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

/**
 * Generic Class for holding the Manufacturer Identity Token information.
 * This will be used to initialize a Manufacturer Identity Object
 */
public class MpidToken {
    private static final String TAG = "MpidToken";

    public static final int MFG_TOKEN_LEN = 132;
    public static final int MAGIC_DEVICE_MFG_TOKEN_LEN = 178;
    public static final int MAGIC_DEVICE_CONFIG_TABLE = 46;
    public static final int PROTOCOL_ID_1 = 1;             //  Generic v1 keys
    public static final int PROTOCOL_ID_10 = 10;           //  Magic Bullet Devices
    public static final int SIGNATURE_LEN = 64;            //  ALL Keys
    public static final int CONFIG_TABLE_ID_1 = 1;         //  Magic Bullet with Outdated Token Format
    public static final int CONFIG_TABLE_ID_2 = 2;         //  Magic Bullet with new Token Format
    public static final int SALT_LEN = 4;                  //  ALL Keys
    public static final int BASIC_TOKEN_LEN = 68;   //  (ALL Keys) LEN_PROTOCOL_VERSION + LEN_SERIAL_NUMBER + LEN_PUBLIC_KEY + LEN_BIRTH_TIME + LEN_MACHINE_NUMBER + LEN_KEY_ID

    private byte[] mRawToken;
    public byte[] mSerial;
    public byte[] mMachineBytes;
    public int mMachineNumber;

    public byte[] mBirthTime;
    public byte[] mPublicKeyCompressed;
    public byte[] mSignature;
    private int mKeyID;      //Identifies Key to Generate Signature
    public byte[] mSalt;

    private int mProtocolVersion;    // Identifies the Header and the LEN of the Serial Number
    //****************************************
    // ONLY Magic Devices ***********
    private boolean mIsMagiceDeviceToken = false;
    public byte[] mMagicDeviceConfigTable;
    public int mConfigTableID;
    // Serial Number fields, deconstructed
    public String mDay;
    public String mYear;
    public String mLocation;
    public String mAPNumber;
    public String mRevision;
    public String mItemNumber;
    //
    //****************************************

    private boolean mTestFlag = false;           //  Indicate if token in in Test/Retail device


    /**
     * Token Constructor
     *
     * @param mfg_token Byte Array of Manufacturer Token
     * @param TestFlag  Flag to Indicate Retail or Test Device
     */
    public MpidToken(byte[] mfg_token, boolean TestFlag) {
        //Set the RawToken Here
        mRawToken = mfg_token;


        //Set the Test Flag
        mTestFlag = TestFlag;

        //  Initialize decomposed MPID Token components
        mProtocolVersion = mRawToken[0];

        //  Distinguish data based on Protocol Version (Header Constant)
        switch( mProtocolVersion ) {
            case PROTOCOL_ID_1:
                if(mfg_token.length == MFG_TOKEN_LEN + SALT_LEN) {
                    initFromTokenGenerationOne(mfg_token);
                } else {
                    ILogger.d(TAG,"This token is assumed to be Magic Bullet with an outdated Token format.");
                    initFromTokenMagicToken(mfg_token);
                }
                break;
            case PROTOCOL_ID_10:
                initFromTokenMagicToken(mfg_token);
                break;
            default:
                break;
        }

    }

    /**
     * Overloaded Constructor with the Flag Defaulted to False
     *
     * @param mfg_token Byte Array of Manufacturer Token
     */
    public MpidToken(byte[] mfg_token) {
        this(mfg_token, false);
    }

    private void initFromTokenMagicToken(byte[] mfg_token) {
        //Indicate this is a  Magic Device Token
        mIsMagiceDeviceToken = true;

        mProtocolVersion = mRawToken[0];
        mSerial = Arrays.copyOfRange(mfg_token, 1, 25);                                                        // Bytes 1-24 (inclusive)
        mPublicKeyCompressed = Arrays.copyOfRange(mfg_token, 25, 58);                                          // Bytes 25-57 (inclusive)
        mBirthTime = Arrays.copyOfRange(mfg_token, 58, 63);                                                    // Bytes 58-62 (inclusive)
        mMachineBytes = Arrays.copyOfRange(mfg_token, 63, 65);                                                 // Bytes 63-64 (inclusive)

        // Big endian machine number
        mMachineNumber = (0xff & mMachineBytes[0]) << 8;
        mMachineNumber |= (0xff & mMachineBytes[1]);

        mKeyID = convertBytesToInt(Arrays.copyOfRange(mfg_token, 65, 68));                                     // Bytes 65-67 (inclusive)

        int index = BASIC_TOKEN_LEN;

        // v10 tokens carry a 2-byte Config Table ID after the basic token
        if (mProtocolVersion == PROTOCOL_ID_10) {
            mConfigTableID = convertBytesToInt(Arrays.copyOfRange(mfg_token, index, index + 2));
            index = index + 2;
        }

        //   Calculate THE MAGIC TABLE LEN depending on the Number of Bytes in the Dynamic Magic DEVICE Table
        int configTableSize = Math.max(0, mfg_token.length - SIGNATURE_LEN - SALT_LEN - index);

        ILogger.i(TAG, String.format("size 1: %d, size 2: %d", configTableSize, configTableSize));

        mMagicDeviceConfigTable = Arrays.copyOfRange(mfg_token, index, index + configTableSize);

        index = index + configTableSize;
        mSignature = Arrays.copyOfRange(mfg_token, index, index + SIGNATURE_LEN);

        //Deconstruct the Serial Number.
        try {
            decomposeSerial(mSerial);
        } catch (UnsupportedEncodingException e) {
            ILogger.d(TAG, "Exception decomposing Signature: " + e.getMessage());
        }

        index = index + SIGNATURE_LEN;
        mSalt = Arrays.copyOfRange(mfg_token, index, index + SALT_LEN);
    }

    private void initFromTokenGenerationOne(byte[] mfg_token) {
        mProtocolVersion = mRawToken[0];
        mSerial = Arrays.copyOfRange(mfg_token, 1, 25);                                                        // Bytes 1-24 (inclusive)
        mPublicKeyCompressed = Arrays.copyOfRange(mfg_token, 25, 58);                                          // Bytes 25-57 (inclusive)
        mBirthTime = Arrays.copyOfRange(mfg_token, 58, 63);                                                    // Bytes 58-62 (inclusive)
        mMachineBytes = Arrays.copyOfRange(mfg_token, 63, 65);                                                 // Bytes 63-64 (inclusive)

        // Big endian machine number
        mMachineNumber = (0xff & mMachineBytes[0]) << 8;
        mMachineNumber |= (0xff & mMachineBytes[1]);

        mKeyID = convertBytesToInt(Arrays.copyOfRange(mfg_token, 65, 68));                                     // Bytes 65-67 (inclusive)
        mSignature = Arrays.copyOfRange(mfg_token, BASIC_TOKEN_LEN, BASIC_TOKEN_LEN + SIGNATURE_LEN);         // Bytes 68-131 (inclusive)
        try {
            decomposeSerial(mSerial);
        } catch (UnsupportedEncodingException e) {
            ILogger.d(TAG, "Exception decomposing Signature: " + e.getMessage());
        }
        mSalt = Arrays.copyOfRange(mfg_token, BASIC_TOKEN_LEN + SIGNATURE_LEN, BASIC_TOKEN_LEN + SIGNATURE_LEN + SALT_LEN);             // Bytes 132-135 (inclusive)
    }

    /**
     * Splits the Serial Number into its components.
     */
    private void decomposeSerial(byte[] serial) throws UnsupportedEncodingException {

        //DECODES each component to UTF-8 STRING
        mDay = new String(Arrays.copyOfRange(serial, 0, 3), "UTF-8");
        mYear = new String(Arrays.copyOfRange(serial, 3, 4), "UTF-8");
        mLocation = new String(Arrays.copyOfRange(serial, 4, 6), "UTF-8");
        mAPNumber = new String(Arrays.copyOfRange(serial, 6, 16), "UTF-8");
        mRevision = new String(Arrays.copyOfRange(serial, 16, 18), "UTF-8");
        mItemNumber = new String(Arrays.copyOfRange(serial, 18, 24), "UTF-8");
    }

    /**
     * Convert a big endian Byte Array of at most 4 Bytes into an int.
     *
     * @param b Byte Array of length 4 or less, big endian encoding
     * @return value converted from the bytes, or 0 if the array is longer than 4 bytes
     */
    public static final int convertBytesToInt(final byte[] b) {
        if (b.length > 4) return (0);

        int res = 0;

        for (int i = 0; i < b.length; i++) {
            res |= b[i] & 0xFF;
            if (i == b.length - 1) break;
            res <<= 8;
        }

        return (res);
    }

    public String toString() {
        if (mIsMagiceDeviceToken) {
            return String.format("MpidToken - Protocol Version: %d, Key-ID: %d, Machine: %d, AP#: %s, Item#: %s, Config Table ID(%d) Length: %d"
                    , mProtocolVersion, mKeyID, mMachineNumber, mAPNumber, mItemNumber, mConfigTableID, mMagicDeviceConfigTable.length);
        } else {
            return String.format("MpidToken - Protocol Version: %d, Key-ID: %d, Machine: %d, AP#: %s, Item#: %s"
                    , mProtocolVersion, mKeyID, mMachineNumber, mAPNumber, mItemNumber);
        }


    }

    public int getKeyID() {
        return mKeyID;
    }

    public int getProtocolVersion() {
        return mProtocolVersion;
    }

    /**
     * Get Raw Token Byte Array
     *
     * @return mfg_token
     */
    public byte[] getToken() {
        return mRawToken;
    }

    public boolean isCorrectLength() {
        boolean result = false;
        if (mIsMagiceDeviceToken) {
            switch (mProtocolVersion) {
                case PROTOCOL_ID_1:
                    if (mRawToken.length >= MAGIC_DEVICE_MFG_TOKEN_LEN + SALT_LEN)
                        result = true;
                    break;
                case PROTOCOL_ID_10:
                    switch (mConfigTableID) {
                        case CONFIG_TABLE_ID_1:
                            if (mRawToken.length >= MAGIC_DEVICE_MFG_TOKEN_LEN + SALT_LEN)
                                result = true;
                            break;
                        case CONFIG_TABLE_ID_2:
                            result = true;
                            break;
                        default:
                            break;
                    }
                default:
                    break;

            }

        } else {
            if (mRawToken.length == MFG_TOKEN_LEN + SALT_LEN)
                return true;
        }
        return result;
    }
}
