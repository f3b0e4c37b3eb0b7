package com.zalmefen.wellevex.blehelperlibrary.generic

import kotlin.properties.Delegates

class GeneralServiceRequest(
    command: GeneralServiceRequestCommand): MagicBulletRequest
{
    override fun getPayloadBytes(): ByteArray {

        return fetchPayloadBytes()
    }

    private fun setPayloadBytes(value: ByteArray) {
    }

    // Reading this before it is assigned throws, but init always assigns it.
    var command by Delegates.notNull<GeneralServiceRequestCommand>()

    init {
        this.command = command
    }

    private fun fetchPayloadBytes(): ByteArray {

        // there will always be at least one command byte indicting what command we are actually trying to execute
        // Every payload is two bytes: this 0x00 and then the command byte. For example, OTA_ENABLE
        // gives [0x00, 0x01].
        var payload = byteArrayOf(0x00)

        when (this.command) {
            GeneralServiceRequestCommand.OTA_ENABLE -> {
                payload += 0x01.toByte()
            }
            GeneralServiceRequestCommand.OTA_DISABLE -> {
                payload += 0x00.toByte()
            }
            GeneralServiceRequestCommand.REQUEST_VERSION -> {
                payload += 0x03.toByte()
            }
        }

        return payload
    }
}
