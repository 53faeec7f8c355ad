/*
 * Validates the sign-up form, sends the new account to PrivoRaService as JSON and follows the
 * service's local broadcasts while the screen is in front. attemptCreate checks the fields, stores
 * the email and password with the service and calls apiCreateAccount. The receiver is registered
 * in onResume and removed in onPause. It shows a toast when the account is made and opens
 * MainActivity when the service reports ready. It shows one failure dialog whether the
 * registration or the automatic sign-in fails.
 */
package io.privora.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import io.privora.android.core.PrivoRaService;
import io.privora.android.core.PrivoRaUtility;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers a new account with an email and password. The credentials are left with the service
 * as the pending login, so once UIAccountCreated arrives the service signs in by itself and
 * UIReadyForInteraction opens MainActivity.
 */
public class CreateAccountActivity extends AppCompatActivity {
    EditText mEmail;
    EditText mPassword;
    EditText mPasswordConfirm;
    PrivoRaService mService;
    /**
     * Lets the anonymous receiver pass this screen as a Context; inside the receiver, this is the
     * receiver itself.
     */
    final CreateAccountActivity activity = this;

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the four actions registered in onResume reach this switch.
            switch (intent.getAction()) {
                case "UIAccountCreated":
                    PrivoRaUtility.makeToast(getString(R.string.create_account_created));
                    break;
                case "UIReadyForInteraction":
                    // Signed in and the account loaded. The login screen below is cleared so Back
                    // does not return to it.
                    Intent main = new Intent(activity, MainActivity.class);
                    // FLAG_ACTIVITY_CLEAR_TASK only takes effect together with
                    // FLAG_ACTIVITY_NEW_TASK, so both are set.
                    main.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(main);
                    finish();
                    break;
                case "UIAccountCreatedFailed":
                case "UILoginFailed":
                    // Both failures share one title; the message is login_failed when the account
                    // was made but the automatic sign-in failed, create_account_failed otherwise.
                    LoginActivity.showFailure(activity, R.string.create_account_failed_title,
                            "UILoginFailed".equals(intent.getAction()) ? R.string.login_failed : R.string.create_account_failed);
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_account);
        mService = PrivoRaService.getInstance(this);

        mEmail = (EditText) findViewById(R.id.create_account_email);
        mPassword = (EditText) findViewById(R.id.create_account_password);
        mPasswordConfirm = (EditText) findViewById(R.id.create_account_password_confirm);

        findViewById(R.id.action_create_account_submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                attemptCreate();
            }
        });
    }

    private void attemptCreate() {
        String email = mEmail.getText().toString();
        String password = mPassword.getText().toString();
        String confirm = mPasswordConfirm.getText().toString();
        // checkFields clears only the email and password errors, so an old mismatch mark is
        // cleared here.
        mPasswordConfirm.setError(null);
        View focusView = LoginActivity.checkFields(mEmail, mPassword);
        // The confirmation is compared only when the other two fields pass, so focus lands on the
        // top-most error; an empty email with mismatched passwords marks only the email.
        if (focusView == null && !password.equals(confirm)) {
            mPasswordConfirm.setError(getString(R.string.create_account_password_mismatch));
            focusView = mPasswordConfirm;
        }
        if (focusView != null) {
            focusView.requestFocus();
            return;
        }

        // Any JSON error comes from the puts, before the credentials are stored, so nothing is
        // left pending and no request goes out; the error is only logged.
        try {
            JSONObject account = new JSONObject();
            account.put("username", email);
            account.put("email", email);
            account.put("password1", password);
            account.put("password2", confirm);
            // Read by the service when the registration succeeds, to log in automatically.
            mService.setPendingLoginEmail(email);
            mService.setPendingLoginPassword(password);
            PrivoRaUtility.makeToast("Creating your account");
            mService.apiCreateAccount(account.toString());
        } catch (JSONException e) {
            Log.e("PrivoRaError", e.toString());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        IntentFilter filt = new IntentFilter("UIAccountCreated");
        filt.addAction("UIAccountCreatedFailed");
        filt.addAction("UIReadyForInteraction");
        filt.addAction("UILoginFailed");
        // Registered here and removed in onPause, so broadcasts are handled only while this screen
        // is in front.
        LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver, filt);
    }

    @Override
    protected void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);
    }
}
