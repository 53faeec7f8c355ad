// Stands in for BLESSED's com.welie.blessed.BluetoothCentralManager: scans by service UUID and connects peripherals through android.bluetooth, reporting on a Handler.
package com.welie.blessed;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

@SuppressWarnings("MissingPermission")
public class BluetoothCentralManager {
    private final Context context;
    private final BluetoothCentralManagerCallback callback;
    private final Handler handler;
    private final BluetoothAdapter adapter;
    private final Map<String, BluetoothPeripheral> peripherals = new HashMap<>();
    private BluetoothLeScanner scanner;

    public BluetoothCentralManager(Context context, BluetoothCentralManagerCallback callback, Handler handler) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.callback = callback;
        this.handler = handler != null ? handler : new Handler(Looper.getMainLooper());
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        adapter = manager == null ? null : manager.getAdapter();
        if (adapter == null) throw new IllegalStateException("no Bluetooth adapter on this device");
        this.context.registerReceiver(adapterStateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
    }

    /** Scans for peripherals advertising any of the given services; each result goes to onDiscoveredPeripheral. */
    public void scanForPeripheralsWithServices(UUID[] serviceUUIDs) {
        List<ScanFilter> filters = new ArrayList<>();
        for (UUID uuid : serviceUUIDs) {
            filters.add(new ScanFilter.Builder().setServiceUuid(new ParcelUuid(uuid)).build());
        }
        stopScan();
        scanner = adapter.isEnabled() ? adapter.getBluetoothLeScanner() : null;
        if (scanner == null) {
            handler.post(() -> callback.onScanFailed(ScanFailure.INTERNAL_ERROR));
            return;
        }
        ScanSettings settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
        scanner.startScan(filters, settings, scanCallback);
    }

    public void stopScan() {
        if (scanner == null) return;
        try {
            scanner.stopScan(scanCallback);
        } catch (IllegalStateException e) {
            // the adapter went off: the scan has ended already
        }
        scanner = null;
    }

    public BluetoothPeripheral getPeripheral(String address) {
        synchronized (peripherals) {
            BluetoothPeripheral peripheral = peripherals.get(address);
            if (peripheral == null) {
                peripheral = new BluetoothPeripheral(context, adapter.getRemoteDevice(address), this, handler);
                peripherals.put(address, peripheral);
            }
            return peripheral;
        }
    }

    public void connectPeripheral(BluetoothPeripheral peripheral, BluetoothPeripheralCallback peripheralCallback) {
        peripheral.connect(peripheralCallback, false);
    }

    /** Connects whenever the peripheral comes in range, without a time limit. */
    public void autoConnectPeripheral(BluetoothPeripheral peripheral, BluetoothPeripheralCallback peripheralCallback) {
        peripheral.connect(peripheralCallback, true);
    }

    /**
     * Here each entry simply goes through autoConnectPeripheral in turn. BLESSED offers this batch
     * call so that many peripherals can be auto-connected without hitting Android's scanning
     * limits, and this loop does nothing about those limits.
     */
    public void autoConnectPeripheralsBatch(Map<BluetoothPeripheral, BluetoothPeripheralCallback> batch) {
        for (Map.Entry<BluetoothPeripheral, BluetoothPeripheralCallback> entry : batch.entrySet()) {
            autoConnectPeripheral(entry.getKey(), entry.getValue());
        }
    }

    public void cancelConnection(BluetoothPeripheral peripheral) {
        peripheral.cancelConnection();
    }

    void connected(final BluetoothPeripheral peripheral) {
        handler.post(() -> callback.onConnectedPeripheral(peripheral));
    }

    void connectionFailed(final BluetoothPeripheral peripheral, final HciStatus status) {
        handler.post(() -> callback.onConnectionFailed(peripheral, status));
    }

    void disconnected(final BluetoothPeripheral peripheral, final HciStatus status) {
        handler.post(() -> callback.onDisconnectedPeripheral(peripheral, status));
    }

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, final ScanResult result) {
            BluetoothDevice device = result.getDevice();
            final BluetoothPeripheral peripheral = getPeripheral(device.getAddress());
            if (result.getScanRecord() != null) peripheral.setCachedName(result.getScanRecord().getDeviceName());
            handler.post(() -> callback.onDiscoveredPeripheral(peripheral, result));
        }

        @Override
        public void onScanFailed(final int errorCode) {
            handler.post(() -> callback.onScanFailed(ScanFailure.fromValue(errorCode)));
        }
    };

    private final BroadcastReceiver adapterStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
            handler.post(() -> callback.onBluetoothAdapterStateChanged(state));
        }
    };
}
