/*
 * Sorted set ordered in reverse of the fields' own compareTo, so iteration starts with the highest
 * field.
 */
package de.dorrevia.mtext.editor.model;

import java.util.Comparator;
import java.util.TreeSet;

/**
 * Set of fields in reverse field order.
 */

class FieldSet extends TreeSet
{
	private static final long serialVersionUID = 1623298656895643228L;
	
	FieldSet()
	{
		super(new FieldSetComparator());
	}
	
	/**
	 * Casts both arguments to Field, so non-field elements raise ClassCastException.
	 */
	private static class FieldSetComparator implements Comparator
	{
		@Override
		public int compare(Object pField1, Object pField2)
		{
			Field f1 = (Field)pField1;
			Field f2 = (Field)pField2;
			return -f1.compareTo(f2);
		}
	}
}
