/*
 * Fetches a daily forecast for a run of days and delivers it to a listener on the main thread.
 * fetch builds the URL and downloads the JSON. parseResponse maps each daily entry to a
 * TPWeatherDaily or records the service's error. onPostExecute then passes the array and the error
 * to the listener through deliverResult. Dates are parsed in the location's own time zone.
 */
package com.jalvirix.lib.fetch;

import android.net.Uri;
import android.os.AsyncTask;

import com.jalvirix.lib.api.TPListeners;
import com.jalvirix.lib.api.TPWeatherDaily;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WeatherDailyTask extends AsyncTask<String, Void, Void> {
	
	private TPListeners.TPWeatherDailyListener listener;
    private ArrayList weatherDailies;
    private String error;
	
	public WeatherDailyTask(TPListeners.TPWeatherDailyListener weatherDailyListener) {
		super();
        listener = weatherDailyListener;
    }
	  
    /**
     * A non-empty status string becomes the error, and weatherDailies stays null. Only the first
     * result is read, and the timezone_offset of its location applies to every day.
     */
    private void parseResponse(JSONObject jsonObject) throws JSONException {
    	String err = jsonObject.optString("status");
        if (err.length()>0) {
        	error = err;
        	return;
        }
        
        weatherDailies = new ArrayList();
        
        JSONArray results = jsonObject.getJSONArray("results");
        JSONObject result = results.getJSONObject(0);
        
        JSONObject location = result.optJSONObject("location");
        String timezoneOffset = location.optString("timezone_offset");
        
        JSONArray dailies = result.optJSONArray("daily");
        for (int i = 0; i < dailies.length(); i++) {
        	JSONObject daily = dailies.optJSONObject(i);
        	
        	TPWeatherDaily weatherDaily = new TPWeatherDaily();
			weatherDaily.textDay = daily.optString("text_day");
			weatherDaily.codeDay = daily.optString("code_day");
			weatherDaily.textNight = daily.optString("text_night");
			weatherDaily.codeNight = daily.optString("code_night");
			// optInt gives 0 for a missing temperature, wind_direction_degree or precip, and
			// optDouble gives NaN for missing wind values.
			weatherDaily.highTemperature = daily.optInt("high");
			weatherDaily.lowTemperature = daily.optInt("low");
			// precip is read as a whole percentage and scaled to a fraction, so 45 becomes 0.45.
			weatherDaily.chanceOfRain = daily.optInt("precip") / 100.0;
			weatherDaily.windDirection = daily.optString("wind_direction");
			weatherDaily.windDirectionDegree = daily.optInt("wind_direction_degree");
			weatherDaily.windSpeed = daily.optDouble("wind_speed");
			weatherDaily.windScale = daily.optDouble("wind_scale");
			
			String dateString = daily.optString("date");
			// A bare date parses to midnight in the set zone; with an offset of +08:00, that is
			// 16:00 UTC on the previous day.
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINESE);
			if (timezoneOffset != null) {
				format.setTimeZone(TimeZone.getTimeZone("GMT" + timezoneOffset));
			}
            try {
            	weatherDaily.date = format.parse(dateString);
            } catch (ParseException e) {
                // an unparseable date leaves date unset
            }
            
            weatherDailies.add(weatherDaily);
        }
    }
    
    /**
     * parms[0] to parms[5] are the base URL, location, language, unit, start and days.
     */
    protected Void fetch(String... parms) {
    	Uri uri = Uri.parse(parms[0]);
    	String url = uri.buildUpon().appendQueryParameter("location", parms[1])
        	.appendQueryParameter("language", parms[2]).appendQueryParameter("unit", parms[3])
        	.appendQueryParameter("start", parms[4]).appendQueryParameter("days", parms[5])
        	.build().toString();
    	
    	try {
    		// Network failures and JSON syntax failures are stored as the exception's toString
    		// text.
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
            TPWeatherDaily[] outDailies = null;
       	 	// An empty or null list gives the listener null rather than an empty array.
       	 	if (weatherDailies != null && weatherDailies.size() > 0) {
       	 		outDailies = (TPWeatherDaily[]) weatherDailies.toArray(new TPWeatherDaily[0]);
       	 	}
            listener.onTPWeatherDailyAvailable(outDailies, error);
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
