/*
 * Joins its subfilters with "and"; it adds only constructors and a toString that puts " and "
 * between them.
 */
package de.dorrevia.mtext.docstore.model;

import java.util.Iterator;

public class AndListFilter extends CombinedListFilter
{
    public AndListFilter()
    {
        // The cast selects the Iterator constructor, because a bare null would match both
        // overloads.
        super((Iterator<ListFilter>)null);
    }

    public AndListFilter(ListFilter[] conditions)
    {
        super(conditions);
    }

    public AndListFilter(Iterator<ListFilter> conditions)
    {
        super(conditions);
    }

    @Override
    public String toString()
    {
        return toString(" and ");
    }
}
