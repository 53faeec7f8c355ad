package io.privora.android;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.afollestad.materialdialogs.MaterialDialog;

import io.privora.android.core.PrivoRaService;
import io.privora.android.core.PrivoRaUtility;

/**
 * Collects an email and password and signs in through PrivoRaService.login. After UILoginSuccess,
 * UIReadyForInteraction opens MainActivity; UILoginFailed shows the failure. Links lead to the
 * password reset and the new account screens.
 */
public class LoginActivity extends AppCompatActivity {
    EditText mEmail;
    EditText mPassword;
    PrivoRaService mService;
    final LoginActivity activity = this;

    // Registered only while this screen is in front, so a login started from CreateAccountActivity
    // is not answered here too.
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case "UILoginSuccess":
                    PrivoRaUtility.makeToast("Signed in, loading your account");
                    break;
                case "UIReadyForInteraction":
                    // Opened once the account has loaded, as SplashActivity does; an earlier
                    // MainActivity would be sent back through SplashActivity by PrivoRaApplication.
                    startActivity(new Intent(activity, MainActivity.class));
                    finish();
                    break;
                case "UILoginFailed":
                    showFailure(activity, R.string.login_failed_title, R.string.login_failed);
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        mService = PrivoRaService.getInstance(this);

        mEmail = (EditText) findViewById(R.id.login_email);
        mPassword = (EditText) findViewById(R.id.login_password);

        findViewById(R.id.action_login_submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                attemptLogin();
            }
        });

        findViewById(R.id.lblLoginForgotPassword).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Kept below it: ForgotPasswordActivity closes after the reset, and its back link
                // brings this screen to the front again (launchMode singleTask).
                startActivity(new Intent(activity, ForgotPasswordActivity.class));
            }
        });

        findViewById(R.id.lblLoginCreateAccount).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(activity, CreateAccountActivity.class));
            }
        });
    }

    private void attemptLogin() {
        View focusView = checkFields(mEmail, mPassword);
        if (focusView != null) {
            focusView.requestFocus();
        } else {
            PrivoRaUtility.makeToast("Signing in");
            mService.login(mEmail.getText().toString(), mPassword.getText().toString());
        }
    }

    /**
     * Marks an empty or malformed email and an empty password, and returns the first field in
     * error, or null when both pass. Also used by CreateAccountActivity.
     */
    static View checkFields(EditText email, EditText password) {
        View focusView = null;
        email.setError(null);
        password.setError(null);
        // Checked bottom up so the result is the first field in error.
        if (TextUtils.isEmpty(password.getText())) {
            password.setError(password.getContext().getString(R.string.error_field_required));
            focusView = password;
        }
        if (TextUtils.isEmpty(email.getText())) {
            email.setError(email.getContext().getString(R.string.error_field_required));
            focusView = email;
        } else if (!PrivoRaUtility.isEmailValid(email.getText().toString())) {
            email.setError(email.getContext().getString(R.string.error_invalid_email));
            focusView = email;
        }
        return focusView;
    }

    static void showFailure(Activity activity, int title, int content) {
        new MaterialDialog.Builder(activity).title(title).content(content).positiveText("Ok").show();
    }

    @Override
    protected void onResume() {
        super.onResume();
        IntentFilter filt = new IntentFilter("UILoginSuccess");
        filt.addAction("UILoginFailed");
        filt.addAction("UIReadyForInteraction");
        LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver, filt);
    }

    @Override
    protected void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);
    }
}
