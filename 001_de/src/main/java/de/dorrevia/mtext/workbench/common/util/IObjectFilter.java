package de.dorrevia.mtext.workbench.common.util;

/**
 * Interface for a filter that selects or skips (deselects) an object by returning true or
 * false respectively.
 */
public interface IObjectFilter<T> {
	
	/**
	 * Tests if an object should be selected.
	 * 
	 * @param object The object that should be tested by this filter.
	 * 
	 * @return <code>false</code> if the object should not be selected by the filter, and
	 * <code>true</code> if it should be selected.
	 */
	public boolean isSelected(T object);

}
