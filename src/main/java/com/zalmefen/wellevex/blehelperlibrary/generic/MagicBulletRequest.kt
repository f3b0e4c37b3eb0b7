/*
 * Implemented by requests that hand over their whole payload as a single byte array.
 */
package com.zalmefen.wellevex.blehelperlibrary.generic

interface MagicBulletRequest {
    fun getPayloadBytes(): ByteArray
}
