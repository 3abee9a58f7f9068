/*
 * Fetches Chinese calendar details for a run of days and reports them to a listener.
 * doInBackground calls loadCalendarDates, which puts language, start and day count on the base
 * URL, downloads it through SignedHttpFetcher and passes the JSON to parseCalendarDates. That
 * method fills calendarDates or error. onPostExecute forwards to deliverResult, which converts the
 * list to an array on the UI thread.
 */
package com.jalvirix.lib.fetch;

import android.net.Uri;
import android.os.AsyncTask;

import com.jalvirix.lib.api.TPChineseCalendarDate;
import com.jalvirix.lib.api.TPListeners;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChineseCalendarTask extends AsyncTask<String, Void, Void> {

	private TPListeners.TPChineseCalendarDateListener listener;
	private ArrayList calendarDates;
	private String error;

	public ChineseCalendarTask(
			TPListeners.TPChineseCalendarDateListener calendarListener) {
		listener = calendarListener;
	}

	private void parseCalendarDates(JSONObject jsonObject) throws JSONException {
		String err = jsonObject.optString("status");
		if (err.length() > 0) {
			this.error = err;
			return;
		}

		this.calendarDates = new ArrayList();

		// Here "results" is a single object, not an array, and its "chinese_calendar" array holds
		// one entry per day.
		JSONObject results = jsonObject.optJSONObject("results");

		JSONArray chineseCalendar = results.optJSONArray("chinese_calendar");
		for (int i = 0; i < chineseCalendar.length(); i++) {
			JSONObject entry = chineseCalendar.optJSONObject(i);
			TPChineseCalendarDate calendarDate = new TPChineseCalendarDate();

			// Every field is copied as a string through optString, so an absent key yields an
			// empty string. Nothing is converted to numbers, including the lunar year, month, day
			// and leap-month values.
			calendarDate.zodiac = entry.optString("zodiac");

			calendarDate.ganzhiYear = entry.optString("ganzhi_year");
			calendarDate.ganzhiMonth = entry.optString("ganzhi_month");
			calendarDate.ganzhiDay = entry.optString("ganzhi_day");

			calendarDate.lunarYear = entry.optString("lunar_year");
			calendarDate.lunarMonth = entry.optString("lunar_month");
			calendarDate.lunarDay = entry.optString("lunar_day");
			calendarDate.lunarMonthName = entry.optString("lunar_month_name");
			calendarDate.lunarDayName = entry.optString("lunar_day_name");
			calendarDate.lunarLeapMonth = entry.optString("lunar_leap_month");
			calendarDate.lunarFestival = entry.optString("lunar_festival");
			calendarDate.solarTerm = entry.optString("solar_term");

			// The yyyy-MM-dd date is parsed in the device's default time zone, since no offset is
			// set. A failed parse is ignored and leaves date unset, while the entry is still kept.
			String date = entry.optString("date");
			SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy-MM-dd",
					Locale.CHINESE);

			try {
				calendarDate.date = sdfDate.parse(date);
			} catch (ParseException e) {
			}

			calendarDates.add(calendarDate);
		}
	}

	/**
	 * parms order: base URL, language, start, days. start is passed through unchanged, so its
	 * format is whatever the server accepts.
	 */
	protected Void loadCalendarDates(String... parms) {
		String urlSpec = Uri.parse(parms[0]).buildUpon()
				.appendQueryParameter("language", parms[1])
				.appendQueryParameter("start", parms[2])
				.appendQueryParameter("days", parms[3]).build().toString();

		try {
			SignedHttpFetcher fetcher = new SignedHttpFetcher();
			String jsonString = fetcher.fetch(urlSpec);
			JSONObject jsonObject = new JSONObject(jsonString);
			parseCalendarDates(jsonObject);
		} catch (IOException ioe) {
			error = ioe.toString();
		} catch (JSONException jsone) {
			error = jsone.toString();
		}
		return null;
	}

	protected void deliverResult(Void result) {
		if (listener != null) {

			// This local array shadows the field of the same name, which is why the field is read
			// through this.
			TPChineseCalendarDate[] calendarDates = null;
			if (this.calendarDates != null && this.calendarDates.size() > 0) {
				calendarDates = (TPChineseCalendarDate[]) this.calendarDates
						.toArray(new TPChineseCalendarDate[0]);
			}

			listener.onChineseCalendarDateAvailable(calendarDates, error);
		}
	}

	@Override
	protected void onPostExecute(Void result) {
		deliverResult(result);
	}

	@Override
	protected Void doInBackground(String... params) {
		return loadCalendarDates(params);
	}

}
