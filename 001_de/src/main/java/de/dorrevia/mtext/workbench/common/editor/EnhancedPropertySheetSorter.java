/*
 * Gives a property sheet sorter whose entry order depends on a sort mode. Categories are ordered
 * by priority from DefaultPropertySource, and the inherited comparison breaks ties.
 */
package de.dorrevia.mtext.workbench.common.editor;

import de.dorrevia.mtext.workbench.common.property.DefaultPropertySource;

import java.text.Collator;

import org.eclipse.ui.views.properties.IPropertySheetEntry;
import org.eclipse.ui.views.properties.PropertySheetSorter;

public class EnhancedPropertySheetSorter extends PropertySheetSorter
{

    public enum SortType
    {
        none, alphabetic, custom
    }

    private SortType mSortType;

    public EnhancedPropertySheetSorter(final SortType sortType)
    {
        mSortType = sortType;
    }

    public EnhancedPropertySheetSorter(final Collator collator,
            final SortType sortType)
    {
        super(collator);
        mSortType = sortType;
    }

    public void sort(final IPropertySheetEntry[] entries)
    {
        // Only the alphabetic mode sorts. The none and custom modes leave the entries in the order
        // they were given.
        if (SortType.alphabetic.equals(mSortType))
        {
            super.sort(entries);
        }
    }

    public int compareCategories(final String categoryA,
            final String categoryB)
    {
        final int prioA = DefaultPropertySource.getCategoryPriority(categoryA);
        final int prioB = DefaultPropertySource.getCategoryPriority(categoryB);
        // A lower priority value comes first. For priorities 1 and 3 this returns -1; equal
        // priorities fall back to the inherited category comparison.
        if (prioA < prioB)
        {
            return -1;
        }
        if (prioA > prioB)
        {
            return 1;
        }
        return super.compareCategories(categoryA, categoryB);
    }
}
