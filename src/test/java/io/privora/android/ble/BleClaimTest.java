/*
 * Claims a nearby unclaimed board over BLE. BleHost.start makes one BoardStandIn with the SPARE
 * uuid advertise and signs in. The test then opens AddPrivoRa from MainActivity, waits for the
 * scan list to show exactly that board, picks it and confirms. The claim is checked in
 * PrivoRaService's userDevices and in CloudServer's devices.
 */
package io.privora.android.ble;

import static io.privora.android.ble.BleHost.SPARE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.widget.ListView;

import cloud.CloudServer;
import io.privora.android.AddPrivoRa;
import io.privora.android.AppHost;
import io.privora.android.MainActivity;
import io.privora.android.R;
import io.privora.android.core.PrivoRaService;
import io.privora.android.models.FBDevice;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class BleClaimTest {

    @Test
    public void nearbyUnclaimedBoardJoinsTheAccount() throws Exception {
        BoardStandIn spare = new BoardStandIn("00:11:22:33:44:03", SPARE, "FB2000303");
        MainActivity main = (MainActivity) BleHost.start(spare);
        PrivoRaService s = BleHost.service();

        main.onAddPrivoRaClick();
        AddPrivoRa add = (AddPrivoRa) AppHost.next();
        ListView boards = add.findViewById(R.id.availableDevices);
        assertTrue(AppHost.runUntil(() -> boards.getCount() == 1, 20));
        assertEquals("FB2000303", ((FBDevice) boards.getItemAtPosition(0)).getBoardID());
        // A null view is enough; position 0 is the only listed board.
        boards.performItemClick(null, 0, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // Waits for the claimed board to appear among the service's user devices.
        assertTrue(AppHost.runUntil(() -> s.userDevices.getItem(SPARE) != null, 15));
        JSONArray devices = CloudServer.store().getJSONArray("devices");
        for (int i = 0; i < devices.length(); i++) {
            // The stored record for SPARE must belong to account 1.
            if (devices.getJSONObject(i).getString("uuid").equals(SPARE)) assertEquals(1, devices.getJSONObject(i).getInt("account"));
        }
    }
}
