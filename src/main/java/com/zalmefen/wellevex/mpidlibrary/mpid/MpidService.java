package com.zalmefen.wellevex.mpidlibrary.mpid;

import com.zalmefen.wellevex.utils.ILogger;
import com.zalmefen.wellevex.utils.ParserUtils;

import java.lang.ref.WeakReference;
import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECFieldFp;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * MPID service: checks a device's manufacturer token, sets up the session key with the device and
 * encrypts / decrypts packets. Encrypted packets go out through
 * {@link MpidJniHandler#transmitEncryptedData(int, byte[])}, decrypted ones through
 * {@link MpidJniHandler#handleDecryptedData(int, byte[])}, both with this service's instance id.
 * <p>
 * Design (the device side does the mirror image):
 * <ul>
 * <li>Curve P-256. A public key is 64 bytes X||Y; a signature is 64 bytes r||s, ECDSA with SHA-256.</li>
 * <li>The token is signed by the manufacturer key over all its bytes before the signature
 * (signature and 4-byte salt are its last 68 bytes). The device key is the token's 33-byte
 * compressed point.</li>
 * <li>{@link #mpidEncrypt}: a valid signature gives a new key pair and a 4-byte random salt for this
 * side; session key = first 16 bytes of SHA-256(ECDH secret || token salt || this side's salt).</li>
 * <li>{@link #mpidGetPublicKeyAndSalt}: this side's public key X||Y, then its salt (68 bytes).</li>
 * <li>Packets: AES-128-GCM, a packet is a 12-byte random nonce, the ciphertext, the 16-byte tag.</li>
 * </ul>
 */
public class MpidService {
    private static final String TAG = "MpidService";
    private static final int NONCE_LEN = 12;
    private static final int TAG_BITS = 128;

    private static final AtomicInteger sNextId = new AtomicInteger();
    private static final Map<Integer, WeakReference<MpidService>> sServices = new ConcurrentHashMap<>();

    private static final SecureRandom sRandom = new SecureRandom();

    private final int mId;
    private MpidServiceDelegate mDelegate;
    private KeyPair mKeyPair;
    private byte[] mSalt;
    private SecretKeySpec mSessionKey;

    public MpidService() {
        mId = sNextId.incrementAndGet();
        sServices.put(mId, new WeakReference<>(this));
    }

    public void setDelegate(MpidServiceDelegate delegate) {
        mDelegate = delegate;
    }

    /**
     * @param id instance id of a service
     * @return that service's delegate, or null
     */
    public static MpidServiceDelegate getDelegate(int id) {
        WeakReference<MpidService> ref = sServices.get(id);
        MpidService service = ref == null ? null : ref.get();
        return service == null ? null : service.mDelegate;
    }

    /**
     * Checks the token's signature with the manufacturer public key and sets up the session key.
     */
    public MpidStatus mpidEncrypt(MpidToken token, byte[] manufacturerPublicKey) {
        mSessionKey = null;
        byte[] raw = token.getToken();
        byte[] signed = Arrays.copyOfRange(raw, 0, Math.max(0, raw.length - MpidToken.SIGNATURE_LEN - MpidToken.SALT_LEN));
        if (!verifySignature(signed, token.mSignature, manufacturerPublicKey)) {
            ILogger.e(TAG, "Token signature is not valid");
            return MpidStatus.MPID_E_INVALID_SIGNATURE;
        }
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
            generator.initialize(new ECGenParameterSpec("secp256r1"));
            KeyPair keyPair = generator.generateKeyPair();
            byte[] salt = new byte[MpidToken.SALT_LEN];
            sRandom.nextBytes(salt);

            KeyAgreement agreement = KeyAgreement.getInstance("ECDH");
            agreement.init(keyPair.getPrivate());
            agreement.doPhase(decompress(token.mPublicKeyCompressed), true);
            MessageDigest sha = MessageDigest.getInstance("SHA-256");
            sha.update(agreement.generateSecret());
            sha.update(token.mSalt);
            sha.update(salt);
            mSessionKey = new SecretKeySpec(Arrays.copyOf(sha.digest(), 16), "AES");
            mKeyPair = keyPair;
            mSalt = salt;
            return MpidStatus.MPID_OKAY;
        } catch (Exception e) {
            ILogger.e(TAG, "Session setup failed: " + e);
            return MpidStatus.MPID_E_UNKNOWN;
        }
    }

    /**
     * @return this side's public key X||Y followed by its salt, or null before a session
     */
    public byte[] mpidGetPublicKeyAndSalt() {
        if (mSessionKey == null) return null;
        ECPoint w = ((ECPublicKey) mKeyPair.getPublic()).getW();
        byte[] out = new byte[64 + MpidToken.SALT_LEN];
        System.arraycopy(ParserUtils.unsignedBytes(w.getAffineX(), 32), 0, out, 0, 32);
        System.arraycopy(ParserUtils.unsignedBytes(w.getAffineY(), 32), 0, out, 32, 32);
        System.arraycopy(mSalt, 0, out, 64, MpidToken.SALT_LEN);
        return out;
    }

    /**
     * Encrypts the packet and hands it to the delegate's sendEncryptedPacket.
     */
    public MpidStatus mpidEncryptData(byte[] data) {
        if (mSessionKey == null) return MpidStatus.MPID_E_NO_SESSION;
        try {
            byte[] nonce = new byte[NONCE_LEN];
            sRandom.nextBytes(nonce);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, mSessionKey, new GCMParameterSpec(TAG_BITS, nonce));
            byte[] sealed = cipher.doFinal(data);  // ciphertext || tag
            byte[] packet = new byte[NONCE_LEN + sealed.length];
            System.arraycopy(nonce, 0, packet, 0, NONCE_LEN);
            System.arraycopy(sealed, 0, packet, NONCE_LEN, sealed.length);
            MpidJniHandler.transmitEncryptedData(mId, packet);
            return MpidStatus.MPID_OKAY;
        } catch (Exception e) {
            ILogger.e(TAG, "Encryption failed: " + e);
            return MpidStatus.MPID_E_UNKNOWN;
        }
    }

    /**
     * Decrypts the packet and hands the plain bytes to the delegate's processDecryptedPacket.
     */
    public MpidStatus mpidDecryptData(byte[] packet) {
        if (mSessionKey == null) return MpidStatus.MPID_E_NO_SESSION;
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, mSessionKey, new GCMParameterSpec(TAG_BITS, packet, 0, NONCE_LEN));
            byte[] plain = cipher.doFinal(packet, NONCE_LEN, packet.length - NONCE_LEN);
            MpidJniHandler.handleDecryptedData(mId, plain);
            return MpidStatus.MPID_OKAY;
        } catch (Exception e) {
            ILogger.e(TAG, "Decryption failed: " + e);
            return MpidStatus.MPID_E_UNKNOWN;
        }
    }

    /**
     * ECDSA P-256 with SHA-256.
     *
     * @param signature r||s, 64 bytes
     * @param publicKey X||Y, 64 bytes
     */
    public boolean verifySignature(byte[] message, byte[] signature, byte[] publicKey) {
        try {
            BigInteger x = new BigInteger(1, Arrays.copyOfRange(publicKey, 0, 32));
            BigInteger y = new BigInteger(1, Arrays.copyOfRange(publicKey, 32, 64));
            Signature verifier = Signature.getInstance("SHA256withECDSAinP1363Format");
            verifier.initVerify(publicKey(x, y));
            verifier.update(message);
            return signature.length == 64 && verifier.verify(signature);
        } catch (Exception e) {
            ILogger.e(TAG, "Signature check failed: " + e);
            return false;
        }
    }

    private static ECParameterSpec p256() throws Exception {
        AlgorithmParameters parameters = AlgorithmParameters.getInstance("EC");
        parameters.init(new ECGenParameterSpec("secp256r1"));
        return parameters.getParameterSpec(ECParameterSpec.class);
    }

    private static PublicKey publicKey(BigInteger x, BigInteger y) throws Exception {
        return KeyFactory.getInstance("EC").generatePublic(new ECPublicKeySpec(new ECPoint(x, y), p256()));
    }

    /** 33-byte compressed point (02/03 || X) to a key: y = sqrt(x^3 - 3x + b) mod p, p = 3 mod 4. */
    private static PublicKey decompress(byte[] point) throws Exception {
        if (point.length != 33 || (point[0] != 2 && point[0] != 3)) throw new IllegalArgumentException("not a compressed point");
        ECParameterSpec spec = p256();
        BigInteger p = ((ECFieldFp) spec.getCurve().getField()).getP();
        BigInteger x = new BigInteger(1, Arrays.copyOfRange(point, 1, 33));
        BigInteger rhs = x.pow(3).add(spec.getCurve().getA().multiply(x)).add(spec.getCurve().getB()).mod(p);
        BigInteger y = rhs.modPow(p.add(BigInteger.ONE).shiftRight(2), p);
        if (!y.multiply(y).mod(p).equals(rhs)) throw new IllegalArgumentException("point not on curve");
        if (y.testBit(0) != (point[0] == 3)) y = p.subtract(y);
        return publicKey(x, y);
    }
}
