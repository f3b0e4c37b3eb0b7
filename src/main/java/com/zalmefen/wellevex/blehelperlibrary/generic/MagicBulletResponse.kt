/*
 * Contract for parsing raw bytes into a response; callers must handle null.
 */
package com.zalmefen.wellevex.blehelperlibrary.generic

interface MagicBulletResponse {
    fun from(bytes: ByteArray): MagicBulletResponse?
}
