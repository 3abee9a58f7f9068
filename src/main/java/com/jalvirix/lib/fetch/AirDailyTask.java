/*
 * Fetches per-day air-quality forecasts for one location off the UI thread and hands them to a
 * listener. doInBackground calls loadDailies, which builds the request URL, downloads it through
 * SignedHttpFetcher and has parseDailies fill either the dailies list or error. onPostExecute then
 * runs deliverResult on the UI thread, which turns the list into an array. Those two fields are
 * the only channel between the background and UI halves, and they are never reset.
 */
package com.jalvirix.lib.fetch;

import android.net.Uri;
import android.os.AsyncTask;

import com.jalvirix.lib.api.TPAirDaily;
import com.jalvirix.lib.api.TPListeners;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AirDailyTask extends AsyncTask<String, Void, Void> {

	private TPListeners.TPAirDailyListener listener;
	private String error;
	/**
	 * Raw list of TPAirDaily. It stays null when the response carried a status or the request
	 * failed, and deliverResult then passes a null array.
	 */
	private ArrayList dailies;

	public AirDailyTask(TPListeners.TPAirDailyListener airDailyListener) {
		listener = airDailyListener;
	}

	/**
	 * A non-empty "status" is the server's error report and is stored as-is. optString gives an
	 * empty string when the key is absent, so a normal response passes through. Only the first
	 * element of "results" is read.
	 */
	private void parseDailies(JSONObject jsonObject) throws JSONException {
		String err = jsonObject.optString("status");
		if (err.length() > 0) {
			this.error = err;
			return;
		}

		this.dailies = new ArrayList();

		JSONArray results = jsonObject.getJSONArray("results");
		JSONObject result = results.getJSONObject(0);

		JSONObject location = result.optJSONObject("location");
		// An offset such as "+08:00" becomes time zone "GMT+08:00", so each yyyy-MM-dd date is
		// read as midnight in the location's zone rather than the device's.
		String timezoneOffset = location.optString("timezone_offset");

		JSONArray daily = result.optJSONArray("daily");
		for (int i = 0; i < daily.length(); i++) {
			JSONObject entry = daily.optJSONObject(i);
			TPAirDaily airDaily = new TPAirDaily();
			// optDouble yields NaN for a missing or non-numeric value, so absent pollutants show
			// as NaN instead of failing the parse.
			airDaily.aqi = entry.optDouble("aqi");
			airDaily.co = entry.optDouble("co");
			airDaily.no2 = entry.optDouble("no2");
			airDaily.o3 = entry.optDouble("o3");
			airDaily.pm10 = entry.optDouble("pm10");
			airDaily.pm25 = entry.optDouble("pm25");
			airDaily.quality = entry.optString("quality");

			String date = entry.optString("date");
			SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy-MM-dd",
					Locale.CHINESE);
			if (timezoneOffset != null) {
				sdfDate.setTimeZone(TimeZone.getTimeZone("GMT"
						+ timezoneOffset));
			}
			// An unparseable date is ignored, which leaves date unset, but the entry is still
			// added.
			try {
				airDaily.date = sdfDate.parse(date);
			} catch (ParseException e) {
			}

			this.dailies.add(airDaily);
		}
	}

	/**
	 * parms are positional: base URL, location, language and day count. For a base B with
	 * "beijing", "zh" and "5", the request becomes B?location=beijing&language=zh&days=5 before
	 * the fetcher adds its signing parameters.
	 */
	protected Void loadDailies(String... parms) {
		String urlSpec = Uri.parse(parms[0]).buildUpon()
				.appendQueryParameter("location", parms[1])
				.appendQueryParameter("language", parms[2])
				.appendQueryParameter("days", parms[3]).build().toString();

		try {
			SignedHttpFetcher fetcher = new SignedHttpFetcher();
			String jsonString = fetcher.fetch(urlSpec);
			JSONObject jsonObject = new JSONObject(jsonString);
			parseDailies(jsonObject);
		} catch (IOException ioe) {
			error = ioe.toString();
		} catch (JSONException jsone) {
			error = jsone.toString();
		}
		return null;
	}

	protected void deliverResult(Void result) {
		if (listener != null) {
			TPAirDaily[] outDailies = null;
			if (dailies != null && dailies.size() > 0) {
				outDailies = (TPAirDaily[]) dailies.toArray(new TPAirDaily[0]);
			}
			listener.onAirDailyAvailable(outDailies, error);
		}
	}

	@Override
	protected void onPostExecute(Void result) {
		deliverResult(result);
	}

	@Override
	protected Void doInBackground(String... params) {
		return loadDailies(params);
	}

}
