package io.privora.android;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AnalyzeJobsTest {

    @After
    public void tearDown() throws Exception {
        AppHost.reset();
    }

    @Test
    public void explore() throws Exception {
        ShadowLog.stream = System.out;
        Activity main = AppHost.login();
        AppHost.runUntil(() -> false, 3);
        main.findViewById(R.id.nav_analyze).performClick();
        AppHost.runUntil(() -> false, 5);
        System.out.println("SCREEN " + AppHost.texts(main));
    }
}
