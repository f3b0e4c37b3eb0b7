/*
 * Checks MpidSession, MpidToken and MpidService against MpidTestDevice, which plays the device and
 * its manufacturer. A session test registers the manufacturer's public key under a key ID with
 * ManufacturingKey and starts a session from the device's token. It then passes the phone key and
 * salt that the recording engine received back to the device, and exchanges packets in both
 * directions. The failure tests check that the engine gets an error and no key or packet.
 */
package com.zalmefen.wellevex.mpidlibrary.mpid;

import static org.junit.Assert.*;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MpidSessionTest {

    /** Records what the session hands to its engine. */
    static class Engine implements MpidSessionCallback {
        final List<Object> errors = new ArrayList<>(), keys = new ArrayList<>(), plain = new ArrayList<>(), sent = new ArrayList<>();
        public void sessionError(MpidStatus s) { errors.add(s); }
        public void sendPublicKey(byte[] k) { keys.add(k); }
        public void processDecryptedPacket(byte[] p) { plain.add(p); }
        public void sendEncryptedPacket(byte[] p) { sent.add(p); }
    }

    /**
     * Every test builds its session here, so the callback is set before startSession, whose key
     * and errors reach the engine through it.
     */
    private static MpidSession session(Engine engine) {
        MpidSession s = new MpidSession();
        s.setCallback(engine);
        return s;
    }

    @Test
    public void parsesGenerationOneAndMagicTokens() {
        MpidTestDevice device = new MpidTestDevice();
        // The 136-byte token holds generation 1, a 24-byte serial, key bytes, a 3-byte key ID
        // ending at 68, a 64-byte signature over bytes 0 to 68 and a 4-byte salt at 132.
        byte[] raw = device.token(0x010203);
        MpidToken one = new MpidToken(raw);
        assertEquals(0x010203, one.getKeyID());
        assertEquals("0123456789", one.mAPNumber);
        assertArrayEquals(Arrays.copyOfRange(raw, 68, 132), one.mSignature);
        assertArrayEquals(Arrays.copyOfRange(raw, 132, 136), one.mSalt);
        assertFalse(new MpidToken(Arrays.copyOf(raw, 132)).isCorrectLength());   // no salt

        // A generation 10 token is 146 bytes: the same 68-byte head, bytes 68 and 69 with byte 69
        // as config table ID, an 8-byte config table, the 64-byte signature and the salt.
        byte[] magic = new byte[68 + 2 + 8 + 64 + 4];
        magic[0] = 10;
        // The 24 serial characters split as day 045, year 1, location NY, AP number 0987654321,
        // revision B2 and item ITM777, which the join below checks.
        System.arraycopy("0451NY0987654321B2ITM777".getBytes(StandardCharsets.US_ASCII), 0, magic, 1, 24);
        // The machine number is read big-endian from bytes 63 and 64, so 1 and 2 give 0x0102.
        magic[63] = 1; magic[64] = 2;       // machine number
        magic[67] = 11;                     // key id
        magic[69] = 2;                      // config table id
        // Filling the tail with each byte's index makes every slice distinct, so a field read at a
        // wrong offset fails its array comparison.
        for (int i = 70; i < magic.length; i++) magic[i] = (byte) i;
        MpidToken m = new MpidToken(magic);
        assertEquals(11, m.getKeyID());
        assertEquals(0x0102, m.mMachineNumber);
        assertEquals(2, m.mConfigTableID);
        assertArrayEquals(Arrays.copyOfRange(magic, 70, 78), m.mMagicDeviceConfigTable);
        assertArrayEquals(Arrays.copyOfRange(magic, 78, 142), m.mSignature);
        assertArrayEquals(Arrays.copyOfRange(magic, 142, 146), m.mSalt);
        assertEquals("045|1|NY|0987654321|B2|ITM777", String.join("|", m.mDay, m.mYear, m.mLocation, m.mAPNumber, m.mRevision, m.mItemNumber));
        assertTrue(m.isCorrectLength());
    }

    @Test
    public void sessionWithDeviceCarriesPacketsBothWays() {
        MpidTestDevice device = new MpidTestDevice();
        ManufacturingKey.SetPublicKey(9101, device.manufacturerPublicKey());
        Engine engine = new Engine();
        MpidSession session = session(engine);

        // Key ID 9101 in the token selects the manufacturer key just registered, so the signature
        // check passes.
        session.startSession(device.token(9101));

        assertEquals(MpidStatus.MPID_OKAY, session.getStatus());
        assertTrue(engine.errors.isEmpty());
        // The 68 bytes are the phone's 64-byte public key X||Y followed by its 4-byte salt, the
        // layout acceptSession reads.
        assertEquals(68, ((byte[]) engine.keys.get(0)).length);
        device.acceptSession((byte[]) engine.keys.get(0));

        assertEquals(MpidStatus.MPID_OKAY, session.encryptPacket("to device".getBytes()));
        byte[] packet = (byte[]) engine.sent.get(0);
        // Nine plaintext bytes give 12 nonce + 9 ciphertext + 16 tag = 37 bytes.
        assertEquals(12 + 9 + 16, packet.length);
        assertEquals("to device", new String(device.decrypt(packet)));

        session.decryptPacket(device.encrypt("to phone".getBytes()));
        assertEquals("to phone", new String((byte[]) engine.plain.get(0)));

        byte[] forged = device.encrypt("forged".getBytes());
        // Byte 14 lies in the ciphertext just past the 12-byte nonce, so one flipped bit there
        // must make decryption fail.
        forged[14] ^= 1;
        // Calling the service directly exposes the status, and the unchanged count of decrypted
        // packets shows nothing reached the engine.
        assertEquals(MpidStatus.MPID_E_UNKNOWN, session.getService().mpidDecryptData(forged));
        assertEquals(1, engine.plain.size());
    }

    @Test
    public void noSessionWithoutAValidTokenSignature() {
        MpidTestDevice device = new MpidTestDevice();
        // The key registered for 9102 belongs to a different test device, so this device's token
        // signature cannot match it.
        ManufacturingKey.SetPublicKey(9102, new MpidTestDevice().manufacturerPublicKey());
        Engine engine = new Engine();
        MpidSession session = session(engine);

        session.startSession(device.token(9102));
        assertEquals(Arrays.asList(MpidStatus.MPID_E_INVALID_SIGNATURE), engine.errors);
        assertTrue(engine.keys.isEmpty());

        // Without a session, encryptPacket returns MPID_E_NO_SESSION and decryptPacket delivers
        // nothing, even for 40 bytes, enough to hold a nonce and a tag.
        assertEquals(MpidStatus.MPID_E_NO_SESSION, session.encryptPacket(new byte[] {1}));
        session.decryptPacket(new byte[40]);
        assertTrue(engine.sent.isEmpty() && engine.plain.isEmpty());

        Engine other = new Engine();
        // An unregistered key ID gives MPID_E_UNKNOWN rather than an invalid-signature error.
        session(other).startSession(device.token(9103));   // no key registered for 9103
        assertEquals(Arrays.asList(MpidStatus.MPID_E_UNKNOWN), other.errors);
        assertTrue(other.keys.isEmpty());
    }

    @Test
    public void verifySignatureAcceptsOnlyTheSignersKey() {
        MpidTestDevice device = new MpidTestDevice();
        byte[] token = device.token(1);
        // The signed message is the token's first 68 bytes and the signature is the 64 bytes after
        // them.
        byte[] message = Arrays.copyOf(token, 68);
        byte[] signature = Arrays.copyOfRange(token, 68, 132);
        MpidService service = new MpidService();

        assertTrue(service.verifySignature(message, signature, device.manufacturerPublicKey()));
        assertFalse(service.verifySignature(message, signature, new MpidTestDevice().manufacturerPublicKey()));
        // Flipping one bit inside the serial must make the same signature fail.
        message[3] ^= 1;
        assertFalse(service.verifySignature(message, signature, device.manufacturerPublicKey()));
    }
}
