/*
 * The device's part under Robolectric, the app's host here: it starts the launcher activity,
 * starts each activity that a startActivity names, runs the main looper while the network
 * answers, and prints what the main screen shows. With SensorServer up on localhost:8080:
 *   mvn -q test -Dtest=AppStart
 */
package com.privetor.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.privetor.MainActivity;
import com.privetor.R;

import java.time.Duration;
import java.util.function.Predicate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStart {

    /** Starts the activity that the manifest names as the launcher. */
    public static Activity launch() {
        Context context = RuntimeEnvironment.getApplication();
        return start(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()));
    }

    /** Starts the activity that an intent names and brings it to the front. */
    public static Activity start(Intent intent) {
        try {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            return Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Runs the main looper, letting the device's clock pass, and starts each activity that is asked
     * for, until done holds for the activity in front or 20 s pass. Gives the activity in front.
     */
    public static Activity run(Activity front, Predicate<Activity> done) {
        long end = System.currentTimeMillis() + 20000;
        while (!done.test(front) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            // An intent without a component, such as the permission request, is the system's to answer.
            if (next != null && next.getComponent() != null) {
                front = start(next);
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        return front;
    }

    /** True once the main screen is in front and its loading view is hidden. */
    public static boolean loaded(Activity front) {
        return front instanceof MainActivity && front.findViewById(R.id.loading).getVisibility() == View.GONE;
    }

    @Test
    public void run() {
        Activity front = run(launch(), AppStart::loaded);
        System.out.println("screen: " + front.getClass().getSimpleName());
        for (int id : new int[]{R.id.display_text, R.id.temp, R.id.humi, R.id.gas, R.id.gas_dis, R.id.sound, R.id.sound_dis, R.id.gps}) {
            View view = front.findViewById(id);
            if (view instanceof TextView) {
                System.out.println(front.getResources().getResourceEntryName(id) + ": " + ((TextView) view).getText());
            }
        }
    }
}
