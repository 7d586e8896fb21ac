/*
 * Models the marker letter that opens a paragraph, built on Letter with a fixed character code and
 * a font. It carries the paragraph's alignment, an optional style, optional extra indents and a
 * property map holding indent and spacing overrides. The indent and spacing getters resolve each
 * property in three steps: the marker's own map first, then the style, which also searches its
 * parents, then the map's static default. The equals overload that takes constructor-style
 * arguments lets callers check whether an existing marker already matches a set of values. The two
 * undo factories pass the same fields to an UndoInsertParagraphStartMarker and differ only in its
 * leading flag.
 */
package de.dorrevia.mtext.editor.model;

public class ParagraphStartMarker extends Letter
{
    /**
     * Holds only values set on this marker itself, so a missing key means the value is inherited
     * from the style or the default, not that it is zero.
     */
    private final ParagraphPropertiesMap mProperties;
    private final ParagraphStyle mStyle;
    private final ParagraphAlign mAlign;
    private final ParagraphExtraIndents mExtraIndents;
    
    /**
     * A zero indent argument is not stored, so that property keeps falling back to the style or
     * default instead of being pinned to zero; markers built here never have a style.
     */
    public ParagraphStartMarker(FontData font, ParagraphAlign align,
            int leftIndent, int rightIndent, int firstLineIndent,
            ParagraphExtraIndents extraIndents)
    {
        super('\uf023', font);
        mProperties = new ParagraphPropertiesMap();
        mAlign = align;
        mExtraIndents = extraIndents;
        if(leftIndent != 0)
        {
            mProperties.setLeftIndent(leftIndent);
        }
        if(rightIndent != 0)
        {
            mProperties.setRightIndent(rightIndent);
        }
        if(firstLineIndent != 0)
        {
            mProperties.setFirstIndent(firstLineIndent);
        }
        mStyle = null;
    }

    public ParagraphStartMarker(FontData font, ParagraphAlign align,
            ParagraphStyle style, ParagraphPropertiesMap properties,
            ParagraphExtraIndents extra)
    {
        super('\uf023', font);
        mStyle = style;
        // A null map becomes an empty one; otherwise a new ParagraphPropertiesMap is built from
        // the contents of the given map's toHashMap.
        mProperties = properties == null ? 
            new ParagraphPropertiesMap() : 
                new ParagraphPropertiesMap(properties.toHashMap());
        mAlign = align;
        mExtraIndents = extra;
    }
    
    /**
     * These setters write into the marker's own map and so override the style and default values
     * for later getters; unlike the first constructor, they store a zero as well.
     */
    public void setFirstIndent(int firstLineIndent)
    {
        mProperties.setFirstIndent(firstLineIndent);
    }

    public void setLeftIndent(int leftLineIndent)
    {
        mProperties.setLeftIndent(leftLineIndent);
    }

    public void setRightIndent(int rightLineIndent)
    {
        mProperties.setRightIndent(rightLineIndent);
    }

    /**
     * Compares against constructor-style arguments rather than another marker. Each part matches
     * when both sides are null or they are equal; a null property map counts as an empty one.
     */
    public boolean equals(FontData font, ParagraphAlign align,
            ParagraphStyle style, ParagraphPropertiesMap properties,
            ParagraphExtraIndents extra)
    {
        if(!compareFont(font)) return(false);
        if(!compareAlign(align)) return(false);
        if(!compareExtraIndents(extra)) return(false);
        if(!compareStyle(style)) return(false);
        if(!compareProperties(properties)) return(false);
        return(true);
    }

    private boolean compareProperties(ParagraphPropertiesMap props)
    {
        // A null argument is treated as an empty map, so it matches a marker whose own map holds
        // nothing.
        if(props == null) props = new ParagraphPropertiesMap();
        if(mProperties != null)
        {
            return(mProperties.equals(props));
        }
        if(props == null) return(true);
        return(false);
    }

    /**
     * This helper and the align and extra-indent helpers below share one rule: a non-null field
     * decides through its own equals, two nulls match, and a null field against a non-null
     * argument fails.
     */
    private boolean compareStyle(ParagraphStyle style)
    {
        if(mStyle != null)
        {
            return(mStyle.equals(style));
        }
        if(style == null) return(true);
        return(false);
    }

    private boolean compareExtraIndents(ParagraphExtraIndents extra)
    {
        if(mExtraIndents != null)
        {
            return(mExtraIndents.equals(extra));
        }
        if(extra == null) return(true);
        return(false);
    }

    private boolean compareAlign(ParagraphAlign align)
    {
        if(mAlign != null)
        {
            return(mAlign.equals(align));
        }
        if(align == null) return(true);
        return(false);
    }

    private boolean compareFont(FontData font)
    {
        // The font is held by the Letter base class and read through getFont.
        FontData thisFont = getFont();
        if(thisFont != null)
        {
            return(thisFont.equals(font));
        }
        if(font == null) return(true);
        return(false);
    }
    
    public ParagraphAlign getAlign()
    {
        return(mAlign);
    }
    
    private Object getPropertyValue(String propertyName)
    {
        // Example: if INDENT_LEFT is absent from the own map but the style chain holds 200, the
        // result is 200; if neither has it, ParagraphPropertiesMap.getDefaultValue supplies the
        // value.
        Object result = mProperties.getPropertyValue(propertyName);
        if(result == null)
        {
            if(mStyle != null)
            {
                result = mStyle.getPropertyValue(propertyName);
            }
            if(result == null)
            {
                result = ParagraphPropertiesMap.getDefaultValue(propertyName);
            }
        }
        return(result);
    }
    
    public int getLeftIndent()
    {
        Integer result = 
            (Integer)getPropertyValue("INDENT_LEFT");        
        // Unboxing relies on the lookup chain yielding an Integer for this key; if every step
        // returns null, intValue throws a NullPointerException.
        return(result.intValue());
    }

    public int getRightIndent()
    {
        Integer result = 
            (Integer)getPropertyValue("INDENT_RIGHT");        
        return(result.intValue());
    }

    public int getFirstLineIndent()
    {
        Integer result = 
            (Integer)getPropertyValue("INDENT_FIRST");        
        return(result.intValue());
    }
    
    public ParagraphExtraIndents getExtraIndents()
    {
        return(mExtraIndents);
    }
    
    public int getLeftIndent(int line)
    {
        if(line == 0) return(getFirstLineIndent());
        if(mExtraIndents == null) return(getLeftIndent());
        return(mExtraIndents.getLeftIndent(line, getLeftIndent()));
    }

    public int getSpaceAfter()
    {
        Integer result = (Integer)getPropertyValue("SPACE_AFTER");
        return(result.intValue());
    }

    public int getRightIndent(int line)
    {
        return(mExtraIndents == null ? getRightIndent() :
            mExtraIndents.getRightIndent(line, getRightIndent()));
    }
    
    public String toString()
    {
        return("<ps>");
    }

    public UndoRedoOperation newUndoDeleteOperation(int position)
    {
        // Both undo factories pass this marker's current field objects; only the first flag
        // differs, true here for delete and false for insert.
        return(new UndoInsertParagraphStartMarker(true, position, getFont(), 
            mAlign, mStyle, mProperties, mExtraIndents));
    }
    
    public UndoRedoOperation newUndoInsertOperation(int position)
    {
        return(new UndoInsertParagraphStartMarker(false, position, getFont(), 
            mAlign, mStyle, mProperties, mExtraIndents));
    }
    
    public boolean isMarker()
    {
        return(true);
    }
    
    public int hashCode()
    {
        final int prime = 31;
        // Starts from the Letter hash and folds in the same four fields that equals(Object)
        // compares, so markers that are equal give equal hashes.
        int result = super.hashCode();
        result = prime * result + ((mAlign == null) ? 0 : mAlign.hashCode());
        result = prime * result
                + ((mExtraIndents == null) ? 0 : mExtraIndents.hashCode());
        result = prime * result
                + ((mProperties == null) ? 0 : mProperties.hashCode());
        result = prime * result + ((mStyle == null) ? 0 : mStyle.hashCode());
        return result;
    }

    public boolean equals(Object obj)
    {
        if (this == obj) return true;
        // The Letter comparison runs first; the exact class check then keeps a subclass instance
        // from ever equalling a plain marker.
        if (!super.equals(obj)) return false;
        if (getClass() != obj.getClass()) return false;
        ParagraphStartMarker other = (ParagraphStartMarker) obj;
        if (mAlign == null)
        {
            if (other.mAlign != null) return false;
        }
        else if (!mAlign.equals(other.mAlign)) return false;
        if (mExtraIndents == null)
        {
            if (other.mExtraIndents != null) return false;
        }
        else if (!mExtraIndents.equals(other.mExtraIndents)) return false;
        if (mProperties == null)
        {
            if (other.mProperties != null) return false;
        }
        else if (!mProperties.equals(other.mProperties)) return false;
        if (mStyle == null)
        {
            if (other.mStyle != null) return false;
        }
        else if (!mStyle.equals(other.mStyle)) return false;
        return true;
    }    
}
