/*
 * Fetches today's readings from the hoster's getData.php with Volley as a JSON array and shows
 * each one as a line of text in a list. onCreate builds the queue and asks for the current day.
 * The response listener fills reportList and then sets a new adapter. onDestroy stops the queue's
 * dispatchers.
 */
package com.privetor;

import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.Volley;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Report screen: lists today's readings, one line each with time, temperature, humidity, gas and sound.
 */
public class report_pg extends AppCompatActivity {

    ListView report_list;
    ArrayList<String> reportList = new ArrayList<String>();
    // Made in onCreate and stopped in onDestroy, as MainActivity does with its own.
    RequestQueue requestQueue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.report_pg);
        report_list = findViewById(R.id.report_list);
        requestQueue = Volley.newRequestQueue(this);

        // The same yyyy-MM-dd text that MainActivity sends as ?date=.
        getReport(new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date()));
    }

    public void getReport(String date){
        // The date goes into the URL unescaped; the yyyy-MM-dd form contains nothing that needs
        // escaping.
        String url = getString(R.string.hoster)+"/getData.php?date="+date;
        JsonArrayRequest jsonArrayRequest = new JsonArrayRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONArray>() {
                    public void onResponse(JSONArray response) {
                        // An empty array shows the toast, but the code still falls through and
                        // sets an adapter over the empty list.
                        if(response.length()==0){
                            Toast.makeText(report_pg.this, "No Data", Toast.LENGTH_SHORT).show();
                        }
                        for(int i=0;i<response.length();i++){
                            try {
                                JSONObject jsonObject = response.getJSONObject(i);
                                // Each of the five keys must be present. A row missing any of them
                                // throws JSONException and is skipped, while the other rows still
                                // show. For example, time 08:00:00, temp 20.0, humi 70, gas 30 and
                                // sound 50 give "08:00:00   20.0°C   70%   30 ppm   50 dB".
                                reportList.add(jsonObject.getString("time") + "   "
                                        + jsonObject.getString("temp") + "\u00b0C   "
                                        + jsonObject.getString("humi") + "%   "
                                        + jsonObject.getString("gas") + " ppm   "
                                        + jsonObject.getString("sound") + " dB");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        // The adapter is built after the loop, so the list changes once, with all
                        // of the rows.
                        report_list.setAdapter(new ArrayAdapter<String>(report_pg.this, R.layout.x_spinner_list_gray_small, reportList));
                    }
                }, new Response.ErrorListener() {
            public void onErrorResponse(VolleyError error) {
            }
        });
        requestQueue.add(jsonArrayRequest);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        requestQueue.stop();
    }
}
