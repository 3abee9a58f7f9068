/*
 * Holds one city's id, name, country code, affiliations and time zone, all as strings.
 */
package com.jalvirix.lib.api;

/**
 * One city, as CityInformationTask and AirRankingTask read it.
 */
public class TPCityInformation {

	public String cityid;
	public String name;
	public String countryCode;
	public String affiliations;
	public String timezone;
	public String timezoneOffset;

}
