/*
 * Opens the splash screen and closes itself right away, so reaching this activity restarts the app
 * through its normal startup path.
 */
package io.privora.android;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class UncaughtErrorDialogActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent i = new Intent(UncaughtErrorDialogActivity.this, SplashActivity.class);
        startActivity(i);
        finish();
    }
}
