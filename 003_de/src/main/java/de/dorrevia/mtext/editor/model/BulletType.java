/*
 * Type-safe enumeration of bullet kinds, built as a class with a private constructor so that only
 * its eight static constants exist. Equality and hashing use only the numeric ident, which
 * switches such as those in BulletStyleUtil read through getIdent. The display name serves
 * toString and case-insensitive lookup through fromString.
 */
package de.dorrevia.mtext.editor.model;

import java.util.HashMap;

public class BulletType
{
    private final String mName;
    private final int mIdent;
    
    private BulletType(String name, int ident)
    {
        mName = name;
        mIdent = ident;
    }
    
    @Override
    public String toString()
    {
        return mName;
    }
    
    @Override
    public boolean equals(Object o)
    {
        if (o == this) return true;

        if (o instanceof BulletType)
        {
            BulletType other = (BulletType)o;
            if (other.mIdent == mIdent) return true;
            return false;
        }
        else return false;
    }
    
    @Override
    public int hashCode()
    {
        return mIdent;
    }
    
    public String getName() 
    {
        return mName;
    }
    
    public int getIdent()
    {
        return mIdent;
    }
    
    /**
     * These idents are switch keys and hash codes at once, so each constant needs a distinct
     * value.
     */
    public static final int ID_NONE = 0;
    public static final int ID_BULLET = 1;
    public static final int ID_NUMBER = 2;
    public static final int ID_LETTER = 3;
    public static final int ID_ROMAN = 4;  
    public static final int ID_ROMAN_LOWCASE = 5;  
    public static final int ID_MULTILEVEL = 6;
    public static final int ID_GRAPHICS = 7;
    public static final BulletType NONE = new BulletType("None", ID_NONE);
    public static final BulletType BULLET = new BulletType("Bullet", ID_BULLET);
    public static final BulletType NUMBER = new BulletType("Number", ID_NUMBER);
    public static final BulletType LETTER = new BulletType("Letter", ID_LETTER);
    public static final BulletType ROMAN = new BulletType("Roman", ID_ROMAN);
    public static final BulletType ROMAN_LOWCASE = new BulletType("RomanLow", ID_ROMAN_LOWCASE);
    public static final BulletType MULTILEVEL = new BulletType("Multilevel", ID_MULTILEVEL);
    public static final BulletType GRAPHICS = new BulletType("Graphics", ID_GRAPHICS);
    
    /**
     * Declared after the constants so they are already created when the static block below runs;
     * static initialisers run in textual order.
     */
    private static final HashMap MAP_BY_NAME = new HashMap();
    
    static
    {
        MAP_BY_NAME.put(NONE.getName().toLowerCase(), NONE);
        MAP_BY_NAME.put(BULLET.getName().toLowerCase(), BULLET);
        MAP_BY_NAME.put(NUMBER.getName().toLowerCase(), NUMBER);
        MAP_BY_NAME.put(LETTER.getName().toLowerCase(), LETTER);
        MAP_BY_NAME.put(ROMAN.getName().toLowerCase(), ROMAN);
        MAP_BY_NAME.put(ROMAN_LOWCASE.getName().toLowerCase(), ROMAN_LOWCASE);
        MAP_BY_NAME.put(MULTILEVEL.getName().toLowerCase(), MULTILEVEL);
        MAP_BY_NAME.put(GRAPHICS.getName().toLowerCase(), GRAPHICS);
    }

    /**
     * Ordered by ident, so NAMES[i] is the name of the type whose ident is i.
     */
    private static final String[] NAMES = {
        NONE.getName(),
        BULLET.getName(),
        NUMBER.getName(),
        LETTER.getName(),
        ROMAN.getName(),
        ROMAN_LOWCASE.getName(),
        MULTILEVEL.getName(),
        GRAPHICS.getName()};
    
    public static String[] getNames()
    {
        return NAMES.clone();
    }
    
    /**
     * Case-insensitive, so "ROMANLOW" returns ROMAN_LOWCASE; an unknown name returns null and a
     * null name throws NullPointerException.
     */
    public static BulletType fromString(String name)
    {
        return (BulletType)MAP_BY_NAME.get(name.toLowerCase());
    }
}
