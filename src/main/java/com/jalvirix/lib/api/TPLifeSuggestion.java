/*
 * Holds one brief-and-details item per life index, plus the time the indices were last updated. An
 * index the answer leaves out stays null while the others are still filled, so every field may be
 * null.
 */
package com.jalvirix.lib.api;

import java.util.Date;

/**
 * The life-suggestion indices of a location, as LifeSuggestionTask reads them.
 */
public class TPLifeSuggestion {

	/**
	 * One index: a brief word and its details.
	 */
	public static class TPLifeSuggestionItem {
		public String brief;
		public String details;
	}

	/**
	 * Read from the answer's ac key; the keys follow their own naming, so a new index needs its
	 * key mapped by hand.
	 */
	public TPLifeSuggestionItem airCondition;
	public TPLifeSuggestionItem airPollution;
	public TPLifeSuggestionItem airing;
	public TPLifeSuggestionItem allergy;
	public TPLifeSuggestionItem beer;
	public TPLifeSuggestionItem boating;
	public TPLifeSuggestionItem carWashing;
	public TPLifeSuggestionItem chill;
	public TPLifeSuggestionItem comfort;
	public TPLifeSuggestionItem dating;
	public TPLifeSuggestionItem dressing;
	public TPLifeSuggestionItem fishing;
	public TPLifeSuggestionItem flu;
	public TPLifeSuggestionItem hairDressing;
	public TPLifeSuggestionItem kiteflying;
	public TPLifeSuggestionItem makeup;
	public TPLifeSuggestionItem mood;
	public TPLifeSuggestionItem morningSport;
	public TPLifeSuggestionItem nightLife;
	public TPLifeSuggestionItem roadCondition;
	public TPLifeSuggestionItem shopping;
	public TPLifeSuggestionItem sport;
	public TPLifeSuggestionItem sunscreen;
	public TPLifeSuggestionItem traffic;
	public TPLifeSuggestionItem travel;
	public TPLifeSuggestionItem umbrella;
	/**
	 * Read from the uv key.
	 */
	public TPLifeSuggestionItem ultraviolet;
	/**
	 * Parsed from last_update, which carries its own offset.
	 */
	public Date lastUpdateDate;

}
