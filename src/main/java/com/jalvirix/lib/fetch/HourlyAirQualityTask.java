/*
 * Fetches a location's hourly air-quality history in the background and delivers it to a listener
 * on the main thread. fetch builds the URL, downloads the JSON and calls parseResponse, which
 * fills either results or error. onPostExecute then calls deliverResult, which turns results into
 * one TPAirQuality array per hour and passes it, with the error text, to the listener.
 */
package com.jalvirix.lib.fetch;

import android.net.Uri;
import android.os.AsyncTask;

import com.jalvirix.lib.api.TPAirQuality;
import com.jalvirix.lib.api.TPListeners;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HourlyAirQualityTask extends AsyncTask<String, Void, Void> {
	
	private TPListeners.TPHistoryHourlyAirQualityListener listener;
    /**
     * Raw list of TPAirQuality[] rows, one per hourly entry; it stays null if the service returns
     * a status.
     */
    private ArrayList results;
    private String error;
	
	public HourlyAirQualityTask(TPListeners.TPHistoryHourlyAirQualityListener airQualityListener) {
		super();
        listener = airQualityListener;
    }
	
	/**
	 * Missing numeric keys become NaN through optDouble. A non-empty quality marks a city reading;
	 * otherwise the entry is a station reading and station is read, so the split rests only on
	 * that key.
	 */
	private TPAirQuality parseAirQuality(JSONObject jsonObject) {
		TPAirQuality airQuality = new TPAirQuality();
		airQuality.aqi = jsonObject.optDouble("aqi");
		airQuality.pm25 = jsonObject.optDouble("pm25");
		airQuality.pm10 = jsonObject.optDouble("pm10");
		airQuality.so2 = jsonObject.optDouble("so2");
		airQuality.no2 = jsonObject.optDouble("no2");
		airQuality.co = jsonObject.optDouble("co");
		airQuality.o3 = jsonObject.optDouble("o3");
		airQuality.quality = jsonObject.optString("quality");
		if (airQuality.quality != null && airQuality.quality.length() > 0) {
			airQuality.type = TPAirQuality.TPAirQualityType.kTPAirQualityTypeCity;
		} else {
			airQuality.type = TPAirQuality.TPAirQualityType.kTPAirQualityTypeStation;
			airQuality.station = jsonObject.optString("station");
		}
		
		String dateString = jsonObject.optString("last_update");
		// The pattern expects a date, a literal T, a time and a zone suffix; an absent key gives
		// an empty string, which fails to parse.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.CHINESE);
        try {
            airQuality.lastUpdateDate = format.parse(dateString);
        } catch (ParseException e) {
            // an unparseable date leaves lastUpdateDate unset
        }
        
		return airQuality;
	}
	  
    /**
     * A non-empty status string is the service's error message: it is stored and results stays
     * null. Only the first element of results is read.
     */
    private void parseResponse(JSONObject jsonObject) throws JSONException {
    	String err = jsonObject.optString("status");
        if (err.length()>0) {
        	error = err;
        	return;
        }
        
        // Created before the array lookups, so a JSONException from them leaves an empty list,
        // which deliverResult turns into null.
        results = new ArrayList();
        
        JSONArray resultArray = jsonObject.getJSONArray("results");
        JSONObject result = resultArray.getJSONObject(0);
        
        JSONArray hourlies = result.optJSONArray("hourly_history");
        for (int hourlyIndex = 0; hourlyIndex < hourlies.length(); hourlyIndex++) {
        	ArrayList hourlyArray = new ArrayList();
        	JSONObject hourly = hourlies.optJSONObject(hourlyIndex);
        	
        	JSONObject airCity = hourly.optJSONObject("city");
        	JSONArray airStations = hourly.optJSONArray("stations");
        	
        	// the city entry comes first, followed by its stations
        	hourlyArray.add(parseAirQuality(airCity));
        	
        	for (int j = 0; j < airStations.length(); j++) {
        		hourlyArray.add(parseAirQuality(airStations.optJSONObject(j)));
        	}
        	
        	// Each hour becomes one TPAirQuality[]; with two stations the row has three entries,
        	// with the city at index 0.
        	results.add(hourlyArray.toArray(new TPAirQuality[0]));
        }
    }
    
    /**
     * parms[0] is the base URL, parms[1] the location and parms[2] the language; scope is set to
     * all on every request.
     */
    protected Void fetch(String... parms) {
    	Uri uri = Uri.parse(parms[0]);
    	String url = uri.buildUpon().appendQueryParameter("location", parms[1])
        	.appendQueryParameter("language", parms[2]).appendQueryParameter("scope", "all")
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
        	 TPAirQuality[][] outQualities = null;
        	 // An empty or null list gives the listener null rather than an empty array.
        	 if (results != null && results.size() > 0) {
        		 outQualities = (TPAirQuality[][]) results.toArray(new TPAirQuality[0][0]);
        	 }
             listener.onHistoryHourlyTPAirQualityAvailable(outQualities, error);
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
