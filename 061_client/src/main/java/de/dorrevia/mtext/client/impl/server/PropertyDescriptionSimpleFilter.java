package de.dorrevia.mtext.client.impl.server;

import de.dorrevia.mtext.api.FilterComparison;
import de.dorrevia.mtext.api.PropertyFilter;
import de.dorrevia.mtext.api.PropertySimpleFilter;

/**
 * Extended property simple filter which also takes into account the description
 * of a query filter.
 */
public class PropertyDescriptionSimpleFilter extends PropertySimpleFilter implements IDescriptionFilter {
	/**
	 * Set only by the constructors and passed through unchanged for IDescriptionFilter; may be
	 * null.
	 */
	private String mDescription;

	public PropertyDescriptionSimpleFilter(String name, FilterComparison comparison, String value, String description) {
		super(name, comparison, value);
		mDescription = description;
	}

	/**
	 * Same as the other constructor, with the filter mode also passed to the superclass.
	 */
	public PropertyDescriptionSimpleFilter(String name, PropertyFilter.FilterMode mode, FilterComparison comparison, String value, String description) {
		super(name, mode, comparison, value);
		mDescription = description;
	}

	/*
	 * === IDescriptionFilter ===
	 */

	/**
	 * Return the description for this filter.
	 *
	 * @return description, may be null
	 */
	@Override
	public String getDescription() {
		return mDescription;
	}

}
