/*
 * Exercises MainActivity against readings served by SensorServer. It covers the place line built
 * from the reverse lookup, the texts chosen for gas and sound values, day mode with its date
 * picker and time spinner, a day with no data, start-up notification setup and the report screen.
 * Each test first writes the CSV rows with readings, then triggers a fetch and lets AppStart.run
 * drive the looper until a predicate on the screen holds. The asserts come only after that,
 * because the answers arrive asynchronously.
 */
package com.privetor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;

import com.google.firebase.messaging.FirebaseMessaging;
import com.privetor.host.AppStart;

import java.util.Arrays;
import java.util.function.Predicate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends ServedApp {

    /** Picks a day in the mode button's date picker, then runs the app until done holds. */
    static void pick(MainActivity main, int year, int month, int day, Predicate<Activity> done) {
        main.findViewById(R.id.display_mode).performClick();
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // The picker must not offer days after now; a max date later than the current clock fails
        // here.
        assertTrue(dialog.getDatePicker().getMaxDate() <= System.currentTimeMillis());
        // Months are zero-based as in DatePicker, so month 2 is March.
        dialog.updateDate(year, month, day);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs whatever the confirm click posted to the main looper before run starts polling for
        // done.
        shadowOf(Looper.getMainLooper()).idle();
        AppStart.run(main, done);
    }

    @Test
    public void placeNamesCityElseVillageElseFixedText() throws Exception {
        MainActivity main = started();
        // The default reading is at 1,1, nearest Alpha, a city, so the line reads city, state,
        // country.
        assertEquals("Alpha , North , Freedonia", text(main, R.id.gps));
        // At 2,2 the nearest place is Beta, a village, which is used when there is no city. At 3,3
        // it is Gamma, a town, so neither key is present and the screen falls back to its fixed
        // text.
        String[][] cases = {{"2,2", "Beta , South , Freedonia"}, {"3,3", "Tamilnadu , India"}};
        for (String[] place : cases) {
            readings(TODAY + ",11:00:00,25.0,60,1,20,40," + place[0]);
            // Shows the loading view again, so that AppStart.loaded waits for this fetch to hide
            // it instead of passing at once.
            main.findViewById(R.id.loading).setVisibility(View.VISIBLE);
            main.getLive();
            AppStart.run(main, AppStart::loaded);
            assertEquals(place[1], text(main, R.id.gps));
            assertEquals(View.GONE, main.findViewById(R.id.loading).getVisibility());
        }
    }

    @Test
    public void gasAndSoundBandsChangeAtTheirEdges() throws Exception {
        MainActivity main = started();
        // Value and expected text on each side of a band edge: gas at 49/50, 99/100, 149/150,
        // 199/200 and 299/300, and sound at 3049/3050 in the first two rows. The other rows send
        // sound 0 and leave its text unchecked.
        String[][] cases = {{"49", "Fresh Air", "3049", "Good for Humans and Pets"},
                {"50", "Moderate", "3050", "Danger for both Human and Pets"},
                {"99", "Moderate"}, {"100", "Unhealthy for Sensitive Groups"},
                {"149", "Unhealthy for Sensitive Groups"}, {"150", "Unhealthy"},
                {"199", "Unhealthy"}, {"200", "Very Unhealthy"},
                {"299", "Very Unhealthy"}, {"300", "Bad Air"}};
        for (String[] band : cases) {
            String sound = band.length > 2 ? band[2] : "0";
            readings(TODAY + ",10:00:00,25.0,60,1," + band[0] + "," + sound + ",1,1");
            main.getLive();
            // Waits until both numbers on screen belong to this row, so the texts asserted next
            // are not left over from the previous reading.
            AppStart.run(main, a -> text(a, R.id.gas).equals(band[0] + " ppm") && text(a, R.id.sound).equals(sound + " dB"));
            // The row's gas value is the failure message, which names the edge that failed.
            assertEquals(band[0], band[1], text(main, R.id.gas_dis));
            if (band.length > 2) {
                assertEquals(band[2], band[3], text(main, R.id.sound_dis));
            }
        }
    }

    @Test
    public void aPickedDayShowsItsFirstReadingAndTimesThenATimeAndBackToLive() throws Exception {
        // Two rows on the picked day, at 2,2 and 1,1, one row on the next day, and today's LIVE
        // row, which the screen goes back to at the end.
        readings("2026-03-05,08:00:00,21.5,80,0,49,3049,2,2", "2026-03-05,09:30:00,22.0,75,1,300,3050,1,1",
                "2026-03-06,07:15:00,19.0,88,0,10,20,1,1", LIVE);
        MainActivity main = started();
        Spinner time = main.findViewById(R.id.time);
        // Done once both times fill the spinner and the first row's place, Beta at 2,2, is shown.
        pick(main, 2026, 2, 5, a -> time.getCount() == 2 && text(a, R.id.gps).startsWith("Beta"));
        assertEquals("2026-03-05", text(main, R.id.display_text));
        assertEquals(View.VISIBLE, main.findViewById(R.id.time_lyt).getVisibility());
        assertEquals(2, time.getCount());
        // Times follow the server's date-and-time order, so 08:00:00 comes before 09:30:00.
        assertEquals("09:30:00", time.getItemAtPosition(1));
        assertEquals("21.5\u00b0C", text(main, R.id.temp));
        assertEquals("Fresh Air", text(main, R.id.gas_dis));
        assertEquals("Beta , South , Freedonia", text(main, R.id.gps));

        // Choosing the second time fetches that single reading. Its gas 300 and sound 3050 reach
        // the top bands.
        time.setSelection(1);
        AppStart.run(main, a -> text(a, R.id.temp).equals("22.0\u00b0C"));
        assertEquals("75%", text(main, R.id.humi));
        assertEquals("Bad Air", text(main, R.id.gas_dis));
        assertEquals("Danger for both Human and Pets", text(main, R.id.sound_dis));

        // A second pick replaces the spinner's items rather than adding to them, leaving the one
        // time of the next day.
        pick(main, 2026, 2, 6, a -> text(a, R.id.temp).equals("19.0\u00b0C"));
        assertEquals(1, time.getCount());
        assertEquals("07:15:00", time.getItemAtPosition(0));

        // While a day is shown, the mode button returns to live instead of opening the picker, and
        // it hides the time row.
        main.findViewById(R.id.display_mode).performClick();
        AppStart.run(main, a -> text(a, R.id.temp).equals("25.0\u00b0C"));
        assertEquals("\u25CF Live", text(main, R.id.display_text));
        assertEquals(View.GONE, main.findViewById(R.id.time_lyt).getVisibility());
        assertEquals("25.0\u00b0C", text(main, R.id.temp));
    }

    @Test
    public void aDayWithoutReadingsSaysNoDataAndReturnsToLive() {
        MainActivity main = started();
        // No row carries this day, so the server answers [] and the app shows the toast and
        // switches back to live.
        pick(main, 2026, 0, 1, a -> "No Data".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("No Data", ShadowToast.getTextOfLatestToast());
        assertEquals("\u25CF Live", text(main, R.id.display_text));
        assertEquals(View.GONE, main.findViewById(R.id.time_lyt).getVisibility());
    }

    @Test
    public void startCreatesTheChannelAsksToNotifyAndSubscribesToDailyRemind() throws Exception {
        // FirebaseMessaging is a process-wide singleton; clearing its topics keeps a subscription
        // left by an earlier test from passing this one.
        FirebaseMessaging.getInstance().getTopics().clear();
        MainActivity main = started();
        assertNotNull(main.getSystemService(NotificationManager.class).getNotificationChannel("123"));
        // Checks both that the runtime request was made and that the manifest declares the
        // permission, since Android does not grant a requested permission that the manifest does
        // not declare.
        assertTrue(Arrays.asList(shadowOf(main).getLastRequestedPermission().requestedPermissions).contains(Manifest.permission.POST_NOTIFICATIONS));
        assertTrue(Arrays.asList(main.getPackageManager().getPackageInfo(main.getPackageName(),
                PackageManager.GET_PERMISSIONS).requestedPermissions).contains(Manifest.permission.POST_NOTIFICATIONS));
        assertTrue(FirebaseMessaging.getInstance().getTopics().contains("dailyRemind"));
    }

    @Test
    public void reportListsTodaysReadingsOrSaysNoData() throws Exception {
        // Only the two rows dated today should be listed, and the server sorts by time, so the
        // 08:00:00 row comes first.
        readings("2026-03-05,08:00:00,21.5,80,0,49,3049,2,2", TODAY + ",08:00:00,20.0,70,1,30,50,1,1", LIVE);
        MainActivity main = started();
        main.findViewById(R.id.report).performClick();
        // Waits for the report screen and for its list to fill, because the request answers after
        // the activity is up.
        Activity report = AppStart.run(main, a -> a instanceof report_pg && ((ListView) a.findViewById(R.id.report_list)).getCount() > 0);
        ListView list = report.findViewById(R.id.report_list);
        assertEquals(2, list.getCount());
        assertEquals("08:00:00   20.0\u00b0C   70%   30 ppm   50 dB", list.getItemAtPosition(0));

        // The only row is now dated another day, so today's report is empty and shows the toast.
        readings(LIVE.replace(TODAY, "2026-03-05"));
        main.findViewById(R.id.report).performClick();
        AppStart.run(main, a -> "No Data".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("No Data", ShadowToast.getTextOfLatestToast());
    }
}
