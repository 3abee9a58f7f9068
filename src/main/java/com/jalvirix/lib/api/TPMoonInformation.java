/*
 * Holds one day's moonrise and moonset times with the moon's fraction, phase and phase name.
 */
package com.jalvirix.lib.api;

import java.util.Date;

/**
 * Moonrise, moonset and phase of one day, as MoonInformationTask reads them.
 */
public class TPMoonInformation {

	public Date moonriseDate;
	public Date moonsetDate;
	public double fraction;
	public double phase;
	public String phaseName;

}
