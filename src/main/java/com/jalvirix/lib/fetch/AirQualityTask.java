/*
 * Fetches current air quality for a location and delivers it as an array to a listener: one
 * reading for the city followed by one per monitoring station. doInBackground calls loadQualities,
 * which builds a URL with scope fixed to "all", downloads it with SignedHttpFetcher and hands the
 * JSON to parseQualities. That method runs parseQuality on the city object and then on every
 * station object. onPostExecute then calls deliverResult on the UI thread.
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

public class AirQualityTask extends AsyncTask<String, Void, Void> {

	private TPListeners.TPAirQualityListener listener;
	private ArrayList qualities;
	private String error;

	public AirQualityTask(TPListeners.TPAirQualityListener airQualityListener) {
		this.listener = airQualityListener;
	}

	/**
	 * Turns one city or station object into a TPAirQuality. Missing numbers become NaN through
	 * optDouble, and missing strings become empty.
	 */
	private TPAirQuality parseQuality(JSONObject quality) {
		TPAirQuality airQuality = new TPAirQuality();
		airQuality.aqi = quality.optDouble("aqi");
		airQuality.pm25 = quality.optDouble("pm25");
		airQuality.pm10 = quality.optDouble("pm10");
		airQuality.so2 = quality.optDouble("so2");
		airQuality.no2 = quality.optDouble("no2");
		airQuality.co = quality.optDouble("co");
		airQuality.o3 = quality.optDouble("o3");
		airQuality.quality = quality.optString("quality");

		// The kind is inferred from the data. An object with a non-empty "quality" label is
		// treated as the city reading; otherwise it is a station, and only then is the station
		// name read. For example, {"quality":"good"} yields a city entry.
		if (airQuality.quality != null && airQuality.quality.length() > 0) {
			airQuality.type = TPAirQuality.TPAirQualityType.kTPAirQualityTypeCity;
		} else {
			airQuality.type = TPAirQuality.TPAirQualityType.kTPAirQualityTypeStation;
			airQuality.station = quality.optString("station");
		}

		// A last_update that does not match the timestamp pattern is ignored, leaving
		// lastUpdateDate unset.
		String lastUpdate = quality.optString("last_update");
		SimpleDateFormat sdfTimestamp = new SimpleDateFormat(
				"yyyy-MM-dd'T'HH:mm:ssZ", Locale.CHINESE);
		try {
			airQuality.lastUpdateDate = sdfTimestamp.parse(lastUpdate);
		} catch (ParseException e) {
		}

		return airQuality;
	}

	private void parseQualities(JSONObject jsonObject) throws JSONException {
		String err = jsonObject.optString("status");
		if (err.length() > 0) {
			this.error = err;
			return;
		}

		this.qualities = new ArrayList();

		JSONArray results = jsonObject.getJSONArray("results");
		JSONObject result = results.getJSONObject(0);

		JSONObject air = result.optJSONObject("air");
		JSONObject airCity = air.optJSONObject("city");
		JSONArray airStations = air.optJSONArray("stations");

		// The city reading is added first, so index 0 of the delivered array is the city and the
		// rest are stations in response order.
		this.qualities.add(parseQuality(airCity));
		for (int i = 0; i < airStations.length(); i++) {
			this.qualities.add(parseQuality(airStations.optJSONObject(i)));
		}
	}

	/**
	 * Reads only base URL, location and language from parms.
	 */
	protected Void loadQualities(String... parms) {
		String urlSpec = Uri.parse(parms[0]).buildUpon()
				.appendQueryParameter("location", parms[1])
				.appendQueryParameter("language", parms[2])
				.appendQueryParameter("scope", "all").build().toString();

		try {
			SignedHttpFetcher fetcher = new SignedHttpFetcher();
			String jsonString = fetcher.fetch(urlSpec);
			JSONObject jsonObject = new JSONObject(jsonString);
			parseQualities(jsonObject);
		} catch (IOException ioe) {
			error = ioe.toString();
		} catch (JSONException jsone) {
			error = jsone.toString();
		}
		return null;
	}

	protected void deliverResult(Void result) {
		if (listener != null) {
			TPAirQuality[] outQualities = null;
			if (qualities != null && qualities.size() > 0) {
				outQualities = (TPAirQuality[]) qualities.toArray(new TPAirQuality[0]);
			}
			listener.onTPAirQualityAvailable(outQualities, error);
		}
	}

	@Override
	protected void onPostExecute(Void result) {
		deliverResult(result);
	}

	@Override
	protected Void doInBackground(String... params) {
		return loadQualities(params);
	}

}
