/*
 * Plays the device and its manufacturer in tests: it makes a signed 136-byte token, derives the
 * session key from the phone's reply, and seals and opens packets with it. Calls go in order:
 * token, then acceptSession with the 68 bytes the phone sends, then encrypt or decrypt, which use
 * the key acceptSession stores. Each instance has its own random manufacturer key pair, device key
 * pair and salt, so a second instance acts as a wrong signer.
 */
package com.zalmefen.wellevex.mpidlibrary.mpid;

import com.zalmefen.wellevex.utils.ParserUtils;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for an MPID device (and its manufacturer), for tests: the device side of the design in
 * MpidService's header. P-256 keys, r||s signatures, session key = SHA-256(ECDH secret || device
 * salt || phone salt)[0..16), packets = 12-byte nonce || AES-GCM ciphertext || 16-byte tag.
 */
public class MpidTestDevice {
    /**
     * With the split the magic-token test checks, this reads day 123, year 4, location LA, AP
     * number 0123456789, revision R1 and item ITEM01.
     */
    static final String SERIAL = "1234LA0123456789R1ITEM01"; // day, year, location, AP#, revision, item#

    private final SecureRandom random = new SecureRandom();
    private final KeyPair manufacturer = newKeyPair();
    private final KeyPair device = newKeyPair();
    /**
     * Random per instance; token puts it at byte 132 and acceptSession hashes it before the
     * phone's salt.
     */
    private final byte[] salt = new byte[4];
    /**
     * Null until acceptSession runs; encrypt and decrypt both key their cipher with it.
     */
    private SecretKeySpec sessionKey;

    public MpidTestDevice() {
        random.nextBytes(salt);
    }

    public byte[] manufacturerPublicKey() {
        return xy((ECPublicKey) manufacturer.getPublic());
    }

    public byte[] token(int keyId) {
        byte[] t = new byte[136];
        t[0] = 1;
        System.arraycopy(SERIAL.getBytes(StandardCharsets.US_ASCII), 0, t, 1, 24);
        byte[] key = xy((ECPublicKey) device.getPublic());
        // Prefix 2 marks an even Y and 3 an odd one, read from Y's last byte key[63]; with X at 26
        // to 58 this is the compressed point, and bytes 58 to 65 stay zero.
        t[25] = (byte) (2 + (key[63] & 1));
        System.arraycopy(key, 0, t, 26, 32);
        // The key ID is stored big-endian in 3 bytes, so 9101 = 0x00238D gives 0x00, 0x23, 0x8D,
        // and bits above 24 are dropped.
        t[65] = (byte) (keyId >> 16); t[66] = (byte) (keyId >> 8); t[67] = (byte) keyId;
        System.arraycopy(run(() -> {
            // P1363 format gives fixed-width r||s, 64 bytes for P-256, which exactly fills bytes
            // 68 to 132.
            Signature s = Signature.getInstance("SHA256withECDSAinP1363Format");
            s.initSign(manufacturer.getPrivate());
            s.update(t, 0, 68);
            return s.sign();
        }), 0, t, 68, 64);
        System.arraycopy(salt, 0, t, 132, 4);
        return t;
    }

    /**
     * Bytes 0 to 32 are the phone key's X, 32 to 64 its Y, and 64 to 68 its salt.
     */
    public void acceptSession(byte[] publicKeyAndSalt) {
        sessionKey = run(() -> {
            ECPoint w = new ECPoint(new BigInteger(1, Arrays.copyOfRange(publicKeyAndSalt, 0, 32)),
                new BigInteger(1, Arrays.copyOfRange(publicKeyAndSalt, 32, 64)));
            KeyAgreement ka = KeyAgreement.getInstance("ECDH");
            ka.init(device.getPrivate());
            ka.doPhase(KeyFactory.getInstance("EC").generatePublic(
                    new ECPublicKeySpec(w, ((ECPublicKey) device.getPublic()).getParams())), true);
            MessageDigest sha = MessageDigest.getInstance("SHA-256");
            sha.update(ka.generateSecret());
            sha.update(salt);
            // Swapping the two salts would give a different key from the same shared secret.
            sha.update(publicKeyAndSalt, 64, 4);
            // Only the first 16 of the 32 digest bytes are kept, giving an AES-128 key.
            return new SecretKeySpec(sha.digest(), 0, 16, "AES");
        });
    }

    public byte[] encrypt(byte[] plain) {
        byte[] nonce = new byte[12];
        // Each packet gets a fresh random nonce, because reusing a nonce under the same GCM key
        // breaks its secrecy.
        random.nextBytes(nonce);
        byte[] body = run(() -> {
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            c.init(Cipher.ENCRYPT_MODE, sessionKey, new GCMParameterSpec(128, nonce));
            // doFinal returns the ciphertext followed by the 16-byte tag, so body is plain.length
            // + 16 bytes.
            return c.doFinal(plain);
        });
        byte[] packet = Arrays.copyOf(nonce, 12 + body.length);
        System.arraycopy(body, 0, packet, 12, body.length);
        return packet;
    }

    /** @throws IllegalStateException for a packet that does not decrypt */
    public byte[] decrypt(byte[] packet) {
        return run(() -> {
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            // The nonce comes back from the packet's first 12 bytes; a tag mismatch throws inside
            // run and so surfaces as IllegalStateException.
            c.init(Cipher.DECRYPT_MODE, sessionKey, new GCMParameterSpec(128, Arrays.copyOf(packet, 12)));
            return c.doFinal(packet, 12, packet.length - 12);
        });
    }

    private static KeyPair newKeyPair() {
        return run(() -> {
            KeyPairGenerator g = KeyPairGenerator.getInstance("EC");
            // secp256r1 is P-256, whose coordinates fit 32 bytes each.
            g.initialize(new ECGenParameterSpec("secp256r1"));
            return g.generateKeyPair();
        });
    }

    private interface Step<T> { T get() throws Exception; }

    /**
     * Wraps every checked exception in IllegalStateException, so lambdas and the key-pair field
     * initializers can call checked crypto APIs.
     */
    private static <T> T run(Step<T> step) {
        try {
            return step.get();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Packs the public point as 64 bytes, X at 0 to 32 and Y at 32 to 64, the same layout
     * acceptSession reads back.
     */
    private static byte[] xy(ECPublicKey key) {
        byte[] out = new byte[64];
        System.arraycopy(ParserUtils.unsignedBytes(key.getW().getAffineX(), 32), 0, out, 0, 32);
        System.arraycopy(ParserUtils.unsignedBytes(key.getW().getAffineY(), 32), 0, out, 32, 32);
        return out;
    }
}
