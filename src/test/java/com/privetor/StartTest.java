/*
 * Runs the app from its launcher to the main screen and checks the live reading it shows, the
 * timed refresh that picks up a newer row, and that a recreated main screen can be
 * garbage-collected. Volley's NetworkDispatcher threads are counted before and after a refresh.
 */
package com.privetor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.android.volley.NetworkDispatcher;
import com.privetor.host.AppStart;

import java.lang.ref.WeakReference;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends ServedApp {

    @Test
    public void splashOpensMainWhichShowsTheLiveReadingAndRefreshesIt() throws Exception {
        // Rows are sorted by date and time, so today's row is the latest even though the earlier
        // day comes first in the file. Gas 120 falls between 100 and 149, and sound 3100 is above
        // 3049.
        readings("2026-03-05,08:00:00,20.0,90,0,10,10,2,2",
                TODAY + ",10:00:00,25.5,60,1,120,3100,1,1");
        MainActivity main = started();

        assertEquals("25.5\u00b0C", text(main, R.id.temp));
        assertEquals("60%", text(main, R.id.humi));
        assertEquals("120 ppm", text(main, R.id.gas));
        assertEquals("Unhealthy for Sensitive Groups", text(main, R.id.gas_dis));
        assertEquals("3100 dB", text(main, R.id.sound));
        assertEquals("Danger for both Human and Pets", text(main, R.id.sound_dis));
        assertEquals("Alpha , North , Freedonia", text(main, R.id.gps));
        // Rain "1" shows the sun view and the sun bar colour; the later row with rain "0" switches
        // both to rain.
        assertEquals(View.VISIBLE, main.findViewById(R.id.sun_mode).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.rain_mode).getVisibility());
        assertEquals(ContextCompat.getColor(main, R.color.sun_bar), main.getWindow().getStatusBarColor());

        // A new reading with rain "0" arrives with the next fetch, 10 s on, through the same request queue.
        long dispatchers = volleyThreads();
        readings(TODAY + ",10:00:00,25.5,60,1,120,3100,1,1", TODAY + ",10:05:00,18.5,95,0,20,40,1,1");
        // Nothing triggers a fetch here: run advances the looper clock 50 ms per pass until the
        // app's own refresh brings the new row.
        AppStart.run(main, a -> text(a, R.id.temp).equals("18.5\u00b0C"));
        assertEquals("18.5\u00b0C", text(main, R.id.temp));
        assertEquals(View.VISIBLE, main.findViewById(R.id.rain_mode).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.sun_mode).getVisibility());
        assertEquals(ContextCompat.getColor(main, R.color.rain_bar), main.getWindow().getStatusBarColor());
        // An equal count means the refresh made no further RequestQueue, which would have started
        // dispatcher threads of its own.
        assertEquals(dispatchers, volleyThreads());
    }

    @Test
    public void aRecreatedMainScreenStopsRefreshingAndIsLetGo() {
        WeakReference<MainActivity> old = new WeakReference<>(started());
        // recreate destroys this instance and builds a new one; only the old instance is tracked,
        // through the weak reference.
        old.get().recreate();
        for (int i = 0; i < 3 && old.get() != null; i++) {
            // Each pass moves the looper 11 s, past one refresh interval, so a refresh still
            // holding the old activity would run and keep it reachable. Up to three passes with gc
            // give the collector time to clear it.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
            System.gc();
        }
        assertNull(old.get());
    }

    private static long volleyThreads() {
        // Counts the live Volley network dispatcher threads in the whole JVM; each started
        // RequestQueue adds its own.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof NetworkDispatcher).count();
    }
}
