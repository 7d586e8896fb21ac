package de.dorrevia.mtext.clientserver;

import de.dorrevia.mtext.api.DocumentType;
import de.dorrevia.mtext.api.FilterField;
import de.dorrevia.mtext.docstore.model.AndListFilter;
import de.dorrevia.mtext.docstore.model.BooleanListFilter;
import de.dorrevia.mtext.docstore.model.CombinedListFilter;
import de.dorrevia.mtext.docstore.model.DateListFilter;
import de.dorrevia.mtext.docstore.model.DocumentIdentMultiListFilter;
import de.dorrevia.mtext.docstore.model.DocumentIdentSimpleListFilter;
import de.dorrevia.mtext.docstore.model.DocumentTypeListFilter;
import de.dorrevia.mtext.docstore.model.FacetsListFilter;
import de.dorrevia.mtext.docstore.model.ListFilter;
import de.dorrevia.mtext.docstore.model.ListFilterComparison;
import de.dorrevia.mtext.docstore.model.OrListFilter;
import de.dorrevia.mtext.docstore.model.PropertyListFilter;
import de.dorrevia.mtext.docstore.model.PropertyMultiListFilter;
import de.dorrevia.mtext.docstore.model.PropertySimpleListFilter;
import de.dorrevia.mtext.docstore.model.StringListFilter;
import de.dorrevia.mtext.docstore.model.VirtualTreeListFilter;

import java.util.ArrayList;
import java.util.List;

/**
 * Support for serializing and deserializing the document list filter objects to streams.
 *
 */
public class FilterStreamEncoder {

    /*
     * Unique ids for different types of filters
     */
    private static final int STRING_FILTER = 1;
    /**
     * These ids are written into the stream. Changing or reusing a value breaks the reading of
     * anything written with the old value. A new type needs a new id and a case in decodeFilter.
     */
    private static final int BOOLEAN_FILTER = 2;
    private static final int DATE_FILTER = 3;
    private static final int PROPERTY_MULTI_FILTER = 4;
    private static final int PROPERTY_SIMPLE_FILTER = 5;
    private static final int AND_FILTER = 6;
    private static final int OR_FILTER = 7;
    private static final int VIRTUAL_TREE_FILTER = 8;
    private static final int FACETS_FILTER = 9;
    private static final int DOCUMENT_TYPE_FILTER = 10;
    private static final int DOCUMENT_ID_MULTI_FILTER = 11;
    private static final int DOCUMENT_ID_SIMPLE_FILTER = 12;

    /**
     * Write a filter object to a stream writer.
     *
     * @param parser the parser for the data.
     * @param filter filter to encode
     * @throws StreamParserException on encoding errors.
     */
    static void encodeFilter(StreamParser parser, ListFilter filter) throws StreamParserException {

        // Branches are tried in order and the first instanceof match wins. When a new filter type
        // is added, a new branch must not shadow an existing one.
        if (filter instanceof StringListFilter) {
            encodeStringListFilter(parser, (StringListFilter) filter);
        } else if (filter instanceof BooleanListFilter) {
            encodeBooleanListFilter(parser, (BooleanListFilter) filter);
        } else if (filter instanceof DateListFilter) {
            encodeDateListFilter(parser, (DateListFilter) filter);
        } else if (filter instanceof DocumentTypeListFilter) {
            encodeDocumentTypeFilter(parser, (DocumentTypeListFilter) filter);
        } else if (filter instanceof PropertyMultiListFilter) {
            encodePropertyMultiListFilter(parser, (PropertyMultiListFilter) filter);
        } else if (filter instanceof PropertySimpleListFilter) {
            encodePropertySimpleListFilter(parser, (PropertySimpleListFilter) filter);
        } else if (filter instanceof AndListFilter) {
            encodeAndListFilter(parser, (AndListFilter) filter);
        } else if (filter instanceof OrListFilter) {
            encodeOrListFilter(parser, (OrListFilter) filter);
        } else if (filter instanceof VirtualTreeListFilter) {
            encodeVirtualTreeListFilter(parser, (VirtualTreeListFilter) filter);
        } else if (filter instanceof FacetsListFilter) {
            encodeFacetsListFilter(parser, (FacetsListFilter) filter);
        } else if (filter instanceof DocumentIdentMultiListFilter) {
            encodeDocumentIdentMultiListFilter(parser, (DocumentIdentMultiListFilter) filter);
        } else if (filter instanceof DocumentIdentSimpleListFilter) {
            encodeDocumentIdentSimpleListFilter(parser, (DocumentIdentSimpleListFilter) filter);
        } else {
            // A null filter is rejected here with "null" as the type name, so a null can never
            // appear as a nested sub filter or custom filter.
            throw new StreamParserException("Unknown filter type in filter stream encoder: " + (filter == null ? "null" : filter.getClass().getName()));
        }
    }

    /**
     * Reads a filter object from a stream reader.
     *
     * @param parser the parser for the data.
     * @return the filter
     * @throws StreamParserException on encoding errors.
     */
    static ListFilter decodeFilter(StreamParser parser) throws StreamParserException {
        // Every filter starts with its type tag, written by writeInt in the encode methods and
        // read here by readInt. The payload that follows uses the *Data calls, so mixing the two
        // families would misalign the stream.
        int type = parser.readInt();
        switch (type) {
            case STRING_FILTER:
                return decodeStringListFilter(parser);
            case BOOLEAN_FILTER:
                return decodeBooleanListFilter(parser);
            case DATE_FILTER:
                return decodeDateListFilter(parser);
            case PROPERTY_MULTI_FILTER:
                return decodePropertyMultiListFilter(parser);
            case PROPERTY_SIMPLE_FILTER:
                return decodePropertySimpleListFilter(parser);
            case AND_FILTER:
                return decodeAndListFilter(parser);
            case OR_FILTER:
                return decodeOrListFilter(parser);
            case VIRTUAL_TREE_FILTER:
                return decodeVirtualTreeListFilter(parser);
            case FACETS_FILTER:
                return decodeFacetsListFilter(parser);
            case DOCUMENT_TYPE_FILTER:
                return decodeDocumentTypeFilter(parser);
            case DOCUMENT_ID_MULTI_FILTER:
                return decodeDocumentIdentMultiListFilter(parser);
            case DOCUMENT_ID_SIMPLE_FILTER:
                return decodeDocumentIdentSimpleListFilter(parser);
        }
        // Reached for any tag not listed above, including 0 and negative values.
        throw new StreamParserException("Unknown filter type encountered: " + type);
    }

    /**
     * Decodes a filter field.
     *
     * @param parser       the parser for the data.
     * @return The decoded value.
     * @throws StreamParserException on decoding errors.
     */
    private static FilterField decodeFilterField(StreamParser parser) throws StreamParserException {
        // The ident is the one written by FilterField.ident() in the encode methods.
        int fieldTypeID = parser.readIntData();
        try {
            // An ident outside the known range surfaces as IndexOutOfBoundsException. It is
            // rethrown as StreamParserException with the cause kept, so callers see only one
            // exception type.
            return FilterField.fromIdent(fieldTypeID);
        } catch (IndexOutOfBoundsException except) {
            throw new StreamParserException
                ("Invalid field type encountered: " + fieldTypeID, except);
        }
    }

    /**
     * Decodes a comparision type.
     *
     * @param parser       the parser for the data.
     * @return The decoded value.
     * @throws StreamParserException on decoding errors.
     */
    private static ListFilterComparison decodeComparisionType(StreamParser parser) throws StreamParserException {
        int comparisionTypeID = parser.readIntData();
        try {
            // Same mapping as decodeFilterField. The value is the one written by
            // ListFilterComparison.ident().
            return ListFilterComparison.fromIdent(comparisionTypeID);
        } catch (IndexOutOfBoundsException except) {
            throw new StreamParserException
                ("Invalid comparision type encountered: " + comparisionTypeID, except);
        }
    }

    /**
     * Writes an array of string values to a parser.
     *
     * @param parser the stream parser
     * @param values the array to write, may be <code>null</code>
     * @throws StreamParserException on writing errors.
     */
    private static void writeStringArray(StreamParser parser, String[] values) throws StreamParserException {
        // A null array is written as count 0, so it reads back as an empty array, not null.
        if (values != null) {
            // The count uses writeInt because readArraySize reads it with readInt.
            parser.writeInt(values.length);
            for (int i = 0; i < values.length; i++) {
                parser.writeStringData(values[i]);
            }
        } else {
            parser.writeInt(0);
        }
    }

    /**
     * Writes an array of long values to a parser.
     *
     * @param parser the stream parser
     * @param values the array to write, may be <code>null</code>
     * @throws StreamParserException on writing errors.
     */
    private static void writeLongArray(StreamParser parser, long[] values) throws StreamParserException {
        if (values != null) {
            parser.writeInt(values.length);
            for (int i = 0; i < values.length; i++) {
                parser.writeLongData(values[i]);
            }
        } else {
            parser.writeInt(0);
        }
    }

    /**
     * Reads an array of string values from a stream parser.
     *
     * @param parser the stream parser.
     * @return the decoded values.
     * @throws StreamParserException on reading errors.
     */
    private static String[] readStringArray(StreamParser parser) throws StreamParserException {
        // A count of 0 gives an empty array. A negative count has already been rejected by
        // readArraySize.
        int count = readArraySize(parser);
        List<String> values = new ArrayList<String>();
        for (int i = 0; i < count; i++) {
            values.add(parser.readStringData());
        }
        return values.toArray(new String[values.size()]);
    }

    /**
     * Reads the element count of an array from a stream parser.
     *
     * @param parser the stream parser.
     * @return the element count, never negative.
     * @throws StreamParserException on reading errors or an invalid count.
     */
    private static int readArraySize(StreamParser parser) throws StreamParserException {
        int count = parser.readInt();
        // A negative count can only come from a corrupt or mismatched stream. It is rejected here
        // so that callers never loop on it.
        if (count < 0) {
            throw new StreamParserException("Invalid array size encountered: " + count);
        }
        return count;
    }

    /**
     * Reads an array of long values from a stream parser.
     *
     * @param parser the stream parser.
     * @return the decoded values.
     * @throws StreamParserException on reading errors.
     */
    private static long[] readLongArray(StreamParser parser) throws StreamParserException {
        int count = readArraySize(parser);
        // Values are boxed into a list and copied into the primitive array afterwards. For count
        // 3, three longs are read and a long[3] is returned.
        List<Long> values = new ArrayList<Long>();
        for (int i = 0; i < count; i++) {
            values.add(parser.readLongData());
        }
        long array[] = new long[values.size()];
        for (int i = 0; i < array.length; i++) {
            array[i] = values.get(i);
        }
        return array;
    }

    /**
     * Write the sub filters of a combined list filter.
     *
     * @param parser the output stream
     * @param filter the combined list filter
     * @throws StreamParserException on writing errors.
     */
    private static void encodeSubfilters(StreamParser parser, CombinedListFilter filter) throws StreamParserException {
        int size = filter.size();
        // The count uses writeIntData, unlike the writeInt used for flat arrays, and
        // decodeSubfilters reads it back with readIntData.
        parser.writeIntData(size);
        for (int i = 0; i < size; i++) {
            // Each sub filter goes through encodeFilter with its own type tag, so And and Or
            // filters can nest to any depth.
            encodeFilter(parser, filter.get(i));
        }
    }

    /**
     * Reads the sub filters of a combined list filter.
     *
     * @param parser the input stream
     * @param filter the combined list filter
     * @throws StreamParserException on reading errors.
     */
    private static void decodeSubfilters(StreamParser parser, CombinedListFilter filter) throws StreamParserException {
        // No range check here. A negative size adds no sub filters.
        int size = parser.readIntData();
        for (int i = 0; i < size; i++) {
            filter.add(decodeFilter(parser));
        }
    }

    /**
     * Writes a filter mode to a stream.
     *
     * @param parser the stream parser
     * @param mode   the mode to write
     * @throws StreamParserException on writing errors.
     */
    private static void encodeFilterMode(StreamParser parser, PropertyListFilter.FilterMode mode)
        throws StreamParserException {
        // The ordinal is what gets stored, so reordering or inserting FilterMode constants changes
        // the meaning of already written modes. A null mode is written as -1.
        parser.writeInt(mode == null ? -1 : mode.ordinal());
    }

    /**
     * Reads a filter mode from a stream.
     *
     * @param parser the stream parser
     * @return the filter mode that was read
     * @throws StreamParserException on reading errors.
     */
    private static PropertyListFilter.FilterMode decodeFilterMode(StreamParser parser) throws StreamParserException {
        int modeID = parser.readInt();
        // Any negative id, not only -1, decodes to a null mode.
        if (modeID < 0) {
            return null;
        }
        PropertyListFilter.FilterMode modes[] = PropertyListFilter.FilterMode.values();
        // An id past the last constant means the stream uses a FilterMode the reader does not
        // have.
        if (modeID >= modes.length) {
            throw new StreamParserException("Invalid filter mode encountered: " + modeID);
        }
        return modes[modeID];
    }

//---------------------------------------------------------------------------------------------------------------------
// Functions for the different types of filters - these are just too many to describe
    //---------------------------------------------------------------------------------------------------------------------

    /**
     * Writes a string list filter to the stream
     */
    private static void encodeStringListFilter(StreamParser parser, StringListFilter filter)
        throws StreamParserException {
        parser.writeInt(STRING_FILTER);

        // Field order is field, comparison, value, case sensitivity, exact match.
        // decodeStringListFilter reads in exactly this order.
        parser.writeIntData(filter.getField().ident());
        parser.writeIntData(filter.getComparison().ident());
        parser.writeStringData(filter.getValue());
        parser.writeBooleanData(filter.isCaseSensitive());
        parser.writeBooleanData(filter.isExactMatch());
    }

    /**
     * Reads a string list filter from the stream
     */
    private static StringListFilter decodeStringListFilter(StreamParser parser) throws StreamParserException {
        FilterField field = decodeFilterField(parser);
        ListFilterComparison comparision = decodeComparisionType(parser);
        String value = parser.readStringData();
        boolean caseSensitive = parser.readBooleanData();
        boolean exactMatch = parser.readBooleanData();
        return new StringListFilter(field, comparision, value, caseSensitive, exactMatch);
    }

    /**
     * Writes a boolean list filter to the stream
     */
    private static void encodeBooleanListFilter(StreamParser parser, BooleanListFilter filter)
        throws StreamParserException {
        parser.writeInt(BOOLEAN_FILTER);

        parser.writeIntData(filter.getField().ident());
        parser.writeBooleanData(filter.isValue());
    }

    /**
     * Reads a boolean list filter from the stream
     */
    private static BooleanListFilter decodeBooleanListFilter(StreamParser parser) throws StreamParserException {
        FilterField field = decodeFilterField(parser);
        boolean value = parser.readBooleanData();
        return new BooleanListFilter(field, value);
    }

    /**
     * Writes a date list filter to the stream
     */
    private static void encodeDateListFilter(StreamParser parser, DateListFilter filter) throws StreamParserException {
        parser.writeInt(DATE_FILTER);

        parser.writeIntData(filter.getField().ident());
        parser.writeIntData(filter.getComparison().ident());
        // An Integer value is written as plain int data. Anything else is written as object data.
        Object value = filter.getValue();
        if (value instanceof Integer) {
            parser.writeIntData((Integer) value);
        } else {
            parser.writeObjectData(value, 23);
        }
    }

    /**
     * Reads a date list filter from the stream
     */
    private static DateListFilter decodeDateListFilter(StreamParser parser) throws StreamParserException {
        FilterField field = decodeFilterField(parser);
        ListFilterComparison comparision = decodeComparisionType(parser);
        Object value;
        // The reader picks the value form from the comparison, not from a marker in the stream.
        // Data stays readable only if an Integer value is paired with OLDER_THAN and every other
        // comparison carries an object value.
        if (ListFilterComparison.OLDER_THAN.equals(comparision)) {
            value = parser.readIntData();
        } else {
            value = parser.readObjectData();
        }
        return new DateListFilter(field, comparision, value);
    }

    /**
     * Writes a document type list filter to the stream
     */
    private static void encodeDocumentTypeFilter(StreamParser parser, DocumentTypeListFilter filter) throws StreamParserException {
        parser.writeInt(DOCUMENT_TYPE_FILTER);
        // The type is stored by enum constant name, so renaming a DocumentType constant breaks
        // decoding of existing data.
        parser.writeStringData(filter.getValue().name());
    }

    /**
     * Reads a document type list filter from the stream
     */
    private static DocumentTypeListFilter decodeDocumentTypeFilter(StreamParser parser) throws StreamParserException {
        String value = parser.readStringData();
        // A name with no matching constant makes valueOf throw IllegalArgumentException, not
        // StreamParserException.
        return new DocumentTypeListFilter(DocumentType.valueOf(value));
    }

    /**
     * Writes a property multi list filter to the stream
     */
    private static void encodePropertyMultiListFilter(StreamParser parser, PropertyMultiListFilter filter)
        throws StreamParserException {
        parser.writeInt(PROPERTY_MULTI_FILTER);

        // Order is name, mode, values. The mode may be null and is then stored as -1.
        parser.writeStringData(filter.getName());
        encodeFilterMode(parser, filter.getMode());
        writeStringArray(parser, filter.getValuesArray());
    }

    /**
     * Reads a property multi list filter from the stream
     */
    private static PropertyMultiListFilter decodePropertyMultiListFilter(StreamParser parser)
        throws StreamParserException {
        String name = parser.readStringData();
        PropertyListFilter.FilterMode mode = decodeFilterMode(parser);
        String values[] = readStringArray(parser);
        return new PropertyMultiListFilter(name, mode, values);
    }

    /**
     * Writes a property simple list filter to the stream
     */
    private static void encodePropertySimpleListFilter(StreamParser parser, PropertySimpleListFilter filter)
        throws StreamParserException {
        parser.writeInt(PROPERTY_SIMPLE_FILTER);

        // Order is name, mode, comparison, value. It must match decodePropertySimpleListFilter.
        parser.writeStringData(filter.getName());
        encodeFilterMode(parser, filter.getMode());
        parser.writeIntData(filter.getComparison().ident());
        parser.writeStringData(filter.getValue());
    }

    /**
     * Reads a property simple list filter from the stream
     */
    private static PropertyListFilter decodePropertySimpleListFilter(StreamParser parser)
        throws StreamParserException {
        String name = parser.readStringData();
        PropertyListFilter.FilterMode mode = decodeFilterMode(parser);
        ListFilterComparison comparision = decodeComparisionType(parser);
        String value = parser.readStringData();
        return new PropertySimpleListFilter(name, mode, comparision, value);
    }

    /**
     * Writes an and list filter to the stream, the operators of the subfilters will not be stored
     */
    private static void encodeAndListFilter(StreamParser parser, AndListFilter filter) throws StreamParserException {
        parser.writeInt(AND_FILTER);

        encodeSubfilters(parser, filter);
    }

    /**
     * Reads an and list filter from the stream
     */
    private static AndListFilter decodeAndListFilter(StreamParser parser) throws StreamParserException {
        AndListFilter filter = new AndListFilter();
        decodeSubfilters(parser, filter);
        return filter;
    }

    /**
     * Writes an or list filter to the stream, the operators of the subfilters will not be stored
     */
    private static void encodeOrListFilter(StreamParser parser, OrListFilter filter) throws StreamParserException {
        parser.writeInt(OR_FILTER);

        encodeSubfilters(parser, filter);
    }

    /**
     * Reads an or list filter from the stream
     */
    private static OrListFilter decodeOrListFilter(StreamParser parser) throws StreamParserException {
        OrListFilter filter = new OrListFilter();
        decodeSubfilters(parser, filter);
        return filter;
    }

    /**
     * Writes a facets tree list filter to the stream
     */
    private static void encodeFacetsListFilter(StreamParser parser, FacetsListFilter filter)
        throws StreamParserException {
        parser.writeInt(FACETS_FILTER);

        // Facets are written before facet values. A null array on either side is written as empty.
        writeStringArray(parser, filter.getFacets());
        writeStringArray(parser, filter.getFacetValues());
    }

    /**
     * Reads a facets tree list filter from the stream
     */
    private static FacetsListFilter decodeFacetsListFilter(StreamParser parser) throws StreamParserException {
        FacetsListFilter filter = new FacetsListFilter();
        decodeFacetsListFilter(parser, filter);
        return filter;
    }

    /**
     * Reads a facets list filter from the stream into the given filter
     */
    private static void decodeFacetsListFilter(StreamParser parser, FacetsListFilter filter) throws StreamParserException {
        // Both arrays are read before anything is added, matching the write order of facets
        // followed by facet values.
        String facets[] = readStringArray(parser);
        String facetValues[] = readStringArray(parser);
        for (String facet : facets) {
            // Facets are added with null as the second argument, so only the facet names are
            // restored.
            filter.addFacet(facet, null);
        }
        for (String value : facetValues) {
            filter.addFacetValue(value);
        }
    }

    /**
     * Writes a virtual tree list filter to the stream
     */
    private static void encodeVirtualTreeListFilter(StreamParser parser, VirtualTreeListFilter filter)
        throws StreamParserException {
        parser.writeInt(VIRTUAL_TREE_FILTER);

        // The facets filter is written with its own FACETS_FILTER tag. The optional custom filter
        // follows, preceded by a presence flag.
        parser.writeBooleanData(filter.isInherit());
        encodeFacetsListFilter(parser, filter.getFacetsFilter());
        boolean hasCustomFilter = filter.hasCustomFilter();
        parser.writeBooleanData(hasCustomFilter);
        if (hasCustomFilter) {
            encodeFilter(parser, filter.getCustomFilter());
        }
    }

    /**
     * Reads a virtual tree list filter from the stream
     */
    private static VirtualTreeListFilter decodeVirtualTreeListFilter(StreamParser parser)
        throws StreamParserException {
        VirtualTreeListFilter filter = new VirtualTreeListFilter();
        filter.setInherit(parser.readBooleanData());
        // The facets part is read into the tree's existing facets filter rather than through
        // decodeFilter. Its tag is therefore checked here by hand.
        int filterID = parser.readInt();
        if (filterID != FACETS_FILTER) {
            throw new StreamParserException("FacetsListFilter expected, but another ID (" + filterID + ") found.");
        }
        decodeFacetsListFilter(parser, filter.getFacetsFilter());
        boolean hasCustomFilter = parser.readBooleanData();
        // A false flag leaves the custom filter null. Only a true flag reads a nested filter of
        // any type.
        ListFilter customFilter = hasCustomFilter ? decodeFilter(parser) : null;
        filter.setCustomFilter(customFilter);
        return filter;
    }

    /**
     * Writes a document ID simple list filter to the stream
     */
    private static void encodeDocumentIdentSimpleListFilter(StreamParser parser, DocumentIdentSimpleListFilter filter)
        throws StreamParserException {
        parser.writeInt(DOCUMENT_ID_SIMPLE_FILTER);
        // A single document id written as one long, with no count.
        parser.writeLongData(filter.getValue());
    }

    /**
     * Reads a document ID simple list filter from the stream
     */
    private static DocumentIdentSimpleListFilter decodeDocumentIdentSimpleListFilter(StreamParser parser)
        throws StreamParserException {
        long value = parser.readLongData();
        return new DocumentIdentSimpleListFilter(value);
    }

    /**
     * Writes a document ID multi list filter to the stream
     */
    private static void encodeDocumentIdentMultiListFilter(StreamParser parser, DocumentIdentMultiListFilter filter)
        throws StreamParserException {
        parser.writeInt(DOCUMENT_ID_MULTI_FILTER);
        // A null id array is written as count 0 and reads back as an empty long array.
        writeLongArray(parser, filter.getValuesArray());
    }

    /**
     * Reads a document ID multi list filter from the stream
     */
    private static DocumentIdentMultiListFilter decodeDocumentIdentMultiListFilter(StreamParser parser)
        throws StreamParserException {
        long values[] = readLongArray(parser);
        return new DocumentIdentMultiListFilter(values);
    }
}
