package com.zalmefen.wellevex.blekit.error;

/**
 * Errors sent to the C# side by ordinal, so the order of the constants is part of the interface.
 */
public enum McppError {
    PERIPHERAL_NOT_FOUND,
    INVALID_MPID_SESSION,
    FAILED_OTA
}
