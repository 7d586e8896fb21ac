/*
 * Compares an object with a plain name string, and returns zero when they match.
 */
package de.dorrevia.moms.mdo.configuration.validator.utils;

public interface NameComparator<T>
{
    public int compare(T o1, String o2);

}
