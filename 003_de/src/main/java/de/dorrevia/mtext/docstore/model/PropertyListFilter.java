/*
 * Defines the common base for filters on a single named document property: it fixes the filter
 * field to PROPERTY_VALUE with type PROPERTY_FIELD and stores the property name plus an optional
 * query mode. The nested FilterMode enum mirrors the API's PropertyFilter.FilterMode and supplies
 * readable text for each mode. Subclasses add their values and extend hashCode, equals and
 * toString by first calling these versions. A null mode is allowed throughout and is shown as
 * "default query mode".
 */
package de.dorrevia.mtext.docstore.model;

import de.dorrevia.mtext.api.FilterField;
import de.dorrevia.mtext.api.FilterFieldType;
import de.dorrevia.mtext.api.PropertyFilter;

public abstract class PropertyListFilter extends SimpleListFilter
{
    // ===========================================================================================
    // Theory of operation:
    //
    // Filter on document properties, searches via the name of the property.
    // ===========================================================================================

    // ===========================================================================================
    // Static members
    // ===========================================================================================

    /**
     * The query modes of the property filter.
     */
    public enum FilterMode {
        /**
         * "In select" query mode.
         */
        IS_IN("'in select' query mode"),
        /**
         * "Exists" query mode.
         */
        EXISTS("'exists' query mode");

        private final String mDescription;

        FilterMode(String description) {
            mDescription = description;
        }

        @Override
        public String toString() {
            return mDescription;
        }

        /**
         * Static so callers can print a mode that may be null without a null check; a null mode
         * yields "default query mode".
         */
        public static String toString(FilterMode mode) {
            return mode == null ? "default query mode" : mode.toString();
        }

        /**
         * Maps the API enum onto this enum one-to-one by constant; null passes through as null so
         * the "default mode" meaning survives conversion.
         */
        public static FilterMode convert(PropertyFilter.FilterMode mode) {
            if(mode == null) return null;
            switch(mode){
                case IS_IN:
                    return IS_IN;
                case EXISTS:
                    return EXISTS;
                default:
                    // Reached only if the API enum has a constant other than IS_IN and EXISTS, so
                    // a new API mode fails loudly instead of being dropped silently.
                    throw new IllegalArgumentException("Filter mode '"+mode.toString()+"' is not valid property filter mode");
            }
        }
    };

    // ===========================================================================================
    // Member variables
    // ===========================================================================================

    private final String mName;
    private final FilterMode mMode;

    // ===========================================================================================
    // Constructors
    // ===========================================================================================

    public PropertyListFilter(String name, FilterMode mode)
    {
        // Every property filter uses the same field and field type, so subclasses only supply the
        // name and mode.
        super(FilterField.PROPERTY_VALUE, FilterFieldType.PROPERTY_FIELD);

        mName = name;
        mMode = mode;
    }

    public PropertyListFilter(String name)
    {
        // A null mode means no explicit query mode; toString reports it as the default mode.
        this(name, null);
    }

    // ===========================================================================================
    // Setter and getter methods
    // ===========================================================================================

    /**
     * Returns the name of the property this filter applies to.
     *
     * @return The property name.
     */
    public String getName()
    {
        return mName;
    }

    /**
     * Returns a FilterMode, which defines the actual filter.
     */
    public FilterMode getMode()
    {
        return mMode;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        // Standard 31-multiplier combination with null-safe terms, so a null name or mode hashes
        // as 0 and stays consistent with equals.
        result = 31*result + (mName == null ? 0 : mName.hashCode());
        result = 31*result + (mMode == null ? 0 : mMode.hashCode());

        return result;
    }

    @Override
    public boolean equals(Object object) {
        if (this == object)
            return true;

        if (!super.equals(object))
            return false;

        // The cast assumes super.equals has already rejected objects of another kind; mode is
        // compared with == because enum constants are singletons, which also makes two null modes
        // equal.
        PropertyListFilter other = (PropertyListFilter)object;
        if (isEqual(mName, other.mName))
            if (mMode == other.mMode)
                return true;

        return false;
    }

    @Override
    public String toString()
    {
        StringBuilder ret;

        ret = new StringBuilder("filter on '");
        ret.append(mName);
        ret.append("' property (using ");
        // Example: name "Author" with mode EXISTS gives "filter on 'Author' property (using
        // 'exists' query mode)".
        ret.append(FilterMode.toString(mMode));
        ret.append(')');
        return ret.toString();
    }

    // ===========================================================================================
    // Misc. methods
    // ===========================================================================================

    public static String normalizePropertyKey(String key) {
        // Upper-cases with the default locale so keys differing only in case map to the same key;
        // null stays null.
        return key == null ? null : key.toUpperCase();
    }
}
