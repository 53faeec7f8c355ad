package io.privora.android.ble;

import static io.privora.android.ble.BleHost.SMOKER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import io.privora.android.AppHost;
import io.privora.android.MainActivity;
import io.privora.android.ManageWifi2;
import io.privora.android.R;
import io.privora.android.core.PrivoRaService;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class BleWifiTest {

    @Test
    public void wifiIsSetUpOverBluetoothFromTheBoardsSiteScan() throws Exception {
        BoardStandIn smoker = new BoardStandIn("00:11:22:33:44:01", SMOKER, "FB2D00101");
        // a name of three-byte characters that the board's 20-byte chunks cut through
        String backyard = "裏庭のスモーカー用ネットワーク";
        smoker.networks.addAll(List.of("Garage", backyard));
        MainActivity main = (MainActivity) BleHost.start(smoker);
        PrivoRaService s = BleHost.service();
        assertTrue(AppHost.runUntil(() -> smoker.token != null, 20));

        main.onDeviceSelected(s.userDevices.getItem(SMOKER));
        Activity hub = AppHost.next();
        ManageWifi2 wifi = open(hub);
        wifi.findViewById(R.id.view_networks_button).performClick();
        assertTrue(AppHost.runUntil(() -> ShadowDialog.getLatestDialog() instanceof MaterialDialog, 10));
        MaterialDialog picker = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals(List.of("Garage", backyard), picker.getItems());
        picker.setSelectedIndex(1);
        picker.getActionButton(DialogAction.POSITIVE).performClick();
        ((TextView) wifi.findViewById(R.id.txtPassword)).setText("smoke-signal");
        wifi.findViewById(R.id.connect_button).performClick();

        assertTrue(AppHost.runUntil(() -> "wifionline".equals(s.userDevices.getItem(SMOKER).getWifiStatus()), 10));
        assertEquals(backyard, smoker.ssid);
        assertEquals("smoke-signal", smoker.password);
        assertNotEquals(backyard, smoker.command("swc").getString("fi1"));
        wifi = open(hub);
        assertEquals(backyard, ((TextView) wifi.findViewById(R.id.lblWiFiStatus2)).getText().toString());
        assertEquals(View.VISIBLE, wifi.findViewById(R.id.wifiStatusGroup).getVisibility());

        wifi.findViewById(R.id.reset_wifi_button).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(AppHost.runUntil(() -> smoker.command("purgewifirx") != null && smoker.ssid.isEmpty(), 10));
    }

    private static ManageWifi2 open(Activity hub) throws InterruptedException {
        hub.findViewById(R.id.btnDeviceWifi).performClick();
        ManageWifi2 wifi = (ManageWifi2) AppHost.next();
        AppHost.runUntil(() -> true, 1);
        return wifi;
    }
}
