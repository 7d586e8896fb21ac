package de.dorrevia.mtext.format;

/**
 * Names the functions that can be applied to a data provider; decode maps the textual keyword to
 * an entry.
 */
public enum DataProviderFunction {
    /** Function for returning the name of a field, section. */
    NAME,
    
    /** Function for returning the count of items. */
    COUNT,
    
    /** Function for returning data provider for field specified as first argument. */
    GET,
    
    /** Function for returning a subprovider of the next level. */
    INSTANCE,
    
    /** Function for returning the items, i.e. function {@link #GET} or {@link #INSTANCE} 
     * instances. 
     */
    ITEMS,
    
    /** Function for returning the instance count, implemented by scope. */
    INSTANCE_COUNT,
    
    /** Function for returning the current instance index, implemented by a data provider. */
    INDEX_OF,

    /** Function for returning the current index, implemented by scope. */
    INSTANCE_INDEX,
    
    /** Function for replacing items from a data source with the proper output format. This also
     * handles value transformations and thus is only needed as last function.
     */
    TO_OUTPUT_FORMAT,
    
    /** Function for returning the description for a item's value (usually for select and list fields). */
    VALUE_DESCRIPTION;
    
    private static final String INSTANCE_FUNCTION_PREFIX = "instance(";
    private static final String GET_FUNCTION_PREFIX = "get(";
    private static final String ITEMS_FUNCTION = "items()";
    private static final String COUNT_FUNCTION = "count()";
    private static final String NAME_FUNCTION = "name()";
    private static final String INSTANCE_COUNT_FUNCTION = "instancecount()";
    private static final String INDEX_OF_FUNCTION = "indexof()";
    private static final String INDEX_OF_INSTANCE_FUNCTION = "indexofinstance()";
    private static final String TO_OUTPUT_FORMAT_FUNCTION = "tooutputformat()";
    private static final String DESCRIPTION_FUNCTION = "valuedescription()";    
    
    /**
     * Decodes a function keyword to the corresponding enum entry.
     * @param keyword the keyword
     * @return the enum entry, null if no match could be found
     */
	public static DataProviderFunction decode(String keyword) {
        // Matching is case-insensitive, so "Count()" and "COUNT()" both give COUNT; a null keyword
        // throws NullPointerException.
        keyword = keyword.toLowerCase();
        if (NAME_FUNCTION.equals(keyword)) {
            return NAME;
        }
        else if (COUNT_FUNCTION.equals(keyword)) {
            return COUNT;
        }
        else if (keyword.startsWith(GET_FUNCTION_PREFIX)) {
        	return GET;
        }
        else if (keyword.startsWith(INSTANCE_FUNCTION_PREFIX)) {
        	return INSTANCE;
        }
        else if (keyword.equals(ITEMS_FUNCTION)) {
        	return ITEMS;
        }
        else if (INSTANCE_COUNT_FUNCTION.equals(keyword)) {
            return INSTANCE_COUNT;
        }
        else if (INDEX_OF_FUNCTION.equals(keyword)) {
        	return INDEX_OF;
        }
        else if (INDEX_OF_INSTANCE_FUNCTION.equals(keyword)) {
            return INSTANCE_INDEX;
        }
        else if (TO_OUTPUT_FORMAT_FUNCTION.equals(keyword)) {
            return TO_OUTPUT_FORMAT;
        }
        else if (DESCRIPTION_FUNCTION.equals(keyword)) {
            return VALUE_DESCRIPTION;
        }
        else {
            // Unknown keywords give null rather than an exception, so callers must check the
            // result.
            return null;
        }
    }    
}
