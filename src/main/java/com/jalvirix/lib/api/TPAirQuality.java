/*
 * Holds the air readings of either a whole city or one of its stations, told apart by type.
 */
package com.jalvirix.lib.api;

import java.util.Date;

/**
 * The air of a city or of one of its stations, as AirQualityTask and HourlyAirQualityTask read it.
 */
public class TPAirQuality {

	/**
	 * City marks the city-wide entry, which comes first in a result; Station marks each of its
	 * stations after it.
	 */
	public enum TPAirQualityType {
		kTPAirQualityTypeCity, kTPAirQualityTypeStation
	}

	public TPAirQualityType type;
	public String station;
	public double aqi;
	public double pm25;
	public double pm10;
	public double so2;
	public double no2;
	public double co;
	public double o3;
	public String quality;
	public Date lastUpdateDate;

}
