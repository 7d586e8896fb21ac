package de.dorrevia.mtext.api;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/** A base class for filters that combine sub filters.
 */
public abstract class CombinedFilter extends ComplexFilter {
	/**
	 * Never null: it starts empty and clone gives the copy its own list. Null entries are kept as
	 * passed.
	 */
	private List<Filter> mConditions = new ArrayList<Filter>();
	
	/** Creates a new combined filter instance.
	 * @param conditions an array of {@link Filter} instances to be included 
     * into this filter
	 */
	public CombinedFilter(Filter[] conditions) {
		// A null array gives a filter with no sub filters rather than an error.
		if (conditions != null) {
			for(int i = 0; i < conditions.length; i++) {
				mConditions.add(conditions[i]);
			}
		}
	}
	
	/** Returns the number of sub filters.
	 * @return the number of sub filters
	 */
	public int size() { 
		return mConditions.size(); 
	}
	
	/** Returns sub filter at the specified position.
	 * @return sub filter at the specified position
	 */
	public Filter get(int index) {
		return mConditions.get(index);
	}
	
	/** Adds a sub filter.
	 * @param value a filter to be added.
	 */
	public void add(Filter value){
		mConditions.add(value);
	}
	
	/** Removes a sub filter at a specified position.
	 * @param index the position of the sub filter
	 * to be removed.
	 */
	public void remove(int index){
		mConditions.remove(index);
	}	
	/** Returns an iterator for sub filters.
	 * @return an iterator for subfilters
	 */
	public Iterator<Filter> subfilters() {
		return mConditions.iterator();
	}

	/**
	 * @see java.lang.Object#clone()
	 */
	public Object clone() {
		// Shallow copy. The clone gets a new list, so add and remove on one do not affect the
		// other, but both share the same Filter objects.
		CombinedFilter result = (CombinedFilter)super.clone();
		result.mConditions = new ArrayList<Filter>(mConditions);
		return result;
	}
	/**
	 * @see java.lang.Object#hashCode()
	 */
	public int hashCode() {
		final int PRIME = 31;
		int result = super.hashCode();
		result = PRIME * result + ((mConditions == null) ? 0 : mConditions.hashCode());
		return result;
	}
	/**
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!super.equals(obj))
			return false;
		final CombinedFilter other = (CombinedFilter) obj;
		if (isEqual(mConditions, other.mConditions))
			return true;
		
		return false;
	}
	
	/**
	 * Returns true if all sub filters are empty.
	 * @see de.dorrevia.mtext.api.Filter#isEmpty()
	 */
	public boolean isEmpty() {
		// With no sub filters the loop does not run, so an empty combination counts as empty.
		for(int i = 0; i < size(); i++)
		if (!get(i).isEmpty()) return(false);
		return true;
	}	
	
	/** Returns a textual representation of this filter.
	 * @param operator operator to be added between subfilters
	 * @return a textual representation 
	 */
	public String toString(String operator){
		// Each sub filter is wrapped in parentheses. Two filters a and b with " and " give
		// "combined filter (a) and (b)".
		StringBuffer result =  new StringBuffer("combined filter ");
		Iterator subfilters = subfilters();
		while (subfilters.hasNext()) {
			result.append("(");
			result.append(subfilters.next().toString());
			result.append(")");
			if (subfilters.hasNext()) {
				result.append(operator);
			}
		}
		return result.toString();
	}	
}
