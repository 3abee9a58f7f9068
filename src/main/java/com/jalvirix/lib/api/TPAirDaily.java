/*
 * Holds one forecast day of air readings; unlike TPAirQuality it has no so2 field.
 */
package com.jalvirix.lib.api;

import java.util.Date;

/**
 * One day of an air forecast, as AirDailyTask reads it.
 */
public class TPAirDaily {

	public Date date;
	public double aqi;
	public double pm25;
	public double pm10;
	public double no2;
	public double co;
	public double o3;
	public String quality;

}
