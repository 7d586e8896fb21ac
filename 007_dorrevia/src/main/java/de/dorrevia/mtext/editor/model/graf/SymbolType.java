package de.dorrevia.mtext.editor.model.graf;

/**
 * Represents the concept of the symbol type in MText's graphics model. 
 *
 */
public class SymbolType {

    /**
     * Symbol type NONE, id 0 (non drawable)
     */
    public static final int SYMTYP_NONE_ID = 0;

    /**
     * Symbol type BOXN, id 1 (normal box)
     */
    public static final int SYMTYP_BOXN_ID = 1;

    /**
     * Symbol type BOXS, id 2 (shared box)
     */
    public static final int SYMTYP_BOXS_ID = 2;

    /**
     * Symbol type BOXD, id 3 (double box)
     */
    public static final int SYMTYP_BOXD_ID = 3;

    /**
     * Symbol type LIST, id 4 (list, like a pencil)
     */
    public static final int SYMTYP_LIST_ID = 4;
    
    
    /** 
     * Symbol type NONE (non drawable), user visible name NONE
     */
    public static final String SYMTYP_NONE_NAME = "NONE";

    /** 
     * Symbol type BOXN (normal box), user visible name BOXN
     */
    public static final String SYMTYP_BOXN_NAME = "BOXN";

    /** 
     * Symbol type BOXS (shared box), user visible name BOXS
     */
    public static final String SYMTYP_BOXS_NAME = "BOXS";

    /** 
     * Symbol type BOXD (double box), user visible name BOXD
     */
    public static final String SYMTYP_BOXD_NAME = "BOXD";

    /** 
     * Symbol type LIST (paper list), user visible name LIST
     */
    public static final String SYMTYP_LIST_NAME = "LIST";

    
    /**
     * mId holds one of the SYMTYP_*_ID values that Symbol switches on. mName is the name written
     * after ".GRF .SYM ".
     */
    private final int mId;
    private final String mName;
    
    /**
     * The constructor is private, so outside this class the five constants are the only instances
     * and can be compared by reference.
     */
    private SymbolType(final int id, final String name) {
        mId = id;
        mName = name;
    }

    /**
     * @return the symbol type's id
     */
    public int getId() {
        return mId;
    }

    /**
     * @return the symbol type's user visible name
     */
    public String getName() {
        return mName;
    }

    
    /**
     * Symbol type NONE (non drawable)
     */
    public static final SymbolType SYMTYP_NONE = new SymbolType(SYMTYP_NONE_ID, SYMTYP_NONE_NAME);

    /**
     * Symbol type BOXN (normal box)
     */
    public static final SymbolType SYMTYP_BOXN = new SymbolType(SYMTYP_BOXN_ID, SYMTYP_BOXN_NAME);

    /**
     * Symbol type BOXS (shared box)
     */
    public static final SymbolType SYMTYP_BOXS = new SymbolType(SYMTYP_BOXS_ID, SYMTYP_BOXS_NAME);
    
    /**
     * Symbol type BOXD (double box)
     */
    public static final SymbolType SYMTYP_BOXD = new SymbolType(SYMTYP_BOXD_ID, SYMTYP_BOXD_NAME);
    
    /**
     * Symbol type LIST (pencil)
     */
    public static final SymbolType SYMTYP_LIST = new SymbolType(SYMTYP_LIST_ID, SYMTYP_LIST_NAME);
    
    /**
     * Returns a symbol type given by a user visible name
     * @param val the user visible name, compared case insensitive
     * @return a symbol type given by a user visible name, SYMTYP_NONE if unknown.
     */
    public static SymbolType getByName(String val) {
        // Only four-character names are looked at; null and any other length give SYMTYP_NONE.
        if ((val != null) && (val.length() == 4)) {
            // The last character of the four drawable names differs (N, S, D, T), so it selects
            // the single candidate. The whole name is then compared with equalsIgnoreCase.
            switch(Character.toUpperCase(val.charAt(3))) {
            case 'N':
                if (SYMTYP_BOXN_NAME.equalsIgnoreCase(val)) {
                    return SYMTYP_BOXN;
                }
                break;
            case 'S':
                if (SYMTYP_BOXS_NAME.equalsIgnoreCase(val)) {
                    return SYMTYP_BOXS;
                }
                break;
            case 'D':
                if (SYMTYP_BOXD_NAME.equalsIgnoreCase(val)) {
                    return SYMTYP_BOXD;
                }
                break;
            case 'T':
                if (SYMTYP_LIST_NAME.equalsIgnoreCase(val)) {
                    return SYMTYP_LIST;
                }
                break;
            }
            // Any other four-character name, including "NONE" itself, maps to SYMTYP_NONE.
            return SYMTYP_NONE;
        }
        return SYMTYP_NONE;
    }


}
