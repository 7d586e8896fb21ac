package de.dorrevia.mtext.api;

/**
 * Vergleichsoperationen fuer Suchfilter.
 *
 */
public class FilterComparison {

	protected static final int HASH_PRIME = 31;
	    
    /**
     * ID fuer <code>EQUAL</code>.
     * 
     */
    public static final int EQUAL_ID = 0;

    /**
     * ID f&uuml;r <code>NOT_EQUAL</code>.
     * 
     */
    public static final int NOT_EQUAL_ID = 1;

    /**
     * ID fuer <code>LESS</code>.
     * 
     */
    public static final int LESS_ID = 2;

    /**
     * ID fuer <code>LESS_OR_EQUAL</code>.
     * 
     */
    public static final int LESS_OR_EQUAL_ID = 3;

    /**
     * ID f&uuml;r <code>GREATER</code>.
     * 
     */
    public static final int GREATER_ID = 4;

    /**
     * ID fuer <code>GREATER_OR_EQUAL</code>.
     * 
     */
    public static final int GREATER_OR_EQUAL_ID = 5;

    /**
     * ID fuer <code>LIKE</code>.
     * 
     */
    public static final int LIKE_ID = 6;

    /**
     * ID fuer <code>NOT_LIKE</code>.
     * 
     */
    public static final int NOT_LIKE_ID = 7;

    /**
     * ID fuer <code>OLDER_THAN</code>.
     * 
     */
    public static final int OLDER_THAN_ID = 8;

    /**
     * ID fuer <code>IS_NULL</code>.
     * 
     */
    public static final int IS_NULL_ID = 9;

    /**
     * ID fuer <code>IS_NOT_NULL</code>.
     * 
     */
    public static final int IS_NOT_NULL_ID = 10;

    /**
     * ID des &quot;ersten&quot; Operationstyps; hilfreich bei
     * Schleifenstrukturen, die ueber alle Operationstypen iterieren sollen.
     * 
     */
    static final int FIRST_ID = EQUAL_ID;

    /**
     * ID des &quot;letzten&quot; Operationstyps; hilfreich bei
     * Schleifenstrukturen, die ueber alle Operationstypen iterieren sollen.
     * 
     */
    static final int LAST_ID = IS_NOT_NULL_ID;

    /**
     * Vergleich auf Gleichheit.
     *
     */
    public static final FilterComparison EQUAL = new FilterComparison(
            EQUAL_ID, "Equal", "=");

    public static final FilterComparison NOT_EQUAL = new FilterComparison(
            NOT_EQUAL_ID, "NotEqual", "!=");

    public static final FilterComparison LESS = new FilterComparison(
            LESS_ID, "LessThan", "<");

    public static final FilterComparison LESS_OR_EQUAL = new FilterComparison(
            LESS_OR_EQUAL_ID, "LessOrEqual", "<=");

    public static final FilterComparison GREATER = new FilterComparison(
            GREATER_ID, "GreaterThan", ">");

    public static final FilterComparison GREATER_OR_EQUAL = new FilterComparison(
            GREATER_OR_EQUAL_ID, "GreaterOrEqual", ">=");

    public static final FilterComparison LIKE = new FilterComparison(
            LIKE_ID, "Like", "like");

    public static final FilterComparison NOT_LIKE = new FilterComparison(
            NOT_LIKE_ID, "NotLike", "not like");

    /**
     * In DateFilter, OLDER_THAN is the only comparison that takes an Integer value.
     */
    public static final FilterComparison OLDER_THAN = new FilterComparison(
            OLDER_THAN_ID, "OlderThan", "older than");

    /**
     * IS_NULL and IS_NOT_NULL carry no value, and DateFilter drops any value given with them.
     */
    public static final FilterComparison IS_NULL = new FilterComparison(
            IS_NULL_ID, "IsNull", "is null");

    public static final FilterComparison IS_NOT_NULL = new FilterComparison(
            IS_NOT_NULL_ID, "IsNotNull", "is not null");

    /**
     * Privater Konstruktor; es existieren nur die oben definierten Instanzen.
     *
     * @param ident Die ID des <code>FilterComparison</code>
     * @param name Der Name des <code>FilterComparison</code>.
     * @param operator Der Operatortext des <code>FilterComparison</code>.
     */
    private FilterComparison(final int ident, final String name, final String operator) {
        // The constructor is private, so only the eleven constants below exist. Comparing IDs and
        // comparing references therefore give the same answer.
        mIdent = ident;
        mName = name;
        mOperator = operator;
    }
    
    @Override
    public int hashCode() {
        // EQUAL hashes to 31 and IS_NOT_NULL to 41. The hashes are distinct because the IDs are.
        return HASH_PRIME + mIdent;
    }
    
    @Override
    public boolean equals(final Object object) {
        if (this == object) {
            return true;
        }
        if (object == null) {
            return false;
        }
        if (getClass() != object.getClass()) {
            return false;
        }
        
        final FilterComparison other = (FilterComparison) object;

        // Equality rests only on the ID. Name and operator are not compared.
        if (mIdent != other.mIdent) {
            return false;
        }
        
        return true;
    }

    @Override
    public String toString() {
        // This gives the name, e.g. "LessThan". asOperator gives "<", which the filter strings
        // use.
        return mName;
    }

    /**
     * Liefert die ID des <code>FilterComparison</code>.
     *
     * @return Diese ID.
     */
    public int ident() {
        return mIdent;
    }

    /**
     * Liefert den Operator als String des <code>FilterComparison</code>.
     *
     * @return Den Operator als String.
     */
    public String asOperator() {
        return mOperator;
    }

    /**
     * Liefert den Namen des <code>FilterComparison</code>.
     * 
     * @return Name des <code>FilterComparison</code>.
     */
    public String name() {
    	return mName;
    }
    
    /**
     * Liefert den Index des Vergleichstyps analog zu <code>Enum.ordinal()</code>.
     * Der Index entspricht der ID der Instanz.
     *
     * @return Den Index des Vergleichstyps.
     */
    public int ordinal() {
    	// The IDs run from 0 to 10 in declaration order, so they serve directly as ordinals.
    	return mIdent;
    }

    /**
     * Prueft ob es ein Vergleichstyp ist, der auf <code>null</code> pruefen muss.
     * Das sind die Typen <code>IS_NULL</code> und <code>IS_NOT_NULL</code>.
     *
     * @return Ob dieser Vergleichstyp auf <code>null</code> pruefen muss.
     */
    public boolean isNullComparisonType() {
        // True only for IDs 9 and 10. It runs after class initialization, so both constants are
        // set.
        return (mIdent == IS_NULL.ident() || mIdent == IS_NOT_NULL.ident());
    }
    
    /**
     * Prueft ob es ein Vergleichstyp fuer Strings ist.
     * Das ist der Fall, wenn der Vergleichstyp nicht <code>null</code> pruefend ist
     * (<code>IS_NULL</code> und <code>IS_NOT_NULL</code>) und kein Datumsvergleichstyp ist
     * <code>(OLDER_THAN)</code>.
     *
     * @return Ob dieser Vergleichstyp ein String Vergleichstyp ist.
     */
    public boolean isStringComparisonType() {
        // True for IDs 0 to 7, that is, every comparison except OLDER_THAN, IS_NULL and
        // IS_NOT_NULL.
        return (isNullComparisonType() == false && mIdent != OLDER_THAN.ident());
    }
    
    
    
    /**
     * Liefert den Vergleichstyp, der der gegebenen Id entspricht.
     * 
     * @param ident Die Id des Vergleichstyps.
     * 
     * @return Der Vergleichstyp der gegebenen Id.
     */
    public static FilterComparison fromIdent(final int ident) {
        FilterComparison result;

        // The switch needs constant ints, hence the *_ID fields instead of the instances.
        switch (ident) {
        case EQUAL_ID:
            result = EQUAL;
            break;
        case NOT_EQUAL_ID:
            result = NOT_EQUAL;
            break;
        case LESS_ID:
            result = LESS;
            break;
        case LESS_OR_EQUAL_ID:
            result = LESS_OR_EQUAL;
            break;
        case GREATER_ID:
            result = GREATER;
            break;
        case GREATER_OR_EQUAL_ID:
            result = GREATER_OR_EQUAL;
            break;
        case LIKE_ID:
            result = LIKE;
            break;
        case NOT_LIKE_ID:
            result = NOT_LIKE;
            break;
        case OLDER_THAN_ID:
            result = OLDER_THAN;
            break;
        case IS_NULL_ID:
            result = IS_NULL;
            break;
        case IS_NOT_NULL_ID:
            result = IS_NOT_NULL;
            break;
        default:
            // Valid IDs are the contiguous range FIRST_ID to LAST_ID, 0 to 10. Anything else, e.g.
            // -1 or 11, throws.
            throw new IndexOutOfBoundsException("Invalid comparision type: " + ident);
        }

        return result;
    }
    
    /**
     * Die ID des <code>FilterComparison</code>.
     * 
     */
    private final int mIdent;

    /**
     * Der Name des <code>FilterComparison</code>.
     * 
     */
    private final String mName;

    /**
     * Der Operatortext des <code>FilterComparison</code>.
     * 
     */
    private final String mOperator;
}
