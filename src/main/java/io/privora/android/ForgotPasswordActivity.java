/*
 * Handles the forgot-password screen: it checks the typed email, sends a reset request through the
 * shared PrivoRaService, and closes once a local "UIPasswordReset" broadcast confirms the request.
 * The submit handler stores the address in accountEmail so the receiver can name it in the
 * confirmation toast. The receiver is registered in onCreate and unregistered in onDestroy, so it
 * lives exactly as long as the activity.
 */
package io.privora.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import io.privora.android.core.PrivoRaService;
import io.privora.android.core.PrivoRaUtility;

import org.json.JSONException;
import org.json.JSONObject;

public class ForgotPasswordActivity extends AppCompatActivity {
    EditText mEmail;

    /**
     * Held so the anonymous listener and receiver classes can reach the activity, since inside
     * them "this" means the listener itself.
     */
    final ForgotPasswordActivity activity = this;
    TextView mBack;
    TextView mSubmit;
    PrivoRaService mService;
    /**
     * Written by the submit handler just before the request goes out, and read later by the
     * receiver when the confirmation arrives.
     */
    String accountEmail;


    // Shows a confirmation and closes once the password reset has been sent

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The filter registered in onCreate names only "UIPasswordReset", so that is the only
            // action this switch handles.
            switch (intent.getAction()) {
                case "UIPasswordReset":
                    Toast.makeText(activity,String.format("An email has been sent to %s with further instructions.",accountEmail),Toast.LENGTH_LONG).show();
                    // The activity only finishes here and starts nothing new, unlike the Back
                    // link, so the user lands on whatever screen was beneath it.
                    finish();
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot_password);

        mEmail = (EditText) findViewById(R.id.forgot_password_email);

        mBack = (TextView) findViewById(R.id.lblForgotPasswordBack);
        mBack.setOnClickListener( new View.OnClickListener () {

            @Override
            public void onClick(View v) {
                // A fresh LoginActivity is started and this screen is finished, so pressing back
                // from login does not return here.
                Intent intent = new Intent(activity,LoginActivity.class);
                startActivity(intent);
                finish();
            }
        });

        mSubmit = findViewById(R.id.action_forgot_password_submit);
        mSubmit.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String email = mEmail.getText().toString();

                boolean cancel = false;
                View focusView = null;

                // The empty check runs first, so a blank field shows the "required" error rather
                // than the "invalid" one. Both branches point focusView at the field, so it is
                // never null when cancel is true.
                if (TextUtils.isEmpty(email)) {
                    mEmail.setError(getString(R.string.error_field_required));
                    focusView = mEmail;
                    cancel = true;
                } else if (!PrivoRaUtility.isEmailValid(email)) {
                    mEmail.setError(getString(R.string.error_invalid_email));
                    focusView = mEmail;
                    cancel = true;
                }

                if (cancel) {
                    focusView.requestFocus();
                } else {
                    // Set the accountEmail
                    accountEmail = email;
                    JSONObject eml = new JSONObject();

                    try {
                        eml.put("email", email);
                        eml.put("fboverride","FB_OVERRIDE_PLACEHOLDER");
                        PrivoRaUtility.makeToast("Requesting a password reset");
                        // The call does not return a result here; success comes back later as the
                        // "UIPasswordReset" broadcast handled by mReceiver.
                        mService.apiResetPassword(eml.toString());
                    }
                    catch(JSONException e) {
                        // If building the JSON fails, the error is only logged: no request is
                        // sent, the user sees nothing further and the screen stays open.
                        Log.e("PrivoRaError",e.toString());
                    }
                }
            }

        });

        // Although this is assigned after the click listener is set up, it is still in place
        // before any click, because clicks are only delivered after onCreate returns.
        mService = PrivoRaService.getInstance(this);

        IntentFilter filt = new IntentFilter("UIPasswordReset");
        LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver, filt);


        // Keeps the soft keyboard hidden when the screen opens, until the user taps the email
        // field.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);
        super.onDestroy();
    }
}
