/*
 * Checks the app's connectivity paths under Robolectric, with the network state set through
 * online. It covers the splash routing to NoInternet when offline, the reaction to a connectivity
 * broadcast, and NoInternet's try button. Each test drives the main looper with AppStart.run until
 * the expected activity is in front.
 */
package com.privetor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.privetor.host.AppStart;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ConnectionTest extends ServedApp {

    @Test
    public void splashOpensNoInternetWhenOffline() {
        online(false);
        Activity front = AppStart.run(AppStart.launch(), a -> a instanceof NoInternet);
        assertTrue(front instanceof NoInternet);
    }

    @Test
    public void losingTheConnectionOpensNoInternet() {
        MainActivity main = started();
        online(false);
        // The broadcast comes after online(false), so the connection check made on receipt already
        // sees no network; run then starts the NoInternet intent that this produces.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertTrue(AppStart.run(main, a -> a instanceof NoInternet) instanceof NoInternet);
    }

    @Test
    public void tryButtonSaysNoInternetOfflineAndOpensSplashOnline() {
        online(false);
        Activity noInternet = AppStart.start(new Intent(RuntimeEnvironment.getApplication(), NoInternet.class));
        noInternet.findViewById(R.id.try_btn).performClick();
        assertEquals("No Internet", ShadowToast.getTextOfLatestToast());
        // Offline, the button must only show the toast and start nothing, so no started intent is
        // waiting.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        online(true);
        noInternet.findViewById(R.id.try_btn).performClick();
        // Online, the same button asks for the splash, which run then starts.
        assertTrue(AppStart.run(noInternet, a -> a instanceof SplashScreen) instanceof SplashScreen);
    }
}
