/*
 * Drives the account flows from a fresh launch through AppHost: signing in, a rejected password,
 * creating an account, the password-reset mail, start-up with a good or bad saved token, and the
 * account screen with sign-out. Each test checks which activity it reaches. It also checks the
 * cloud store's accounts and outbox, or the PrivoRaService token and readiness. tearDown resets
 * AppHost after every test, so no test inherits another's signed-in state.
 */
package io.privora.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import cloud.CloudServer;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import io.privora.android.core.PrivoRaCache;
import io.privora.android.core.PrivoRaService;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The account jobs, each from the app's start against the cloud stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

    @After
    public void tearDown() throws Exception {
        // Runs after every test, so a token or activity left by one test cannot steer the next
        // test's launch.
        AppHost.reset();
    }

    /**
     * The same service instance the app uses, so its token and readiness show what the screens
     * did.
     */
    private static PrivoRaService service() {
        return PrivoRaService.getInstance(PrivoRaApplication.getContext());
    }

    /**
     * Linear search of the store's accounts array by email. It returns the first match, or null
     * when no account has that address.
     */
    private static JSONObject account(String email) throws Exception {
        JSONArray accounts = CloudServer.store().getJSONArray("accounts");
        for (int i = 0; i < accounts.length(); i++) {
            if (accounts.getJSONObject(i).getString("email").equals(email)) {
                return accounts.getJSONObject(i);
            }
        }
        return null;
    }

    /** Launches into LoginActivity, as a new install does. */
    private static Activity loginScreen() throws Exception {
        AppHost.cloud();
        // With no saved token, following the launch must end on LoginActivity; the flows that need
        // sign-in start from here.
        Activity login = AppHost.follow(AppHost.launch(), 8);
        assertEquals(LoginActivity.class, login.getClass());
        return login;
    }

    private static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    @Test
    public void logInOpensMainWithTheAccountsToken() throws Exception {
        Activity main = AppHost.login();
        assertEquals(MainActivity.class, main.getClass());
        // The token must equal the key the store holds for this account, which shows it came from
        // the cloud's sign-in reply.
        assertEquals(account("cook@example.com").getString("key"), service().getToken());
        assertTrue("Main comes up with the account loaded", service().isReadyForInteraction());
    }

    @Test
    public void wrongPasswordIsRejected() throws Exception {
        Activity login = loginScreen();
        type(login, R.id.login_email, "cook@example.com");
        type(login, R.id.login_password, "wrong-password");
        login.findViewById(R.id.action_login_submit).performClick();
        // The reply arrives asynchronously, so the test polls for the failure dialog instead of
        // asserting at once.
        assertTrue(AppHost.runUntil(() -> ShadowDialog.getLatestDialog() != null, 10));
        MaterialDialog failure = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals(login.getString(R.string.login_failed), failure.getContentView().getText().toString());
        // No activity is started and no token is kept, so a rejected password leaves the app on
        // the sign-in screen.
        assertNull(AppHost.next());
        assertNull(service().getToken());
    }

    @Test
    public void createAccountLogsInTheNewAccount() throws Exception {
        Activity login = loginScreen();
        login.findViewById(R.id.lblLoginCreateAccount).performClick();
        Activity create = AppHost.next();
        assertEquals(CreateAccountActivity.class, create.getClass());
        type(create, R.id.create_account_email, "new.cook@example.com");
        type(create, R.id.create_account_password, "brisket42");
        type(create, R.id.create_account_password_confirm, "brisket42");
        create.findViewById(R.id.action_create_account_submit).performClick();
        assertEquals(MainActivity.class, AppHost.follow(create, 10).getClass());
        JSONObject created = account("new.cook@example.com");
        // The new account appears in the store with the password as typed. Its generated key
        // becoming the service token shows that creating the account also signed it in.
        assertEquals("brisket42", created.getString("password"));
        assertEquals(created.getString("key"), service().getToken());
    }

    @Test
    public void forgotPasswordSendsTheResetMail() throws Exception {
        Activity login = loginScreen();
        login.findViewById(R.id.lblLoginForgotPassword).performClick();
        Activity forgot = AppHost.next();
        assertEquals(ForgotPasswordActivity.class, forgot.getClass());
        type(forgot, R.id.forgot_password_email, "cook@example.com");
        forgot.findViewById(R.id.action_forgot_password_submit).performClick();
        // The reset screen finishing marks the request as done, while the sign-in screen beneath
        // it must stay.
        assertTrue(AppHost.runUntil(forgot::isFinishing, 10));
        assertFalse("the sign-in screen stays below", login.isFinishing());
        // The first outbox entry is the reset mail, addressed to the email that was typed.
        assertEquals("cook@example.com", CloudServer.store().getJSONArray("outbox").getJSONObject(0).getString("to"));
    }

    @Test
    public void savedTokenStartsInMain() throws Exception {
        AppHost.cloud();
        // A key saved under the cache key "token" before launch lets start-up skip the sign-in
        // screen.
        PrivoRaCache.getInstance().commitData("token", account("cook@example.com").getString("key"));
        assertEquals(MainActivity.class, AppHost.follow(AppHost.launch(), 8).getClass());
    }

    @Test
    public void badSavedTokenStartsInLogin() throws Exception {
        AppHost.cloud();
        // The store knows no account with this key, so start-up falls back to LoginActivity and
        // the service ends up without a token.
        PrivoRaCache.getInstance().commitData("token", "0000000000000000000000000000000000000000");
        assertEquals(LoginActivity.class, AppHost.follow(AppHost.launch(), 8).getClass());
        assertNull(service().getToken());
    }

    @Test
    public void accountViewAndLogOut() throws Exception {
        Activity main = AppHost.login();
        ((BottomNavigationView) main.findViewById(R.id.bottom_navigation_view)).setSelectedItemId(R.id.nav_settings2);
        AppHost.runUntil(() -> main.findViewById(R.id.manage_account_button) != null, 5);
        main.findViewById(R.id.manage_account_button).performClick();
        Activity account = AppHost.next();
        assertEquals(AccountActivity.class, account.getClass());
        assertTrue(AppHost.texts(account).containsAll(List.of("Sam Pitt", "Pitt Barbecue", "cook@example.com")));
        ImageView photo = account.findViewById(R.id.imgAccountPhoto);
        // Picasso loads the photo asynchronously, so the test waits for the ImageView to receive a
        // drawable.
        assertTrue("Picasso loads the profile picture", AppHost.runUntil(() -> photo.getDrawable() != null, 10));

        // Sign-out first asks for confirmation, naming the account's email in the message.
        shadowOf(account).clickMenuItem(R.id.nav_account_logout);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Sign out cook@example.com?", shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work queued by the confirm click before next() looks for
        // the started activity.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(LoginActivity.class, AppHost.next().getClass());
        // The token may clear after LoginActivity opens, so this is polled rather than asserted at
        // once.
        assertTrue(AppHost.runUntil(() -> service().getToken() == null, 5));
        assertFalse(service().isReadyForInteraction());
    }
}
