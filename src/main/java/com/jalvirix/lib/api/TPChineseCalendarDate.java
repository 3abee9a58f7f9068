/*
 * Holds one day with its Chinese-calendar names, all kept as text, even the leap-month flag.
 */
package com.jalvirix.lib.api;

import java.util.Date;

/**
 * One day of the Chinese calendar, as ChineseCalendarTask reads it.
 */
public class TPChineseCalendarDate {

	/**
	 * Midnight of the day in the system's default zone.
	 */
	public Date date;
	public String zodiac;
	public String ganzhiYear;
	public String ganzhiMonth;
	public String ganzhiDay;
	public String lunarYear;
	public String lunarMonth;
	public String lunarDay;
	public String lunarMonthName;
	public String lunarDayName;
	public String lunarLeapMonth;
	public String lunarFestival;
	public String solarTerm;

}
