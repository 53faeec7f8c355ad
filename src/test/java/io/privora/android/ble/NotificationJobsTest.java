package io.privora.android.ble;

import static io.privora.android.ble.BleHost.SMOKER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import cloud.CloudServer;
import io.privora.android.AccountActivity;
import io.privora.android.AppHost;
import io.privora.android.MainActivity;
import io.privora.android.R;
import io.privora.android.SplashActivity;
import io.privora.android.UncaughtErrorDialogActivity;
import io.privora.android.core.ForegroundService;
import io.privora.android.core.PrivoRaNotificationService;
import io.privora.android.core.PrivoRaUtility;

import java.time.Instant;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Alerts, push, keep-alive and the error screen, from the app's start after login. */
@RunWith(RobolectricTestRunner.class)
public class NotificationJobsTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private final NotificationManager tray = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    private ServiceController<ForegroundService> keepAlive;
    private int starts;

    @After
    public void reset() throws Exception {
        AppHost.reset();
    }

    @Test
    public void aReadingPastAnAlertNotifiesOnTheChannelOfTheUsersTone() throws Exception {
        BoardStandIn smoker = new BoardStandIn("00:11:22:33:44:01", SMOKER, "FB2D00101");
        Activity main = BleHost.start(smoker);
        assertTrue(AppHost.runUntil(() -> smoker.command("channels") != null, 30));
        smoker.reading(2, 205.5, Instant.now());
        assertTrue(AppHost.runUntil(() -> shown(1) != null, 10));
        assertShown(1, "default_privora_channel", "Brisket alert", "Brisket is at 205.5, above 203");

        // Later the cook picks the long tone elsewhere; Settings reloads the account (at most once in 5 s).
        account().getJSONObject("userprofile").put("notification_tone", "long");
        AppHost.runUntil(() -> false, 6);
        main.findViewById(R.id.nav_settings2).performClick();
        assertTrue(AppHost.runUntil(() -> BleHost.service().getUserNotificationTone(0).equals("long"), 10));
        smoker.reading(1, 190, Instant.now());
        assertTrue(AppHost.runUntil(() -> shown(1).getChannelId().equals("long_privora_channel"), 20));
        assertShown(1, "long_privora_channel", "Pit alert", "Pit is at 190.0, below 200");
    }

    @Test
    public void pushTokenIsPostedAndMessagesShownUntilLogOut() throws Exception {
        Activity main = AppHost.login();
        Intent started;
        do started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        while (!started.getComponent().getClassName().equals(PrivoRaNotificationService.class.getName()));
        PrivoRaNotificationService push = Robolectric.buildService(PrivoRaNotificationService.class, started).create().get();
        push.handleIntent(new Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", "fcm-token-1"));
        JSONArray tokens = account().getJSONArray("notification_tokens");
        assertTrue(AppHost.runUntil(() -> tokens.length() == 1 && tokens.optJSONObject(0).optString("token").equals("fcm-token-1"), 10));

        push.handleIntent(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("gcm.n.e", "1")
                .putExtra("gcm.n.title", "Brisket is done").putExtra("gcm.n.body", "Brisket reached 203°F").putExtra("gcm.n.sound2", "short_tone"));
        assertShown(1, "short_privora_channel", "Brisket is done", "Brisket reached 203°F");

        main.findViewById(R.id.nav_settings2).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(R.id.manage_account_button).performClick();
        Activity account = AppHost.next();
        assertEquals(AccountActivity.class, account.getClass());
        shadowOf(account).clickMenuItem(R.id.nav_account_logout);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(AppHost.runUntil(() -> tokens.length() == 0, 10));
    }

    @Test
    public void keepAliveShowsTheCurrentTemperaturesUntilSwitchedOff() throws Exception {
        BoardStandIn smoker = new BoardStandIn("00:11:22:33:44:01", SMOKER, "FB2D00101");
        Activity main = BleHost.start(smoker);
        main.findViewById(R.id.nav_settings2).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        PrivoRaUtility.updatePersistentNotification("Ready for temps", "");   // an update that comes before the start
        system();
        main.findViewById(R.id.togglePersistent).performClick();
        system();
        assertShown(302, "privora_notification_persist", "Current Temp", "Ready for temps");

        assertTrue(AppHost.runUntil(() -> smoker.token != null, 30));
        smoker.reading(1, 231.5, Instant.now());
        assertTrue(AppHost.runUntil(() -> system() && shown(302).extras.getString(Notification.EXTRA_TITLE).contains("Pit: 231.5°F"), 10));
        assertEquals("privora_notification_persist", shown(302).getChannelId());

        main.findViewById(R.id.togglePersistent).performClick();
        system();
        assertNull(shown(302));
    }

    @Test
    public void anUncaughtErrorOpensTheErrorScreenWhichGoesBackThroughTheSplash() throws Exception {
        AppHost.login();
        Thread worker = new Thread(() -> {
            throw new IllegalStateException("a fault on a worker thread");
        });
        worker.start();
        worker.join();
        Activity error = AppHost.next();
        assertTrue(error instanceof UncaughtErrorDialogActivity && error.isFinishing());
        Activity splash = AppHost.next();
        assertEquals(SplashActivity.class, splash.getClass());
        assertEquals(MainActivity.class, AppHost.follow(splash, 8).getClass());
    }

    /** The system's part for the keep-alive service: it creates the service the app starts and hands it each start. */
    private boolean system() {
        Intent i;
        while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (!i.getComponent().getClassName().equals(ForegroundService.class.getName())) continue;
            if (keepAlive == null) keepAlive = Robolectric.buildService(ForegroundService.class, i).create();
            keepAlive.withIntent(i).startCommand(0, ++starts);
        }
        return true;
    }

    private static JSONObject account() throws Exception {
        return CloudServer.store().getJSONArray("accounts").getJSONObject(0);
    }

    private Notification shown(int id) {
        return shadowOf(tray).getNotification(id);
    }

    private void assertShown(int id, String channel, String title, String text) {
        Notification n = shown(id);
        assertEquals(channel, n.getChannelId());
        assertTrue("the app made " + channel, tray.getNotificationChannel(channel) != null);
        assertEquals(title, n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(text, n.extras.getString(Notification.EXTRA_TEXT));
    }
}
