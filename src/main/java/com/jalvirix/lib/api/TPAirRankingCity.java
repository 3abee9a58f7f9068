/*
 * Pairs a city's air quality index with that city's details.
 */
package com.jalvirix.lib.api;

/**
 * One city of the air ranking, as AirRankingTask reads it.
 */
public class TPAirRankingCity {

	public double aqi;
	public TPCityInformation cityInformation;

}
