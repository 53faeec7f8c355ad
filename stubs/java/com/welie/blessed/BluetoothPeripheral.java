// Stands in for BLESSED's com.welie.blessed.BluetoothPeripheral: one BLE device's GATT link over android.bluetooth, with its operations queued one at a time.
package com.welie.blessed;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.UUID;

@SuppressWarnings({"deprecation", "MissingPermission"})
public class BluetoothPeripheral {
    private static final String TAG = "BluetoothPeripheral";
    private static final UUID CCC_DESCRIPTOR = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final Context context;
    private final BluetoothDevice device;
    private final BluetoothCentralManager central;
    private final Handler handler;
    private String cachedName;
    private BluetoothPeripheralCallback callback;
    private volatile BluetoothGatt gatt;
    private volatile ConnectionState state = ConnectionState.DISCONNECTED;
    private final Queue<Runnable> commands = new LinkedList<>();
    private boolean busy = false;

    BluetoothPeripheral(Context context, BluetoothDevice device, BluetoothCentralManager central, Handler handler) {
        this.context = context;
        this.device = device;
        this.central = central;
        this.handler = handler;
    }

    public String getAddress() {
        return device.getAddress();
    }

    public String getName() {
        try {
            String name = device.getName();
            if (name != null) return name;
        } catch (SecurityException e) {
            Log.w(TAG, "no permission to read the device name");
        }
        return cachedName == null ? "" : cachedName;
    }

    void setCachedName(String name) {
        if (name != null) cachedName = name;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public ConnectionState getState() {
        return state;
    }

    public List<BluetoothGattService> getServices() {
        BluetoothGatt g = gatt;
        return g == null ? Collections.<BluetoothGattService>emptyList() : g.getServices();
    }

    public BluetoothGattCharacteristic getCharacteristic(UUID serviceUUID, UUID characteristicUUID) {
        BluetoothGatt g = gatt;
        BluetoothGattService service = g == null ? null : g.getService(serviceUUID);
        return service == null ? null : service.getCharacteristic(characteristicUUID);
    }

    /** Connects unless a link exists or is being made; autoConnect waits for the device to appear. */
    void connect(BluetoothPeripheralCallback peripheralCallback, boolean autoConnect) {
        callback = peripheralCallback;
        if (state != ConnectionState.DISCONNECTED) return;
        state = ConnectionState.CONNECTING;
        gatt = device.connectGatt(context, autoConnect, gattCallback, BluetoothDevice.TRANSPORT_LE);
        if (gatt == null) {
            state = ConnectionState.DISCONNECTED;
            central.connectionFailed(this, HciStatus.ERROR);
        }
    }

    /** Drops the link, or gives up a pending connection attempt; reported at once, whether or not the stack reports it too. */
    public void cancelConnection() {
        BluetoothGatt g = gatt;
        if (g == null) return;
        state = ConnectionState.DISCONNECTING;
        g.disconnect();
        if (gatt == g) closed(HciStatus.CONNECTION_TERMINATED_BY_LOCAL_HOST, true);
    }

    public boolean readCharacteristic(UUID serviceUUID, UUID characteristicUUID) {
        return readCharacteristic(getCharacteristic(serviceUUID, characteristicUUID));
    }

    public boolean readCharacteristic(final BluetoothGattCharacteristic characteristic) {
        if (characteristic == null || state != ConnectionState.CONNECTED) return false;
        if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_READ) == 0) return false;
        return enqueue(() -> gatt.readCharacteristic(characteristic));
    }

    public boolean writeCharacteristic(UUID serviceUUID, UUID characteristicUUID, byte[] value, WriteType writeType) {
        return writeCharacteristic(getCharacteristic(serviceUUID, characteristicUUID), value, writeType);
    }

    public boolean writeCharacteristic(final BluetoothGattCharacteristic characteristic, byte[] value, final WriteType writeType) {
        if (characteristic == null || value == null || state != ConnectionState.CONNECTED) return false;
        int needed = writeType == WriteType.WITH_RESPONSE ? BluetoothGattCharacteristic.PROPERTY_WRITE : BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE;
        if ((characteristic.getProperties() & needed) == 0) return false;
        final byte[] bytes = value.clone();
        return enqueue(() -> {
            characteristic.setWriteType(writeType.writeType);
            characteristic.setValue(bytes);
            return gatt.writeCharacteristic(characteristic);
        });
    }

    public boolean setNotify(UUID serviceUUID, UUID characteristicUUID, boolean enable) {
        return setNotify(getCharacteristic(serviceUUID, characteristicUUID), enable);
    }

    /** Turns notifications (or indications, where only those are offered) on or off, locally and in the device's CCC descriptor. */
    public boolean setNotify(final BluetoothGattCharacteristic characteristic, final boolean enable) {
        if (characteristic == null || state != ConnectionState.CONNECTED) return false;
        final BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CCC_DESCRIPTOR);
        int properties = characteristic.getProperties();
        if (descriptor == null || (properties & (BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_INDICATE)) == 0) return false;
        final byte[] value = !enable ? BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE
                : (properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0 ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                : BluetoothGattDescriptor.ENABLE_INDICATION_VALUE;
        return enqueue(() -> {
            if (!gatt.setCharacteristicNotification(characteristic, enable)) return false;
            descriptor.setValue(value);
            return gatt.writeDescriptor(descriptor);
        });
    }

    public boolean requestMtu(final int mtu) {
        if (state != ConnectionState.CONNECTED) return false;
        return enqueue(() -> gatt.requestMtu(mtu));
    }

    private interface Command {
        boolean run();
    }

    private boolean enqueue(final Command command) {
        synchronized (commands) {
            commands.add(() -> {
                BluetoothGatt g = gatt;
                boolean started = false;
                try {
                    started = g != null && command.run();
                } catch (RuntimeException e) {
                    Log.e(TAG, "GATT command failed: " + e);
                }
                // In this stub, a command that cannot be started is logged and dropped at once,
                // and the queue moves on. BLESSED instead retries a failed command a limited
                // number of times before it gives up on it.
                if (!started) {
                    Log.w(TAG, "GATT command could not be started on " + getAddress());
                    completedCommand();
                }
            });
        }
        nextCommand();
        return true;
    }

    private void nextCommand() {
        final Runnable command;
        synchronized (commands) {
            if (busy || commands.isEmpty()) return;
            busy = true;
            command = commands.peek();
        }
        handler.post(command);
    }

    private void completedCommand() {
        synchronized (commands) {
            if (!busy) return;
            busy = false;
            commands.poll();
        }
        nextCommand();
    }

    private void closed(HciStatus status, boolean wasConnected) {
        BluetoothGatt g = gatt;
        gatt = null;
        state = ConnectionState.DISCONNECTED;
        synchronized (commands) {
            commands.clear();
            busy = false;
        }
        if (g != null) g.close();
        if (wasConnected) central.disconnected(this, status);
        else central.connectionFailed(this, status);
    }

    private void post(Runnable r) {
        handler.post(() -> {
            if (callback != null) r.run();
        });
    }

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(final BluetoothGatt g, int status, int newState) {
            if (g != gatt) return;
            if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
                state = ConnectionState.CONNECTED;
                handler.post(() -> {
                    if (g == gatt && !g.discoverServices()) g.disconnect();
                });
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED || status != BluetoothGatt.GATT_SUCCESS) {
                boolean wasConnected = state == ConnectionState.CONNECTED || state == ConnectionState.DISCONNECTING;
                closed(HciStatus.fromValue(status), wasConnected);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            if (g != gatt) return;
            if (status != BluetoothGatt.GATT_SUCCESS) {
                g.disconnect();
                return;
            }
            central.connected(BluetoothPeripheral.this);
            post(() -> callback.onServicesDiscovered(BluetoothPeripheral.this));
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            onCharacteristicRead(g, characteristic, characteristic.getValue(), status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, final BluetoothGattCharacteristic characteristic, byte[] value, int status) {
            final byte[] bytes = value == null ? new byte[0] : value.clone();
            final GattStatus gattStatus = GattStatus.fromValue(status);
            post(() -> callback.onCharacteristicUpdate(BluetoothPeripheral.this, bytes, characteristic, gattStatus));
            completedCommand();
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic) {
            onCharacteristicChanged(g, characteristic, characteristic.getValue());
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, final BluetoothGattCharacteristic characteristic, byte[] value) {
            final byte[] bytes = value == null ? new byte[0] : value.clone();
            post(() -> callback.onCharacteristicUpdate(BluetoothPeripheral.this, bytes, characteristic, GattStatus.SUCCESS));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, final BluetoothGattCharacteristic characteristic, int status) {
            byte[] value = characteristic.getValue();
            final byte[] bytes = value == null ? new byte[0] : value.clone();
            final GattStatus gattStatus = GattStatus.fromValue(status);
            post(() -> callback.onCharacteristicWrite(BluetoothPeripheral.this, bytes, characteristic, gattStatus));
            completedCommand();
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, final BluetoothGattDescriptor descriptor, int status) {
            if (CCC_DESCRIPTOR.equals(descriptor.getUuid())) {
                final GattStatus gattStatus = GattStatus.fromValue(status);
                post(() -> callback.onNotificationStateUpdate(BluetoothPeripheral.this, descriptor.getCharacteristic(), gattStatus));
            }
            completedCommand();
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, final int mtu, int status) {
            final GattStatus gattStatus = GattStatus.fromValue(status);
            post(() -> callback.onMtuChanged(BluetoothPeripheral.this, mtu, gattStatus));
            completedCommand();
        }
    };
}
