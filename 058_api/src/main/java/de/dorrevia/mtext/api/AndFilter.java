package de.dorrevia.mtext.api;

import java.util.Iterator;

/** Representation of a logical AND combination of filter conditions. A filter equally works
 * as a whereclause of a SQL SELECT statement.
 */
public class AndFilter extends CombinedFilter {
	
	/** Creates a new AndFilter initialized by the passed 
	 * filters.
	 * @param conditions a collection of filters to be included in this
	 * filter	 
	 */
	public AndFilter(Filter[] conditions) {
		super(conditions);
	}

	/**
	 * @see java.lang.Object#toString()
	 */
	public String toString() {
		return toString(" and ");
	}

	
	/**
	 * Two sub filters a and b give "(a and b)", each in its own filter string form. With no sub
	 * filters the result is "()".
	 */
	public String toFilterString(){
		StringBuffer sb = new StringBuffer();
		sb.append('(');
		Iterator<Filter> it = subfilters();
		if (it.hasNext()){
			Filter f = it.next();
			sb.append(f.toFilterString());
			while (it.hasNext()){
				f = it.next();
				sb.append(' ');
				sb.append("and");
				sb.append(' ');
				sb.append(f.toFilterString());
			}
		}
		sb.append(')');
		String result = sb.toString();
		return result;
	}	
}
