/*
 * Gives a numbering level a fixed bullet character instead of a counted number. The level reports
 * the character-symbol numbering type and maps its bullet symbol to one of four Unicode
 * characters, which isBullet can recognise again in a plain string.
 */
package de.dorrevia.mtext.tonic.dom.style.proptypes.numbering;

/**
 * A definition for symbols used like bullets.
 */
public class SymbolDefinition extends LevelDefinition {

    private final BulletSymbol mBulletSymbol;

    /**
     * Create a new instance from a bullet symbol.
     */
    public SymbolDefinition(BulletSymbol bulletSymbol) {
        mBulletSymbol = bulletSymbol;
    }

    @Override
    public NumberingType getNumberingType() {
        return NumberingType.CHAR_SYMBOL;
    }

    /**
     * Return the bullet symbol
     */
    public BulletSymbol getBulletSymbol() {
        return mBulletSymbol;
    }

    @Override
    public String getNumberingTextRepresentation() {
        String result;
        // The bullet symbol must not be null here, since switching on a null enum throws
        // NullPointerException; BULLET and any symbol not listed take the default character.
        switch (mBulletSymbol) {
            case CIRCLE :
                result = CIRCLE_VALUE;
                break;
            case SQUARE :
                result = SQUARE_VALUE;
                break;
            case ARROW :
                result = ARROW_VALUE;
                break;
            default :
                result = BULLET_VALUE;
        }
        return result;
    }

    private final static String ARROW_VALUE = "\u2192";
    private final static String SQUARE_VALUE = "\u25A0";
    private final static String CIRCLE_VALUE = "\u25CB";
    private final static String BULLET_VALUE = "\u2022";
    
    /**
     * Check, whether the passed string is a bullet symbol.
     */
    public static boolean isBullet(String bullet) {
        // Matching is exact string equality, so a character with surrounding spaces is not a
        // bullet; a null argument yields false because equals is called on the constants.
        if (ARROW_VALUE.equals(bullet) || SQUARE_VALUE.equals(bullet)
                        || CIRCLE_VALUE.equals(bullet)
                        || BULLET_VALUE.equals(bullet)) {
            return true;
        }
        return false;
    }

    public static SymbolDefinition getDefaultInstance() {
        return new SymbolDefinition(BulletSymbol.BULLET);
    } 
}
