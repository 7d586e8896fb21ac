/*
 * Models one '.GRF .TRT' graphics command that holds a single character number. generateLine
 * writes the number as decimal text, and getTextLine turns the same number into a one-character
 * string. Every change goes through setCharNumber, which ignores an equal value; otherwise it
 * stores the number, calls modified() and updateSnippet(true), then fires a 'charNumber' property
 * change. setPropertyValue sends the generic property interface into that setter.
 */
package de.dorrevia.mtext.workbench.common.syntax;

import de.dorrevia.mtext.editor.model.MGrafCommand;
import de.dorrevia.mtext.util.source.ISourceSnippet;
import de.dorrevia.mtext.util.source.ISyntaxElement;

/**
 * Represents a single graphics command '.GRF .TRT xx'.
 */
public final class AtomGrfTrtSyntax
    extends AtomGrfTextElementSyntax
{
    /**
     * Creates a new instance of AtomGrfTrtSyntax.
     * 
     * @param parent
     *            parent of the new object.
     * @param snippet
     *            initial source snippet that derived the created command.
     * @param charNumber
     *            the character number
     */
    public AtomGrfTrtSyntax(ISyntaxElement parent, ISourceSnippet snippet,
            int charNumber)
    {
        super(parent, snippet, MGrafCommand.TRT, "AtomGrfTrtSyntax"
                + uniqueTagIdent());
        
        mCharNumber = charNumber;
    }

    String generateLine()
    {
        // When isEmpty() reports true, no line is produced and null is returned.
        if (isEmpty())
            return null;
        
        StringBuffer result = new StringBuffer();
        result.append(".GRF .TRT ");
        // The number is appended in decimal, so a char number of 65 yields '.GRF .TRT 65'.
        result.append(mCharNumber);
        
        return result.toString();
    }
    
    
    //-------------------------------------------------------------------------
    // getter and setter methods for 'charnumber'
    //-------------------------------------------------------------------------
    
    public int getCharNumber()
    {
        return mCharNumber;
    }
    
    public boolean isCharNumberChanged(int charNumber)
    {
        if(mCharNumber != charNumber) return true;
        return false;
    }
    
    public void setCharNumber(int charNumber)
    {
        if(isCharNumberChanged(charNumber)) {
            // The field is assigned before modified(), updateSnippet(true) and the event, so any
            // of them that reads the value sees the new number. An equal value skips all four
            // steps and fires no event.
            mCharNumber = charNumber;
            modified();
            updateSnippet(true);
            firePropertyChangeEvent(this, this, PROPERTY_CHARNUMBER);
        }
    }
    
    //-------------------------------------------------------------------------
    // property access
    //-------------------------------------------------------------------------

    boolean isGlobalValue()
    {
        return false;
    }
   
    public Object getPropertyValue(String id)
    {
        if (PROPERTY_CHARNUMBER.equals(id)) {
        	return toObject(getCharNumber());
        }
        return null;
    }
    
    public void setPropertyValue(String id, Object value)
    {
        if (PROPERTY_CHARNUMBER.equals(id)) {
			// intValue converts the generic property object into the int for the setter; ids other
			// than 'charNumber' are ignored.
			setCharNumber(intValue(value));
		}
    }
    
    private static final String PROPERTY_CHARNUMBER = "charNumber";

    /**
     * The three property arrays are parallel: index 0 of each describes 'charNumber', with no
     * category and the primitive int type.
     */
    private static final String PROPERTY_NAMES[] =
    {
        PROPERTY_CHARNUMBER
    };
    private static final String PROPERTY_CATEGORIES[] =
    {
        null
    };
    private static final Class PROPERTY_CLASSES[] =
    {
        Integer.TYPE
    };
    
    public String[] getPropertyNames()
    {
        return PROPERTY_NAMES;
    }
    
    public Class[] getPropertyClasses()
    {
        return PROPERTY_CLASSES;
    }
    
    public String[] getPropertyCategories()
    {
        return PROPERTY_CATEGORIES;
    }
    
    /* (non-Javadoc)
     * @see de.dorrevia.mtext.workbench.common.syntax.AtomGrfTextElementSyntax#getTextLine()
     */
    public String getTextLine()
    {
        // The int is narrowed to one char, which keeps only its low 16 bits, so 65 gives 'A' and
        // so does 65601.
        return new String(new char[] {(char)mCharNumber});
    }
    
    //-------------------------------------------------------------------------
    // private members
    //-------------------------------------------------------------------------
    
    /** the character number **/
    private int mCharNumber;
}
