/*
 * Groups the broadcast action strings by the part of the library that raises them. Each nested
 * enum builds its action from a fixed prefix and the constant's name, so renaming a constant
 * changes its action string, which the posting and listening sides must both use.
 */
package com.zalmefen.wellevex.blekit.notification;

/**
 * The broadcast actions that Notifier posts and NotificationReceiver listens for.
 */
public class Notification {

    public static class Action {

        public enum BleManager {
            BLUETOOTH_STATE_CHANGE,
            PERIPHERAL_NOT_FOUND,
            PERIPHERAL_FOUND;

            /**
             * For example, PERIPHERAL_FOUND gives "MCPP.BleManager.PERIPHERAL_FOUND".
             */
            public String getAction() { return "MCPP.BleManager." + name(); }
        }

        public enum Peripheral {
            CONNECTED,
            DISCONNECTED;

            public String getAction() { return "MCPP.Peripheral." + name(); }
        }

        public enum Gatt {
            CHARACTERISTIC_DISCOVERED,
            SERVICES_DISCOVERED,
            CHARACTERISTIC_VALUE,
            RSSI_VALUE;

            public String getAction() { return "MCPP.Gatt." + name(); }
        }

        public enum Mpid {
            SESSION_READY,
            SESSION_NOT_AVAILABLE,
            PROCESS_DECRYPTED_PACKET;

            public String getAction() { return "MCPP.Mpid." + name(); }
        }

        public enum Ota {
            PROGRESS,
            SUCCESS;

            public String getAction() { return "MCPP.Ota." + name(); }
        }
    }
}
