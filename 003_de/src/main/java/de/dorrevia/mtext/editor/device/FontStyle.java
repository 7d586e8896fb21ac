/*
 * Static helpers that treat an int as a set of style bits, where each FONT_STYLE_* constant is one
 * bit inside FONT_STYLE_MASK. setStyles adds bits and keeps subscript and superscript exclusive.
 * clearStyles removes bits by and-ing with the mask minus them.
 */
package de.dorrevia.mtext.editor.device;

public class FontStyle
{
    public static final int FONT_STYLE_BOLD        = 0x0001;
    public static final int FONT_STYLE_ITALIC      = 0x0002;
    public static final int FONT_STYLE_UNDERLINED  = 0x0004;
    public static final int FONT_STYLE_REVERSED    = 0x0008;
    public static final int FONT_STYLE_PROTECTED   = 0x0010;
    
    public static final int FONT_STYLE_SUBSCRIPT   = 0x0020;
    public static final int FONT_STYLE_SUPERSCRIPT = 0x0040;
    
    public static final int FONT_STYLE_BOOKMARK    = 0x0080;
    public static final int FONT_STYLE_STRIKEOUT   = 0x0100;
    
    public static final int FONT_STYLE_FIXEDPITCH  = 0x0200;
    public static final int FONT_STYLE_HIDDEN      = 0x0400;
    public static final int FONT_DISABLE_LINEBREAKS = 0x0800;

    public static final int FONT_STYLE_MASK        = 0x0FFF;
    
    private FontStyle()
    {
    }
    
    public static boolean hasStyle(int attributes, int style)
    {
        // Returns true if any bit of style is set in attributes, so passing several bits asks
        // whether any of them is set, not all of them.
        if ((attributes & style) > 0)
        {
            return true;
        }
        else
        {
            return false;
        }
    }
    
    public static int setStyles(int attributes, int styles)
    {
        // don't set styles not allowed by MessageText, thusly a mask
        styles &= FONT_STYLE_MASK;
        
        attributes |= styles;
        
        // subscript and superscript are mutual exclusive, thusly remove the 
        // conflicting subscript or superscript 
        if ((FONT_STYLE_SUBSCRIPT & styles) > 0)
        {
            return clearStyles(attributes, FONT_STYLE_SUPERSCRIPT);
        }
        else if ((FONT_STYLE_SUPERSCRIPT & styles) > 0)
        {
            return clearStyles(attributes, FONT_STYLE_SUBSCRIPT);
        }
        
        return attributes;
    }
    
    public static int clearStyles(int attributes, int styles)
    {
        // don't clear styles not allowed by MessageText, thusly a mask
        styles &= FONT_STYLE_MASK;
        
        // After the masking above, styles lies inside the mask, so the subtraction just clears
        // those bits. For example, attributes 0x0105 with styles 0x0004 gives 0x0FFB and a result
        // of 0x0101. Any bits of attributes above the mask are dropped as well.
        attributes &= (FONT_STYLE_MASK - styles);
        
        return attributes;
    }
}
