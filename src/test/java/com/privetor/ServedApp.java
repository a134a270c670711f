/*
 * Gives each test a fresh SensorServer on localhost port 8080, serving two CSV files kept in a
 * temporary folder and stopped after the test. It also provides helpers to rewrite the readings,
 * start the app, read a TextView and switch connectivity. The server rereads the files on every
 * request, so a test can change the readings partway through and the app's next fetch sees the
 * change.
 */
package com.privetor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.TextView;

import com.privetor.host.AppStart;
import com.privetor.host.SensorServer;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/** Serves the readings a test writes from the stand-in server that hoster names, and starts the app as its host does. */
abstract class ServedApp {

    /**
     * Today in the same yyyy-MM-dd form the app sends as ?date=, so rows using it match the app's
     * queries for the current day.
     */
    static final String TODAY = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
    /**
     * Default live row: 25.0 degrees, 60%, rain 1, gas 20, sound 40, at 1,1, which is nearest
     * Alpha.
     */
    static final String LIVE = TODAY + ",10:00:00,25.0,60,1,20,40,1,1";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    Path readings;
    HttpServer server;

    @Before
    public void serve() throws IOException {
        Path places = folder.newFile("places.csv").toPath();
        Files.writeString(places, "name,kind,state,country,lat,lon\nAlpha,city,North,Freedonia,1,1\n"
                + "Beta,village,South,Freedonia,2,2\nGamma,town,East,Freedonia,3,3\n");
        readings = folder.newFile("readings.csv").toPath();
        readings(LIVE);
        // The port is fixed, so each test's server must be stopped before the next one binds it,
        // which stop does after every test.
        server = SensorServer.start(readings, 8080, places);
    }

    @After
    public void stop() {
        server.stop(0);
    }

    /** Rows of date,time,temp,humi,rain,gas,sound,latt,longg. */
    void readings(String... rows) throws IOException {
        // Rewrites the whole file, header included, so earlier rows are dropped and each call
        // supplies the complete set.
        Files.writeString(readings, "date,time,temp,humi,rain,gas,sound,latt,longg\n" + String.join("\n", rows) + "\n");
    }

    /** The app started from its launcher, once the main screen shows its first reading. */
    static MainActivity started() {
        // Follows the splash's intent until MainActivity is in front with its loading view gone.
        return (MainActivity) AppStart.run(AppStart.launch(), AppStart::loaded);
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static void online(boolean connected) {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo.State state = connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED;
        // Mobile and wifi are both set, so a check of either type gives the same answer.
        for (int type : new int[]{ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_WIFI}) {
            shadowOf(manager).setNetworkInfo(type, ShadowNetworkInfo.newInstance(
                    connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED, type, 0, true, state));
        }
    }
}
