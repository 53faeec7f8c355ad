package io.privora.android;

import android.app.Activity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class I7ProbeTmp {
    @Test
    public void probe() throws Exception {
        Activity main = AppHost.login();
        AppHost.runUntil(() -> false, 10);
        System.out.println("TEXTS " + AppHost.texts(main));
    }
}
