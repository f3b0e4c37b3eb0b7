package com.zalmefen.wellevex.mpidlibrary.mpid;

/**
 * Result of an MPID service call.
 */
public enum MpidStatus {
    MPID_OKAY,
    MPID_E_UNKNOWN,             // a key, token or packet the crypto could not use
    MPID_E_INVALID_SIGNATURE,   // the token is not signed by the manufacturer key
    MPID_E_NO_SESSION           // no session key yet
}
