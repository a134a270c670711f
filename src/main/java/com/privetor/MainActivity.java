/*
 * Shows environmental sensor readings from a server: temperature, humidity, a rain flag, gas and
 * sound levels, and a place name looked up from the reported coordinates. The string field mode
 * switches between live mode, fetched at start and then every 10 seconds, and date mode, where the
 * user picks a day and then one of that day's times. Each reading response fills the same views,
 * picks the sun or rain scene through setDay, maps gas and sound to bands, then calls getLocation,
 * whose reply hides the loading overlay. It also creates a notification channel, asks for
 * notification permission, and does Firebase Messaging token and topic setup; onDestroy ends the
 * refresh loop, the request queue and the receiver.
 */
package com.privetor;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity{

    ImageView sun,cloud1,cloud2,rain;
    TextView temp,humi,gas,sound,gps,gas_dis,sound_dis;
    ImageView display_mode,report;
    TextView display_text;
    RelativeLayout loading,his_time_lyt;
    RelativeLayout sunMode,rainMode;
    Spinner time;
    ArrayAdapter<String> timeAdapter;
    /**
     * Only the value "date_mode" is ever tested; any other value, including the initial one,
     * counts as live mode for the toggle button and for auto_refresh.
     */
    String mode = "live_mode";
    /**
     * Stays "no" until the first date is picked; after that each new pick clears timeList before
     * its times are fetched.
     */
    String timeSelect = "no";
    private static final int REQUEST_CODE_PERMISSION = 100;// Request code for runtime permission
    private static final String TAG = "PushNotification";
    private static final String CHANNEL_ID = "123";
    String[] permission = {Manifest.permission.POST_NOTIFICATIONS};

    /**
     * Backs the time spinner, so a spinner position is also an index here; getDateData appends
     * times in the order the server returns them.
     */
    ArrayList<String> timeList = new ArrayList<String>();
    // One queue, one refresh handler and one receiver for the activity's life; all end in onDestroy.
    RequestQueue requestQueue;
    Handler handler = new Handler();
    InternetChangeReceiver internetChangeReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Channel creation only takes effect on API 26 and up, which createNotificationChannel
        // checks itself.
        createNotificationChannel();
        //Runtime permission
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU){
            // POST_NOTIFICATIONS is a runtime permission only from API 33, so older versions skip
            // the request.
            requestPermissions(permission,REQUEST_CODE_PERMISSION);
        }

        getToken();
        regTopic();

        sunMode = findViewById(R.id.sun_mode);
        rainMode = findViewById(R.id.rain_mode);

        loading = findViewById(R.id.loading);
        sun = findViewById(R.id.sun);
        cloud1 = findViewById(R.id.cloud1);
        cloud2 = findViewById(R.id.cloud2);
        rain = findViewById(R.id.rain);
        display_mode = findViewById(R.id.display_mode);
        display_text = findViewById(R.id.display_text);
        temp = findViewById(R.id.temp);
        humi = findViewById(R.id.humi);
        gas = findViewById(R.id.gas);
        sound = findViewById(R.id.sound);
        gps = findViewById(R.id.gps);
        gas_dis = findViewById(R.id.gas_dis);
        sound_dis = findViewById(R.id.sound_dis);

        time = findViewById(R.id.time);
        his_time_lyt = findViewById(R.id.time_lyt);
        report = findViewById(R.id.report);

        //Registering a broadcaster receiver listen internet connection
        internetChangeReceiver = new InternetChangeReceiver();
        // The receiver registered here is unregistered in onDestroy; leaving it registered would
        // leak the activity.
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(internetChangeReceiver, filter);



        // The queue must exist before getLive runs, since every fetch method here, getLocation
        // included, adds its request to it.
        requestQueue = Volley.newRequestQueue(this);
        // One immediate fetch fills the screen; auto_refresh then repeats it every 10 seconds.
        getLive();
        auto_refresh();
        AppUpdate.check_auto_update(this);

        display_mode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In date mode the button returns to live mode and fetches at once; in live mode
                // it only opens the picker, and the mode changes only if a date is actually set.
                if (mode.equals("date_mode")) {
                    display_mode.setImageDrawable(ContextCompat.getDrawable(MainActivity.this, R.drawable.history));
                    mode = "live_mode";
                    his_time_lyt.setVisibility(View.GONE);
                    display_text.setText("\u25CF Live");
                    getLive();
                    // The overlay stays visible until a getLocation reply hides it.
                    loading.setVisibility(View.VISIBLE);
                } else {
                    showDatePick();
                }
            }
        });

        time.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Assumes the spinner's adapter still wraps timeList, so position matches an index
                // in that list.
                String time_data = timeList.get(position);
                // In date mode display_text holds the picked date as yyyy-MM-dd, so it doubles as
                // the query date.
                String date_data = display_text.getText().toString();
                getDateTimeData(date_data, time_data);
                loading.setVisibility(View.VISIBLE);
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        report.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            Intent intent = new Intent(MainActivity.this, report_pg.class);
            startActivity(intent);
            }
        });
    }

    /**
     * Each run posts the next run, so a single call starts a chain that repeats every 10000 ms; a
     * second call would start a second chain. In date mode the chain keeps ticking but skips the
     * fetch. onDestroy removes all pending posts to end it.
     */
    public void auto_refresh(){
        handler.postDelayed(new Runnable() {
            public void run() {
                if (!mode.equals("date_mode")) {
                    getLive();
                }
                auto_refresh();
            }
        }, 10000);
    }

    public void setDay(String day){
        // Only the exact string "0" selects the rain scene; any other value, such as "1", shows
        // the sun scene.
        if(day.equals("0")){
            // Animations restart on every call, so in live mode they replay with each 10-second
            // refresh.
            Animation  animation4 = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.move_down1);
            rain.startAnimation(animation4);
            rainMode.setVisibility(View.VISIBLE);
            sunMode.setVisibility(View.GONE);
            getWindow().setStatusBarColor(getResources().getColor(R.color.rain_bar));
        }else {
            Animation animation1 = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.move_right1);
            sun.startAnimation(animation1);
            Animation animation2 = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.move_up1);
            cloud1.startAnimation(animation2);
            Animation animation3 = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.move_left1);
            cloud2.startAnimation(animation3);
            sunMode.setVisibility(View.VISIBLE);
            // Exactly one of the two scene layouts is visible after each call, and the status bar
            // colour follows it.
            rainMode.setVisibility(View.GONE);
            getWindow().setStatusBarColor(getResources().getColor(R.color.sun_bar));
        }
    }

    public void showDatePick(){
        // Calendar.MONTH is zero-based, matching what DatePickerDialog expects for its initial
        // month.
        Calendar c = Calendar.getInstance();
        int c_year = c.get(Calendar.YEAR);
        int c_month = c.get(Calendar.MONTH);
        int c_day = c.get(Calendar.DAY_OF_MONTH);

        DatePickerDialog datePickerDialog = new DatePickerDialog(MainActivity.this,new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                // monthOfYear is zero-based, so it is shifted by one and padded to two digits: 2
                // becomes "03", while 9 becomes "10" with no padding. Days pad the same way, so 5
                // becomes "05".
                String mm = (monthOfYear < 9 ? "0" : "") + (monthOfYear + 1);
                String dd = (dayOfMonth < 10 ? "0" : "") + dayOfMonth;
                String date_data = year + "-" + mm + "-" + dd;

                display_mode.setImageDrawable(ContextCompat.getDrawable(MainActivity.this, R.drawable.live));
                display_text.setText(date_data);
                mode = "date_mode";
                his_time_lyt.setVisibility(View.VISIBLE);
                // On the first pick the list is still empty; later picks clear it first so times
                // from an earlier date do not mix with the new ones.
                if (timeSelect.equals("no")) {
                    getDateData(date_data);
                    timeSelect = "yes";
                    loading.setVisibility(View.VISIBLE);
                } else {
                    // removeAll with the list itself as the argument empties it; the adapter wraps
                    // this same list.
                    timeList.removeAll(timeList);
                    getDateData(date_data);
                    loading.setVisibility(View.VISIBLE);
                }
            }
        },c_year,c_month,c_day);
        // Caps the picker at the current moment, so future dates cannot be chosen.
        datePickerDialog.getDatePicker().setMaxDate(System.currentTimeMillis());
        datePickerDialog.show();
    }

    /**
     * Fetches the latest reading without a date parameter and shows it through the same view
     * updates as the history fetches.
     */
    public void getLive(){
        String url = getString(R.string.hoster)+"/getData.php";
        @SuppressLint("NotifyDataSetChanged")
        JsonArrayRequest jsonArrayRequest = new JsonArrayRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONArray>() {
                    public void onResponse(JSONArray response) {
                        // Every element overwrites the same views, so the last element's values
                        // stay on screen, and each element starts its own geocoding request.
                        for(int i=0;i<response.length();i++){
                            try {
                                JSONObject jsonObject = response.getJSONObject(i);
                                String tempValue = jsonObject.getString("temp");
                                String humiValue = jsonObject.getString("humi");
                                String rainValue = jsonObject.getString("rain");
                                String gasValue = jsonObject.getString("gas");
                                String soundValue = jsonObject.getString("sound");
                                String lattValue = jsonObject.getString("latt");
                                String longgValue = jsonObject.getString("longg");

                                temp.setText(tempValue+"\u00b0C");
                                humi.setText(humiValue+"%");
                                setDay(rainValue);
                                gas.setText(gasValue+" ppm");
                                sound.setText(soundValue+" dB");

                                // Builds a reverse geocoding query from the reported coordinates;
                                // getLocation fills the place name and hides the loading overlay.
                                String locationurl = getString(R.string.geocoder)+"?lat="+lattValue+"&lon="+longgValue+"&format=json";
                                getLocation(locationurl);

                                // Gas and sound must be integer text, because parseInt throws
                                // NumberFormatException on anything else and the catch below only
                                // handles JSONException.
                                int gasV = Integer.parseInt(gasValue);
                                int soundV = Integer.parseInt(soundValue);

                                // Bands are half-open ranges checked in order: 120 falls in 100 to
                                // 149 and gives "Unhealthy for Sensitive Groups", 300 and above
                                // gives "Bad Air", and any negative value gives "Fresh Air".
                                if (gasV<50){
                                    gas_dis.setText("Fresh Air");
                                }else if(gasV>=50 && gasV<100){
                                    gas_dis.setText("Moderate");
                                }else if(gasV>=100 && gasV<150){
                                    gas_dis.setText("Unhealthy for Sensitive Groups");
                                }else if(gasV>=150 && gasV<200){
                                    gas_dis.setText("Unhealthy");
                                }else if (gasV>=200 && gasV<300){
                                    gas_dis.setText("Very Unhealthy");
                                }else {
                                    gas_dis.setText("Bad Air");
                                }

                                // A single cut-off at 3050: 3049 reads as good and 3050 as danger.
                                // The second test is always true once the first fails.
                                if (soundV<3050){
                                    sound_dis.setText("Good for Humans and Pets");
                                }else if(soundV>=3050){
                                    sound_dis.setText("Danger for both Human and Pets");
                                }

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                    }
                }, new Response.ErrorListener() {
            // Failures are ignored, so the views keep their previous values and a visible loading
            // overlay stays shown.
            public void onErrorResponse(VolleyError error) {
            }
        });
        requestQueue.add(jsonArrayRequest);
    }

    /**
     * Requests all readings for one date: the first one fills the screen and every entry's time
     * fills the spinner.
     */
    public void getDateData(String date){
        String url = getString(R.string.hoster)+"/getData.php?date="+date;

        JsonArrayRequest jsonArrayRequest = new JsonArrayRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONArray>() {
                    public void onResponse(JSONArray response) {
                        // An empty result means no data for that date, so it makes the same switch
                        // back to live mode as the toggle button, then shows a toast.
                        if(response.length()==0){
                            display_mode.setImageDrawable(ContextCompat.getDrawable(MainActivity.this, R.drawable.history));
                            mode = "live_mode";
                            his_time_lyt.setVisibility(View.GONE);
                            display_text.setText("\u25CF Live");
                            getLive();
                            loading.setVisibility(View.VISIBLE);
                            Toast.makeText(MainActivity.this, "No Data", Toast.LENGTH_SHORT).show();
                        }else {
                            try {
                                // Only the first entry's reading is shown here; the other entries
                                // contribute just their time values.
                                JSONObject jsonObjectF = response.getJSONObject(0);
                                String tempValue = jsonObjectF.getString("temp");
                                String humiValue = jsonObjectF.getString("humi");
                                String rainValue = jsonObjectF.getString("rain");
                                String gasValue = jsonObjectF.getString("gas");
                                String soundValue = jsonObjectF.getString("sound");
                                String lattValue = jsonObjectF.getString("latt");
                                String longgValue = jsonObjectF.getString("longg");

                                temp.setText(tempValue+"\u00b0C");
                                humi.setText(humiValue+"%");
                                setDay(rainValue);
                                gas.setText(gasValue+" ppm");
                                sound.setText(soundValue+" dB");

                                String locationurl = getString(R.string.geocoder)+"?lat="+lattValue+"&lon="+longgValue+"&format=json";
                                getLocation(locationurl);

                                int gasV = Integer.parseInt(gasValue);
                                int soundV = Integer.parseInt(soundValue);


                                if (gasV<50){
                                    gas_dis.setText("Fresh Air");
                                }else if(gasV>=50 && gasV<100){
                                    gas_dis.setText("Moderate");
                                }else if(gasV>=100 && gasV<150){
                                    gas_dis.setText("Unhealthy for Sensitive Groups");
                                }else if(gasV>=150 && gasV<200){
                                    gas_dis.setText("Unhealthy");
                                }else if (gasV>=200 && gasV<300){
                                    gas_dis.setText("Very Unhealthy");
                                }else {
                                    gas_dis.setText("Bad Air");
                                }

                                if (soundV<3050){
                                    sound_dis.setText("Good for Humans and Pets");
                                }else if(soundV>=3050){
                                    sound_dis.setText("Danger for both Human and Pets");
                                }

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }


                            // The adapter is rebuilt and set after each added time, so the one
                            // left in place wraps the complete list. It shares timeList itself, so
                            // a later clear in showDatePick also empties what it shows.
                            for(int i=0;i<response.length();i++){
                                try {
                                    JSONObject jsonObject = response.getJSONObject(i);
                                    String timeValue = jsonObject.getString("time");
                                    timeList.add(timeValue);
                                    timeAdapter = new ArrayAdapter<String>(MainActivity.this, R.layout.x_spinner_list_gray_small, timeList);
                                    time.setAdapter(timeAdapter);
                                } catch (JSONException ignored) {
                                }
                            }

                        }
                    }
                }, new Response.ErrorListener() {
            public void onErrorResponse(VolleyError error) {
            }
        });
        requestQueue.add(jsonArrayRequest);
    }

    /**
     * Fetches the single reading for a date and time pair. Both values are put into the query
     * string without URL encoding, so they must already be URL-safe.
     */
    public void getDateTimeData(String date,String time){
        String url = getString(R.string.hoster)+"/getData.php?date="+date+"&time="+time;
        @SuppressLint("NotifyDataSetChanged") JsonArrayRequest jsonArrayRequest = new JsonArrayRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONArray>() {
                    public void onResponse(JSONArray response) {
                        // As in getLive, each element overwrites the views and starts its own
                        // location lookup, so the last one wins.
                        for(int i=0;i<response.length();i++){
                            try {
                                JSONObject jsonObject = response.getJSONObject(i);
                                String tempValue = jsonObject.getString("temp");
                                String humiValue = jsonObject.getString("humi");
                                String rainValue = jsonObject.getString("rain");
                                String gasValue = jsonObject.getString("gas");
                                String soundValue = jsonObject.getString("sound");
                                String lattValue = jsonObject.getString("latt");
                                String longgValue = jsonObject.getString("longg");

                                temp.setText(tempValue+"\u00b0C");
                                humi.setText(humiValue+"%");
                                setDay(rainValue);
                                gas.setText(gasValue+" ppm");
                                sound.setText(soundValue+" dB");

                                String locationurl = getString(R.string.geocoder)+"?lat="+lattValue+"&lon="+longgValue+"&format=json";
                                getLocation(locationurl);

                                int gasV = Integer.parseInt(gasValue);
                                int soundV = Integer.parseInt(soundValue);

                                if (gasV<50){
                                    gas_dis.setText("Fresh Air");
                                }else if(gasV>=50 && gasV<100){
                                    gas_dis.setText("Moderate");
                                }else if(gasV>=100 && gasV<150){
                                    gas_dis.setText("Unhealthy for Sensitive Groups");
                                }else if(gasV>=150 && gasV<200){
                                    gas_dis.setText("Unhealthy");
                                }else if (gasV>=200 && gasV<300){
                                    gas_dis.setText("Very Unhealthy");
                                }else {
                                    gas_dis.setText("Bad Air");
                                }

                                if (soundV<3050){
                                    sound_dis.setText("Good for Humans and Pets");
                                }else if(soundV>=3050){
                                    sound_dis.setText("Danger for both Human and Pets");
                                }

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }, new Response.ErrorListener() {
            public void onErrorResponse(VolleyError error) {
            }
        });
        requestQueue.add(jsonArrayRequest);
    }

    /**
     * Reads a geocoder JSON reply and writes "city , state , country" to the gps view, then hides
     * the loading overlay.
     */
    public void getLocation(String url){

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            String city,state,country;

                            try {
                                // Falls back to "village" when "city" is missing. If "village" is
                                // missing too, its JSONException escapes to the outer catch.
                                city = response.getJSONObject("address").getString("city");
                            } catch (Exception e) {
                                city = response.getJSONObject("address").getString("village");
                            }
                            state = response.getJSONObject("address").getString("state");
                            country = response.getJSONObject("address").getString("country");

                            gps.setText(city + " , " + state + " , " + country);
                            loading.setVisibility(View.GONE);

                        } catch (JSONException e) {
                            // Any missing address, state or country field replaces the place name
                            // with fixed state and country text, and the overlay is still hidden.
                            String state,country;
                            state = "Tamilnadu";
                            country = "India";
                            gps.setText(state + " , " + country);
                            loading.setVisibility(View.GONE);
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Handle the error here
                        Log.e("Volley Error", error.toString());
                    }
                });

        requestQueue.add(jsonObjectRequest);
    }

    /**
     * Subscribes this device to the "dailyRemind" topic; the outcome is not checked.
     */
    private void regTopic(){
        FirebaseMessaging.getInstance().subscribeToTopic("dailyRemind")
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                    }
                });
    }

    private void getToken(){
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
            @Override
            public void onComplete(@NonNull Task<String> task) {
                if (!task.isSuccessful()){
                    Log.d(TAG, "onComplete: Failed to get the Token");
                    return;
                }
                //Token
                String token = task.getResult();
                // Only the token's length is logged, so the token value itself never reaches the
                // log.
                Log.d(TAG, "onComplete: token received (" + (token == null ? 0 : token.length()) + " chars)");
            }
        });
    }

    private void createNotificationChannel(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            // The name is what the user sees for this channel in system settings.
            CharSequence name = "EcoTrack Running Notification";
            int importance =NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, importance);

            //Register the channel with the system;  cant change the importance or other notification behaviour after this
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * finishAffinity also finishes the activities below this one in the task, so back exits the
     * app rather than returning to an earlier screen.
     */
    public void onBackPressed() {
        super.onBackPressed();
        finishAffinity();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Passing null removes every pending post, ending the refresh chain so it cannot fetch
        // after the views are gone.
        handler.removeCallbacksAndMessages(null);
        // Stopping the queue keeps queued requests from being started after the activity is
        // destroyed.
        requestQueue.stop();
        // Pairs with the registration in onCreate; unregistering a receiver that was never
        // registered throws IllegalArgumentException.
        unregisterReceiver(internetChangeReceiver);
    }
}
