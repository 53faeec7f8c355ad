package io.privora.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import cloud.CloudServer;

import java.time.Instant;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The dashboard of issue 7, from the app's start after login, against the cloud stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DashboardJobsTest {

    @After
    public void tearDown() throws Exception {
        AppHost.reset();
    }

    static JSONObject device(int index) throws Exception {
        return CloudServer.store().getJSONArray("devices").getJSONObject(index);
    }

    /** The app's MQTT broker on this machine, set before the application starts. */
    @BeforeClass
    public static void broker() throws Exception {
        MqttBroker.start();
    }

    /** Signs in the seed account on the store as the test left it. */
    static Activity signIn() throws Exception {
        return AppHost.signIn("cook@example.com", "smokering1");
    }

    static String state(Activity main) {
        androidx.recyclerview.widget.RecyclerView rv = main.findViewById(R.id.widgetContainer);
        StringBuilder sb = new StringBuilder(AppHost.texts(main).toString());
        sb.append(" frags=").append(((androidx.fragment.app.FragmentActivity) main).getSupportFragmentManager().getFragments());
        if (rv != null) { sb.append(" rv=").append(rv.getHeight()).append(" n=").append(rv.getChildCount()).append(" att=").append(rv.isAttachedToWindow()); for (int i = 0; i < rv.getChildCount(); i++) sb.append(" ").append(rv.getChildAt(i).getVisibility()).append("/").append(rv.getChildAt(i).getHeight()); }
        return sb.toString();
    }

    static boolean shows(Activity activity, String... texts) {
        return AppHost.texts(activity).containsAll(List.of(texts));
    }

    @Test
    public void widgetsShowEachChannelTheSessionSparkAndRunningProgram() throws Exception {
        AppHost.cloud();
        JSONArray drivelogs = device(0).getJSONArray("drivelogs");
        drivelogs.getJSONObject(drivelogs.length() - 1).put("programinfo", new JSONObject()
                .put("uuid", "5f0c6b7e-2d1a-4c3b-9e8f-7a6b5c4d3e2f").put("stepuuid", "a1b2c3d4-0001-4000-8000-000000000001")
                .put("state", 1).put("elapsed", 600).put("stepposition", 0).put("lastupdated", Instant.now().toString()));
        Activity main = signIn();

        // realtime cells of both devices, the latest session, the spark detail and the program
        assertTrue(state(main), AppHost.runUntil(() -> shows(main, "Pit", "222°F", "Brisket", "180°F",
                "Oven", "350°F", "Roast", "118°F", "Sunday Roast", "Low and slow", "Running"), 60));

        View session = main.findViewById(R.id.session_detail_title);
        long now = SystemClock.uptimeMillis();
        ((View) session.getParent().getParent()).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(SessionDetailActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(2, opened.getIntExtra("session", 0));
    }

    @Test
    @Config(qualifiers = "h1400dp")   // a tall screen, so the matrix lists every row without scrolling
    public void menuSwitchesDetailAndAllChannelsAndSharesTheSession() throws Exception {
        AppHost.cloud();
        JSONArray templogs = device(1).getJSONArray("templogs");   // "Roast" (channel 2) without readings
        for (int i = templogs.length() - 1; i >= 0; i--) {
            if (templogs.getJSONObject(i).getInt("channel") == 2) {
                templogs.remove(i);
            }
        }
        Activity main = signIn();
        assertTrue(AppHost.runUntil(() -> shows(main, "Pit", "222°F", "Detail"), 60));

        MainTabsTest.tap(main, "Detail");   // the action bar's toggle: matrix rows per channel with the device name
        assertTrue(state(main), AppHost.runUntil(() -> shows(main, "Backyard Smoker", "Kitchen Probe", "Chart",
                "Pit", "222°F", "Brisket", "180°F", "Oven", "350°F")
                && !AppHost.texts(main).contains("Roast"), 20));
        shadowOf(main).clickMenuItem(R.id.action_detail_view_toggle_active);   // Show All
        assertTrue(AppHost.runUntil(() -> AppHost.texts(main).contains("Roast"), 20));

        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) { }
        shadowOf(main).clickMenuItem(R.id.shareSessionRealtime);
        Intent[] chooser = {null};
        assertTrue(AppHost.runUntil(() -> (chooser[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null, 20));
        assertEquals(Intent.ACTION_CHOOSER, chooser[0].getAction());
        Intent send = chooser[0].getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT), send.getStringExtra(Intent.EXTRA_TEXT).startsWith("Sunday Roast https://share.example/"));
    }

    @Test
    public void accountWithoutDriveDeviceOrSessionSeesItsTemperatures() throws Exception {
        AppHost.cloud();
        device(0).put("model", "FBX2").put("drivelogs", new JSONArray());
        CloudServer.store().put("sessions", new JSONArray());
        Activity main = signIn();
        assertTrue(state(main), AppHost.runUntil(() -> shows(main, "Pit", "222°F", "Brisket", "180°F",
                "Oven", "350°F", "Roast", "118°F"), 60));
        assertFalse(AppHost.texts(main).contains("Sunday Roast"));
    }
}
