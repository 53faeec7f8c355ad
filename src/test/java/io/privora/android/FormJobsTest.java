package io.privora.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import cloud.CloudServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/** The form screens of issue 9, each from the app's start after login, against the cloud stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp")
public class FormJobsTest {

    @After
    public void tearDown() throws Exception {
        AppHost.reset();
    }

    @Test
    public void editAccountSendsNamesCompanyToneAndAlerts() throws Exception {
        ShadowLog.stream = System.out;
        Activity main = AppHost.login();
        main.findViewById(R.id.nav_settings2).performClick();
        AppHost.runUntil(() -> main.findViewById(R.id.manage_account_button) != null, 5);
        main.findViewById(R.id.manage_account_button).performClick();
        Activity account = AppHost.next();
        System.out.println("ACCOUNT " + account + " " + AppHost.texts(account));
        shadowOf(account).clickMenuItem(R.id.action_edit_account);
        Activity edit = AppHost.next();
        AppHost.runUntil(() -> false, 1);
        System.out.println("EDIT " + edit + " " + AppHost.texts(edit));
    }

    static View cell(Activity activity, String title) {
        View found = find(activity.getWindow().getDecorView(), title);
        return found == null ? null : (View) found.getParent();
    }

    private static View find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
