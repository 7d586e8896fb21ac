/*
 * Integer bit flags for font styles, with static helpers to test, add and remove them in a
 * combined attribute value. All twelve flags fit within FONT_STYLE_MASK (0xFFF). Subscript and
 * superscript are kept mutually exclusive when styles are added.
 */
package de.dorrevia.mtext.editor.device;

/** Flags for font style */
public class FontStyle {

    public static final int FONT_STYLE_BOLD = 0x01;
    public static final int FONT_STYLE_ITALIC = 0x02;
    public static final int FONT_STYLE_UNDERLINED = 0x04;
    public static final int FONT_STYLE_REVERSED = 0x08;
    public static final int FONT_STYLE_PROTECTED = 0x10;
    public static final int FONT_STYLE_SUBSCRIPT = 0x20;
    public static final int FONT_STYLE_SUPERSCRIPT = 0x40;
    public static final int FONT_STYLE_BOOKMARK = 0x80;
    public static final int FONT_STYLE_STRIKEOUT = 0x100;
    public static final int FONT_STYLE_FIXEDPITCH = 0x200;
    public static final int FONT_STYLE_HIDDEN = 0x400;
    public static final int FONT_DISABLE_LINEBREAKS = 0x800;
    
    public static final int FONT_STYLE_MASK = 0xFFF;
    
    private FontStyle() {
    	// do not instantiate
    }
    
    public static boolean hasStyle(int attributes, int style) {
    	// Returns true if any bit of style is set in attributes. Passing several bits therefore
    	// means "any of them", not "all of them".
    	return (attributes & style) > 0;
    }
    
    public static int setStyles(int attributes, int styles) {
    	styles &= FONT_STYLE_MASK;
    	attributes |= styles;
    	
    	// if a subscript style was added, remove superscript style
    	// and vice versa
    	if ((styles & FONT_STYLE_SUBSCRIPT) > 0) {
    		attributes = clearStyles(attributes, FONT_STYLE_SUPERSCRIPT);
    	}
    	else if ((styles & FONT_STYLE_SUPERSCRIPT) > 0) {
    		attributes = clearStyles(attributes, FONT_STYLE_SUBSCRIPT);
    	}
    	
    	return attributes;
    }

    public static int clearStyles(int attributes, int styles) {
    	styles &= FONT_STYLE_MASK;
    	// Because styles is already masked, subtracting it from 0xFFF clears exactly those bits.
    	// Removing 0x05 uses 0xFFA, so attributes 0x07 become 0x02. Bits above the mask are
    	// dropped from the result.
    	attributes &= FONT_STYLE_MASK - styles;
    	
    	return attributes;
    }
}
