/*
 * A plain mutable HyphenationPatternList in which the class list and both maps start empty and the
 * two minimums start null. Setters store the given reference, and getters hand back the live
 * collections, so callers can fill them in place.
 */
package de.dorrevia.mtext.tonic.utils.shared.hyphenation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HyphenationPatternListImpl implements HyphenationPatternList {

	private List<String> mClasses = new ArrayList<String>();
	private Map<String, String> mExceptions = new HashMap<String, String>();
	private Map<String, String> mPatterns = new HashMap<String, String>();
	/**
	 * Both minimums are null until set, so callers must check for null before unboxing them to
	 * int.
	 */
	private Integer mMinBefore;
	private Integer mMinAfter;
	
	@Override
	public List<String> getClasses() {
		
		return mClasses;
	}

	@Override
	public Map<String, String> getExceptions() {
		
		return mExceptions;
	}

	@Override
	public Map<String, String> getPatterns() {
		
		return mPatterns;
	}

	@Override
	public void setExceptions(Map<String, String> exceptions) {
		
		// This replaces the map outright, so passing null makes getExceptions return null instead
		// of an empty map.
		mExceptions = exceptions;
	}

	@Override
	public void setPatterns(Map<String, String> patterns) {
		
		mPatterns = patterns;
	}

	@Override
	public void setClasses(List<String> classes) {
		
		mClasses = classes;
	}

	@Override
	public Integer getMinBefore() {

		return mMinBefore;
	}

	@Override
	public void setMinBefore(Integer value) {

		mMinBefore = value;
	}

	@Override
	public Integer getMinAfter() {

		return mMinAfter;
	}

	@Override
	public void setMinAfter(Integer value) {

		mMinAfter = value;
	}
}
