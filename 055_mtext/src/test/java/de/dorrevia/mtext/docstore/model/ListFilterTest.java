/*
 * Checks three things about list filters: equals and hashCode follow both the filter class and its
 * children, an API boolean filter on the deleted flag converts to the matching list filter, and
 * cloneAndAdd returns a new combined filter while leaving the source filter as it was.
 */
package de.dorrevia.mtext.docstore.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import de.dorrevia.mtext.api.BooleanFilter;
import de.dorrevia.mtext.api.FilterField;

import org.junit.jupiter.api.Test;

/**
 * List filters are the keys of the query caches and are copied before they are extended.
 */
class ListFilterTest
{
    private static ListFilter name(String value)
    {
        // Every call builds an EQUAL filter on the name field, so two calls with the same value
        // give filters that must compare equal.
        return new StringListFilter(FilterField.NAME, ListFilterComparison.EQUAL, value, true, true);
    }

    @Test
    void filtersAreEqualByClassAndContent()
    {
        AndListFilter filter = new AndListFilter(new ListFilter[] { name("a"), name("b") });

        assertEquals(filter, new AndListFilter(new ListFilter[] { name("a"), name("b") }));
        assertEquals(filter.hashCode(), new AndListFilter(new ListFilter[] { name("a"), name("b") }).hashCode());
        assertNotEquals(filter, new AndListFilter(new ListFilter[] { name("a"), name("c") }));
        // The same children under Or rather than And must not be equal, so the filter class takes
        // part in equality and not only the children.
        assertNotEquals(filter, new OrListFilter(new ListFilter[] { name("a"), name("b") }));
    }

    @Test
    void booleanFilterOnTheDeletedFlagConvertsToAListFilter()
    {
        // The second argument is null here, so this conversion has to succeed without it.
        ListFilter converted = FilterConverter.convertFilter(new BooleanFilter(FilterField.IS_DELETED, true), null);

        assertEquals(new BooleanListFilter(FilterField.IS_DELETED, true), converted);
    }

    @Test
    void cloneAndAddLeavesTheOriginalUnchanged()
    {
        AndListFilter filter = new AndListFilter(new ListFilter[] { name("a") });

        CombinedListFilter extended = filter.cloneAndAdd(name("b"));

        // The source keeps its one child while the copy holds two and is still an AndListFilter.
        assertEquals(1, filter.size());
        assertEquals(2, extended.size());
        assertEquals(AndListFilter.class, extended.getClass());
    }
}
