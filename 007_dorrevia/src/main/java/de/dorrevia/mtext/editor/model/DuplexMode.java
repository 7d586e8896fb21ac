/*
 * Enumerates the five duplex modes of a part element and gives each a numeric id, an upper-case
 * name and a camel-cased form for output.
 */
package de.dorrevia.mtext.editor.model;

import de.dorrevia.mtext.editor.model.prop.CamelCaseUtils;

/**
 * Specifies the duplex mode of a part element.
 */
public enum DuplexMode implements IPropertyValue
{
    SIMPLEX,
    DUPLEX_SHORT_EDGE,
    DUPLEX_LONG_EDGE,
    SEMI_DUPLEX_SHORT_EDGE,
    SEMI_DUPLEX_LONG_EDGE;

    /**
     * Returns the numerical id of this instance, i.e. its ordinal.
     * 
     * @return  the unique id of this member
     */
    public int getIdent()
    {
        return ordinal();
    }

    public String getName()
    {
        return name();
    }
    
    @Override
    public String getAsString()
    {
        return name();
    }
    
    @Override
    public String toMTextString()
    {
        return CamelCaseUtils.toCamelCase(name());
    }
    
    public boolean isDuplex()
    {
        return isDuplex(this);
    }

    public static boolean isDuplex(DuplexMode mode)
    {
        // Only the two full duplex modes count here; the semi-duplex ones yield false and are
        // tested by isSemiDuplex.
        return mode == DUPLEX_LONG_EDGE || mode == DUPLEX_SHORT_EDGE;
    }

    public static boolean isSemiDuplex(DuplexMode mode)
    {
        // Calling equals on the constants lets a null mode yield false instead of throwing.
        return SEMI_DUPLEX_LONG_EDGE.equals(mode) || SEMI_DUPLEX_SHORT_EDGE.equals(mode);        

    }
    
    /**
     * These ids equal the ordinals that getIdent returns, so reordering the constants above would
     * break them.
     */
    public static final int SIMPLEX_ID = 0;
    public static final int DUPLEX_SHORT_EDGE_ID = 1;
    public static final int DUPLEX_LONG_EDGE_ID = 2;
    public static final int SEMI_DUPLEX_SHORT_EDGE_ID = 3;
    public static final int SEMI_DUPLEX_LONG_EDGE_ID = 4;
}
