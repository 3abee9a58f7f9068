/*
 * Fetches the driving restriction rules for one location and delivers them to a listener as a
 * single TPDrivingRestriction. doInBackground calls loadRestriction, which adds the location to
 * the base URL, downloads it through SignedHttpFetcher and gives the JSON to parseRestriction.
 * That method fills the top-level penalty, region and remarks and calls parseRestrictionItem once
 * per entry in "limits". onPostExecute then calls deliverResult on the UI thread.
 */
package com.jalvirix.lib.fetch;

import android.net.Uri;
import android.os.AsyncTask;

import com.jalvirix.lib.api.TPDrivingRestriction;
import com.jalvirix.lib.api.TPDrivingRestriction.TPDrivingRestrictionItem;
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

public class DrivingRestrictionTask extends AsyncTask<String, Void, Void> {

	private TPListeners.TPDrivingRestrictionListener listener;
	/**
	 * Null until a response without "status" is parsed. On failure the listener gets null together
	 * with error.
	 */
	private TPDrivingRestriction restriction;
	private String error;

	public DrivingRestrictionTask(
			TPListeners.TPDrivingRestrictionListener drivingRestrictionListener) {
		listener = drivingRestrictionListener;
	}

	/**
	 * Builds one dated entry: the memo, the date read as midnight in the location's zone, and the
	 * restricted plates copied in order into a String array.
	 */
	private TPDrivingRestrictionItem parseRestrictionItem(JSONObject item,
			String timezoneOffset) {
		TPDrivingRestrictionItem drivingRestriction = new TPDrivingRestrictionItem();
		drivingRestriction.memo = item.optString("memo");

		String dateString = item.optString("date");
		SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy-MM-dd",
				Locale.CHINESE);
		// timezoneOffset comes from the response's location. For example, "+08:00" becomes
		// GMT+08:00, so the date does not shift with the device's time zone.
		if (timezoneOffset != null) {
			sdfDate.setTimeZone(TimeZone.getTimeZone("GMT" + timezoneOffset));
		}
		try {
			drivingRestriction.date = sdfDate.parse(dateString);
		} catch (ParseException e) {
		}

		// Each element of "plates" is read with optString, so non-string values are turned into
		// text.
		ArrayList<String> plates = new ArrayList<String>();
		JSONArray platesArray = item.optJSONArray("plates");
		for (int i = 0; i < platesArray.length(); i++)
			plates.add(platesArray.optString(i));
		drivingRestriction.plates = plates.toArray(new String[0]);

		return drivingRestriction;
	}

	private void parseRestriction(JSONObject jsonObject) throws JSONException {
		String err = jsonObject.optString("status");
		if (err.length() > 0) {
			this.error = err;
			return;
		}

		this.restriction = new TPDrivingRestriction();

		// Only the first result is used. The location's offset is read once here and shared by
		// every item.
		JSONArray results = jsonObject.getJSONArray("results");
		JSONObject firstResult = results.getJSONObject(0);

		JSONObject location = firstResult.optJSONObject("location");
		String timezoneOffset = location.optString("timezone_offset");

		JSONObject restriction = firstResult.optJSONObject("restriction");
		this.restriction.penalty = restriction.optString("penalty");
		this.restriction.region = restriction.optString("region");
		this.restriction.remarks = restriction.optString("remarks");

		JSONArray limits = restriction.optJSONArray("limits");
		ArrayList<TPDrivingRestrictionItem> restrictionList = new ArrayList<TPDrivingRestrictionItem>();
		for (int i = 0; i < limits.length(); i++)
			restrictionList.add(parseRestrictionItem(limits.optJSONObject(i),
					timezoneOffset));
		// An empty "limits" array yields an empty item array, not a null one.
		this.restriction.restrictionItems = restrictionList
				.toArray(new TPDrivingRestrictionItem[] {});
	}

	/**
	 * Only base URL and location are read from parms.
	 */
	protected Void loadRestriction(String... parms) {
		String urlSpec = Uri.parse(parms[0]).buildUpon()
				.appendQueryParameter("location", parms[1]).build().toString();

		try {
			SignedHttpFetcher fetcher = new SignedHttpFetcher();
			String jsonString = fetcher.fetch(urlSpec);
			JSONObject jsonObject = new JSONObject(jsonString);
			parseRestriction(jsonObject);
		} catch (IOException ioe) {
			error = ioe.toString();
		} catch (JSONException jsone) {
			error = jsone.toString();
		}
		return null;
	}

	protected void deliverResult(Void result) {
		if (listener != null) {
			listener.onDrivingRestrictionAvailable(restriction, error);
		}
	}

	@Override
	protected void onPostExecute(Void result) {
		deliverResult(result);
	}

	@Override
	protected Void doInBackground(String... params) {
		return loadRestriction(params);
	}

}
