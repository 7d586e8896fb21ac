/*
 * Models one '.GRF .TSP' graphics command that carries a TextStartPosition, written as its
 * vertical part, a slash and its horizontal part. The constructor sets insertion at the top of the
 * snippet, and the class reports itself as a global value. Changes flow through
 * setTextStartPosition, which compares by equals. When the value differs, it stores the new
 * object, calls modified() and updateSnippet(true), and fires a 'textStartPosition' property
 * change.
 */
package de.dorrevia.mtext.workbench.common.syntax;

import de.dorrevia.mtext.editor.model.MGrafCommand;
import de.dorrevia.mtext.editor.model.graf.TextStartPosition;
import de.dorrevia.mtext.util.source.ISourceSnippet;
import de.dorrevia.mtext.util.source.ISyntaxElement;
import de.dorrevia.mtext.util.source.InsertionPoint;

/**
 * Represents a single graphics command '.GRF .TSP xx/yy'.
 */
public final class AtomGrfTspSyntax
    extends AbstractGrfGlobalSettingSyntax
{
    /**
     * Creates a new instance of AtomGrfTspSyntax.
     * 
     * @param parent
     *            parent of the new object.
     * @param snippet
     *            initial source snippet that derived the created command.
     * @param textStartPosition
     *            the text start position
     */
    public AtomGrfTspSyntax(ISyntaxElement parent, ISourceSnippet snippet,
            TextStartPosition textStartPosition)
    {
        // The tag is the bare class name, with no uniqueTagIdent() suffix, unlike the other
        // constructors in this document.
        super(parent, snippet, MGrafCommand.TSP, "AtomGrfTspSyntax");
        
        mTextStartPosition = textStartPosition;
        
        // Placement is fixed in the constructor, so every instance starts with SNIPPET_TOP as its
        // insertion point.
        setInsertAt(InsertionPoint.SNIPPET_TOP);
    }

    String generateLine()
    {
        if (isEmpty())
            return null;
        
        StringBuffer result = new StringBuffer();
        result.append(".GRF .TSP ");
        // Vertical comes before horizontal, each formatted by toMTextString, giving '.GRF .TSP
        // v/h' where v and h are those two strings.
        result.append(mTextStartPosition.getVertical().toMTextString());
        result.append("/");
        result.append(mTextStartPosition.getHorizontal().toMTextString());
        
        return result.toString();
    }
    
    
    //-------------------------------------------------------------------------
    // getter and setter methods for 'textStartPosition'
    //-------------------------------------------------------------------------
    
    public TextStartPosition getTextStartPosition()
    {
        return mTextStartPosition;
    }
    
    public boolean isTextStartPositionChanged(TextStartPosition textStartPosition)
    {
        // Null-safe comparison: two nulls count as unchanged, and a null current value with a
        // non-null argument counts as changed. Otherwise TextStartPosition.equals decides, so a
        // null argument against a set value also counts as changed.
        if ((mTextStartPosition == null && textStartPosition != null)
                || (mTextStartPosition != null && !mTextStartPosition
                        .equals(textStartPosition))) return true;
        return false;
    }
    
    public void setTextStartPosition(TextStartPosition textStartPosition)
    {
        if(isTextStartPositionChanged(textStartPosition)) {
            mTextStartPosition = textStartPosition;
            modified();
            updateSnippet(true);
            firePropertyChangeEvent(this, this, PROPERTY_TEXTSTARTPOSITION);
        }
    }
    
    //-------------------------------------------------------------------------
    // property access
    //-------------------------------------------------------------------------

    boolean isGlobalValue()
    {
        // Returns true, marking this command as a global setting; the other commands in this
        // document return false.
        return true;
    }
   
    public Object getPropertyValue(String id)
    {
        if (PROPERTY_TEXTSTARTPOSITION.equals(id)) {
        	return toObject(getTextStartPosition());
        }
        return null;
    }
    
    public void setPropertyValue(String id, Object value)
    {
        if (PROPERTY_TEXTSTARTPOSITION.equals(id)) {
			// The cast means any value that is not a TextStartPosition raises ClassCastException.
			// A null passes the cast and is handed to the setter.
			setTextStartPosition((TextStartPosition) value);
		}
    }
    
    private static final String PROPERTY_TEXTSTARTPOSITION = "textStartPosition";

    private static final String PROPERTY_NAMES[] =
    {
        PROPERTY_TEXTSTARTPOSITION
    };
    private static final String PROPERTY_CATEGORIES[] =
    {
        null
    };
    /**
     * Parallel to PROPERTY_NAMES and PROPERTY_CATEGORIES: index 0 declares that
     * 'textStartPosition' holds a TextStartPosition.
     */
    private static final Class PROPERTY_CLASSES[] =
    {
        TextStartPosition.class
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
    
    //-------------------------------------------------------------------------
    // private members
    //-------------------------------------------------------------------------
    
    
    /** the text start position **/
    private TextStartPosition mTextStartPosition;
}
