/*
 * Holds one day's sunrise and sunset as full dates.
 */
package com.jalvirix.lib.api;

import java.util.Date;

/**
 * Sunrise and sunset of one day, as SunInformationTask reads them.
 */
public class TPSunInformation {

	public Date sunriseDate;
	public Date sunsetDate;

}
