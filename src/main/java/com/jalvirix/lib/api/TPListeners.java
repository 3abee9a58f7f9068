/*
 * Declares one callback interface per fetch task, each with a single method taking the parsed
 * result and an error text, so a caller can pass a lambda. The result is null when fetching or
 * parsing fails, and the error is then the service's status text or the exception's string, which
 * begins with its class name. An empty list from the service also gives null, but with a null
 * error.
 */
package com.jalvirix.lib.api;

/**
 * The listeners that the caller of the library hands to the tasks in com.jalvirix.lib.fetch. Each
 * is called on the main thread with the result, or null, and the error.
 */
public class TPListeners {

	public interface TPWeatherDailyListener {
		void onTPWeatherDailyAvailable(TPWeatherDaily[] weatherDailies, String error);
	}

	public interface TPWeatherAlarmListener {
		void onTPWeatherAlarmAvailable(TPWeatherAlarm[] weatherAlarms, String error);
	}

	public interface TPLifeSuggestionListener {
		void onLifeSuggestionAvailable(TPLifeSuggestion lifeSuggestion, String error);
	}

	public interface TPSunInformationListener {
		void onSunInformationAvailable(TPSunInformation[] sunInformations, String error);
	}

	public interface TPMoonInformationListener {
		void onMoonInformationAvailable(TPMoonInformation[] moonInformations, String error);
	}

	public interface TPChineseCalendarDateListener {
		void onChineseCalendarDateAvailable(TPChineseCalendarDate[] calendarDates, String error);
	}

	public interface TPCityInformationListener {
		void onCityInformationAvailable(TPCityInformation[] cities, String error);
	}

	public interface TPAirQualityListener {
		void onTPAirQualityAvailable(TPAirQuality[] airQualities, String error);
	}

	/**
	 * Gives one inner array per hour, each with the city entry first and its stations after it.
	 */
	public interface TPHistoryHourlyAirQualityListener {
		void onHistoryHourlyTPAirQualityAvailable(TPAirQuality[][] airQualities, String error);
	}

	public interface TPAirDailyListener {
		void onAirDailyAvailable(TPAirDaily[] airDailies, String error);
	}

	public interface TPAirHourlyListener {
		void onAirHourlyAvailable(TPAirHourly[] airHourlies, String error);
	}

	public interface TPAirRankingListener {
		void onAirRankingAvailable(TPAirRankingCity[] cities, String error);
	}

	/**
	 * Can receive a partly filled restriction together with an error, so a caller must check error
	 * rather than only a null restriction.
	 */
	public interface TPDrivingRestrictionListener {
		void onDrivingRestrictionAvailable(TPDrivingRestriction restriction, String error);
	}

}
