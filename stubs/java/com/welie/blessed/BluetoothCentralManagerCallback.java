// Stands in for BLESSED's com.welie.blessed.BluetoothCentralManagerCallback: scan and connection events, delivered on the central's Handler.
package com.welie.blessed;

import android.bluetooth.le.ScanResult;

public abstract class BluetoothCentralManagerCallback {
    public void onConnectedPeripheral(BluetoothPeripheral peripheral) {}

    public void onConnectionFailed(BluetoothPeripheral peripheral, HciStatus status) {}

    public void onDisconnectedPeripheral(BluetoothPeripheral peripheral, HciStatus status) {}

    public void onDiscoveredPeripheral(BluetoothPeripheral peripheral, ScanResult scanResult) {}

    public void onScanFailed(ScanFailure scanFailure) {}

    public void onBluetoothAdapterStateChanged(int state) {}
}
