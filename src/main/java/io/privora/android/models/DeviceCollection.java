/*
 * Keeps known devices keyed by device ID in insertion order, with lookups by ID or BLE address,
 * removal, and lists sorted by title or by FBDevice's natural order. addItem stores a new device
 * as is. When the ID is already present, it copies the incoming values onto the stored object
 * instead, so references others hold to that object stay current.
 */
package io.privora.android.models;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DeviceCollection {

    /**
     * A LinkedHashMap, so getList, getKeys and getDeviceIDs all follow insertion order;
     * updateDevice moves an entry to the end of that order.
     */
    public LinkedHashMap<String, FBDevice> ITEM_MAP = new LinkedHashMap<>();
    private static final int COUNT = 25;

    public DeviceCollection() {
    }

    /**
     * A device whose ID is already stored is merged through updateDevice, and the incoming object
     * itself is discarded.
     */
    public void addItem(FBDevice fbitem) {
        if (ITEM_MAP.containsKey(fbitem.getDeviceID())) {
            updateDevice(fbitem);
        }
        else {
            fbitem.setDeviceLog(fbitem.getDeviceLog());
            ITEM_MAP.put(fbitem.getDeviceID(), fbitem);
        }
    }

    public List<FBDevice> getList() {
        return new ArrayList<>(ITEM_MAP.values());
    }

    public FBDevice getItem(String deviceID) {
        return ITEM_MAP.get(deviceID);
    }

    public Boolean hasItem(String deviceID) {
        return ITEM_MAP.containsKey(deviceID);
    }

    public Set<String> getKeys() {
        // Returns the map's live key view, so removing a key through it removes that device from
        // the collection.
        return ITEM_MAP.keySet();
    }

    public ArrayList<String> getDeviceIDs() {
        // Returns a list of FBDevice IDs
        ArrayList<String> deviceIDs = new ArrayList<>();
        for (String deviceID : ITEM_MAP.keySet()) {
            deviceIDs.add(deviceID);
        }
        return deviceIDs;
    }

    public ArrayList<FBDevice> sortByTitle() {
        // Sort ITEM_MAP by device title
        List<Map.Entry<String, FBDevice>> sortedList = new LinkedList<>(ITEM_MAP.entrySet());
        // Titles must be non-null, since compareTo is called on them. Collections.sort is stable,
        // so devices with equal titles keep their insertion order.
        Collections.sort(sortedList, new Comparator<Object>() {
            public int compare(Object o1, Object o2) {
                return ((Map.Entry<String, FBDevice>) (o1)).getValue().getTitle().compareTo(((Map.Entry<String, FBDevice>) (o2)).getValue().getTitle());
            }
        });

        ArrayList<FBDevice> output = new ArrayList<>();
        for (Map.Entry<String, FBDevice> entry : sortedList) {
            output.add(entry.getValue());
        }
        return output;
    }

    /**
     * Linear scan that returns the first device whose BLE address equals the argument; devices
     * without an address are skipped, and no match gives null.
     */
    public FBDevice getItemByAddress(String ble_address) {
        for (FBDevice device : this.getList()) {
            if ((device.getBleAddress() != null) && (device.getBleAddress().equals( ble_address ))) {
                return device;
            }
        }
        return null;
    }

    public void removeItem(String deviceID) {
        ITEM_MAP.remove(deviceID);
    }

    private FBDevice updateDevice( FBDevice update ) {
        // Removing and re-inserting places the device last in the iteration order. Only the fields
        // copied below are refreshed; any other field, such as the BLE address, keeps the stored
        // value.
        FBDevice device = ITEM_MAP.remove(update.getDeviceID());
        device.setTitle(update.getTitle());
        device.setVersionJava(update.getVersionJava());
        device.setVersionUtil(update.getVersionUtil());
        device.setVersionNode(update.getVersionNode());
        device.setChannels(update.getChannels());
        device.setDeviceLog(update.getDeviceLog());
        device.setDriveLog(update.getDriveLog());

        ITEM_MAP.put(device.getDeviceID(), device);
        return device;
    }

    public ArrayList<FBDevice> getSortedList() {
        ArrayList<FBDevice> deviceList = new ArrayList<>();

        for (FBDevice device : getList()) {
            deviceList.add(device);
        }

        // Uses FBDevice's own compareTo on a fresh list, so ITEM_MAP's order is not changed.
        Collections.sort(deviceList);
        return deviceList;
    }

}
