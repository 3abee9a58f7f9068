/*
 * Holds one weather alarm: its texts, type, level, status and publishing time.
 */
package com.jalvirix.lib.api;

import java.util.Date;

/**
 * One weather alarm, as WeatherAlarmTask reads it.
 */
public class TPWeatherAlarm {

	public String title;
	public String type;
	public String level;
	public String status;
	public String description;
	public Date publishingDate;

}
