/*
 * Fetches moonrise, moonset and phase data for a run of days and delivers it to a listener on the
 * main thread. fetch builds the URL, downloads the JSON and calls parseResponse, which fills
 * moonInformations or error. onPostExecute then hands both to the listener through deliverResult.
 * Rise and set times arrive as separate day and clock strings, which are joined and then parsed in
 * the location's time zone.
 */
package com.jalvirix.lib.fetch;

import android.net.Uri;
import android.os.AsyncTask;

import com.jalvirix.lib.api.TPListeners;
import com.jalvirix.lib.api.TPMoonInformation;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MoonInformationTask extends AsyncTask<String, Void, Void> {
	
	private TPListeners.TPMoonInformationListener listener;
	private ArrayList moonInformations;
    private String error;
	
	public MoonInformationTask(TPListeners.TPMoonInformationListener moonListener) {
		super();
        listener = moonListener;
	}
	
	  
    /**
     * A non-empty status string stops parsing and becomes the error. Only the first result is
     * read, and the timezone_offset of its location applies to every day.
     */
    private void parseResponse(JSONObject jsonObject) throws JSONException {
    	String err = jsonObject.optString("status");
        if (err.length()>0) {
        	error = err;
        	return;
        }
        
        moonInformations = new ArrayList();
        
        JSONArray results = jsonObject.optJSONArray("results");
        JSONObject result = results.optJSONObject(0);
        
        JSONObject location = result.optJSONObject("location");
        String timezoneOffset = location.optString("timezone_offset");
        
        JSONArray moons = result.optJSONArray("moon");
        for (int i = 0; i < moons.length(); i++) {
        	JSONObject moon = moons.optJSONObject(i);
        	TPMoonInformation moonInfo = new TPMoonInformation();
        	
        	String dayString = moon.optString("date");
        	String riseString = moon.optString("rise");
        	String setString = moon.optString("set");
        	
        	// For a day in yyyy-MM-dd form and a rise of 06:12, this gives the day, a slash and
        	// 06:12, which matches the pattern below.
        	String riseDateString = dayString + "/" + riseString;
        	String setDateString = dayString + "/" + setString;
        	
        	SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'/'HH:mm", Locale.CHINESE);
        	if (timezoneOffset != null) {
        		// An offset such as +08:00 gives the zone GMT+08:00, so the clock times are read
        		// as local times at the location.
        		format.setTimeZone(TimeZone.getTimeZone("GMT" + timezoneOffset));
        	}
			
        	try {
        		// Both parses share one try, so a bad rise time also skips the set time.
        		moonInfo.moonriseDate = format.parse(riseDateString);
        		moonInfo.moonsetDate = format.parse(setDateString);
			} catch (ParseException e) {
				// unparseable times leave the dates unset
			}
            
            // A missing fraction or phase becomes NaN; a missing phase_name becomes an empty
            // string.
            moonInfo.fraction = moon.optDouble("fraction");
            moonInfo.phase = moon.optDouble("phase");
            moonInfo.phaseName = moon.optString("phase_name");
            
            moonInformations.add(moonInfo);
        }
    }
    
    /**
     * parms[0] to parms[4] are the base URL, location, language, startDate and days.
     */
    protected Void fetch(String... parms) {
    	Uri uri = Uri.parse(parms[0]);
    	String url = uri.buildUpon().appendQueryParameter("location", parms[1])
        	.appendQueryParameter("language", parms[2])
        	.appendQueryParameter("startDate", parms[3])
        	.appendQueryParameter("days", parms[4])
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
        	 TPMoonInformation[] outMoons = null;
        	 // An empty or null list gives the listener null rather than an empty array.
        	 if (moonInformations != null && moonInformations.size() > 0) {
        		 outMoons = (TPMoonInformation[]) moonInformations.toArray(new TPMoonInformation[0]);
        	 }
             listener.onMoonInformationAvailable(outMoons, error);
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
