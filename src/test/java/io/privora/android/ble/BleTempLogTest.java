package io.privora.android.ble;

import static io.privora.android.ble.BleHost.SMOKER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import io.privora.android.AppHost;
import io.privora.android.core.PrivoRaService;
import io.privora.android.models.FBTemp;

import java.time.Instant;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BleTempLogTest {

    @Test
    public void boardReadingsReachTheChannelAfterTheTokenHandshake() throws Exception {
        BoardStandIn smoker = new BoardStandIn("00:11:22:33:44:01", SMOKER, "FB2D00101");
        BleHost.start(smoker);
        assertTrue(AppHost.runUntil(() -> smoker.token != null, 20));
        assertEquals(BleHost.TOKEN, smoker.token);
        assertNotEquals(BleHost.TOKEN, smoker.command("setauthrx").getString("fi1"));

        smoker.reading(2, 161.5, Instant.now());
        PrivoRaService s = BleHost.service();
        assertTrue(AppHost.runUntil(() -> {
            FBTemp t = s.userDevices.getItem(SMOKER).getChannel(2).getCurrentTemp();
            return t != null && t.getTemperatureValue() == 161.5;
        }, 10));
    }
}
