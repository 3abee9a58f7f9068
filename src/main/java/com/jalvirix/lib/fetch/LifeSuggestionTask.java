/*
 * Fetches one location's life-suggestion indexes in the background and delivers them to a listener
 * on the main thread. doInBackground runs fetch, which builds the URL, downloads the JSON and
 * hands it to parseResponse. parseResponse sets either lifeSuggestion or error, and onPostExecute
 * passes both to the listener through deliverResult. Each suggestion key fills one
 * TPLifeSuggestion field through parseLifeSuggestionItem.
 */
package com.jalvirix.lib.fetch;

import android.net.Uri;
import android.os.AsyncTask;

import com.jalvirix.lib.api.TPLifeSuggestion;
import com.jalvirix.lib.api.TPListeners;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LifeSuggestionTask extends AsyncTask<String, Void, Void> {
	
	/**
	 * May be null; then deliverResult calls nothing and the result is dropped.
	 */
	private TPListeners.TPLifeSuggestionListener listener;
    /**
     * Stays null when the service returns a status or the request fails; a parse failure after
     * it is created leaves it partly filled. The listener gets it plus the error text.
     */
    private TPLifeSuggestion lifeSuggestion;
    private String error;
    
    public LifeSuggestionTask(TPListeners.TPLifeSuggestionListener lifeSuggestionListener) {
        super();
        listener = lifeSuggestionListener;
    }
    
    /**
     * An absent index gives null. An absent "brief" or "details" becomes an empty string, since
     * optString returns "" for missing keys.
     */
    private TPLifeSuggestion.TPLifeSuggestionItem parseLifeSuggestionItem(JSONObject jsonObject) {
    	if (jsonObject == null) {
    		return null;
    	}
    	TPLifeSuggestion.TPLifeSuggestionItem item = new TPLifeSuggestion.TPLifeSuggestionItem();
    	item.brief = jsonObject.optString("brief");
    	item.details = jsonObject.optString("details");
    	
    	return item;
    }
    
    /**
     * A non-empty status string is the service's error message: it is stored and parsing stops
     * before lifeSuggestion is created. Only the first element of results is read, and a missing
     * results array or suggestion object throws a JSONException, which fetch records as error.
     */
    private void parseResponse(JSONObject jsonObject) throws JSONException {
        String err = jsonObject.optString("status");
        if (err.length()>0) {
        	error = err;
        	return;
        }
        
        lifeSuggestion = new TPLifeSuggestion();
        
        JSONArray results = jsonObject.getJSONArray("results");
        JSONObject result = results.getJSONObject(0);
        
        JSONObject suggestion = result.getJSONObject("suggestion");
        
        // Keys are the service's snake_case names, and most map to the field of the matching
        // camelCase name; the exceptions are ac, which maps to airCondition, and uv, which maps to
        // ultraviolet. An absent key leaves its field null.
        lifeSuggestion.airCondition = parseLifeSuggestionItem(suggestion.optJSONObject("ac"));
        lifeSuggestion.airPollution = parseLifeSuggestionItem(suggestion.optJSONObject("air_pollution"));
        lifeSuggestion.airing = parseLifeSuggestionItem(suggestion.optJSONObject("airing"));
        lifeSuggestion.allergy = parseLifeSuggestionItem(suggestion.optJSONObject("allergy"));
        lifeSuggestion.beer = parseLifeSuggestionItem(suggestion.optJSONObject("beer"));
        lifeSuggestion.boating = parseLifeSuggestionItem(suggestion.optJSONObject("boating"));
        lifeSuggestion.carWashing = parseLifeSuggestionItem(suggestion.optJSONObject("car_washing"));
        lifeSuggestion.chill = parseLifeSuggestionItem(suggestion.optJSONObject("chill"));
        lifeSuggestion.comfort = parseLifeSuggestionItem(suggestion.optJSONObject("comfort"));
        lifeSuggestion.dating = parseLifeSuggestionItem(suggestion.optJSONObject("dating"));
        lifeSuggestion.dressing = parseLifeSuggestionItem(suggestion.optJSONObject("dressing"));
        lifeSuggestion.fishing = parseLifeSuggestionItem(suggestion.optJSONObject("fishing"));
        lifeSuggestion.flu = parseLifeSuggestionItem(suggestion.optJSONObject("flu"));
        lifeSuggestion.hairDressing = parseLifeSuggestionItem(suggestion.optJSONObject("hair_dressing"));
        lifeSuggestion.kiteflying = parseLifeSuggestionItem(suggestion.optJSONObject("kiteflying"));
        lifeSuggestion.makeup = parseLifeSuggestionItem(suggestion.optJSONObject("makeup"));
        lifeSuggestion.mood = parseLifeSuggestionItem(suggestion.optJSONObject("mood"));
        lifeSuggestion.morningSport = parseLifeSuggestionItem(suggestion.optJSONObject("morning_sport"));
        lifeSuggestion.nightLife = parseLifeSuggestionItem(suggestion.optJSONObject("night_life"));
        lifeSuggestion.roadCondition = parseLifeSuggestionItem(suggestion.optJSONObject("road_condition"));
        lifeSuggestion.shopping = parseLifeSuggestionItem(suggestion.optJSONObject("shopping"));
        lifeSuggestion.sport = parseLifeSuggestionItem(suggestion.optJSONObject("sport"));
        lifeSuggestion.sunscreen = parseLifeSuggestionItem(suggestion.optJSONObject("sunscreen"));
        lifeSuggestion.traffic = parseLifeSuggestionItem(suggestion.optJSONObject("traffic"));
        lifeSuggestion.travel = parseLifeSuggestionItem(suggestion.optJSONObject("travel"));
        lifeSuggestion.umbrella = parseLifeSuggestionItem(suggestion.optJSONObject("umbrella"));
        lifeSuggestion.ultraviolet = parseLifeSuggestionItem(suggestion.optJSONObject("uv"));
        
        // last_update is read from the result object, not from suggestion. The pattern expects a
        // date, a literal T, a time and a zone suffix.
        String dateString = result.optString("last_update");
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.CHINESE);
        try {
            lifeSuggestion.lastUpdateDate = format.parse(dateString);
        } catch (ParseException e) {
            // an unparseable date leaves lastUpdateDate unset
        }
    }
    
    /**
     * parms[0] is the base URL, parms[1] the location and parms[2] the language. Each value is
     * appended as an encoded query parameter, so a base URL that already has a query keeps it.
     */
    protected Void fetch(String... parms) {
    	Uri uri = Uri.parse(parms[0]);
    	String url = uri.buildUpon().appendQueryParameter("location", parms[1])
        	.appendQueryParameter("language", parms[2])
        	.build().toString();
    	
    	try {
    		// Network failures and JSON syntax failures end up in error as the exception's
    		// toString text, so the listener receives a message even when the service sent no
    		// status.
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
    
    /**
     * Unlike the list-based tasks, the object is passed as it is, so the listener can receive a
     * filled or partly filled object together with a non-null error.
     */
    protected void deliverResult(Void unused) {
        if (listener != null) {
            listener.onLifeSuggestionAvailable(lifeSuggestion, error);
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
