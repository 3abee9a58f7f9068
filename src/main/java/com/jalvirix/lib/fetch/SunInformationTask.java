/*
 * Fetches sunrise and sunset times for a run of days and delivers them to a listener on the main
 * thread. fetch builds the URL and downloads the JSON, and parseResponse turns it into
 * TPSunInformation entries or an error. onPostExecute then passes both to the listener through
 * deliverResult.
 */
package com.jalvirix.lib.fetch;

import android.net.Uri;
import android.os.AsyncTask;

import com.jalvirix.lib.api.TPListeners;
import com.jalvirix.lib.api.TPSunInformation;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SunInformationTask extends AsyncTask<String, Void, Void> {
	
	private TPListeners.TPSunInformationListener listener;
	private ArrayList sunInformations;
    private String error;
	
	public SunInformationTask(TPListeners.TPSunInformationListener sunListener) {
		super();
        listener = sunListener;
	}
	
	  
    /**
     * A non-empty status string stops parsing and becomes the error, leaving sunInformations null.
     * Only the first result is read, and the timezone_offset of its location is applied to every
     * day.
     */
    private void parseResponse(JSONObject jsonObject) throws JSONException {
    	String err = jsonObject.optString("status");
        if (err.length()>0) {
        	error = err;
        	return;
        }
        
        sunInformations = new ArrayList();
        
        JSONArray results = jsonObject.optJSONArray("results");
        JSONObject result = results.optJSONObject(0);
        
        JSONObject location = result.optJSONObject("location");
        String timezoneOffset = location.optString("timezone_offset");
        
        JSONArray suns = result.optJSONArray("sun");
        for (int i = 0; i < suns.length(); i++) {
        	JSONObject sun = suns.optJSONObject(i);
        	TPSunInformation sunInfo = new TPSunInformation();
        	
        	String dayString = sun.optString("date");
        	String riseString = sun.optString("sunrise");
        	String setString = sun.optString("sunset");
        	
        	// Joins the day and clock strings with a slash to match the yyyy-MM-dd'/'HH:mm
        	// pattern. A missing sunrise gives a string ending in a slash, which fails to parse.
        	String riseDateString = dayString + "/" + riseString;
        	String setDateString = dayString + "/" + setString;
        	
        	SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'/'HH:mm", Locale.CHINESE);
        	if (timezoneOffset != null) {
        		// An offset such as +08:00 yields the zone GMT+08:00; an empty offset yields plain
        		// GMT.
        		format.setTimeZone(TimeZone.getTimeZone("GMT" + timezoneOffset));
        	}
			
        	try {
        		// Sunset is parsed only if sunrise parsed, since both share one try.
        		sunInfo.sunriseDate = format.parse(riseDateString);
        		sunInfo.sunsetDate = format.parse(setDateString);
			} catch (ParseException e) {
				// unparseable times leave the dates unset
			}
            
            sunInformations.add(sunInfo);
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
        	 TPSunInformation[] outSuns = null;
        	 // An empty or null list gives the listener null rather than an empty array.
        	 if (sunInformations != null && sunInformations.size() > 0) {
        		 outSuns = (TPSunInformation[]) sunInformations.toArray(new TPSunInformation[0]);
        	 }
             listener.onSunInformationAvailable(outSuns, error);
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
