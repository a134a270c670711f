/*
 * Offline screen with a retry button that starts SplashScreen when a mobile or Wi-Fi network
 * reports connected, and shows a toast otherwise. Back closes the whole task. The static
 * connectivity check can be called from any Context.
 */
package com.privetor;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

public class NoInternet extends AppCompatActivity {

    Button try_btn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.no_internet);
        try_btn = findViewById(R.id.try_btn);
        try_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The application context is enough here because only a system service is read.
                if (isInternetConnection(getApplicationContext())) {
                    // This screen is not finished here; the splash screen is started on top of it.
                    Intent intent = new Intent(NoInternet.this, SplashScreen.class);
                    startActivity(intent);
                } else {
                    Toast.makeText(NoInternet.this, "No Internet", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
    public static boolean isInternetConnection(Context mContext) {
        ConnectivityManager connectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Devices without a mobile or Wi-Fi radio report no info for that network type
        NetworkInfo mobileInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        NetworkInfo wifiInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        // True when either network reports CONNECTED; other network types, such as Ethernet, are
        // not checked and count as offline.
        return (mobileInfo != null && mobileInfo.getState() == NetworkInfo.State.CONNECTED) ||
                (wifiInfo != null && wifiInfo.getState() == NetworkInfo.State.CONNECTED);
    }
    public void onBackPressed() {
        super.onBackPressed();
        finishAffinity();
    }
}
