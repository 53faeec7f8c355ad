/*
 * Fixed UUID constants for six standard characteristics. BleNamesResolver uses them, as strings,
 * as keys of its name table.
 */
package io.privora.android.bluetooth;

import java.util.UUID;

/**
 * Standard characteristics (Bluetooth SIG assigned numbers on the base UUID) that BleWrapper
 * decodes itself.
 */
public class BleDefinedUUIDs {

    /**
     * UUID.toString gives lower-case hex, which matches the lower-case keys that BleNamesResolver
     * looks up.
     */
    public static class Characteristic {
        public static final UUID HEART_RATE_MEASUREMENT = UUID.fromString("00002a37-0000-1000-8000-00805f9b34fb");
        public static final UUID MODEL_NUMBER_STRING = UUID.fromString("00002a24-0000-1000-8000-00805f9b34fb");
        public static final UUID FIRMWARE_REVISION_STRING = UUID.fromString("00002a26-0000-1000-8000-00805f9b34fb");
        public static final UUID APPEARANCE = UUID.fromString("00002a01-0000-1000-8000-00805f9b34fb");
        public static final UUID BODY_SENSOR_LOCATION = UUID.fromString("00002a38-0000-1000-8000-00805f9b34fb");
        public static final UUID BATTERY_LEVEL = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb");
    }
}
