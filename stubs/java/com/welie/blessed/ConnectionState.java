// Stands in for BLESSED's com.welie.blessed.ConnectionState: the link state BluetoothPeripheral.getState returns.
package com.welie.blessed;

public enum ConnectionState {
    DISCONNECTED,
    CONNECTING,
    CONNECTED,
    DISCONNECTING
}
