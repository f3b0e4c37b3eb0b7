/*
 * Commands that GeneralServiceRequest encodes as payload bytes; REQUEST_VERSION becomes 0x03.
 */
package com.zalmefen.wellevex.blehelperlibrary.generic

enum class GeneralServiceRequestCommand {
    REQUEST_VERSION,
    OTA_ENABLE,
    OTA_DISABLE,
}
