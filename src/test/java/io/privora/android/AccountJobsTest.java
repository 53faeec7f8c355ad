package io.privora.android;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The account jobs of issue 3, each from the app's start against the cloud stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

    @After
    public void tearDown() throws Exception {
        AppHost.reset();
    }

    @Test
    public void logInReachesMain() throws Exception {
        Activity main = AppHost.login();
        assertEquals(MainActivity.class, main.getClass());
    }
}
