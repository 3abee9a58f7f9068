/*
 * Holds one forecast hour of air readings, with the same fields as TPAirDaily but keyed by time.
 */
package com.jalvirix.lib.api;

import java.util.Date;

/**
 * One hour of an air forecast, as AirHourlyTask reads it.
 */
public class TPAirHourly {

	public Date time;
	public double aqi;
	public double pm25;
	public double pm10;
	public double no2;
	public double co;
	public double o3;
	public String quality;

}
