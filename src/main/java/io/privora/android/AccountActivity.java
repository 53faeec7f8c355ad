/*
 * Displays the signed-in user's profile and handles the action bar menu. onCreate binds the photo
 * and labels, then refreshUI reads the profile JSON from the shared service and fills each view.
 * The menu opens a web page, starts the account editor with request code 1, or asks for
 * confirmation before logging out and returning to the login screen.
 */
package io.privora.android;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.squareup.picasso.Picasso;

import io.privora.android.core.PrivoRaService;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows the signed-in user's profile from PrivoRaService and offers the privacy page, account
 * editing and sign out from the menu.
 */
public class AccountActivity extends AppCompatActivity {

    /**
     * Kept as a field but rebuilt each time sign out is chosen.
     */
    private AlertDialog.Builder builder;
    /**
     * Obtained in onCreate from the service singleton; refreshUI and the sign-out flow read the
     * user profile through it.
     */
    PrivoRaService mService;

    TextView lblName;
    TextView lblCompany;
    TextView lblEmail;
    TextView lblEmails;
    TextView lblSMS;
    TextView lblNotificationTone;
    TextView lblVersion;

    ImageView profilePhoto;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_account, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("PrivoRa Account");
        setContentView(R.layout.fragment_account);
        // Must be set before refreshUI runs, since refreshUI reads the profile from it.
        mService = PrivoRaService.getInstance(this);
        profilePhoto = (ImageView) findViewById(R.id.imgAccountPhoto);
        lblName = (TextView) findViewById(R.id.lblAccountName);
        lblCompany = (TextView) findViewById(R.id.lblAccountCompany);
        lblNotificationTone = (TextView) findViewById(R.id.lblAlertTone);
        lblEmail = (TextView) findViewById(R.id.lblAccountEmail);
        lblSMS = (TextView) findViewById(R.id.lblAlertSMS);
        lblEmails = (TextView) findViewById(R.id.lblAlertEmails);
        lblVersion = (TextView) findViewById(R.id.lblVersion);
        refreshUI();
    }

    /**
     * Does nothing when no profile is available. Names and email come from the top-level user
     * object and the rest from its nested userprofile object. A missing key or wrong type throws
     * JSONException, which is logged and leaves every later label unset by this call; for example,
     * a missing alert_emails also leaves SMS and version untouched.
     */
    private void refreshUI(){
        JSONObject user = mService.getUserProfile();
        if (user != null){
            try {
                // Nested object that holds the picture, company and alert settings.
                JSONObject userprofile = (JSONObject) user.get("userprofile");
                // Load user profile picture
                Picasso.with(this).load(userprofile.getString("picture")).fit().centerCrop().into(profilePhoto);
                // Only non-empty name parts are joined, so first "Ann" with last "" gives "Ann"
                // with no trailing space, and two empty parts give an empty label.
                ArrayList<String> names = new ArrayList<>();
                if (!"".equals(user.getString("first_name"))) {
                    names.add(user.getString("first_name"));
                }
                if (!"".equals(user.getString("last_name"))){
                    names.add(user.getString("last_name"));
                }
                lblName.setText(TextUtils.join(" ", names));

                // Empty text and the literal text null are both skipped, leaving the company label
                // as it was.
                if (!"".equals(userprofile.getString("company")) && !"null".equals(userprofile.getString("company"))){
                    lblCompany.setText(userprofile.getString("company"));
                }
                lblEmail.setText(user.getString("email"));
                lblNotificationTone.setText(mService.getUserNotificationTone(1));
                lblEmails.setText(userprofile.getString("alert_emails"));
                lblSMS.setText(userprofile.getString("alert_sms"));
                PackageInfo pInfo = null;
                String version = null;

                // The version lookup is caught on its own so that a failure cannot discard the
                // profile fields already set. The label is only changed when a version name was
                // found.
                try {
                    pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                    version = pInfo.versionName;
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }

                if (version != null) {
                    lblVersion.setText(version);
                }

            } catch (JSONException innerEx){
                Log.e("PrivoRaError", innerEx.toString());
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Handles three menu items. Only the edit branch returns true directly; the others fall
        // through to the superclass call at the end.
        int id = menuItem.getItemId();

        if (id == R.id.account_privacy) {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.vendor.example/privacy/"));
            startActivity(browserIntent);

        } else if (id == R.id.action_edit_account) {
            Intent account = new Intent(this, ManageAccountActivity.class);
            // Request code 1 identifies the editor's result when it comes back to this activity.
            startActivityForResult(account, 1);
            return true;

        } else if (id == R.id.nav_account_logout) {
            // One listener serves both dialog buttons and switches on which button was pressed;
            // any other value does nothing.
            dialogClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which){
                        case DialogInterface.BUTTON_POSITIVE:
                            //Yes button clicked

                            mService.logout();
                            Intent account = new Intent(AccountActivity.this, LoginActivity.class);
                            // CLEAR_TOP removes activities above an existing login screen in the
                            // task, and finish closes this screen so that back cannot return to
                            // the signed-out account.
                            account.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(account);
                            finish();
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                            //No button clicked
                            break;
                    }
                }
            };

            // Any failure reading the email is ignored, so the prompt becomes "Sign out ?" instead
            // of crashing.
            String email = "";
            try {
                email = mService.getUserProfile().getString("email").toString();
            }
            catch (Exception ignored) {}
            builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.sign_out);
            builder.setMessage(String.format("Sign out %s?", email))
                    .setPositiveButton("Ok", dialogClickListener)
                    .setNegativeButton("Cancel", dialogClickListener).show();
        }

        return super.onOptionsItemSelected(menuItem);
    }

    /**
     * Reassigned each time sign out is picked from the menu.
     */
    private DialogInterface.OnClickListener dialogClickListener;
}
