/*
 * Shows the splash layout, then after SPLASH_TIME milliseconds checks the connection once and
 * replaces itself with the main screen or the no-internet screen.
 */
package com.privetor;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Launcher screen: after a short splash it opens MainActivity when connected, NoInternet when not.
 */
public class SplashScreen extends AppCompatActivity {

    private static final int SPLASH_TIME = 1500;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash_screen);

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Class<?> next = NoInternet.isInternetConnection(getApplicationContext()) ? MainActivity.class : NoInternet.class;
                startActivity(new Intent(SplashScreen.this, next));
                // Finishing removes the splash, so Back from the next screen does not return to
                // it.
                finish();
            }
        }, SPLASH_TIME);
    }
}
