package com.zalmefen.wellevex.blekit.peripheral;

import java.util.EnumMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * The characteristics and link settings of one device family. UUIDs that no public profile
 * defines stay unset here and are given through UnityBridge.SetCharacteristicUuid.
 */
public class MpidConfig {

    /**
     * The C# side sends the ordinal, so TX, RX, FACTORY and SESSION must stay first and in this
     * order. TX and RX are seen from the phone: TX is written, RX is notified.
     */
    public enum UUIDKey {
        TX,
        RX,
        FACTORY,
        SESSION,
        OTAP_CONTROL_POINT,
        OTAP_DATA
    }

    // Nordic UART Service: the device's RX characteristic is the one the phone writes, its TX
    // characteristic the one it notifies.
    private static final UUID NUS_RX = UUID.fromString("6E400002-B5A3-F393-E0A9-E50E24DCCA9E");
    private static final UUID NUS_TX = UUID.fromString("6E400003-B5A3-F393-E0A9-E50E24DCCA9E");

    // NXP's OTAP service (01FF5550-BA5E-F4EE-5CA1-EB1E5E4B1CE0), as in NXP's Bluetooth LE OTAP
    // documentation: the control point (write, indicate) and the data characteristic (write
    // without response).
    private static final UUID OTAP_CONTROL_POINT = UUID.fromString("01FF5551-BA5E-F4EE-5CA1-EB1E5E4B1CE0");
    private static final UUID OTAP_DATA = UUID.fromString("01FF5552-BA5E-F4EE-5CA1-EB1E5E4B1CE0");

    /**
     * 247 is the largest ATT MTU whose packets fit one LE data-length-extended link-layer packet
     * (251 bytes less the 4-byte L2CAP header), so no fragmentation below ATT.
     */
    public int mtu = 247;

    /**
     * One write carries at most MTU - 3 bytes (1-byte opcode, 2-byte handle), so a whole MPID
     * packet goes in one write once the MTU above is granted.
     */
    public int packageMaxSize = 244;

    private final Map<UUIDKey, UUID> mUUIDs = new EnumMap<>(UUIDKey.class);

    public static MpidConfig GetNRFConfig() {
        MpidConfig config = new MpidConfig();
        config.setUUID(UUIDKey.TX, NUS_RX);
        config.setUUID(UUIDKey.RX, NUS_TX);
        return config;
    }

    /**
     * Only NXP's OTAP characteristics are public; the others are left to SetCharacteristicUuid.
     */
    public static MpidConfig GetNXPConfig() {
        MpidConfig config = new MpidConfig();
        config.setUUID(UUIDKey.OTAP_CONTROL_POINT, OTAP_CONTROL_POINT);
        config.setUUID(UUIDKey.OTAP_DATA, OTAP_DATA);
        return config;
    }

    /**
     * MagicBullet devices also use the Nordic UART Service.
     */
    public static MpidConfig GetMagicBulletConfig() {
        return GetNRFConfig();
    }

    /**
     * Null for a key that was never set.
     */
    public UUID getUUID(UUIDKey key) {
        return mUUIDs.get(key);
    }

    public void setUUID(UUIDKey key, UUID uuid) {
        mUUIDs.put(key, uuid);
    }

    /**
     * The UUIDs set so far, whatever their keys.
     */
    public Set<UUID> getUUIDs() {
        return new HashSet<>(mUUIDs.values());
    }
}
