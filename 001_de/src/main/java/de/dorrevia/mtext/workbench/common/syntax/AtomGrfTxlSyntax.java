/*
 * Models one '.GRF .TXL' graphics command: a line of text plus a bitwise combination of font
 * styles. generateLine tests the style bits for bold, italic and underlined, and puts the matching
 * markers in a fixed order before the text. Both fields change only through their setters. Each
 * setter ignores an equal value; otherwise it stores the value, calls modified() and
 * updateSnippet(true), and fires a property change. getPropertyValue and setPropertyValue map the
 * ids 'fontStyle' and 'textLine' onto those accessors.
 */
package de.dorrevia.mtext.workbench.common.syntax;

import de.dorrevia.mtext.editor.device.FontStyle;
import de.dorrevia.mtext.editor.model.MGrafCommand;
import de.dorrevia.mtext.util.source.ISourceSnippet;
import de.dorrevia.mtext.util.source.ISyntaxElement;

/**
 * Represents a single graphics command '.GRF .TXL Text'.
 */
public final class AtomGrfTxlSyntax
    extends AtomGrfTextElementSyntax
{
    /**
     * Creates a new instance of AtomGrfTxlSyntax.
     * 
     * @param parent
     *            parent of the new object.
     * @param snippet
     *            initial source snippet that derived the created command.
     * @param fontStyle
     *            a combination of font styles
     * @param textLine
     *            the text element's text
     */
    public AtomGrfTxlSyntax(ISyntaxElement parent, ISourceSnippet snippet,
            int fontStyle, String textLine)
    {
        super(parent, snippet, MGrafCommand.TXL, "AtomGrfTxlSyntax"
                + uniqueTagIdent());
        
        mFontStyle = fontStyle;
        mTextLine = textLine;
    }

    String generateLine()
    {
        if (isEmpty())
            return null;
        
        StringBuffer result = new StringBuffer();
        result.append(".GRF .TXL ");
        // Markers always come in the order <F>, <K>, <U>, however the bits were combined. Bold
        // plus underlined with text 'Hi' gives '.GRF .TXL <F><U>Hi', and a style of 0 adds no
        // marker.
        result.append(FontStyle.hasStyle(mFontStyle, FontStyle.FONT_STYLE_BOLD) ? "<F>" : "");
        result.append(FontStyle.hasStyle(mFontStyle, FontStyle.FONT_STYLE_ITALIC) ? "<K>" : "");
        result.append(FontStyle.hasStyle(mFontStyle, FontStyle.FONT_STYLE_UNDERLINED) ? "<U>" : "");
        result.append(mTextLine);
        
        return result.toString();
    }
    
    
    //-------------------------------------------------------------------------
    // getter and setter methods for 'fontStyle'
    //-------------------------------------------------------------------------
    
    public int getFontStyle()
    {
        return mFontStyle;
    }
    
    public boolean isFontStyleChanged(int fontStyle)
    {
        // Styles are compared as whole ints, so a change in any bit counts as a change.
        if(mFontStyle != fontStyle) return true;
        return false;
    }
    
    public void setFontStyle(int fontStyle)
    {
        if(isFontStyleChanged(fontStyle)) {
            mFontStyle = fontStyle;
            modified();
            updateSnippet(true);
            firePropertyChangeEvent(this, this, PROPERTY_FONTSTYLE);
        }
    }

    //-------------------------------------------------------------------------
    // getter and setter methods for 'textLine'
    //-------------------------------------------------------------------------
    
    public String getTextLine()
    {
        return mTextLine;
    }
    
    public boolean isTextLineChanged(String textLine)
    {
        // Null-safe: two nulls count as unchanged, and otherwise String.equals decides.
        if ((mTextLine == null && textLine != null) || (mTextLine != null && !mTextLine.equals(textLine))) return true;
        return false;
    }
    
    public void setTextLine(String textLine)
    {
        if(isTextLineChanged(textLine)) {
            // Setting the same text again does nothing and fires no event. Otherwise the text is
            // stored before the notifications run.
            mTextLine = textLine;
            modified();
            updateSnippet(true);
            firePropertyChangeEvent(this, this, PROPERTY_TEXTLINE);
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
        if (PROPERTY_FONTSTYLE.equals(id)) {
        	return toObject(getFontStyle());
        }
        if (PROPERTY_TEXTLINE.equals(id)) {
        	return toObject(getTextLine());
        }
        return null;
    }
    
    public void setPropertyValue(String id, Object value)
    {
        // The two checks are independent ifs, but the ids differ, so at most one setter runs per
        // call. Unknown ids are ignored, and the text branch's cast rejects non-String values with
        // ClassCastException.
        if (PROPERTY_FONTSTYLE.equals(id)) {
			setFontStyle(intValue(value));
		}
        if (PROPERTY_TEXTLINE.equals(id)) {
			setTextLine((String) value);
		}
    }
    
    private static final String PROPERTY_FONTSTYLE = "fontStyle";
    private static final String PROPERTY_TEXTLINE = "textLine";

    private static final String PROPERTY_NAMES[] =
    {
        PROPERTY_FONTSTYLE,
        PROPERTY_TEXTLINE
    };
    private static final String PROPERTY_CATEGORIES[] =
    {
        null,
        null
    };
    /**
     * Order matches PROPERTY_NAMES: 'fontStyle' is the primitive int type and 'textLine' a String,
     * so the three arrays must keep the same length and order.
     */
    private static final Class PROPERTY_CLASSES[] =
    {
        Integer.TYPE,
        String.class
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
    
    
    /** a combination of font styles **/
    private int mFontStyle;
    
    /** the text element's text **/
    private String mTextLine;
    
}
