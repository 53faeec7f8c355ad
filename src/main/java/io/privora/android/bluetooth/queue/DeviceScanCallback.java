package io.privora.android.bluetooth.queue;

/**
 * Receiver of the queue service's scan results. BluetoothQueueService only declares a field of
 * this type and never scans, so it has no members.
 */
public interface DeviceScanCallback {
}
