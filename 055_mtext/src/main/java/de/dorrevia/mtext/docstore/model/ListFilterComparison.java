/*
 * Emulates an enum of filter comparison operators with a fixed set of constants, each carrying a
 * numeric ident, a display name and an operator text. Each constructor call registers its instance
 * in NAMES under the lowercased name, which backs the case-insensitive valueOf and the values
 * array. equals and hashCode rely on the ident alone. fromIdent maps idents back to the shared
 * constants, which is how FilterConverter turns API comparisons into these.
 */
package de.dorrevia.mtext.docstore.model;

import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;

public class ListFilterComparison {
    protected static final int HASH_PRIME = 31;

    public static final int EQUAL_ID = 0;
    public static final int NOT_EQUAL_ID = 1;
    public static final int LESS_ID = 2;
    public static final int LESS_OR_EQUAL_ID = 3;
    public static final int GREATER_ID = 4;
    public static final int GREATER_OR_EQUAL_ID = 5;
    public static final int LIKE_ID = 6;
    public static final int NOT_LIKE_ID = 7;
    public static final int OLDER_THAN_ID = 8;
    public static final int IS_NULL_ID = 9; // special filter without value
    public static final int IS_NOT_NULL_ID = 10; // special filter without value

    /**
     * NAMES must be declared before the constants. Static initialisers run in textual order, so
     * otherwise the constructors would put into a null map and throw.
     */
    private final static HashMap<String, ListFilterComparison> NAMES = new HashMap<String, ListFilterComparison>();

    public static final ListFilterComparison EQUAL = new ListFilterComparison(EQUAL_ID, "Equal", "=");
    public static final ListFilterComparison NOT_EQUAL = new ListFilterComparison(NOT_EQUAL_ID, "NotEqual", "!=");
    public static final ListFilterComparison LESS = new ListFilterComparison(LESS_ID, "LessThan", "<");
    public static final ListFilterComparison LESS_OR_EQUAL = new ListFilterComparison(LESS_OR_EQUAL_ID, "LessOrEqual", "<=");
    public static final ListFilterComparison GREATER = new ListFilterComparison(GREATER_ID, "GreaterThan", ">");
    public static final ListFilterComparison GREATER_OR_EQUAL = new ListFilterComparison(GREATER_OR_EQUAL_ID, "GreaterOrEqual", ">=");
    public static final ListFilterComparison LIKE = new ListFilterComparison(LIKE_ID, "Like", " is like ");
    public static final ListFilterComparison NOT_LIKE = new ListFilterComparison(NOT_LIKE_ID, "NotLike", " is not like ");
    public static final ListFilterComparison OLDER_THAN = new ListFilterComparison(OLDER_THAN_ID, "OlderThan", " is older than ");
    public static final ListFilterComparison IS_NULL = new ListFilterComparison(IS_NULL_ID, "IsNull", "is null");
    public static final ListFilterComparison IS_NOT_NULL = new ListFilterComparison(IS_NOT_NULL_ID, "IsNotNull", "is not null");

    private final int mIdent;
    private final String mName;
    private final String mOperator;

    /**
     * Package-private, so only code in this package can create further comparisons. An instance
     * whose name matches an existing one case-insensitively replaces the earlier NAMES entry.
     */
    ListFilterComparison(int ident, String name, String operator) {
        mIdent = ident;
        mName = name;
        mOperator = operator;
        NAMES.put(name.toLowerCase(), this);
    }


    @Override
    public int hashCode() {
        // Consistent with equals, since both use only mIdent; for example, LIKE hashes to 31 + 6 =
        // 37.
        return HASH_PRIME + mIdent;
    }
    @Override
    public boolean equals(Object object){
        if(this == object)
            return true;
        if(object == null)
            return false;
        // Requires an exact class match, so a subclass instance never equals a base instance with
        // the same ident.
        if(this.getClass() != object.getClass()) {
            return false;
        }
        ListFilterComparison other = (ListFilterComparison)object;
        return mIdent == other.mIdent;
    }
    @Override
    public String toString(){
        return mName;
    }
    public int ident(){
        return mIdent;
    }
    /**
     * For LIKE, NOT_LIKE and OLDER_THAN the operator text carries surrounding spaces; the symbolic
     * operators do not.
     */
    public String asOperator(){
        return mOperator;
    }
    
    // substitutes for an enum class:
    public String name(){
        return mName;
    }
    public int ordinal(){
        return mIdent;
    }
    
    /**
     * True for the two comparisons that take no value.
     */
    public boolean isNullComparisonType(){
        return mIdent == IS_NULL_ID || mIdent == IS_NOT_NULL_ID;
    }

    public static ListFilterComparison fromIdent(int ident){
        switch(ident){
            case EQUAL_ID :
                return EQUAL;
            case NOT_EQUAL_ID :
                return NOT_EQUAL;
            case LESS_ID :
                return LESS;
            case LESS_OR_EQUAL_ID :
                return LESS_OR_EQUAL;
            case GREATER_ID :
                return GREATER;
            case GREATER_OR_EQUAL_ID :
                return GREATER_OR_EQUAL;
            case LIKE_ID :
                return LIKE;
            case NOT_LIKE_ID :
                return NOT_LIKE;
            case OLDER_THAN_ID :
                return OLDER_THAN;
            case IS_NULL_ID :
                return IS_NULL;
            case IS_NOT_NULL_ID :
                return IS_NOT_NULL;
            default :
                // An unknown ident throws rather than returning null.
                throw new IndexOutOfBoundsException("Invalid comparision type: " + ident);
        }
    }
    
    public static ListFilterComparison valueOf(String name){
        // Case-insensitive; for example, "notequal" gives NOT_EQUAL. An unknown name returns null,
        // and a null name throws NullPointerException.
        return NAMES.get(name.toLowerCase());
    }
    
    public static ListFilterComparison[] values(){
        // HashMap order is undefined, so the array is sorted by ident to restore declaration
        // order, with EQUAL first and IS_NOT_NULL last.
        ListFilterComparison[] result = NAMES.values().toArray(new ListFilterComparison[NAMES.size()]);
        Arrays.sort(result, new Comparator<ListFilterComparison>(){
            @Override
            public int compare(ListFilterComparison o1, ListFilterComparison o2) {
                int ident1 = o1.ident();
                int ident2 = o2.ident();
                return (ident1 < ident2) ? -1 : ((ident1 == ident2) ? 0 : 1);
            }
        });
        return result;
    }
}
