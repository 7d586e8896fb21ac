/*
 * Translates filter objects from the api package into the docstore's ListFilter objects.
 * convertFilter dispatches on the runtime type to one converter per filter kind. The And and Or
 * converters call convertFilter again for each subfilter, so nested trees of any depth are
 * converted and resourceType reaches every leaf. Fields and comparisons cross between the two
 * models by their integer ident, and property modes go through FilterMode.convert.
 */
package de.dorrevia.mtext.docstore.model;

import de.dorrevia.mtext.api.AndFilter;
import de.dorrevia.mtext.api.BooleanFilter;
import de.dorrevia.mtext.api.DateFilter;
import de.dorrevia.mtext.api.DocumentIdentMultiFilter;
import de.dorrevia.mtext.api.DocumentIdentSimpleFilter;
import de.dorrevia.mtext.api.DocumentTypeFilter;
import de.dorrevia.mtext.api.Filter;
import de.dorrevia.mtext.api.FilterField;
import de.dorrevia.mtext.api.OrFilter;
import de.dorrevia.mtext.api.PropertyMultiFilter;
import de.dorrevia.mtext.api.PropertySimpleFilter;
import de.dorrevia.mtext.api.StringFilter;
import de.dorrevia.mtext.resource.ResourceType;

import java.util.Iterator;

public class FilterConverter
{
    /**
     * A null filter gives null. The type checks run in the order written and the first match wins.
     * A filter that matches none of them throws IllegalArgumentException.
     */
    public static ListFilter convertFilter(Filter filter, ResourceType resourceType)
    {
        if (filter == null)
            return null;

        if (filter instanceof StringFilter)
            return convertStringListFilter((StringFilter)filter, resourceType);
        else if (filter instanceof BooleanFilter)
            return convertBooleanListFilter((BooleanFilter)filter);
        else if (filter instanceof DateFilter)
            return convertDateListFilter((DateFilter)filter);
        else if (filter instanceof DocumentTypeFilter)
            return new DocumentTypeListFilter(((DocumentTypeFilter)filter).getType());
        else if (filter instanceof PropertyMultiFilter)
            return convertPropertyMultiListFilter((PropertyMultiFilter)filter);
        else if (filter instanceof PropertySimpleFilter)
            return convertPropertySimpleListFilter((PropertySimpleFilter)filter);
        else if (filter instanceof DocumentIdentMultiFilter)
            return convertDocumentIdentMultiListFilter((DocumentIdentMultiFilter)filter);
        else if (filter instanceof DocumentIdentSimpleFilter)
            return convertDocumentIdentSimpleListFilter((DocumentIdentSimpleFilter)filter);
        else if (filter instanceof AndFilter)
            return convertAndListFilter((AndFilter)filter, resourceType);
        else if (filter instanceof OrFilter)
            return convertOrListFilter((OrFilter)filter, resourceType);
        else
            throw new IllegalArgumentException("Could not convert filter: " + filter);
    }

    public static StringListFilter convertStringListFilter(StringFilter filter, ResourceType resourceType)
    {
        // Both field and comparison are mapped by ident number, so the api and docstore numberings
        // must agree. An ident unknown to ListFilterComparison throws IndexOutOfBoundsException.
        FilterField filterField = FilterField.fromIdent(filter.getField().ident());
        ListFilterComparison comparison = ListFilterComparison.fromIdent(filter.getComparison().ident());
        String value = filter.getValue();

        // Only an Equal test on NAME for a resource type other than DOCUMENT or MODEL gets the
        // type's default extension added. A null resourceType, another field or another comparison
        // such as Like keeps the value exactly as given. For example, Equal on NAME with value
        // "logo" for such a type becomes whatever appendDefaultExtension returns for "logo".
        if (FilterField.NAME.equals(filterField) && ListFilterComparison.EQUAL.equals(comparison) && resourceType != null
                && !ResourceType.DOCUMENT.equals(resourceType) && !ResourceType.MODEL.equals(resourceType))
        {
            // Case sensitivity and exact match are copied unchanged below; only the value may be
            // altered.
            value = resourceType.appendDefaultExtension(value);
        }

        return new StringListFilter(filterField, comparison, value, filter.isCaseSensitive(), filter.isExactMatch());
    }

    public static BooleanListFilter convertBooleanListFilter(BooleanFilter filter)
    {
        return new BooleanListFilter(FilterField.fromIdent(filter.getField().ident()), filter.isValue());
    }

    public static DateListFilter convertDateListFilter(DateFilter filter)
    {
        return new DateListFilter(FilterField.fromIdent(filter.getField().ident()),
                ListFilterComparison.fromIdent(filter.getComparison().ident()), filter.getValue());
    }

    public static PropertyMultiListFilter convertPropertyMultiListFilter(PropertyMultiFilter filter)
    {
        // The mode goes through FilterMode.convert, and the values array is handed on as the api
        // filter returns it.
        return new PropertyMultiListFilter(filter.getName(), PropertyListFilter.FilterMode.convert(filter.getMode()), filter.getValues());
    }

    public static PropertySimpleListFilter convertPropertySimpleListFilter(PropertySimpleFilter filter)
    {
        // Same mapping as the multi variant, plus the comparison translated by ident.
        return new PropertySimpleListFilter(filter.getName(), PropertyListFilter.FilterMode.convert(filter.getMode()),
                ListFilterComparison.fromIdent(filter.getComparison().ident()), filter.getValue());
    }

    public static DocumentIdentMultiListFilter convertDocumentIdentMultiListFilter(DocumentIdentMultiFilter filter)
    {
        return new DocumentIdentMultiListFilter(filter.getValues());
    }

    public static DocumentIdentSimpleListFilter convertDocumentIdentSimpleListFilter(DocumentIdentSimpleFilter filter)
    {
        return new DocumentIdentSimpleListFilter(filter.getValue());
    }

    public static AndListFilter convertAndListFilter(AndFilter filter, ResourceType resourceType)
    {
        // Subfilters are added in iteration order, each converted with the same resourceType. An
        // AndFilter with no subfilters gives an empty AndListFilter.
        AndListFilter result = new AndListFilter();
        Iterator<Filter> subfilters = filter.subfilters();
        while (subfilters.hasNext())
            result.add(convertFilter(subfilters.next(), resourceType));
        return result;
    }

    public static OrListFilter convertOrListFilter(OrFilter filter, ResourceType resourceType)
    {
        // Mirrors convertAndListFilter, collecting the converted subfilters into an OrListFilter
        // instead.
        OrListFilter result = new OrListFilter();
        Iterator<Filter> subfilters = filter.subfilters();
        while (subfilters.hasNext())
            result.add(convertFilter(subfilters.next(), resourceType));
        return result;
    }
}
