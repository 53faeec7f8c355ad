/*
 * Holds one probe channel's settings as Number values and turns them into display strings or list
 * positions. It does this through PrivoRaUtility's probe-type and extension maps. getProbeIds
 * lists the probe-type keys available for a device, and getProbeTypeIndex finds the stored type's
 * position in that list. The string getters unbox their field, so a field still null throws
 * NullPointerException.
 */
package io.privora.android.models;

import io.privora.android.core.PrivoRaUtility;

import java.util.HashMap;
import java.util.Map;

/**
 * Settings for one probe channel. Type and extension values are keys into PrivoRaUtility's
 * lookup maps.
 */
public class FBProbeOptions {

    private Number channelNumber;
    private Number extensions;
    private Number offset;
    private Number probeType;

    public Number getChannelNumber() {
        return channelNumber;
    }

    public void setChannelNumber(Number channelNumber) {
        this.channelNumber = channelNumber;
    }

    public Number getProbeType() {
        return probeType;
    }

    /**
     * The ids come out in the iteration order of the returned HashMap, not sorted. An index from
     * getProbeTypeIndex matches this same ordering.
     */
    public int[] getProbeIds(FBDevice installedDevice) {
        HashMap<Integer, String> map = PrivoRaUtility.getDefaultProbeTypes(installedDevice);

        int[] result = new int[map.size()];
        int i = 0;
        for (Map.Entry<Integer, String> entry : map.entrySet()) {
            result[i] = entry.getKey();
            i++;
        }
        return result;
    }

    /**
     * Returns -1 when the stored type is not among the device's ids.
     */
    public int getProbeTypeIndex(FBDevice installedDevice) {
        int[] types = getProbeIds(installedDevice);
        int value = -1;
        for (int i = 0; i < types.length; i++) {
            int thisType = types[i];
            if (thisType == getProbeType().intValue()) {
                value = i;
                break;
            }
        }
        return value;
    }

    public void setProbeType(Number probeType) {
        this.probeType = probeType;
    }

    public String getProbeTypeAsString() {
        // Looks the type up in the map built for a null device. It returns null when the type is
        // not a key there.
        return PrivoRaUtility.getDefaultProbeTypes(null).get(getProbeType().intValue());
    }

    public Number getExtensions() {
        return extensions;
    }

    public String getExtensionsAsString() {
        return PrivoRaUtility.getDefaultExtensions().get(getExtensions().intValue());
    }

    public void setExtensions(Number extensions) {
        this.extensions = extensions;
    }

    public Number getOffset() {
        return offset;
    }

    /**
     * Any zero offset, Integer 0 or Double 0.0 alike, gives the calibration text. Otherwise the
     * Number's own text is used, e.g. 2.5 gives "2.5 degrees" and 3 gives "3 degrees".
     */
    public String getOffsetAsString() {
        String i = "Factory calibration";
        if (offset.doubleValue() == 0.0d) {
            return i;
        } else {
            return String.format("%s degrees", offset);
        }
    }

    public void setOffset(Number offset) {
        this.offset = offset;
    }

}
