package de.dorrevia.mtext.api;

/**
 * Superclass for all filters on document properties.
 * 
 * <p>
 * Every property filter contains a {@link #getName() property name} and a
 * {@link #getMode() filter mode}.
 * 
 * @see SimpleFilter
 * @see PropertySimpleFilter
 * @see PropertyMultiFilter
 * @see FilterFactory
 */
public abstract class PropertyFilter extends SimpleFilter {

	/**
	 * Property name. It may be null here; PropertySimpleFilter rejects null itself.
	 */
	private final String mName;

	/**
	 * Null means the system default mode is used.
	 */
	private final FilterMode mMode;

	/**
	 * Creates a new property filter on a property with a given name.
	 * 
	 * @param name
	 *            the property name.
	 * @param mode
	 *            the mode to use for this filter. If the mode is <code>null</code>
	 *            the default mode is used.
	 */
	public PropertyFilter(String name, FilterMode mode) {
		// Every property filter targets the property-value field with the property field type.
		super(FilterField.PROPERTY_VALUE, FilterFieldType.PROPERTY_FIELD);
		mName = name;
		mMode = mode;
	}

	/**
	 * @see #PropertyFilter(String,FilterMode)
	 * 
	 * @param name
	 *            the property name.
	 */
	public PropertyFilter(String name) {
		// A null mode selects the system default query mode.
		this(name, null);
	}

	/**
	 * @return the property name.
	 */
	public String getName() {
		return mName;
	}

	/**
	 * @return the filter mode. <code>null</code> means default mode.
	 */
	public FilterMode getMode() {
		return mMode;
	}

	/**
	 * Adds name and mode to the superclass hash with the usual 31 multiplier. A null name or mode
	 * contributes 0.
	 */
	public int hashCode() {
		int result = super.hashCode();
		result = result * 31 + ((mName == null) ? 0 : mName.hashCode());
		result = result * 31 + ((mMode == null) ? 0 : mMode.hashCode());
		return result;
	}

	public boolean equals(Object object) {
		if (this == object) {
			return true;
		}

		if (!super.equals(object)) {
			return false;
		}

		// This cast depends on SimpleFilter.equals returning false for anything that is not a
		// PropertyFilter.
		PropertyFilter other = (PropertyFilter) object;

		// The mode is compared by identity, which is correct for enum constants and also treats
		// two null modes as equal.
		if (!isEqual(mName, other.mName) || mMode != other.mMode) {
			return false;
		}

		return true;
	}

	public String toString() {
		return "filter on '" + mName + "' property (using "
				+ FilterMode.toString(mMode) + ")";
	}

	/**
	 * The property filter mode defines how multiple occurrences of a property
	 * within a document are impacted by the filter.
	 * 
	 * <p>
	 * The following property filter modes exist:
	 * <ul>
	 * <li>{@link #IS_IN}</li>
	 * <li>{@link #EXISTS}</li>
	 * </ul>
	 * 
	 * <p>
	 * The default filter mode is <code>null</code> which means that the system
	 * default is used.
	 */
	public enum FilterMode {
		/**
		 * Filter mode rendered as an 'in select' query.
		 */
		IS_IN("'in select' query mode"),

		/**
		 * Filter mode rendered as an 'exists' query.
		 */
		EXISTS("'exists' query mode");

		/**
		 * Represents the filter mode in a string for a filter representation.
		 * Only internal use.
		 */
		private final String mDescription;

		/**
		 * Constructs the filter mode.
		 * 
		 * @param description
		 *            the string representation of the filter mode.
		 */
		FilterMode(String description) {
			mDescription = description;
		}

		/**
		 * Returns the string representation of the filter mode.
		 */
		public String toString() {
			return mDescription;
		}

		/**
		 * Returns the string representation of a filter mode or
		 * "default query mode" for <code>null</code>.
		 * 
		 * @param mode
		 *            the filter mode or <code>null</code>.
		 * 
		 * @return the string representation of the filter mode or "default
		 *         query mode"
		 */
		public static String toString(FilterMode mode) {
			// Maps null to "default query mode" so callers never print "null".
			return (mode == null) ? "default query mode" : mode.toString();
		}
	}

	/**
	 * Produces the mode suffix of a filter string. Null gives "", IS_IN gives " [IN]" and EXISTS
	 * gives " [EX]".
	 */
	protected String modeToFilterString() {
		if (mMode == null) {
			return "";
		}

		// The switch covers every FilterMode constant. The throw below is reached only if a
		// constant is added without a case here.
		switch (mMode) {
		case IS_IN:
			return " " + '[' + OPTION_MODE_IS_IN + ']';
		case EXISTS:
			return " " + '[' + OPTION_MODE_EXISTS + ']';
		}

		throw new IllegalArgumentException(
				"Filter mode '" + FilterMode.toString(mMode)
						+ "' is not valid property filter mode");
	}

	/**
	 * Tokens written inside square brackets in filter strings.
	 */
	public static final String OPTION_MODE_EXISTS = "EX";
	public static final String OPTION_MODE_IS_IN = "IN";
}
