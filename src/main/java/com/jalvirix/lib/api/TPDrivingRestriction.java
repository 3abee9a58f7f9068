/*
 * Holds a location's driving restriction: penalty, region and remarks, plus one item per
 * restricted day listing the plates it bars.
 */
package com.jalvirix.lib.api;

import java.util.Date;

/**
 * The driving restriction of a location, as DrivingRestrictionTask reads it.
 */
public class TPDrivingRestriction {

	/**
	 * One day's limit: the plates it bars.
	 */
	public static class TPDrivingRestrictionItem {
		public String memo;
		public Date date;
		public String[] plates;
	}

	public String penalty;
	public String region;
	public String remarks;
	public TPDrivingRestrictionItem[] restrictionItems;

}
