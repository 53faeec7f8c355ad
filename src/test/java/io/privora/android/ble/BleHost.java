package io.privora.android.ble;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;

import io.privora.android.AppHost;
import io.privora.android.core.PrivoRaService;

import org.robolectric.RuntimeEnvironment;

/** The phone for the BLE tests: Bluetooth on and allowed, the boards in range, the app started and the seed's cook signed in. */
final class BleHost {
    static final String SMOKER = "7d3c1a52-6f0e-4b8e-9c21-5a8f0e2b7c11", SPARE = "c9d8e7f6-a5b4-4c3d-9e2f-1a0b9c8d7e6f";
    static final String TOKEN = "4f1c2a9e7b3d40e8a6c5f0b1d2e3a4b5c6d7e8f9";

    private BleHost() {
    }

    /** Returns MainActivity. */
    static Activity start(BoardStandIn... boards) throws Exception {
        AppHost.cloud();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        int rssi = -50;
        for (BoardStandIn b : boards) b.advertise(rssi--);
        return AppHost.signIn("cook@example.com", "smokering1");
    }

    static PrivoRaService service() {
        return PrivoRaService.getInstance(RuntimeEnvironment.getApplication());
    }
}
