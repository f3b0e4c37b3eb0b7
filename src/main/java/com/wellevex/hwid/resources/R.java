package com.wellevex.hwid.resources;

public final class R {
    private R() {}

    public static final class xml {
        public static final int network_security_config = 0x7f0d0001;
        public static final int nfc_tech_filter = 0x7f0d0002;

        private xml() {
        }
    }
}
