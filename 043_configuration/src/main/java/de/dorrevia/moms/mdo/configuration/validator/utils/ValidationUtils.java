/*
 * Linear-scan helpers that test whether a list holds an element, or fetch matching elements, where
 * a match is any element the given comparator compares as zero. A null or empty list counts as
 * having no match.
 */
package de.dorrevia.moms.mdo.configuration.validator.utils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class ValidationUtils
{
    
    public static <T> boolean containsObject(List<? extends T> list, T  object,
            Comparator<? super T> comparator)
    {
        if (list != null && !list.isEmpty())
        {
            for (T o : list)
            {
                // The list element is passed first and the searched object second, so comparators
                // that treat their arguments differently depend on this order.
                if (comparator.compare(o, object) == 0)
                {
                    return true;
                }
            }
        }
        return false;
    }
    
    public static <T> boolean containsObjectWithGivenName(List<? extends T> list, String name,
            NameComparator<? super T> comparator)
    {
        if (list != null && !list.isEmpty())
        {
            for (T o : list)
            {
                // Stops at the first match, so duplicate names cost no extra scanning.
                if (comparator.compare(o, name) == 0)
                {
                    return true;
                }
            }
        }
        return false;
    }
    
    /**
     * Returns the first match in list order, or null when there is none, so later elements with
     * the same name are never returned.
     */
    public static <T> T getObjectWithGivenName(List<? extends T> list, String name,
            NameComparator<? super T> comparator)
    {
        if (list != null && !list.isEmpty())
        {
            for (T o : list)
            {
                if (comparator.compare(o, name) == 0)
                {
                    return o;
                }
            }
        }
        return null;
    }
    
    /**
     * A null or empty input gives null, while a filled list with no match gives an empty list, so
     * callers must handle both results.
     */
    public static <T> List<T> getObjectsWithGivenName(List<? extends T> list, String name,
            NameComparator<? super T> comparator)
    {
        if (list != null && !list.isEmpty())
        {
            List<T> result = new ArrayList<T>();
            for (T o : list)
            {
                if (comparator.compare(o, name) == 0)
                {
                    result.add(o);
                }
            }
            return result;
        }
        return null;
    }
}
