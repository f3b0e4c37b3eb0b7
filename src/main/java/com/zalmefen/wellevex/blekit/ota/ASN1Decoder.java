package com.zalmefen.wellevex.blekit.ota;

import android.util.Base64;

import com.zalmefen.wellevex.utils.ILogger;
import com.zalmefen.wellevex.utils.ParserUtils;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.interfaces.ECPublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

/**
 * Turns ASN.1 encoded P-256 keys and signatures into the raw forms MpidService.verifySignature
 * takes: 64-byte X||Y public keys and 64-byte r||s signatures.
 */
public class ASN1Decoder {

    private static final String TAG = "ASN1Decoder";

    // P-256 coordinates and signature halves are 32 bytes each.
    private static final int COORDINATE_SIZE = 32;

    /**
     * Takes an X.509 EC public key, PEM or bare base64, and returns X||Y, or null if it can't be
     * read.
     */
    public static byte[] createPublicKey(String publicKey) {
        try {
            String base64 = publicKey.replaceAll("-----[^-]*-----", "").replaceAll("\\s", "");
            ECPublicKey key = (ECPublicKey) KeyFactory.getInstance("EC")
                    .generatePublic(new X509EncodedKeySpec(Base64.decode(base64, Base64.DEFAULT)));
            return concat(key.getW().getAffineX(), key.getW().getAffineY());
        } catch (Exception e) {
            ILogger.e(TAG, "createPublicKey: " + e.getMessage());
            return null;
        }
    }

    /**
     * Takes a DER ECDSA signature, SEQUENCE { INTEGER r, INTEGER s }, and returns r||s, or null
     * if it can't be read.
     */
    public static byte[] createSignatureBytes(byte[] signature) {
        try {
            // Skip the SEQUENCE tag and its length, which takes one byte, or 1 + n in long form.
            int index = 1;
            index += ((signature[index] & 0x80) != 0) ? 1 + (signature[index] & 0x7F) : 1;

            BigInteger[] values = new BigInteger[2];
            for (int i = 0; i < values.length; i++) {
                if (signature[index] != 0x02) { return null; }
                int length = signature[index + 1];
                values[i] = new BigInteger(1, Arrays.copyOfRange(signature, index + 2, index + 2 + length));
                index += 2 + length;
            }
            return concat(values[0], values[1]);
        } catch (Exception e) {
            ILogger.e(TAG, "createSignatureBytes: " + e.getMessage());
            return null;
        }
    }

    // Each value as 32 unsigned big-endian bytes.
    private static byte[] concat(BigInteger first, BigInteger second) {
        byte[] result = new byte[2 * COORDINATE_SIZE];
        System.arraycopy(ParserUtils.unsignedBytes(first, COORDINATE_SIZE), 0, result, 0, COORDINATE_SIZE);
        System.arraycopy(ParserUtils.unsignedBytes(second, COORDINATE_SIZE), 0, result, COORDINATE_SIZE, COORDINATE_SIZE);
        return result;
    }
}
