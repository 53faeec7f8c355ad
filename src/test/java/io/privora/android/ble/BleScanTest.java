package io.privora.android.ble;

import static io.privora.android.ble.BleHost.SMOKER;
import static io.privora.android.ble.BleHost.SPARE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ImageView;
import android.widget.ListView;

import io.privora.android.AppHost;
import io.privora.android.MainActivity;
import io.privora.android.R;
import io.privora.android.core.PrivoRaService;
import io.privora.android.models.FBDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BleScanTest {

    @Test
    public void deviceListShowsNearbyBoardsWithTheirBluetoothState() throws Exception {
        BoardStandIn smoker = new BoardStandIn("00:11:22:33:44:01", SMOKER, "FB2D00101");
        BoardStandIn spare = new BoardStandIn("00:11:22:33:44:03", SPARE, "FB2000303");
        MainActivity main = (MainActivity) BleHost.start(smoker, spare);
        PrivoRaService s = BleHost.service();
        assertTrue(AppHost.runUntil(() -> s.userDevices.getItem(SMOKER).isBleConnected() && s.nearbyDevices.getItem(SPARE) != null, 20));

        main.displayView(0);
        assertTrue(AppHost.runUntil(() -> main.findViewById(R.id.devicesList) != null, 5));
        ListView list = main.findViewById(R.id.devicesList);
        assertTrue(AppHost.runUntil(() -> list.getChildCount() == 2, 10));
        for (int i = 0; i < 2; i++) {
            FBDevice d = (FBDevice) list.getItemAtPosition(i);
            ImageView icon = list.getChildAt(i).findViewById(R.id.device_row_bluetooth_icon);
            int expected = d.getDeviceID().equals(SMOKER) ? R.drawable.bluetooth_connected : R.drawable.bluetooth_disabled;
            assertEquals(d.getTitle(), expected, shadowOf(icon.getDrawable()).getCreatedFromResId());
        }
        assertEquals(false, s.getOrphanFireBoards().getItem(SPARE).getClaimed());
    }
}
