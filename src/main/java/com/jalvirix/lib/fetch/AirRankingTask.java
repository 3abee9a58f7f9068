/*
 * Fetches a list of cities ranked by air quality index and passes it to a listener. loadRankings
 * runs in the background: it adds the language to the base URL, downloads through
 * SignedHttpFetcher and lets parseRankings build the rankings list or set error. onPostExecute
 * calls deliverResult, which converts the list to an array on the UI thread.
 */
package com.jalvirix.lib.fetch;

import android.net.Uri;
import android.os.AsyncTask;

import com.jalvirix.lib.api.TPAirRankingCity;
import com.jalvirix.lib.api.TPCityInformation;
import com.jalvirix.lib.api.TPListeners;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AirRankingTask extends AsyncTask<String, Void, Void> {

	private TPListeners.TPAirRankingListener listener;
	private ArrayList rankings;
	private String error;

	public AirRankingTask(TPListeners.TPAirRankingListener airRankingListener) {
		this.listener = airRankingListener;
	}

	private void parseRankings(JSONObject jsonObject) throws JSONException {
		String err = jsonObject.optString("status");
		if (err.length() > 0) {
			this.error = err;
			return;
		}

		this.rankings = new ArrayList();

		// Every element of "results" is a ranked city, kept in the order the server sends. Each
		// carries an aqi value and a nested "location" object.
		JSONArray results = jsonObject.optJSONArray("results");
		for (int i = 0; i < results.length(); i++) {
			TPAirRankingCity city = new TPAirRankingCity();

			JSONObject entry = results.optJSONObject(i);
			city.aqi = entry.optDouble("aqi");

			JSONObject location = entry.optJSONObject("location");
			// The location is mapped into the same TPCityInformation fields that
			// CityInformationTask fills. "path" is stored as affiliations and "country" as
			// countryCode.
			city.cityInformation = new TPCityInformation();
			city.cityInformation.cityid = location.optString("id");
			city.cityInformation.name = location.optString("name");
			city.cityInformation.countryCode = location.optString("country");
			city.cityInformation.affiliations = location.optString("path");
			city.cityInformation.timezone = location.optString("timezone");
			city.cityInformation.timezoneOffset = location
					.optString("timezone_offset");

			this.rankings.add(city);
		}
	}

	/**
	 * Takes only two arguments: base URL and language.
	 */
	protected Void loadRankings(String... parms) {
		String urlSpec = Uri.parse(parms[0]).buildUpon()
				.appendQueryParameter("language", parms[1]).build().toString();

		try {
			SignedHttpFetcher fetcher = new SignedHttpFetcher();
			String jsonString = fetcher.fetch(urlSpec);
			JSONObject jsonObject = new JSONObject(jsonString);
			parseRankings(jsonObject);
		} catch (IOException ioe) {
			error = ioe.toString();
		} catch (JSONException jsone) {
			error = jsone.toString();
		}
		return null;
	}

	/**
	 * An empty ranking and a failed request both reach the listener as a null array; error is set
	 * only in the failure case.
	 */
	protected void deliverResult(Void result) {
		if (listener != null) {
			TPAirRankingCity[] cities = null;
			if (rankings != null && rankings.size() > 0) {
				cities = (TPAirRankingCity[]) rankings
						.toArray(new TPAirRankingCity[0]);
			}
			listener.onAirRankingAvailable(cities, error);
		}
	}

	@Override
	protected void onPostExecute(Void result) {
		deliverResult(result);
	}

	@Override
	protected Void doInBackground(String... params) {
		return loadRankings(params);
	}

}
