/*
 * Searches for cities matching a query and delivers the matches to a listener. loadCities runs in
 * the background: it builds a search URL with query, language, limit and offset, fetches it
 * through SignedHttpFetcher and lets parseCities fill cities or error. onPostExecute calls
 * deliverResult on the UI thread, which converts the list to an array.
 */
package com.jalvirix.lib.fetch;

import android.net.Uri;
import android.os.AsyncTask;

import com.jalvirix.lib.api.TPCityInformation;
import com.jalvirix.lib.api.TPListeners;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CityInformationTask extends AsyncTask<String, Void, Void> {

	private TPListeners.TPCityInformationListener listener;
	private ArrayList cities;
	private String error;

	public CityInformationTask(
			TPListeners.TPCityInformationListener cityListener) {
		this.listener = cityListener;
	}

	private void parseCities(JSONObject jsonObject) throws JSONException {
		String err = jsonObject.optString("status");
		if (err.length() > 0) {
			this.error = err;
			return;
		}

		this.cities = new ArrayList();

		// Each element of "results" is one match, in server order. Fields absent from an entry are
		// stored as empty strings by optString.
		JSONArray results = jsonObject.optJSONArray("results");
		for (int i = 0; i < results.length(); i++) {
			JSONObject entry = results.optJSONObject(i);
			TPCityInformation city = new TPCityInformation();
			city.cityid = entry.optString("id");
			city.name = entry.optString("name");
			city.countryCode = entry.optString("country");
			city.affiliations = entry.optString("path");
			city.timezone = entry.optString("timezone");
			city.timezoneOffset = entry.optString("timezone_offset");

			this.cities.add(city);
		}
	}

	protected Void loadCities(String... parms) {
		// parms order: base URL, query, language, limit, offset. limit and offset are passed
		// through unchanged as strings.
		String urlSpec = Uri.parse(parms[0]).buildUpon()
				.appendQueryParameter("q", parms[1])
				.appendQueryParameter("language", parms[2])
				.appendQueryParameter("limit", parms[3])
				.appendQueryParameter("offset", parms[4]).build().toString();

		try {
			SignedHttpFetcher fetcher = new SignedHttpFetcher();
			String jsonString = fetcher.fetch(urlSpec);
			JSONObject jsonObject = new JSONObject(jsonString);
			// A network or JSON failure is stored as its toString text in error, and cities stays
			// null.
			parseCities(jsonObject);
		} catch (IOException ioe) {
			error = ioe.toString();
		} catch (JSONException jsone) {
			error = jsone.toString();
		}
		return null;
	}

	protected void deliverResult(Void result) {
		if (listener != null) {
			// Zero matches reach the listener as a null array rather than an empty one.
			TPCityInformation[] cities = null;
			if (this.cities != null && this.cities.size() > 0) {
				cities = (TPCityInformation[]) this.cities
						.toArray(new TPCityInformation[0]);
			}
			listener.onCityInformationAvailable(cities, error);
		}
	}

	@Override
	protected void onPostExecute(Void result) {
		deliverResult(result);
	}

	@Override
	protected Void doInBackground(String... params) {
		return loadCities(params);
	}

}
