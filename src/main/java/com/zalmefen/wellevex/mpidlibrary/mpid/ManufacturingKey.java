/*
 * Keeps a static registry that maps integer key IDs to manufacturer public key byte arrays. The
 * registry is filled when the class loads and can be changed at runtime. All callers share this
 * one map, so entries added or replaced by SetPublicKey are seen by every later GetPublicKey
 * lookup.
 */
package com.zalmefen.wellevex.mpidlibrary.mpid;

import java.util.HashMap;
import java.util.Map;

public class ManufacturingKey {

    // placeholder
    public static byte[] test_mpid_mfg_public_key_bytes = new byte[64];

    // placeholder
    static byte[] test_8888888_mpid_mfg_public_key_bytes = new byte[64];

    // placeholder
    public static byte[] fep_kid1_mfg_public_key_bytes = new byte[64];

    // placeholder
    public static byte[] augmoto_mfg_public_key_bytes = new byte[64];

    // placeholder
    public static byte[] nxp_text_mfg_public_key_bytes = new byte[64];

    // placeholder
    public static byte[] rocketleague_mfg_public_key_bytes = new byte[64];

    // placeholder
    public static byte[] pp_kid5_mfg_public_key_bytes = new byte[64];

    // placeholder
    public static byte[] techmods_mfg_public_key_bytes = new byte[64];

    // placeholder
    public static byte[] pp2_kid10_mfg_public_key_bytes = new byte[64];

    // placeholder
    static byte[] media1_mfg_public_key_bytes = new byte[64];

    // placeholder
    static byte[] smartconnect_gld09_mfg_public_key_bytes = new byte[64];

    // placeholder
    static byte[] smartconnect_gmn58_mfg_public_key_bytes = new byte[64];

    /**
     * The key arrays are declared above this map, so static initialization order assigns them
     * before these puts read them; moving them below would store nulls.
     */
    private static Map<Integer, byte[]> mPublicKeyMap = new HashMap<Integer, byte[]>() {{
        // Internal testing
        put(9999999, test_mpid_mfg_public_key_bytes);
        put(8888888, test_8888888_mpid_mfg_public_key_bytes);

        // Key In Token.
        put(1, fep_kid1_mfg_public_key_bytes);
        put(2, nxp_text_mfg_public_key_bytes);
        put(3, augmoto_mfg_public_key_bytes);
        put(4, rocketleague_mfg_public_key_bytes);
        put(5, pp_kid5_mfg_public_key_bytes);
        put(6, techmods_mfg_public_key_bytes);
        // IDs 7 and 8 have no entry, so lookups for them return null.
        put(9, media1_mfg_public_key_bytes);
        put(10, pp2_kid10_mfg_public_key_bytes);
        put(11, smartconnect_gmn58_mfg_public_key_bytes);
        put(12, smartconnect_gld09_mfg_public_key_bytes);
    }};

    /**
     * Replaces any existing entry for the same ID, built-in ones included.
     */
    static public void SetPublicKey(int key_id, byte[] mfg_public_key_bytes ) {
        mPublicKeyMap.put(key_id,mfg_public_key_bytes);
    }

    /**
     * Returns null for any ID without an entry.
     */
    public static byte[] GetPublicKey(int key_id) {
        return mPublicKeyMap.get(key_id);
    }

    /**
     * Returns the live map rather than a copy, so edits through it change later lookups.
     */
    public static Map<Integer, byte[]> GetPublicKeys() {
        return mPublicKeyMap;
    }
}
