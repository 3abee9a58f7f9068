/*
 * Fetches hourly air-quality readings for one location in the background and reports them to a
 * listener on the UI thread. doInBackground runs loadHourlies, which builds the URL, downloads it
 * through SignedHttpFetcher and has parseHourlies fill either hourlies or error. onPostExecute
 * passes control to deliverResult, which turns the list into an array for the listener.
 */
package com.jalvirix.lib.fetch;

import android.net.Uri;
import android.os.AsyncTask;

import com.jalvirix.lib.api.TPAirHourly;
import com.jalvirix.lib.api.TPListeners;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AirHourlyTask extends AsyncTask<String, Void, Void> {

	private TPListeners.TPAirHourlyListener listener;
	private ArrayList hourlies;
	private String error;

	public AirHourlyTask(TPListeners.TPAirHourlyListener airHourlyListener) {
		this.listener = airHourlyListener;
	}

	/**
	 * A non-empty "status" string is the server's error report and stops parsing. Only the first
	 * element of "results" is used, and each "hourly" entry becomes one TPAirHourly in response
	 * order.
	 */
	private void parseHourlies(JSONObject jsonObject) throws JSONException {
		String err = jsonObject.optString("status");
		if (err.length() > 0) {
			this.error = err;
			return;
		}

		this.hourlies = new ArrayList();

		JSONArray results = jsonObject.getJSONArray("results");
		JSONObject result = results.getJSONObject(0);

		JSONArray hourly = result.optJSONArray("hourly");
		for (int i = 0; i < hourly.length(); i++) {
			JSONObject entry = hourly.optJSONObject(i);
			TPAirHourly airHourly = new TPAirHourly();
			airHourly.aqi = entry.optDouble("aqi");
			airHourly.co = entry.optDouble("co");
			airHourly.no2 = entry.optDouble("no2");
			airHourly.o3 = entry.optDouble("o3");
			airHourly.pm10 = entry.optDouble("pm10");
			airHourly.pm25 = entry.optDouble("pm25");
			airHourly.quality = entry.optString("quality");

			// No time zone is set here, because the pattern's Z reads the offset written in each
			// timestamp. A parse failure is ignored and leaves time unset.
			String time = entry.optString("time");
			SimpleDateFormat sdfTimestamp = new SimpleDateFormat(
					"yyyy-MM-dd'T'HH:mm:ssZ", Locale.CHINESE);
			try {
				airHourly.time = sdfTimestamp.parse(time);
			} catch (ParseException e) {
			}

			this.hourlies.add(airHourly);
		}
	}

	/**
	 * Expects base URL, location, language and days, in that order. It sends the same four query
	 * parameters as the daily request.
	 */
	protected Void loadHourlies(String... parms) {
		String urlSpec = Uri.parse(parms[0]).buildUpon()
				.appendQueryParameter("location", parms[1])
				.appendQueryParameter("language", parms[2])
				.appendQueryParameter("days", parms[3]).build().toString();

		try {
			// IOException and JSONException are caught and stored as their toString text in error,
			// so the listener still gets called.
			SignedHttpFetcher fetcher = new SignedHttpFetcher();
			String jsonString = fetcher.fetch(urlSpec);
			JSONObject jsonObject = new JSONObject(jsonString);
			parseHourlies(jsonObject);
		} catch (IOException ioe) {
			error = ioe.toString();
		} catch (JSONException jsone) {
			error = jsone.toString();
		}
		return null;
	}

	protected void deliverResult(Void result) {
		if (listener != null) {
			TPAirHourly[] outHourlies = null;
			// An empty list reaches the listener as a null array, the same as a failure, so only
			// error tells the two apart.
			if (hourlies != null && hourlies.size() > 0) {
				outHourlies = (TPAirHourly[]) hourlies.toArray(new TPAirHourly[0]);
			}
			listener.onAirHourlyAvailable(outHourlies, error);
		}
	}

	@Override
	protected void onPostExecute(Void result) {
		deliverResult(result);
	}

	@Override
	protected Void doInBackground(String... params) {
		return loadHourlies(params);
	}

}
