/*
 * Posts readings that a board kept while off Wi-Fi. The board is preloaded with readings, and the
 * cloud's publisher captures what arrives on the smoker's autofill topic. Once the board holds a
 * token and reports Wi-Fi offline, the first autofill payload's templogs must equal the board's
 * readings.
 */
package io.privora.android.ble;

import static io.privora.android.ble.BleHost.SMOKER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cloud.CloudServer;
import io.privora.android.AppHost;

import java.time.Instant;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BleGapFillTest {

    @Test
    public void readingsABoardKeptOffWifiArePostedToTheCloud() throws Exception {
        BoardStandIn smoker = new BoardStandIn("00:11:22:33:44:01", SMOKER, "FB2D00101");
        Instant now = Instant.now();
        // Five channel-1 readings from 50 down to 10 minutes ago. At 50 minutes the temperature is
        // 230 − 5.0 = 225.0, and at 10 minutes it is 229.0.
        for (int minutes = 50; minutes >= 10; minutes -= 10) smoker.reading(1, 230 - minutes / 10.0, now.minusSeconds(minutes * 60));
        BleHost.start(smoker);
        List<String> posted = new CopyOnWriteArrayList<>();
        CloudServer.setPublisher((topic, payload) -> {
            if (topic.equals(SMOKER + "/autofill")) posted.add(payload);
        });
        assertTrue(AppHost.runUntil(() -> smoker.token != null, 20));

        smoker.wifi("wifioffline", null);
        assertTrue(AppHost.runUntil(() -> !posted.isEmpty(), 20));
        assertEquals(smoker.readings.toString(), new JSONObject(posted.get(0)).getJSONArray("templogs").toString());
    }
}
