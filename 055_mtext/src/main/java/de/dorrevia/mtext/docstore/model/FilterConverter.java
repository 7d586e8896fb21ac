/*
 * Translates API filter trees into the docstore's ListFilter model. convertFilter dispatches on
 * the runtime type to one converter per filter kind. The And and Or converters call back into
 * convertFilter for each subfilter, so nested trees are converted recursively with the same
 * resourceType passed down. Fields and comparisons cross from the API to the model through their
 * numeric ident, not by object identity. Of the leaf converters, only the string converter uses
 * resourceType.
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

public class FilterConverter {
    /**
     * Returns null for a null filter and throws IllegalArgumentException for any subclass not
     * listed. The first instanceof that matches wins, so a subtype checked after its supertype
     * would never reach its own branch.
     */
    public static ListFilter convertFilter(Filter filter, ResourceType resourceType){
        if (filter == null) {
            return null;
        }
        if (filter instanceof StringFilter) {
            return convertStringListFilter((StringFilter)filter, resourceType);
        } else if (filter instanceof BooleanFilter) {
            return convertBooleanListFilter((BooleanFilter)filter);
        } else if (filter instanceof DateFilter) {
            return convertDateListFilter((DateFilter)filter);
        } else if (filter instanceof DocumentTypeFilter) {
            // Document type filters carry only the type and need no field or comparison mapping.
            return new DocumentTypeListFilter(((DocumentTypeFilter)filter).getType());
        } else if (filter instanceof PropertyMultiFilter) {
            return convertPropertyMultiListFilter((PropertyMultiFilter)filter);
        } else if (filter instanceof PropertySimpleFilter) {
            return convertPropertySimpleListFilter((PropertySimpleFilter)filter);
        } else if (filter instanceof DocumentIdentMultiFilter) {
            return convertDocumentIdentMultiListFilter((DocumentIdentMultiFilter)filter);
        } else if (filter instanceof DocumentIdentSimpleFilter) {
            return convertDocumentIdentSimpleListFilter((DocumentIdentSimpleFilter)filter);
        } else if (filter instanceof AndFilter) {
            return convertAndListFilter((AndFilter)filter, resourceType);
        } else if (filter instanceof OrFilter) {
            return convertOrListFilter((OrFilter)filter, resourceType);
        }
        throw new IllegalArgumentException("Could not convert filter: " + filter);
    }

    public static StringListFilter convertStringListFilter(StringFilter filter, ResourceType resourceType){
        FilterField filterField = FilterField.fromIdent(filter.getField().ident());
        // fromIdent throws IndexOutOfBoundsException for an ident outside 0 to 10, so an unknown
        // API comparison fails here.
        ListFilterComparison comparison = ListFilterComparison.fromIdent(filter.getComparison().ident());
        String value = filter.getValue();
        // exact name matches on resources other than documents and models get the default extension
        if (FilterField.NAME.equals(filterField) && ListFilterComparison.EQUAL.equals(comparison) && resourceType != null && !ResourceType.DOCUMENT.equals(resourceType) && !ResourceType.MODEL.equals(resourceType)) {
            // Only reached for an EQUAL comparison on NAME with a resourceType that is neither
            // DOCUMENT nor MODEL. LIKE patterns, other fields and a null resourceType keep the
            // value as given.
            value = resourceType.appendDefaultExtension(value);
        }
        return new StringListFilter(filterField, comparison, value, filter.isCaseSensitive(), filter.isExactMatch());
    }

    public static BooleanListFilter convertBooleanListFilter(BooleanFilter filter){
        return new BooleanListFilter(FilterField.fromIdent(filter.getField().ident()), filter.isValue());
    }

    public static DateListFilter convertDateListFilter(DateFilter filter){
        return new DateListFilter(FilterField.fromIdent(filter.getField().ident()), ListFilterComparison.fromIdent(filter.getComparison().ident()), filter.getValue());
    }

    public static PropertyMultiListFilter convertPropertyMultiListFilter(PropertyMultiFilter filter){
        // Unlike the simple variant, the multi-value property filter takes no comparison, only a
        // name, a mode converted through FilterMode.convert, and the values.
        return new PropertyMultiListFilter(filter.getName(), PropertyListFilter.FilterMode.convert(filter.getMode()), filter.getValues());
    }

    public static PropertySimpleListFilter convertPropertySimpleListFilter(PropertySimpleFilter filter){
        return new PropertySimpleListFilter(filter.getName(), PropertyListFilter.FilterMode.convert(filter.getMode()), ListFilterComparison.fromIdent(filter.getComparison().ident()), filter.getValue());
    }

    public static DocumentIdentMultiListFilter convertDocumentIdentMultiListFilter(DocumentIdentMultiFilter filter){
        return new DocumentIdentMultiListFilter(filter.getValues());
    }

    public static DocumentIdentSimpleListFilter convertDocumentIdentSimpleListFilter(DocumentIdentSimpleFilter filter){
        return new DocumentIdentSimpleListFilter(filter.getValue());
    }

    public static AndListFilter convertAndListFilter(AndFilter filter, ResourceType resourceType){
        // Subfilters are converted in iteration order. A null subfilter becomes a null entry,
        // because convertFilter returns null for it.
        AndListFilter result = new AndListFilter();
        Iterator<Filter> subfilters = filter.subfilters();
        while(subfilters.hasNext()){
            result.add(convertFilter(subfilters.next(), resourceType));
        }
        return result;
    }

    public static OrListFilter convertOrListFilter(OrFilter filter, ResourceType resourceType){
        // Mirrors convertAndListFilter and differs only in the combined filter type it builds.
        OrListFilter result = new OrListFilter();
        Iterator<Filter> subfilters = filter.subfilters();
        while(subfilters.hasNext()){
            result.add(convertFilter(subfilters.next(), resourceType));
        }
        return result;
    }
}
