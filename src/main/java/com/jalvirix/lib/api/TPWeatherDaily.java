/*
 * Holds one forecast day's day and night weather, temperatures, chance of rain and wind.
 */
package com.jalvirix.lib.api;

import java.util.Date;

/**
 * One day of a forecast, as WeatherDailyTask reads it.
 */
public class TPWeatherDaily {

	public Date date;
	public String textDay;
	public String codeDay;
	public String textNight;
	public String codeNight;
	public int highTemperature;
	public int lowTemperature;
	/**
	 * A fraction, not a percent: an answer's precip of 40 becomes 0.4.
	 */
	public double chanceOfRain;
	public String windDirection;
	public int windDirectionDegree;
	public double windSpeed;
	public double windScale;

}
