package io.privora.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import io.privora.android.core.ForegroundService;
import io.privora.android.core.PrivoRaService;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** The Settings tab with the account's devices, and the tab choice across a resume. */
@RunWith(RobolectricTestRunner.class)
public class MainTabsTest {

    @BeforeClass
    public static void broker() throws Exception {
        // The broker has to run before the application starts so that the app's MQTT client
        // connects to it.
        MqttBroker.start();
    }

    @After
    public void tearDown() throws Exception {
        AppHost.reset();
    }

    @Test
    public void settingsTabListsDevicesWithTheirStateAndOpensItsLinks() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Granting the Bluetooth and location permissions allows the refresh action below to start
        // a scan.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT);
        AppHost.cloud();
        // Gives the first cloud device a device log dated now; its battery value of 0.87 is then
        // shown as "87%", which is one of the texts awaited below.
        DashboardJobsTest.device(0).put("device_log", new JSONObject().put("date", Instant.now().toString())
                .put("ssid", "Pitnet").put("vBattPer", 0.87).put("signallevel", -60).put("boardID", "FB2D00101")
                .put("deviceID", "7d3c1a52-6f0e-4b8e-9c21-5a8f0e2b7c11").put("versionJava", "8.9.0").put("versionNode", "2.4.1")
                .put("versionUtils", "1.7.2"));
        Activity main = DashboardJobsTest.signIn();
        tap(main, "Settings");
        // Waits until both device titles and the battery percentage are on screen.
        DashboardJobsTest.await(main, 40, "Backyard Smoker", "Kitchen Probe", "87%");

        // rows by title: Wi-Fi and battery of the board with a recent device log, neither for the other, no Bluetooth link
        RecyclerView rows = main.findViewById(R.id.devicesRecyclerView);
        // Rows are taken by position and then checked by title, so a change in order fails at the
        // title check rather than silently.
        View smoker = rows.getChildAt(0);
        View probe = rows.getChildAt(1);
        assertEquals("Backyard Smoker", ((TextView) smoker.findViewById(R.id.device_row_title)).getText().toString());
        assertEquals(View.VISIBLE, smoker.findViewById(R.id.device_row_wifi_icon).getVisibility());
        assertEquals(View.VISIBLE, smoker.findViewById(R.id.device_row_battery_icon).getVisibility());
        // The probe's Wi-Fi icon is INVISIBLE, which keeps its space, while its battery text is
        // GONE.
        assertEquals(View.INVISIBLE, probe.findViewById(R.id.device_row_wifi_icon).getVisibility());
        assertEquals(View.GONE, probe.findViewById(R.id.device_row_battery_per).getVisibility());
        assertEquals(View.GONE, smoker.findViewById(R.id.device_row_bluetooth_icon).getVisibility());

        shadowOf(main).clickMenuItem(R.id.action_refresh_devices);
        assertTrue(AppHost.runUntil(() -> ShadowToast.showedToast("Scanning for FireBoards..."), 10));

        // Drains the queue of services started so far, so the next check sees only the service
        // started by the toggle.
        while (shadowOf(app).getNextStartedService() != null) { }
        main.findViewById(R.id.togglePersistent).performClick();
        // The keep-alive choice is stored as the string "true", and the foreground service is
        // started at the same time.
        assertEquals("true", PrivoRaService.getInstance(main).readData("keep_alive"));
        assertEquals(ForegroundService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        // Empties the queue of started activities, so each click below can be matched to exactly
        // the one intent it started.
        while (shadowOf(app).getNextStartedActivity() != null) { }
        List<String> opened = new ArrayList<>();
        for (int id : new int[] {R.id.add_privora_button, R.id.manage_account_button, R.id.privacy_policy_button, R.id.kb_button,
                R.id.shopRow, R.id.tos_button}) {
            main.findViewById(id).performClick();
            Intent started = shadowOf(app).getNextStartedActivity();
            // In-app screens are recorded by their short class name; web links have no component,
            // so their URI is recorded instead.
            opened.add(started.getComponent() != null ? started.getComponent().getShortClassName() : started.getDataString());
        }
        // The expected entries follow the order of the ids in the loop above.
        assertEquals(List.of(".AddPrivoRa", ".AccountActivity", "https://www.company.example/privacy/",
                "https://docs.company.example/start?utm_source=android", "https://www.company.example/shop/?utm_source=android",
                "https://www.company.example/terms/"), opened);
    }

    @Test
    public void chosenTabStaysAfterLeavingAndReturning() throws Exception {
        AppHost.cloud();
        Activity main = DashboardJobsTest.signIn();
        tap(main, "Sessions");
        FragmentManager fragments = ((FragmentActivity) main).getSupportFragmentManager();
        // Waits until the sessions fragment is both attached and visible, so the check after the
        // resume compares like with like.
        assertTrue(AppHost.runUntil(() -> fragments.findFragmentByTag("sessions") != null && fragments.findFragmentByTag("sessions").isVisible(), 30));

        // the person leaves the app and comes back to it
        ReflectionHelpers.callInstanceMethod(Activity.class, main, "performPause");
        ReflectionHelpers.callInstanceMethod(Activity.class, main, "performStop",
                ClassParameter.from(boolean.class, false), ClassParameter.from(String.class, "test"));
        // Lets pending work run while the activity is stopped, before it resumes.
        AppHost.runUntil(() -> false, 1);
        ReflectionHelpers.callInstanceMethod(Activity.class, main, "performResume",
                ClassParameter.from(boolean.class, false), ClassParameter.from(String.class, "test"));
        AppHost.runUntil(() -> false, 3);

        // After the resume, both the visible fragment and the bottom navigation's selection must
        // still be Sessions.
        assertTrue(fragments.findFragmentByTag("sessions").isVisible());
        assertEquals(R.id.nav_sessions, ((BottomNavigationView) main.findViewById(R.id.bottom_navigation_view)).getSelectedItemId());
    }

    /** Taps the view showing the text as a finger would: the nearest clickable view around it. */
    static void tap(Activity activity, String text) {
        // Returns the first visible match in depth-first order; if there is none, the loop is
        // skipped and the assertion fails.
        View view = find(activity.getWindow().getDecorView(), text);
        while (view != null && !view.isClickable()) {
            // Climbs toward the root until a clickable view is found; the view root is not a View,
            // so the climb ends with null.
            view = view.getParent() instanceof View ? (View) view.getParent() : null;
        }
        // Fails if no clickable ancestor exists or if performClick returns false because no click
        // listener ran.
        assertTrue("nothing to tap at " + text, view != null && view.performClick());
    }

    static View find(View view, String text) {
        // An invisible view hides its whole subtree, so nothing a person could not see is matched.
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        // Only an exact, whole-text match counts.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
