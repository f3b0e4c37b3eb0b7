package com.zalmefen.wellevex.blekit.unity;

import static com.zalmefen.wellevex.blekit.BleDeviceStandIn.Calls.hex;
import static com.zalmefen.wellevex.blekit.BleDeviceStandIn.idle;
import static com.zalmefen.wellevex.blekit.BleDeviceStandIn.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static java.util.Arrays.asList;
import static java.util.Collections.emptyList;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;

import com.zalmefen.wellevex.blekit.BleDeviceStandIn;
import com.zalmefen.wellevex.blekit.BleDeviceStandIn.Calls;
import com.zalmefen.wellevex.blekit.peripheral.MpidConfig;
import com.zalmefen.wellevex.blekit.peripheral.MpidConfig.UUIDKey;
import com.zalmefen.wellevex.mpidlibrary.mpid.MpidTestDevice;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowLog;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.util.Base64;
import java.util.UUID;

/**
 * Bluetooth state, scanning, device setup, connection, the MPID session, data, RSSI, keys and
 * signatures, logging and Dispose through UnityBridge as Unity calls it: the test plays the C# side
 * (Calls), BleDeviceStandIn the device.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityBridgeTest {
    /**
     * Written in lower case because the assertions compare them as text with the UUID strings
     * Calls records.
     */
    private static final String TX = "6e400002-b5a3-f393-e0a9-e50e24dcca9e";
    private static final String RX = "6e400003-b5a3-f393-e0a9-e50e24dcca9e";
    // Test values for the characteristics no public profile defines.
    private static final String FACTORY = "a0e10002-0000-1000-8000-00805f9b34fb";
    private static final String SESSION = "a0e10003-0000-1000-8000-00805f9b34fb";

    private final Calls calls = new Calls();
    private UnityBridge bridge;

    @Before
    public void setUp() {
        BleDeviceStandIn.powerOn();
        bridge = new UnityBridge(RuntimeEnvironment.getApplication(), calls, "com.example.game");
    }

    /**
     * SetDeviceType and SetCharacteristicUuid as C# calls them (uuids by UUIDKey ordinal, null
     * left unset), and a device stand-in with those characteristics.
     */
    private BleDeviceStandIn device(String address, int deviceType, String... uuids) {
        // Type 0 picks the NRF config and any other type picks the NXP config.
        bridge.SetDeviceType(deviceType);
        MpidConfig config = deviceType == 0 ? MpidConfig.GetNRFConfig() : MpidConfig.GetNXPConfig();
        // Index i is the UUIDKey ordinal; with (null, null, FACTORY, SESSION), keys 2 and 3 are
        // set on both bridge and config, while keys 0 and 1 keep the config's own UUIDs.
        for (int i = 0; i < uuids.length; i++) {
            if (uuids[i] == null) { continue; }
            bridge.SetCharacteristicUuid(i, uuids[i]);
            config.setUUID(UUIDKey.values()[i], UUID.fromString(uuids[i]));
        }
        // Built only after the config is complete, since the constructor creates characteristics
        // from it.
        return new BleDeviceStandIn(address, "Dev", config);
    }

    /** An NRF MPID device whose token the registered manufacturer key signed, connected. */
    private BleDeviceStandIn connected() {
        BleDeviceStandIn device = device("00:11:22:33:44:01", 0, null, null, FACTORY, SESSION);
        bridge.SetManufacturingPublicKey(BleDeviceStandIn.KEY_ID, device.mpid.manufacturerPublicKey());
        device.scanAndConnect(bridge);
        return device;
    }

    private static void broadcastAdapterState(int state) {
        // Sent as a system broadcast, then idle lets the bridge's receiver run.
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state));
        idle();
    }

    @Test
    public void reportsBluetoothStateAndItsChanges() {
        assertEquals(5, bridge.GetBLEManagerState()); // POWER_ON
        // Turning Bluetooth off through the bridge changes the reported state at once, before any
        // adapter broadcast.
        bridge.SetBLEManagerState(false);
        assertEquals(4, bridge.GetBLEManagerState()); // POWER_OFF
        broadcastAdapterState(BluetoothAdapter.STATE_OFF);
        bridge.SetBLEManagerState(true);
        broadcastAdapterState(BluetoothAdapter.STATE_TURNING_ON);
        broadcastAdapterState(BluetoothAdapter.STATE_ON);
        // Only two entries: one off and one on, with nothing for TURNING_ON.
        assertEquals(asList("4", "5"), calls.of("DidBLEManagerStateChangeCallback"));

        // Losing one location permission is enough to report UNAUTHORIZED while the adapter stays
        // on.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        assertEquals(3, bridge.GetBLEManagerState()); // UNAUTHORIZED

        // Dispose comes first, so the old bridge no longer hears adapter changes; the state is
        // then read from a new bridge made with Bluetooth unsupported.
        bridge.Dispose();
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        bridge = new UnityBridge(RuntimeEnvironment.getApplication(), calls, "com.example.game");
        assertEquals(2, bridge.GetBLEManagerState()); // UNSUPPORTED
    }

    @Test
    public void scanReportsEachDeviceOnceThenTimesOut() {
        bridge.Scan(null, null, 5000);
        // advertise reaches only running scan callbacks, so the test waits for the scan to
        // register.
        waitFor(() -> !BleDeviceStandIn.scanCallbacks().isEmpty());
        BleDeviceStandIn alpha = new BleDeviceStandIn("00:11:22:33:44:0A", "Alpha", new MpidConfig());
        // Set before advertising, since the advertisement carries the current RSSI.
        alpha.setRssi(-51);
        alpha.advertise(new byte[] {0x59, 0x00, 1, 2}, UUID.fromString(FACTORY), UUID.fromString(SESSION));
        // The same advertisement twice must still give one discovery.
        alpha.advertise(new byte[] {0x59, 0x00, 1, 2}, UUID.fromString(FACTORY), UUID.fromString(SESSION));
        new BleDeviceStandIn("00:11:22:33:44:0B", "Beta", new MpidConfig()).advertise(null);
        // Each entry is address|name|rssi|UUIDs joined by ~|manufacturer hex; Beta keeps the
        // default -60, has no UUIDs and gets null for absent manufacturer data.
        assertEquals(asList("00:11:22:33:44:0A|Alpha|-51|" + FACTORY + "~" + SESSION + "|59000102",
                "00:11:22:33:44:0B|Beta|-60||null"), calls.of("DidDiscoverPeripheralCallback"));

        bridge.StopScanning();
        waitFor(() -> BleDeviceStandIn.scanCallbacks().isEmpty());
        // A name filter nothing matches, with a 100 ms timeout, so the scan ends with error 0.
        bridge.Scan(new String[] {"Gamma"}, null, 100);
        waitFor(() -> !calls.of("DidReceiveErrorCallback").isEmpty());
        assertEquals(asList("0"), calls.of("DidReceiveErrorCallback")); // PERIPHERAL_NOT_FOUND
    }

    @Test
    public void connectsDiscoversCharacteristicsAndDisconnects() {
        connected();
        // A callback with no arguments is recorded by name alone, so of() returns one empty string
        // per call.
        assertEquals(asList(""), calls.of("DidConnectToPeripheralCallback"));
        assertEquals(asList(TX, RX, FACTORY, SESSION), calls.of("DidDiscoverCharacteristicCallback"));
        assertEquals(2, bridge.GetPeripheralState()); // STATE_CONNECTED
        bridge.Disconnect();
        idle();
        assertEquals(asList(""), calls.of("DidDisconnectFromPeripheralCallback"));
        assertEquals(0, bridge.GetPeripheralState());
        assertEquals(emptyList(), calls.of("DidConnectToNonMpidPeripheralCallback"));

        // An NXP device without MPID characteristics.
        device("00:11:22:33:44:02", 1, TX, RX).scanAndConnect(bridge);
        assertEquals(asList(""), calls.of("DidConnectToNonMpidPeripheralCallback"));

        // Characteristic UUIDs set without a device type: connected as an NRF device.
        bridge.Dispose();
        bridge = new UnityBridge(RuntimeEnvironment.getApplication(), calls, "com.example.game");
        // Cleared after the new bridge exists, so only its connection is counted.
        calls.list.clear();
        MpidConfig config = new MpidConfig();
        config.setUUID(UUIDKey.TX, UUID.fromString(TX));
        // With no SetDeviceType call, the connection still succeeds.
        bridge.SetCharacteristicUuid(UUIDKey.TX.ordinal(), TX);
        new BleDeviceStandIn("00:11:22:33:44:04", "Dev", config).scanAndConnect(bridge);
        assertEquals(asList(""), calls.of("DidConnectToPeripheralCallback"));
    }

    @Test
    public void setsMpidSessionOnlyForAGenuineToken() {
        BleDeviceStandIn device = connected();
        assertEquals(asList(""), calls.of("DidSetMPIDSessionCallback"));
        assertEquals(1, bridge.GetMpidSessionState());
        assertEquals(68, device.written(UUID.fromString(SESSION)).length);
        bridge.Disconnect();
        idle();

        BleDeviceStandIn forged = device("00:11:22:33:44:03", 0, null, null, FACTORY, SESSION);
        // This key belongs to a different MpidTestDevice, which did not sign the forged device's
        // token.
        bridge.SetManufacturingPublicKey(BleDeviceStandIn.KEY_ID, new MpidTestDevice().manufacturerPublicKey());
        forged.scanAndConnect(bridge);
        assertEquals(asList("1"), calls.of("DidReceiveErrorCallback")); // INVALID_MPID_SESSION
        assertEquals(0, bridge.GetMpidSessionState());
        // Still only the single entry from the genuine device.
        assertEquals(asList(""), calls.of("DidSetMPIDSessionCallback"));
    }

    @Test
    public void sendsReceivesAndReadsData() {
        BleDeviceStandIn device = connected();
        bridge.SendData(new byte[] {1, 2, 3}, TX);
        idle();
        assertArrayEquals(new byte[] {1, 2, 3}, device.written(UUID.fromString(TX)));

        byte[] plain = "to the device".getBytes(StandardCharsets.UTF_8);
        // A null UUID sends through the MPID session on TX, so the device must decrypt before
        // comparing.
        bridge.SendData(plain, null);
        idle();
        assertArrayEquals(plain, device.decryptWrittenTx());

        byte[] reply = "to the phone".getBytes(StandardCharsets.UTF_8);
        byte[] packet = device.notifyEncryptedRx(reply);
        assertEquals(asList(hex(reply)), calls.of("DidReceiveDataCallback"));
        // The decrypted reply appears in no log entry.
        assertTrue(ShadowLog.getLogs().stream().noneMatch(log -> log.msg.contains(hex(reply))));
        // The raw encrypted packet is also reported as a read from RX.
        assertTrue(calls.of("DidReadValueFromCharacteristicCallback").contains(RX + "|" + hex(packet)));

        // Cleared so only the ReadData result is counted.
        calls.list.clear();
        bridge.ReadData(FACTORY);
        idle();
        assertEquals(asList(FACTORY + "|" + hex(device.written(UUID.fromString(FACTORY)))),
                calls.of("DidReadValueFromCharacteristicCallback"));
    }

    @Test
    public void readsRssi() {
        BleDeviceStandIn device = connected();
        // setRssi also updates the open connection, so the read returns -42 and not the -60
        // default.
        device.setRssi(-42);
        bridge.ReadRssi();
        idle();
        assertEquals(asList("-42"), calls.of("DidReceiveRssiCallback"));
    }

    @Test
    public void verifiesOnlyMatchingSignatures() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(new ECGenParameterSpec("secp256r1"));
        KeyPair pair = generator.generateKeyPair();
        // The MIME encoder breaks lines as PEM bodies do; CreatePublicKey must give the same key
        // with or without the PEM header and footer.
        String base64 = Base64.getMimeEncoder().encodeToString(pair.getPublic().getEncoded());
        byte[] key = bridge.CreatePublicKey("-----BEGIN PUBLIC KEY-----\n" + base64 + "\n-----END PUBLIC KEY-----\n").getData();
        assertArrayEquals(key, bridge.CreatePublicKey(base64).getData());

        byte[] message = "firmware".getBytes(StandardCharsets.UTF_8);
        Signature signer = Signature.getInstance("SHA256withECDSA");
        signer.initSign(pair.getPrivate());
        // DER gives r and s with a sign byte or fewer than 32 bytes now and then.
        for (int i = 0; i < 16; i++) {
            // sign resets the Signature, so each pass signs the message alone, and ECDSA gives a
            // new r and s every time.
            signer.update(message);
            byte[] signature = bridge.CreateSignatureBytes(signer.sign()).getData();
            assertTrue(bridge.VerifySignature(message, signature, key));
            // A one-letter change in the message must fail verification.
            assertFalse(bridge.VerifySignature("firmwarE".getBytes(StandardCharsets.UTF_8), signature, key));
        }
    }

    @Test
    public void switchesLoggingAndDisposeStopsCallbacks() {
        bridge.EnableMCPPDebugLog(false);
        bridge.SetBLEManagerState(true);
        assertTrue(ShadowLog.getLogsForTag("UnityBridge").isEmpty());
        bridge.EnableMCPPDebugLog(true);
        bridge.SetBLEManagerState(true);
        assertFalse(ShadowLog.getLogsForTag("UnityBridge").isEmpty());

        bridge.Dispose();
        broadcastAdapterState(BluetoothAdapter.STATE_OFF);
        // calls.list is empty, which also shows the SetBLEManagerState calls above produced no
        // callback.
        assertEquals(emptyList(), calls.list);

        // A bridge made after Dispose (a scene change) hears each adapter change once.
        Calls next = new Calls();
        // The new bridge is kept only for its receiver; next must hear exactly one change.
        new UnityBridge(RuntimeEnvironment.getApplication(), next, "com.example.game");
        broadcastAdapterState(BluetoothAdapter.STATE_ON);
        assertEquals(asList("5"), next.of("DidBLEManagerStateChangeCallback"));
    }
}
