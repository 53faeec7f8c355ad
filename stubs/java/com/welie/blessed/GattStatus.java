// Stands in for BLESSED's com.welie.blessed.GattStatus: the GATT status a read, write, notify or MTU request ended with.
package com.welie.blessed;

public enum GattStatus {
    SUCCESS(0x00),
    READ_NOT_PERMITTED(0x02),
    WRITE_NOT_PERMITTED(0x03),
    REQUEST_NOT_SUPPORTED(0x06),
    ERROR(0x85),
    FAILURE(0x101),
    UNKNOWN_STATUS_CODE(-1);

    public final int value;

    GattStatus(int value) {
        this.value = value;
    }

    public static GattStatus fromValue(int value) {
        for (GattStatus status : values()) {
            if (status.value == value) return status;
        }
        return UNKNOWN_STATUS_CODE;
    }
}
