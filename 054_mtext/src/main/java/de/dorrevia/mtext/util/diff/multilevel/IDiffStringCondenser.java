package de.dorrevia.mtext.util.diff.multilevel;

import de.dorrevia.mtext.util.diff.core.IDiffComparator;
import de.dorrevia.mtext.util.diff.core.IDiffString;

/**
 * Condenses an expanded string by a certain factor or criteria so that the length of the condensed string
 * is shorter than the original string.
 * 
 * @param <E> the element type of this string
 */
public interface IDiffStringCondenser<
    E,
    ExpandedS extends IDiffString<E>,
    CondensedS extends IDiffString<E>
>
{

    /**
     * Condenses the given original (or expanded) representation of this string to a condensed variant.
     * 
     * @param str an original (or expanded) string
     * @return a condensed string
     */
    public CondensedS getCondensedString(ExpandedS str);
    
    /**
     * Expands the index in a condensed string to the corresponding index in the corresponding expanded string.
     * 
     * @param condensedStr a compressed string
     * @param i index of a certain position in the compressed string
     * @return a[i] is condensed into condensed[expanded(i)]
     */
    public abstract int expandIndex(CondensedS condensedStr, int i);

    /**
     * Condenses the index in an expanded (or original) string to the corresponding index in the corresponding condensed string.
     * 
     * @param condensedStr a compressed string
     * @param i index of a certain position in the corresponding expanded string
     * @return a[i] is condensed into condensed[condensed(i)]
     */
    public abstract int condenseIndex(CondensedS condensedStr, int i);
    
    /**
     * Returns the expanded (original) form of the given string.
     * 
     * @param condensedStr a condensed string
     * @return an object implementing {@link IDiffString} which can be compared with the original strings
     */
    public abstract ExpandedS getExpandedString(CondensedS condensedStr);
    
    /**
     * @return a comparator which matches the type of the condensed string
     */
    public IDiffComparator<E> getComparator();
    
}
