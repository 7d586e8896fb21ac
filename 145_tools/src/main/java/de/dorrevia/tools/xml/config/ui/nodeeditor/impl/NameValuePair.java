/*
 * Immutable pair of name and value strings with three orderings: NameComparator and
 * ValueComparator compare case-sensitively by name or by value, while compareTo compares names
 * ignoring case. isEqualName and isEqualValue also ignore case, so "Id" and "id" count as the same
 * name there but not under NameComparator.
 */
package de.dorrevia.tools.xml.config.ui.nodeeditor.impl;

import java.util.Comparator;

public class NameValuePair implements Comparable {

	private final String mName;

	private final String mValue;

	/**
	 * <p>Comparator which sorts on the values of the given NameValuePair</p>.
	 *
	 */
	public static class ValueComparator implements Comparator<NameValuePair> {

		private static Comparator instance = null;

		/**
		 * The shared comparator is created on the first call and returned again on later calls.
		 */
		public static Comparator getInstance() {
			if (instance == null) {
				instance = new ValueComparator();
			}
			return instance;
		}

		/* (non-Javadoc)
		 * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
		 */
		public int compare(NameValuePair o1, NameValuePair o2) {
			return o1.mValue.compareTo(o2.mValue);
		}
	};

	/**
	 * <p>Comparator which sorts on the names of the given NameValuePair</p>.
	 *
	 */
	public static class NameComparator implements Comparator<NameValuePair> {

		private static Comparator instance = null;

		/**
		 * The shared comparator is created on the first call and returned again on later calls.
		 */
		public static Comparator getInstance() {
			if (instance == null) {
				instance = new NameComparator();
			}
			return instance;
		}

		/* (non-Javadoc)
		 * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
		 */
		public int compare(NameValuePair o1, NameValuePair o2) {
			return o1.mName.compareTo(o2.mName);
		}
	};

	public NameValuePair(String name, String value) {
		mName = name;
		mValue = value;
	}

	public String getName() {
		return mName;
	}

	public String getValue() {
		return mValue;
	}

	public boolean isEqualName(String name) {
		return mName.equalsIgnoreCase(name);
	}

	public boolean isEqualValue(String value) {
		return mValue.equalsIgnoreCase(value);
	}

	/* (non-Javadoc)
	 * @see java.lang.Comparable#compareTo(java.lang.Object)
	 */
	public int compareTo(Object o) {
		String otherName = ((NameValuePair) o).getName();
		return mName.compareToIgnoreCase(otherName);
	}

	@Override
	public String toString() {
		// Renders as {name,value}, for example {id,42}.
		return "{" + mName + "," + mValue + "}";
	}
}
