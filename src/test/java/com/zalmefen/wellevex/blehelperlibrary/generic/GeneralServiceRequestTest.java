/*
 * Checks that a GeneralServiceRequest's payload is two bytes, a zero and then the command's byte,
 * for three commands: REQUEST_VERSION gives 0x03, OTA_ENABLE 0x01 and OTA_DISABLE 0x00.
 */
package com.zalmefen.wellevex.blehelperlibrary.generic;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class GeneralServiceRequestTest {
    @Test
    public void payloadIsZeroThenTheCommandByte() {
        assertArrayEquals(new byte[]{0x00, 0x03}, new GeneralServiceRequest(GeneralServiceRequestCommand.REQUEST_VERSION).getPayloadBytes());
        assertArrayEquals(new byte[]{0x00, 0x01}, new GeneralServiceRequest(GeneralServiceRequestCommand.OTA_ENABLE).getPayloadBytes());
        assertArrayEquals(new byte[]{0x00, 0x00}, new GeneralServiceRequest(GeneralServiceRequestCommand.OTA_DISABLE).getPayloadBytes());
    }
}
