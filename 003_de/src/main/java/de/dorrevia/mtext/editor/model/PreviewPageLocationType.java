package de.dorrevia.mtext.editor.model;

/**
 * Enumeration type for the type of location which may be given for a preview page 
 */
public final class PreviewPageLocationType
{
    /**
     * Name of the current location type
     */
    private static final String CURRENT_LOCATION_NAME = "Current";

    /**
     * Name of the current vertical location type
     */
    private static final String CURRENT_VERTICAL_NAME = "Current vertical";

    /**
     * Name of the set location type
     */
    private static final String SET_LOCATION_NAME = "Set";

    /**
     * Name of the set absolute location type
     */
    private static final String SET_ABSOLUTE_NAME = "Set absolute";

    /**
     * The pseudo-enum value which represents the current location
     */
    public static final PreviewPageLocationType CURRENT_LOCATION
        = new PreviewPageLocationType(0, CURRENT_LOCATION_NAME);

    /**
     * The pseudo-enum value which represents the current vertical location
     */
    public static final PreviewPageLocationType CURRENT_VERTICAL_LOCATION
        = new PreviewPageLocationType(1, CURRENT_VERTICAL_NAME);

    /**
     * The pseudo-enum value which represents a set location
     */
    public static final PreviewPageLocationType SET_LOCATION
        = new PreviewPageLocationType(2, SET_LOCATION_NAME);

    /**
     * The pseudo-enum value which represents an absolute location
     */
    public static final PreviewPageLocationType SET_LOCATION_ABSOLUTE
        = new PreviewPageLocationType(3, SET_ABSOLUTE_NAME);
    
    // The internal ident 
    private final int mIdent;
    
    // The descriptional name
    private final String mName;
    
    /**
     * Private constructor.
     */
    private PreviewPageLocationType(int id, String name)
    {
        // Ids 0 to 3 are unique per constant; equality and hashing use only the id, and the name
        // is for display.
        mIdent = id;
        mName = name;        
    }
    
    /**
     * Return internal hash code for this object
     * @return Hash code
     */
    public int hashCode()
    {
        // For example, SET_LOCATION hashes to 2.
        return mIdent;
    }
    
    /**
     * Compare objects with each other
     * @return true if this and passed object are equal, false otherwise
     */
    public boolean equals(Object o)
    {
        // Null fails the instanceof test; the class is final, so no subclass can match.
        if (!(o instanceof PreviewPageLocationType))
            return false;
        if (((PreviewPageLocationType)o).mIdent == mIdent)
            return true;
        else
            return false;
    }
    
    /**
     * Return descriptioned name of location type   
     * @return the name
     */
    public String toString()
    {
        return mName;
    }

}
