/*
 * Maps service and characteristic UUID strings, appearance codes and sensor location codes to
 * display names. The tables are fixed and filled once in the static block. Each resolve method
 * does a plain lookup and falls back to a generic text when the key is missing, so it never
 * returns null.
 */
package io.privora.android.bluetooth;

import java.util.HashMap;

/**
 * Readable names for the services, characteristics and values BleWrapper logs and decodes.
 * UUIDs are looked up in lower case; unknown ones get a generic name.
 */
public class BleNamesResolver {
    /**
     * Keys are compared as exact strings, so a UUID written with upper-case letters finds nothing
     * and gets the default name.
     */
    private static final HashMap<String, String> SERVICES = new HashMap<>();
    private static final HashMap<String, String> CHARACTERISTICS = new HashMap<>();
    private static final HashMap<Integer, String> APPEARANCES = new HashMap<>();
    /**
     * Indexed by the location code, so the array position is the code.
     */
    private static final String[] SENSOR_LOCATIONS = {"Other", "Chest", "Wrist", "Finger", "Hand", "Ear Lobe", "Foot"};

    static {
        SERVICES.put("00001800-0000-1000-8000-00805f9b34fb", "Generic Access");
        SERVICES.put("00001801-0000-1000-8000-00805f9b34fb", "Generic Attribute");
        SERVICES.put("0000180a-0000-1000-8000-00805f9b34fb", "Device Information");
        SERVICES.put("0000180d-0000-1000-8000-00805f9b34fb", "Heart Rate");
        SERVICES.put("0000180f-0000-1000-8000-00805f9b34fb", "Battery Service");
        SERVICES.put("d6131640-d7de-11e4-b9d6-1681e6b88ec1", "PrivoRa");

        // Keys are built with UUID.toString, which gives the same lower-case form as the literal
        // service keys above.
        CHARACTERISTICS.put(BleDefinedUUIDs.Characteristic.HEART_RATE_MEASUREMENT.toString(), "Heart Rate Measurement");
        CHARACTERISTICS.put(BleDefinedUUIDs.Characteristic.MODEL_NUMBER_STRING.toString(), "Model Number String");
        CHARACTERISTICS.put(BleDefinedUUIDs.Characteristic.FIRMWARE_REVISION_STRING.toString(), "Firmware Revision String");
        CHARACTERISTICS.put(BleDefinedUUIDs.Characteristic.APPEARANCE.toString(), "Appearance");
        CHARACTERISTICS.put(BleDefinedUUIDs.Characteristic.BODY_SENSOR_LOCATION.toString(), "Body Sensor Location");
        CHARACTERISTICS.put(BleDefinedUUIDs.Characteristic.BATTERY_LEVEL.toString(), "Battery Level");

        APPEARANCES.put(0, "Unknown");
        APPEARANCES.put(64, "Generic Phone");
        APPEARANCES.put(128, "Generic Computer");
        APPEARANCES.put(192, "Generic Watch");
        APPEARANCES.put(768, "Generic Thermometer");
        APPEARANCES.put(832, "Generic Heart Rate Sensor");
        APPEARANCES.put(833, "Heart Rate Belt");
    }

    public static String resolveServiceName(final String uuid) {
        String name = SERVICES.get(uuid);
        return name == null ? "Unknown Service" : name;
    }

    public static String resolveCharacteristicName(final String uuid) {
        String name = CHARACTERISTICS.get(uuid);
        return name == null ? "Unknown Characteristic" : name;
    }

    public static String resolveAppearance(int key) {
        String name = APPEARANCES.get(key);
        return name == null ? "Unknown Appearance" : name;
    }

    public static String resolveHeartRateSensorLocation(final int key) {
        // Bounds are checked before indexing: key 3 gives "Finger", while 7 or -1 gives "Reserved"
        // instead of throwing.
        return key >= 0 && key < SENSOR_LOCATIONS.length ? SENSOR_LOCATIONS[key] : "Reserved";
    }
}
