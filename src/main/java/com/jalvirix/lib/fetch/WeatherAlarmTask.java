/*
 * Fetches the weather alarms for a location and delivers them to a listener on the main thread.
 * fetch downloads the JSON, and parseResponse either converts each alarm into a TPWeatherAlarm or
 * records the service's error. onPostExecute then hands the array and the error to the listener
 * through deliverResult.
 */
package com.jalvirix.lib.fetch;

import android.net.Uri;
import android.os.AsyncTask;

import com.jalvirix.lib.api.TPListeners;
import com.jalvirix.lib.api.TPWeatherAlarm;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WeatherAlarmTask extends AsyncTask<String, Void, Void> {
	
	private TPListeners.TPWeatherAlarmListener listener;
    private ArrayList weatherAlarms;
    private String error;
	
	public WeatherAlarmTask(TPListeners.TPWeatherAlarmListener weatherAlarmListener) {
		super();
        listener = weatherAlarmListener;
    }
	  
    /**
     * A non-empty status string becomes the error, and weatherAlarms stays null. Only the first
     * result is read; a missing results array throws a JSONException after the list exists,
     * leaving it empty.
     */
    private void parseResponse(JSONObject jsonObject) throws JSONException {
    	String err = jsonObject.optString("status");
        if (err.length()>0) {
        	error = err;
        	return;
        }
        
        weatherAlarms = new ArrayList();
        
        JSONArray results = jsonObject.getJSONArray("results");
        JSONObject result = results.getJSONObject(0);
        
        JSONArray alarms = result.optJSONArray("alarms");
        for (int i = 0; i < alarms.length(); i++) {
        	JSONObject alarm = alarms.optJSONObject(i);
        	
        	TPWeatherAlarm weatherAlarm = new TPWeatherAlarm();
			// Text fields are copied as given; any missing key becomes an empty string.
			weatherAlarm.title = alarm.optString("title");
			weatherAlarm.type = alarm.optString("type");
			weatherAlarm.level = alarm.optString("level");
			weatherAlarm.status = alarm.optString("status");
			weatherAlarm.description = alarm.optString("description");
			
			String dateString = alarm.optString("pub_date");
			// No time zone is set on this format, so the zone suffix in pub_date determines the
			// instant.
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.CHINESE);
            try {
            	weatherAlarm.publishingDate = format.parse(dateString);
            } catch (ParseException e) {
                // an unparseable date leaves publishingDate unset
            }
            
            weatherAlarms.add(weatherAlarm);
        }
    }
    
    /**
     * Only the base URL in parms[0] and the location in parms[1] are used.
     */
    protected Void fetch(String... parms) {
    	Uri uri = Uri.parse(parms[0]);
    	String url = uri.buildUpon().appendQueryParameter("location", parms[1])
        	.build().toString();
    	
    	try {
    		String json = new SignedHttpFetcher().fetch(url);
            JSONObject jsonObject = new JSONObject(json);
            parseResponse(jsonObject);
        } catch (IOException ioe) {
        	error = ioe.toString();
        } catch (JSONException jsone) {
        	error = jsone.toString();
        }
    	
    	return null;
    }
    
    protected void deliverResult(Void unused) {
        if (listener != null) {
            TPWeatherAlarm[] outAlarms = null;
       	 	// No alarms, or a failure before any were added, gives the listener null rather than
       	 	// an empty array.
       	 	if (weatherAlarms != null && weatherAlarms.size() > 0) {
       	 		outAlarms = (TPWeatherAlarm[]) weatherAlarms.toArray(new TPWeatherAlarm[0]);
       	 	}
            listener.onTPWeatherAlarmAvailable(outAlarms, error);
        }
    }
    
    @Override
    protected void onPostExecute(Void result) {
    	 deliverResult(result);
    }
    
    @Override
	protected Void doInBackground(String... params) {
		return fetch(params);
	}
}
