package de.dorrevia.mtext.editor.model;

/**
 * Enum which shows the result of the preparation of a properties change
 *
 */
class PreparePropertiesChangeResult
{
    /**
     * The ids tell the four instances apart; equals and hashCode use only the id, not the name.
     */
    static final int NOCHANGE_ID = 0;
    static final int MODIFIED_ID = 1;
    static final int INSERTED_ID = 2;
    static final int CANNOT_CHANGE_ID = 3;
    public static final String NOCHANGE_NAME = "NOCHANGE";
    public static final String MODIFIED_NAME = "MODIFIED";
    public static final String INSERTED_NAME = "INSERTED";
    public static final String CANNOT_CHANGE_NAME = "CANNOT_CHANGE";

    private int mIdent;

    private String mName;

    /**
     * Private, so the four constants below are the only instances.
     */
    private PreparePropertiesChangeResult(int id, String name)
    {
        mIdent = id;
        mName = name;
    }

    /**
     * Return string-representation, e.g. "PreparePropertiesChangeResult(NOCHANGE)"
     * @return string-representation.
     */
    public String toString()
    {
        return "PreparePropertiesChangeResult(" + mName + ")";
    }

    public int hashCode()
    {
        // For example, MODIFIED hashes to 31 and NOCHANGE to 0, matching equals since both use
        // only the id.
        return 31 * mIdent;
    }

    public boolean equals(Object obj)
    {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Requires the exact class, not just a subtype.
        if (getClass() != obj.getClass())
            return false;

        final PreparePropertiesChangeResult other = (PreparePropertiesChangeResult) obj;
        if (mIdent != other.mIdent)
            return false;

        return true;
    }
    
    /**
     * Package-private access to the numeric id.
     */
    int getIdent()
    {
        return mIdent;
    }
    
    /**
     * Return name (e.g. NOCHANGE)
     * @return name
     */
    public String getName()
    {
        return mName;
    }
    
    /**
     * No properties have been changed.
     */
    public static final PreparePropertiesChangeResult NOCHANGE = new PreparePropertiesChangeResult(NOCHANGE_ID, NOCHANGE_NAME);

    /**
     * Properties have been modified. 
     */
    public static final PreparePropertiesChangeResult MODIFIED = new PreparePropertiesChangeResult(MODIFIED_ID, MODIFIED_NAME);

    /**
     * A new set of properties was inserted. 
     */
    public static final PreparePropertiesChangeResult INSERTED = new PreparePropertiesChangeResult(INSERTED_ID, INSERTED_NAME);

    /**
     * Properties cannot be changed. 
     */
    public static final PreparePropertiesChangeResult CANNOT_CHANGE = new PreparePropertiesChangeResult(CANNOT_CHANGE_ID, CANNOT_CHANGE_NAME);    
}
